/*
 * Runs the replay editor: a top bar, a sliding sidebar of tabbed forms and a transport dock
 * holding the timeline, all laid out again by init each time the widgets are rebuilt. The sidebar
 * tabs come from a static registry that registerTab extends, and the editor mode from config
 * decides which tabs appear. Each tab's builder fills a Form inside a new ScrollArea. Timeline
 * presses go to the ruler, audio lanes and overlays first, then to cut, camera, actor and marker
 * hit tests that select an item and start a drag; releasing sorts, merges cuts and saves. The
 * selected actor, actor keyframe and action, together with the camera panel's selected key and
 * cut, are shared by the sidebar forms, the timeline renderer and the Delete key. Static fields
 * keep the chosen tab, the sidebar's open state and the scroll offsets across the new EditorScreen
 * instances that undo and time edits create.
 */
package com.sytelix.justreplay.gui;

import com.mojang.blaze3d.platform.InputConstants;
import com.sytelix.justreplay.client.JRKeys;
import com.sytelix.justreplay.config.JRConfig;
import com.sytelix.justreplay.editor.ActionType;
import com.sytelix.justreplay.editor.ActorManager;
import com.sytelix.justreplay.editor.ActorPlacement;
import com.sytelix.justreplay.editor.CameraController;
import com.sytelix.justreplay.editor.CameraPath;
import com.sytelix.justreplay.editor.EntityEdits;
import com.sytelix.justreplay.editor.ReplayProject;
import com.sytelix.justreplay.editor.TimeShift;
import com.sytelix.justreplay.editor.fx.TransitionType;
import com.sytelix.justreplay.editor.model.ModelLibrary;
import com.sytelix.justreplay.export.VideoExporter;
import com.sytelix.justreplay.format.ReplayStorage;
import com.sytelix.justreplay.gui.ui.Anim;
import com.sytelix.justreplay.gui.ui.Dropdown;
import com.sytelix.justreplay.gui.ui.Form;
import com.sytelix.justreplay.gui.ui.GlassButton;
import com.sytelix.justreplay.gui.ui.GlassScreen;
import com.sytelix.justreplay.gui.ui.GlassSwitch;
import com.sytelix.justreplay.gui.ui.Icon;
import com.sytelix.justreplay.gui.ui.ListPopup;
import com.sytelix.justreplay.gui.ui.ListRow;
import com.sytelix.justreplay.gui.ui.Paint;
import com.sytelix.justreplay.gui.ui.ScrollArea;
import com.sytelix.justreplay.gui.ui.Segmented;
import com.sytelix.justreplay.gui.ui.Theme;
import com.sytelix.justreplay.mixin.KeyMappingAccessor;
import com.sytelix.justreplay.platform.ClientPlatform;
import com.sytelix.justreplay.replay.Playback;
import com.sytelix.justreplay.replay.ReplaySession;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.util.Util;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.lwjgl.glfw.GLFW;

/** Replay editor: simple or advanced mode over one shared workspace. */
public class EditorScreen extends GlassScreen {
    /** Drag target for the end of the cut track. */
    private static final Object CUT_END = new Object();

    private static Component tc(String key) {
        return Component.translatable(key);
    }

    /**
     * Resolves the key to a plain String at call time, in the current language, for labels that
     * need String concatenation rather than a Component.
     */
    private static String tr(String key) {
        return Component.translatable(key).getString();
    }

    /** One category in the editor sidebar. Addons append theirs via {@link #registerTab}. */
    public record SidebarTab(String id, String translationKey, Icon icon, boolean simple, boolean advanced,
                             BiConsumer<EditorScreen, Form> builder) {
        /**
         * Each tab carries one flag per mode, so a tab with both flags set appears in simple and
         * advanced mode alike.
         */
        boolean shownIn(JRConfig.EditorMode mode) {
            return mode == JRConfig.EditorMode.SIMPLE ? simple : advanced;
        }
    }

    /** Built-in tabs in their base order; {@link #registerTab} inserts more. */
    private static final List<SidebarTab> TABS = new ArrayList<>(List.of(
            new SidebarTab("camera", "justreplay.editor.tab.camera", Icon.CAMERA,
                    true, false, EditorScreen::buildSimpleCamera),
            new SidebarTab("cameras", "justreplay.editor.tab.cameras", Icon.CAMERA,
                    false, true, (s, f) -> s.cameras.build(f)),
            new SidebarTab("characters", "justreplay.editor.tab.characters", Icon.PERSON,
                    true, false, EditorScreen::buildSimpleActors),
            new SidebarTab("actors", "justreplay.editor.tab.actors", Icon.PERSON,
                    false, true, EditorScreen::buildActors),
            new SidebarTab("scene", "justreplay.editor.tab.scene", Icon.FLAG,
                    false, true, EditorScreen::buildScene),
            new SidebarTab("audio", "justreplay.editor.tab.audio", Icon.SPEAKER,
                    false, true, (s, f) -> s.audioPanel.build(f)),
            new SidebarTab("effects", "justreplay.editor.tab.effects", Icon.BOLT,
                    false, true, (s, f) -> s.effectsPanel.build(f)),
            new SidebarTab("export", "justreplay.editor.tab.export", Icon.FILM,
                    true, true, EditorScreen::buildExportTab)));

    /** The mode's tab, remembered per mode; falls back when an addon removed the tab. */
    private static final Map<JRConfig.EditorMode, String> TAB = new EnumMap<>(JRConfig.EditorMode.class);
    /**
     * Id of the tab shown before the last sidebar build; initSidebar hands it to the tab strip's
     * slideFrom and then overwrites it. setMode clears it, so the first sidebar in a new mode has
     * no previous tab to slide from.
     */
    private static String previousTab;
    /**
     * Static so the open or closed state survives the fresh EditorScreen instances built after
     * undo, redo and time inserts.
     */
    private static boolean sidebarOpen = true;
    /**
     * Scroll offset per "MODE:tabId" key, written on every placeSidebar call and read back in
     * initSidebar, so a rebuild lands the form at the same scroll position.
     */
    private static final Map<String, Float> TAB_SCROLL = new java.util.HashMap<>();

    static {
        // Insertion order matters because each call places its tab before an existing id. Starting
        // from the built-in list: overlays goes before export, world before overlays, entities
        // before export, which ends as ..., effects, world, overlays, entities, export.
        registerTab(new SidebarTab("overlays", "justreplay.editor.tab.overlays", Icon.SCENE,
                true, true, (s, f) -> s.overlaysPanel.build(f)), "export");
        // The world panel's second argument is true only in advanced mode.
        registerTab(new SidebarTab("world", "justreplay.editor.tab.world", Icon.CLOCK,
                true, true, (s, f) -> s.worldPanel.build(f, !simple())), "overlays");
        registerTab(new SidebarTab("entities", "justreplay.editor.tab.entities", Icon.PERSON,
                true, true, (s, f) -> s.entitiesPanel.build(f)), "export");
    }

    private final ReplaySession session;
    private final CameraPanel cameras;

    /**
     * Actor edited by the characters or actors tab; its keyframes and actions are the ones drawn
     * and hit-tested in the ACTOR timeline lane. Set by row clicks, world picking, adding,
     * duplicating and placement, and cleared by deleteActor.
     */
    private ReplayProject.ActorData selectedActor;
    /**
     * Selected keyframe of selectedActor; Delete removes it, and timeline dragging moves it.
     * Cleared whenever a camera key, cut or action becomes the selection.
     */
    private ReplayProject.ActorKeyframe selectedActorKey;
    /**
     * Selected action of selectedActor, highlighted in the action rows and removable with Delete
     * or the delete-action button.
     */
    private ReplayProject.ActorAction selectedAction;
    /**
     * Action type picked in the advanced dropdown; addAction uses it for the next action it
     * creates.
     */
    private ActionType actionType = ActionType.WAVE;
    /** Tells the next rebuild to center the selected row once. */
    private boolean revealSelection;
    /** -1 when unknown; the sidebar then leaves the scroll alone. */
    private int selectedRowTop = -1;

    /** Result of the last editor action, shown in the sidebar. */
    private Component status;
    /**
     * Color for status; it is captured when the form is built, which works because setStatus
     * rebuilds the widgets whenever the editor is the active screen.
     */
    private int statusColor = Theme.TEXT_MUTED;

    /**
     * The constructor wires the audio lanes and overlays panel into this timeline so it can draw
     * those lanes.
     */
    private final EditorTimeline timeline = new EditorTimeline();
    private final AudioLanes audioLanes;
    private final AudioPanel audioPanel;
    private final EffectsPanel effectsPanel;
    private final WorldPanel worldPanel;
    private final EntitiesPanel entitiesPanel;
    private final OverlaysPanel overlaysPanel;
    /**
     * True while a left press that hit no timeline item is held; the playhead only moves on
     * release, and meanwhile ghostTick follows the mouse.
     */
    private boolean scrubbing;
    /**
     * Tick shown as the scrub preview; -1 when no scrub is running.
     */
    private int ghostTick = -1;
    /**
     * Item under a timeline drag: a camera keyframe, actor keyframe, cut, actor action, or the
     * CUT_END sentinel for the end of the cut track.
     */
    private Object dragging;
    /** Whether the press moved; a still press does not rebuild the sidebar. */
    private boolean dragMoved;
    /**
     * Mouse x at the press; the drag only starts moving the item once the mouse gets 3 px away
     * from it.
     */
    private double pressX;
    /**
     * Distance from the press to the item's marker, subtracted while dragging so the item keeps
     * its offset under the cursor instead of snapping its tick to the mouse.
     */
    private double grabOffset;
    /**
     * Starts at the static open state, so a rebuilt screen shows the sidebar where it was without
     * animating.
     */
    private final Anim.Value sidebar = new Anim.Value(sidebarOpen ? 1 : 0, Theme.NORMAL);
    /** Start of the slide-in after a tab change. */
    private long tabChangedAt;
    /**
     * Layout bounds in screen pixels computed in init: sidebar width, sidebar top and bottom, and
     * the top of the transport dock.
     */
    private int sideW, sideTop, sideBottom, dockTop;
    /**
     * nameRight is the right edge the top-bar project name may use; timeX is where the time text
     * is drawn; rowH is the transport row height.
     */
    private int nameRight, timeX, rowH;
    private int bigH = 18;
    /**
     * Set when the screen is under 300 px tall; shrinks rows, gaps and buttons, and moves some
     * help paragraphs below their buttons.
     */
    private boolean compact;
    private Segmented<String> tabs;
    private ScrollArea side;
    private Dropdown<Float> speed;

    /**
     * Whether the keyboard help card is shown; while true, clicks, Escape and F1 close it, and the
     * wheel scrolls it.
     */
    private boolean helpOpen;
    private long helpAt;
    private List<String[]> help = List.of();
    /**
     * Scroll offset of the help card in pixels, clamped between 0 and helpMax.
     */
    private final Anim.Value helpScroll = new Anim.Value(0, 18);
    /**
     * Largest help scroll offset, recomputed on every renderHelp from the content and card
     * heights.
     */
    private int helpMax;
    /** Wrapped help rows, cleared when the column width changes. */
    private final Map<String[], List<FormattedCharSequence>> helpLines = new java.util.IdentityHashMap<>();
    /**
     * Column width the cached wrapped lines belong to; -1 forces a fresh cache on the first
     * render.
     */
    private int helpLinesW = -1;

    /**
     * Last seen modification time of project.json in milliseconds. Long.MIN_VALUE means not read
     * yet, so init reads it once per instance; -1 means the file could not be read, and the top
     * bar then shows the unsaved label.
     */
    private long savedMtime = Long.MIN_VALUE;
    /**
     * When the saved indicator last started its flash; set by the save button and whenever the
     * polled modification time changes.
     */
    private long savedFlashAt;
    /**
     * Tick counter; the project file's modification time is polled every tenth tick.
     */
    private int saveCheck;
    /**
     * Cursor value timeText was built for, so the time string is formatted only when the cursor
     * moves.
     */
    private int shownCursor = -1;
    private String timeText = "";

    /**
     * Builds one panel per sidebar section around the shared session. audioLanes is created before
     * audioPanel because the panel receives it, and the timeline receives the audio lanes and the
     * overlays panel to draw their lanes.
     */
    public EditorScreen(ReplaySession session) {
        super(Component.translatable("justreplay.editor.title"));
        this.session = session;
        cameras = new CameraPanel(this, session);
        audioLanes = new AudioLanes(this, session);
        audioPanel = new AudioPanel(this, session, audioLanes);
        timeline.audio = audioLanes;
        effectsPanel = new EffectsPanel(this, session);
        worldPanel = new WorldPanel(this, session);
        entitiesPanel = new EntitiesPanel(this, session);
        overlaysPanel = new OverlaysPanel(this, session);
        timeline.overlays = overlaysPanel;
        blurBackground = false;
    }

    /** The running session. */
    public ReplaySession session() {
        return session;
    }

    // ---- Modes ----

    public static JRConfig.EditorMode mode() {
        // Read from config on every call, so the new mode applies as soon as setMode stores it.
        return JRConfig.EDITOR_MODE.get();
    }

    private static boolean simple() {
        return mode() == JRConfig.EditorMode.SIMPLE;
    }

    // ---- Layout ----

    private int dockGap() {
        // Gap between the transport row and the timeline: 4 px when compact, otherwise 6.
        return compact ? 4 : 6;
    }

    private int dockHeight() {
        // Dock height is the top pad, the transport row, the gap, the timeline and a bottom pad.
        // Advanced and not compact: 4 + 15 + 6 + timeline height + 4.
        return 4 + rowH + dockGap() + timeline.height() + (compact ? 3 : 4);
    }

    @Override
    protected void init() {
        boolean simple = simple();
        compact = height < 300;
        // Simple mode gets taller transport rows (16 compact, else 20); advanced keeps 15.
        rowH = simple ? (compact ? 16 : 20) : 15;
        bigH = compact ? 16 : 18;
        timeline.lanes(simple ? EditorTimeline.SIMPLE_LANES : EditorTimeline.ALL_LANES);
        timeline.compact(compact);
        // Lowers the number of visible audio tracks one at a time, recomputing dockHeight each
        // pass, until at least 110 px remain between the 26 px top band and the dock or only one
        // track is left.
        int tracks = 4;
        audioLanes.maxVisible(tracks);
        while (tracks > 1 && height - dockHeight() - 4 - 4 - 26 < 110) {
            audioLanes.maxVisible(--tracks);
        }
        // Sidebar width is 40 % of the screen, clamped between min(160, width - 16) and 240
        // (simple) or 220 (advanced). Width 400 gives 160; width 800 gives 320, clamped to 220 in
        // advanced mode.
        int wide = width * 40 / 100;
        sideW = Mth.clamp(wide, Math.min(160, width - 16), simple ? 240 : 220);
        dockTop = height - 4 - dockHeight();
        sideTop = 26;
        sideBottom = dockTop - 4;
        initTopBar();
        initTransport();
        // The timeline starts at x 24, just under the transport row, and spans width - 32 px.
        timeline.layout(24, dockTop + 4 + rowH + dockGap(),
                width - 16 - 14 - 2);
        initSidebar();
        // Only the first init of this instance reads the file time; later rebuilds keep the value
        // the tick poll maintains.
        if (savedMtime == Long.MIN_VALUE) savedMtime = projectTime();
    }

