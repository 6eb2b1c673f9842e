/*
 * Resolves a name to a URL, first as an absolute URL and otherwise as a classpath resource, then
 * opens it as a stream, a reader or Properties. openResource is the shared path: it calls toUrl,
 * which falls back to findResource.
 */
package dorlato.xutil;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Properties;

public final class ResourceLoader {
    static Class cachedClass;

    private ResourceLoader() {}

    /**
     * Tries the thread's context class loader, then the loader of this class, then the system
     * loader, and returns null when none has the resource. cachedClass is filled on first use.
     */
    public static final URL findResource(String name) {
        URL result = null;

        ClassLoader C = Thread.currentThread().getContextClassLoader();
        if (C != null) {
            result = C.getResource(name);
        }
        if (result == null) {
            Class cls = cachedClass;
            if (cls == null) {
                cls = cachedClass = ResourceLoader.class;
            }
            result = cls.getClassLoader().getResource(name);
            if (result == null) {
                result = ClassLoader.getSystemClassLoader().getResource(name);
            }
        }

        return result;
    }

    public static final Properties loadProperties(String name)
            throws IOException {
        Properties properties = new Properties();
        // A missing resource throws IOException before any stream exists; once opened, the finally
        // closes the stream even when load fails.
        InputStream in = openResource(name);
        try {
            properties.load(in);
        } finally {
            in.close();
        }
        return properties;
    }

    public static final InputStream openResource(String name)
            throws IOException {
        URL url = toUrl(name);
        if (url == null) {
            throw new IOException("Unable to locate config file: " + name);
        }
        return url.openStream();
    }

    public static final Reader openReader(String name)
            throws IOException {
        // Characters are decoded with the platform's default charset.
        return new InputStreamReader(openResource(name));
    }

    public static final URL toUrl(String name) {
        try {
            return new URL(name);
        } catch (MalformedURLException exc) {
            return findResource(name);
        }
    }

}
