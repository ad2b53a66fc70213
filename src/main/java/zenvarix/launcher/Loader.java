/*
 * Builds class-loader chains and launch commands from the install's lib folder and each add-on's
 * lib folder, then starts the main application either inside this JVM by reflection or in a new
 * JVM process. The scan helpers list the files directly in one folder whose names end with a
 * suffix and return them as file URLs or as a semicolon-joined path string. In-process loading
 * stacks loaders for .zip, .jar, .sjar and add-on jars, each built with the previous one as its
 * parent.
 */
package zenvarix.launcher;

import com.componio.jarcryp.SjarClassLoader;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;

import zenvarix.AddOn;
import zenvarix.Platform;
import zenvarix.util.SystemSpecifics;

public class Loader {

    /**
     * Matches by plain name suffix, in the unspecified order of File.listFiles. listFiles returns
     * null when dir is missing or unreadable, and reading the length of that result then throws
     * NullPointerException.
     */
    static URL[] scanFolderForJars(File dir, final String ext) throws MalformedURLException {
        File[] jarFiles = dir.listFiles(new FilenameFilter() {

            @Override
            public boolean accept(File dir, String name) {
                return name.endsWith(ext);
            }
        });
        URL[] jarURLs = new URL[jarFiles.length];
        for (int n = 0; n < jarFiles.length; n++) {
            jarURLs[n] = jarFiles[n].toURI().toURL();
        }
        return jarURLs;
    }

    /**
     * Does the same scan as the overload above, but appends to the caller's list so several
     * folders can build up one list.
     */
    static void scanFolderForJars(File dir, final String ext, List<URL> urls) throws MalformedURLException {
        File[] jarFiles = dir.listFiles(new FilenameFilter() {

            @Override
            public boolean accept(File dir, String name) {
                return name.endsWith(ext);
            }
        });
        for (int n = 0; n < jarFiles.length; n++) {
            urls.add(jarFiles[n].toURI().toURL());
        }
    }

    /**
     * Puts a semicolon after every .jar or .sjar path, e.g. a.jar and b.sjar in lib give
     * lib/a.jar;lib/b.sjar; with the platform separator inside each path, which the caller then
     * ends with .;conf.
     */
    static String buildClassPathFromFolder(File dir) throws MalformedURLException {
        StringBuffer path = new StringBuffer();

        File[] jarFiles = dir.listFiles(new FilenameFilter() {

            @Override
            public boolean accept(File dir, String name) {
                return name.endsWith(".jar") || name.endsWith(".sjar");
            }
        });
        for (int n = 0; n < jarFiles.length; n++) {
            path.append(jarFiles[n] + ";");
        }
        return path.toString();
    }

    /**
     * Only add-ons that have a lib subfolder contribute, and only their .jar files are taken.
     */
    static void scanAddOnsForJars(List<URL> jars) throws MalformedURLException {
        for (AddOn addOn : AddOn.getAddOns()) {
            File libs = new File(addOn.getDir(), "lib");
            if (libs.exists()) {
                scanFolderForJars(libs, ".jar", jars);
            }
        }
    }

    static URL[] scanAddOnsForJars() throws MalformedURLException {
        ArrayList<URL> jars = new ArrayList<URL>();
        scanAddOnsForJars(jars);
        return jars.toArray(new URL[0]);
    }

    /**
     * Add a directory to this library path
     *
     * @param s Directory to add
     */
    public static void libraryPathAddDir(final String s) throws IOException {
        try {
            // Reads the JVM's private usr_paths array by reflection. Where ClassLoader declares no
            // such field, the NoSuchFieldException is rethrown as an IOException.
            Field field = ClassLoader.class.getDeclaredField("usr_paths");
            field.setAccessible(true);
            String[] paths = (String[]) field.get(null);
            // Returns early when s is already listed, so repeated calls do not grow the array.
            for (int i = 0; i < paths.length; i++) {
                if (s.equals(paths[i])) {
                    return;
                }
            }
            // Arrays cannot grow, so a copy one slot longer, with s appended last, replaces the
            // stored array.
            String[] tmp = new String[paths.length + 1];
            System.arraycopy(paths, 0, tmp, 0, paths.length);
            tmp[paths.length] = s;
            field.set(null, tmp);
        } catch (IllegalAccessException e) {
            throw new IOException("Failed to get permissions to set library path");
        } catch (NoSuchFieldException e) {
            throw new IOException("Failed to get field handle to set library path");
        }
    }