    private void initTopBar() {
        // Lays buttons out right to left from the close button, so rx ends at the left edge of the
        // mode control and bounds the project name.
        int y = 6;
        addRenderableWidget(new GlassButton(8, y, 16, 14, Component.empty(),
                b -> toggleSidebar()).icon(Icon.SIDEBAR).style(GlassButton.Style.GHOST)
                .selected(() -> sidebarOpen).tip(tc("justreplay.editor.sidebar.tip")));

        // Both mode segments get the width of the wider label, so the control is twice that plus
        // 22 px of padding.
        int modeW = Math.max(font.width(tc("justreplay.editor.mode.simple")),
                font.width(tc("justreplay.editor.mode.advanced"))) * 2 + 22;
        int exportFull = font.width(tc("justreplay.editor.export")) + 24;
        int exportW = exportFull;
        /* Reserve the name slice (min 112 px) so the mode control never overlaps it. */
        int fixed = 89 + modeW + 6;
        // If the room left after the fixed controls and the full export button is under 112 px,
        // the export button shrinks to a 20 px icon. For example width 300, modeW 100 and
        // exportFull 60 leave 300 - 195 - 60 = 45, so the icon form is used.
        if (width - fixed - exportFull < 112) exportW = 20;

        int rx = width - 8 - 16;
        addRenderableWidget(new GlassButton(rx, y, 16, 14, Component.empty(),
                b -> onClose()).icon(Icon.CLOSE).style(GlassButton.Style.GHOST)
                .tip(tc("justreplay.editor.close.tip")));
        rx -= 4 + exportW;
        addRenderableWidget(new GlassButton(rx, y, exportW, 14,
                tc("justreplay.editor.export"),
                b -> {
                    // Simple mode exports right away with the configured settings; advanced mode
                    // opens the export screen.
                    if (simple()) oneClickExport();
                    else openExport();
                }).icon(Icon.EXPORT)
                .style(GlassButton.Style.PRIMARY).tip(tc(simple()
                        ? "justreplay.editor.simple.export.tip" : "justreplay.editor.export.tip")));
        rx -= 19;
        addRenderableWidget(new GlassButton(rx, y, 16, 14, Component.empty(),
                b -> {
                    session.saveProject();
                    // Restarts the saved indicator's flash straight away rather than waiting for
                    // the next file-time poll.
                    savedFlashAt = Anim.now();
                }).icon(Icon.SAVE).style(GlassButton.Style.GHOST)
                .tip(tc("justreplay.editor.save.tip")));
        rx -= 18;
        addRenderableWidget(new GlassButton(rx, y, 16, 14, Component.empty(),
                b -> openSettings()).icon(Icon.GEAR)
                .style(GlassButton.Style.GHOST).tip(tc("justreplay.editor.settings.tip")));
        rx -= 18;
        addRenderableWidget(new GlassButton(rx, y, 16, 14, Component.empty(),
                b -> toggleHelp()).icon(Icon.HELP).style(GlassButton.Style.GHOST)
                .selected(() -> helpOpen).tip(tc("justreplay.editor.help.tip")));
        rx -= 6 + modeW;
        Segmented<JRConfig.EditorMode> modes = addRenderableWidget(new Segmented<>(
                List.of(JRConfig.EditorMode.SIMPLE, JRConfig.EditorMode.ADVANCED), mode(),
                m -> tc("justreplay.editor.mode." + m.name().toLowerCase(java.util.Locale.ROOT)),
                null, this::setMode).tip(tc("justreplay.editor.mode.tip")));
        modes.setRectangle(modeW, 14, rx, y);
        // The project name in renderTopBar may use the space up to 6 px left of the mode control.
        nameRight = rx - 6;
    }

    private void setMode(JRConfig.EditorMode mode) {
        // Picking the mode that is already active does nothing, so no save or rebuild happens.
        if (mode == mode()) return;
        JRConfig.EDITOR_MODE.set(mode);
        // The new mode is saved in config before the rebuild, since init and every tab lookup read
        // it back through mode().
        JRConfig.SPEC.save();
        previousTab = null;
        tabChangedAt = Anim.now();
        status = null;
        rebuildWidgets();
    }

    private void initTransport() {
        // Fits the transport row to the screen width by dropping optional controls until the row
        // fits, then creates the buttons left to right.
        boolean simple = simple();
        Playback playback = session.playback();
        int y = dockTop + 4;
        int h = rowH;
        int btn = simple ? (compact ? 18 : 20) : 16;
        int play = simple ? (compact ? 26 : 32) : 24;
        int speedW = simple && !compact ? 40 : 36;
        int gap = compact ? 5 : 8;
        String total = Timeline.formatTicks(playback.duration());
        // Room for the time text is measured on "total / total", the text shown once the cursor
        // reaches the end.
        int timeW = font.width(total + " / " + total);
        Component point = tc("justreplay.editor.simple.point");
        Component marker = tc("justreplay.editor.simple.marker");
        int pointW = font.width(point) + 26;
        int markerW = font.width(marker) + 26;
        /* Shed in order: the marker label, the zoom buttons, the point label, then both jumps. */
        boolean skips = true;
        boolean allZoom = true;
        // Only simple mode starts with labeled point and marker buttons; advanced mode has no
        // label tier to shed and starts at 0.
        int labels = simple ? 2 : 0; // tiers: 0 icons, 1 point label, 2 both labels
        while (true) {
            // Width of the seek buttons: skip-to-start only while skips is kept, back, play,
            // forward, and skip-to-end only in advanced mode; each step includes its 2 px gap.
            int step = (skips ? btn + 2 : 0) + (btn + 2) + (play + 2) + (btn + 2) // start, back, play, forward
                    + (skips && !simple ? btn + 2 : 0); // end
            // Action buttons: both labeled; labeled point plus icon marker; or icons only, two in
            // simple mode (point, marker) and three in advanced mode (key, marker, cut) with 2 px
            // gaps.
            int actions = labels == 2 ? pointW + 3 + markerW
                    : labels == 1 ? pointW + 3 + btn
                    : simple ? btn * 2 + 2 : btn * 3 + 2 * 2;
            int need = 8 + step + 4 + timeW + 6 + speedW + gap + actions;
            // The zoom cluster takes 52 px with three buttons (16 + 18 + 18) and 16 px with only
            // the fit button.
            int left = width - 8 - (allZoom ? 52 : 16);
            if (need + 4 <= left) break;
            if (labels == 2) {
                labels = 1; // the marker button falls back to its icon
                continue;
            }
            if (allZoom) {
                allZoom = false;
                continue;
            }
            if (labels == 1) {
                labels = 0;
                continue;
            }
            if (skips) {
                skips = false;
                continue;
            }
            // Nothing left to drop, so the loop accepts a row that may still be too wide.
            break;
        }
        int x = 8;
        // Back and forward tooltips carry the configured step in seconds.
        Component step = Component.literal(Integer.toString(stepSeconds()));
        if (skips) {
            x = transport(x, y, btn, h, Icon.SKIP_START, tc("justreplay.editor.start.tip"),
                    () -> playback.seek(0));
        }
        x = transport(x, y, btn, h, Icon.REWIND,
                Component.translatable("justreplay.editor.back.tip", step),
                () -> seekRelative(-stepTicks()));
        // The icon supplier is evaluated at draw time, so the play button follows the paused state
        // without a rebuild.
        addRenderableWidget(new GlassButton(x, y, play, h, Component.empty(), b -> togglePlay())
                .icon(() -> playback.isPaused() ? Icon.PLAY : Icon.PAUSE)
                .style(GlassButton.Style.PRIMARY).tip(tc("justreplay.editor.play.tip")));
        x += play + 2;
        x = transport(x, y, btn, h, Icon.FORWARD,
                Component.translatable("justreplay.editor.forward.tip", step),
                () -> seekRelative(stepTicks()));
        if (skips && !simple) {
            x = transport(x, y, btn, h, Icon.SKIP_END, tc("justreplay.editor.end.tip"),
                    () -> playback.seek(playback.duration()));
        }
        // The time text has no widget; renderOverlay draws it at timeX inside the width reserved
        // here.
        timeX = x + 4;
        x = timeX + timeW + 6;
        x = speedDropdown(x, y, speedW, h);
        x += gap;
        if (simple) {
            if (labels >= 1) {
                addRenderableWidget(new GlassButton(x, y, pointW, h, point,
                        b -> addSimplePoint()).icon(Icon.KEY)
                        .tip(tc("justreplay.editor.simple.point.tip")));
                x += pointW + 3;
            } else {
                // Without a label the shortcut is appended to the tooltip, matching the K handling
                // in keyPressed.
                x = transport(x, y, btn, h, Icon.KEY, point.copy().append(" (K)"),
                        this::addSimplePoint);
            }
            if (labels == 2) {
                addRenderableWidget(new GlassButton(x, y, markerW, h, marker, b -> addMarker())
                        .icon(Icon.FLAG).tip(tc("justreplay.editor.marker.tip")));
            } else {
                transport(x, y, btn, h, Icon.FLAG, tc("justreplay.editor.marker.tip"),
                        this::addMarker);
            }
        } else {
            x = transport(x, y, btn, h, Icon.KEY, tc("justreplay.editor.key.tip"),
                    cameras::addKeyframe);
            x = transport(x, y, btn, h, Icon.FLAG, tc("justreplay.editor.marker.tip"),
                    this::addMarker);
            transport(x, y, btn, h, Icon.CUT, tc("justreplay.editor.cut.add.tip"),
                    cameras::cutHere);
        }
        // Zoom buttons sit at the right end of the same row, independent of x.
        zoomButtons(y, h, allZoom);
    }

    /** Speed picker in the transport row. */
    private int speedDropdown(int x, int y, int w, int h) {
        // Copies the playback speed table into a boxed list for the dropdown and returns the
        // dropdown's right edge for the next control.
        Playback playback = session.playback();
        List<Float> speeds = new ArrayList<>();
        for (float s : Playback.SPEEDS) speeds.add(s);
        speed = addRenderableWidget(new Dropdown<>(this, Component.empty(), speeds,
                playback.speed(), v -> Component.literal("x" + ReplayHud.trim(v)),
                this::setSpeed));
        speed.setRectangle(w, h, x, y);
        speed.tip(tc("justreplay.editor.speed.tip"));
        return x + w;
    }

    private void zoomButtons(int y, int h, boolean all) {
        // Buttons run right to left from width - 24: zoom in, fit, zoom out. The plus button
        // passes a factor below 1 and the minus button a factor above 1, both about the timeline's
        // horizontal center.
        int rx = width - 8 - 16;
        if (!all) {
            transport(rx, y, 16, h, Icon.FIT, tc("justreplay.editor.zoom_fit.tip"), timeline::fit);
            return;
        }
        transport(rx, y, 16, h, Icon.PLUS, tc("justreplay.editor.zoom_in.tip"),
                () -> timeline.zoom(0.5, timeline.x + timeline.w / 2.0));
        rx -= 18;
        transport(rx, y, 16, h, Icon.FIT, tc("justreplay.editor.zoom_fit.tip"), timeline::fit);
        rx -= 18;
        transport(rx, y, 16, h, Icon.MINUS, tc("justreplay.editor.zoom_out.tip"),
                () -> timeline.zoom(2.0, timeline.x + timeline.w / 2.0));
    }

    private int transport(int x, int y, int w, int h, Icon icon, Component tip, Runnable action) {
        // Adds one icon button that runs the action and returns the x for the next button, 2 px
        // past this one.
        addRenderableWidget(new GlassButton(x, y, w, h, Component.empty(), b -> action.run())
                .icon(icon).tip(tip));
        return x + w + 2;
    }

    // ---- Tabs ----

    /** Plugin surface: add a category to the sidebar, placed before the given tab. */
    public static void registerTab(SidebarTab tab, String beforeId) {
        // An existing tab with the same id is removed first, so registering again replaces it. The
        // insert index is found after that removal and defaults to the end, so an unknown
        // beforeId, or one equal to the tab's own id, appends the tab.
        TABS.removeIf(t -> t.id().equals(tab.id()));
        int index = TABS.size();
        for (int i = 0; i < TABS.size(); i++) {
            if (TABS.get(i).id().equals(beforeId)) {
                index = i;
                break;
            }
        }
        TABS.add(index, tab);
    }

    private static List<SidebarTab> visibleTabs() {
        // Keeps registry order and filters by the flag for the current mode.
        List<SidebarTab> list = new ArrayList<>();
        JRConfig.EditorMode mode = mode();
        for (SidebarTab tab : TABS) {
            if (tab.shownIn(mode)) list.add(tab);
        }
        return list;
    }

    private static SidebarTab currentTab() {
        // Uses the tab remembered for this mode when it is still visible, otherwise the first
        // visible tab. At least one tab must show in the mode; the built-in export tab shows in
        // both.
        List<SidebarTab> list = visibleTabs();
        String id = TAB.get(mode());
        for (SidebarTab tab : list) {
            if (tab.id().equals(id)) return tab;
        }
        return list.get(0);
    }

    private static boolean isTab(String id) {
        return currentTab().id().equals(id);
    }

    /** Where the selected character lives: its own tab in simple mode, the full editor otherwise. */
    private static String actorTab() {
        // Simple mode keeps actors under "characters" and advanced under "actors"; picking and
        // placement switch to whichever applies.
        return simple() ? "characters" : "actors";
    }

    private void initSidebar() {
        // Every rebuild creates a new tab strip, ScrollArea and Form, and runs the current tab's
        // builder into that form.
        int contentW = sideW - 10;
        List<SidebarTab> list = visibleTabs();
        SidebarTab current = currentTab();
        List<String> ids = new ArrayList<>();
        Map<String, SidebarTab> byId = new java.util.HashMap<>();
        for (SidebarTab tab : list) {
            ids.add(tab.id());
            byId.put(tab.id(), tab);
        }
        tabs = addRenderableWidget(new Segmented<>(ids, current.id(),
                id -> tc(byId.get(id).translationKey()), id -> byId.get(id).icon(), this::selectTab));
        // The strip animates from the tab shown before; previousTab is then updated so the next
        // rebuild slides from this one.
        tabs.slideFrom(previousTab);
        previousTab = current.id();
        tabs.setWidth(contentW);
        tabs.setHeight(simple() ? (compact ? 18 : 24) : 14);
        // The form area starts below the tab strip with 9 px of spacing and runs down to 4 px
        // above sideBottom.
        int areaTop = sideTop + 9 + tabs.getHeight();
        side = new ScrollArea(this, 0, areaTop, contentW + 2, sideBottom - areaTop - 4);
        Form form = new Form(side, contentW - 5);
        current.builder().accept(this, form);
        form.end();
        // Restores the saved scroll before placeSidebar runs, since placeSidebar overwrites the
        // same key with the new area's scroll target.
        side.setScroll(TAB_SCROLL.getOrDefault(mode() + ":" + current.id(), 0f), true);
        // Centers the selected actor's row only once after a selection made outside the list, and
        // only on the actor tab and when actorRows recorded the row's top.
        if (revealSelection && current.id().equals(actorTab()) && selectedRowTop >= 0) {
            side.reveal(selectedRowTop, selectedRowTop + 14);
        }
        revealSelection = false;
        placeSidebar();
    }

