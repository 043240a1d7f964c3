/*
 * Lazily boots one HostClassLoader per JVM and runs test methods inside it with the mixin configs
 * applied. run loads the named class again through that loader, swaps the thread's context loader
 * for the call and restores it afterwards. client creates the Minecraft instance on first use and
 * installs the Fabric loader hooks for it. Both lazy steps are synchronized, so concurrent tests
 * share one loader and one client.
 */
package com.sytelix.justreplay;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.User;

import net.minecraft.network.Connection;


import stubs.launch.FabricStart;
import stubs.launch.HostClassLoader;
import stubs.launch.Launch;
import stubs.launch.LoaderHooks;

/**
 * Runs test code in the stand-in host's class loader with the mod's mixins applied, as the
 * launch does for Fabric: Mixin is booted once per JVM over the class path entries of the tests,
 * the mod and the stand-in host. Code run there gets the started client from {@link #client()}.
 */
public final class HostRun {
    private static final List<String> CONFIGS = List.of("justreplay.mixins.json", "justreplay.fabric.mixins.json",
            "justreplay.compat.mixins.json");
    private static HostClassLoader loader;

    private HostRun() {
    }

    /** Calls the static method {@code owner.method(args)} as the host loader defines it. */
    public static void run(Class<?> owner, String method, Object... args) throws Throwable {
        ClassLoader previous = Thread.currentThread().getContextClassLoader();
        try {
            HostClassLoader cl = loader();
            Thread.currentThread().setContextClassLoader(cl);
            // Loading the class by name through the host loader runs its mixed-in copy rather than
            // the test's own; the first declared method with that name is called whatever its
            // parameters, and the order among overloads is unspecified.
            for (Method m : cl.loadClass(owner.getName()).getDeclaredMethods()) {
                if (m.getName().equals(method)) {
                    m.setAccessible(true);
                    m.invoke(null, args);
                    return;
                }
            }
            throw new NoSuchMethodException(owner.getName() + "." + method);
        } catch (InvocationTargetException e) {
            // Unwrapping lets an assertion that fails inside the host loader reach the test as
            // itself.
            throw e.getCause();
        } finally {
            Thread.currentThread().setContextClassLoader(previous);
        }
    }

    /** In the host loader: the client, started once per JVM in host-run (in target) as the Fabric launch starts it. */
    public static synchronized Minecraft client() throws Exception {
        if (Minecraft.getInstance() == null) {
            Path dir = Files.createDirectories(Path.of("host-run").toAbsolutePath());
            // A name-based UUID from "Player" gives the same profile id on every start; the
            // constructor is relied on to set what getInstance returns.
            new Minecraft(dir.toFile(), new User("Player", UUID.nameUUIDFromBytes("Player".getBytes(StandardCharsets.UTF_8))));
            LoaderHooks.Current.hooks = new FabricStart(dir);
        }
        return Minecraft.getInstance();
    }

    private static synchronized HostClassLoader loader() throws ReflectiveOperationException {
        if (loader != null) return loader;
        // The entries are the code sources of one class of each, so a manifest-only surefire jar works too.
        Set<URL> urls = new LinkedHashSet<>();
        // A LinkedHashSet drops a location shared by two of these classes and keeps the order
        // tests, mod, host.
        for (Class<?> c : List.of(HostRun.class, JustReplay.class, Connection.class)) {
            urls.add(c.getProtectionDomain().getCodeSource().getLocation());
        }
        // The other loaders' packages are hidden, as the Fabric launch hides them.
        HostClassLoader cl = Launch.boot(urls.toArray(URL[]::new), CONFIGS,
                "net.neoforged.fml.", "net.neoforged.neoforge.", "net.minecraftforge.",
                "com.sytelix.justreplay.neoforge.", "com.sytelix.justreplay.forge.");
        loader = cl;
        return cl;
    }
}
