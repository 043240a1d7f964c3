package com.sytelix.justreplay.compat;

import com.sytelix.justreplay.JustReplay;
import com.sytelix.justreplay.config.JRConfig;
import com.sytelix.justreplay.format.ReplayMeta;
import com.sytelix.justreplay.platform.Platform;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.world.level.Level;

/**
 * Distant Horizons compatibility. At record time we note where Distant Horizons keeps the LODs of
 * each dimension, and at replay time we copy that database into a session scoped folder and point
 * Distant Horizons at the copy through its save structure override API: the replay player then
 * sees the recorded LODs, read only, and nothing is written to the real Distant Horizons save of
 * the world.
 * <p>
 * Everything goes through reflection, and failures are reported with
 * {@link ReplayCompat#warnOnce} so the replay keeps running without LODs instead of failing.
 */
final class DistantHorizonsCompat {
    // Distant Horizons API classes, by name so this file compiles without the mod jar on the tree.
    private static final String DELAYED = "com.seibel.distanthorizons.api.DhApi$Delayed";
    private static final String DH_API = "com.seibel.distanthorizons.api.DhApi";
    private static final String API = "com.seibel.distanthorizons.api.interfaces.";
    // In the core api jar, not in api: binding the save structure override happens through it.
    private static final String INJECTOR =
            "com.seibel.distanthorizons.coreapi.interfaces.dependencyInjection.IOverrideInjector";
    private static final String GENERATION = "config.both.IDhApiWorldGenerationConfig";
    private static final String SAVE_STRUCTURE = "override.levelHandling.IDhApiSaveStructure";
    private static final String DATABASE = "DistantHorizons.sqlite";
    // Priority reported by our save structure override.
    private static final int OVERRIDE_PRIORITY = 100;

    // The staged copies of each recorded dimension's LOD database, keyed by dimension id; empty
    // when the recording has none or the replay settings turn LODs off.
    private static final Map<String, Path> STAGED = new ConcurrentHashMap<>();
    // The world folder the replay session runs in, absolute; a LOD save folder request under it is
    // redirected to that dimension's staged copy.
    private static volatile Path sessionWorld;
    // True only while a replay world is open: gates the override callback so it never answers for
    // the normal client Distant Horizons data elsewhere.
    private static volatile boolean redirecting;
    // Our proxy bound to Distant Horizons, removed again when the replay world closes.
    private static Object saveStructure;

    // Distant generation setting: overridden once for the session, then restored.
    private static boolean overridden;
    // Whether the recovery of an interrupted replay has already been checked.
    private static boolean recoveryChecked;
    // The replay world is set read only, nothing of the recording gets saved or edited.
    private static boolean readOnlyApplied;
    // Ticks until the apply retries (the Distant Horizons API appears a moment after joining).
    private static int retry;
    // Ticks until describe() retries.
    private static int describeRetry;

    private DistantHorizonsCompat() {}

    // Reflection helpers.
    private static Class<?> api(String name) throws ClassNotFoundException {
        // Loaded without running static initializers; only the class is needed for method lookup.
        return Class.forName(API + name, false, DistantHorizonsCompat.class.getClassLoader());
    }

    private static Object delayed(String field) throws Exception {
        // Initialized here, since the static API fields are read right away.
        return Class.forName(DELAYED, true, DistantHorizonsCompat.class.getClassLoader())
                .getField(field).get(null);
    }

    private static Path gameDir() {
        return Platform.get().gameDir().toAbsolutePath().normalize();
    }

    private static Path stagingRoot() {
        return gameDir().resolve("justreplay").resolve("dh-session");
    }

