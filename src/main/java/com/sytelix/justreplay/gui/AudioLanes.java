/*
 * Draws the audio band under the video tracks and handles every mouse and key gesture on it.
 * Tracks come from the session's project, and only a scrolled window of at most maxVisible lanes
 * is drawn. renderBack paints lane backgrounds, speaker icons and a scrollbar, and renderClips
 * paints clips, waveforms, loop seams and fade shading. A press records the grabbed clip, its
 * original geometry and a list of snap ticks, drags rewrite the clip from that press state, and
 * the release sorts the tracks and saves the project. Splitting, duplicating and deleting act on
 * the selection and also save and refresh the screen.
 */
package com.sytelix.justreplay.gui;

import com.sytelix.justreplay.editor.ReplayProject;
import com.sytelix.justreplay.editor.audio.AudioClip;
import com.sytelix.justreplay.editor.audio.AudioLibrary;
import com.sytelix.justreplay.editor.audio.AudioPcm;
import com.sytelix.justreplay.editor.audio.AudioTrack;
import com.sytelix.justreplay.gui.ui.Icon;
import com.sytelix.justreplay.gui.ui.Paint;
import com.sytelix.justreplay.gui.ui.Theme;
import com.sytelix.justreplay.replay.ReplaySession;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

/**
 * The audio lanes: one band below the video tracks, one strip per audio track, holding its clips.
 * Owns the scroll window and every clip gesture — click to select, drag to move (snapped), drag an
 * edge to trim, hold {@code shift} to place without snapping.
 */
final class AudioLanes {

    /**
     * Lane height in pixels; each row takes LANE + 1 pixels, so a one-pixel gap separates lanes.
     */
    static final int LANE = 16;
    static final int MAX_VISIBLE = 4;

    /**
     * Pixel tolerance for grabbing a clip edge to trim it, and the extra hit margin around the
     * selected clip.
     */
    private static final int EDGE = 3;
    /**
     * A snap target is taken only when it lies at most this many pixels from the dragged edge.
     */
    private static final int SNAP_PX = 5;

    /**
     * Lane colours, picked by track index and wrapped with floorMod, so every index maps to an
     * entry.
     */
    private static final int[] COLORS = {
        0xFF8E7CFF, 0xFF4FD1C5, 0xFFFF9F68, 0xFFF06292, 0xFF9CCC65, 0xFF64B5F6, 0xFFFFD54F,
    };

    private enum Mode {
        MOVE,
        TRIM_LEFT,
        TRIM_RIGHT
    }

    private final EditorScreen screen;
    private final ReplaySession session;

    private int maxVisible = MAX_VISIBLE;
    private int scroll;

    /**
     * The selected track can be set while selectedClip is null, for example after a press on an
     * empty part of a lane.
     */
    AudioClip selectedClip;
    AudioTrack selectedTrack;

    /**
     * A non-null dragClip marks a drag in progress; the fields below hold its state as it was at
     * the press.
     */
    private AudioClip dragClip;
    private Mode mode;
    private boolean dragMoved;
    private double pressX, grabTicks;
    /**
     * Trims are recomputed from these press values on every drag event, so changes never pile up
     * across events.
     */
    private int originalStart, originalLength;
    private double originalIn, originalOut, originalOffset;
    private final List<Integer> snaps = new ArrayList<>();

    AudioLanes(EditorScreen screen, ReplaySession session) {
        this.screen = screen;
        this.session = session;
    }

    private List<AudioTrack> tracks() {
        return session.project().audioTracks;
    }

    static int color(int trackIndex) {
        return COLORS[Math.floorMod(trackIndex, COLORS.length)];
    }

    // Geometry
    /** Caps how many lanes are shown at once, between 1 and {@link #MAX_VISIBLE}. */
    void maxVisible(int rows) {
        // Rows outside 1 to MAX_VISIBLE are clamped: 0 becomes 1 and 10 becomes 4.
        maxVisible = Math.max(1, Math.min(MAX_VISIBLE, rows));
    }

    int height() {
        int n = Math.min(maxVisible, tracks().size());
        // For example, 3 tracks with maxVisible 4 give 3 * 17 = 51 pixels; with no tracks the band
        // takes no space.
        return n == 0 ? 0 : n * (LANE + 1);
    }

    private int visibleCount() {
        return Math.min(maxVisible, tracks().size());
    }

