/*
 * Maps replay ticks to pixel columns and draws the compact editor timeline. `xOf` and `tickAt` are
 * inverse mappings between ticks and the pixel range x to x + width - 1. `segment` uses `xOf` to
 * turn each cut's tick span into pixel bounds. `renderCompact` layers the track, a progress fill
 * up to the playhead, cut strips, marker lines, keyframe icons for the selected camera, and the
 * playhead knob, in that order.
 */
package com.sytelix.justreplay.gui;

import com.sytelix.justreplay.editor.PathRenderer;
import com.sytelix.justreplay.editor.ReplayProject;
import com.sytelix.justreplay.gui.ui.Icon;
import com.sytelix.justreplay.gui.ui.Paint;
import com.sytelix.justreplay.gui.ui.Theme;
import com.sytelix.justreplay.replay.ReplaySession;

import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;

/**
 * Geometry and helpers for the editor timeline.
 */
public final class Timeline {
	public static final int CAMERA_COLOR = 0xFF4FC3F7;
	public static final int ACTOR_COLOR = 0xFF81C784;
	public static final int MARKER_COLOR = 0xFFFFD54F;
	public static final int SELECTED_COLOR = 0xFFFF5252;

	private Timeline() {
	}

	/** {@code 75} ticks -> {@code "0:03.8"}. */
	public static String formatTicks(double ticks) {
		// Dividing ticks by 2 gives tenths of a second at 20 ticks per second: 75 gives 37.5,
		// which rounds to 38 and so 3 seconds and 8 tenths.
		int totalTenths = (int) Math.round(ticks / 2d);
		int tenths = totalTenths % 10;
		int seconds = totalTenths / 10;
		return String.format("%d:%02d.%d", seconds / 60, seconds % 60, tenths);
	}

	/** Pixel x of {@code tick}. */
	public static int xOf(int tick, int x, int width, int duration) {
		// The duration is floored at 1 to avoid dividing by zero. With width 101 and duration 200,
		// tick 50 lands at x + 25, and tick 200 lands at x + 100.
		return x + (int) Math.round(tick / (double) Math.max(1, duration) * (width - 1));
	}

	/** Pixel x back to a tick. */
	public static int tickAt(double mouseX, int x, int width, int duration) {
		double t = (mouseX - x) / (double) Math.max(1, width - 1);
		// The ratio is clamped to 0..1, so clicks left or right of the track map to tick 0 or to
		// `duration`.
		return (int) Math.round(Math.max(0d, Math.min(1d, t)) * duration);
	}

	/**
	 * The pixel bounds {@code [startX, endX]} of cut piece {@code index}.
	 */
	public static int[] segment(ReplayProject project, int index, int x, int width, int duration) {
		List<ReplayProject.Cut> cuts = project.cuts;
		int start = cuts.get(index).tick;
		// The last cut runs to `project.cutTrackEnd(duration)`, and the next line clamps the end
		// to `duration`.
		int end = index + 1 < cuts.size() ? cuts.get(index + 1).tick : project.cutTrackEnd(duration);
		return new int[]{xOf(start, x, width, duration), xOf(Math.min(end, duration), x, width, duration)};
	}

	/** Compact timeline body: just the tracks and the playhead. */
	public static void renderCompact(GuiGraphicsExtractor g, int x, int y, int width, int height, ReplaySession session) {
		ReplayProject project = session.project();
		int duration = Math.max(1, session.playback().duration());
		int cursor = session.playback().cursor();
		int trackY = y + 3;
		int trackH = height - 3;

		Paint.rect(g, x, trackY, width, trackH, trackH / 2f, 0x33FFFFFF, 0x1FFFFFFF);

		int cx = xOf(cursor, x, width, duration);
		if (cx > x) {
			// The fill width is at least `trackH`, so near the start it stays a full rounded pill.
			Paint.rect(g, x, trackY, Math.max(trackH, cx - x), trackH, trackH / 2f, 0xE67CC4FF, 0xE62F86E0);
		}

		for (int i = 0; i < project.cuts.size(); i++) {
			ReplayProject.Cut cut = project.cuts.get(i);
			int[] seg = segment(project, i, x, width, duration);
			// Each strip's color comes from its camera's index in `project.cameras`.
			int color = PathRenderer.cameraColor(project.cameras.indexOf(project.camera(cut.camera)));
			// Each strip is at least 1px wide and stops 1px short of its end, leaving a gap before
			// the next cut.
			g.fill(seg[0], y, Math.max(seg[0] + 1, seg[1] - 1), y + 2, Theme.withAlpha(color, 230));
		}

		for (ReplayProject.Marker marker : project.markers) {
			int mx = xOf(marker.tick, x, width, duration);
			g.fill(mx, trackY, mx + 1, trackY + trackH, MARKER_COLOR);
		}

		ReplayProject.Camera camera = project.selected();
		if (camera != null) {
			for (ReplayProject.CameraKeyframe key : camera.keyframes) {
				int kx = xOf(key.tick, x, width, duration);
				Paint.icon(g, Icon.KEY, kx - 2.5f, trackY + (trackH - 5) / 2f, 5f, 0xE6FFFFFF);
			}
		}

		// The knob radius is 1.5px larger than half the track height, so the knob overhangs the
		// track.
		float r = trackH / 2f + 1.5f;
		Paint.shadow(g, cx - r, trackY + trackH / 2f - r, r * 2f, r * 2f, r, 2f, 0x80000000);
		Paint.circle(g, cx, trackY + trackH / 2f, r, 0xFFFFFFFF);
	}
}