    /**
     * Notes, at record time, the recorded LOD folder of each dimension: a dimension is kept only
     * once its Distant Horizons level is loaded and a LOD database is present under the game dir.
     * A DH world that is not ready yet, or an absent per-level database, is skipped quietly
     * (a retry shortly later) instead of being warned as lost.
     */
    static void describe(ReplayMeta meta, Level level, boolean force) {
        if (meta == null || level == null) return;
        String dim = level.dimension().identifier().toString();
        // A dimension once noted is never looked up again for this recording.
        if (meta.distantHorizons.containsKey(dim)) return;
        // A countdown without force: after a reset to 20, calls skip while it reads 20 down to 1,
        // so the lookup runs on every 21st call. It starts at 0, so the first call looks right
        // away. Force skips the wait but still resets the countdown.
        if (!force && describeRetry-- > 0) return;
        describeRetry = 20;
        try {
            String rel = levelFolder(dim);
            if (rel != null) {
                meta.distantHorizons.put(dim, rel);
                JustReplay.LOGGER.info("Distant Horizons: LOD folder of {} noted for the recording: {}", dim, rel);
            }
        } catch (Throwable t) {
            ReplayCompat.warnOnce("dh.describe", "Cannot read the Distant Horizons level folders", t);
        }
    }

    /** The game dir relative LOD save folder of the loaded dimension's level, or null when the DH world is not up yet or no LOD database is on disk yet
     * (in which case the caller retries, never warns). */
    private static String levelFolder(String dim) throws Exception {
        Object proxy = delayed("worldProxy");
        Class<?> wp = api("world.IDhApiWorldProxy");
        // The reflective result is unboxed; the world must report loaded before its level wrappers
        // are read.
        if (proxy == null || !(boolean) wp.getMethod("worldLoaded").invoke(proxy)) return null;
        Class<?> lw = api("world.IDhApiLevelWrapper");
        java.lang.reflect.Method dimName = lw.getMethod("getDimensionName");
        java.lang.reflect.Method saveFolder = lw.getMethod("getDhSaveFolder");
        Iterable<?> wrappers = (Iterable<?>) wp.getMethod("getAllLoadedLevelWrappers").invoke(proxy);
        Path game = gameDir();
        for (Object wrapper : wrappers) {
            if (wrapper == null || !dim.equals(dimName.invoke(wrapper))) continue;
            File folder = (File) saveFolder.invoke(wrapper);
            if (folder == null) continue;
            Path abs = folder.toPath().toAbsolutePath().normalize();
            // The recording needs the LOD database on disk; a level without one is skipped.
            if (!Files.isRegularFile(abs.resolve(DATABASE))) continue;
            // The relative path is rebuilt under the game dir at replay time: refuse folders that
            // live outside it rather than store an absolute value.
            if (!abs.startsWith(game)) {
                ReplayCompat.warnOnce("dh.outside",
                        "Distant Horizons saves outside the game folder, LODs are not linked to recordings", null);
                return null;
            }
            // Backslashes become slashes, so a value recorded on one OS resolves on another, e.g.
            // "a\\b" becomes "a/b".
            return game.relativize(abs).toString().replace('\\', '/');
        }
        return null;
    }

