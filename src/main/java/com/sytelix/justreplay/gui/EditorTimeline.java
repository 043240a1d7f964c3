package com.sytelix.justreplay.gui;

import com.sytelix.justreplay.editor.ActionType;
import com.sytelix.justreplay.editor.PathRenderer;
import com.sytelix.justreplay.editor.ReplayProject;
import com.sytelix.justreplay.gui.ui.Anim;
import com.sytelix.justreplay.gui.ui.Icon;
import com.sytelix.justreplay.gui.ui.Paint;
import com.sytelix.justreplay.gui.ui.Theme;
import com.sytelix.justreplay.replay.ReplaySession;

import java.util.Arrays;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;

/**
 * The editor's timeline: a ruler with adaptive tick spacing and time labels,
 * six stacked lanes (cut segments, camera keyframes, actor actions and keyframes,
 * overlays, markers and audio), the zoom/scroll state with eased transitions,
 * lane hit-testing, and the horizontal scrollbar.
 *
 * <p>Everything time-related lives here — {@link #xOf}, {@link #tickAt} — so the
 * panels above and the drag handlers below never do the view math themselves.
 */
final class EditorTimeline {
    /**
     * Height 0 in OVERLAYS and AUDIO is a placeholder; heightOf asks their panels for the real row
     * height.
     */
    enum Lane {
        /** The time ruler above the lanes. */
        RULER(13, 13, null),
        /** Cut segments on their own lane (simple mode hides it). */
        CUTS(13, 11, Icon.CUT),
        CAMERA(10, 9, Icon.CAMERA),
        ACTOR(12, 10, Icon.PERSON),
        MARKERS(10, 9, Icon.FLAG),
        /** Stacked overlay bars drawn by {@link OverlaysPanel}. */
        OVERLAYS(0, 0, Icon.SCENE),
        /** Audio clips, drawn by {@link AudioLanes}. */
        AUDIO(0, 0, null),
        /** The draggable view/scroll bar. */
        BAR(4, 4, null),
        /** Outside the timeline. */
        NONE(0, 0, null);

        final int height;
        /** Row height in compact mode. */
        final int compactHeight;
        final Icon icon;

        Lane(int height, int compactHeight, Icon icon) {
            this.height = height;
            this.compactHeight = compactHeight;
            this.icon = icon;
        }
    }

    /** All lanes, top to bottom. */
    static final List<Lane> ALL_LANES = List.of(
        Lane.CUTS, Lane.CAMERA, Lane.ACTOR, Lane.OVERLAYS, Lane.MARKERS, Lane.AUDIO);
    /** Simple mode hides the standalone cut lane. */
    static final List<Lane> SIMPLE_LANES = List.of(
        Lane.CAMERA, Lane.ACTOR, Lane.OVERLAYS, Lane.MARKERS);

    /**
     * This matches the RULER lane's height: the lanes start this far below top.
     */
    static final int RULER = 13;
    private static final int RULER_STRIP = 5;
    static final int BAR = 4;
    /** Label gutter to the left of every lane area holding the lane type icon. */
    static final int LABELS = 14;

    // Adaptive ruler step, in ticks (50 ms each).
    private static final int[] STEPS = {1, 2, 5, 10, 20, 40, 100, 200, 400, 600, 1200, 2400, 6000, 12000, 24000, 72000};
    /** The smallest span the view can zoom to: one second on screen. */
    private static final int MIN_SPAN = 20;

    int x;
    int top;
    int w;
    /** The lanes being drawn. */
    private List<Lane> lanes = ALL_LANES;
    private boolean compact;
    /**
     * Starting at 1 keeps the scrollbar math from dividing by zero before the first begin().
     */
    private int duration = 1;

    /** Eased view window: where it starts and how much time it shows. */
    private final Anim.Value start = new Anim.Value(0, 16);
    private final Anim.Value span = new Anim.Value(1, 16);
    private boolean fitted;
    /** Snapshot of both easings for this frame — everything renders off these. */
    private float viewStart;
    private float viewSpan = 1;
    /** Whether a scrollbar drag is in progress. */
    private boolean draggingBar;
    /** The thumb grab anchor, relative to the thumb's left edge. */
    private double barGrab;

