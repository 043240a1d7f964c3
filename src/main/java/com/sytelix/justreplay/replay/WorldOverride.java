package com.sytelix.justreplay.replay;

import com.sytelix.justreplay.editor.CameraController;
import com.sytelix.justreplay.editor.WorldSettings;
import com.sytelix.justreplay.mixin.LevelWeatherAccessor;

import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.clock.ClockNetworkState;

/**
 * Replay-only control of the time of day and the weather, applied to the
 * client level every rendered frame.
 *  - the recorded time keeps being tracked; a time curve replaces it
 *  - a moon phase moves the time to that phase's day, keeping the time of day
 *  - the weather is either the recorded one, clear, or rain/thunder from the curves
 * The recorded values are written back once the override is no longer active.
 */
public final class WorldOverride {
    /**
     * This is the level the recorded values belong to. A different level makes the next apply
     * capture again.
     */
    private static ClientLevel level;
    private static boolean applied;

    // Recorded state, written back when the override ends.
    private static long recDay, lastGame;
    /** Day time written on the previous applied frame. */
    private static long lastDay;
    private static float recRain, recThunder, lastRain, lastThunder;

    private WorldOverride() {}

    /** Per rendered frame while a replay session runs. */
    public static void onRenderFrame(float partialTick) {
        Minecraft mc = Minecraft.getInstance();
        ReplaySession session = ReplaySession.current();
        ClientLevel lvl = mc.level;
        // Without a level or a running session, nothing is written back. The next apply captures
        // fresh values.
        if (session == null || !ReplaySession.isRunning() || lvl == null) { level = null;
            applied = false; return; }
        WorldSettings world = session.project().world;
        apply(lvl, world, CameraController.frameTime(session, partialTick));
    }

    public static void apply(ClientLevel lvl, WorldSettings world, double time) {
        ClientLevel.ClientLevelData data = lvl.getLevelData();
        // New level: save its values again.
        if (lvl != level) { level = lvl;
            applied = false; }
        long game = data.getGameTime();
        // The first applied frame snapshots the level's own time and weather.
        if (!applied) {
            recDay = dayTime(lvl);
            recRain = ((LevelWeatherAccessor) lvl).justreplay$getRainLevel();
            recThunder = ((LevelWeatherAccessor) lvl).justreplay$getThunderLevel();
        } else if (dayTime(lvl) != lastDay) {
            // The clock moved since our last write. A move matching the elapsed
            // game ticks at the clock's rate advances the recorded time; any
            // other jump replaces it.
            float rate = dayRate(lvl);
            long moved = dayTime(lvl) - lastDay;
            long ticks = game - lastGame;
            // For example, rate 1, lastDay 6000, 20 ticks since the last call and a day of 6020
            // give moved 20 against 20, so recDay grows by 20. A jump to 13000 gives recDay 13000
            // instead. With rate 0, every move counts as a jump.
            recDay = rate > 0 && Math.abs(moved - ticks * rate) <= 1.0f
                    ? recDay + moved : dayTime(lvl);
        }
        // Weather differing from what was last read back means the level changed it, so it becomes
        // the recorded weather.
        if (((LevelWeatherAccessor) lvl).justreplay$getRainLevel() != lastRain)
            recRain = ((LevelWeatherAccessor) lvl).justreplay$getRainLevel();
        if (((LevelWeatherAccessor) lvl).justreplay$getThunderLevel() != lastThunder)
            recThunder = ((LevelWeatherAccessor) lvl).justreplay$getThunderLevel();
        // This is kept per call, so the next clock check measures the ticks since this frame.
        lastGame = game;

        if (world == null || !world.active()) {
            // The recorded values are written back once. Then applied turns false and later frames
            // capture again.
            if (applied) {
                setDayTime(lvl, recDay);
                lvl.setRainLevel(recRain);
                lvl.setThunderLevel(recThunder);
                applied = false;
            }
            return;
        }

        // Time of day: a time curve replaces the recorded time, otherwise the
        // recorded time is used.
        long day;
        if (world.timeOverridden()) {
            // Flooring rounds negative fractional times down, not toward zero.
            long t = (long) Math.floor(world.timeAt(time));
            // A moon phase W puts the time on day W, keeping the time of day.
            day = world.moonPhase >= 0 ? world.moonPhase * (long) WorldSettings.DAY + Math.floorMod(t, WorldSettings.DAY) : t;
        } else if (world.moonPhase >= 0) {
            day = world.moonPhase * (long) WorldSettings.DAY + Math.floorMod(recDay, WorldSettings.DAY);
        } else {
            day = recDay;
        }
        // Clear drops rain and thunder, rain and thunder follow their curves;
        // anything else keeps the recorded weather.
        float rain = recRain, thunder = recThunder;
        // Weather strings other than these three keep the recorded weather. A null weather throws
        // here.
        switch (world.weather) {
            case "CLEAR" -> { rain = 0; thunder = 0; }
            case "RAIN" -> { rain = world.rainAt(time);
                thunder = 0; }
            case "THUNDER" -> { rain = world.rainAt(time);
                thunder = world.thunderAt(time); }
        }
        setDayTime(lvl, day);
        lvl.setRainLevel(rain);
        lvl.setThunderLevel(thunder);
        lastDay = day;
        // The values are read back rather than taken from rain and thunder. The next frame's check
        // then compares against what the level holds.
        lastRain = ((LevelWeatherAccessor) lvl).justreplay$getRainLevel();
        lastThunder = ((LevelWeatherAccessor) lvl).justreplay$getThunderLevel();
        applied = true;
    }

    private static long dayTime(ClientLevel lvl) {
        return lvl.getDefaultClockTime();
    }

    /** The default clock's rate, 1 when the dimension has none. */
    private static float dayRate(ClientLevel lvl) {
        return lvl.dimensionType().defaultClock().map(clock -> ((ClockRates) lvl.clockManager()).justreplay$rate(clock)).orElse(1.0f);
    }

    private static void setDayTime(ClientLevel lvl, long ticks) {
        lvl.dimensionType().defaultClock().ifPresent(clock -> {
            float partial = ((ClockRates) lvl.clockManager()).justreplay$partialTick(clock);
            float rate = ((ClockRates) lvl.clockManager()).justreplay$rate(clock);
            // The clock's current partial tick and rate are passed on, so only its time changes.
            lvl.clockManager().handleUpdates(lvl.getGameTime(), Map.of(clock, new ClockNetworkState(ticks, partial, rate)));
            // Drop the cached environment attributes so the new time shows at once.
            lvl.environmentAttributes().invalidateTickCache();
        });
    }

    /** The recorded day time, or the level's own while nothing is applied. */
    public static long recordedDay() {
        Minecraft mc = Minecraft.getInstance();
        // While nothing is applied, recDay may be stale, so the level's live time is used.
        return !applied && mc.level != null ? dayTime(mc.level) : recDay;
    }

    /** Recorded state as text, for debugging. */
    public static String recorded() {
        return "day=" + recDay + " rain=" + recRain + " thunder=" + recThunder + " applied=" + applied;
    }
}
