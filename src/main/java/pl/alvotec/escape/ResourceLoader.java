/*
 * Static helpers that locate classpath resources and classes by trying several class loaders in a
 * fixed order, stopping at the first that answers. The single-resource and all-resources lookups
 * share the same search order, and both retry once with a leading slash. The stream and class
 * helpers build on this lookup, returning null or rethrowing rather than reporting which loader
 * failed.
 */
package pl.alvotec.escape;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

public final class ResourceLoader {

    private ResourceLoader() { }

    /**
     * Search order: context loader, own loader (system loader if none), the caller class's loader,
     * then Class.getResource. The loaders try the name as given and, for a leading slash, without
     * it.
     */
    public static URL findResource(String resourceName, Class<?> clazz) {
        URL resource;
        ClassLoader classLoader;
        // Class loaders expect names without a leading slash, so the stripped form at the next
        // step is what normally succeeds for "/x.xml".
        resource = Thread.currentThread().getContextClassLoader().getResource(resourceName);
        if (resource == null && resourceName.startsWith("/")) {
            resource = Thread.currentThread().getContextClassLoader().getResource(resourceName.substring(1));
        }
        classLoader = ResourceLoader.class.getClassLoader();
        if (classLoader == null) {
            classLoader = ClassLoader.getSystemClassLoader();
        }
        if (resource == null) {
            resource = classLoader.getResource(resourceName);
        }
        if (resource == null && resourceName.startsWith("/")) {
            resource = classLoader.getResource(resourceName.substring(1));
        }
        if (resource == null) {
            ClassLoader loader = clazz.getClassLoader();
            if (loader != null) {
                resource = loader.getResource(resourceName);
            }
        }
        if (resource == null) {
            // Unlike the loaders, Class.getResource resolves a name without a slash relative to
            // clazz's package.
            resource = clazz.getResource(resourceName);
        }
        // retry once with an absolute path
        if (resource == null && resourceName != null && resourceName.charAt(0) != '/') {
            // The prepended slash makes the second call skip this branch, so recursion stops after
            // one retry; "a.xml" becomes "/a.xml", which Class.getResource resolves from the
            // classpath root.
            return ResourceLoader.findResource('/' + resourceName, clazz);
        }

        return resource;
    }

    /**
     * Same loader order as findResource, but the first source returning any URL wins and its URLs
     * are copied whole; later loaders are not merged in.
     */
    public static List<URL> findResources(String resourceName, Class<?> clazz) {
        ArrayList<URL> urlList = new ArrayList<URL>();
        // Starts empty so a failed getResources call leaves nothing to read instead of a null
        // reference.
        Enumeration<URL> urlEnum = new EmptyEnumeration();
        try {
            urlEnum = Thread.currentThread().getContextClassLoader()
                .getResources(resourceName);
        } catch (IOException ignored) {
            // empty catch block
        }
        // Each fallback runs only while the enumeration is still empty, so a hit from an earlier
        // loader is never replaced.
        if (!urlEnum.hasMoreElements() && resourceName.startsWith("/")) {
            try {
                urlEnum = Thread.currentThread().getContextClassLoader()
                    .getResources(resourceName.substring(1));
            } catch (IOException ignored) {
                // empty catch block
            }
        }
        ClassLoader classLoader = ResourceLoader.class.getClassLoader();
        if (classLoader == null) {
            classLoader = ClassLoader.getSystemClassLoader();
        }
        if (!urlEnum.hasMoreElements()) {
            try {
                urlEnum = classLoader.getResources(resourceName);
            } catch (IOException ignored) {
                // empty catch block
            }
        }
        if (!urlEnum.hasMoreElements() && resourceName.startsWith("/")) {
            try {
                urlEnum = classLoader.getResources(resourceName.substring(1));
            } catch (IOException ignored) {
                // empty catch block
            }
        }
        if (!urlEnum.hasMoreElements()) {
            ClassLoader loader = clazz.getClassLoader();
            if (loader != null) {
                try {
                    urlEnum = loader.getResources(resourceName);
                } catch (IOException ignored) {
                    // empty catch block
                }
            }
        }
        // Class.getResource yields at most one URL, so this last resort adds zero or one entry.
        if (!urlEnum.hasMoreElements()) {
            URL resource = clazz.getResource(resourceName);
            if (resource != null) {
                urlList.add(resource);
            }
        } else {
            do {
                if (!urlEnum.hasMoreElements()) break;
                urlList.add(urlEnum.nextElement());
            } while (true);
        }
        // An empty result retries once with a leading slash, as in findResource; a name already
        // starting with a slash returns the empty list.
        if (urlList.isEmpty()) {
            // retry once with an absolute path
            if (resourceName != null && resourceName.charAt(0) != '/') {
                return ResourceLoader.findResources('/' + resourceName, clazz);
            }
            return urlList;
        }

        return urlList;
    }

    /**
     * Returns null when the resource is missing or cannot be opened; the caller owns the returned
     * stream and must close it.
     */
    public static InputStream openResourceStream(String resourceName, Class<?> clazz) {
        URL url = ResourceLoader.findResource(resourceName, clazz);
        if (url == null) {
            return null;
        }
        try {
            return url.openStream();
        } catch (IOException ignore) {
            return null;
        }
    }

    /**
     * The context loader is tried first; a null context loader or ClassNotFoundException falls
     * through to the fallback chain.
     */
    public static Class<?> loadClass(String className, Class<?> clazz) throws ClassNotFoundException {
        try {
            ClassLoader contextClassLoader = Thread.currentThread().getContextClassLoader();
            if (contextClassLoader != null) {
                return contextClassLoader.loadClass(className);
            }
        } catch (ClassNotFoundException ignore) {
            // empty catch block
        }
        return ResourceLoader.loadClassFallback(className, clazz);
    }

    private static Class<?> loadClassFallback(String className, Class<?> clazz) throws ClassNotFoundException {
        try {
            // Class.forName here uses the loader that defined ResourceLoader.
            return Class.forName(className);
        } catch (ClassNotFoundException notFound) {
            try {
                ClassLoader cl = ResourceLoader.class.getClassLoader();
                if (cl != null) {
                    return cl.loadClass(className);
                }
            } catch (ClassNotFoundException ignore) {
                ClassLoader loader;
                // Reached only when ResourceLoader's own loader exists and also failed; a
                // ClassNotFoundException from clazz's loader propagates as is.
                if (clazz != null && (loader = clazz.getClassLoader()) != null) {
                    return loader.loadClass(className);
                }
            }
            // When no later loader is tried, the first Class.forName failure is rethrown.
            throw notFound;
        }
    }
}
