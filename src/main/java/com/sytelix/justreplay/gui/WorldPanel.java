package com.sytelix.justreplay.gui;

import com.sytelix.justreplay.editor.WorldSettings;
import com.sytelix.justreplay.editor.fx.FxEffect;
import com.sytelix.justreplay.gui.ui.Form;
import com.sytelix.justreplay.gui.ui.GlassButton;
import com.sytelix.justreplay.gui.ui.GlassSlider;
import com.sytelix.justreplay.gui.ui.Icon;
import com.sytelix.justreplay.gui.ui.Segmented;
import com.sytelix.justreplay.gui.ui.Stepper;
import com.sytelix.justreplay.gui.ui.Theme;
import com.sytelix.justreplay.replay.ReplaySession;
import com.sytelix.justreplay.replay.WorldOverride;

import java.util.List;
import java.util.function.Consumer;
import java.util.function.DoubleConsumer;
import java.util.function.DoubleFunction;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;

/**
 * The environment settings of the project: weather, time of day and moon phase, shown as a clock
 * only for display.
 *
 * Time, rain and thunder each run in one of two modes: <em>fixed</em> (one value) or
 * <em>animated</em> (a key track).
 */
final class WorldPanel {
	/** Named positions on the day, as ticks — what the clock presets cue to. */
	private static final int[] PRESETS = {0, 6000, 12000, 18000};
	/**
	 * This runs parallel to PRESETS, so both arrays must keep the same length and order.
	 */
	private static final String[] PRESET_KEYS = {"dawn", "noon", "dusk", "midnight"};

	private final EditorScreen screen;
	private final ReplaySession session;

	WorldPanel(EditorScreen screen, ReplaySession session) {
		this.screen = screen;
		this.session = session;
	}

	private static Component tc(String key) {
		return Component.translatable(key);
	}

	private WorldSettings world() {
		return session.project().world;
	}

	private int cursor() {
		return session.playback().cursor();
	}

	private void save() {
		session.saveProject();
	}

	/**
	 * Writes the block into {@code f}.
	 *
	 * @param advanced whether to also show the rain and thunder strengths, freezing, time keys and
	 * moon phase
	 */
	void build(Form f, boolean advanced) {
		WorldSettings w = world();

		// --- Weather: a mode, then the strengths only mean something under rain or thunder ---
		f.header(tc("justreplay.world.weather"), Icon.BOLT);
		// Changing the weather refreshes the screen so the strength rows below match the new mode.
		f.full(new Segmented<>(WorldSettings.WEATHERS, w.weather, v -> tc("justreplay.world.weather." + v.toLowerCase()), null, v -> {
			world().weather = v;
			save();
			screen.refresh();
		}).tip(tc("justreplay.world.weather.tip")));
		if (advanced) {
			// Rain strength applies under RAIN and THUNDER, thunder strength only under THUNDER.
			if (w.weather.equals("RAIN") || w.weather.equals("THUNDER")) {
				strength(f, "rain", w.rainKeys, () -> w.rain, v -> w.rain = v);
				if (w.weather.equals("THUNDER")) {
					strength(f, "thunder", w.thunderKeys, () -> w.thunder, v -> w.thunder = v);
				}
			}
		}

		// --- Time: a number (shown as a clock), presets, and the two ways to set it ---
		f.header(tc("justreplay.world.time"), Icon.CLOCK);
		// With a step of 100 up to 23 900, the slider never reaches 24 000, which would wrap to 0.
		// When the time is not overridden, it shows the recorded day time.
		f.full(slider(0, 23_900, 100, w.timeOverridden() ? currentTime() : WorldOverride.recordedDay() % WorldSettings.DAY,
				v -> Component.translatable("justreplay.world.time.value", clock(v)),
				v -> applyTime((float) v)).onCommit(this::save));
		for (int i = 0; i < PRESETS.length; i++) {
			final int t = PRESETS[i];
			f.put(new GlassButton(tc("justreplay.world.preset." + PRESET_KEYS[i]), b -> {
				editTime(t);
				screen.refresh();
			}).tip(tc("justreplay.world.preset.tip")), i, PRESETS.length);
		}
		f.next();
		f.put(new GlassButton(tc("justreplay.world.time.recorded"), b -> {
			// Only the mode changes, and the fixed time and time keys are kept.
			world().timeMode = "RECORDED";
			save();
			screen.refresh();
		}).icon(Icon.RECORD).selected(() -> !world().timeOverridden()).tip(tc("justreplay.world.time.recorded.tip")), 0, 2);
		if (advanced) {
			f.put(new GlassButton(tc("justreplay.world.freeze"), b -> {
				// Freezing pins the recorded time of day and drops the keys, leaving one fixed
				// value.
				world().timeMode = "FIXED";
				world().time = WorldSettings.wrap(WorldOverride.recordedDay() % WorldSettings.DAY);
				world().timeKeys.clear();
				save();
				screen.refresh();
			}).icon(Icon.PAUSE).tip(tc("justreplay.world.freeze.tip")), 1, 2);
		}
		f.next();
		if (advanced) {
			// Adding a time key sets timeMode to FIXED, the same mode applyTime uses with or
			// without keys.
			keyRow(f, "time", w.timeKeys, this::currentTime, () -> world().timeMode = "FIXED");
			f.paragraph(tc("justreplay.world.time.keys.help"), Theme.TEXT_MUTED);

			// --- Moon ---
			f.header(tc("justreplay.world.moon"), Icon.EYE);
			// The phase is displayed as moonPhase + 1, so the stored -1..7 reads 0..8.
			f.full(new Stepper(tc("justreplay.world.moon.phase"), () -> world().moonPhase + 1, "", 0, () -> moon(-1), () -> moon(1))
					.icon(Icon.EYE).tip(tc("justreplay.world.moon.tip")));
		}

		f.paragraph(tc(w.active() ? "justreplay.world.active" : "justreplay.world.inactive"), Theme.TEXT_MUTED);
		if (w.active()) {
			// Reset replaces the whole WorldSettings. Rows built earlier still hold the old
			// object, so the screen is refreshed to rebuild them.
			f.full(new GlassButton(tc("justreplay.world.reset"), b -> {
				session.project().world = new WorldSettings();
				save();
				screen.refresh();
			}).icon(Icon.TRASH).tip(tc("justreplay.world.reset.tip")));
		}
	}

