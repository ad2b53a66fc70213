package zenvarix.launcher;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.tools.ToolProvider;

import uk.co.moviestorm.msdb.domain.user.User;
import uk.co.moviestorm.msdb.services.user.UserServiceFactory;
import zenvarix.Platform;
import zenvarix.patcher.PatchStatus;
import zenvarix.util.FileUtil;

/**
 * The tests' scratch install folder (the working folder, target/install) and profile (target/profile),
 * the site they download from, and ways to drive the launcher's windows.
 */
public class TestInstall {

    /**
     * new File(null) throws NullPointerException, so this class cannot load unless
     * MOVIESTORM_PROFILE is set.
     */
    public static final File PROFILE = new File(System.getenv("MOVIESTORM_PROFILE"));

    /** The site on 127.0.0.1: path to content. Requests are noted as "path" or "path Range". */
    public static final Map<String, byte[]> site = new ConcurrentHashMap<String, byte[]>();
    /**
     * The server's thread adds to this while a test reads it, hence the synchronized list.
     */
    public static final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    /** While set, the site sends the whole file whatever the Range, as python's http.server does. */
    public static volatile boolean rangesIgnored;
    /**
     * Created once, by the first call to site(), and never stopped.
     */
    private static HttpServer server;

    /** Option panes are answered as soon as they show: a title or message part to the answer. */
    public static final Map<String, Object> answers = new ConcurrentHashMap<String, Object>();
    /**
     * The keys of the answers that matched, in the order they were used.
     */
    public static final List<String> answered = Collections.synchronizedList(new ArrayList<String>());

    /** While set, System.exit throws instead, and the status is noted. */
    public static volatile boolean trapExit;
    public static final List<Integer> exits = Collections.synchronizedList(new ArrayList<Integer>());