    // Ruler labels are cached per tick step.
    private String[] rulerLabels = new String[0];
    private int[] rulerTicks = new int[0];

    AudioLanes audio;
    /** Without an overlay panel the lane has no height and is never drawn. */
    OverlaysPanel overlays;

    /** Geometry only. */
    void layout(int x, int top, int w) {
        this.x = x;
        this.top = top;
        // The width never drops below 10 px.
        this.w = Math.max(10, w);
    }

    /** Which lanes to draw and whether rows use their compact heights. */
    void lanes(List<Lane> lanes) { this.lanes = List.copyOf(lanes); }
    void compact(boolean compact) { this.compact = compact; }

    List<Lane> lanes() { return this.lanes; }

    /** Total height of the ruler and lanes, including lane spacing. */
    int height() {
        int h = 16;
        for (Lane lane : this.lanes) {
            int lh = heightOf(lane);
            // Only drawn lanes add their height plus a 1 px gap; lanes of zero height take no
            // space.
            h += lh > 0 ? lh + 1 : 0;
        }
        return h;
    }

    int heightOf(Lane lane) {
        if (lane == Lane.OVERLAYS) {
            return this.overlays == null ? 0 : this.overlays.laneHeight(this.compact);
        }
        if (lane == Lane.AUDIO) {
            return this.audio == null ? 0 : this.audio.height();
        }
        return this.compact ? lane.compactHeight : lane.height;
    }

    /** Y of the audio row, or just below the lanes when it is not drawn. */
    int audioY() {
        int y = laneY(Lane.AUDIO);
        // When audio isn't drawn, this falls back to one pixel below the last lane.
        return y >= 0 ? y : lanesBottom() + 1;
    }

    int audioHeight() {
        return this.lanes.contains(Lane.AUDIO) ? heightOf(Lane.AUDIO) : 0;
    }

    /** Top of the lanes (below the ruler strip). */
    int lanesY() {
        return this.top + RULER;
    }

    /** Y of a lane row, or -1 when it is not drawn. */
    int laneY(Lane lane) {
        int y = lanesY();
        for (Lane l : this.lanes) {
            // A lane of zero height, such as overlays or audio without a panel, reports -1, and
            // callers skip it.
            if (l == lane) return heightOf(l) > 0 ? y : -1;
            int lh = heightOf(l);
            y += lh > 0 ? lh + 1 : 0;
        }
        return -1;
    }

    /** Bottom edge of the last lane. */
    int lanesBottom() {
        int y = lanesY();
        for (Lane l : this.lanes) {
            int lh = heightOf(l);
            y += lh > 0 ? lh + 1 : 0;
        }
        // The trailing 1 px gap after the last lane is removed. With lanesY = 113 and lanes of
        // height 10 and 12, y reaches 113 + 11 + 13 = 137, so the bottom is 136.
        return y - 1;
    }

    int barY() {
        return lanesBottom() + 2;
    }

    int bottom() {
        return barY() + BAR;
    }

    // --- State ---------------------------------------------------------------------

    /**
     * Advances the view easings and snapshots them for drawing. Call once per
     * frame. While {@code playing}, the view follows the cursor once it leaves
     * the visible window.
     */
    void begin(int duration, int cursor, boolean playing) {
        // The duration never goes below 1, so the thumb and view math always divide by a nonzero
        // value.
        this.duration = Math.max(1, duration);
        // The first frame snaps to the whole timeline without easing; after that every view change
        // eases.
        if (!this.fitted) {
            this.fitted = true;
            this.start.snap(0);
            this.span.snap(this.duration);
        }
        // When the timeline gets shorter, the view shrinks to fit it, keeping its start if it can.
        if (this.span.target() > this.duration) {
            setView(this.start.target(), this.duration);
        }
        if (playing && this.span.target() < this.duration) {
            float s = this.start.target();
            float sp = this.span.target();
            // The view re-anchors when the cursor passes 92% of the window or falls behind its
            // start, putting the cursor 10% in from the left. With start 0 and span 200, cursor
            // 185 is past 184 and triggers it, and the new start is 165.
            if (cursor > s + sp * 0.92f || cursor < s) {
                setView(cursor - sp * 0.1f, sp);
            }
        }
        this.viewStart = this.start.get();
        // The span snapshot is kept at 1 or more because xOf divides by it.
        this.viewSpan = Math.max(1, this.span.get());
    }