    /**
     * Before the replay world is created, copies the recorded LOD database of each dimension into
     * a session scoped folder and binds the save structure override that points Distant Horizons
     * at those copies. A database above {@code JRConfig.DISTANT_HORIZONS_MAX_COPY_MB} is not
     * copied, so such a dimension plays without its LODs; a failure never breaks the replay.
     */
    static void prepare(ReplayMeta meta) {
        // Turned off first, so the override callback serves nothing while STAGED is cleared and
        // rebuilt.
        redirecting = false;
        STAGED.clear();
        deleteStaging(); // copies a crash may have left behind
        if (!JRConfig.DISTANT_HORIZONS_LODS.get()) {
            JustReplay.LOGGER.info("Distant Horizons: LODs in replays are turned off in the config");
            return;
        }
        Map<String, String> recorded = meta == null ? null : meta.distantHorizons;
        if (recorded == null || recorded.isEmpty()) {
            JustReplay.LOGGER.info("Distant Horizons: this recording has no LOD folder (made without Distant Horizons or before this feature), the replay plays without LODs");
            return;
        }
        Path game = gameDir();
        Path root = stagingRoot();
        // MB to bytes in long arithmetic, e.g. 512 gives 536,870,912.
        long maxBytes = JRConfig.DISTANT_HORIZONS_MAX_COPY_MB.get() * 1024L * 1024L;
        long totalBytes = 0;
        long start = System.nanoTime();
        int i = 0;
        for (var e : recorded.entrySet()) {
            String dim = e.getKey();
            Path src = game.resolve(e.getValue()).toAbsolutePath().normalize();
            i++;
            // the relative path comes from the .mcreplay: stay inside the game dir or skip it.
            if (!src.startsWith(game) || !Files.isRegularFile(src.resolve(DATABASE))) {
                JustReplay.LOGGER.info("Distant Horizons: no LOD database for {} at {}, that dimension plays without LODs", dim, e.getValue());
                continue;
            }
            try {
                List<Path> db = databaseFiles(src);
                long size = 0;
                // The size covers the database and its sidecars, so the limit applies to the whole
                // set.
                for (Path p : db) size += Files.size(p);
                if (size > maxBytes) {
                    JustReplay.LOGGER.info("Distant Horizons: LOD database of {} is {} MB, above distantHorizonsMaxCopyMb, that dimension plays without LODs", dim, size / (1024 * 1024));
                    continue;
                }
                // The running index keeps apart dimensions whose ids map to the same folder name
                // once sanitized, e.g. "minecraft:overworld" becomes "1_minecraft_overworld". It
                // counts skipped entries too.
                Path dest = root.resolve(i + "_" + dim.replaceAll("[^A-Za-z0-9._-]", "_"));
                Files.createDirectories(dest);
                // Files.copy without REPLACE_EXISTING throws when the target exists; the catch
                // then drops only this dimension. The staging root was emptied at the start, so a
                // fresh session starts clean.
                for (Path p : db) Files.copy(p, dest.resolve(p.getFileName().toString()));
                STAGED.put(dim, dest);
                totalBytes += size;
            } catch (Throwable t) {
                JustReplay.LOGGER.warn("Distant Horizons: cannot copy the LOD database of {}: {}", dim, t.toString());
            }
        }
        if (STAGED.isEmpty()) return;
        // the session world folder the replay runs in.
        sessionWorld = Minecraft.getInstance().getLevelSource().getBaseDir()
                .resolve("justreplay-session").toAbsolutePath().normalize();
        try {
            bindSaveStructure();
            // Set only after the bind succeeds. On failure STAGED is emptied, so onReplayStart
            // reports a replay without LODs.
            redirecting = true;
            JustReplay.LOGGER.info("Distant Horizons: LODs of {} dimension(s) copied for the replay ({} MB in {} ms)",
                    STAGED.size(), totalBytes / (1024 * 1024),
                    (System.nanoTime() - start) / 1_000_000);
        } catch (Throwable t) {
            ReplayCompat.warnOnce("dh.bind", "Cannot redirect Distant Horizons to the recorded LODs", t);
            STAGED.clear();
        }
    }

    /** The LOD database files kept in a level folder: every regular file whose name starts with
     * the database name (the database itself and its sidecars). */
    private static List<Path> databaseFiles(Path src) throws IOException {
        List<Path> out = new ArrayList<>();
        try (var files = Files.list(src)) {
            files.filter(Files::isRegularFile)
                    .filter(p -> p.getFileName().toString().startsWith(DATABASE))
                    .forEach(out::add);
        }
        return out;
    }