    public static void loadMoviestormViaClassLoader(String nativeLib, String... args) {
        try {
            File libDir = new File(Launcher.installDir, "lib");
            // Zip jars sit under the current context loader, .jar files under the zips, the sjar
            // loader over those, and add-on jars on top. The main class is loaded through the sjar
            // loader, so add-on classes reach it only through the context loader set below, not
            // through its parent chain.
            URLClassLoader zipLoader = URLClassLoader.newInstance(scanFolderForJars(libDir, ".zip"), Thread.currentThread().getContextClassLoader());
            URLClassLoader baseClassLoader = URLClassLoader.newInstance(scanFolderForJars(libDir, ".jar"), zipLoader);

            List<URL> libs = new ArrayList<URL>();
            scanFolderForJars(libDir, ".sjar", libs);
            SjarClassLoader secureClassLoader = SjarClassLoader.getInstance(baseClassLoader, libs.toArray(new URL[0]));

            URLClassLoader addOnsClassLoader = URLClassLoader.newInstance(scanAddOnsForJars(), secureClassLoader);

            Thread.currentThread().setContextClassLoader(addOnsClassLoader);
            Class mainClass = secureClassLoader.loadClass("mscope.Machinimascope");
            // Looks up a public start(String[]). Wrapping args in an Object[] makes invoke pass
            // the array as the single argument instead of spreading its elements.
            Method mainMethod = mainClass.getMethod("start", args.getClass());
            mainMethod.invoke(null, new Object[]{args});
        } catch (Exception X) {
            // Failures are only logged, and the launcher keeps running.
            X.printStackTrace(Platform.log);
        }
    }

    public static void loadMoviestormViaNewJVM(boolean quote, String nativeLib, String args) {
        try {
            // try launching MS in a new JVM
            // prep the classpath, native libs folder,  and command args
            String heapSize = Launcher.properties.getProperty("heapsize", "256M");
            String classPath = buildClassPathFromFolder(new File("lib")) + ".;conf";
            // The -server flag is added only when the bundled JRE contains a server VM library.
            String serverArg = new File("jre/bin/server/jvm.dll").exists() ? "-server" : "";
            String jvmArgs = serverArg + " -Xmx" + heapSize
                    + " -Dsun.java2d.noddraw=true -Dsun.java2d.opengl=false"
                    + " -Djava.library.path=" + nativeLib
                    + " -XX:CompileThreshold=1500"
                    + " -XX:-UseSerialGC"
                    // configure xhtmlrenderer to look in conf dir
                    + " -Dxr.conf=conf/xhtmlrenderer.conf";
            // launch 
            String javaCommand = System.getProperty("java.home") + "/bin/java";
            // Quoting keeps a java.home path containing spaces together as one command token.
            if (quote) {
                javaCommand = '"' + javaCommand + '"';
            }

            // The child inherits this environment (null) and runs in Launcher.installDir. The
            // loader class receives the real main class name as its first argument, followed by
            // args.
            Runtime.getRuntime().exec(
                    javaCommand + " -cp " + classPath + " " + jvmArgs + " com.componio.jarcryp.AppLoader mscope.Machinimascope " + args,
                    null, Launcher.installDir);

        } catch (Exception X) {
            X.printStackTrace(Platform.log);
        } finally {
            // Exits this JVM whether or not exec succeeded, without waiting for the child.
            System.exit(0);
        }
    }

    public static void loadMoviestorm() {
        // Every non-Windows system gets the macosx native folder.
        if (SystemSpecifics.IS_WINDOWS) {
            loadMoviestormViaClassLoader("lib/native/win32");
        } else {
            loadMoviestormViaClassLoader("lib/native/macosx");
        }
    }

    public static void loadModShop() {
        if (SystemSpecifics.IS_WINDOWS) {
            loadMoviestormViaClassLoader("lib/native/win32", "-modders_workshop");
        } else {
            loadMoviestormViaClassLoader("lib/native/macosx", "-modders_workshop");
        }
    }

    /**
     * Uses the same layers as above, except that the sjar loader sits over the add-on loader, so
     * add-on classes are inside its parent chain.
     */
    static class AddOnClassLoader extends ClassLoader {

        URLClassLoader zipLoader, baseClassLoader, addOnsClassLoader;
        SjarClassLoader secureClassLoader;

        AddOnClassLoader() throws MalformedURLException {
            File libDir = new File(Launcher.installDir, "lib");
            zipLoader = URLClassLoader.newInstance(scanFolderForJars(libDir, ".zip"), Thread.currentThread().getContextClassLoader());
            baseClassLoader = URLClassLoader.newInstance(scanFolderForJars(libDir, ".jar"), zipLoader);
            addOnsClassLoader = URLClassLoader.newInstance(scanAddOnsForJars(), baseClassLoader);
            secureClassLoader = SjarClassLoader.getInstance(addOnsClassLoader, scanFolderForJars(libDir, ".sjar"));
        }

        @Override
        public Class<?> loadClass(String name) throws ClassNotFoundException {
            // Prints every class request to stderr.
            System.err.printf("Class load %s\n", name);
            try {
                return secureClassLoader.loadClass(name);
            } catch (ClassNotFoundException X) {
                return addOnsClassLoader.loadClass(name);
            }
        }
    }
}
