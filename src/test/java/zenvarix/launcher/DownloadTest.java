/*
 * Checks Download against a served file: resuming from a .part file, verifying its md5, and
 * failing on a wrong checksum or a missing file. It also checks that a launcher's Start button
 * waits on the required content and on a login. download builds a Download for a name in the
 * download folder and calls checkIncomplete. It then adds the observers and calls run on the test
 * thread, so the download has finished when download returns.
 */
package zenvarix.launcher;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static zenvarix.launcher.TestInstall.*;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Observer;
import java.util.Random;

import javax.swing.JButton;
import javax.swing.JLabel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class DownloadTest {

    /**
     * Random bytes from a fixed seed, so every run serves the same content.
     */
    static final byte[] PACK = new byte[200000];
    static final File FOLDER = new File("download");

    static {
        new Random(7).nextBytes(PACK);
    }

    @Before
    public void setUp() throws Exception {
        freshInstall();
        FOLDER.mkdirs();
    }

    @After
    public void tearDown() throws Exception {
        closeWindows();
    }

    static Download download(String name, Observer... observers) throws Exception {
        Download download = new Download(name, FOLDER, new URL(site() + "/download/" + name), true);
        download.checkIncomplete();
        // Observers are added before run so that they are told of its final status.
        for (Observer observer : observers) {
            download.addObserver(observer);
        }
        // run is called directly, so the transfer happens on the test thread and is done when this
        // returns.
        download.run();
        return download;
    }

    @Test
    public void aPartialDownloadResumesWhereItStoppedAndPassesItsMd5Check() throws Exception {
        serve("/download/pack.jar", PACK);
        // A .part file holding the first 50000 of the 200000 bytes.
        Files.write(new File(FOLDER, "pack.jar.part").toPath(), Arrays.copyOf(PACK, 50000));
        List<String> told = new ArrayList<String>();
        Observer observer = (o, arg) -> told.add(((Download) o).getStatus() + " " + ((Download) o).getFile().exists());
        Download download = download("pack.jar", observer);
        assertEquals(Download.Status.COMPLETE, download.getStatus());
        assertEquals("COMPLETE true", told.get(told.size() - 1)); // observers are told once the file is in place
        // The request asked for the bytes from offset 50000 on, so only the remaining 150000 were
        // fetched.
        assertTrue(requests.contains("/download/pack.jar bytes=50000-"));
        assertEquals(PACK.length, download.getSize());
        assertArrayEquals(PACK, Files.readAllBytes(new File(FOLDER, "pack.jar").toPath()));
        assertFalse(new File(FOLDER, "pack.jar.part").exists());

        // a file already in place is complete at once, and its observers are told
        told.clear();
        download("pack.jar", observer);
        assertEquals(Arrays.asList("COMPLETE true"), told);

        // a server that ignores the range sends the whole file, which replaces the part
        assertTrue(new File(FOLDER, "pack.jar").delete());
        Files.write(new File(FOLDER, "pack.jar.part").toPath(), Arrays.copyOf(PACK, 50000));
        rangesIgnored = true;
        // Had the whole file been appended to the part, it would hold 250000 bytes and fail this
        // comparison.
        assertEquals(Download.Status.COMPLETE, download("pack.jar").getStatus());
        assertArrayEquals(PACK, Files.readAllBytes(new File(FOLDER, "pack.jar").toPath()));
    }

    @Test
    public void aDownloadFailsOnAWrongMd5OrAMissingFile() throws Exception {
        serve("/download/pack.jar", PACK);
        // An md5 file in the checksum, two spaces, name layout, but for other content, so the
        // check fails.
        site.put("/download/pack.jar.md5", (md5(new byte[1]) + "  pack.jar").getBytes(UTF_8));
        Download corrupt = download("pack.jar");
        assertEquals(Download.Status.ERROR, corrupt.getStatus());
        assertEquals("MD5 verification failed!", corrupt.getStatusMessage());
        // A failed check keeps neither the part file nor the final file.
        assertFalse(new File(FOLDER, "pack.jar.part").exists());
        assertFalse(new File(FOLDER, "pack.jar").exists());

        Download missing = download("missing.jar");
        assertEquals(Download.Status.ERROR, missing.getStatus());
        assertEquals("Not Found", missing.getStatusMessage());
    }

    // Start stays disabled while required content is missing, and while nobody is logged in
    @Test
    public void startWaitsForTheRequiredContentAndALogin() throws Exception {
        serveContent();
        site.remove("/download/addons/DramaSet.addon");
        // The required add-ons come from the status file, and DramaSet can no longer be
        // downloaded.
        Files.write(new File("boot/status.properties").toPath(), "requiredAddOns=CORE, DramaSet\n".getBytes(UTF_8));
        keepLogin(member("ann", 1));
        Launcher launcher = start();
        waitFor(() -> launcher.getStatus("DramaSet") == Launcher.Status.ERROR);
        // Waiting on an empty task submitted after the install work gives the work queued before
        // it its turn first.
        launcher.executor.submit(() -> { }).get();
        assertEquals(Launcher.Status.INSTALLED, launcher.getStatus("BASE"));
        JButton startButton = find(launcher, JButton.class, "Start");
        assertFalse(startButton.isEnabled());

        // Marking DramaSet installed and refreshing licences is what lets Start become enabled.
        Launcher.statuses.setProperty("DramaSet", "INSTALLED");
        launcher.refreshLicenses();
        waitFor(startButton::isEnabled);
        click(launcher, "Log out");
        waitFor(() -> "Please log in first...".equals(startButton.getToolTipText()) && !startButton.isEnabled());
    }

    // With no starter pack chosen, BASE is required beside CORE, not instead of it
    @Test
    public void startWaitsForCoreEvenWithBaseInstalled() throws Exception {
        serveContent();
        // Only the core archive is missing from the server.
        site.remove("/download/Moviestorm-core.jar");
        keepLogin(member("ann", 1));
        Launcher launcher = start();
        waitFor(() -> find(launcher, JLabel.class, "Logged in as ann"));
        waitFor(() -> launcher.getStatus("BASE") == Launcher.Status.INSTALLED);
        launcher.refreshLicenses();
        launcher.executor.submit(() -> { }).get();
        waitFor(() -> launcher.getStatus("CORE") == Launcher.Status.ERROR);
        assertFalse(find(launcher, JButton.class, "Start").isEnabled());
    }
}