    /** Binds the save structure override: only while a replay world is open it redirects to our
     * staged copies, any other time (normal client worlds) it answers null and DH keeps its own. */
    private static void bindSaveStructure() throws Exception {
        // A bound proxy is reused as is: its handler reads the static fields, so this session's
        // STAGED and sessionWorld take effect without binding again.
        if (saveStructure != null) return; // still bound from a previous session
        ClassLoader loader = DistantHorizonsCompat.class.getClassLoader();
        Class<?> itf = api(SAVE_STRUCTURE);
        InvocationHandler handler = (proxy, method, args) -> switch (method.getName()) {
            case "getPriority" -> OVERRIDE_PRIORITY;
            case "overrideFilePath" -> redirect((File) args[0], args[1]);
            case "toString" -> "Just Replay recorded LOD folders";
            case "hashCode" -> System.identityHashCode(proxy);
            // Identity equality and hash, so the injector finds this exact proxy again on unbind.
            case "equals" -> proxy == args[0];
            // any getter added with a default body keeps working: we only redirect, the rest is Distant Horizons' own
            default -> method.isDefault() ? InvocationHandler.invokeDefault(proxy, method, args) : null;
        };
        Object proxy = Proxy.newProxyInstance(loader, new Class<?>[] {itf}, handler);
        Object overrides = Class.forName(DH_API, true, loader).getField("overrides").get(null);
        injector("bind").invoke(overrides, itf, proxy);
        saveStructure = proxy;
    }

    /** The two argument method of the given name on Distant Horizons' override injector. */
    private static java.lang.reflect.Method injector(String name) throws Exception {
        Class<?> injectorItf = Class.forName(INJECTOR, false, DistantHorizonsCompat.class.getClassLoader());
        for (java.lang.reflect.Method m : injectorItf.getMethods()) {
            // Matched by name and arity only, since the parameter types are not named here.
            if (m.getName().equals(name) && m.getParameterCount() == 2) return m;
        }
        throw new NoSuchMethodException(INJECTOR + "." + name);
    }

    /** Unbinds our override so a leftover proxy pointing at a deleted staging folder is never left
     * in place. */
    private static void unbindSaveStructure() {
        // Cleared before the reflective call, so even a failed unbind lets the next session bind a
        // new proxy.
        Object proxy = saveStructure;
        saveStructure = null;
        if (proxy == null) return;
        try {
            ClassLoader loader = DistantHorizonsCompat.class.getClassLoader();
            Object overrides = Class.forName(DH_API, true, loader).getField("overrides").get(null);
            injector("unbind").invoke(overrides, api(SAVE_STRUCTURE), proxy);
        } catch (Throwable t) {
            ReplayCompat.warnOnce("dh.unbind", "Cannot remove the Distant Horizons folder override", t);
        }
    }

    /** The override callback: when Distant Horizons asks for the LOD folder of a dimension of the
     * open replay world, hand over our staged copy so the replay reads the recording. Any other
     * request answers null (Distant Horizons keeps its own folder). */
    private static File redirect(File defaultFolder, Object levelWrapper) {
        Path session = sessionWorld;
        // sessionWorld is read once into a local, so the check and the later comparison see the
        // same value.
        if (!redirecting || defaultFolder == null || session == null) return null;
        // only folders under our own session world get the recording
        if (!defaultFolder.toPath().toAbsolutePath().normalize().startsWith(session)) return null;
        applyReadOnly(); // the replay world is set read only as soon as it is asked for, before writes
        String dim;
        try {
            dim = (String) api("world.IDhApiLevelWrapper").getMethod("getDimensionName").invoke(levelWrapper);
        } catch (Throwable t) {
            ReplayCompat.warnOnce("dh.level", "Cannot read the Distant Horizons level name", t);
            return null;
        }
        // A dimension without a staged copy answers null and keeps Distant Horizons' default
        // folder.
        Path staged = dim == null ? null : STAGED.get(dim);
        if (staged == null) return null;
        JustReplay.LOGGER.info("Distant Horizons: replay level {} reads the recorded LODs", dim);
        return staged.toFile();
    }

    /** Sets the replay world read only the moment it exists: we only show the recording, nothing
     * gets built or saved. Does nothing while the Distant Horizons world is not loaded yet. */
    private static synchronized void applyReadOnly() {
        if (readOnlyApplied) return;
        try {
            Object proxy = delayed("worldProxy");
            Class<?> wp = api("world.IDhApiWorldProxy");
            // Returns without setting the flag, so tick tries again on a later retry.
            if (proxy == null || !(boolean) wp.getMethod("worldLoaded").invoke(proxy)) return;
            wp.getMethod("setReadOnly", boolean.class).invoke(proxy, true);
            readOnlyApplied = true;
            JustReplay.LOGGER.info("Distant Horizons: replay world set read only, no LOD is built or saved");
        } catch (Throwable t) {
            ReplayCompat.warnOnce("dh.readonly", "Cannot set the Distant Horizons world read only", t);
        }
    }

