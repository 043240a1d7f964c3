package com.sytelix.justreplay.gui;

import com.sytelix.justreplay.client.JRKeys;
import com.sytelix.justreplay.config.JRConfig;
import com.sytelix.justreplay.export.VideoExporter;
import com.sytelix.justreplay.gui.ui.Anim;
import com.sytelix.justreplay.gui.ui.Icon;
import com.sytelix.justreplay.gui.ui.Paint;
import com.sytelix.justreplay.gui.ui.Theme;
import com.sytelix.justreplay.record.Recorder;
import com.sytelix.justreplay.replay.Playback;
import com.sytelix.justreplay.replay.ReplaySession;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

/**
 * Overlay during recording and replay: a recording badge at the top left and playback pills along
 * the bottom.
 */
public final class ReplayHud {

	// Rendered strings are cached and rebuilt only when their source value changes.
	private static int recTick = -1;
	private static String recText = "";

	private static int shownCursor = -1, shownDuration = -1;
	private static String timeText = "";
	/**
	 * The -1 sentinel forces the first build. A NaN speed never compares equal, so its text would
	 * be rebuilt every frame.
	 */
	private static float shownSpeed = -1f;
	private static String speedText = "";

	// Rebuilt at most once a second: it scans five keys for their bound name.
	private static long hintBuilt;
	private static String hintText = "";

	private ReplayHud() {
	}

	public static void render(GuiGraphicsExtractor g, DeltaTracker deltaTracker) {
		Minecraft mc = Minecraft.getInstance();
		if (mc.options.hideGui || VideoExporter.isActive()) {
			return;
		}
		Font font = mc.font;

		// Recording indicator: kept while recording, even outside a session.
		Recorder recorder = Recorder.active();
		// Checked before the session test, so the badge shows while recording even with no replay
		// running.
		if (recorder != null && JRConfig.SHOW_RECORDING_INDICATOR.get()) {
			renderRec(g, font, recorder.tick());
		}

		ReplaySession session = ReplaySession.current();
		if (session == null || !ReplaySession.isRunning() || !session.isHudVisible()
				// No pill over the editor screen.
				|| mc.screen instanceof EditorScreen) {
			return;
		}
		int w = g.guiWidth(), h = g.guiHeight();
		Playback playback = session.playback();

		// Floating playback pill along the bottom edge.
		int pillH = 18, x = 8, pillW = w - 16;
		int y = h - pillH - 6;
		Paint.glass(g, x, y, pillW, pillH, pillH / 2f);

		int cx = x + 7;
		int textY = Paint.textY(y, pillH);
		// Shows the action a toggle would perform: play while paused.
		Paint.iconOnText(g, playback.isPaused() ? Icon.PLAY : Icon.PAUSE, cx, textY, 8f, Theme.TEXT);
		cx += 12;

		// Right-hand readouts (CAM chip + speed) anchor the right edge; the seek strip then fills
		// whatever room remains between cx and them.
		String time = time(playback.cursor(), playback.duration());
		g.text(font, time, cx, textY, Theme.TEXT, false);
		cx += font.width(time) + 8;

		// Readouts are laid out from the right edge leftward, so right ends as the strip's right
		// limit.
		int right = x + pillW - 8;
		if (session.isCameraPathActive()) {
			String cam = "CAM";
			int bw = font.width(cam) + 14;
			right -= bw;
			Paint.rect(g, right, textY - 2, bw, 11, 5.5f, 0xCC5AB4FF, 0xCC2F86E0);
			Paint.iconOnText(g, Icon.CAMERA, right + 3, textY, 7f, Theme.TEXT_ON_ACCENT);
			g.text(font, cam, right + 11, textY, Theme.TEXT_ON_ACCENT, false);
			right -= 6;
		}
		String speed = speed(playback.speed());
		right -= font.width(speed);
		g.text(font, speed, right, textY, Theme.TEXT_DIM, false);
		right -= 8;

		// Seek strip (hidden when there is no room left for it).
		if (right - cx > 20) {
			Timeline.renderCompact(g, cx, y + 4, right - cx, 9, session);
		}

		// Pill above the playback pill: which actor the camera currently follows (spectate mode).
		int used = x;
		if (session.spectate().isActive()) {
			// The name of the sneak key's binding, passed into the spectating message.
			Component leave = mc.options.keyShift.getTranslatedKeyMessage();
			Component spectating = Component.translatable("justreplay.hud.spectating",
					session.spectate().targetName(), leave);
			int sw = Math.min(pillW, font.width(spectating) + 22);
			Paint.glass(g, x, y - 16, sw, 13, 6.5f);
			Paint.iconOnText(g, Icon.EYE, x + 5, y - 13, 9f, 0xFFFFC857);
			g.text(font, Paint.ellipsize(font, spectating.getString(), sw - 22), x + 17, y - 13, 0xFFFFE08A, false);
			used = x + sw + 6;
		}

		// Second pill above the playback pill, right side: the live keybinds of the main replay actions.
		String hint = hint();
		int hw = font.width(hint) + 12;
		int hx = x + pillW - hw;
		// used is the spectating pill's right edge plus a gap. The hint is dropped rather than
		// drawn over that pill.
		if (hx > used) { // never collide with the spectating pill
			Paint.glass(g, hx, y - 16, hw, 13, 6.5f);
			g.text(font, hint, hx + 6, y - 13, Theme.TEXT_DIM, false);
		}
	}