    private int clampScroll() {
        // The largest valid scroll is tracks minus visible lanes, so 6 tracks with 4 visible allow
        // 0 to 2; with fewer tracks than lanes it stays 0.
        scroll = Math.max(0, Math.min(scroll, tracks().size() - visibleCount()));
        return scroll;
    }

    private int laneY(EditorTimeline t, int row) {
        return t.audioY() + row * (LANE + 1);
    }

    private AudioTrack trackAt(EditorTimeline t, double my) {
        // floor makes positions above the band give a negative row, which the check below turns
        // into null.
        int row = (int) Math.floor((my - t.audioY()) / (LANE + 1.0));
        int index = clampScroll() + row;
        if (row < 0 || row >= visibleCount() || index >= tracks().size()) return null;
        return tracks().get(index);
    }

    /** Drops the selection when its track or clip is no longer in the project. */
    void validate() {
        if (selectedTrack != null && !tracks().contains(selectedTrack)) selectedTrack = null;
        // trackOf searches every track, so a clip moved to another track stays selected.
        if (selectedClip != null && trackOf(selectedClip) == null) selectedClip = null;
    }

    AudioTrack trackOf(AudioClip clip) {
        for (AudioTrack track : tracks()) if (track.clips.contains(clip)) return track;
        return null;
    }

    void select(AudioClip clip) {
        // Refreshes the screen only when the selected clip actually changes.
        boolean changed = clip != selectedClip;
        selectedClip = clip;
        if (clip != null) {
            selectedTrack = trackOf(clip);
            reveal(selectedTrack);
        }
        if (changed) screen.refresh();
    }

    void reveal(AudioTrack track) {
        int index = tracks().indexOf(track);
        if (index < 0) return;
        // Scrolls just enough to bring the track into view; with index 5, maxVisible 4 and scroll
        // 0, scroll becomes 2. Out-of-range values are clamped later by clampScroll.
        if (index < scroll) scroll = index;
        else if (index >= scroll + maxVisible) scroll = index - maxVisible + 1;
    }

    // Rendering
    void renderBack(GuiGraphicsExtractor g, Font font, EditorTimeline t) {
        // A 14-pixel icon column sits left of the lanes, with a one-pixel gap.
        int lx = t.x - 14 - 1;
        int first = clampScroll();
        for (int i = 0; i < visibleCount(); i++) {
            AudioTrack track = tracks().get(first + i);
            int y = laneY(t, i);
            boolean sel = track == selectedTrack;
            Paint.rect(g, t.x, y, t.w, LANE, 3, sel ? 0x2EFFFFFF : 0x24FFFFFF, 0x14FFFFFF);
            boolean audible = track.audible(tracks());
            int iconColor = audible ? Theme.withAlpha(color(first + i), 0xCC) : 0x66B9C2CF;
            Paint.iconCentered(g, audible ? Icon.SPEAKER : Icon.SPEAKER_OFF, lx, y, 14, LANE, 7, iconColor);
        }
        if (tracks().size() > maxVisible) {
            int h = height();
            // Thumb size is proportional to the visible share, and at least 4 pixels: with h 68, 4
            // visible and 6 tracks, thumb = 45 and ty = audioY + 23 * first / 2.
            int thumb = Math.max(4, h * maxVisible / tracks().size());
            int ty = t.audioY() + (h - thumb) * first / Math.max(1, tracks().size() - maxVisible);
            g.fill(t.x + t.w + 1, t.audioY(), t.x + t.w + 3, t.audioY() + h - 1, 0x1AFFFFFF);
            g.fill(t.x + t.w + 1, ty, t.x + t.w + 3, ty + thumb - 1, 0x80FFFFFF);
        }
    }

    void renderClips(GuiGraphicsExtractor g, Font font, EditorTimeline t, ReplaySession s, int mouseX, int mouseY) {
        int first = clampScroll();
        for (int i = 0; i < visibleCount(); i++) {
            AudioTrack track = tracks().get(first + i);
            int y = laneY(t, i);
            boolean audible = track.audible(tracks());

            if (track.clips.isEmpty()) {
                // An empty track shows its name in the lane instead of clips.
                g.text(font, Paint.ellipsize(font, track.name, t.w - 8), t.x + 4, y + 4, 0x597F8896, false);
            }
            for (AudioClip clip : track.clips) renderClip(g, font, t, track, clip, color(first + i), y, audible);
        }
    }

