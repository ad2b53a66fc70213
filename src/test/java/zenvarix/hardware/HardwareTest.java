/*
 * Runs the hardware check on graphics devices described through system properties and checks its
 * verdict, report and settings. verdict sets the properties, deletes the settings file, gathers a
 * GraphicsInfo, asks for its verdict and clears the properties again, so settings() afterwards
 * holds only what that one verdict wrote. The first test runs a whole launcher start instead. The
 * shader test overwrites the CG test files under boot/tests and restores them in a finally block.
 */
package zenvarix.hardware;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static zenvarix.launcher.TestInstall.*;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.Properties;

import javax.swing.JFrame;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import uk.co.moviestorm.msdb.services.user.UserServiceFactory;
import zenvarix.Platform;
import zenvarix.launcher.Launcher;

public class HardwareTest {

    /**
     * Every property a test may set to describe a device; forgetDevice clears each one so that a
     * device never carries over into the next verdict or the next test.
     */
    static final String[] DEVICE = {"gl.vendor", "gl.renderer", "gl.version", "gl.extensions", "gl.maxColorAttachments",
        "cg.fragmentProfile", "cg.profiles"};
    static final File SETTINGS = Platform.getHomeFile(Platform.PROPERTIES_FILE);

    @Before
    public void setUp() throws Exception {
        freshInstall();
    }

    @After
    public void tearDown() throws Exception {
        forgetDevice();
        closeWindows();
    }

    static void forgetDevice() {
        for (String property : DEVICE) {
            System.clearProperty(property);
        }
    }

    /** The verdict on a device described by property=value pairs, and the settings it wrote. */
    static GraphicsInfo verdict(String... device) throws Exception {
        for (String property : device) {
            // The name is cut at the first '=' and the value keeps the rest, so
            // "cg.profiles=arbvp1 arbfp1 fp20" sets cg.profiles to "arbvp1 arbfp1 fp20"; an
            // argument with no '=' throws at the index 1 lookup.
            System.setProperty(property.split("=")[0], property.split("=", 2)[1]);
        }
        // Deleting the file first means that a file still missing afterwards shows this verdict
        // wrote nothing.
        SETTINGS.delete();
        // A one-element array lets the callback store its result, because a lambda may capture
        // only effectively final locals; waitFor is then given that slot to read.
        GraphicsInfo[] received = new GraphicsInfo[1];
        GraphicsInfo.gather(new JFrame(), gi -> received[0] = gi);
        GraphicsInfo gi = waitFor(() -> received[0]);
        // Called here, before the caller asks, so whatever the verdict writes is already in the
        // file when settings() reads it.
        gi.verdict();
        forgetDevice();
        return gi;
    }

    static Properties settings() throws Exception {
        Properties settings = new Properties();
        // A missing file gives empty settings, so getProperty returns null and isEmpty is true.
        if (SETTINGS.exists()) {
            settings.load(new FileInputStream(SETTINGS));
        }
        return settings;
    }

    // A first start on a failing card shows the report by itself, keeps it in the profile and sends it
    @Test
    public void firstStartOnAFailingCardShowsAndSendsTheHardwareReport() throws Exception {
        // Set before the start so that the launcher's own hardware check sees this version.
        System.setProperty("gl.version", "1.3.0 Stand-in");
        keepLogin(member("ann", 1));
        Launcher launcher = start();
        java.awt.Window shown = window("Hardware Report");
        String report = new String(Files.readAllBytes(Platform.getHomeFile("hardware-report.html").toPath()), UTF_8);
        assertTrue(report.contains("<div id='verdict' class='fail'>"));
        assertTrue(report.contains("1.3.0 Stand-in"));
        // Index 0 holds the OS name and index 2 the vendor followed directly by the version, with
        // no separator between them.
        String[] sent = waitFor(() -> UserServiceFactory.getInstance().getService().getHardwareReport());
        assertEquals(Registry.getSystemInfo().getOsName(), sent[0]);
        assertEquals("Stand-in Graphics1.3.0 Stand-in", sent[2]);
        // The report is disposed on the event thread and waited for, so the report window found
        // next must be one that the Hardware button opened.
        java.awt.EventQueue.invokeAndWait(shown::dispose);
        click(launcher, "Hardware");
        window("Hardware Report");
    }

