/*
 * Starts the launcher against a fresh install with proxy settings and served content, and checks
 * what each kind of start does. The cases are moving waiting files into place and asking for a
 * restart, a first install of CORE and BASE, the starter pack chooser, a later start that
 * downloads nothing, and a start with -noInstall. Dialog replies are set in advance through
 * answers and checked through answered. requests lists the paths that the served site was asked
 * for.
 */
package zenvarix.launcher;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static zenvarix.launcher.TestInstall.*;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import javax.swing.JLabel;
import javax.swing.JOptionPane;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import zenvarix.Platform;

public class LauncherTest {

    @Before
    public void setUp() throws Exception {
        freshInstall("http.proxyHost=proxy.example", "http.proxyPort=3128", "https.proxyHost=proxy.example", "https.proxyPort=3129");
        serveContent();
    }

    @After
    public void tearDown() throws Exception {
        closeWindows();
        // A -noInstall start can leave this static flag changed, so it is set back before the next
        // test.
        Launcher.canInstall = true;
    }

    static String title(Launcher launcher) throws Exception {
        // The info pane's document is read on the event thread, and its title element names the
        // page that is showing.
        return onEventThread(() -> launcher.infoPane.getDocument().getElementsByTagName("title").item(0).getTextContent());
    }

    // What waits in boot/move is moved into place, then the launcher asks for a restart
    @Test
    public void startMovesWaitingFilesIntoPlaceThenAsksForARestart() throws Exception {
        new File("boot/move/lib").mkdirs();
        Files.write(new File("boot/move/lib/launcher-2.jar").toPath(), "new".getBytes(UTF_8));
        Files.write(new File("boot/move/moved.txt").toPath(), "moved".getBytes(UTF_8));
        answers.put("Please restart Moviestorm!", JOptionPane.OK_OPTION);
        // With trapExit on, an exit shows up as a SecurityException, which the catch takes as the
        // expected end of main.
        trapExit = true;
        try {
            Launcher.main(new String[0]);
            fail("the launcher went on after moving files");
        } catch (SecurityException expected) {
        } finally {
            trapExit = false;
        }
        assertEquals("new", new String(Files.readAllBytes(new File("lib/launcher-2.jar").toPath()), UTF_8));
        assertTrue(new File("moved.txt").delete());
        assertEquals(0, new File("boot/move").list().length);
        // exits records exactly one exit, with status 0.
        assertEquals(Arrays.asList(0), exits);
    }

    // Jobs 1 and 5: a first start reads boot/, logs in the firewalled user and installs CORE and BASE
    @Test
    public void firstStartInstallsCoreAndBase() throws Exception {
        Platform.saveUser(member("ann", 1));
        // Moving the saved user file into boot/ leaves that copy as the only one; the start then
        // copies it back into the cache.
        assertTrue(Platform.getHomeFile(".cache/user.xmls").renameTo(new File("boot/user.xmls")));
        forgetLogin();

        Launcher launcher = start();
        // The install's proxy settings end up as system properties.
        assertEquals("proxy.example", System.getProperty("http.proxyHost"));
        assertEquals("3129", System.getProperty("https.proxyPort"));
        assertTrue(Platform.getHomeFile(".cache/user.xmls").exists());
        assertEquals("Welcome to Moviestorm", waitFor(() -> title(launcher)));
        waitFor(() -> find(launcher, JLabel.class, "Logged in as ann"));

        waitFor(() -> launcher.getStatus("BASE") == Launcher.Status.INSTALLED);
        assertTrue(new File("lib/moviestorm.sjar").exists());
        assertTrue(new File("AddOn/Base01/readme.txt").exists());
        assertTrue(new File("patches/status.xml").exists());
        Properties statuses = new Properties();
        statuses.load(new FileInputStream("boot/status.properties"));
        assertEquals("INSTALLED", statuses.getProperty("CORE"));
        assertEquals("INSTALLED", statuses.getProperty("BASE"));
        // The core archive's md5 was fetched, so its download was checked.
        assertTrue(requests.contains("/download/Moviestorm-core.jar.md5"));
        click(launcher, "Start");
        window("Moviestorm stand-in started []");
    }

    // Jobs 7 and 10: the starter pack chooser on a first start; its Download fetches the pack's add-on from addons.URL
    @Test
    public void starterPackDownloadInstallsItsAddOnAndShowsItsSlides() throws Exception {
        keepLogin(member("ann", 1));
        Launcher launcher = start();
        click(window("Choose a pack to get started"), "Download");

        waitFor(() -> new File("AddOn/DramaSet/.properties").exists());
        // bytes=0- shows the add-on was fetched from its first byte, because there was no part
        // file to resume.
        assertTrue(requests.contains("/download/addons/DramaSet.addon bytes=0-"));
        // Choosing the pack adds its add-on to the required list, beside CORE.
        assertEquals("CORE, DramaSet", Launcher.statuses.getProperty("requiredAddOns"));
        assertEquals("The Drama pack", waitFor(() -> title(launcher)));
        assertTrue(launcher.slideQueue.isEmpty()); // its one slide shows now, not again later
        waitFor(() -> launcher.getStatus("DramaSet") == Launcher.Status.INSTALLED);
    }

    // A later start shows the message of the day for the member's plan, and downloads nothing again
    @Test
    public void laterStartShowsTheMessageOfTheDayAndDownloadsNothing() throws Exception {
        site.remove("/patches/patch-info.xml");
        keepLogin(member("ann", 1));
        Launcher first = start();
        waitFor(() -> first.getStatus("BASE") == Launcher.Status.INSTALLED);
        closeWindows();
        forgetLogin();
        // Requests made so far are kept, so that only the second start's requests are compared.
        List<String> before = new ArrayList<String>(requests);

        Launcher launcher = start();
        waitFor(() -> "motd-sub".equals(title(launcher)));
        List<String> downloads = new ArrayList<String>(requests.subList(before.size(), requests.size()));
        // Requests other than the archive downloads are dropped; an empty list means the second
        // start fetched none of them.
        downloads.removeIf(request -> !request.startsWith("/download/Moviestorm"));
        assertEquals(new ArrayList<String>(), downloads);
    }

    // Without the right to install, installing and the Content Packs button ask for a restart as admin
    @Test
    public void noInstallModeAsksToRestartAsAdmin() throws Exception {
        // Each prompt to restart as admin is declined.
        answers.put("Restart Moviestorm as Admin?", JOptionPane.NO_OPTION);
        keepLogin(member("ann", 1));
        Launcher launcher = start("-noInstall");
        waitFor(() -> answered.size() >= 2);
        launcher.executor.submit(() -> { }).get();
        int asked = answered.size();
        assertEquals(2, asked); // once for CORE, once for BASE
        click(launcher, "Content");
        waitFor(() -> answered.size() > asked);
        // Because both prompts were declined, nothing is installed: lib/ never appears and CORE
        // stays NO.
        assertFalse(new File("lib").exists());
        assertEquals(Launcher.Status.NO, launcher.getStatus("CORE"));
    }
}
