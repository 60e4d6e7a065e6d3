/*
 * Provides a class loader that searches its own URLs before its parent. It also has a static
 * helper that appends a file path to the current thread's context class loader through reflective
 * access to the protected addURL.
 */
package ou.util;

import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;

public class OUClassLoader extends URLClassLoader {

    public OUClassLoader() {
        // This loader starts with no URLs, so until some are added every lookup falls through to
        // the system loader.
        super(new URL[] {}, ClassLoader.getSystemClassLoader());
    }

    public static void addPath(String path) {
        try {
            // The path is used as given; URLClassLoader treats it as a directory only when it ends
            // with '/'.
            URL url = new URL("file", "", 0, path);

            // If the context loader isn't a URLClassLoader, the cast throws, and the catch below
            // prints the message.
            URLClassLoader classLoader = (URLClassLoader) Thread.currentThread().getContextClassLoader();

            // addURL is protected, so call it reflectively
            Class<?> cls = URLClassLoader.class;
            Method method = cls.getDeclaredMethod("addURL", URL.class);
            method.setAccessible(true);
            method.invoke(classLoader, new Object[] { url });

            URL[] cp = classLoader.getURLs();
            for (URL c : cp) {
                System.out.println(c.getPath());
            }

        } catch (Exception e) {
            System.out.println("addPath " + e.getMessage());
        }
    }

    public Class<?> loadClass(String name) throws ClassNotFoundException {
        // Its own URLs first, then the parent for the classes they do not hold.
        Class<?> c = findLoadedClass(name);
        try {
            if (c == null) c = findClass(name);
        } catch (ClassNotFoundException e) {
        }
        if (c != null) {
            return c;
        }
        else {
            return super.loadClass(name);
        }
    }
}