    /** Ids of the tabs visible in the current mode. */
    public static List<String> tabIds() {
        // Read from the static registry and the current mode, so no editor instance is needed.
        return visibleTabs().stream().map(SidebarTab::id).toList();
    }

    /** Test-only: select a sidebar tab by id. */
    public void showTabForTest(String id) {
        selectTab(id);
    }

    /** Opens the overlay editor on one of the user's overlays. */
    public void openOverlay(String id) {
        // The overlays panel's selection is set before the tab opens, so the tab's builder sees it
        // during the rebuild.
        OverlaysPanel.select(id);
        openTab("overlays");
    }

    /** Opens the sidebar on one tab. */
    public void openTab(String id) {
        sidebarOpen = true;
        // If the tab is already current, the widgets are still rebuilt so the form shows the new
        // selection.
        if (isTab(id)) rebuildWidgets();
        else selectTab(id);
    }

    /** Test-only: open or close the keyboard-help card. */
    public void setHelpForTest(boolean open) {
        // Toggles only when the state differs, so the help rows and scroll reset only on a real
        // open.
        if (open != helpOpen) toggleHelp();
    }

    private void selectTab(String id) {
        // Records the tab being left for the strip's slide, remembers the new one per mode, starts
        // the content slide and clears the status line.
        previousTab = currentTab().id();
        TAB.put(mode(), id);
        tabChangedAt = Anim.now();
        status = null;
        rebuildWidgets();
    }

    private void toggleSidebar() {
        // Flips only the flag; placeSidebar animates toward it on each frame.
        sidebarOpen = !sidebarOpen;
    }

    private void placeSidebar() {
        // Called from initSidebar and on every renderPanels. At full open the sidebar sits at x 4;
        // fully closed it moves sideW + 8 px left, off screen. With sideW 200 the closed x is
        // -204.
        float open = sidebar.to(sidebarOpen ? 1.0f : 0.0f);
        int sx = Math.round(4 - (1.0f - open) * (sideW + 8));
        // After a tab change the form starts 10 px to the right and eases back to 0 over 240 ms.
        float shift = (1.0f - Anim.easeOutCubic(Anim.progress(tabChangedAt, 240))) * 10f;
        tabs.setX(sx + 5);
        tabs.setY(sideTop + 5);
        // The tab strip is hidden once the sidebar is nearly closed, so it takes no clicks off
        // screen.
        tabs.visible = open > 0.02f;
        side.x = sx + 5 + Math.round(shift);
        side.y = sideTop + 9 + tabs.getHeight();
        // Saves the scroll on every frame, so the value is current whenever the next rebuild reads
        // it.
        TAB_SCROLL.put(mode() + ":" + currentTab().id(), side.scrollTarget());
    }

    private int sidebarX() {
        // Current animated left edge of the sidebar, using the same formula as placeSidebar
        // without moving the animation target.
        return Math.round(4 - (1.0f - sidebar.get()) * (sideW + 8));
    }

    // ---- Shared widget builders of the form sidebar ----

    private GlassButton big(Component label, Icon icon, Component tip, Button.OnPress action) {
        // Sidebar button with the height shared by bigPair rows (16 compact, else 18).
        GlassButton b = new GlassButton(label, action).icon(icon).tip(tip);
        b.setHeight(bigH);
        return b;
    }

    private void bigPair(Form f, GlassButton left, GlassButton right) {
        // Puts the two buttons in half-width columns, then advances the form by the big button
        // height.
        f.put(left, 0, 2);
        f.put(right, 1, 2);
        f.next(bigH);
    }

    private void setStatus(Component text, int color) {
        status = text;
        statusColor = color;
        // The status text is stored either way. A rebuild happens only while this editor is the
        // screen; otherwise the next init shows it, as when a dialog returns here.
        if (minecraft != null && minecraft.screen == this) rebuildWidgets();
    }

    // ---- Simple mode: "Camera" tab ----

    /** The selected path camera, else the first path camera; null when there is none. */
    private ReplayProject.Camera pathCamera() {
        // Prefers the selected camera if it follows a path, then the first path camera in list
        // order.
        ReplayProject project = session.project();
        ReplayProject.Camera selected = project.selected();
        if (selected != null && selected.isPath()) return selected;
        for (ReplayProject.Camera camera : project.cameras) {
            if (camera.isPath()) return camera;
        }
        return null;
    }

    /** The path camera the simple tab edits, created and selected if needed. */
    private ReplayProject.Camera usePathCamera() {
        ReplayProject project = session.project();
        ReplayProject.Camera camera = pathCamera();
        if (camera == null) {
            // With no path camera yet, a new "PATH" camera is created under the project's next
            // camera name.
            camera = new ReplayProject.Camera(project.nextCameraName(), "PATH");
            project.cameras.add(camera);
        }
        if (camera != project.selected()) {
            project.select(camera);
            // The camera panel's selected key belonged to the previous camera, so it is cleared.
            cameras.selectedKey = null;
        }
        return camera;
    }

    /** Adds a camera point at the replay cursor and reports the point count. */
    private void addSimplePoint() {
        // A path camera is made current first, so the camera panel's add-keyframe step has a path
        // camera to work on.
        usePathCamera();
        cameras.addKeyframe();
        ReplayProject.Camera camera = pathCamera();
        int count = camera == null ? 0 : camera.keyframes.size();
        // The first point gets a hint message; after that the count is reported, e.g. the third
        // point reads as added with 3.
        setStatus(count < 2 ? tc("justreplay.editor.simple.point.first")
                : Component.translatable("justreplay.editor.simple.point.added", count),
                Theme.SUCCESS);
    }

    private void buildSimpleCamera(Form f) {
        // The camera may be null; each control that changes a setting calls usePathCamera, so a
        // path camera is created only when the user changes something.
        ReplayProject.Camera camera = pathCamera();
        f.header(tc("justreplay.editor.simple.camera"), Icon.CAMERA);
        // In compact layouts the help paragraph is moved below the add-point button instead.
        if (!compact) {
            f.paragraph(tc("justreplay.editor.simple.camera.help"), Theme.TEXT_MUTED);
        }

        f.full(big(tc("justreplay.editor.simple.point"), Icon.KEY,
                tc("justreplay.editor.simple.point.tip"), b -> addSimplePoint())
                .style(GlassButton.Style.PRIMARY));
        f.text(() -> status, statusColor);
        if (compact) {
            f.paragraph(tc("justreplay.editor.simple.camera.help"), Theme.TEXT_MUTED);
        }

        f.full(new GlassSwitch(tc("justreplay.editor.simple.play_path"),
                session::isCameraPathActive, () -> session.setCameraPath(!session.isCameraPathActive()))
                .icon(Icon.EYE).tip(tc("justreplay.editor.simple.play_path.tip")));
        f.full(new GlassSwitch(tc("justreplay.editor.simple.show_path"),
                () -> session.project().showPath, () -> {
            session.project().showPath = !session.project().showPath;
            session.saveProject();
        }).icon(Icon.PATH).tip(tc("justreplay.editor.simple.show_path.tip")));

        f.header(tc("justreplay.editor.simple.motion"), Icon.ROTATE);
        f.caption(tc("justreplay.editor.simple.smoothness"), 0, 1);
        f.next(9);
        // With no path camera the smoothness control shows CATMULL_ROM.
        String curve = camera == null ? CameraPath.Curve.CATMULL_ROM.name() : camera.curve;
        f.full(new Segmented<>(List.of(CameraPath.Curve.CATMULL_ROM.name(),
                CameraPath.Curve.BEZIER.name()), curve,
                v -> tc(v.equals(CameraPath.Curve.BEZIER.name())
                        ? "justreplay.editor.simple.smooth.bezier"
                        : "justreplay.editor.simple.smooth.curve"),
                null, v -> {
            usePathCamera().curve = v;
            session.saveProject();
        }).tip(tc("justreplay.editor.simple.smoothness.tip")));
        // With no camera the switch reads as on. Toggling moves CONSTANT_SPEED to KEYFRAMES and
        // any other timing value to CONSTANT_SPEED.
        f.full(new GlassSwitch(tc("justreplay.editor.simple.constant"), () -> {
            ReplayProject.Camera c = pathCamera();
            return c == null || CameraPath.Timing.CONSTANT_SPEED.name().equals(c.timing);
        }, () -> {
            ReplayProject.Camera c = usePathCamera();
            c.timing = CameraPath.Timing.CONSTANT_SPEED.name().equals(c.timing)
                    ? CameraPath.Timing.KEYFRAMES.name() : CameraPath.Timing.CONSTANT_SPEED.name();
            session.saveProject();
        }).icon(Icon.CLOCK).tip(tc("justreplay.editor.simple.constant.tip")));

        f.header(tc("justreplay.editor.simple.points"), Icon.KEY);
        if (camera == null || camera.keyframes.isEmpty()) {
            f.paragraph(tc("justreplay.editor.simple.points.none"), Theme.TEXT_MUTED);
        } else {
            // Rows are numbered from 1 in list order; clicking one selects the key and asks the
            // camera panel to go to it.
            for (int i = 0; i < camera.keyframes.size(); i++) {
                ReplayProject.CameraKeyframe key = camera.keyframes.get(i);
                f.full(new ListRow(Component.translatable(
                        "justreplay.editor.simple.point.row", i + 1),
                        b -> {
                            cameras.selectedKey = key;
                            cameras.gotoSelected();
                        }).detail(Timeline.formatTicks(key.tick)).icon(Icon.KEY)
                        .selected(() -> cameras.selectedKey == key)
                        .action(() -> Icon.TRASH,
                                tc("justreplay.editor.simple.point.delete"), () -> {
                            // Deleting a point also clears the camera panel's selection if it
                            // pointed at that key, then rebuilds to drop the row.
                            camera.keyframes.remove(key);
                            if (cameras.selectedKey == key) cameras.selectedKey = null;
                            session.saveProject();
                            rebuildWidgets();
                        }).tip(tc("justreplay.editor.simple.point.row.tip")));
            }
            // Clearing every point asks first; the confirm dialog returns to this screen
            // afterwards, and that reopening shows the emptied list.
            f.full(new GlassButton(tc("justreplay.editor.simple.points.clear"),
                    b -> confirm(tc("justreplay.editor.clearpath.confirm"), () -> {
                        camera.keyframes.clear();
                        cameras.selectedKey = null;
                        session.saveProject();
                    })).icon(Icon.TRASH).style(GlassButton.Style.DANGER));
        }

        // Simple mode edits one path camera only, so a warning appears when the project has
        // several cameras or more than one cut.
        if (session.project().cuts.size() > 1 || session.project().cameras.size() > 1) {
            f.space(2);
            f.paragraph(tc("justreplay.editor.simple.more_cameras"), Theme.WARNING);
        }
        buildMarkers(f);
    }

    // ---- Simple mode: "Characters" tab ----

    private void buildSimpleActors(Form f) {
        // Add buttons and the actor list always show; the editing controls appear only once an
        // actor is selected.
        f.header(tc("justreplay.editor.simple.characters"), Icon.PERSON);
        f.caption(tc("justreplay.editor.simple.add"), 0, 1);
        f.next(9);
        GlassButton player = big(tc("justreplay.editor.simple.add.player"), Icon.PERSON,
                tc("justreplay.editor.simple.add.player.tip"), b -> addPlayerActor());
        GlassButton mob = big(tc("justreplay.editor.simple.add.mob"), Icon.PUZZLE,
                tc("justreplay.editor.simple.add.mob.tip"), this::pickMob);
        bigPair(f, player, mob);

        actorRows(f);
        if (selectedActor == null) {
            if (!session.project().actors.isEmpty()) {
                f.paragraph(tc("justreplay.editor.simple.select"), Theme.TEXT_MUTED);
            }
            return;
        }
        // Captures the selected actor so the buttons keep working on it even if the selection
        // changes before a click.
        ReplayProject.ActorData actor = selectedActor;
        f.header(Component.literal(displayName(actor)), Icon.EDIT);
        f.text(() -> status, statusColor);

        f.caption(tc("justreplay.editor.simple.where"), 0, 1);
        f.next(9);
        f.full(big(tc("justreplay.editor.simple.place"), Icon.PIN,
                tc("justreplay.editor.simple.place.tip"),
                b -> PlacementTool.start(this, session, actor, ActorPlacement.Kind.PLACE, false))
                .style(GlassButton.Style.PRIMARY));
        bigPair(f,
                big(tc("justreplay.editor.simple.crosshair"), Icon.TARGET,
                        tc("justreplay.editor.simple.crosshair.tip"), b -> moveToCrosshair(actor)),
                big(tc("justreplay.editor.simple.face"), Icon.CAMERA,
                        tc("justreplay.editor.simple.face.tip"), b -> faceCamera(actor)));

        f.caption(tc("justreplay.editor.simple.does"), 0, 1);
        f.next(9);
        bigPair(f,
                big(tc("justreplay.editor.simple.walk"), Icon.PATH,
                        tc("justreplay.editor.simple.walk.tip"),
                        b -> PlacementTool.start(this, session, actor, ActorPlacement.Kind.WALK_TO, false)),
                followButton(actor));
        bigPair(f,
                big(tc("justreplay.editor.simple.sit"), Icon.ARROW_DOWN,
                        tc("justreplay.editor.simple.sit.tip"),
                        b -> PlacementTool.start(this, session, actor, ActorPlacement.Kind.SIT, false)),
                big(tc("justreplay.editor.simple.bed"), Icon.CLOCK,
                        tc("justreplay.editor.simple.bed.tip"),
                        b -> PlacementTool.start(this, session, actor, ActorPlacement.Kind.BED, false)));
        // Wave is added with a duration of 60 and an empty parameter; stop adds IDLE with duration
        // 0.
        bigPair(f,
                big(tc("justreplay.editor.simple.wave"), Icon.PERSON,
                        tc("justreplay.editor.simple.wave.tip"),
                        b -> quickAction(actor, ActionType.WAVE, 60, "")),
                big(tc("justreplay.editor.simple.stop"), Icon.STOP,
                        tc("justreplay.editor.simple.stop.tip"),
                        b -> quickAction(actor, ActionType.IDLE, 0, "")));

        f.space(4);
        f.full(new GlassButton(tc("justreplay.editor.simple.remove"),
                b -> confirm(tc("justreplay.editor.actor.delete.confirm"), this::deleteActor))
                .icon(Icon.TRASH).style(GlassButton.Style.DANGER));

        // Lists the actor's actions; clicking one selects it and seeks playback to its tick, and
        // the trash action removes it and rebuilds.
        if (!actor.actions.isEmpty()) {
            f.header(tc("justreplay.editor.simple.timeline"), Icon.BOLT);
            for (ReplayProject.ActorAction action : actor.actions) {
                f.full(new ListRow(Component.literal(actionLabel(action)),
                        b -> {
                            selectedAction = action;
                            selectedActorKey = null;
                            session.playback().seek(action.tick);
                        }).icon(Icon.BOLT).selected(() -> action == selectedAction)
                        .action(() -> Icon.TRASH, tc("justreplay.editor.delete"), () -> {
                            actor.actions.remove(action);
                            if (selectedAction == action) selectedAction = null;
                            session.saveProject();
                            rebuildWidgets();
                        }));
            }
        }
    }

