// Stand-in host's launch class loader: defines the host's and the mod's classes itself, passing each
// through the Mixin transformer, as a mod loader's class loader does; libraries come from the parent.
package stubs.launch;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;

import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

public final class HostClassLoader extends URLClassLoader {
    static {
        registerAsParallelCapable();
    }

    volatile IMixinTransformer transformer;
    /** Packages of the other loaders, absent as they are in a real install of this one. */
    private final String[] hidden;

    public HostClassLoader(URL[] urls, ClassLoader parent, String... hidden) {
        super("host", urls, parent);
        this.hidden = hidden;
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        if (name.startsWith("stubs.launch.Host") || name.equals(Launch.class.getName())) {
            return super.loadClass(name, resolve);
        }
        for (String prefix : hidden) {
            if (name.startsWith(prefix)) throw new ClassNotFoundException(name);
        }
        synchronized (getClassLoadingLock(name)) {
            Class<?> c = findLoadedClass(name);
            if (c == null) {
                byte[] bytes = bytes(name);
                if (bytes == null) return super.loadClass(name, resolve);
                IMixinTransformer t = transformer;
                // Classes defined before Mixin offers its transformer keep their bytes as read and
                // are not transformed later.
                if (t != null) bytes = t.transformClassBytes(name, name, bytes);
                c = defineClass(name, bytes, 0, bytes.length);
            }
            if (resolve) resolveClass(c);
            return c;
        }
    }

    /** The untransformed bytes of a class found in this loader's own jars, or null. */
    byte[] bytes(String name) {
        URL url = findResource(name.replace('.', '/') + ".class");
        if (url == null) return null;
        try (InputStream in = url.openStream()) {
            return in.readAllBytes();
        } catch (IOException e) {
            return null;
        }
    }

    boolean isLoaded(String name) {
        return findLoadedClass(name) != null;
    }
}
