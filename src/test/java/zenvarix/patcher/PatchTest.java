/*
 * Checks the patcher at three levels. First, the launcher offers the CORE patch from the site
 * serveContent builds and applies it on Update or unasked. Second, PatchUtil chooses only patches
 * above each installed component's revision. Third, PatchTask applies a jar's additions,
 * replacements and DELETIONS list, then saves the revision. PatchStatus keeps the revisions it has
 * read, so tests call PatchStatus.clear after changing status.xml or a version.xml and before
 * reading again.
 */
package zenvarix.patcher;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static zenvarix.launcher.TestInstall.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.xhtmlrenderer.simple.XHTMLPanel;

import zenvarix.launcher.Launcher;

public class PatchTest {

    @Before
    public void setUp() throws Exception {
        freshInstall();
        // Publishes CORE revision 2 on the local site: it adds lib/update-2.txt and lists
        // lib/obsolete.txt under DELETIONS.
        serveContent();
    }

    @After
    public void tearDown() throws Exception {
        closeWindows();
        trapExit = false;
    }

    static String read(String file) throws Exception {
        return new String(Files.readAllBytes(new File(file).toPath()), UTF_8);
    }

    /**
     * Parent folders are created first. The path must name a folder, since getParentFile is null
     * for a bare file name.
     */
    static void write(String file, String content) throws Exception {
        new File(file).getParentFile().mkdirs();
        Files.write(new File(file).toPath(), content.getBytes(UTF_8));
    }

    /**
     * Writes the jar as download/patch-CORE-<revision>.jar, replacing any earlier jar of that
     * revision. The returned PatchInfo carries the jar's byte length.
     */
    static PatchInfo patch(int revision, Object... entries) throws Exception {
        byte[] jar = jar(entries);
        new File("download").mkdirs();
        Files.write(new File("download/patch-CORE-" + revision + ".jar").toPath(), jar);
        return new PatchInfo("CORE", revision, jar.length);
    }

    // The CORE patch is offered with its release notes; Update downloads and applies it
    @Test
    public void updateAppliesTheCorePatch() throws Exception {
        // A plan 1 member kept beforehand lets the launcher start logged in, with no log-in window
        // to answer.
        keepLogin(member("ann", 1));
        Launcher launcher = start();
        click(launcher, "Update");
        // The text comes from release-notes-CORE-2.html on the site.
        assertTrue(find(launcher, XHTMLPanel.class, null).getDocument().getDocumentElement().getTextContent().contains("CORE update 2"));

        waitFor(() -> read("patches/status.xml").contains("<revision>2</revision>"));
        assertEquals("new", read("lib/update-2.txt"));
        assertTrue(read("patches/PATCH-LOG.txt").contains("Removing lib/obsolete.txt"));
        // The site notes the Range header, so this shows the download asked for the patch from its
        // first byte.
        assertTrue(requests.contains("/patches/patch-CORE-2.jar bytes=0-"));
        waitFor(() -> !find(launcher, JButton.class, "Update").isVisible());
    }

    @Test
    public void updateAutoAppliesThePatchUnasked() throws Exception {
        // Rewrites the boot properties with update=auto. The site map is left as setUp filled it,
        // so serveContent need not run again.
        freshInstall("update=auto");
        keepLogin(member("ann", 1));
        start();
        waitFor(() -> new File("lib/update-2.txt").exists());
    }