    private GlassButton followButton(ReplayProject.ActorData actor) {
        // The popup lists the recorder first, then every other actor with a non-blank name, since
        // the follow parameter refers to the target by name. targets runs parallel to labels, so
        // the chosen index picks the target, which is sent as "target|2.5".
        return big(tc("justreplay.editor.simple.follow"), Icon.TARGET,
                tc("justreplay.editor.simple.follow.tip"), b -> {
            List<String> labels = new ArrayList<>();
            List<String> targets = new ArrayList<>();
            labels.add(tr("justreplay.editor.simple.follow.recorder"));
            targets.add("recorder");
            for (ReplayProject.ActorData other : session.project().actors) {
                if (other == actor || other.name.isBlank()) continue;
                labels.add(other.name);
                targets.add(other.name);
            }
            openPopup(new ListPopup(b.getX(), b.getY(), b.getWidth(), b.getHeight(),
                    width, height, font, labels, -1, i -> {
                closePopup();
                quickAction(actor, ActionType.FOLLOW, 0, targets.get(i) + "|2.5");
            }));
        });
    }

    /** Common picks first; the last entry opens the free text box. */
    private static final String[] COMMON_MOBS = {
            "minecraft:villager", "minecraft:zombie", "minecraft:skeleton",
            "minecraft:creeper", "minecraft:iron_golem", "minecraft:wolf",
            "minecraft:cat", "minecraft:horse", "minecraft:pig",
            "minecraft:cow", "minecraft:sheep", "minecraft:chicken",
            "minecraft:fox", "minecraft:enderman", "minecraft:piglin",
            "minecraft:pillager", "minecraft:witch", "minecraft:allay"};

    private void pickMob(Button b) {
        // Labels use each entity type's localized name, falling back to the raw id when the type
        // is not registered. One extra entry is appended, so an index equal to the array length
        // opens the free-text entity prompt.
        List<String> labels = new ArrayList<>();
        for (String id : COMMON_MOBS) {
            labels.add(EntityType.byString(id)
                    .map(t -> t.getDescription().getString()).orElse(id));
        }
        labels.add(tr("justreplay.editor.simple.add.mob.other"));
        openPopup(new ListPopup(b.getX(), b.getY(), b.getWidth(), b.getHeight(),
                width, height, font, labels, -1, i -> {
            closePopup();
            if (i < COMMON_MOBS.length) {
                ReplayProject.ActorData actor = new ReplayProject.ActorData();
                actor.type = COMMON_MOBS[i];
                addActor(actor);
            } else {
                addEntityActor();
            }
        }));
    }

    /** Adds an action at the cursor with typical settings and tells the user what happened. */
    private void quickAction(ReplayProject.ActorData actor, ActionType type, int duration, String param) {
        // Creates the action at the playback cursor through ActorPlacement.action, selects it
        // instead of any actor keyframe, saves, and reports the type and the formatted tick.
        int tick = session.playback().cursor();
        ReplayProject.ActorAction action = ActorPlacement.action(actor, tick, type, duration, param);
        selectedAction = action;
        selectedActorKey = null;
        session.saveProject();
        setStatus(Component.translatable("justreplay.editor.simple.added",
                tr(type.translationKey()), Timeline.formatTicks(tick)), Theme.SUCCESS);
    }

    void moveToCrosshair(ReplayProject.ActorData actor) {
        // Finds the block under the crosshair, turns it into a ground spot, and keyframes the
        // actor there at the cursor tick.
        int tick = session.playback().cursor();
        /* Keep the current facing when the actor has a state at this tick. */
        double[] state = ActorPlacement.stateAt(actor, tick, session.actors().entityOf(actor));
        BlockHitResult hit = ActorPlacement.crosshair(false);
        // Element 3 of the state is passed as the facing; with no state at this tick the facing is
        // 0.
        ActorPlacement.Spot spot = ActorPlacement.ground(hit, state != null ? (float) state[3] : 0f, false);
        // When no usable ground spot is found, only a warning is shown and nothing changes.
        if (!spot.valid()) {
            setStatus(tc("justreplay.editor.simple.crosshair.none"), Theme.WARNING);
            return;
        }
        selectedActorKey = ActorPlacement.keyframe(actor, tick, spot.x(), spot.y(), spot.z(), spot.yaw());
        session.saveProject();
        setStatus(Component.translatable("justreplay.editor.simple.moved",
                Timeline.formatTicks(tick)), Theme.SUCCESS);
    }

    void faceCamera(ReplayProject.ActorData actor) {
        // Keyframes the actor at its current position with a yaw pointing at the main camera;
        // stops without a message when the actor has no state at the cursor.
        int tick = session.playback().cursor();
        Entity entity = session.actors().entityOf(actor);
        double[] state = ActorPlacement.stateAt(actor, tick, entity);
        if (state == null) return;
        // Uses the spawned entity's position when there is one, otherwise the position from the
        // state.
        Vec3 at = entity != null ? entity.position() : new Vec3(state[0], state[1], state[2]);
        float yaw = ActorPlacement.yawTowards(at, minecraft.gameRenderer.getMainCamera().position());
        selectedActorKey = ActorPlacement.keyframe(actor, tick, state[0], state[1], state[2], yaw);
        session.saveProject();
        setStatus(Component.translatable("justreplay.editor.simple.turned",
                Timeline.formatTicks(tick)), Theme.SUCCESS);
    }

    /** Called when a placement mode ends; selects the placed actor, if any. */
    void afterPlacement(ReplayProject.ActorData actor) {
        // A placed actor becomes the selection, its row is centered, and the stored tab switches
        // to the actor tab; setStatus then rebuilds when this editor is showing. A null actor only
        // clears the status.
        if (actor != null) {
            selectedActor = actor;
            selectedActorKey = null;
            selectedAction = null;
            revealSelection = true;
            TAB.put(mode(), actorTab());
            setStatus(Component.translatable("justreplay.editor.simple.placed",
                    Timeline.formatTicks(session.playback().cursor())), Theme.SUCCESS);
        } else {
            status = null;
        }
    }

    // ---- Advanced mode: "Actors" tab ----

    private void actorRows(Form f) {
        // Adds one row per actor and notes the y of the selected actor's row, which initSidebar
        // uses to scroll it into view. If the selected actor is not in the list, selectedRowTop
        // becomes -1.
        List<ReplayProject.ActorData> actors = session.project().actors;
        if (actors.isEmpty()) {
            f.paragraph(tc(simple() ? "justreplay.editor.simple.none"
                    : "justreplay.editor.actor.none"), Theme.TEXT_MUTED);
        }
        int revealTop = -1;
        for (ReplayProject.ActorData actor : actors) {
            // The y is read before the row is added, so it is the row's top edge.
            if (actor == selectedActor) revealTop = f.y();
            ListRow row = new ListRow(Component.literal(displayName(actor)),
                    b -> selectActor(actor))
                    .detail(actorKind(actor))
                    .action(() -> actor.visible ? Icon.EYE : Icon.EYE_OFF,
                            tc("justreplay.editor.actor.visible.tip"), () -> {
                        // The eye toggle flips visibility, refreshes that actor's entity, and
                        // saves.
                        actor.visible = !actor.visible;
                        session.actors().refresh(actor);
                        session.saveProject();
                    })
                    .icon(actor.isPlayer() ? Icon.PERSON
                            : actor.isModel() ? Icon.CUBE : Icon.PUZZLE)
                    .selected(() -> actor == selectedActor);
            f.full(row);
        }
        selectedRowTop = revealTop;
    }

    private void selectActor(ReplayProject.ActorData actor) {
        // Selecting an actor drops the keyframe and action selections, which belonged to the
        // previous actor.
        selectedActor = actor;
        selectedActorKey = null;
        selectedAction = null;
        status = null;
        rebuildWidgets();
    }

    private static String displayName(ReplayProject.ActorData actor) {
        // A non-blank name wins; otherwise the entity type's localized name, or the raw type
        // string if the type is unknown.
        if (!actor.name.isBlank()) return actor.name;
        return EntityType.byString(actor.type)
                .map(t -> t.getDescription().getString()).orElse(actor.type);
    }

    private void buildActors(Form f) {
        // Advanced actor editor: three add buttons in one row, the actor list, then keyframe,
        // placement and action controls for the selected actor in three-column rows.
        f.header(tc("justreplay.editor.actors"), Icon.PERSON);
        f.caption(tc("justreplay.editor.actor.new"), 0, 1);
        f.next(9);
        f.put(new GlassButton(tc("justreplay.editor.actor.add.player"), b -> addPlayerActor())
                .icon(Icon.PERSON).tip(tc("justreplay.editor.actor.player.tip")), 0, 3);
        f.put(new GlassButton(tc("justreplay.editor.actor.add.entity"), b -> addEntityActor())
                .icon(Icon.PUZZLE).tip(tc("justreplay.editor.actor.entity.tip")), 1, 3);
        f.put(new GlassButton(tc("justreplay.editor.actor.add.model"), b -> addModelActor())
                .icon(Icon.CUBE).tip(tc("justreplay.editor.actor.model.tip")), 2, 3);
        f.next();

        actorRows(f);
        if (selectedActor == null) {
            if (!session.project().actors.isEmpty()) {
                f.paragraph(tc("justreplay.editor.actor.select"), Theme.TEXT_MUTED);
            }
            return;
        }
        ReplayProject.ActorData actor = selectedActor;
        f.header(Component.literal(displayName(actor)), Icon.EDIT);
        f.put(new GlassButton(tc("justreplay.editor.actor.keyframe"), b -> keyframeActor())
                .icon(Icon.KEY).tip(tc("justreplay.editor.actor.keyframe.tip")), 0, 3);
        f.put(new GlassButton(tc("justreplay.editor.actor.edit"),
                b -> minecraft.setScreen(new ActorScreen(this, session, actor)))
                .icon(Icon.EDIT).tip(tc("justreplay.editor.actor.edit.tip")), 1, 3);
        f.put(new GlassButton(tc("justreplay.editor.actor.delete"),
                b -> confirm(tc("justreplay.editor.actor.delete.confirm"), this::deleteActor))
                .icon(Icon.TRASH).style(GlassButton.Style.DANGER), 2, 3);
        f.next();
        f.full(new GlassButton(tc("justreplay.editor.actor.duplicate"),
                b -> duplicateActor())
                .icon(Icon.PLUS).tip(tc("justreplay.editor.actor.duplicate.tip")));
        // The key info line is empty until an actor keyframe is selected, and then shows that
        // keyframe's tick.
        f.text(() -> selectedActorKey == null ? null : Component.translatable(
                "justreplay.editor.actor.key_info",
                Timeline.formatTicks(selectedActorKey.tick)), 0xFF81C784);

        f.header(tc("justreplay.editor.actor.placement"), Icon.PIN);
        f.put(new GlassButton(tc("justreplay.editor.actor.place"),
                b -> PlacementTool.start(this, session, actor, ActorPlacement.Kind.PLACE, false))
                .icon(Icon.PIN).tip(tc("justreplay.editor.simple.place.tip")), 0, 3);
        f.put(new GlassButton(tc("justreplay.editor.actor.crosshair"),
                b -> moveToCrosshair(actor))
                .icon(Icon.TARGET).tip(tc("justreplay.editor.simple.crosshair.tip")), 1, 3);
        f.put(new GlassButton(tc("justreplay.editor.actor.face"),
                b -> faceCamera(actor))
                .icon(Icon.CAMERA).tip(tc("justreplay.editor.simple.face.tip")), 2, 3);
        f.next();
        f.put(new GlassButton(tc("justreplay.editor.actor.sit"),
                b -> PlacementTool.start(this, session, actor, ActorPlacement.Kind.SIT, false))
                .icon(Icon.ARROW_DOWN).tip(tc("justreplay.editor.simple.sit.tip")), 0, 3);
        f.put(new GlassButton(tc("justreplay.editor.actor.bed"),
                b -> PlacementTool.start(this, session, actor, ActorPlacement.Kind.BED, false))
                .icon(Icon.CLOCK).tip(tc("justreplay.editor.simple.bed.tip")), 1, 3);
        f.put(new GlassButton(tc("justreplay.editor.actor.walk"),
                b -> PlacementTool.start(this, session, actor, ActorPlacement.Kind.WALK_TO, false))
                .icon(Icon.PATH).tip(tc("justreplay.editor.simple.walk.tip")), 2, 3);
        f.next();
        f.text(() -> status, statusColor);

        f.header(tc("justreplay.editor.actor.actions"), Icon.BOLT);
        // Changing the dropdown only sets actionType; nothing is added until the add button runs
        // addAction.
        f.full(new Dropdown<>(this, tc("justreplay.actor.action.type"),
                List.of(ActionType.values()), actionType, t -> Component.translatable(t.translationKey()),
                v -> actionType = v).icon(Icon.BOLT).tip(tc("justreplay.editor.actor.action.tip")));
        f.put(new GlassButton(tc("justreplay.editor.actor.action.add"), b -> addAction())
                .icon(Icon.PLUS), 0, 2);
        f.put(new GlassButton(tc("justreplay.editor.actor.action.delete"), b -> deleteAction())
                .icon(Icon.TRASH).style(GlassButton.Style.DANGER), 1, 2);
        f.next();

        if (actor.actions.isEmpty()) {
            f.paragraph(tc("justreplay.actor.action.none"), Theme.TEXT_MUTED);
        }
        for (ReplayProject.ActorAction action : actor.actions) {
            // Unlike the simple list, a click here also clears the camera key selection and
            // rebuilds at once.
            f.full(new ListRow(Component.literal(actionLabel(action)),
                    b -> {
                selectedAction = action;
                selectedActorKey = null;
                cameras.selectedKey = null;
                session.playback().seek(action.tick);
                rebuildWidgets();
            }).detail(action.actionType().shortLabel).icon(Icon.BOLT)
                    .selected(() -> action == selectedAction));
        }
    }

    private static String actorKind(ReplayProject.ActorData actor) {
        // Players and models show a localized kind; other types drop the "minecraft:" prefix (10
        // characters), so "minecraft:zombie" shows as "zombie" and other namespaces stay whole.
        if (actor.isPlayer()) return tr("justreplay.editor.actor.kind.player");
        if (actor.isModel()) return tr("justreplay.editor.actor.kind.model");
        return actor.type.startsWith("minecraft:") ? actor.type.substring(10) : actor.type;
    }

