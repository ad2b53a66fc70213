/*
 * Checks that the Workshop button, with a publisher licence file for the member in place, starts
 * the program with -modders_workshop. The resulting class loader must reach resources in lib/
 * jars, in lib/ zips and in an add-on's lib/ jars.
 */
package zenvarix.launcher;

import static org.junit.Assert.assertNotNull;
import static zenvarix.launcher.TestInstall.*;

import java.io.File;
import java.nio.file.Files;

import javax.swing.JButton;

import org.junit.After;
import org.junit.Test;

import zenvarix.Platform;

public class LoaderTest {

    @After
    public void tearDown() throws Exception {
        closeWindows();
    }

    // A publisher's Modder's Workshop starts Moviestorm with lib/ and the add-ons' lib/ folders to load from
    @Test
    public void workshopStartsMoviestormForAPublisher() throws Exception {
        freshInstall();
        serveContent();
        new File("lib").mkdirs();
        Files.write(new File("lib/extra.jar").toPath(), jar("extra.txt", "in lib"));
        Files.write(new File("lib/extra.zip").toPath(), jar("zipped.txt", "in lib"));
        new File("AddOn/Robots/lib").mkdirs();
        Files.write(new File("AddOn/Robots/lib/robots.jar").toPath(), jar("robots.txt", "in an add-on"));
        keepLogin(member("ann", 1));
        Platform.getHomeFile(".licenses").mkdirs();
        // A .publisher file for the logged in member, placed under .licenses.
        Files.write(Platform.getHomeFile(".licenses/ann.publisher").toPath(), new byte[] {1});

        Launcher launcher = start();
        waitFor(() -> find(launcher, JButton.class, "Content").isShowing());
        click(launcher, "Workshop");
        window("Moviestorm stand-in started [-modders_workshop]");
        for (String resource : new String[] {"extra.txt", "zipped.txt", "robots.txt"}) {
            // Each resource is looked up through the event thread's context class loader, which
            // the workshop start leaves in place.
            assertNotNull(resource, onEventThread(() -> Thread.currentThread().getContextClassLoader().getResource(resource)));
        }
    }
}