    private void renderClip(
        GuiGraphicsExtractor g,
        Font font,
        EditorTimeline t,
        AudioTrack track,
        AudioClip clip,
        int color,
        int y,
        boolean audible
    ) {
        int x0 = t.xOf(clip.start), x1 = t.xOf(clip.end());
        // Skips clips lying wholly outside the lane, allowing a 2-pixel margin.
        if (x1 < t.x - 2 || x0 > t.x + t.w + 2) return;
        // Very short clips are still drawn 3 pixels wide so they stay visible and clickable.
        int w = Math.max(3, x1 - x0);
        boolean sel = clip == selectedClip;
        int alpha = audible ? (sel ? 0xE6 : 0xB3) : 0x59;

        Paint.rect(g, x0, y + 1, w, LANE - 2, 3,
            Theme.withAlpha(color, alpha), Theme.withAlpha(Theme.mix(color, 0xFF000000, 0.3F), alpha));

        AudioPcm pcm = AudioLibrary.get(clip.file);
        int cy = y + LANE / 2;
        int half = (LANE - 4) / 2;
        // Columns to draw into, clipped to the visible lane and inset one pixel from the clip's
        // edges.
        int from = Math.max(t.x, x0 + 1), to = Math.min(t.x + t.w, x0 + w - 1);

        if (pcm != null) {
            int wave = Theme.withAlpha(Theme.mix(color, 0xFF0B0F16, 0.55F), audible ? 0xE6 : 0x80);
            // Clip and track volume scale the waveform height, capped at full height.
            float level = Math.min(1F, clip.volume * track.volume);
            for (int px = from; px < to; px++) {
                double a = t.timeAt(px), b = t.timeAt(px + 1);
                // Each pixel column shows the source peak for its time range, faded by the clip's
                // gain at the column's midpoint.
                float peak = peak(clip, pcm, a, b) * level * clip.fadeGain(((a + b) / 2) - clip.start);
                int h = Math.round(peak * half);
                if (h > 0) g.fill(px, cy - h, px + 1, cy + h + 1, wave);
            }
        } else {
            // Without loaded samples, missing or failed files get a red outline, and every
            // unloaded clip shows a flat centre line.
            AudioLibrary.State state = AudioLibrary.state(clip.file);
            if (state == AudioLibrary.State.MISSING || state == AudioLibrary.State.FAILED) {
                Paint.outline(g, x0, y + 1, w, LANE - 2, 3, 0xCCFF6B6B);
            }
            g.fill(from, cy, Math.max(from, to), cy + 1, 0x66000000);
        }

        // Loop seams: one pass through the source lasts span / speed timeline ticks, and the first
        // seam comes after the part of the span the offset has not yet used. With span 40, offset
        // 10 and speed 2, seams fall 15, 35, 55 ticks after the start; at most 400 are drawn.
        if (clip.loop && clip.span() > 0) {
            double period = clip.span() / clip.speed();
            double first = (clip.span() - (clip.offset % clip.span())) / clip.speed();
            for (double at = clip.start + first, n = 0; at < clip.end() && n < 400; at += period, n++) {
                int lx = t.xOf(at);
                if (lx > from && lx < to) g.fill(lx, y + 2, lx + 1, y + LANE - 2, 0x8CFFFFFF);
            }
        }

        fadeShade(g, t, clip, y, from, to);

        if (w > 30) {
            String name = Paint.ellipsize(font, label(clip), Math.max(0, Math.min(to, x0 + w) - Math.max(from, x0) - 6));
            if (!name.isEmpty()) {
                g.text(font, name, Math.max(from, x0) + 3, y + 2, audible ? 0xF2FFFFFF : 0x99FFFFFF, false);
            }
        }
        if (sel) Paint.outline(g, x0 - 1, y, w + 2, LANE, 4, 0xFFFFFFFF);
    }

    private static void fadeShade(GuiGraphicsExtractor g, EditorTimeline t, AudioClip clip, int y, int from, int to) {
        // Shades the fade-in and fade-out regions from the top, each darkness in proportion to 1 -
        // gain, sampling the gain at each pixel's centre.
        if (clip.fadeIn <= 0 && clip.fadeOut <= 0) return;
        int top = y + 1, h = LANE - 2;
        for (int x = Math.max(from, t.xOf(clip.start)), end = Math.min(to, t.xOf(clip.start + clip.fadeIn)); x < end; x++) {
            float gain = clip.fadeGain(t.timeAt(x + 0.5D) - clip.start);
            int dark = Math.round((1F - gain) * h);
            if (dark > 0) g.fill(x, top, x + 1, top + dark, 0x8C000000);
        }
        for (int x = Math.max(from, t.xOf(clip.end() - clip.fadeOut)), end = Math.min(to, t.xOf(clip.end())); x < end; x++) {
            float gain = clip.fadeGain(t.timeAt(x + 0.5D) - clip.start);
            int dark = Math.round((1F - gain) * h);
            if (dark > 0) g.fill(x, top, x + 1, top + dark, 0x8C000000);
        }
    }