	/** The edited time of day at the playhead. */
	private float currentTime() {
		// This is the value at the playhead, wrapped into one day.
		return WorldSettings.wrap((float) world().timeAt(cursor()));
	}

	private void editTime(float value) {
		applyTime(value);
		save();
	}

	/**
	 * Sets the time from the slider. Without keys this is the one fixed value; with keys it writes a
	 * key at the playhead.
	 */
	private void applyTime(float value) {
		WorldSettings w = world();
		w.timeMode = "FIXED";
		float v = WorldSettings.wrap(value);
		if (w.timeKeys.isEmpty()) {
			w.time = v;
		} else {
			WorldSettings.setKey(w.timeKeys, cursor(), v);
		}
	}

	/**
	 * A strength slider and its key row. Without keys the slider edits the fixed value; with keys it
	 * writes a key at the playhead.
	 */
	private void strength(Form f, String name, List<FxEffect.Key> keys, Supplier<Float> fixed, Consumer<Float> setFixed) {
		// With keys, the slider starts from the animated value at the playhead, not from the fixed
		// value that keys override.
		double initial = keys.isEmpty() ? fixed.get() : (name.equals("rain") ? world().rainAt(cursor()) : world().thunderAt(cursor()));
		f.full(slider(0, 1, 0.05, initial,
				v -> Component.translatable("justreplay.world." + name + ".value", Math.round(v * 100)),
				v -> {
					if (keys.isEmpty()) {
						setFixed.accept((float) v);
					} else {
						WorldSettings.setKey(keys, cursor(), (float) v);
					}
				}).onCommit(this::save));
		keyRow(f, name, keys, () -> keys.isEmpty() ? fixed.get()
				: (name.equals("rain") ? world().rainAt(cursor()) : world().thunderAt(cursor())), null);
	}

	/**
	 * The key/count/clear row shared by every animated value. {@code onAdd} runs before a key is
	 * added.
	 */
	private void keyRow(Form f, String name, List<FxEffect.Key> keys, Supplier<Float> current, Runnable onAdd) {
		f.put(new GlassButton(tc("justreplay.world.key"), b -> {
			// The button toggles. An existing key at the playhead is removed; otherwise a key is
			// added with the current value.
			FxEffect.Key key = WorldSettings.keyAt(keys, cursor());
			if (key != null) {
				keys.remove(key);
			} else {
				if (onAdd != null) onAdd.run();
				WorldSettings.setKey(keys, cursor(), current.get());
			}
			save();
			screen.refresh();
		}).icon(Icon.KEY).selected(() -> WorldSettings.keyAt(keys, cursor()) != null)
				.tip(Component.translatable("justreplay.world.key.tip", tc("justreplay.world." + name))), 0, 2);
		// The count is read once at build, and every change here refreshes the screen so it gets
		// rebuilt.
		f.put(new GlassButton(Component.translatable("justreplay.world.keys.clear", keys.size()), b -> {
			keys.clear();
			save();
			screen.refresh();
		}).icon(Icon.TRASH).enabled(!keys.isEmpty()).tip(tc("justreplay.world.keys.clear.tip")), 1, 2);
		f.next();
	}

	private void moon(int delta) {
		// The phase is kept within -1..7.
		world().moonPhase = Math.max(-1, Math.min(7, world().moonPhase + delta));
		save();
	}

	private GlassSlider slider(double min, double max, double step, double initial, DoubleFunction<Component> format, DoubleConsumer onChange) {
		// The start value is clamped so an out-of-range stored value still fits the slider.
		return new GlassSlider(0, min, max, step, Math.max(min, Math.min(max, initial)), format, onChange);
	}

	/** A day-relative tick position as {@code HH:MM} — tick 0 is 06:00. */
	static String clock(double ticks) {
		// Shifting by 6000 makes tick 0 read 06:00, then 24000 ticks scale to 1440 minutes: 6000
		// -> 12:00 and 18000 -> 00:00. The final % 1440 catches rounding up, so 17999 -> 1440 ->
		// 00:00.
		int minutes = (int) Math.round((ticks + 6000) % WorldSettings.DAY * 1440 / WorldSettings.DAY) % 1440;
		return String.format("%02d:%02d", minutes / 60, minutes % 60);
	}
}