    private void setView(float s, float sp) {
        // The span stays within [min(MIN_SPAN, duration), duration], so a timeline shorter than
        // one second can't be zoomed in at all. The start is then clamped so the window never runs
        // past the end.
        sp = Math.max(Math.min(MIN_SPAN, this.duration), Math.min(this.duration, sp));
        s = Math.max(0, Math.min(this.duration - sp, s));
        this.start.to(s);
        this.span.to(sp);
    }

    boolean zoomed() {
        // The 0.5 tolerance absorbs float rounding in the eased target.
        return this.span.target() < this.duration - 0.5f;
    }

    /**
     * Zooms around the anchor: the tick you point at stays put.
     *
     * @param factor <1 zooms in (shows less time), >1 back out.
     */
    void zoom(double factor, double anchorX) {
        // k is the anchor's fraction across the width, clamped to [0, 1]. For example, with w =
        // 201, start 0 and span 400, pointing at x + 100 gives k = 0.5 and anchor tick 200. A
        // factor of 0.5 then gives span 200 and start 100, so tick 200 stays under the pointer.
        float k = (float) Math.max(0, Math.min(1, (anchorX - this.x) / Math.max(1, this.w - 1)));
        float anchor = this.start.target() + k * this.span.target();
        float sp = (float) (this.span.target() * factor);
        // The span is clamped here as well as in setView, so that anchor - k * sp uses the final
        // span and the anchor still holds at the zoom limits.
        sp = Math.max(Math.min(MIN_SPAN, this.duration), Math.min(this.duration, sp));
        setView(anchor - k * sp, sp);
    }

    /** Back to the whole timeline. */
    void fit() {
        setView(0, this.duration);
    }

    /** Scroll by a fraction of the visible window. */
    void scroll(double fraction) {
        setView((float) (this.start.target() + this.span.target() * fraction), this.span.target());
    }

    // --- Time <-> x mapping (draw-time snapshot) ------------------------------------

    int xOf(double tick) {
        // The span is spread over w - 1 pixels, so the window's end tick lands on the last pixel,
        // x + w - 1. Ticks outside the view map outside [x, x + w).
        return this.x + (int) Math.round((tick - this.viewStart) / this.viewSpan * (this.w - 1));
    }

    double timeAt(double mouseX) {
        // The result is not clamped or rounded, so it can be negative or past the duration. tickAt
        // is the clamped, whole-tick version.
        return this.viewStart + (mouseX - this.x) / Math.max(1, this.w - 1) * this.viewSpan;
    }

    int tickAt(double mouseX) {
        double t = this.viewStart + (mouseX - this.x) / Math.max(1, this.w - 1) * this.viewSpan;
        return (int) Math.round(Math.max(0, Math.min(this.duration, t)));
    }

    // --- Hit testing ------------------------------------------------------------------

    boolean contains(double mx, double my) {
        // The hit area includes the label gutter to the left and a few pixels of slack on every
        // side.
        return mx >= this.x - LABELS - 2 && mx <= this.x + this.w + 3
            && my >= this.top - 2 && my <= bottom() + 2;
    }

    /** Which part of the timeline is under the cursor. */
    Lane laneAt(double my) {
        // The 2 px slack matches contains().
        if (my < this.top - 2 || my > bottom() + 2) return Lane.NONE;
        if (my < lanesY()) return Lane.RULER;
        int y = lanesY();
        // If no lane is drawn, any point below the ruler falls through to the bar.
        Lane last = Lane.BAR;
        for (Lane lane : this.lanes) {
            int lh = heightOf(lane);
            if (lh <= 0) continue;
            y += lh + 1;
            last = lane;
            if (my < y) return lane;
        }
        return my < barY() - 1 ? last : Lane.BAR;
    }