	/** Top-left recording indicator: a pulsing red dot + the elapsed timecode. */
	private static void renderRec(GuiGraphicsExtractor g, Font font, int tick) {
		if (tick != recTick) {
			recTick = tick;
			recText = "REC  " + Timeline.formatTicks(tick);
		}
		int w = font.width(recText) + 22;
		Paint.glass(g, 6, 6, w, 14, 7f);
		// Pulse goes from 0 to 1 with a 1.25 s period. The halo radius ranges from 3 to 4.6 and
		// its alpha from 0x30 to 0x70.
		float pulse = 0.5f + 0.5f * (float) Math.sin(Anim.now() / 1000.0 * Math.PI * 1.6);
		Paint.circle(g, 13, 13, 3f + pulse * 1.6f, Theme.withAlpha(Theme.RECORD, (int) (0x30 + 0x40 * pulse)));
		Paint.circle(g, 13, 13, 2.6f, Theme.mix(0xFFB33636, Theme.RECORD, pulse));
		g.text(font, recText, 20, 10, Theme.TEXT, false);
	}

	// Rebuilt only when the source values actually change.
	private static String time(int cursor, int duration) {
		if (cursor != shownCursor || duration != shownDuration) {
			shownCursor = cursor;
			shownDuration = duration;
			timeText = Timeline.formatTicks(cursor) + " / " + Timeline.formatTicks(duration);
		}
		return timeText;
	}

	private static String speed(float speed) {
		if (speed != shownSpeed) {
			shownSpeed = speed;
			speedText = "x" + trim(speed);
		}
		return speedText;
	}

	private static String hint() {
		long now = Anim.now();
		// If every key is unbound, the text stays empty and is rebuilt every frame.
		if (now - hintBuilt > 1_000L || hintText.isEmpty()) {
			hintBuilt = now;
			StringBuilder b = new StringBuilder();
			append(b, JRKeys.EDITOR, "justreplay.hud.hint.editor");
			append(b, JRKeys.PLAY_PAUSE, "justreplay.hud.hint.play");
			append(b, JRKeys.CAMERA_KEYFRAME, "justreplay.hud.hint.keyframe");
			append(b, JRKeys.CAMERA_PATH, "justreplay.hud.hint.path");
			append(b, JRKeys.TOGGLE_HUD, "justreplay.hud.hint.hide");
			hintText = b.toString();
		}
		return hintText;
	}

	private static void append(StringBuilder b, KeyMapping key, String label) {
		if (key.isUnbound()) {
			return;
		}
		if (!b.isEmpty()) {
			b.append("   ");
		}
		b.append(key.getTranslatedKeyMessage().getString()).append(' ')
				.append(Component.translatable(label).getString());
	}

	static String trim(float value) {
		// Whole values drop the decimals (1.0 gives "1"); others keep them (0.5 gives "0.5").
		return value == (int) value ? Integer.toString((int) value) : Float.toString(value);
	}

}
