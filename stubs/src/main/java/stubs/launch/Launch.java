// The stand-in host's own launch: sets up the real Mixin library over the host class loader, applies
// the mod's mixin configs as its loader names them, then hands over to the game in that loader.
// Usage: Launch --loader fabric|neoforge|forge --mod <loader's mod jar> [--mod <other mod's jar> ...] [--gameDir <dir>]
// The first --mod is the mod the launch applies the mixin configs of; every jar's metadata makes its mod loaded.
package stubs.launch;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;

public final class Launch {
    private Launch() {
    }

    public static void main(String[] args) throws Throwable {
        String loader = "fabric";
        Path gameDir = Path.of("run");
        List<Path> mods = new ArrayList<>();
        for (int i = 0; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "--loader" -> loader = args[i + 1];
                case "--gameDir" -> gameDir = Path.of(args[i + 1]);
                case "--mod" -> mods.add(Path.of(args[i + 1]).toAbsolutePath());
                default -> throw new IllegalArgumentException("Unknown option " + args[i]);
            }
        }
        if (mods.isEmpty()) throw new IllegalArgumentException("--mod <jar> is required");
        Files.createDirectories(gameDir);
        String[] hidden = switch (loader) {
            case "fabric" -> new String[] {"net.neoforged.fml.", "net.neoforged.neoforge.", "net.minecraftforge."};
            case "neoforge" -> new String[] {"net.fabricmc.", "net.minecraftforge."};
            default -> new String[] {"net.fabricmc.", "net.neoforged.fml.", "net.neoforged.neoforge."};
        };
        List<URL> urls = new ArrayList<>(List.of(Launch.class.getProtectionDomain().getCodeSource().getLocation()));
        for (Path mod : mods) urls.add(mod.toUri().toURL());
        HostClassLoader cl = boot(urls.toArray(URL[]::new), mixinConfigs(loader, mods.get(0)), hidden);
        try {
            cl.loadClass("stubs.launch.Game").getMethod("run", String.class, Path.class, List.class)
                    .invoke(null, loader, gameDir.toAbsolutePath(), mods);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    /**
     * Makes the host class loader over {@code urls} (the other loaders' packages {@code hidden}), boots
     * the Mixin library on it with the given configs, and makes it the thread's context loader.
     */
    public static HostClassLoader boot(URL[] urls, List<String> configs, String... hidden) throws ReflectiveOperationException {
        HostClassLoader cl = new HostClassLoader(urls, Launch.class.getClassLoader(), hidden);
        HostMixinService.loader = cl;
        System.setProperty("mixin.service", HostMixinService.class.getName());
        Thread.currentThread().setContextClassLoader(cl);
        MixinBootstrap.init();
        for (String config : configs) Mixins.addConfiguration(config);
        Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
        gotoPhase.setAccessible(true);
        gotoPhase.invoke(null, MixinEnvironment.Phase.INIT);
        gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
        return cl;
    }

    /** The mixin configs the mod's metadata names for the loader, as that loader reads them. */
    static List<String> mixinConfigs(String loader, Path mod) throws IOException {
        List<String> configs = new ArrayList<>();
        try (JarFile jar = new JarFile(mod.toFile())) {
            switch (loader) {
                case "fabric" -> {
                    try (Reader r = new InputStreamReader(jar.getInputStream(jar.getEntry("fabric.mod.json")), StandardCharsets.UTF_8)) {
                        // Each entry is read only as a string here, unlike Fabric Loader, whose
                        // fabric.mod.json also allows an object entry with a config and an
                        // environment; an object entry fails at getAsString.
                        for (JsonElement e : JsonParser.parseReader(r).getAsJsonObject().getAsJsonArray("mixins")) configs.add(e.getAsString());
                    }
                }
                case "neoforge" -> {
                    String toml = new String(jar.getInputStream(jar.getEntry("META-INF/neoforge.mods.toml")).readAllBytes(), StandardCharsets.UTF_8);
                    // This pattern takes a config only when it is the first key right after a
                    // [[mixins]] header and its value is in double quotes, unlike NeoForge, which
                    // parses the whole TOML file.
                    Matcher m = Pattern.compile("\\[\\[mixins]]\\s*config\\s*=\\s*\"([^\"]+)\"").matcher(toml);
                    while (m.find()) configs.add(m.group(1));
                }
                case "forge" -> {
                    String list = jar.getManifest().getMainAttributes().getValue("MixinConfigs");
                    if (list != null) for (String s : list.split(",")) configs.add(s.trim());
                }
                default -> throw new IllegalArgumentException("Unknown loader " + loader);
            }
        }
        return configs;
    }
}