    static {
        // freshInstall lists this folder and needs it to exist.
        PROFILE.mkdirs();
        // From Java 18 this throws UnsupportedOperationException unless the JVM runs with
        // -Djava.security.manager=allow.
        System.setSecurityManager(new SecurityManager() {
            // Every other permission is granted, so only exits behave differently.
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                // The SecurityException leaves System.exit in the caller's thread, so the program
                // goes on past the exit call.
                if (trapExit) {
                    exits.add(status);
                    throw new SecurityException("exit " + status);
                }
            }
        });
        // A daemon thread, so it never keeps the JVM alive.
        Thread answerer = new Thread(TestInstall::answerPanes);
        answerer.setDaemon(true);
        answerer.start();
    }

    /**
     * Polls the windows every 50 ms until the thread is interrupted.
     */
    private static void answerPanes() {
        // Panes are never removed from these sets, so each one stays referenced while the thread
        // runs.
        Set<JOptionPane> seen = Collections.newSetFromMap(new IdentityHashMap<JOptionPane, Boolean>());
        // Answered panes, so a pane still showing after its answer is not answered again.
        Set<JOptionPane> done = Collections.newSetFromMap(new IdentityHashMap<JOptionPane, Boolean>());
        for (;;) {
            for (Window window : Window.getWindows()) {
                // Only the first option pane within each showing dialog is looked at.
                JOptionPane pane = window instanceof JDialog && window.isShowing() ? find(window, JOptionPane.class, null) : null;
                // a pane is answered when seen a second time: a modal dialog shown off the event thread
                // and closed before it starts to wait would wait for ever
                if (pane != null && !seen.add(pane) && !done.contains(pane)) {
                    // The message is an Object, so only its toString is matched.
                    String text = ((JDialog) window).getTitle() + " " + pane.getMessage();
                    // Iteration order here is not fixed, so when two keys match, which one answers
                    // is not fixed either.
                    for (Map.Entry<String, Object> answer : answers.entrySet()) {
                        if (text.contains(answer.getKey())) {
                            done.add(pane);
                            answered.add(answer.getKey());
                            // The answer is set on the event thread; the pane's dialog closes when
                            // its value changes.
                            EventQueue.invokeLater(() -> pane.setValue(answer.getValue()));
                            break;
                        }
                    }
                }
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException X) {
                return;
            }
        }
    }

    /**
     * Synchronized, so two first calls cannot create two servers. Port 0 lets the system pick a
     * free port.
     */
    public static synchronized String site() throws IOException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            // One context for "/" serves every path.
            server.createContext("/", TestInstall::answer);
            server.start();
        }
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private static void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String range = exchange.getRequestHeaders().getFirst("Range");
        requests.add(range != null ? path + " " + range : path);
        byte[] body = site.get(path);
        // Only the start of the range is used. "bytes=100-" on a 300-byte body gives 206 with the
        // last 200 bytes. A header in any other form is left whole, and parseInt then throws
        // NumberFormatException.
        int from = range != null && !rangesIgnored ? Integer.parseInt(range.replaceAll("bytes=(\\d+)-.*", "$1")) : 0;
        // -1 means the reply has no body.
        if (body == null || from >= body.length) {
            exchange.sendResponseHeaders(body == null ? 404 : 416, -1);
        } else {
            // "bytes=0-" gets 200 and the whole body.
            exchange.sendResponseHeaders(from > 0 ? 206 : 200, body.length - from);
            exchange.getResponseBody().write(body, from, body.length - from);
        }
        exchange.close();
    }

    /** Serves a download with its .md5 beside it. */
    public static void serve(String path, byte[] content) throws Exception {
        site.put(path, content);
        // The md5sum layout: 32 hex digits, two spaces, then the bare file name without its
        // folders.
        site.put(path + ".md5", (md5(content) + "  " + new File(path).getName() + "\n").getBytes(UTF_8));
    }

    public static String md5(byte[] content) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(content)) {
            // The & 0xff and %02x give two digits for each byte, including negative bytes.
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }

    /** A jar of entries given as name and content (a String or bytes); a name ending in / is a folder. */
    public static byte[] jar(Object... entries) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (JarOutputStream out = new JarOutputStream(bytes)) {
            // Entries come in pairs; an odd count makes the last name throw
            // ArrayIndexOutOfBoundsException. A null content writes an empty entry.
            for (int i = 0; i < entries.length; i += 2) {
                out.putNextEntry(new ZipEntry((String) entries[i]));
                if (entries[i + 1] != null) {
                    out.write(entries[i + 1] instanceof String ? ((String) entries[i + 1]).getBytes(UTF_8) : (byte[]) entries[i + 1]);
                }
            }
        }
        // Read only after the try block closes the stream, because the jar's directory is written
        // on close.
        return bytes.toByteArray();
    }

    /** The stand-in Moviestorm, compiled from stubs/mscope, as lib/moviestorm.sjar holds it. */
    public static byte[] moviestorm() throws IOException {
        // This needs a JDK, since getSystemJavaCompiler gives null without one, and it needs the
        // project.root property. The path is relative to the working folder.
        File classes = new File("mscope-classes");
        ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", classes.getPath(),
                System.getProperty("project.root") + "/stubs/mscope/Machinimascope.java");
        return jar("mscope/Machinimascope.class", Files.readAllBytes(new File(classes, "mscope/Machinimascope.class").toPath()));
    }

    /**
     * Revision 1, so the served CORE patch 2 is above it and applies.
     */
    public static final String STATUS_CORE_1 = "<vector><patch><component>CORE</component><revision>1</revision></patch></vector>";

    /** The site as stubs/serve.sh builds it: CORE and BASE, the Drama pack's add-on, the messages of the day and a CORE patch. */
    public static void serveContent() throws Exception {
        serve("/download/Moviestorm-core.jar", jar("AddOn/CORE/", null, "lib/moviestorm.sjar", moviestorm(),
                "lib/obsolete.txt", "old", "patches/status.xml", STATUS_CORE_1));
        serve("/download/Moviestorm-base.jar", jar("AddOn/Base01/readme.txt", "base"));
        serve("/download/addons/DramaSet.addon", jar(".properties", "name=Drama Set\nblurb=Soap operas\n"));
        for (String motd : new String[] {"motd", "motd-sub", "motd-trial"}) {
            site.put("/download/motd/" + motd + ".html", ("<html><head><title>" + motd + "</title></head><body><p>" + motd
                    + "</p></body></html>").getBytes(UTF_8));
        }
        // The patch deletes lib/obsolete.txt, which the core jar installs.
        byte[] patch = jar("lib/update-2.txt", "new", "DELETIONS", "lib/obsolete.txt\n");
        serve("/patches/patch-CORE-2.jar", patch);
        site.put("/patches/release-notes-CORE-2.html", "<div><h2>CORE update 2</h2></div>".getBytes(UTF_8));
        // The length is the patch jar's byte count.
        site.put("/patches/patch-info.xml", ("<vector><patch><component>CORE</component><revision>2</revision><length>"
                + patch.length + "</length></patch></vector>").getBytes(UTF_8));
    }

    /** Empties the install folder of what installing writes, and the profile; the boot properties point at the site. */
    public static void freshInstall(String... bootProperties) throws Exception {
        // Paths are relative to the working folder. boot/boot-win.properties is not deleted here
        // because it is rewritten below.
        for (String name : new String[] {"lib", "AddOn", "Previews", "download", "patches", "boot/move", "boot/user.xmls",
                "boot/status.properties"}) {
            FileUtil.deleteDir(new File(name));
        }
        // The log file is kept; everything else in the profile goes.
        for (File file : PROFILE.listFiles()) {
            if (!file.equals(Platform.logFile)) {
                FileUtil.deleteDir(file);
            }
        }
        String root = site();
        // The extra properties come after the URLs. When Properties reads a key twice, the later
        // value wins, so the extras can override a URL.
        StringBuilder properties = new StringBuilder("download.URL=" + root + "/download/\naddons.URL=" + root
                + "/download/addons/\nmotd.URL=" + root + "/download/motd/\npatch.URL=" + root + "/patches\n");
        for (String property : bootProperties) {
            properties.append(property).append('\n');
        }
        Files.write(new File("boot/boot-win.properties").toPath(), properties.toString().getBytes(UTF_8));
        // The site's content is kept between tests; only this switch is reset.
        rangesIgnored = false;
        Launcher.installDir = new File(".");
        Launcher.statuses.clear();
        Launcher.properties.clear();
        // This runs after the file is written and the old properties are cleared, so only the new
        // file counts.
        Launcher.loadProperties();
        PatchStatus.clear();
        forgetLogin();
    }

    /** Platform forgets who logged in, as at a new start. */
    public static void forgetLogin() throws Exception {
        for (String name : new String[] {"user", "loginAttempted"}) {
            Field field = Platform.class.getDeclaredField(name);
            field.setAccessible(true);
            // Both are static fields, hence the null target.
            field.set(null, name.equals("user") ? null : Boolean.FALSE);
        }
    }

    /**
     * Never reset, so ids stay unique for the whole test run.
     */
    private static int nextId = 1;

    /** An account in the stand-in sign-in service, with the password "secret". */
    public static User member(String name, int plan) {
        // A null expiry date never runs out, so any plan other than 0 counts as subscribed.
        User user = new User(nextId++, name, plan, null);
        UserServiceFactory.getInstance().getService().register(user, "secret");
        return user;
    }

    /** The member's login, kept in the profile as a login in the dialog keeps it. */
    public static void keepLogin(User user) throws Exception {
        Platform.saveUser(user);
        // Platform must then read the login back from the profile.
        forgetLogin();
    }

    /** Launcher.main with these arguments; answers the launcher window once it is ready. */
    public static Launcher start(String... args) throws Exception {
        Launcher.main(args);
        // main returns before the window is ready, so this waits until infoPane is set.
        return waitFor(() -> {
            for (Window window : Window.getWindows()) {
                if (window instanceof Launcher && window.isShowing() && ((Launcher) window).infoPane != null) {
                    return (Launcher) window;
                }
            }
            return null;
        });
    }

    /** Closes every window, as between two starts, and stops the launchers' background work. */
    public static void closeWindows() throws Exception {
        // Cleared first, so panes shown while closing are not answered with the last test's
        // answers.
        answers.clear();
        for (Window window : Window.getWindows()) {
            if (window instanceof Launcher) {
                ((Launcher) window).executor.shutdownNow();
                ((Launcher) window).scheduler.shutdownNow();
                ((Launcher) window).executor.awaitTermination(10, java.util.concurrent.TimeUnit.SECONDS);
            }
        }
        // invokeAndWait returns only after every window is disposed.
        EventQueue.invokeAndWait(() -> {
            for (Window window : Window.getWindows()) {
                window.dispose();
            }
        });
    }

    /** Waits up to 20 seconds for an answer that is neither null nor false (nor a runtime exception). */
    public static <T> T waitFor(Callable<T> what) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        for (;;) {
            T value = null;
            try {
                value = what.call();
            } catch (RuntimeException X) {
                if (System.currentTimeMillis() > end) {
                    throw X;
                }
            }
            // A Callable<Boolean> keeps waiting while it returns false.
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting");
            }
            Thread.sleep(50);
        }
    }

    /** The first component of the type within, whose text contains the text (any text if null). */
    public static <T extends Component> T find(Container within, Class<T> type, String text) {
        // Depth first, in child order; within itself is never tested.
        for (Component component : within.getComponents()) {
            // Other components have the text "", so with a non-empty text only buttons and labels
            // can match.
            if (type.isInstance(component) && (text == null || text(component).contains(text))) {
                return type.cast(component);
            }
            if (component instanceof Container) {
                T found = find((Container) component, type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public static String text(Component component) {
        String text = component instanceof AbstractButton ? ((AbstractButton) component).getText()
                : component instanceof JLabel ? ((JLabel) component).getText() : null;
        return text != null ? text : "";
    }

    /** Waits for a showing window whose title contains the text. */
    public static Window window(String title) throws Exception {
        return waitFor(() -> {
            for (Window window : Window.getWindows()) {
                String windowTitle = window instanceof JDialog ? ((JDialog) window).getTitle()
                        : window instanceof java.awt.Frame ? ((java.awt.Frame) window).getTitle() : "";
                if (window.isShowing() && windowTitle.contains(title)) {
                    return window;
                }
            }
            return null;
        });
    }

    /** Waits for a showing button with the text within, and clicks it on the event thread. */
    public static void click(Container within, String text) throws Exception {
        AbstractButton button = waitFor(() -> {
            AbstractButton found = find(within, AbstractButton.class, text);
            // Only the first match is tested, so a disabled first match keeps this waiting even
            // when a later one is enabled.
            return found != null && found.isShowing() && found.isEnabled() ? found : null;
        });
        // invokeLater: the click may not be handled yet when this returns.
        EventQueue.invokeLater(button::doClick);
    }

    /** Reads the component's state on the event thread. */
    public static <T> T onEventThread(Callable<T> what) throws Exception {
        List<T> result = new ArrayList<T>();
        List<Exception> failure = new ArrayList<Exception>();
        // invokeAndWait throws an Error when called on the event thread itself.
        EventQueue.invokeAndWait(() -> {
            try {
                result.add(what.call());
            } catch (Exception X) {
                failure.add(X);
            }
        });
        if (!failure.isEmpty()) {
            // The callable's own exception is rethrown unchanged.
            throw failure.get(0);
        }
        return result.get(0);
    }
}