    /** The x extent [start, end] of a cut's segment. */
    int[] segment(ReplayProject project, int index) {
        List<ReplayProject.Cut> cuts = project.cuts;
        int s = cuts.get(index).tick;
        // The last cut runs to the cut track's end. The end used for drawing never exceeds the
        // duration.
        int e = index + 1 < cuts.size() ? cuts.get(index + 1).tick : project.cutTrackEnd(this.duration);
        return new int[] {xOf(s), xOf(Math.min(e, this.duration))};
    }

    // --- Scrollbar ---------------------------------------------------------------------

    private float thumbW() {
        // The thumb width is proportional to the visible share of the timeline, but never under 16
        // px, so it stays grabbable.
        return Math.max(16, this.w * (this.viewSpan / this.duration));
    }

    private float thumbX() {
        // The thumb position is the view start as a fraction of the scrollable range. The max(1,
        // …) guards the case where the span equals the duration.
        return this.x + (this.w - thumbW()) * (this.viewStart / Math.max(1, this.duration - this.viewSpan));
    }

    /**
     * Starts a scrollbar drag and moves the view at once (a press on the thumb
     * grabs it there; a track click centers the thumb on the press).
     * Returns whether the press was handled here.
     */
    boolean barClicked(double mx, double my) {
        // Presses only count while zoomed in, with 2 px of vertical slack around the bar.
        if (!zoomed() || my < barY() - 2 || my > bottom() + 2 || mx < this.x || mx > this.x + this.w) {
            return false;
        }
        float tx = thumbX();
        // A press on the thumb keeps its offset within the thumb, while a track press grabs the
        // thumb's center so the thumb centers on the pointer.
        this.barGrab = mx >= tx && mx <= tx + thumbW() ? mx - tx : thumbW() / 2;
        this.draggingBar = true;
        // Snap now: a track click must jump at once, not slide over frames.
        barDragged(mx);
        return true;
    }

    /** Moves the view under the dragged scrollbar (no-op outside a drag). */
    boolean barDragged(double mx) {
        if (!this.draggingBar) return false;
        // t is the thumb's left edge as a fraction of the free track. The start is clamped, so
        // dragging past either end pins the view there.
        float t = (float) ((mx - this.barGrab - this.x) / Math.max(1, this.w - thumbW()));
        float sp = this.span.target();
        float s = Math.max(0, Math.min(this.duration - sp, t * (this.duration - sp)));
        // Both values snap instead of easing, so the view tracks the pointer exactly during the
        // drag.
        this.start.snap(s);
        this.span.snap(sp);
        return true;
    }

    /** Ends the scrollbar drag; returns whether one was active. */
    boolean barReleased() {
        boolean was = this.draggingBar;
        this.draggingBar = false;
        return was;
    }

    // --- Drawing ------------------------------------------------------------------------

    /**
     * The selected camera keyframe, cut, actor, actor keyframe and action to
     * highlight while drawing the lanes. Read-only — the screen owns the selection.
     */
    record Selection(ReplayProject.CameraKeyframe cameraKey, ReplayProject.Cut cut, ReplayProject.ActorData actor,
                     ReplayProject.ActorKeyframe actorKey, ReplayProject.ActorAction action) {
    }

