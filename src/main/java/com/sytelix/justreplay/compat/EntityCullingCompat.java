package com.sytelix.justreplay.compat;

import com.sytelix.justreplay.JustReplay;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Entity Culling support. Culling is switched off while a replay is open. The whole dependency
 * is reflective : the app runs even where Entity Culling is absent, and a structural change of
 * its classes only degrades to a single logged warning.
 */
public final class EntityCullingCompat {

    private EntityCullingCompat() {
    }

    /** Entity Culling's master switch : <code>EntityCullingVersionlessBase.enabled</code>. */
    private static Field enabled;
    private static boolean reflectFailed;

    private static Field field() {
        if (enabled == null && !reflectFailed && ReplayCompat.ENTITY_CULLING) {
            try {
                var cl = EntityCullingCompat.class.getClassLoader();
                var field = Class.forName("dev.tr7zw.entityculling.versionless.EntityCullingVersionlessBase",
                        false, cl).getField("enabled");
                // A single read proves the field is static and readable as a boolean before it is
                // cached.
                field.getBoolean(null);
                enabled = field;
                JustReplay.LOGGER.info("Entity Culling detected: culling is switched off while a replay is open");
            } catch (Throwable t) {
                reflectFailed = true;
                ReplayCompat.warnOnce("entityculling.reflect", "Entity Culling support disabled, its classes changed", t);
            }
        }
        return enabled;
    }

    /** The global switch, null when Entity Culling is absent or unreadable. */
    public static Boolean isEnabled() {
        Field f = field();
        try {
            // Null, unlike false, means the switch cannot be read at all.
            return f == null ? null : f.getBoolean(null);
        } catch (Throwable t) {
            return null;
        }
    }

    public static void setEnabled(boolean value) {
        Field f = field();
        try {
            if (f != null) {
                f.setBoolean(null, value);
            }
        } catch (Throwable t) {
            ReplayCompat.warnOnce("entityculling.set", "Cannot change the Entity Culling switch", t);
        }
    }

    /**
     * How many of the entities are currently flagged culled by Entity Culling. -1 when the mod is
     * absent or unreadable.
     */
    public static int culledCount(Iterable<? extends Object> entities) {
        // -1 keeps "unreadable" apart from a real count of zero.
        if (field() == null) {
            return -1;
        }
        try {
            var cl = EntityCullingCompat.class.getClassLoader();
            Class<?> cullable = Class.forName("dev.tr7zw.entityculling.access.Cullable", false, cl);
            var isCulled = cullable.getMethod("isCulled");
            int count = 0;
            for (Object entity : entities) {
                if (cullable.isInstance(entity) && (boolean) isCulled.invoke(entity)) {
                    count++;
                }
            }
            return count;
        } catch (Throwable t) {
            ReplayCompat.warnOnce("entityculling.count", "Cannot read the Entity Culling flags", t);
            return -1;
        }
    }

    /** The skippedEntityTicks counter of Entity Culling, -1 when unreadable. */
    public static int skippedEntityTicks() {
        if (field() == null) {
            return -1;
        }
        try {
            var cl = EntityCullingCompat.class.getClassLoader();
            Object instance = Class.forName("dev.tr7zw.entityculling.EntityCullingModBase", false, cl)
                    .getField("instance").get(null);
            return instance == null ? -1 : instance.getClass().getField("skippedEntityTicks").getInt(instance);
        } catch (Throwable t) {
            return -1;
        }
    }

    // ----- global state, driven by the session ------------------------------------------------

    private static boolean saved;
    /**
     * The user's switch as it was at the first replay start, restored on the end.
     */
    private static boolean previous;

    /**
     * Switches culling off for the whole replay. The user's own switch is saved once and
     * switched back on the close.
     */
    static void onReplayStart() {
        var current = isEnabled();
        // When the switch is unreadable nothing is saved, so tick and onReplayEnd do nothing
        // either.
        if (current == null) {
            return;
        }
        // Saved only once, so a second start while culling is already off does not overwrite the
        // user's value with false.
        if (!saved) {
            saved = true;
            previous = current;
        }
        setEnabled(false);
    }

    /** Culling re-enabled while a replay is open is switched off again. */
    static void tick() {
        // Acts only between a start and its end, while a value is saved.
        if (saved && Boolean.TRUE.equals(isEnabled())) {
            setEnabled(false);
        }
    }

    static void onReplayEnd() {
        // Restores at most once. Later calls do nothing until the next start saves again.
        if (saved) {
            saved = false;
            setEnabled(previous);
        }
    }
}