    /** The API object of a config value, null when the config API or the group is not available. */
    private static Object configValue(String group, String type, String name) throws Exception {
        Object configs = delayed("configs");
        if (configs == null) return null;
        Object groupApi = api("config.IDhApiConfig").getMethod(group).invoke(configs);
        return groupApi == null ? null : api(type).getMethod(name).invoke(groupApi);
    }

    private static boolean override(String group, String type, String name, Object value) throws Exception {
        Object cfg = configValue(group, type, name);
        return cfg != null && (boolean) api("config.IDhApiConfigValue").getMethod("setValue", Object.class).invoke(cfg, value);
    }

    private static void clear(String group, String type, String name) throws Exception {
        Object cfg = configValue(group, type, name);
        if (cfg != null) {
            api("config.IDhApiConfigValue").getMethod("clearValue").invoke(cfg);
        }
    }

    // Where a setting we had to rewrite is written to disk, in case of a hard crash.
    private static Path restoreFile() {
        return gameDir().resolve("justreplay").resolve("dh-restore.properties");
    }

    /** The current Distant Horizons value, null when the config value is not available. */
    private static Object currentValue(String group, String type, String name) throws Exception {
        Object cfg = configValue(group, type, name);
        if (cfg == null) return null;
        return api("config.IDhApiConfigValue").getMethod("getValue").invoke(cfg);
    }

    private static void restore(boolean enabled) throws Exception {
        // The player's value is set first, then clearValue drops this session's override on top of
        // it.
        override("worldGenerator", GENERATION, "enableDistantWorldGeneration", enabled);
        clear("worldGenerator", GENERATION, "enableDistantWorldGeneration");
    }

    /** The value the player had before the replay, from disk; null when there is none. */
    private static Boolean savedGeneration() {
        Path restore = restoreFile();
        if (!Files.isRegularFile(restore)) return null;
        try {
            Properties p = new Properties();
            try (java.io.Reader r = Files.newBufferedReader(restore)) { p.load(r); }
            String gen = p.getProperty("enableDistantWorldGeneration");
            // Any text other than "true", in any case, reads as false.
            return gen == null ? null : Boolean.valueOf(gen);
        } catch (IOException ignored) {
            return null;
        }
    }

    /** Puts back the Distant Horizons setting a replay left behind when the game died during it,
     * from the copy written to disk. Checked once, as soon as the config API is up;
     * {@link #onReplayEnd} clears the copy after a normal end. */
    static void recoverAfterInterruptedReplay() {
        if (recoveryChecked) return;
        try {
            // Wait until Distant Horizons' config API is reachable: the check is retried on the next call.
            if (delayed("configs") == null) return;
            // Marked checked only once the config API answers, so an early call is retried later
            // instead of being lost.
            recoveryChecked = true;
            Boolean gen = savedGeneration();
            if (gen != null) {
                restore(gen);
                JustReplay.LOGGER.info("Distant Horizons: distant generation set back to {} after a replay that did not end normally", gen);
            }
            // Deleted even when no value could be read, so a file without the key is not read
            // again at every start.
            Files.deleteIfExists(restoreFile());
        } catch (Throwable t) {
            recoveryChecked = true; // a real failure: warn once, do not retry
            ReplayCompat.warnOnce("dh.recover", "Cannot restore the Distant Horizons settings after an interrupted replay", t);
        }
    }

    /** A replay is starting: apply is deferred to {@link #tick} since the API loads shortly after. */
    static void onReplayStart() {
        overridden = false;
        retry = 0;
        // Either nothing was staged or the bind failed.
        if (!redirecting || STAGED.isEmpty()) {
            JustReplay.LOGGER.info("Distant Horizons: no recorded LODs for this replay, the distant terrain stays empty");
        }
        // retry is 0 here, so the first attempt happens right away.
        tick();
    }