    /** Peak amplitude of the source frames under one column — 0 where the clip has no source there. */
    private static float peak(AudioClip clip, AudioPcm pcm, double a, double b) {
        // Takes the source position at the column's start, or at the clip start if earlier; NaN
        // means no source is under it.
        double src = clip.sourceAt(Math.max(a, clip.start));
        if (Double.isNaN(src)) return 0F;
        long f0 = (long) (src * AudioPcm.PER_TICK);
        // Frames under the column follow the clip speed, with at least one frame read.
        long n = Math.max(1L, (long) ((Math.min(b, clip.end()) - Math.max(a, clip.start)) * clip.speed() * AudioPcm.PER_TICK));
        long outFrame = (long) (clip.out * AudioPcm.PER_TICK);
        // When a looping clip wraps past its out point inside the column, the peak combines the
        // tail up to out and the head from in, with the wrapped part capped at one span.
        if (clip.loop && f0 + n > outFrame) {
            long inFrame = (long) (clip.in * AudioPcm.PER_TICK);
            long rest = Math.min(n - (outFrame - f0), outFrame - inFrame);
            return Math.max(pcm.peak(f0, outFrame), pcm.peak(inFrame, inFrame + rest));
        }
        return pcm.peak(f0, Math.min(outFrame, f0 + n));
    }

    /**
     * Drops the file extension: "a.b.ogg" becomes "a.b", and ".wav" keeps its name because the dot
     * must be after index 0.
     */
    static String label(AudioClip clip) {
        String name = clip.file;
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }

    /**
     * Over an empty lane area the tooltip names the track; over a clip it shows name, start,
     * length, loop, speed when not 1 and load state.
     */
    Component tooltip(EditorTimeline t, double mx, double my) {
        AudioTrack track = trackAt(t, my);
        if (track == null) return null;
        AudioClip clip = clipAt(t, track, mx);
        if (clip == null) {
            return Component.translatable("justreplay.audio.lane.tip", track.name);
        }
        String state = switch (AudioLibrary.state(clip.file)) {
            case LOADING -> " " + Component.translatable("justreplay.audio.loading").getString();
            case MISSING, FAILED -> " " + Component.translatable("justreplay.audio.missing").getString();
            default -> "";
        };
        return Component.literal(label(clip) + "  " + Timeline.formatTicks(clip.start) + " +"
            + Timeline.formatTicks(clip.length()) + (clip.loop ? "  loop" : "")
            + (clip.speed() != 1F ? String.format(Locale.ROOT, "  x%.2f", clip.speed()) : "") + state);
    }

    // Gestures
    private AudioClip clipAt(EditorTimeline t, AudioTrack track, double mx) {
        // Searching from the end finds the topmost clip where clips overlap.
        for (int i = track.clips.size() - 1; i >= 0; i--) { // later clips paint over earlier ones
            AudioClip clip = track.clips.get(i);
            int x0 = t.xOf(clip.start), x1 = Math.max(x0 + 3, t.xOf(clip.end()));
            // The EDGE margin outside a clip counts only for the selected clip, so its edges can
            // be grabbed just outside.
            if (mx >= x0 - EDGE && mx <= x1 + EDGE && (mx >= x0 && mx <= x1 || clip == selectedClip)) {
                return clip;
            }
        }
        return null;
    }