    void render(GuiGraphicsExtractor g, Font font, ReplaySession session,
                ReplayProject.CameraKeyframe selectedKey, ReplayProject.Cut selectedCut,
                ReplayProject.ActorData actor, ReplayProject.ActorKeyframe selectedActorKey,
                ReplayProject.ActorAction selectedAction, int ghostTick, int mouseX, int mouseY) {
        final Selection selection = new Selection(selectedKey, selectedCut, actor, selectedActorKey, selectedAction);
        final int cursor = session.playback().cursor();
        final int lx = this.x - LABELS - 1;
        // One backing panel per lane with a type icon in the gutter, so the rows
        // read as separate tracks.
        for (Lane lane : this.lanes) {
            if (lane == Lane.AUDIO) {
                // The audio lane draws its own backing instead of the shared lane panel.
                if (this.audio != null && audioHeight() > 0) this.audio.renderBack(g, font, this);
                continue;
            }
            if (heightOf(lane) > 0) laneBack(g, lx, laneY(lane), heightOf(lane), lane.icon);
        }
        // Ruler ticks and labels above the lanes.
        ruler(g, font);
        // Everything on the lane backing rectangles clips to them, so keyframes
        // and blocks scrolled out of the view never paint past the edges.
        g.enableScissor(this.x, this.top, this.x + this.w, barY());
        // Played section: a thin wash up to the cursor across every lane.
        int played = Math.min(this.x + this.w, xOf(cursor));
        if (played > this.x) {
            g.fill(this.x, lanesY(), played, lanesBottom(), 0x145AB4FF);
        }
        for (Lane lane : this.lanes) {
            // Zero-height lanes arrive with y = -1; only overlays and audio can be zero, and both
            // check y before drawing.
            renderLane(g, font, lane, laneY(lane), session, selection, mouseX, mouseY);
        }
        g.disableScissor();
        scrollbar(g, mouseX, mouseY);
        playHead(g, font, cursor, ghostTick);
    }

    private void renderLane(GuiGraphicsExtractor g, Font font, Lane lane, int y,
                            ReplaySession session, Selection s, int mouseX, int mouseY) {
        ReplayProject project = session.project();
        switch (lane) {
            case CUTS -> cuts(g, font, project, y, s.cut());
            case CAMERA -> cameraKeys(g, project, y, s.cameraKey());
            case ACTOR -> actorLane(g, font, y, s.actor(), s.actorKey(), s.action());
            case MARKERS -> markers(g, font, project, y);
            case OVERLAYS -> {
                if (this.overlays != null && y >= 0) {
                    this.overlays.renderLane(g, font, this, y, heightOf(Lane.OVERLAYS));
                }
            }
            case AUDIO -> {
                if (this.audio != null && y >= 0) {
                    this.audio.renderClips(g, font, this, session, mouseX, mouseY);
                }
            }
            default -> {}
        }
    }

    /** The lane's backing panel and its type icon in the gutter. */
    private void laneBack(GuiGraphicsExtractor g, int lx, int y, int h, Icon icon) {
        Paint.rect(g, this.x, y, this.w, h, 3, 0x24FFFFFF, 0x14FFFFFF);
        if (icon != null) {
            Paint.iconCentered(g, icon, lx, y, LABELS, h, 7, 0x99B9C2CF);
        }
    }

    // --- Ruler -------------------------------------------------------------------------

    private void ruler(GuiGraphicsExtractor g, Font font) {
        // Picks the first step that leaves at least 46 px between major ticks, or the largest step
        // if none does. For example, w = 401 and span 400 give 1 px per tick, so 40 is too narrow
        // and step 100 is chosen. Its fifth, 20, is wide enough for minor ticks.
        float pxPerTick = (this.w - 1) / this.viewSpan;
        int step = STEPS[STEPS.length - 1];
        for (int s : STEPS) {
            if (s * pxPerTick >= 46) { // enough room for a label like "13:20"
                step = s;
                break;
            }
        }
        // Minor ticks subdivide the big step (only when they would stay readable).
        int minor = step % 5 == 0 && step * pxPerTick / 5 >= 5 ? step / 5
            : step % 4 == 0 && step * pxPerTick / 4 >= 5 ? step / 4 : step;
        // The first tick is aligned down to a multiple of minor. Because minor always divides
        // step, t % step then picks out the major ticks.
        int first = (int) Math.floor(this.viewStart / minor) * minor;
        int end = (int) Math.ceil(this.viewStart + this.viewSpan);
        // Labels may spill a few px past the right edge, but clip at the left.
        g.enableScissor(this.x - 2, this.top - 1, this.x + this.w + 30, lanesY());
        // The ticks live in their own strip at the bottom of the ruler, just
        // above the lanes.
        int strip = lanesY() - 1 - RULER_STRIP;
        // Skip a label when the previous one (plus a gap) still covers it.
        int labelEnd = Integer.MIN_VALUE;
        for (int t = Math.max(0, first); t <= end; t += minor) {
            int tx = xOf(t);
            if (tx < this.x - 1 || tx > this.x + this.w) continue;
            boolean major = t % step == 0;
            if (major) {
                g.fill(tx, this.top, tx + 1, strip, 0x26FFFFFF);    // faint line through the label row
                g.fill(tx, strip, tx + 1, lanesY() - 1, 0x8CFFFFFF); // short bright stub: the strip
                // Labels sit just right of the tick, flipping to its left near
                // the range's right edge.
                String label = label(t, step);
                int lw = font.width(label);
                // A label that would run more than 2 px past the right edge flips to the left of
                // its tick.
                int lx = tx + 3 + lw <= this.x + this.w + 2 ? tx + 3 : tx - 1 - lw;
                // A label is drawn only if it starts at least 4 px after the previous one ends.
                if (lx >= labelEnd + 4) {
                    g.text(font, label, lx, this.top, 0xFF8E98A6, false);
                    labelEnd = lx + lw;
                }
            } else {
                g.fill(tx, lanesY() - 3, tx + 1, lanesY() - 1, 0x33FFFFFF); // subtle minor stub near the lane
            }
        }
        g.disableScissor();
    }