    /** Keeps retrying guarded via reflections until Distant Horizons is ready: the API appears a few
     * frames after joining the server. Turns the distant generation off and sets the replay world
     * read only, once each. */
    static void tick() {
        if (overridden && readOnlyApplied) return;
        // Same countdown as describe: after a reset to 20, the next attempt comes on the 21st
        // call.
        if (retry-- > 0) return;
        try {
            if (!overridden) {
                Object cur = currentValue("worldGenerator", GENERATION, "enableDistantWorldGeneration");
                // The copy is written only when none exists yet, so a file left by a crashed
                // session, which holds the player's real value, is never overwritten by this
                // session's value of false.
                if (cur instanceof Boolean wasEnabled && !Files.exists(restoreFile())) {
                    // Write it to disk before rewriting, so after a hard crash the next session
                    // can set it back.
                    Files.createDirectories(restoreFile().getParent());
                    Files.writeString(restoreFile(), "# Distant Horizons setting of the player, put back if a replay ends with a crash\n"
                            + "enableDistantWorldGeneration=" + wasEnabled + "\n");
                }
                // Stays false when the value is not available yet, so a later tick tries again.
                overridden = cur != null && override("worldGenerator", GENERATION, "enableDistantWorldGeneration", false);
                if (overridden) {
                    JustReplay.LOGGER.info("Distant Horizons: distant generation turned off for the replay");
                }
            }
            applyReadOnly();
        } catch (Throwable t) {
            ReplayCompat.warnOnce("dh.apply", "Cannot configure Distant Horizons for the replay", t);
        }
        // Reset even after success; the early return at the top of tick() stops the calls once both
        // steps are done.
        retry = 20;
    }

    /** Restores the distant generation setting the player had. */
    static void onReplayEnd() {
        try {
            // The value saved on disk comes first; without it the session override is just cleared.
            if (overridden) {
                Boolean saved = savedGeneration();
                if (saved != null) restore(saved); else clear("worldGenerator", GENERATION, "enableDistantWorldGeneration");
                JustReplay.LOGGER.info("Distant Horizons: settings restored after the replay");
            }
            // Removed whether or not this session overrode anything, so a stale copy cannot be
            // applied later by recovery.
            Files.deleteIfExists(restoreFile());
        } catch (Throwable t) {
            ReplayCompat.warnOnce("dh.clear", "Cannot restore the Distant Horizons settings", t);
        }
        overridden = false;
        readOnlyApplied = false;
    }

    /** The replay ended: stop redirecting, unbind the override and drop the staging folder. */
    static void onReplayWorldClosed() {
        redirecting = false;
        unbindSaveStructure();
        // The folder on disk counts too, so copies left behind are removed even when STAGED is
        // already empty.
        boolean hadStaging = !STAGED.isEmpty() || Files.isDirectory(stagingRoot());
        STAGED.clear();
        if (!hadStaging) return;
        deleteStaging();
    }

    private static void deleteStaging() {
        Path root = stagingRoot();
        if (!Files.isDirectory(root)) return;
        try (var walk = Files.walk(root)) {
            // Reverse order deletes children before their parent folders, which Files.walk lists
            // first.
            walk.sorted(Comparator.reverseOrder()).forEach(p -> {
                try { Files.deleteIfExists(p); } catch (IOException failure) {
                    // A file that cannot be deleted is warned about and the walk goes on with the
                    // rest.
                    ReplayCompat.warnOnce("dh.delete", "Cannot delete the temporary Distant Horizons copy " + p, failure);
                }
            });
            JustReplay.LOGGER.info("Distant Horizons: temporary LOD copies deleted");
        } catch (IOException e) {
            ReplayCompat.warnOnce("dh.delete", "Cannot delete the temporary Distant Horizons copies", e);
        }
    }
}