    private void buildMarkers(Form f) {
        // Marker section used by the simple camera tab; the advanced scene tab builds its own
        // header and button and shares markerRows.
        f.header(tc("justreplay.editor.markers"), Icon.FLAG);
        f.paragraph(tc("justreplay.editor.simple.markers.help"), Theme.TEXT_MUTED);
        f.full(big(tc("justreplay.editor.simple.marker"), Icon.FLAG,
                tc("justreplay.editor.marker.tip"), b -> addMarker())
                .style(GlassButton.Style.PRIMARY));
        markerRows(f);
    }

    private void markerRows(Form f) {
        List<ReplayProject.Marker> markers = session.project().markers;
        if (markers.isEmpty()) {
            // The empty message names the key currently bound to the marker binding.
            f.paragraph(Component.translatable("justreplay.editor.marker.none",
                    JRKeys.MARKER.getTranslatedKeyMessage()), Theme.TEXT_MUTED);
        }
        for (ReplayProject.Marker marker : markers) {
            f.full(new ListRow(Component.literal(marker.name),
                    b -> session.playback().seek(marker.tick))
                    .detail(Timeline.formatTicks(marker.tick))
                    .action(() -> Icon.TRASH, tc("justreplay.editor.marker.delete.tip"), () -> {
                        // Deleting a marker rebuilds so its row disappears.
                        session.project().markers.remove(marker);
                        session.saveProject();
                        rebuildWidgets();
                    })
                    .icon(Icon.FLAG)
                    .tip(tc("justreplay.editor.marker.row.tip")));
        }
    }

    // ---- Advanced mode: "Scene" tab ----

    private void buildScene(Form f) {
        // Advanced scene tab: markers, time insert and remove, view switches, and a jump to the
        // recorder view.
        f.header(tc("justreplay.editor.markers"), Icon.FLAG);
        f.full(new GlassButton(tc("justreplay.editor.marker.add"), b -> addMarker())
                .icon(Icon.PLUS).tip(tc("justreplay.editor.marker.tip")));
        markerRows(f);

        f.header(tc("justreplay.editor.time.section"), Icon.CUT);
        f.put(new GlassButton(tc("justreplay.editor.time.insert"),
                b -> rippleTime(false))
                .icon(Icon.PLUS).tip(tc("justreplay.editor.time.insert.tip")), 0, 2);
        f.put(new GlassButton(tc("justreplay.editor.time.remove"),
                b -> rippleTime(true))
                .icon(Icon.MINUS).tip(tc("justreplay.editor.time.remove.tip")), 1, 2);
        f.next();
        f.header(tc("justreplay.editor.scene.view"), Icon.EYE);
        f.full(new GlassSwitch(tc("justreplay.editor.voices"),
                () -> session.project().voices, () -> {
            ReplayProject p = session.project();
            p.voices = !p.voices;
            session.saveProject();
        }).icon(Icon.SPEAKER).tip(tc("justreplay.editor.voices.tip")));
        f.full(new GlassSwitch(tc("justreplay.editor.showpath"),
                () -> session.project().showPath, () -> {
            session.project().showPath = !session.project().showPath;
            session.saveProject();
        }).icon(Icon.PATH).tip(tc("justreplay.editor.showpath.tip")));
        f.full(new GlassSwitch(tc("justreplay.editor.preview"),
                session::isCameraPathActive, () -> session.setCameraPath(!session.isCameraPathActive()))
                .icon(Icon.CAMERA).tip(tc("justreplay.editor.preview.tip")));
        f.full(new GlassButton(tc("justreplay.editor.camera.recorder"),
                b -> session.jumpToRecorder(minecraft))
                .icon(Icon.PERSON).tip(tc("justreplay.editor.camera.recorder.tip")));
    }

    // ---- Export tab ----

    private void buildExportTab(Form f) {
        // One export tab id serves both modes and picks the form by mode at build time.
        if (simple()) buildSimpleExport(f);
        else buildExport(f);
    }

    private void buildExport(Form f) {
        f.header(tc("justreplay.editor.export.section"), Icon.FILM);
        f.text(this::exportRangeLine, Theme.TEXT);
        // Setting values are read through a supplier, so the line follows config changes.
        f.text(() -> Component.translatable("justreplay.editor.export.settings",
                JRConfig.EXPORT_RESOLUTION.get().getTranslatedName(),
                JRConfig.EXPORT_FPS.get(), JRConfig.EXPORT_CRF.get()), Theme.TEXT_DIM);
        f.space(3);
        f.full(new GlassButton(tc("justreplay.editor.export.open"), b -> openExport())
                .icon(Icon.EXPORT).style(GlassButton.Style.PRIMARY));
        f.full(new GlassButton(tc("justreplay.export.folder"),
                b -> Util.getPlatform().openPath(ReplayStorage.exportRoot())).icon(Icon.FOLDER));
        f.space(2);
        f.paragraph(tc("justreplay.editor.export.help"), Theme.TEXT_MUTED);
    }

    private void buildSimpleExport(Form f) {
        f.header(tc("justreplay.editor.export.section"), Icon.FILM);
        if (!compact) {
            f.paragraph(tc("justreplay.editor.simple.export.help"), Theme.TEXT_MUTED);
        }
        f.text(this::exportRangeLine, Theme.TEXT);
        f.text(() -> Component.translatable("justreplay.editor.simple.export.settings",
                JRConfig.EXPORT_RESOLUTION.get().getTranslatedName(), JRConfig.EXPORT_FPS.get()),
                Theme.TEXT_DIM);
        f.space(3);
        f.full(big(tc("justreplay.editor.simple.export"), Icon.FILM,
                tc("justreplay.editor.simple.export.tip"), b -> oneClickExport())
                .style(GlassButton.Style.PRIMARY));
        f.text(() -> status, statusColor);
        if (compact) {
            f.paragraph(tc("justreplay.editor.simple.export.help"), Theme.TEXT_MUTED);
        }
        f.full(new GlassButton(tc("justreplay.export.folder"),
                b -> Util.getPlatform().openPath(ReplayStorage.exportRoot())).icon(Icon.FOLDER));
        f.full(new GlassButton(tc("justreplay.editor.simple.export.more"), b -> openExport())
                .icon(Icon.GEAR).tip(tc("justreplay.editor.export.tip")));
    }

    /** Exports the project's export range at the configured settings, without asking. */
    private void oneClickExport() {
        // Exports without dialogs. If the project has no export range, the stored tab is switched
        // to export and a warning is set; setStatus's rebuild then opens that tab.
        int[] range = session.project().exportRange(session.playback().duration());
        if (range == null) {
            TAB.put(mode(), "export");
            setStatus(tc("justreplay.editor.simple.export.missing"), Theme.WARNING);
            return;
        }
        // Every character outside letters, digits, dot, underscore and hyphen becomes an
        // underscore, so "My Replay #2" becomes "My_Replay__2".
        String name = session.meta().name.replaceAll("[^A-Za-z0-9._-]", "_");
        // VideoExporter.start returns an error message or null; on error the export tab is shown
        // with the message.
        Component error = VideoExporter.start(session, range[0], range[1], name);
        if (error != null) {
            TAB.put(mode(), "export");
            setStatus(error, Theme.DANGER);
        }
    }

    private Component exportRangeLine() {
        // Uses a different message key when the project has cuts; a null range shows a
        // mode-specific nothing-to-export line.
        int[] range = session.project().exportRange(session.playback().duration());
        if (range == null) {
            return tc(simple() ? "justreplay.editor.simple.export.nothing"
                    : "justreplay.editor.export.nothing");
        }
        return Component.translatable(session.project().cuts.isEmpty()
                        ? "justreplay.export.range" : "justreplay.export.range.cuts",
                Timeline.formatTicks(range[0]), Timeline.formatTicks(range[1]));
    }

    private void openExport() {
        minecraft.setScreen(new ExportScreen(this, session));
    }

    private void openSettings() {
        ClientPlatform.get().openConfigScreen(this);
    }

    /** Rebuilds the editor's widgets. */
    void refresh() {
        // Lets other editor classes ask for a full rebuild.
        rebuildWidgets();
    }

    /** Forgets the selected actor keyframe. */
    void clearActorKey() {
        selectedActorKey = null;
    }

    void confirm(Component question, Runnable action) {
        // The dialog always returns to this editor; the action runs before setScreen, so the
        // reopened editor's init reflects it.
        minecraft.setScreen(new ConfirmDialog(question, tc("justreplay.editor.cannot_undo"),
                tc("justreplay.editor.confirm.delete"), ok -> {
            if (ok) action.run();
            minecraft.setScreen(this);
        }));
    }

    private String actionLabel(ReplayProject.ActorAction action) {
        // Formatted tick, localized action name, then the parameter if it is not blank.
        String label = Timeline.formatTicks(action.tick) + " "
                + Component.translatable(action.actionType().translationKey()).getString();
        if (action.param != null && !action.param.isBlank()) label += " " + action.param;
        return label;
    }

    // ---- Transport actions ----

    /** Seek step from the config, in seconds. */
    private static int stepSeconds() {
        return JRConfig.SEEK_STEP_SECONDS.get();
    }

    private static int stepTicks() {
        // Ticks run at 20 per second here, so a 5 s step is 100 ticks.
        return stepSeconds() * 20;
    }

    private void seekRelative(int delta) {
        session.playback().seek(session.playback().cursor() + delta);
    }

    private void togglePlay() {
        Playback playback = session.playback();
        // At or past the end, the cursor goes back to 0 before the pause flag flips, so pressing
        // play replays from the start.
        if (playback.cursor() >= playback.duration()) playback.seek(0);
        playback.setPaused(!playback.isPaused());
    }

    private static int speedIndex(float speed) {
        // Exact float comparison works because the dropdown offers only values from the same
        // SPEEDS table; an unknown speed maps to index 3.
        for (int i = 0; i < Playback.SPEEDS.length; i++) {
            if (Playback.SPEEDS[i] == speed) return i;
        }
        return 3;
    }

    private void setSpeed(float value) {
        Playback playback = session.playback();
        // changeSpeed takes a step count, so the index difference is sent: from index 3 to index 5
        // sends +2.
        playback.changeSpeed(speedIndex(value) - speedIndex(playback.speed()));
    }

    private void addMarker() {
        // The tick is captured before the name prompt opens, so the marker lands where the cursor
        // was. The default name is "Marker" plus the marker count plus one.
        int tick = session.playback().cursor();
        minecraft.setScreen(new TextInputScreen(this, Component.translatable("justreplay.editor.marker"),
                Component.translatable("justreplay.editor.marker.name"),
                "Marker " + (session.project().markers.size() + 1),
                name -> {
                    session.project().markers.add(new ReplayProject.Marker(tick, name));
                    session.saveProject();
                }));
    }

    /** Delete-key target: whatever timeline selection is active. */
    void deleteSelected() {
        // Deletion priority: a selected audio clip, then a cut, a camera key, an actor keyframe,
        // an action, and finally any markers within 2 ticks of the cursor. The project is saved
        // unless the audio or cut branch returned early.
        if (audioLanes.deleteSelected()) return;
        if (cameras.selectedCut != null) {
            cameras.deleteCut();
            return;
        }
        if (cameras.selectedKey != null) {
            session.project().selected().keyframes.remove(cameras.selectedKey);
            cameras.selectedKey = null;
            if (isTab("camera")) rebuildWidgets();
        } else if (selectedActor != null && selectedActorKey != null) {
            selectedActor.keyframes.remove(selectedActorKey);
            selectedActorKey = null;
        } else if (selectedActor != null && selectedAction != null) {
            selectedActor.actions.remove(selectedAction);
            selectedAction = null;
            rebuildWidgets();
        } else {
            int cursor = session.playback().cursor();
            // With nothing selected, every marker whose tick is within 2 of the cursor is removed,
            // e.g. cursor 100 removes markers at 98 through 102.
            session.project().markers.removeIf(m -> Math.abs(m.tick - cursor) <= 2);
            if (isTab("scene") || isTab("camera")) rebuildWidgets();
        }
        session.saveProject();
    }

    private void addPlayerActor() {
        // The prompt's default is the local user's name, under the skin label; the entered text
        // becomes the player actor's name.
        minecraft.setScreen(new TextInputScreen(this, Component.translatable("justreplay.editor.actor.player"),
                Component.translatable("justreplay.editor.actor.skin"),
                minecraft.getUser().getName(), name -> {
            ReplayProject.ActorData actor = new ReplayProject.ActorData();
            actor.type = "player";
            actor.name = name;
            addActor(actor);
        }));
    }

    private void addEntityActor() {
        minecraft.setScreen(new TextInputScreen(this, Component.translatable("justreplay.editor.actor.entity"),
                Component.translatable("justreplay.editor.actor.entityid"), "minecraft:zombie", id -> {
            ReplayProject.ActorData actor = new ReplayProject.ActorData();
            // A blank entry falls back to "minecraft:zombie".
            actor.type = id.isBlank() ? "minecraft:zombie" : id;
            addActor(actor);
        }));
    }

    private void addModelActor() {
        minecraft.setScreen(new ModelPickScreen(this, file -> {
            ReplayProject.ActorData actor = new ReplayProject.ActorData();
            actor.type = "model";
            actor.model = file;
            // The actor is named after the model file without a ".bbmodel" ending; other file
            // names are kept whole.
            actor.name = file.endsWith(".bbmodel")
                    ? file.substring(0, file.length() - ".bbmodel".length()) : file;
            // The first animation whose lowercase name contains "idle" becomes the model's
            // animation; without one the field is left as is.
            for (String animation : ModelLibrary.animations(file)) {
                if (animation.toLowerCase(java.util.Locale.ROOT).contains("idle")) {
                    actor.modelAnimation = animation;
                    break;
                }
            }
            addActor(actor);
        }));
    }

    private void addAction() {
        // Needs a selected actor; the new action uses actionType at the cursor, with its default
        // parameter unless a special case below replaces it.
        if (selectedActor == null) return;
        String param = actionType.defaultParam;
        /* Model actors start with their first animation, played once. */
        if (actionType == ActionType.ANIMATION && selectedActor.isModel()) {
            // A model with no animations gets an empty parameter.
            List<String> animations = ModelLibrary.animations(selectedActor.model);
            param = animations.isEmpty() ? "" : animations.get(0) + "|once";
        }
        // ActorManager gets the final say on the parameter for this action type.
        param = ActorManager.moveTargetOrDefault(actionType, param);
        ReplayProject.ActorAction action = new ReplayProject.ActorAction(
                session.playback().cursor(), actionType, 0, param);
        selectedActor.actions.add(action);
        selectedActor.sort();
        selectedAction = action;
        // The new action becomes the only selection, so the keyframe and camera key selections are
        // cleared.
        selectedActorKey = null;
        cameras.selectedKey = null;
        session.saveProject();
        rebuildWidgets();
    }

    private void deleteAction() {
        // Does nothing unless both an actor and one of its actions are selected.
        if (selectedActor != null && selectedAction != null) {
            selectedActor.actions.remove(selectedAction);
            selectedAction = null;
            session.saveProject();
            rebuildWidgets();
        }
    }