    /** Returns the ruler label for a tick, cached per slot (see rulerLabels). */
    private String label(int tick, int step) {
        // A 64-slot ring cache indexed by the tick's position in step units. Each slot stores the
        // key it was filled for, so two ticks that share a slot simply recompute the label instead
        // of showing the wrong one.
        int slot = Math.floorMod(tick / Math.max(1, step), 64);
        if (this.rulerLabels.length != 64) {
            this.rulerLabels = new String[64];
            this.rulerTicks = new int[64];
            Arrays.fill(this.rulerTicks, -1);
        }
        // Steps under a second use a different label format, so their cache key
        // is kept negative and never matches a seconds label for the same tick.
        int key = step < 20 ? -tick - 1 : tick;
        // The null check is needed because key -1 both marks an empty slot and is the real key of
        // tick 0 at sub-second steps.
        if (this.rulerTicks[slot] != key || this.rulerLabels[slot] == null) {
            this.rulerTicks[slot] = key;
            // Ticks are 20 per second, so with steps of a second or more, tick 1500 gives 75 s and
            // the label "1:15".
            int seconds = tick / 20;
            // Short steps show tick precision; longer ones show m:ss.
            this.rulerLabels[slot] = step < 20 ? Timeline.formatTicks(tick)
                : seconds / 60 + ":" + (seconds % 60 < 10 ? "0" : "") + seconds % 60;
        }
        return this.rulerLabels[slot];
    }

    // --- Cut lane -----------------------------------------------------------------------

    private void cuts(GuiGraphicsExtractor g, Font font, ReplayProject project, int y, ReplayProject.Cut selectedCut) {
        int h = heightOf(Lane.CUTS);
        ReplayProject.Camera selectedCamera = project.selected();
        for (int i = 0; i < project.cuts.size(); i++) {
            ReplayProject.Cut cut = project.cuts.get(i);
            ReplayProject.Camera camera = project.camera(cut.camera);
            int index = project.cameras.indexOf(camera);
            int[] seg = segment(project, i);
            // Segments wholly outside the view are skipped, allowing 2 px of slack.
            if (seg[1] < this.x - 2 || seg[0] > this.x + this.w + 2) continue;
            int color = PathRenderer.cameraColor(index);
            boolean live = camera == selectedCamera;
            int sx = seg[0];
            // The -1 leaves a pixel between adjacent segments, and every block is at least 2 px
            // wide.
            int sw = Math.max(2, seg[1] - seg[0] - 1);
            Paint.rect(g, sx, y + 1, sw, h - 2, 3,
                Theme.withAlpha(color, live ? 242 : 166),
                Theme.withAlpha(Theme.mix(color, 0xFF000000, 0.25f), live ? 242 : 166));
            // The cut's blend-in length shows as a strip along the bottom of the block.
            if (cut.blend > 0 && i > 0) {
                int bx = xOf(Math.min(this.duration, cut.tick + cut.blend));
                Paint.rect(g, sx, y + h - 4, Math.max(2, bx - sx), 2, 1, 0xD9FFFFFF);
            }
            if (cut == selectedCut) {
                Paint.outline(g, sx - 1, y, sw + 2, h, 4, 0xFFFFFFFF);
            }
            if (camera != null && sw > 12) {
                String label = font.plainSubstrByWidth(index + 1 + " " + camera.name, sw - 5);
                if (!label.isEmpty()) {
                    // The label is pinned to the visible left edge, so a segment scrolled partly
                    // off view keeps its name readable.
                    g.text(font, label, Math.max(sx, this.x) + 3, y + (h - 7) / 2, 0xFF0B0F16, false);
                }
            }
        }
        // Transitions ride the cut lane.
        EffectsPanel.renderTransitions(g, this, project, y, h);
        // End handle: drawn only once the end is set explicitly.
        if (!project.cuts.isEmpty() && project.cutsEnd >= 0) {
            int ex = xOf(Math.min(this.duration, project.cutTrackEnd(this.duration)));
            g.fill(ex, y - 1, ex + 1, y + h + 1, 0xFFFF5252);
            Paint.rect(g, ex - 2, y - 1, 5, 3, 1, 0xFFFF5252);
        }
    }

