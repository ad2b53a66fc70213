/*
 * Loads each .properties file in boot/packs once, in the static initializer, into the shared packs
 * list that StarterPackChooser and isStarterAddOn read. Each file gives a pack named after the
 * file without its extension, with its blurb and the add-on ids and slide names split from comma,
 * space or tab separated lists. A file that fails to read is logged and skipped.
 */
package zenvarix.launcher;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import zenvarix.Platform;

/**
 * A pack of add-ons to get started with, read from boot/packs/NAME.properties
 * (keys blurb, addons and slides); its thumbnail is boot/packs/NAME.jpg.
 */
public class StarterPack {

    String name;
    String blurb;
    String[] requiredAddOns;
    String[] introSlides;

    static List<StarterPack> packs = new ArrayList<StarterPack>();

    static {
        // listFiles returns null when boot/packs is missing or not a directory, leaving packs
        // empty; the path is relative to the working directory.
        File[] files = new File("boot/packs").listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.getName().endsWith(".properties")) {
                    try {
                        packs.add(new StarterPack(file));
                    } catch (IOException X) {
                        X.printStackTrace(Platform.log);
                    }
                }
            }
        }
    }

    StarterPack(File file) throws IOException {
        Properties properties = new Properties();
        FileInputStream in = new FileInputStream(file);
        try {
            properties.load(in);
        } finally {
            in.close();
        }
        // Strips the extension, e.g. beginner.properties gives the name beginner.
        name = file.getName().substring(0, file.getName().length() - ".properties".length());
        blurb = properties.getProperty("blurb");
        requiredAddOns = list(properties.getProperty("addons"));
        introSlides = list(properties.getProperty("slides"));
    }

    private static String[] list(String value) {
        // Trimming first stops a leading separator from making an empty first element: " a, b"
        // gives [a, b]; an absent key gives an empty array.
        return value != null ? value.trim().split("[\\, \t]+") : new String[0];
    }

    static boolean isStarterAddOn(String productId) {
        for (StarterPack pack : packs) {
            if (Arrays.asList(pack.requiredAddOns).contains(productId)) {
                return true;
            }
        }
        return false;
    }
}