    /** Starts a press in the band. Returns whether the band owned the click. */
    boolean mouseClicked(EditorTimeline t, double mx, double my) {
        AudioTrack track = trackAt(t, my);
        if (track == null) return false;

        AudioClip clip = clipAt(t, track, mx);
        if (clip == null) {
            // A press on an empty lane selects the track and clears the clip selection.
            boolean changed = selectedClip != null || selectedTrack != track;
            selectedClip = null;
            selectedTrack = track;
            if (changed) screen.refresh();
            return false; // a press on an empty lane is not consumed
        }

        int x0 = t.xOf(clip.start), x1 = Math.max(x0 + 3, t.xOf(clip.end()));
        // Clips narrower than 10 pixels can only be moved; otherwise presses within EDGE of an end
        // trim. With x0 100, x1 120, a press at 102 trims the left end.
        boolean wide = x1 - x0 >= 10;
        mode = !wide ? Mode.MOVE
            : mx - x0 <= EDGE ? Mode.TRIM_LEFT : x1 - mx <= EDGE ? Mode.TRIM_RIGHT : Mode.MOVE;

        dragClip = clip;
        dragMoved = false;
        pressX = mx;
        // The grab offset keeps the clip under the same point of the pointer while it moves.
        grabTicks = t.timeAt(mx) - clip.start;
        originalStart = clip.start;
        originalIn = clip.in;
        originalOut = clip.out;
        // Stored as at least 1 so loop trims never start from a zero length.
        originalLength = Math.max(1, clip.length);
        originalOffset = clip.offset;

        // Snaps are collected at the press, without the dragged clip, so it never snaps to its own
        // edges.
        collectSnaps(clip);
        select(clip);
        return true;
    }

    private void collectSnaps(AudioClip except) {
        snaps.clear();
        ReplayProject p = session.project();
        // Snap targets: tick 0, the play-head, markers, cuts and the rounded start and end of
        // other clips.
        snaps.add(0);
        snaps.add(session.playback().cursor());
        for (ReplayProject.Marker m : p.markers) snaps.add(m.tick);
        for (ReplayProject.Cut c : p.cuts) snaps.add(c.tick);
        for (AudioTrack track : tracks()) {
            for (AudioClip clip : track.clips) {
                if (clip == except) continue;
                snaps.add(clip.start);
                snaps.add((int) Math.round(clip.end()));
            }
        }
    }

    private double snap(EditorTimeline t, double tick) {
        // Holding shift turns snapping off.
        if (Minecraft.getInstance().hasShiftDown()) return tick;
        int px = t.xOf(tick);
        double best = tick;
        int bestDistance = SNAP_PX + 1;
        for (int candidate : snaps) {
            int d = Math.abs(t.xOf(candidate) - px);
            if (d < bestDistance) {
                bestDistance = d;
                best = candidate;
            }
        }
        return best;
    }

    boolean dragging() {
        return dragClip != null;
    }

    boolean mouseDragged(EditorTimeline t, double mx, double my) {
        if (dragClip == null) return false;
        // Pointer travel under 3 pixels still counts as a click, and the event stays consumed.
        if (!dragMoved && Math.abs(mx - pressX) < 3) return true; // a click, not a move
        dragMoved = true;

        AudioClip clip = dragClip;
        double time = t.timeAt(mx);
        int duration = session.playback().duration();

        switch (mode) {
            case MOVE -> {
                double start = time - grabTicks;
                // Snap the start edge; only when it finds nothing, snap the end edge instead.
                double snappedStart = snap(t, start), snappedEnd = snap(t, start + clip.length());
                // The start snap wins if it found a target; otherwise the end snap, if any, shifts
                // the start by the clip length. With start 98, length 20 and a target at 120,
                // start becomes 100.
                if (snappedStart != start || snappedEnd == start + clip.length()) start = snappedStart;
                else start = snappedEnd - clip.length();

                // The start is kept within 0 to the replay's duration.
                clip.start = (int) Math.round(Math.max(0, Math.min(duration, start)));

                // vertical drag carries the clip to another track
                AudioTrack target = trackAt(t, my), current = trackOf(clip);
                // Dragging over another lane moves the clip there, appended at the end; order is
                // restored on release.
                if (target != null && current != null && target != current) {
                    current.clips.remove(clip);
                    target.clips.add(clip);
                    selectedTrack = target;
                }
            }
            case TRIM_LEFT -> {
                // The clip's end at the press, which a left trim keeps fixed: length for loops,
                // source span divided by speed otherwise.
                double end = originalStart + (clip.loop ? originalLength : (originalOut - originalIn) / clip.speed());
                int start = (int) Math.round(snap(t, time));
                // Without a loop the start cannot go earlier than where in would reach 0; start
                // 100, in 20, speed 2 gives 90.
                int min = clip.loop ? 0 : (int) Math.ceil(originalStart - originalIn / clip.speed());
                // The start is kept at least one tick before the fixed end.
                start = Math.max(Math.max(0, min), Math.min((int) Math.floor(end) - 1, start));
                int delta = start - originalStart;
                clip.start = start;
                if (clip.loop) {
                    clip.length = Math.max(1, originalLength - delta);
                    double span = clip.span();
                    // keep the offset within one span
                    clip.offset = span <= 0 ? 0 : floorMod(originalOffset + delta * clip.speed(), span);
                } else {
                    // in moves with the start, scaled by speed, staying at least 0.05 below out.
                    clip.in = Math.max(0, Math.min(originalOut - 0.05D, originalIn + delta * clip.speed()));
                }
                // Fades are re-clamped because the clip's length just changed.
                clip.clampFades();
            }
            case TRIM_RIGHT -> {
                int end = (int) Math.round(snap(t, time));
                // The end stays at least one tick past the start.
                end = Math.max(clip.start + 1, end);
                if (clip.loop) {
                    clip.length = end - clip.start;
                } else {
                    AudioPcm pcm = AudioLibrary.get(clip.file);
                    // Without loaded samples the source length is unknown, so out may grow no
                    // further than its larger of original and current value.
                    double max = pcm != null ? pcm.lengthTicks() : Math.max(originalOut, clip.out);
                    // out follows the new timeline length times speed, staying at least 0.05 past
                    // in.
                    clip.out = Math.max(clip.in + 0.05D, Math.min(max, clip.in + (end - clip.start) * clip.speed()));
                }
                clip.clampFades();
            }
        }
        return true;
    }