    @Test
    public void verdictsFollowTheDevice() throws Exception {
        assertEquals("pass", verdict().verdictClass);
        // With no device properties set, nothing is written and the deleted file stays deleted.
        assertFalse(SETTINGS.exists());

        GraphicsInfo software = verdict("gl.vendor=Microsoft Corporation", "gl.version=1.1.0");
        assertEquals("fail", software.verdictClass);
        assertTrue(software.verdict().contains("software device driver"));

        assertTrue(verdict("gl.maxColorAttachments=2").verdict().contains("at least 4 FrameBufferObjects"));
        GraphicsInfo noFbo = verdict("gl.extensions=GL_ARB_vertex_buffer_object");
        assertEquals("partial", noFbo.verdictClass);
        assertTrue(noFbo.verdict().contains("support for FrameBufferObjects"));
        // Without the framebuffer extension in the list, the reported framebuffer count drops to
        // zero.
        assertEquals(0, noFbo.getMaxFrameBuffers());

        assertEquals("partial", verdict("cg.fragmentProfile=fp20", "cg.profiles=arbvp1 arbfp1 fp20").verdictClass);
        // verdict deletes the file before each run, so this checks only the last, cg profile,
        // verdict.
        assertTrue(settings().isEmpty());
    }

    @Test
    public void cardsWithoutGoodShadersTurnShadersOff() throws Exception {
        assertEquals("partial", verdict("gl.vendor=NVIDIA Corporation", "gl.renderer=GeForce 6200/PCI/SSE2").verdictClass);
        // This renderer name alone, with every other property left at its default, turns off both
        // shaders and hardware skinning.
        assertEquals("false", settings().getProperty("cgShaders"));
        assertEquals("false", settings().getProperty("useHardwareSkinning"));

        assertEquals("partial", verdict("cg.profiles=vp20 fp20").verdictClass);
        assertEquals("false", settings().getProperty("cgShaders"));
    }

    @Test
    public void failedCgTestsTurnOffWhatTheyMust() throws Exception {
        File test1 = new File("boot/tests/CG_TEST1.cg");
        File test3 = new File("boot/tests/CG_TEST3.cg");
        // Tests 1 and 3 are read here so they can be restored; test 2 is copied back from the
        // project root instead.
        byte[] shipped1 = Files.readAllBytes(test1.toPath());
        byte[] shipped3 = Files.readAllBytes(test3.toPath());
        try {
            // one test of three passes, test 1 among them: shaders stay on, hardware skinning goes off
            Files.write(new File("boot/tests/CG_TEST2.cg").toPath(), "float4 vertex() : POSITION { return 0; }".getBytes(UTF_8));
            Files.write(test3.toPath(), "float4 vertex() : POSITION { return 0; }".getBytes(UTF_8));
            GraphicsInfo half = verdict();
            assertEquals("partial", half.verdictClass);
            assertTrue(half.getCgTestSummary().contains("CG_TEST2.cg: The compile returned an error: no function named fragment"));
            // Null means the key was not written at all, not that it was set to true.
            assertEquals(null, settings().getProperty("cgShaders"));
            assertEquals("false", settings().getProperty("useHardwareSkinning"));

            // the critical test fails: no shaders
            Files.write(test1.toPath(), "float4 fragment() : COLOR { return 0; }".getBytes(UTF_8));
            Files.write(test3.toPath(), shipped3);
            assertTrue(verdict().verdict().contains("Critical CG hardware tests failed"));
            assertEquals("false", settings().getProperty("cgShaders"));
        } finally {
            // Restored even when an assertion fails, because later tests read these same files.
            Files.write(test1.toPath(), shipped1);
            Files.write(test3.toPath(), shipped3);
            Files.copy(new File(System.getProperty("project.root"), "boot/tests/CG_TEST2.cg").toPath(),
                    new File("boot/tests/CG_TEST2.cg").toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