    // --- Camera lane ------------------------------------------------------------------------

    private void cameraKeys(GuiGraphicsExtractor g, ReplayProject project, int y, ReplayProject.CameraKeyframe selected) {
        ReplayProject.Camera camera = project.selected();
        if (camera == null || camera.keyframes.isEmpty()) return;
        int cy = y + heightOf(Lane.CAMERA) / 2;
        int color = PathRenderer.cameraColor(project.cameras.indexOf(camera));
        List<ReplayProject.CameraKeyframe> keys = camera.keyframes;
        if (keys.size() > 1) {
            int a = xOf(keys.get(0).tick);
            int b = xOf(keys.get(keys.size() - 1).tick);
            g.fill(a, cy, b, cy + 1, Theme.withAlpha(color, 102));
        }
        for (ReplayProject.CameraKeyframe key : keys) {
            int kx = xOf(key.tick);
            if (kx < this.x - 5 || kx > this.x + this.w + 5) continue;
            boolean sel = key == selected;
            Paint.icon(g, Icon.KEY, kx - 4, cy - 4, 9, sel ? 0xFFF4F7FB : color);
            if (sel) Paint.icon(g, Icon.KEY, kx - 2.5f, cy - 2.5f, 6, 0xFFFF5252);
        }
    }

    // --- Actor lane --------------------------------------------------------------------------

    private void actorLane(GuiGraphicsExtractor g, Font font, int y, ReplayProject.ActorData actor,
                           ReplayProject.ActorKeyframe selectedKey, ReplayProject.ActorAction selectedAction) {
        if (actor == null) return;
        int h = heightOf(Lane.ACTOR);
        // The far-left sentinel lets the first label always draw; after that, labels closer than
        // 16 px to the last drawn one are skipped.
        int lastLabel = -100000;
        for (ReplayProject.ActorAction action : actor.actions) {
            int ax = xOf(action.tick);
            boolean sel = action == selectedAction;
            int color = sel ? 0xFFFF5252 : 0xFFFFB74D;
            if (action.duration > 0 && action.actionType().kind == ActionType.Kind.STATE) {
                // STATE spans render as a bar from their start to their end.
                int end = xOf(Math.min(this.duration, action.tick + action.duration));
                Paint.rect(g, ax, y + h - 3, Math.max(2, end - ax), 2, 1, Theme.withAlpha(color, 204));
            }
            // An off-view block still draws its duration bar (it can span into the
            // view), but its marker and label are skipped until it's on screen.
            if (ax < this.x - 20 || ax > this.x + this.w + 2) continue;
            g.fill(ax, y + 1, ax + 1, y + h - 1, color);
            if (ax - lastLabel >= 16) {
                g.text(font, action.actionType().shortLabel, ax + 2, y + 2, Theme.withAlpha(color, 230), false);
                lastLabel = ax;
            }
        }
        int cy = y + h / 2;
        for (ReplayProject.ActorKeyframe key : actor.keyframes) {
            int kx = xOf(key.tick);
            if (kx < this.x - 5 || kx > this.x + this.w + 5) continue;
            boolean sel = key == selectedKey;
            Paint.icon(g, Icon.KEY, kx - 4, cy - 4, 9, sel ? 0xFFF4F7FB : 0xFF81C784);
            if (sel) Paint.icon(g, Icon.KEY, kx - 2.5f, cy - 2.5f, 6, 0xFFFF5252);
        }
    }