    /** Copies the selected actor with a new id and places the copy right after it. */
    private void duplicateActor() {
        ReplayProject.ActorData source = selectedActor;
        if (source == null) return;
        // Serializing and parsing through the shared Gson instance gives a copy whose keyframes
        // and actions are new objects.
        ReplayProject.ActorData copy = ReplayStorage.GSON.fromJson(
                ReplayStorage.GSON.toJson(source), ReplayProject.ActorData.class);
        // The copy gets a new random UUID, so it does not share the source's id.
        copy.id = java.util.UUID.randomUUID().toString();
        // Blank names stay blank; other names get " 2", except for player actors without a skin
        // file, whose name is kept.
        if (!copy.isPlayer() || copy.hasSkinFile()) {
            copy.name = copy.name.isBlank() ? copy.name : copy.name + " 2";
        }
        /* Step east so the two stand side by side instead of interpenetrating. */
        for (ReplayProject.ActorKeyframe k : copy.keyframes) k.x += 1.0;
        List<ReplayProject.ActorData> actors = session.project().actors;
        // The copy goes right after the source in the list, so its row appears under the original.
        actors.add(actors.indexOf(source) + 1, copy);
        selectedActor = copy;
        selectedActorKey = null;
        selectedAction = null;
        revealSelection = true;
        session.saveProject();
        setStatus(Component.translatable("justreplay.editor.actor.duplicated", displayName(copy)), Theme.SUCCESS);
        rebuildWidgets();
    }

    /** Insert or remove empty footage by shifting everything after the cursor. */
    private void rippleTime(boolean remove) {
        // The cursor tick is captured before the length prompt opens.
        int at = session.playback().cursor();
        String key = remove ? "justreplay.editor.time.remove" : "justreplay.editor.time.insert";
        minecraft.setScreen(new TextInputScreen(this, Component.translatable(key),
                Component.translatable("justreplay.editor.time.length"), "1", text -> {
            int ticks = parseLength(text);
            // Zero or unparsable lengths are reported and leave the project untouched.
            if (ticks <= 0) {
                setStatus(tc("justreplay.editor.time.invalid"), Theme.DANGER);
                return;
            }
            if (remove) TimeShift.remove(session.project(), at, ticks);
            else TimeShift.insert(session.project(), at, ticks);
            session.saveProject();
            /* A fresh editor rebuilds every panel from the shifted project. */
            EditorScreen next = new EditorScreen(session);
            minecraft.setScreen(next);
            // The status goes to the new editor after it is set as the screen, so its setStatus
            // rebuild shows the message.
            next.setStatus(Component.translatable(
                    remove ? "justreplay.editor.time.removed" : "justreplay.editor.time.inserted",
                    Timeline.formatTicks(ticks), Timeline.formatTicks(at)), Theme.SUCCESS);
        }));
    }

