// The stand-in host's game: makes the client, does the loader's part of the start, opens the title
// screen and runs the headless loop (20 ticks a second, a frame per loop) until the game is stopped.
package stubs.launch;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.UUID;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import de.maxhenkel.voicechat.api.VoicechatApi;
import de.maxhenkel.voicechat.api.VoicechatPlugin;
import de.maxhenkel.voicechat.api.events.EventRegistration;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.User;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.network.chat.contents.TranslatableContents;

public final class Game {
    /** The voice-chat plugins' listeners, fired with the voice the host plays. */
    public static final EventRegistration VOICE = new EventRegistration();
    /** The installed mods' jars, the launched mod's first. */
    static List<Path> mods = List.of();

    private Game() {
    }

    public static void run(String loader, Path gameDir, List<Path> modJars) throws Exception {
        mods = modJars;
        // The user is always "Player", with a UUID derived from that name rather than a signed-in
        // account.
        Minecraft mc = new Minecraft(gameDir.toFile(), new User("Player", UUID.nameUUIDFromBytes("Player".getBytes(StandardCharsets.UTF_8))));
        String start = switch (loader) {
            case "fabric" -> "stubs.launch.FabricStart";
            case "neoforge" -> "stubs.launch.NeoForgeStart";
            default -> "stubs.launch.ForgeStart";
        };
        ClassLoader cl = Game.class.getClassLoader();
        LoaderHooks hooks = (LoaderHooks) Class.forName(start, true, cl).getConstructor(Path.class).newInstance(gameDir);
        LoaderHooks.Current.hooks = hooks;
        // Once the loader has registered the mods' mappings: options.txt binds them, then the key table is rebuilt.
        mc.options.load(gameDir.toFile());
        KeyMapping.resetMapping();
        for (VoicechatPlugin plugin : voicePlugins(loader, modJars.get(0), cl)) {
            plugin.initialize(new VoicechatApi());
            plugin.registerEvents(VOICE);
        }
        mc.setScreen(new TitleScreen());
        System.out.println("[host] started on " + loader + " in " + gameDir);
        while (mc.isRunning()) {
            long frameStart = System.nanoTime();
            mc.runFrame();
            Input.poll(mc);
            long wait = 10_000_000L - (System.nanoTime() - frameStart);
            if (wait > 0) Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
        }
        if (mc.level != null) mc.disconnect(null, false);
        if (!TranslatableContents.MISSING.isEmpty()) System.out.println("[host] translation keys not found: " + TranslatableContents.MISSING);
        System.out.println("[host] stopped");
    }

    /** Fabric names the plugin as a "voicechat" entrypoint; NeoForge and Forge find the annotated class. */
    private static List<VoicechatPlugin> voicePlugins(String loader, Path modJar, ClassLoader cl) throws Exception {
        List<String> names = new ArrayList<>();
        if (loader.equals("fabric")) {
            names.addAll(FabricStart.entrypoints("voicechat"));
        } else {
            // Only the launched mod's jar is searched, so plugins in other mods' jars are not
            // loaded.
            names.addAll(classesNaming(modJar, "Lde/maxhenkel/voicechat/api/ForgeVoicechatPlugin;"));
        }
        List<VoicechatPlugin> plugins = new ArrayList<>();
        for (String name : names) plugins.add((VoicechatPlugin) Class.forName(name, true, cl).getConstructor().newInstance());
        return plugins;
    }

    /** The entry classes of the other installed mods: those their jars annotate with the loader's {@code @Mod}. */
    static List<Class<?>> otherEntries(Class<? extends Annotation> mod) throws ClassNotFoundException {
        List<Class<?>> entries = new ArrayList<>();
        for (Path jar : mods.subList(1, mods.size())) {
            for (String name : classesNaming(jar, "L" + mod.getName().replace('.', '/') + ";")) {
                Class<?> entry = Class.forName(name, true, Game.class.getClassLoader());
                // A class whose bytes only mention @Mod, for example through a reference, is
                // dropped unless the annotation is on it.
                if (entry.isAnnotationPresent(mod)) entries.add(entry);
            }
        }
        return entries;
    }

    /** The classes of a jar whose bytes name the type {@code descriptor}. */
    private static List<String> classesNaming(Path jarFile, String descriptor) {
        List<String> names = new ArrayList<>();
        byte[] marker = descriptor.getBytes(StandardCharsets.UTF_8);
        try (JarFile jar = new JarFile(jarFile.toFile())) {
            for (Enumeration<JarEntry> e = jar.entries(); e.hasMoreElements(); ) {
                JarEntry entry = e.nextElement();
                if (!entry.getName().endsWith(".class")) continue;
                if (contains(jar.getInputStream(entry).readAllBytes(), marker)) {
                    names.add(entry.getName().replace('/', '.').substring(0, entry.getName().length() - 6));
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return names;
    }

    private static boolean contains(byte[] data, byte[] part) {
        outer:
        for (int i = 0; i + part.length <= data.length; i++) {
            for (int j = 0; j < part.length; j++) if (data[i + j] != part[j]) continue outer;
            return true;
        }
        return false;
    }

    static Path ensure(Path dir) {
        try {
            return Files.createDirectories(dir);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
