/*
 * Opens a classpath resource as a stream. It tries the thread's context class loader first, then
 * this class's loader, then the system loader, and returns null if none finds it.
 */
package garsazo;

import java.io.InputStream;

public class PathUtil {
    public static final InputStream getResourceAsStream(String path) {
        InputStream stream = null;

        ClassLoader classLoader = Thread.currentThread().getContextClassLoader();

        // The context class loader may be unset, so it is skipped when null.
        if (classLoader != null) {
            stream = classLoader.getResourceAsStream(path);
        }

        if (stream == null) {
            stream = PathUtil.class.getClassLoader().getResourceAsStream(path);
            if (stream == null) {
                stream = ClassLoader.getSystemClassLoader().getResourceAsStream(path);
            }
        }

        return stream;
    }
}