    /** Accepts "5", "5s", "2.5" (seconds) and "100t" (ticks). */
    private static int parseLength(String text) {
        // Trims, lowercases and turns a decimal comma into a dot: "5" gives 100 ticks, "2,5s"
        // gives 50, "100t" gives 100, "-3" gives 0, and "t" or "abc" fail parsing and give 0.
        String t = text.trim().toLowerCase(java.util.Locale.ROOT).replace(',', '.');
        try {
            if (t.endsWith("t")) {
                // A "t" suffix is a whole tick count; negatives clamp to 0.
                return Math.max(0, Integer.parseInt(t.substring(0, t.length() - 1).trim()));
            }
            if (t.endsWith("s")) t = t.substring(0, t.length() - 1).trim();
            double seconds = Double.parseDouble(t);
            // Seconds are rounded to ticks and clamped to 0 and 2^30 - 1, so "1e9" gives
            // 1073741823; NaN and infinity give 0.
            return Double.isFinite(seconds)
                    ? (int) Math.max(0, Math.min((1 << 30) - 1, Math.round(seconds * 20))) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private void addActor(ReplayProject.ActorData actor) {
        // The new actor is added, selected with its row to be revealed, saved, and placement
        // starts right away with the final flag set.
        session.project().actors.add(actor);
        selectedActor = actor;
        selectedActorKey = null;
        selectedAction = null;
        revealSelection = true;
        session.saveProject();
        PlacementTool.start(this, session, actor, ActorPlacement.Kind.PLACE, true);
    }

    /** Places the actor where the player stands at the cursor. */
    private void keyframeActor() {
        // Needs both a selected actor and a local player; the keyframe takes the player's x, z and
        // yaw, with y snapped to the ground below.
        LocalPlayer p = minecraft.player;
        if (selectedActor == null || p == null) return;
        int tick = session.playback().cursor();
        selectedActorKey = ActorPlacement.keyframe(selectedActor, tick,
                p.getX(), groundBelow(p), p.getZ(), p.getYRot());
        cameras.selectedKey = null;
        session.saveProject();
    }

    private double groundBelow(LocalPlayer p) {
        // Casts 4 blocks straight down against block colliders, ignoring fluids; on a hit it
        // returns the hit y, otherwise the player's own y.
        Vec3 from = p.position();
        net.minecraft.world.phys.BlockHitResult hit = p.level().clip(new net.minecraft.world.level.ClipContext(from,
                from.subtract(0, 4, 0), net.minecraft.world.level.ClipContext.Block.COLLIDER,
                net.minecraft.world.level.ClipContext.Fluid.NONE, p));
        return hit.getType() == net.minecraft.world.phys.HitResult.Type.BLOCK
                ? hit.getLocation().y : from.y;
    }

    private void deleteActor() {
        if (selectedActor == null) return;
        // Removes the actor's entity through the actor manager as well as its project data, and
        // clears every selection tied to it.
        session.actors().remove(selectedActor);
        session.project().actors.remove(selectedActor);
        selectedActor = null;
        selectedActorKey = null;
        selectedAction = null;
        status = null;
        session.saveProject();
        rebuildWidgets();
    }

    // ---- Timeline interaction (shared) ----

    private boolean overPanels(double mx, double my) {
        // The top band above y 24 and the dock from 2 px above its top count as panels; the
        // sidebar counts only while more than 2 % open, with a 2 px margin.
        if (my < 24 || my >= dockTop - 2) return true;
        return sidebar.get() > 0.02f && mx < sidebarX() + sideW + 2
                && my >= sideTop - 2 && my <= sideBottom + 2;
    }

    /** World ray under the cursor, honoring the preview FOV. */
    private Vec3[] mouseRay(double mx, double my) {
        // Builds a 96-block ray from the camera through the mouse. The mouse maps to -1..1 on both
        // axes with +1 at the top; the forward vector is offset along the up and left vectors,
        // scaled by tan(fov / 2) and, horizontally, by the window aspect.
        net.minecraft.client.Camera camera = minecraft.gameRenderer.getMainCamera();
        Double override = CameraController.fov();
        // A preview FOV from CameraController overrides the player's FOV setting.
        double fov = override != null ? override : minecraft.options.fov().get();
        double tan = Math.tan(Math.toRadians(fov) / 2.0);
        double aspect = (double) minecraft.getWindow().getWidth()
                / Math.max(1, minecraft.getWindow().getHeight());
        // At the screen center both values are 0, so the ray points straight forward.
        double nx = (mx / width) * 2.0 - 1.0;
        double ny = 1.0 - (my / height) * 2.0;
        Vec3 dir = new Vec3(camera.forwardVector()).add(new Vec3(camera.upVector()).scale(ny * tan))
                .add(new Vec3(camera.leftVector()).scale(-nx * tan * aspect));
        Vec3 from = camera.position();
        return new Vec3[] {from, from.add(dir.normalize().scale(96.0))};
    }

    /** Selects the actor under the cursor and opens its tab. */
    private boolean pickActor(double mx, double my) {
        Vec3[] ray = mouseRay(mx, my);
        // Returns false when no actor lies on the ray, so the caller can try recorded entities
        // next.
        ReplayProject.ActorData actor = session.actors().pick(ray[0], ray[1]);
        if (actor == null) return false;
        selectedActor = actor;
        selectedActorKey = null;
        selectedAction = null;
        revealSelection = true;
        status = null;
        // A picked actor opens the sidebar and switches to the actor tab, recording the old tab so
        // the strip slides from it.
        if (!sidebarOpen) sidebarOpen = true;
        previousTab = currentTab().id();
        TAB.put(mode(), actorTab());
        rebuildWidgets();
        return true;
    }

    /** Timeline clicks select and start drags; clicks on the open world pick an actor or entity. */
    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        double mx = event.x();
        double my = event.y();
        int button = event.button();
        // While the help card is open, any click only closes it.
        if (helpOpen) {
            helpOpen = false;
            return true;
        }
        if (hasPopup()) return super.mouseClicked(event, doubleClick);
        /* The time ruler gets the press before the lanes. */
        if (button == 0 && timeline.barClicked(mx, my)) return true;
        if (button == 0 && timeline.contains(mx, my)) {
            int duration = session.playback().duration();
            ReplayProject project = session.project();
            dragging = null;
            // The audio lane handles its own presses; a press anywhere else on the timeline drops
            // the audio clip selection first.
            if (timeline.laneAt(my) == EditorTimeline.Lane.AUDIO) {
                if (audioLanes.mouseClicked(timeline, mx, my)) return true;
            } else if (clearAudioSelection()) {
                return true;
            }
            if (timeline.laneAt(my) == EditorTimeline.Lane.OVERLAYS
                    && overlaysPanel.mouseClicked(timeline, mx, my)) {
                return true;
            }
            switch (timeline.laneAt(my)) {
                case CUTS -> {
                    if (clickCuts(project, mx, duration)) return true;
                }
                case CAMERA -> {
                    // Camera keys of the selected camera are hit within 4 px of their marker; the
                    // first match in list order wins and starts a drag.
                    for (ReplayProject.CameraKeyframe k : project.selected().keyframes) {
                        if (Math.abs(timeline.xOf(k.tick) - mx) <= 4) {
                            cameras.selectedKey = k;
                            cameras.selectedCut = null;
                            selectedActorKey = null;
                            startDrag(k, k.tick, mx);
                            return true;
                        }
                    }
                }
                case ACTOR -> {
                    if (selectedActor != null) {
                        // Keyframes are tested before actions, with 4 px against 3 px, so a
                        // keyframe wins when both are close.
                        for (ReplayProject.ActorKeyframe k : selectedActor.keyframes) {
                            if (Math.abs(timeline.xOf(k.tick) - mx) <= 4) {
                                selectedActorKey = k;
                                cameras.selectedKey = null;
                                cameras.selectedCut = null;
                                selectedAction = null;
                                startDrag(k, k.tick, mx);
                                return true;
                            }
                        }
                        for (ReplayProject.ActorAction a : selectedActor.actions) {
                            if (Math.abs(timeline.xOf(a.tick) - mx) <= 3) {
                                selectedAction = a;
                                selectedActorKey = null;
                                cameras.selectedKey = null;
                                cameras.selectedCut = null;
                                startDrag(a, a.tick, mx);
                                return true;
                            }
                        }
                    }
                }
                case MARKERS -> {
                    // A marker click only seeks to the marker; markers are not dragged.
                    for (ReplayProject.Marker marker : project.markers) {
                        if (Math.abs(timeline.xOf(marker.tick) - mx) <= 3) {
                            session.playback().seek(marker.tick);
                            return true;
                        }
                    }
                }
                default -> {
                }
            }
            // Reached when the lane had no hit: selections are cleared and a scrub starts at the
            // pressed tick, applied on release.
            cameras.selectedKey = null;
            cameras.selectedCut = null;
            selectedActorKey = null;
            scrubbing = true;
            ghostTick = timeline.tickAt(mx);
            return true;
        }
        // World picking runs only when no widget took the press and the mouse is not over the top
        // bar, sidebar or dock; actors are tried before recorded entities.
        if (super.mouseClicked(event, doubleClick)) return true;
        /* Reached only when no widget claimed the press. */
        if (button == 0 && !overPanels(mx, my)
                && (pickActor(mx, my) || pickRecordedEntity(mx, my))) {
            return true;
        }
        return false;
    }

    /** Nearest recorded entity under the cursor, for the Entities tab. */
    private boolean pickRecordedEntity(double mx, double my) {
        // Among rendered entities, skips the local player, actor entities and hidden entities, and
        // picks the one whose box, grown by 0.15, is hit closest to the ray start.
        if (minecraft == null || minecraft.level == null) return false;
        Vec3[] ray = mouseRay(mx, my);
        Vec3 from = ray[0];
        Vec3 to = ray[1];
        net.minecraft.world.entity.Entity best = null;
        double bestDistance = Double.MAX_VALUE;
        for (net.minecraft.world.entity.Entity e : minecraft.level.entitiesForRendering()) {
            if (e == minecraft.player || ActorManager.isActorEntity(e)
                    || EntityEdits.isHidden(e)) {
                continue;
            }
            java.util.Optional<Vec3> hit = e.getBoundingBox().inflate(0.15).clip(from, to);
            if (hit.isPresent()) {
                double d = hit.get().distanceToSqr(from);
                if (d < bestDistance) {
                    bestDistance = d;
                    best = e;
                }
            }
        }
        if (best == null) return false;
        // The entities panel's selection is set before its tab opens, so the rebuilt form shows
        // the picked entity.
        EntitiesPanel.select(best);
        openTab("entities");
        return true;
    }

    /** Drops the audio clip selection; always lets the click go on. */
    private boolean clearAudioSelection() {
        // The audio tab is rebuilt only when showing, since no other tab lists the clip selection.
        if (audioLanes.selectedClip != null) {
            audioLanes.selectedClip = null;
            if (isTab("audio")) rebuildWidgets();
        }
        return false;
    }

    private boolean clickCuts(ReplayProject project, double mx, int duration) {
        // Test order: the end handle of the cut track, only when an explicit end is set (cutsEnd
        // >= 0); then cut starts within 3 px, which select and start a drag; then segment bodies,
        // which select without dragging.
        if (project.cuts.isEmpty()) return false;
        if (project.cutsEnd >= 0) {
            int end = project.cutTrackEnd(duration);
            if (Math.abs(timeline.xOf(end) - mx) <= 3) {
                startDrag(CUT_END, end, mx);
                return true;
            }
        }
        for (ReplayProject.Cut cut : project.cuts) {
            if (Math.abs(timeline.xOf(cut.tick) - mx) <= 3) {
                selectCut(project, cut);
                startDrag(cut, cut.tick, mx);
                return true;
            }
        }
        for (int i = 0; i < project.cuts.size(); i++) {
            int[] seg = timeline.segment(project, i);
            if (mx >= seg[0] && mx <= seg[1]) {
                selectCut(project, project.cuts.get(i));
                return true;
            }
        }
        return false;
    }

    private void selectCut(ReplayProject project, ReplayProject.Cut cut) {
        // Selecting a cut also selects its camera in the camera panel and clears key selections.
        selectedActorKey = null;
        cameras.select(project.camera(cut.camera));
        cameras.selectedCut = cut;
        cameras.selectedKey = null;
    }

    private void startDrag(Object item, int tick, double mx) {
        // A drag starts unmoved; mouseDragged ignores movement until the mouse leaves a 3 px band
        // around pressX.
        dragging = item;
        dragMoved = false;
        pressX = mx;
        grabOffset = mx - timeline.xOf(tick);
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dx, double dy) {
        double mx = event.x();
        double my = event.y();
        // Ruler, audio and overlay drags take priority over item drags and scrubbing.
        if (timeline.barDragged(mx) || audioLanes.mouseDragged(timeline, mx, my)
                || overlaysPanel.mouseDragged(timeline, mx)) {
            return true;
        }
        int duration = session.playback().duration();
        if (dragging != null) {
            // Small jitter after a press is swallowed, so a click does not nudge the item's tick.
            if (!dragMoved && Math.abs(mx - pressX) < 3.0) return true;
            dragMoved = true;
            // Subtracting the grab offset keeps the item's marker at the same distance from the
            // cursor as at the press.
            int tick = timeline.tickAt(mx - grabOffset);
            if (dragging instanceof ReplayProject.CameraKeyframe k) {
                k.tick = tick;
            } else if (dragging instanceof ReplayProject.ActorKeyframe k) {
                k.tick = tick;
            } else if (dragging instanceof ReplayProject.Cut cut) {
                List<ReplayProject.Cut> cuts = session.project().cuts;
                int i = cuts.indexOf(cut);
                // A cut stays strictly between its neighbours, from tick 0 to duration at the
                // ends. With cuts at 100, 200 and 300, the middle one can move within 101 to 299.
                int min = i > 0 ? cuts.get(i - 1).tick + 1 : 0;
                int max = i + 1 < cuts.size() ? cuts.get(i + 1).tick - 1 : duration;
                cut.tick = Math.max(min, Math.min(max, tick));
            } else if (dragging == CUT_END) {
                List<ReplayProject.Cut> cuts = session.project().cuts;
                // The cut track's end stays at least one tick past the last cut and no later than
                // the duration.
                session.project().cutsEnd = Math.max(cuts.get(cuts.size() - 1).tick + 1, Math.min(duration, tick));
            } else if (dragging instanceof ReplayProject.ActorAction a) {
                a.tick = tick;
            }
            return true;
        }
        if (scrubbing) {
            ghostTick = timeline.tickAt(mx);
            return true;
        }
        return super.mouseDragged(event, dx, dy);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        // Handlers that own a drag release first.
        if (timeline.barReleased() || audioLanes.mouseReleased() || overlaysPanel.mouseReleased()) return true;
        if (dragging != null) {
            dragging = null;
            // After an item drag, the project is sorted, cuts are merged, the selected actor is
            // sorted, and everything is saved; the sidebar rebuilds only when the item moved.
            session.project().sort();
            session.project().mergeCuts();
            if (selectedActor != null) selectedActor.sort();
            session.saveProject();
            if (dragMoved) rebuildWidgets();
            return true;
        }
        if (scrubbing) {
            scrubbing = false;
            // A scrub moves the playhead only on release, to the last ghost tick.
            session.playback().seek(ghostTick);
            ghostTick = -1;
            return true;
        }
        return super.mouseReleased(event);
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        if (helpOpen) {
            // Help scroll moves 24 px per wheel step, clamped to 0 and helpMax.
            helpScroll.to(Mth.clamp(helpScroll.target() - (float) sy * 24, 0, helpMax));
            return true;
        }
        if (!hasPopup() && !helpOpen && timeline.contains(mx, my)) {
            // Wheel over the audio lane goes to the audio lanes first.
            if (timeline.laneAt(my) == EditorTimeline.Lane.AUDIO && audioLanes.mouseScrolled(sy)) {
                return true;
            }
            if (Minecraft.getInstance().hasControlDown()) {
                // Ctrl with the wheel zooms about the mouse x: factor 0.8 for a positive step,
                // else 1.25.
                timeline.zoom(sy > 0 ? 0.8 : 1.25, mx);
            } else {
                // Plain wheel scrolls the timeline; when vertical delta is 0 the negated
                // horizontal delta is used, so trackpad sideways swipes also scroll.
                timeline.scroll(-(sy != 0 ? sy : -sx) * 0.12);
            }
            return true;
        }
        return super.mouseScrolled(mx, my, sx, sy);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        int keyCode = event.key();
        int scanCode = event.scancode();
        // While help is open, Escape and F1 only close it.
        if (helpOpen && (keyCode == GLFW.GLFW_KEY_ESCAPE || keyCode == GLFW.GLFW_KEY_F1)) {
            helpOpen = false;
            return true;
        }
        // Editor shortcuts are skipped while a popup is open or a text field has focus, so typing
        // in fields is not taken as commands.
        if (!hasPopup() && !typingInField()) {
            if (Minecraft.getInstance().hasControlDown()
                    && (keyCode == GLFW.GLFW_KEY_Z || keyCode == GLFW.GLFW_KEY_Y)) {
                // Ctrl+Y or Ctrl+Shift+Z redoes, Ctrl+Z undoes; after a successful step a fresh
                // editor is built so every panel reads the restored project.
                boolean redo = keyCode == GLFW.GLFW_KEY_Y
                        || Minecraft.getInstance().hasShiftDown();
                boolean done = redo ? session.redo() : session.undo();
                if (done) minecraft.setScreen(new EditorScreen(session));
                return true;
            }
            // Audio lane shortcuts exist only in advanced mode.
            if (!simple() && audioLanes.keyPressed(keyCode)) return true;
            switch (keyCode) {
                case GLFW.GLFW_KEY_SPACE -> {
                    togglePlay();
                    return true;
                }
                case GLFW.GLFW_KEY_LEFT -> {
                    seekRelative(-stepTicks());
                    return true;
                }
                case GLFW.GLFW_KEY_RIGHT -> {
                    seekRelative(stepTicks());
                    return true;
                }
                case GLFW.GLFW_KEY_K -> {
                    // K adds a simple point in simple mode, with its status message, and a camera
                    // keyframe in advanced mode.
                    if (simple()) addSimplePoint();
                    else cameras.addKeyframe();
                    return true;
                }
                case GLFW.GLFW_KEY_DELETE -> {
                    deleteSelected();
                    return true;
                }
                case GLFW.GLFW_KEY_F1 -> {
                    toggleHelp();
                    return true;
                }
            }
            if (JRKeys.EDITOR.matches(event)) {
                onClose();
                return true;
            }
            if (JRKeys.CAMERA_PATH.matches(event)) {
                session.setCameraPath(!session.isCameraPathActive());
                return true;
            }
            // Numbered cut keys switch cameras in advanced mode only.
            int cut = JRKeys.cutKeyIndex(keyCode, scanCode);
            if (cut >= 0 && !simple()) {
                CameraPanel.quickSwitch(session, cut);
                return true;
            }
            return super.keyPressed(event);
        }
        return super.keyPressed(event);
    }

    private boolean typingInField() {
        // True only when the focused child is an EditBox that has focus.
        return getFocused() instanceof EditBox box && box.isFocused();
    }

    @Override
    public boolean charTyped(CharacterEvent event) {
        // "?" is matched as a typed character, so it works for any key combination that types it,
        // unless a popup or field is active.
        char c = (char) event.codepoint();
        if (c == '?' && !hasPopup() && !typingInField()) {
            toggleHelp();
            return true;
        }
        return super.charTyped(event);
    }

    // ---- Lifecycle ----

    @Override
    public void tick() {
        // Keeps the speed dropdown in step with playback speed changed by other inputs, and polls
        // project.json's modification time every tenth tick to restart the saved flash when it
        // changes.
        cameras.tick();
        if (speed != null && speed.value() != session.playback().speed()) {
            speed.setValue(session.playback().speed());
        }
        if (++saveCheck % 10 == 0) {
            long now = projectTime();
            if (now != savedMtime) {
                savedMtime = now;
                savedFlashAt = Anim.now();
            }
        }
    }

    private long projectTime() {
        try {
            // Any failure, including a missing project.json, gives -1, which the top bar shows as
            // unsaved.
            return Files.getLastModifiedTime(session.dir().resolve("project.json")).toMillis();
        } catch (Exception e) {
            return -1;
        }
    }

    // ---- Rendering ----

    @Override
    protected void renderPanels(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        // Runs each frame: advances the sidebar slide and draws the glass backgrounds for the top
        // bar, sidebar (only when more than 1 % open) and dock.
        placeSidebar();
        Paint.glass(g, 4, 4, width - 8, 18, 7);
        float open = sidebar.get();
        if (open > 0.01f) Paint.glass(g, sidebarX(), sideTop, sideW, sideBottom - sideTop, 7);
        Paint.glass(g, 4, dockTop, width - 8, height - 4 - dockTop, 7);
        Playback playback = session.playback();
        // The flag passed to the timeline is true only while playback runs and no item drag,
        // scrub, audio drag or overlay drag is in progress.
        timeline.begin(playback.duration(), playback.cursor(),
                !playback.isPaused() && dragging == null && !scrubbing
                        && !audioLanes.dragging() && !overlaysPanel.dragging());
    }

    @Override
    protected void renderOverlay(GuiGraphicsExtractor g,
            int mouseX, int mouseY, float partialTick) {
        renderTopBar(g, mouseX, mouseY);
        Playback playback = session.playback();
        // The time string is rebuilt only when the cursor changes, not on every frame.
        if (playback.cursor() != shownCursor) {
            shownCursor = playback.cursor();
            timeText = Timeline.formatTicks(playback.cursor()) + " / "
                    + Timeline.formatTicks(playback.duration());
        }
        g.text(font, timeText, timeX, Paint.textY(dockTop + 4, rowH), Theme.TEXT, false);

        timeline.render(g, font, session, cameras.selectedKey, cameras.selectedCut,
                selectedActor, selectedActorKey, selectedAction, ghostTick, mouseX, mouseY);

        // Hover tooltips are suppressed during drags, scrubs and while help is open.
        if (timeline.contains(mouseX, mouseY) && dragging == null && !scrubbing && !helpOpen
                && !audioLanes.dragging() && !overlaysPanel.dragging()) {
            renderTimelineTooltip(g, mouseX, mouseY);
        }

        if (helpOpen) renderHelp(g);
    }

    private static final int BIG = 20;
    private static final int BIG_COMPACT = 16;

    private void renderTopBar(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        // Project name first, ellipsized to the space before nameRight minus the saved label, but
        // never under 20 px; the saved label is drawn only if it fits before nameRight.
        int y = Paint.textY(4, 18);
        Paint.iconOnText(g, Icon.FILM, 29, y, 9, Theme.ACCENT);
        int x = 42;
        // The flash runs from 1 at a save down to 0 over 1600 ms and blends the icon and label
        // colors.
        float flash = 1.0f - Anim.progress(savedFlashAt, 1600);
        Component state = savedMtime < 0 ? tc("justreplay.editor.unsaved") : tc("justreplay.editor.saved");
        int stateW = font.width(state) + 12;
        String name = Paint.ellipsize(font, session.meta().name, Math.max(20, nameRight - x - stateW - 10));
        g.text(font, name, x, y, Theme.TEXT, false);
        int sx = x + font.width(name) + 10;
        if (sx + stateW <= nameRight) {
            int color = savedMtime < 0 ? Theme.TEXT_MUTED : Theme.mix(0xFF7FA894, Theme.SUCCESS, flash);
            Paint.iconOnText(g, savedMtime < 0 ? Icon.DOT : Icon.CHECK, sx, y, 8, color);
            g.text(font, state, sx + 11, y,
                    Theme.text(Theme.mix(Theme.TEXT_MUTED, Theme.TEXT_DIM, flash), 1), false);
            // Hovering the saved label shows the save time as HH:mm:ss, only when the modification
            // time is known.
            if (mouseX >= sx && mouseX < sx + stateW && mouseY >= 4 && mouseY < 22 && savedMtime >= 0) {
                deferTooltip(Component.translatable("justreplay.editor.saved.tip",
                                new java.text.SimpleDateFormat("HH:mm:ss").format(new java.util.Date(savedMtime))),
                        mouseX, mouseY);
            }
        }
    }

    private void renderTimelineTooltip(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        ReplayProject project = session.project();
        switch (timeline.laneAt(mouseY)) {
            case CUTS -> {
                // Cuts are hit by segment body; the tooltip shows the camera's 1-based number and
                // name ("?" when the camera is missing), the cut tick, any blend, and a non-CUT
                // transition only for cuts after the first.
                for (int i = 0; i < project.cuts.size(); i++) {
                    int[] seg = timeline.segment(project, i);
                    if (mouseX >= seg[0] && mouseX <= seg[1]) {
                        ReplayProject.Cut cut = project.cuts.get(i);
                        ReplayProject.Camera camera = project.camera(cut.camera);
                        String name = camera == null ? "?"
                                : (project.cameras.indexOf(camera) + 1) + " " + camera.name;
                        deferTooltip(Component.literal(name + "  " + Timeline.formatTicks(cut.tick)
                                + (cut.blend > 0 ? "  blend " + cut.blend + "t" : "")
                                + (i > 0 && cut.transitionType() != TransitionType.CUT
                                ? "  " + tr(cut.transitionType().translationKey())
                                + " " + cut.transitionTicks + "t" : "")), mouseX, mouseY);
                        return;
                    }
                }
            }
            case CAMERA -> {
                for (ReplayProject.CameraKeyframe k : project.selected().keyframes) {
                    if (Math.abs(timeline.xOf(k.tick) - mouseX) <= 4) {
                        deferTooltip(Component.translatable("justreplay.editor.camera.key_tip",
                                Timeline.formatTicks(k.tick), Math.round(k.roll),
                                Math.round(k.fov)), mouseX, mouseY);
                        return;
                    }
                }
            }
            case ACTOR -> {
                // With no actor selected, hovering the actor lane shows a hint instead of items.
                if (selectedActor == null) {
                    deferTooltip(tc("justreplay.editor.actor.lane.tip"), mouseX, mouseY);
                    return;
                }
                // Actions are checked before keyframes, within 2 px here against 3 px for clicks.
                for (ReplayProject.ActorAction action : selectedActor.actions) {
                    if (Math.abs(timeline.xOf(action.tick) - mouseX) <= 2) {
                        deferTooltip(Component.literal(actionLabel(action)), mouseX, mouseY);
                        return;
                    }
                }
                for (ReplayProject.ActorKeyframe k : selectedActor.keyframes) {
                    if (Math.abs(timeline.xOf(k.tick) - mouseX) <= 4) {
                        deferTooltip(Component.translatable("justreplay.editor.actor.key_info",
                                Timeline.formatTicks(k.tick)), mouseX, mouseY);
                        return;
                    }
                }
            }
            case MARKERS -> {
                for (ReplayProject.Marker marker : project.markers) {
                    if (Math.abs(timeline.xOf(marker.tick) - mouseX) <= 3) {
                        deferTooltip(Component.literal(marker.name + "  "
                                + Timeline.formatTicks(marker.tick)), mouseX, mouseY);
                        return;
                    }
                }
            }
            case OVERLAYS -> deferTooltip(overlaysPanel.tooltip(timeline, mouseX, mouseY), mouseX, mouseY);
            case AUDIO -> {
                Component tip = audioLanes.tooltip(timeline, mouseX, mouseY);
                if (tip != null) deferTooltip(tip, mouseX, mouseY);
            }
            default -> {}
        }
    }

    // ---- Help ----

    private void toggleHelp() {
        // Opening the card rebuilds the rows from the current bindings and mode, drops the
        // wrapped-line cache that was keyed to the old rows, and resets the scroll.
        helpOpen = !helpOpen;
        if (helpOpen) {
            helpAt = Anim.now();
            help = buildHelp();
            helpLines.clear();
            helpScroll.snap(0);
        }
    }

    /** Short display names for the keys the help card shows. */
    private static String keyName(int glfw) {
        // Arrows and modifiers get short symbols or names, digits show as "0" to "9", keypad
        // digits as "Num0" to "Num9", and other keys use the input library's display name.
        return switch (glfw) {
            case GLFW.GLFW_KEY_ESCAPE -> "Esc";
            case GLFW.GLFW_KEY_LEFT -> "←";
            case GLFW.GLFW_KEY_RIGHT -> "→";
            case GLFW.GLFW_KEY_UP -> "↑";
            case GLFW.GLFW_KEY_DOWN -> "↓";
            case GLFW.GLFW_KEY_LEFT_CONTROL, GLFW.GLFW_KEY_RIGHT_CONTROL -> "Ctrl";
            case GLFW.GLFW_KEY_LEFT_SHIFT, GLFW.GLFW_KEY_RIGHT_SHIFT -> "Shift";
            case GLFW.GLFW_KEY_LEFT_ALT, GLFW.GLFW_KEY_RIGHT_ALT -> "Alt";
            default -> {
                if (glfw >= GLFW.GLFW_KEY_0 && glfw <= GLFW.GLFW_KEY_9) {
                    yield Integer.toString(glfw - GLFW.GLFW_KEY_0);
                }
                if (glfw >= GLFW.GLFW_KEY_KP_0 && glfw <= GLFW.GLFW_KEY_KP_9) {
                    yield "Num" + (glfw - GLFW.GLFW_KEY_KP_0);
                }
                yield InputConstants.Type.KEYSYM.getOrCreate(glfw).getDisplayName().getString();
            }
        };
    }

    private static String key(KeyMapping mapping) {
        // Unbound keys show as "-"; keyboard keys use keyName, other input types their own display
        // name, and the platform's modifier prefix goes in front.
        if (mapping.isUnbound()) return "-";
        InputConstants.Key key = ((KeyMappingAccessor) mapping).justreplay$getKey();
        String name = key.getType() == InputConstants.Type.KEYSYM
                ? keyName(key.getValue()) : key.getDisplayName().getString();
        return ClientPlatform.get().keyModifierPrefix(mapping) + name;
    }

    /** "first–last" for a run of consecutive keys, otherwise "first … last". */
    private static String keyRange(KeyMapping[] mappings) {
        // Reads the first and last entries, so the array must not be empty. The run counts as
        // consecutive only if every mapping is bound, is a keyboard key, has the first key's code
        // plus its index, and shares the first mapping's modifier prefix; keys 1 through 9 then
        // show as "1–9".
        KeyMapping first = mappings[0];
        KeyMapping last = mappings[mappings.length - 1];
        boolean consecutive = !first.isUnbound() && ((KeyMappingAccessor) first)
                .justreplay$getKey().getType() == InputConstants.Type.KEYSYM;
        for (int i = 1; i < mappings.length && consecutive; i++) {
            InputConstants.Key key = ((KeyMappingAccessor) mappings[i]).justreplay$getKey();
            consecutive = !mappings[i].isUnbound()
                    && key.getType() == InputConstants.Type.KEYSYM
                    && key.getValue() == ((KeyMappingAccessor) first)
                    .justreplay$getKey().getValue() + i
                    && ClientPlatform.get().keyModifierPrefix(mappings[i])
                    .equals(ClientPlatform.get().keyModifierPrefix(first));
        }
        if (consecutive) {
            return key(first) + "–" + keyName(((KeyMappingAccessor) last)
                    .justreplay$getKey().getValue());
        }
        return key(first) + " … " + key(last);
    }

    /** Built from the real bindings, so the card shows the current keys. */
    private List<String[]> buildHelp() {
        // Rows are {key text, description}; a null key text marks a section header.
        String wheel = tr("justreplay.help.mouse.wheel");
        List<String[]> rows = new ArrayList<>();
        rows.add(new String[] {null, tr("justreplay.help.editor")});
        rows.add(new String[] {keyName(GLFW.GLFW_KEY_SPACE), tr("justreplay.help.play")});
        rows.add(new String[] {keyName(GLFW.GLFW_KEY_LEFT) + " / "
                + keyName(GLFW.GLFW_KEY_RIGHT),
                Component.translatable("justreplay.help.seek", stepSeconds()).getString()});
        rows.add(new String[] {keyName(GLFW.GLFW_KEY_DELETE), tr("justreplay.help.delete")});
        rows.add(new String[] {keyName(GLFW.GLFW_KEY_K), tr("justreplay.help.keyframe")});
        // Audio split, audio duplicate and cut-key rows appear only in advanced mode, matching the
        // keys keyPressed accepts there.
        if (!simple()) {
            rows.add(new String[] {keyName(GLFW.GLFW_KEY_S), tr("justreplay.help.audio_split")});
            rows.add(new String[] {"Ctrl+" + keyName(GLFW.GLFW_KEY_D),
                    tr("justreplay.help.audio_duplicate")});
            rows.add(new String[] {keyRange(JRKeys.CUT_TO), tr("justreplay.help.cut")});
        }
        rows.add(new String[] {key(JRKeys.CAMERA_PATH), tr("justreplay.help.preview")});
        rows.add(new String[] {key(JRKeys.EDITOR) + " / " + keyName(GLFW.GLFW_KEY_ESCAPE),
                tr("justreplay.help.close")});
        rows.add(new String[] {keyName(GLFW.GLFW_KEY_F1) + " / ?", tr("justreplay.help.help")});
        rows.add(new String[] {tr("justreplay.help.mouse.click"), tr("justreplay.help.pick")});
        rows.add(new String[] {null, tr("justreplay.help.timeline")});
        rows.add(new String[] {tr("justreplay.help.mouse.click"), tr("justreplay.help.click")});
        rows.add(new String[] {tr("justreplay.help.mouse.drag"), tr("justreplay.help.drag")});
        rows.add(new String[] {"Ctrl+" + wheel, tr("justreplay.help.zoom")});
        rows.add(new String[] {wheel, tr("justreplay.help.scroll")});
        rows.add(new String[] {null, tr("justreplay.help.placing")});
        rows.add(new String[] {tr("justreplay.help.mouse.click"), tr("justreplay.help.place.confirm")});
        rows.add(new String[] {wheel, tr("justreplay.help.place.turn")});
        rows.add(new String[] {"Shift+" + wheel, tr("justreplay.help.place.fine")});
        rows.add(new String[] {"Ctrl", tr("justreplay.help.place.center")});
        rows.add(new String[] {keyName(GLFW.GLFW_KEY_ESCAPE), tr("justreplay.help.place.cancel")});
        rows.add(new String[] {null, tr("justreplay.help.watching")});
        for (KeyMapping mapping : new KeyMapping[] {
                JRKeys.PLAY_PAUSE, JRKeys.SEEK_BACK, JRKeys.SEEK_FORWARD, JRKeys.SPEED_DOWN,
                JRKeys.SPEED_UP, JRKeys.CAMERA_KEYFRAME, JRKeys.MARKER, JRKeys.TOGGLE_HUD,
                JRKeys.RECORDER_VIEW, JRKeys.STOP_SPECTATING, JRKeys.RECORD}) {
            // The watching section lists only bound mappings, under their own translated names.
            if (!mapping.isUnbound()) rows.add(new String[] {key(mapping), tr(mapping.getName())});
        }
        return rows;
    }

    /**
     * Keyboard help card: two columns when the screen is wide enough, scrollable when
     * the content is taller than the card.
     */
    private void renderHelp(GuiGraphicsExtractor g) {
        // The dimmed backdrop and the card fade in over 200 ms while the card slides up 8 px.
        float a = Anim.easeOutCubic(Anim.progress(helpAt, 200));
        g.fill(0, 0, width, height, Theme.fade(0x8C05080C, a));

        /* Split at the first section header past a third of the rows. */
        int split = 0;
        // Split at the first header past a third of the rows: with 30 rows, the first header at
        // index 11 or later starts column two.
        for (int i = 1; i < help.size(); i++) {
            if (help.get(i)[0] == null && i > help.size() / 3) {
                split = i;
                break;
            }
        }
        int wide = Math.min(width - 16, 500);
        // Two columns need a split point and at least 170 px per column, i.e. a card width of 364,
        // which a screen 380 px wide allows.
        boolean twoColumns = split > 0 && (wide - 24) / 2 >= 170;
        int boxW = twoColumns ? wide : Math.min(width - 16, 340);
        int colW = twoColumns ? (boxW - 24) / 2 : boxW - 16;
        // Wrapped lines depend on the column width, so a width change throws the cache away.
        if (colW != helpLinesW) {
            helpLines.clear();
            helpLinesW = colW;
        }
        List<String[]> first = twoColumns ? help.subList(0, split) : help;
        List<String[]> second = twoColumns ? help.subList(split, help.size()) : List.of();
        int content = Math.max(columnHeight(first, colW), columnHeight(second, colW));
        // The card fits the taller column plus its title band but never exceeds the screen minus
        // 16 px; helpMax is the overflow that has to scroll.
        int boxH = Math.min(height - 16, 28 + content + 6);
        helpMax = Math.max(0, content - (boxH - 28 - 4));
        // The scroll target is clamped again each frame, since helpMax can shrink after a resize.
        float scroll = helpScroll.to(Mth.clamp(helpScroll.target(), 0, helpMax));
        int bx = (width - boxW) / 2;
        int by = (height - boxH) / 2 + Math.round((1.0f - a) * 8);

        Paint.glass(g, bx, by, boxW, boxH, 7);
        Paint.iconOnText(g, Icon.KEYBOARD, bx + 10, by + 10, 10, Theme.ACCENT);
        String title = tr("justreplay.help.title");
        Component hint = tc("justreplay.help.dismiss");
        /* The hint only shows when it fits beside the title. */
        int hintX = bx + boxW - 10 - font.width(hint);
        // The title is drawn either way; the dismiss hint is skipped when it would overlap the
        // title.
        boolean showHint = bx + 25 + font.width(title) + 12 <= hintX;
        g.text(font, Paint.ellipsize(font, title, boxW - 35), bx + 25, by + 10, Theme.TEXT, false);
        if (showHint) {
            g.text(font, hint, hintX, by + 10, Theme.TEXT_MUTED, false);
        }

        int top = by + 28 - Math.round(scroll);
        // Clips columns to the area below the title band, so scrolled rows never draw over it.
        g.enableScissor(bx, by + 24, bx + boxW, by + boxH - 4);
        renderHelpColumn(g, first, bx + 8, top, colW, by + 24, by + boxH - 4);
        if (twoColumns) {
            renderHelpColumn(g, second, bx + 16 + colW, top, colW, by + 24, by + boxH - 4);
        }
        g.disableScissor();

        if (helpMax > 0) {
            int trackY = by + 28;
            int trackH = boxH - 28 - 6;
            // The thumb's length is trackH² / content, at least 12 px, and its position is scroll
            // / helpMax along the free track.
            int thumb = Math.max(12, trackH * trackH / Math.max(1, content));
            float ty = trackY + (trackH - thumb) * (scroll / helpMax);
            Paint.rect(g, bx + boxW - 5, trackY, 2, trackH, 1, 0x1AFFFFFF);
            Paint.rect(g, bx + boxW - 5, ty, 2, thumb, 1, 0x80FFFFFF);
        }
    }

    private int helpKeyWidth(List<String[]> rows, int w) {
        // Key column width is the widest key pill plus 8 px, capped at two fifths of the column.
        int keyW = 0;
        for (String[] row : rows) {
            if (row[0] != null) keyW = Math.max(keyW, font.width(row[0]) + 8);
        }
        return Math.min(keyW, w * 2 / 5);
    }

    /** A long binding line must wrap into the column, not run under the next one. */
    private List<FormattedCharSequence> helpLines(String[] row, int width) {
        // Wrap results are cached by row array identity, which stays valid because rows are only
        // replaced when toggleHelp rebuilds them and clears the cache.
        return helpLines.computeIfAbsent(row,
                r -> font.split(Component.literal(r[1]), Math.max(20, width)));
    }

    private int columnHeight(List<String[]> rows, int w) {
        int keyW = helpKeyWidth(rows, w);
        int h = 0;
        for (String[] row : rows) {
            // Headers take 12 px; a key row takes 10 px per wrapped line plus 1, at least 11.
            // Three lines give 31 px.
            h += row[0] == null ? 12
                    : Math.max(11, helpLines(row, w - keyW - 6).size() * 10 + 1);
        }
        return h;
    }

    private void renderHelpColumn(GuiGraphicsExtractor g, List<String[]> rows, int x, int y,
                                  int w, int clipTop, int clipBottom) {
        // Rows outside the clip band are skipped but still advance y, so positions match
        // columnHeight and the scroll math.
        int keyW = helpKeyWidth(rows, w);
        for (String[] row : rows) {
            if (row[0] == null) {
                if (y + 12 > clipTop && y < clipBottom) {
                    g.text(font, row[1].toUpperCase(java.util.Locale.ROOT),
                            x, y + 2, Theme.ACCENT, false);
                }
                y += 12;
                continue;
            }
            List<FormattedCharSequence> lines = helpLines(row, w - keyW - 6);
            int rowH = Math.max(11, lines.size() * 10 + 1);
            if (y + rowH > clipTop && y < clipBottom) {
                // The key pill is right-aligned to the key column, and its text is ellipsized to
                // fit.
                String keys = Paint.ellipsize(font, row[0], keyW - 8);
                int kw = font.width(keys) + 8;
                Paint.rect(g, x + keyW - kw, y, kw, 10, 3, 0x33FFFFFF, 0x1AFFFFFF);
                Paint.outline(g, x + keyW - kw, y, kw, 10, 3, 0x4DFFFFFF, 0x1AFFFFFF);
                g.text(font, keys, x + keyW - kw + 4, y + 1, Theme.TEXT, false);
                int ly = y + 1;
                for (FormattedCharSequence line : lines) {
                    g.text(font, line, x + keyW + 6, ly, Theme.TEXT_DIM, false);
                    ly += 10;
                }
            }
            y += rowH;
        }
    }

    @Override
    protected boolean tooltipsEnabled() {
        // Widget tooltips stay off while the help card covers them.
        return !helpOpen;
    }

    @Override
    public boolean isPauseScreen() {
        // The game keeps running while the editor is open.
        return false;
    }

    @Override
    public void removed() {
        // Saves the project whenever this screen is removed, including when dialogs and
        // sub-screens replace it.
        session.saveProject();
    }

    public ReplayProject.ActorData selectedActor() {
        return selectedActor;
    }
}