    // --- Marker lane ----------------------------------------------------------------------------

    private void markers(GuiGraphicsExtractor g, Font font, ReplayProject project, int y) {
        int h = heightOf(Lane.MARKERS);
        // Effect keyframes ride the marker lane.
        EffectsPanel.renderEffectKeys(g, this, project, y, h);
        // Skip a label that would overlap the previous one.
        int lastEnd = Integer.MIN_VALUE;
        for (ReplayProject.Marker marker : project.markers) {
            int mx = xOf(marker.tick);
            // The 60 px slack on the left lets a marker just off view still show its label, which
            // can be up to 70 px wide.
            if (mx < this.x - 60 || mx > this.x + this.w + 2) continue;
            g.fill(mx, y + 1, mx + 1, y + h - 1, 0xFFFFD54F);
            Paint.rect(g, mx + 1, y + 1, 4, 3, 1, 0xFFFFD54F);
            // A label is skipped if it would start inside the previous one, including the previous
            // label's 4 px gap.
            if (mx + 7 > lastEnd) {
                String name = font.plainSubstrByWidth(marker.name, 70);
                g.text(font, name, mx + 7, y + (h - 7) / 2, 0xD9FFE082, false);
                lastEnd = mx + 7 + font.width(name) + 4;
            }
        }
    }

    // --- Scrollbar & playhead ----------------------------------------------------------------------

    private void scrollbar(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        // The bar stays up after fitting until the span easing settles, so it doesn't vanish while
        // the zoom-out is still animating.
        if (!zoomed() && this.span.settled()) return; // nothing to scroll: stay out of the way
        int y = barY();
        boolean hover = this.draggingBar
            || (mouseY >= y - 2 && mouseY <= y + BAR + 2 && mouseX >= this.x && mouseX <= this.x + this.w);
        // A faint track with a translucent thumb, brighter while hovered or dragged.
        Paint.rect(g, this.x, y, this.w, BAR, 2, 0x1AFFFFFF);
        Paint.rect(g, thumbX(), y, thumbW(), BAR, 2, hover ? 0xB3FFFFFF : 0x66FFFFFF);
    }

    private void playHead(GuiGraphicsExtractor g, Font font, int cursor, int ghostTick) {
        int cx = xOf(cursor);
        if (cx >= this.x - 1 && cx <= this.x + this.w + 1) {
            // The playhead starts at the ruler strip, so its handle sits in the tick strip.
            int hy = lanesY() - 1 - RULER_STRIP;
            g.fill(cx, hy, cx + 1, lanesBottom(), 0xFFFFFFFF);
            Paint.rect(g, cx - 3, hy, 7, RULER_STRIP, 2, 0xFFFFFFFF, 0xFFDDE6F0);
        }
        if (ghostTick >= 0) {
            int gx = xOf(ghostTick);
            g.fill(gx, lanesY() - 2, gx + 1, lanesBottom(), 0x99FFFFFF);
            String time = Timeline.formatTicks(ghostTick);
            int tw = font.width(time) + 8;
            // The time tag is centered on the ghost tick but kept between the gutter and the right
            // edge, and it is drawn above the ruler.
            int bx = Math.max(this.x - LABELS, Math.min(this.x + this.w - tw, gx - tw / 2));
            Paint.rect(g, bx, this.top - RULER, tw, 11, 3, 0xF25AB4FF, 0xF22F86E0);
            g.text(font, time, bx + 4, this.top - RULER + 2, Theme.TEXT_ON_ACCENT, false);
        }
    }
}
