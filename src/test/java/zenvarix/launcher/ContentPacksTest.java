/*
 * Checks the Content Packs dialog and licence renewal against a launcher started over three add-on
 * folders. setUp writes one previewed add-on and two installed ones, each with its own
 * .properties, and serves the content. It then starts the launcher for a kept login and waits for
 * the Content button. The first test reads the dialog's panels, downloads nothing and installs an
 * add-on file through the file chooser. The second test moves licence end dates around the current
 * time and the last startup.
 */
package zenvarix.launcher;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static zenvarix.launcher.TestInstall.*;

import java.awt.EventQueue;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.Date;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import uk.co.moviestorm.msdb.domain.user.LicenceConditions;
import zenvarix.AddOn;
import zenvarix.Platform;

public class ContentPacksTest {

    Launcher launcher;

    @Before
    public void setUp() throws Exception {
        freshInstall();
        serveContent();
        // Previews holds add-ons not yet bought; the name key is what getName returns for the
        // panel.
        addOn("Previews/Western", "name=Western Town\nblurb=Saloons and sheriffs\n");
        addOn("AddOn/Robots", "name=Robots\n");
        addOn("AddOn/DramaSet", "name=Drama Set\n");
        keepLogin(member("ann", 1));
        launcher = start();
        // The test waits until the Content button shows, so the launcher is ready to be clicked.
        waitFor(() -> find(launcher, JButton.class, "Content").isShowing());
    }

    @After
    public void tearDown() throws Exception {
        closeWindows();
    }

    static void addOn(String folder, String properties) throws Exception {
        new File(folder).mkdirs();
        Files.write(new File(folder, ".properties").toPath(), properties.getBytes(UTF_8));
    }

    // Jobs 4 and 6: the add-ons found, with their state, beside the starter packs not yet installed
    @Test
    public void contentPacksListTheStarterPacksAndTheAddOnsFound() throws Exception {
        assertTrue(Platform.getHomeFile(".licenses").isDirectory());
        click(launcher, "Content");
        Window dialog = window("Content Packs");
        waitFor(() -> find(dialog, JLabel.class, "Robots"));
        // With null text, find is asked for a component by its class alone.
        PackPanel drama = find(dialog, PackPanel.class, null);
        assertEquals("Drama", drama.pack.name);
        AddOnPanel western = find(dialog, AddOnPanel.class, null);
        assertEquals("Western Town", western.addOn.getName());
        assertTrue(find(western, JButton.class, "Buy").isVisible());
        assertTrue(find(dialog, JLabel.class, "Installed").isVisible());
        // The installed DramaSet folder gets no label under its display name in this list.
        assertNull(find(dialog, JLabel.class, "Drama Set"));

        answers.put("Nothing to download", JOptionPane.OK_OPTION);
        click(dialog, "Download All");
        waitFor(() -> answered.contains("Nothing to download"));

        File addOnFile = new File("download/Zombies.addon");
        // An archive with a lib/ folder entry and a .properties that names it; the checks at the
        // end find both unpacked.
        Files.write(addOnFile.toPath(), jar("lib/", null, ".properties", "name=Zombies\n"));
        click(dialog, "Install AddOn File");
        // The chooser is searched for in every showing window.
        JFileChooser chooser = waitFor(() -> {
            for (Window window : Window.getWindows()) {
                JFileChooser found = window.isShowing() ? find(window, JFileChooser.class, null) : null;
                if (found != null) {
                    return found;
                }
            }
            return null;
        });
        // invokeLater returns at once, leaving the test thread free to wait for the unpacked
        // files.
        EventQueue.invokeLater(() -> {
            chooser.setSelectedFile(addOnFile.getAbsoluteFile());
            chooser.approveSelection();
        });
        waitFor(() -> new File("AddOn/Zombies/.properties").exists());
        assertTrue(new File("AddOn/Zombies/lib").isDirectory());
    }

    // An add-on whose licence expired since the last login prompts its renewal
    @Test
    public void expiredLicencesPromptTheirRenewal() throws Exception {
        AddOn robots = AddOn.getAddOn("Robots");
        // An end date one minute in the past, so Robots has expired.
        robots.licenceConditions = new LicenceConditions(new Date(System.currentTimeMillis() - 60000));
        EventQueue.invokeLater(() -> LicenseRenewalForm.showIfAnyExpired(launcher));
        click(window("Renew expired licences"), "Renew");
        window("Robots");
        closeWindows();

        AddOn.getAddOn("Western").licenceConditions = new LicenceConditions(new Date(System.currentTimeMillis() + 60000));
        assertFalse(AddOn.getAddOn("Western").hasExpired());
        // One minute before the last startup: still expired, but not since the last login, so only
        // anyExpired counts it.
        robots.licenceConditions = new LicenceConditions(new Date(Platform.getLastStartup().getTime() - 60000));
        assertTrue(AddOn.anyExpired());
        assertFalse(AddOn.anyExpiredSinceLastLogin());
    }
}
