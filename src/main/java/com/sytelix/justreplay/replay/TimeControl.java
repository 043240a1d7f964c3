package com.sytelix.justreplay.replay;

import java.lang.ref.WeakReference;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/**
 * The replay's clock. Two independent controls drive the tick it simulates:
 * <ul>
 *   <li><b>Freeze</b> holds the world still while rendering keeps going.</li>
 *   <li><b>Speed</b> slows the replay down by lengthening the client tick.</li>
 * </ul>
 *
 * The state only applies to the level it was set up on, so it never carries over to another world.
 */
public final class TimeControl {
    public static final float DEFAULT_RATE = 20f;

    /**
     * 50 ms at the default 20 ticks per second.
     */
    public static final float DEFAULT_MS_PER_TICK = 1000f / DEFAULT_RATE;

    /**
     * A floor of 1 tick per second caps a tick at 1000 ms.
     */
    private static final float MIN_RATE = 1f;

    /**
     * Weak so a level no longer in use can be collected; once it is, get() returns null and no
     * level counts as frozen.
     */
    private static volatile WeakReference<Level> level = new WeakReference<>(null);
    private static volatile boolean frozen;
    private static volatile float rate = DEFAULT_RATE;
    /** Number of block entity ticks held back by the freeze. */
    private static long heldBlockEntityTicks;

    private TimeControl() {
    }

    /** Arms the time control for {@code target} and, when asked, holds its tick. The rate is clamped to at least MIN_RATE. */
    public static void apply(Level target, float rateTicksPerSecond, boolean freeze) {
        level = new WeakReference<>(target);
        // Example: a requested 0.5 becomes 1, so a tick never lasts longer than 1000 ms.
        rate = Math.max(rateTicksPerSecond, MIN_RATE);
        frozen = freeze;
    }

    /** Whether the client's current level is frozen. */
    public static boolean isFrozen() {
        return isFrozen(Minecraft.getInstance().level);
    }

    /** Whether the tick is held for that very level: a stale freeze never touches another one. */
    public static boolean isFrozen(Level target) {
        // Identity compare: another level instance never matches, and a null target is never
        // frozen.
        return frozen && target != null && target == level.get();
    }

    /** Whether this one entity may not be ticked: players and entities carrying a player keep ticking. */
    public static boolean isEntityFrozen(Entity entity) {
        // Uses the entity's own level, not the client's, so entities of other levels are never
        // held.
        return isFrozen(entity.level()) && !(entity instanceof Player || carriesPlayer(entity));
    }

    /** Whether any of this entity's passengers is a player. */
    private static boolean carriesPlayer(Entity entity) {
        if (entity.isVehicle()) {
            for (Entity passenger : entity.getPassengers()) {
                if (passenger instanceof Player) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The tick duration the timer should use, in milliseconds: vanilla unless a slower speed is set on the current, unfrozen level. */
    public static float millisPerTick() {
        Level current = Minecraft.getInstance().level;
        // Frozen falls back to the default so the timer keeps its vanilla cadence; the hooks that
        // check the freeze hold the world instead.
        if (current == null || current != level.get() || frozen) {
            return DEFAULT_MS_PER_TICK;
        }
        // Speed only ever slows: rate 40 gives 25 ms, raised to 50, while rate 10 gives 100 ms.
        return Math.max(DEFAULT_MS_PER_TICK, 1000f / rate);
    }

    public static void countHeldBlockEntityTick() {
        heldBlockEntityTicks++;
    }

    public static long heldBlockEntityTicks() {
        return heldBlockEntityTicks;
    }
}