    @Test
    public void onlyPatchesAboveTheirComponentsRevisionApply() throws Exception {
        write("patches/status.xml", STATUS_CORE_1);
        new File("AddOn/Robots").mkdirs();
        write("AddOn/Zed/version.xml", "<patch><component>Zed</component><revision>3</revision></patch>");
        Vector<PatchInfo> available = new Vector<PatchInfo>();
        // With CORE at 1, Robots installed without a version.xml and Zed at 3, the expected picks
        // are CORE 2, Robots 1 and Zed 4. CORE 1 and Zed 3 are not above, and Other is not
        // installed. The result keeps the input order.
        for (Object[] patch : new Object[][] {{"CORE", 1}, {"CORE", 2}, {"Robots", 1}, {"Zed", 3}, {"Zed", 4}, {"Other", 5}}) {
            available.add(new PatchInfo((String) patch[0], (Integer) patch[1], 0));
        }
        PatchStatus.clear();
        StringBuilder applicable = new StringBuilder();
        for (PatchInfo patch : PatchUtil.getApplicablePatches(available)) {
            applicable.append(patch.getPatchFilename()).append(' ');
        }
        assertEquals("patch-CORE-2.jar patch-Robots-1.jar patch-Zed-4.jar ", applicable.toString());

        // with no status file yet, the add-ons' revisions are still read
        assertTrue(new File("patches/status.xml").delete());
        PatchStatus.clear();
        assertEquals(3, PatchStatus.getPatchStatuses().get("Zed").getRevision());
    }

    @Test
    public void aPatchAddsReplacesAndDeletesThenSavesTheRevision() throws Exception {
        write("patches/status.xml", STATUS_CORE_1);
        new File("AddOn").mkdirs();
        write("lib/a.txt", "old");
        write("lib/olddir/x.txt", "x");
        write("lib/gone.txt", "gone");
        PatchStatus.clear();
        boolean[] ok = new boolean[1];
        // The second Vector is empty. run is called on the test thread, so every effect is in
        // place when it returns.
        new PatchTask(new Vector<PatchInfo>(Arrays.asList(patch(2, "lib/a.txt", "new", "lib/b.txt", "b", "DELETIONS", "lib/olddir\nlib/gone.txt\n"))),
                new Vector<>(), new JProgressBar(), new JLabel()) {
            @Override
            public void ok() {
                ok[0] = true;
            }
        }.run();
        assertTrue(ok[0]);
        assertEquals("new", read("lib/a.txt"));
        assertEquals("b", read("lib/b.txt"));
        assertFalse(new File("lib/olddir").exists());
        // The folder went at once, while gone.txt is only logged as removed here.
        assertTrue(new File("lib/gone.txt").exists()); // it goes when the launcher exits
        String log = read("patches/PATCH-LOG.txt");
        assertTrue(log.contains("Replacing lib/a.txt") && log.contains("Adding lib/b.txt") && log.contains("Removing lib/gone.txt"));
        PatchStatus.clear();
        assertEquals(2, PatchStatus.getPatchStatuses().get("CORE").getRevision());

        // a file that cannot be written fails the patch, and its revision is not saved
        answers.put("Updates Failed", JOptionPane.OK_OPTION);
        JProgressBar progress = new JProgressBar();
        // lib/b.txt is a file, so no folder can be made under it. The "Updates Failed" pane is
        // answered and the bar shows the failure.
        new PatchTask(new Vector<PatchInfo>(Arrays.asList(patch(3, "lib/b.txt/c.txt", "c"))), new Vector<>(), progress, new JLabel()).run();
        assertEquals("UPDATES FAILED", progress.getString());
        PatchStatus.clear();
        // CORE stays at 2, which is why a new revision 3 can be applied next.
        assertEquals(2, PatchStatus.getPatchStatuses().get("CORE").getRevision());

        // a patch that needs a restart asks for one, then closes the launcher
        PatchInfo restart = patch(3, "lib/c.txt", "c");
        restart.restartRequired = true;
        answers.put("Please restart Moviestorm!", JOptionPane.OK_OPTION);
        // The restart closes the launcher through System.exit. With trapExit set, that exit throws
        // and its status, 0, is noted in exits.
        trapExit = true;
        new PatchTask(new Vector<PatchInfo>(Arrays.asList(restart)), new Vector<>(), new JProgressBar(), new JLabel()).run();
        assertEquals(Arrays.asList(0), exits);
        // The patch's file was written even though run ended in the exit.
        assertEquals("c", read("lib/c.txt"));
    }
}