    private static double floorMod(double value, double modulus) {
        // Java's % keeps the dividend's sign, so a negative remainder is moved up: -5 with modulus
        // 40 gives 35.
        double r = value % modulus;
        return r < 0 ? r + modulus : r;
    }

    boolean mouseReleased() {
        if (dragClip == null) return false;
        dragClip = null;
        // restore each track's clip order after moves
        for (AudioTrack track : tracks()) track.sort();
        session.saveProject();
        if (dragMoved) screen.refresh();
        return true;
    }

    boolean mouseScrolled(double sy) {
        if (tracks().size() > maxVisible && Minecraft.getInstance().hasShiftDown()) {
            // Shift plus wheel scrolls one lane per event; wheel up shows earlier tracks.
            scroll += sy > 0 ? -1 : 1;
            clampScroll();
            return true;
        }
        return false;
    }

    // Edits
    boolean keyPressed(int keyCode) {
        // S without control splits and reports whether anything was split.
        if (keyCode == GLFW.GLFW_KEY_S && !Minecraft.getInstance().hasControlDown()) {
            return splitAtPlayHead();
        }
        if (keyCode == GLFW.GLFW_KEY_D && Minecraft.getInstance().hasControlDown() && selectedClip != null) {
            duplicateSelected();
            return true;
        }
        return false;
    }

    /** Splits the selected clip under the play-head — or, when no selected clip is under it, every clip it is under. */
    boolean splitAtPlayHead() {
        int cursor = session.playback().cursor();
        boolean any = false;
        // If the selected clip covers the play-head, only it is split and the right part becomes
        // the selection.
        if (selectedClip != null && selectedClip.covers(cursor)) {
            AudioTrack track = trackOf(selectedClip);
            AudioClip right = selectedClip.splitAt(cursor);
            if (track != null && right != null) {
                track.clips.add(right);
                track.sort();
                selectedClip = right;
                any = true;
            }
        } else {
            for (AudioTrack track : tracks()) {
                // A copy of the list is iterated because right parts are added to the track inside
                // the loop.
                for (AudioClip clip : new ArrayList<>(track.clips)) {
                    AudioClip right = clip.splitAt(cursor);
                    if (right != null) {
                        track.clips.add(right);
                        any = true;
                    }
                }
                track.sort();
            }
        }
        if (any) {
            session.saveProject();
            screen.refresh();
        }
        return any;
    }

    void duplicateSelected() {
        AudioTrack track = trackOf(selectedClip);
        if (track == null) return;
        AudioClip copy = selectedClip.copy();
        // The copy starts at the first whole tick at or after the original's end.
        copy.start = (int) Math.ceil(selectedClip.end());
        track.clips.add(copy);
        track.sort();
        selectedClip = copy;
        session.saveProject();
        screen.refresh();
    }

    boolean deleteSelected() {
        // Returns false when nothing is selected or the clip no longer belongs to a track.
        AudioTrack track = trackOf(selectedClip);
        if (track == null) return false;
        track.clips.remove(selectedClip);
        selectedClip = null;
        session.saveProject();
        screen.refresh();
        return true;
    }
}
