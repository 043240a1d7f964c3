/*
 * Builds the overlay section of the editor form and draws and edits the overlay lane of the
 * timeline. build lists every overlay with add buttons, then buildSelected adds anchor, facing,
 * timing and animation controls plus buildText or buildImage for the selected one. Each edit
 * writes straight into the Overlay and calls save, and a refresh rebuilds the form when the set of
 * visible controls changes. The static selectedId is shared by the form, the lane and the
 * renderer's highlight hook. Lane drags run mouseClicked, then mouseDragged, then mouseReleased,
 * with the dragged overlay, mode, grab offset and a frozen row layout held between calls.
 */
package com.sytelix.justreplay.gui;

import com.sytelix.justreplay.config.JRConfig;
import com.sytelix.justreplay.editor.ReplayProject;
import com.sytelix.justreplay.editor.fx.FxEffect;
import com.sytelix.justreplay.editor.fx.FxParam;
import com.sytelix.justreplay.editor.overlay.ImageLibrary;
import com.sytelix.justreplay.editor.overlay.Overlay;
import com.sytelix.justreplay.editor.overlay.OverlayRenderer;
import com.sytelix.justreplay.gui.ui.Anim;
import com.sytelix.justreplay.gui.ui.Dropdown;
import com.sytelix.justreplay.gui.ui.Form;
import com.sytelix.justreplay.gui.ui.GlassButton;
import com.sytelix.justreplay.gui.ui.GlassSwitch;
import com.sytelix.justreplay.gui.ui.Icon;
import com.sytelix.justreplay.gui.ui.ListPopup;
import com.sytelix.justreplay.gui.ui.ListRow;
import com.sytelix.justreplay.gui.ui.Paint;
import com.sytelix.justreplay.gui.ui.Segmented;
import com.sytelix.justreplay.gui.ui.Stepper;
import com.sytelix.justreplay.gui.ui.Theme;
import com.sytelix.justreplay.gui.ui.Tipped;
import com.sytelix.justreplay.replay.ReplaySession;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.IntConsumer;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.util.Util;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.Vec3;

/**
 * Overlay list and the selected overlay's editor controls.
 *
 * <p>An overlay is a flat quad placed in space and animated over time. It is either text (text,
 * size, colour, plate) or an image (width, optional aspect-locked height, tint). Both share the
 * position, facing, anchor follow, time range and the animated values. The lane draws one
 * bar per overlay stacked in sub-rows so concurrent overlays stay readable.</p>
 */
final class OverlaysPanel {

    // Lane bar colours for text and image overlays.
    static final int TEXT_COLOR = 0xFF4DD0E1;
    static final int IMAGE_COLOR = 0xFFF48FB1;

    /**
     * Cap on lane sub-rows; once every row is busy, rows() puts further overlays on the row whose
     * last bar ends earliest.
     */
    private static final int MAX_ROWS = 3;
    // Colours offered by the pickers.
    private static final int[] COLORS = {
            0xFFFFFF, 0x000000, 0xFFD54F, 0xFF6B6B, 0x5BE49B, 0x5AB4FF, 0x55FFFF, 0xFF55FF,
            0xAAAAAA, 0x0B0F16};
    /**
     * Indexed in step with COLORS: colorLabel builds the translation key from the name at the
     * matching index, so both arrays must keep the same length and order.
     */
    private static final String[] COLOR_NAMES = {
            "white", "black", "gold", "red", "green", "blue", "aqua", "pink", "gray", "glass"};
    /**
     * Sentinel for the custom entry in the colour dropdown; it can never equal a palette or
     * current value, because those are masked to 0..0xFFFFFF and this is negative.
     */
    private static final int CUSTOM = -1;

    /** Selected overlay id; static so the renderer's highlight hook can read it. */
    private static String selectedId;

    static {
        // The hook returns the id only while an EditorScreen is the open screen, so the in-world
        // highlight goes away when another screen such as the text input replaces it.
        OverlayRenderer.highlight(() -> Minecraft.getInstance().screen instanceof EditorScreen ? selectedId : null);
    }

    private final EditorScreen screen;
    private final ReplaySession session;

    /**
     * Overlay being dragged on the lane; mouseClicked sets it, and it stays non-null until
     * mouseReleased.
     */
    private Overlay dragging;
    private Drag dragMode;
    /**
     * Stays false until the pointer has travelled 3 px from pressX, so a plain click selects a bar
     * without nudging its times.
     */
    private boolean dragMoved;
    private double pressX;
    /**
     * Pixel offset between the press point and the bar edge being dragged; subtracting it in
     * mouseDragged keeps the bar from jumping under the cursor.
     */
    private double grab;

    /**
     * Row layout captured on press; while non-null, rows() returns it instead of repacking.
     */
    private Map<Overlay, Integer> frozenRows;

    OverlaysPanel(EditorScreen screen, ReplaySession session) {
        this.screen = screen;
        this.session = session;
    }

    private static Component tc(String key) {
        return Component.translatable(key);
    }

    private static String tr(String key) {
        return Component.translatable(key).getString();
    }

    /** Selects an overlay from outside the panel. */
    static void select(String id) {
        // Because selectedId is static, this also changes the selection seen by every panel
        // instance and by the renderer hook.
        selectedId = id;
    }

    private ReplayProject project() {
        return session.project();
    }

    private void save() {
        session.saveProject();
    }

    private static boolean simple() {
        return EditorScreen.mode() == JRConfig.EditorMode.SIMPLE;
    }

    /** Currently selected overlay, or null. */
    Overlay selected() {
        // Resolves the id by scanning the project list, so an id whose overlay was deleted or
        // never existed yields null rather than a stale object.
        if (selectedId == null) {
            return null;
        }
        for (Overlay o : project().overlays) {
            if (selectedId.equals(o.id)) {
                return o;
            }
        }
        return null;
    }

    private int cursor() {
        return session.playback().cursor();
    }

    /** Glass button with an icon and tooltip, taller in simple mode. */
    private GlassButton button(Component label, Icon icon, Component tip, Button.OnPress action) {
        GlassButton b = new GlassButton(label, action).icon(icon).tip(tip);
        if (simple()) {
            b.setHeight(18);
        }
        return b;
    }

    /** Row height of button rows, taller in simple mode. */
    private int rowHeight() {
        return simple() ? 18 : 14;
    }

    // ---- inspector ----

    void build(Form f) {
        // Order matters: the add row and the list are always built, and the editor for one overlay
        // is appended only when the selection resolves.
        Overlay selected = selected();
        f.header(tc("justreplay.overlay.section"), Icon.SCENE);
        // The help text appears only for an empty project; the select hint further down covers the
        // non-empty case.
        if (project().overlays.isEmpty()) {
            f.paragraph(tc("justreplay.overlay.help"), Theme.TEXT_MUTED);
        }
        // Add row: create text or import an image.
        f.put(button(tc("justreplay.overlay.add.text"), Icon.EDIT, tc("justreplay.overlay.add.text.tip"),
                b -> add("TEXT")).style(GlassButton.Style.PRIMARY), 0, 2);
        f.put(button(tc("justreplay.overlay.add.image"), Icon.FILM, tc("justreplay.overlay.add.image.tip"),
                b -> add("IMAGE")).style(GlassButton.Style.PRIMARY), 1, 2);
        f.next(rowHeight());
        // List: type icon, start time, visibility.
        for (Overlay o : project().overlays) {
            // A row click changes the selection, then refresh rebuilds the form so the selected
            // overlay's controls appear below.
            f.full(new ListRow(Component.literal(o.displayName()), b -> {
                        selectedId = o.id;
                        screen.refresh();
                    }).detail(Timeline.formatTicks(o.start))
                    .icon(o.isImage() ? Icon.FILM : Icon.EDIT)
                    .action(() -> o.visible ? Icon.EYE : Icon.EYE_OFF, tc("justreplay.overlay.visible.tip"), () -> {
                        // No refresh is needed here, because the eye icon comes from a supplier
                        // that is read again on each draw.
                        o.visible = !o.visible;
                        save();
                    })
                    .selected(() -> o.id.equals(selectedId))
                    .tip(tc("justreplay.overlay.row.tip")));
        }
        // With no selection the form ends here, after showing the pick-one hint only when there is
        // something to pick.
        if (selected == null) {
            if (!project().overlays.isEmpty()) {
                f.paragraph(tc("justreplay.overlay.select"), Theme.TEXT_MUTED);
            }
            return;
        }
        buildSelected(f, selected);
    }

    private void buildSelected(Form f, Overlay o) {
        boolean simple = simple();
        f.header(Component.literal(o.displayName()), Icon.EDIT);

        // One action row: place on screen / duplicate / go to start / delete, all icon+tooltip.
        f.put(button(Component.empty(), Icon.PIN, tc("justreplay.overlay.place.tip"),
                b -> OverlayPlacementTool.start(screen, session, o, false)), 0, 4);
        f.put(button(Component.empty(), Icon.COPY, tc("justreplay.overlay.duplicate.tip"), b -> duplicate(o)), 1, 4);
        f.put(button(Component.empty(), Icon.SKIP_START, tc("justreplay.overlay.goto.tip"),
                b -> session.playback().seek(o.start)), 2, 4);
        // Deletion runs only after the confirm dialog accepts.
        f.put(button(Component.empty(), Icon.TRASH, tc("justreplay.overlay.delete.tip"),
                b -> screen.confirm(tc("justreplay.overlay.delete.confirm"), () -> delete(o)))
                .style(GlassButton.Style.DANGER), 3, 4);
        f.next(rowHeight());
        // Suppliers are read live, so the anchor line and the warning below follow placement and
        // re-targeting without a rebuild.
        f.text(() -> anchorLine(o), Theme.TEXT_DIM);
        // The warning appears when the anchor is ENTITY and the renderer finds no entity for the
        // target at this point; otherwise the supplier returns null.
        f.text(() -> "ENTITY".equals(o.anchor) && OverlayRenderer.entity(session, o) == null
                ? tc("justreplay.overlay.anchor.missing") : null, Theme.WARNING);

        if (o.isImage()) {
            buildImage(f, o, simple);
        } else {
            buildText(f, o, simple);
        }

        f.header(tc("justreplay.overlay.anchor"), Icon.PIN);
        f.full(button(tc("justreplay.overlay.place"), Icon.PIN, tc("justreplay.overlay.place.tip"),
                b -> OverlayPlacementTool.start(screen, session, o, false)));
        f.put(button(tc("justreplay.overlay.anchor.recorder"), Icon.PERSON,
                tc("justreplay.overlay.anchor.recorder.tip"), b -> follow(o, "recorder", tr("justreplay.overlay.anchor.recorder"))), 0, 2);
        f.put(button(tc("justreplay.overlay.anchor.actor"), Icon.PUZZLE,
                tc("justreplay.overlay.anchor.actor.tip"), b -> pickActor(o, b))
                .enabled(!project().actors.isEmpty()), 1, 2);
        f.next(rowHeight());
        f.full(button(tc("justreplay.overlay.anchor.camera"), Icon.CAMERA, tc("justreplay.overlay.anchor.camera.tip"),
                b -> inFrontOfCamera(o)));

        // FLAT is offered only for block anchors; follow and inFrontOfCamera both turn FLAT back
        // into BILLBOARD when they move the anchor away from a block.
        List<String> facings = new ArrayList<>(List.of("BILLBOARD", "FIXED"));
        if ("BLOCK".equals(o.anchor)) {
            facings.add("FLAT");
        }
        f.full(new Dropdown<>(screen, tc("justreplay.overlay.facing"), facings, o.facing,
                v -> tc("justreplay.overlay.facing." + v.toLowerCase(Locale.ROOT)), v -> {
            // On switching into FIXED, the yaw base takes the camera's wrapped heading unless the
            // yaw track already has keys, so a newly fixed overlay faces the same way as the view.
            if ("FIXED".equals(v) && !"FIXED".equals(o.facing) && !o.animated(Overlay.YAW)) {
                o.setBase(Overlay.YAW, Mth.wrapDegrees(Minecraft.getInstance().gameRenderer.getMainCamera().yRot()));
            }
            o.facing = v;
            save();
            screen.refresh();
        }).icon(Icon.ROTATE).tip(tc("justreplay.overlay.facing.tip")));
        // The through-walls switch is left out in simple mode.
        if (!simple) {
            f.full(new GlassSwitch(tc("justreplay.overlay.through"), () -> o.throughWalls, () -> {
                o.throughWalls = !o.throughWalls;
                save();
            }).icon(Icon.EYE).tip(tc("justreplay.overlay.through.tip")));
        }

        f.header(tc("justreplay.overlay.timing"), Icon.CLOCK);
        // Start snaps to the cursor clamped below the duration; if that passes the end, the end
        // moves to start+100 capped at the duration and at least start+1. Example: duration 500,
        // cursor 480, end 300 gives 480..500; duration 0 gives 0..1.
        f.put(button(tc("justreplay.overlay.from"), Icon.SKIP_START, tc("justreplay.overlay.from.tip"), b -> {
            int duration = session.playback().duration();
            o.start = Math.min(cursor(), Math.max(0, duration - 1));
            if (o.end <= o.start) {
                o.end = Math.min(duration, o.start + 100);
                o.end = Math.max(o.end, o.start + 1);
            }
            save();
        }), 0, 2);
        f.put(button(tc("justreplay.overlay.to"), Icon.SKIP_END, tc("justreplay.overlay.to.tip"), b -> {
            // The end follows the cursor but is kept at least one tick after the start.
            o.end = Math.max(cursor(), o.start + 1);
            save();
        }), 1, 2);
        f.next(rowHeight());
        // Length shown in seconds at 20 ticks per second, e.g. 0..100 ticks reads 5.0.
        f.text(() -> Component.translatable("justreplay.overlay.range", Timeline.formatTicks(o.start),
                Timeline.formatTicks(o.end), String.format(Locale.ROOT, "%.1f", (o.end - o.start) / 20.0)), Theme.TEXT);
        if (!simple) {
            // Fades are stored in ticks but shown in seconds; each press moves 5 ticks, or 1 with
            // shift, through fade().
            f.full(new Stepper(tc("justreplay.overlay.fade_in"), () -> o.fadeIn / 20.0, "s", 2,
                    () -> fade(o, true, -fadeStep()), () -> fade(o, true, fadeStep())).icon(Icon.ARROW_UP)
                    .tip(tc("justreplay.overlay.fade.tip")));
            f.full(new Stepper(tc("justreplay.overlay.fade_out"), () -> o.fadeOut / 20.0, "s", 2,
                    () -> fade(o, false, -fadeStep()), () -> fade(o, false, fadeStep())).icon(Icon.ARROW_DOWN)
                    .tip(tc("justreplay.overlay.fade.tip")));

            // Animated values; the key button adds or removes a key at the cursor, shift clears the track.
            f.header(tc("justreplay.overlay.animation"), Icon.KEY);
            // Yaw rows appear for FIXED, or for FLAT on an up or down face; pitch rows appear only
            // for FIXED.
            boolean fixed = "FIXED".equals(o.facing);
            boolean usesYaw = fixed || ("FLAT".equals(o.facing)
                    && ("UP".equals(o.face) || "DOWN".equals(o.face)));
            // One ParamSlider per animated parameter, except the yaw and pitch rows skipped above.
            for (FxParam param : Overlay.PARAMS) {
                if (param == Overlay.YAW && !usesYaw) {
                    continue;
                }
                if (param == Overlay.PITCH && !fixed) {
                    continue;
                }
                f.full(new ParamSlider(param, o));
            }
            f.text(() -> o.keyCount() == 0
                    ? tc("justreplay.overlay.keys.none")
                    : Component.translatable("justreplay.overlay.keys", o.keyCount()), Theme.TEXT_MUTED);
        }
    }

    private void buildText(Form f, Overlay o, boolean simple) {
        f.header(tc("justreplay.overlay.text"), Icon.EDIT);
        f.full(button(tc("justreplay.overlay.text.edit"), Icon.EDIT, tc("justreplay.overlay.text.edit.tip"),
                b -> editText(o)));
        // World-unit scale; shift for finer steps.
        f.full(new Stepper(tc("justreplay.overlay.size"), () -> o.fontSize, "", 2,
                () -> fontSize(o, -1), () -> fontSize(o, 1)).icon(Icon.FIT).tip(tc("justreplay.overlay.size.tip")));
        // The lambda only assigns the field; colors() calls save after it.
        f.full(colors(tc("justreplay.overlay.color"), o.color, v -> o.color = v));
        // Refresh after the toggle, because the plate colour, opacity and padding rows depend on
        // o.plate.
        f.full(new GlassSwitch(tc("justreplay.overlay.plate"), () -> o.plate, () -> {
            o.plate = !o.plate;
            save();
            screen.refresh();
        }).icon(Icon.SCENE).tip(tc("justreplay.overlay.plate.tip")));
        if (simple) {
            return; // simple mode hides alignment, shadow, outline and plate styling
        }
        f.full(new Segmented<>(java.util.List.of("LEFT", "CENTER", "RIGHT"), o.align,
                v -> tc("justreplay.overlay.align." + v.toLowerCase(Locale.ROOT)), null, v -> {
            o.align = v;
            save();
        }).tip(tc("justreplay.overlay.align.tip")));
        f.put(new GlassSwitch(tc("justreplay.overlay.shadow"), () -> o.shadow, () -> {
            o.shadow = !o.shadow;
            save();
        }), 0, 2);
        // Refresh after the toggle, because the outline colour row exists only while outline is
        // on.
        f.put(new GlassSwitch(tc("justreplay.overlay.outline"), () -> o.outline, () -> {
            o.outline = !o.outline;
            save();
            screen.refresh();
        }), 1, 2);
        f.next();
        if (o.outline) {
            f.full(colors(tc("justreplay.overlay.outline_color"), o.outlineColor, v -> o.outlineColor = v));
        }
        if (o.plate) {
            f.full(colors(tc("justreplay.overlay.plate_color"), o.plateColor, v -> o.plateColor = v));
            // Shown as a whole percent. Each step snaps to twentieths and clamps to 0..1: from
            // 0.37, down gives round(7.4-1)/20 = 0.30 and up gives round(7.4+1)/20 = 0.40.
            f.full(new Stepper(tc("justreplay.overlay.plate_opacity"), () -> Math.round(o.plateOpacity * 100.0), "%", 0,
                    () -> {
                        o.plateOpacity = Math.max(0, Math.round(o.plateOpacity * 20 - 1) / 20f);
                        save();
                    }, () -> {
                        o.plateOpacity = Math.min(1, Math.round(o.plateOpacity * 20 + 1) / 20f);
                        save();
                    }).icon(Icon.EYE));
            // Padding moves in whole units between 0 and 32.
            f.full(new Stepper(tc("justreplay.overlay.padding"), () -> o.padding, "", 0,
                    () -> {
                        o.padding = Math.max(0, o.padding - 1);
                        save();
                    }, () -> {
                        o.padding = Math.min(32, o.padding + 1);
                        save();
                    }).icon(Icon.FIT));
        }
        f.paragraph(tc("justreplay.overlay.text.help"), Theme.TEXT_MUTED);
    }

    private void buildImage(Form f, Overlay o, boolean simple) {
        f.header(tc("justreplay.overlay.image"), Icon.FILM);
        // The dropdown only offers files the library lists; with none, a warning replaces it.
        List<String> files = ImageLibrary.list();
        if (files.isEmpty()) {
            f.paragraph(tc("justreplay.overlay.image.none"), Theme.WARNING);
        } else {
            List<String> values = new ArrayList<>(files);
            // A saved image no longer in the library is put first so the dropdown can still show
            // it; a blank image means no selection.
            if (!o.image.isBlank() && !values.contains(o.image)) {
                values.add(0, o.image); // keep a missing pick selectable (shows broken below)
            }
            f.full(new Dropdown<>(screen, tc("justreplay.overlay.image.file"), values,
                    o.image.isBlank() ? null : o.image, Component::literal, v -> {
                o.image = v;
                save();
                screen.refresh();
            }).icon(Icon.FILM));
        }
        // Manage the library: open its folder (drop files there) or re-scan for new ones.
        f.put(button(tc("justreplay.audio.folder"), Icon.FOLDER, tc("justreplay.overlay.image.folder.tip"),
                b -> Util.getPlatform().openPath(ImageLibrary.folder())), 0, 2);
        // Rescan, then rebuild, so newly dropped files show in the dropdown.
        f.put(button(tc("justreplay.overlay.image.reload"), Icon.ROTATE, tc("justreplay.overlay.image.reload.tip"), b -> {
            ImageLibrary.reload();
            screen.refresh();
        }), 1, 2);
        f.next(rowHeight());
        if (!o.image.isBlank()) {
            // A null lookup means the chosen file could not be loaded, and the broken message is
            // shown instead of its pixel size.
            ImageLibrary.Loaded loaded = ImageLibrary.get(o.image);
            if (loaded == null) {
                f.paragraph(tc("justreplay.overlay.image.broken"), Theme.DANGER);
            } else {
                f.text(() -> Component.translatable("justreplay.overlay.image.size", loaded.width(), loaded.height()), Theme.TEXT_MUTED);
            }
        }
        // World units; shift for finer steps.
        f.full(new Stepper(tc("justreplay.overlay.width"), () -> o.width, "", 2,
                () -> size(o, true, -1), () -> size(o, true, 1)).icon(Icon.FIT)
                .tip(tc("justreplay.overlay.width.tip")));
        if (simple) {
            return; // simple mode hides aspect, height and tint
        }
        // Refresh after the toggle, because the height stepper is shown only while the aspect lock
        // is off.
        f.full(new GlassSwitch(tc("justreplay.overlay.keep_aspect"), () -> o.keepAspect, () -> {
            o.keepAspect = !o.keepAspect;
            save();
            screen.refresh();
        }).icon(Icon.FIT));
        if (!o.keepAspect) {
            f.full(new Stepper(tc("justreplay.overlay.height"), () -> o.height, "", 2,
                    () -> size(o, false, -1), () -> size(o, false, 1)).icon(Icon.FIT));
        }
        f.full(colors(tc("justreplay.overlay.tint"), o.tint, v -> o.tint = v));
    }

    /** Creates a text or image overlay and enters placement. */
    private void add(String type) {
        // Default range: start at the cursor, kept below the duration, and run up to 100 ticks. A
        // range shorter than 20 ticks is pulled back to end-100. Example: duration 1000 and cursor
        // 990 give 990..1000, which is too short, so 900..1000; cursor 950 keeps 950..1000.
        Overlay o = new Overlay(type);
        // The duration is at least 1, so an empty replay still yields the range 0..1.
        int duration = Math.max(1, session.playback().duration());
        o.start = Math.min(cursor(), Math.max(0, duration - 1));
        o.end = Math.min(duration, o.start + 100);
        if (o.end - o.start < 20) {
            o.start = Math.max(0, o.end - 100);
        }
        o.end = Math.max(o.end, o.start + 1);
        if (o.isText()) {
            o.text = tr("justreplay.overlay.default_text");
        } else {
            List<String> files = ImageLibrary.list();
            // A new image overlay takes the first library file.
            o.image = files.isEmpty() ? "" : files.get(0); // blank when the library is empty
        }
        // The overlay is added, selected and saved before the placement tool starts on it.
        project().overlays.add(o);
        selectedId = o.id;
        save();
        OverlayPlacementTool.start(screen, session, o, true);
    }

    /** Duplicates an overlay right after the original and selects the copy. */
    private void duplicate(Overlay o) {
        // The copy goes right after the original in the list and becomes the selection.
        Overlay copy = o.copy();
        List<Overlay> list = project().overlays;
        list.add(list.indexOf(o) + 1, copy);
        selectedId = copy.id;
        save();
        screen.refresh();
    }

    private void delete(Overlay o) {
        // The selection is cleared only when the deleted overlay was the selected one.
        project().overlays.remove(o);
        if (o.id.equals(selectedId)) {
            selectedId = null;
        }
        save();
        screen.refresh();
    }

    private void editText(Overlay o) {
        // Newlines become literal \n for the single-line input and are turned back on submit, so
        // typing A\nB stores two lines.
        String current = o.text.replace("\n", "\\n"); // literal escapes are EditBox-safe
        Minecraft.getInstance().setScreen(new TextInputScreen(screen, tc("justreplay.overlay.text.title"),
                tc("justreplay.overlay.text.label"), current, s -> {
                o.text = s.replace("\\n", "\n");
                save();
        }));
    }

    /** Pins the overlay to a live entity; flat facing becomes billboard. */
    private void follow(Overlay o, String target, String name) {
        // Offsets reset only when moving from a non-entity anchor, so switching between targets
        // keeps the user's offset.
        boolean wasEntity = "ENTITY".equals(o.anchor);
        o.anchor = "ENTITY";
        o.target = target;
        o.targetName = name;
        if ("FLAT".equals(o.facing)) {
            o.facing = "BILLBOARD";
        }
        if (!wasEntity) {
            // Fresh entity anchor: float just above the target.
            o.setBase(Overlay.OFFSET_X, 0f);
            // A fresh entity anchor puts the overlay 0.35 above the target with no sideways
            // offset.
            o.setBase(Overlay.OFFSET_Y, 0.35f);
            o.setBase(Overlay.OFFSET_Z, 0f);
        }
        save();
        screen.refresh();
    }

    /** Pops the project's actors as a follow-target menu at the button. */
    private void pickActor(Overlay o, Button b) {
        // Labels are built in the same order as actors, so the popup index i picks the matching
        // actor.
        List<ReplayProject.ActorData> actors = project().actors;
        List<String> labels = new ArrayList<>();
        for (ReplayProject.ActorData actor : actors) {
            labels.add(actorName(actor));
        }
        screen.openPopup(new ListPopup(b.getX(), b.getY(), b.getWidth(), b.getHeight(),
                screen.width, screen.height, Minecraft.getInstance().font, labels, -1,
                i -> {
                    screen.closePopup();
                    ReplayProject.ActorData actor = actors.get(i);
                    // Actor targets are stored as "actor:" plus the actor id; the recorder button
                    // stores "recorder".
                    follow(o, "actor:" + actor.id, actorName(actor));
                }));
    }

    /**
     * A blank name falls back to the entity type's display name, or to the raw type string when
     * the registry doesn't know it.
     */
    private static String actorName(ReplayProject.ActorData actor) {
        if (!actor.name.isBlank()) {
            return actor.name;
        }
        return EntityType.byString(actor.type).map(t -> t.getDescription().getString()).orElse(actor.type);
    }

    /** Moves the overlay three blocks ahead of the live camera, facing it. */
    private void inFrontOfCamera(Overlay o) {
        Camera camera = Minecraft.getInstance().gameRenderer.getMainCamera();
        // The point is the camera position plus three times the forward vector.
        Vec3 at = camera.position().add(new Vec3(camera.forwardVector()).scale(3.0));
        o.anchor = "POSITION";
        o.x = at.x;
        o.y = at.y;
        o.z = at.z;
        if ("FLAT".equals(o.facing)) {
            o.facing = "BILLBOARD";
        }
        // Reset the offsets and take the camera heading as yaw.
        o.setBase(Overlay.OFFSET_X, 0f);
        o.setBase(Overlay.OFFSET_Y, 0f);
        o.setBase(Overlay.OFFSET_Z, 0f);
        o.setBase(Overlay.YAW, Mth.wrapDegrees(camera.yRot()));
        save();
        screen.refresh();
    }

    private Component anchorLine(Overlay o) {
        // Every anchor other than ENTITY and BLOCK, POSITION included, is shown as coordinates
        // with one decimal.
        return switch (o.anchor) {
            case "ENTITY" -> Component.translatable("justreplay.overlay.anchor.entity",
                    o.targetName.isBlank() ? o.target : o.targetName);
            case "BLOCK" -> Component.translatable("justreplay.overlay.anchor.block",
                    o.blockX, o.blockY, o.blockZ, tr("justreplay.overlay.face." + o.face.toLowerCase(Locale.ROOT)));
            default -> Component.translatable("justreplay.overlay.anchor.position",
                    String.format(Locale.ROOT, "%.1f", o.x), String.format(Locale.ROOT, "%.1f", o.y),
                    String.format(Locale.ROOT, "%.1f", o.z));
        };
    }

    /** Shift = 1-tick fine step, plain = 5 ticks. */
    private static int fadeStep() {
        return Minecraft.getInstance().hasShiftDown() ? 1 : 5;
    }

    private void fade(Overlay o, boolean in, int delta) {
        // Each fade is clamped to 0..length, e.g. length 40 and fade-in 38 plus 5 gives 40.
        int max = Math.max(0, o.end - o.start);
        if (in) {
            o.fadeIn = Math.max(0, Math.min(max, o.fadeIn + delta));
        } else {
            o.fadeOut = Math.max(0, Math.min(max, o.fadeOut + delta));
        }
        save();
    }

    /** World-unit scale clamped to 0.02-8; 0.05 steps, shift = 0.01 fine. */
    private void fontSize(Overlay o, int direction) {
        // Rounding to hundredths stops float drift, e.g. 0.25 plus 0.05 stores 0.30; the result is
        // clamped to 0.02..8.
        float step = Minecraft.getInstance().hasShiftDown() ? 0.01f : 0.05f;
        o.fontSize = Math.max(0.02f, Math.min(8f, Math.round((o.fontSize + direction * step) * 100f) / 100f));
        save();
    }

    /** World-unit width/height clamped to 0.05-64 blocks. */
    private void size(Overlay o, boolean width, int direction) {
        float value = width ? o.width : o.height;
        // Step is 0.05 with shift, 0.5 from 4 upward, else 0.25: width 3.9 up gives 4.15, and the
        // next step up gives 4.65. The result is rounded to hundredths and clamped to 0.05..64.
        float step = Minecraft.getInstance().hasShiftDown() ? 0.05f : value >= 4f ? 0.5f : 0.25f;
        value = Math.max(0.05f, Math.min(64f, Math.round((value + direction * step) * 100f) / 100f));
        if (width) {
            o.width = value;
        } else {
            o.height = value;
        }
        save();
    }

    /** Colour picker listing the palette and offering a custom hex value. */
    private GlassButton colors(Component caption, int current, IntConsumer onChange) {
        List<Integer> values = new ArrayList<>();
        for (int c : COLORS) {
            values.add(c);
        }
        // Alpha is masked off before matching, so a stored 0xFFFFD54F matches the palette gold; an
        // unmatched value is added as its own entry.
        if (!values.contains(current & 0xFFFFFF)) {
            values.add(current & 0xFFFFFF); // keep an imported/custom value selectable
        }
        values.add(CUSTOM);
        return new Dropdown<>(screen, caption, values, current & 0xFFFFFF, OverlaysPanel::colorLabel, v -> {
            // Custom opens a hex prompt prefilled with the current RGB; the callback runs and
            // saves only when parseHex accepts the input.
            if (v == CUSTOM) {
                Minecraft.getInstance().setScreen(new TextInputScreen(screen, caption,
                        tc("justreplay.overlay.color.hex"), String.format(Locale.ROOT, "%06X", current & 0xFFFFFF),
                        s -> {
                            Integer parsed = parseHex(s);
                            if (parsed != null) {
                                onChange.accept(parsed);
                                save();
                            }
                        }));
                return;
            }
            // Palette picks reach the callback as 24-bit RGB with no alpha byte.
            onChange.accept(v);
            save();
        }).icon(Icon.EDIT);
    }

    private static Component colorLabel(Integer value) {
        // value unboxes for both comparisons; a value outside the palette gets a #RRGGBB label.
        if (value == CUSTOM) {
            return tc("justreplay.overlay.color.custom");
        }
        for (int i = 0; i < COLORS.length; i++) {
            if (COLORS[i] == value) {
                return tc("justreplay.overlay.color." + COLOR_NAMES[i]);
            }
        }
        return Component.literal(String.format(Locale.ROOT, "#%06X", value & 0xFFFFFF));
    }

    /** Parses RGB or RRGGBB hex, optionally with #/0x prefix; null when malformed. */
    private static Integer parseHex(String s) {
        // Examples: "#abc" expands to aabbcc, which is 0xAABBCC; "0x12345" has five digits and
        // gives null; "ggg" expands but fails to parse and also gives null.
        String v = s.trim();
        if (v.startsWith("#")) {
            v = v.substring(1);
        } else if (v.toLowerCase(Locale.ROOT).startsWith("0x")) {
            v = v.substring(2);
        }
        if (v.length() == 3) {
            v = "" + v.charAt(0) + v.charAt(0) + v.charAt(1) + v.charAt(1) + v.charAt(2) + v.charAt(2);
        }
        try {
            return v.length() == 6 ? Integer.parseInt(v, 16) : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** One animated-parameter row: drag the value, click the key to add/remove a key or clear the track (shift). */
    private final class ParamSlider extends AbstractWidget implements Tipped {
        private static final int KEY_W = 12;
        private final FxParam param;
        private final Overlay overlay;
        private final Anim.Value hover = new Anim.Value(0f, Theme.FAST);
        private boolean dragging;
        private float shownValue = Float.NaN;
        private String shownText = "";

        ParamSlider(FxParam param, Overlay overlay) {
            super(0, 0, 0, 14, Component.translatable("justreplay.overlay.param." + param.name()));
            this.param = param;
            this.overlay = overlay;
            this.label = getMessage().getString();
        }

        private final String label;

        /**
         * The label takes 36% of the width, at most 58 px; the track gets the rest, at least 10
         * px.
         */
        private int labelW() {
            return Math.min(58, width * 36 / 100);
        }

        private int trackX() {
            return getX() + labelW();
        }

        private int trackW() {
            return Math.max(10, width - labelW() - 30 - KEY_W);
        }

        private int keyX() {
            return getX() + width - KEY_W;
        }

        @Override
        public Component tooltip() {
            return tc("justreplay.overlay.param.tip");
        }

        @Override
        protected void extractWidgetRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
            Font font = Minecraft.getInstance().font;
            int x = getX(), y = getY();
            // Hover eases toward 1 while hovered or dragged and enlarges the knob by up to one
            // pixel.
            float h = hover.to(isHovered() || dragging ? 1f : 0f);
            float value = overlay.value(param, cursor());

            g.text(font, Paint.ellipsize(font, label, labelW() - 4), x + 3, y + (height - 7) / 2, Theme.TEXT_DIM, false);
            int tx = trackX(), tw = trackW();
            // Position along the track as a 0..1 fraction of the parameter range; the fill is
            // always drawn at least 4 px wide.
            float t = (value - param.min()) / (param.max() - param.min());
            float ty = y + height / 2f - 2f;
            Paint.rect(g, tx, ty, tw, 4, 2, Theme.TRACK);
            boolean animated = overlay.animated(param);
            int fill = animated ? 0xFF4DD0E1 : Theme.ACCENT;
            Paint.rect(g, tx, ty, Math.max(4, tw * t), 4, 2, fill);
            Paint.circle(g, tx + tw * t, ty + 2, 3.5f + h, 0xFFFFFFFF);

            // shownValue starts as NaN, which never equals any value, so the first frame always
            // formats the text.
            if (value != shownValue) { // reformat only when the value changes
                shownValue = value;
                float range = param.max() - param.min();
                // Ranges of 20 or more show whole numbers; smaller ranges show two decimals.
                shownText = range >= 20 ? Integer.toString(Math.round(value))
                        : String.format(Locale.ROOT, "%.2f", value);
            }
            g.text(font, shownText, tx + tw + 3, y + (height - 7) / 2, Theme.TEXT, false);

            // Key icon: bright and larger when a key sits at the cursor, mixed when the track is animated.
            FxEffect.Key key = overlay.keyAt(param, cursor());
            // Key icon: bright when a key sits at the cursor, half-mixed when the track has other
            // keys, muted when it has none.
            int color = key != null ? 0xFF4DD0E1
                    : animated ? Theme.mix(0xFF4DD0E1, Theme.TEXT_MUTED, 0.5f) : Theme.TEXT_MUTED;
            Paint.iconCentered(g, Icon.KEY, keyX(), y, KEY_W, height, key != null ? 9 : 7, color);
        }

        @Override
        public void onClick(MouseButtonEvent event, boolean doubleClick) {
            double mx = event.x();
            // A press on the key column toggles a key; anywhere else starts a drag and sets the
            // value right away.
            if (mx >= keyX()) {
                toggleKey();
                return;
            }
            dragging = true;
            setFrom(mx);
        }

        @Override
        protected void onDrag(MouseButtonEvent event, double dx, double dy) {
            double mx = event.x();
            if (dragging) {
                setFrom(mx);
            }
        }

        @Override
        public void onRelease(MouseButtonEvent event) {
            // Saving waits for release instead of happening on every drag step.
            if (dragging) {
                dragging = false;
                save();
            }
        }

        private void setFrom(double mx) {
            // The pointer maps to a 0..1 fraction, then to a value snapped to the step. Example:
            // range 0..10, step 0.5, 100 px track, press 37 px in gives 3.7, snapped to 3.5, then
            // clamped.
            double t = Math.max(0, Math.min(1, (mx - trackX()) / Math.max(1, trackW())));
            float v = (float) (param.min() + t * (param.max() - param.min()));
            v = Math.round(v / param.step()) * param.step();
            overlay.edit(param, cursor(), param.clamp(v));
        }

        /** Click the key: clear the whole track (shift) or add/remove the key at the cursor. */
        private void toggleKey() {
            // Shift removes the parameter's whole key list; otherwise the key at the cursor is
            // removed, or a key is added holding the current value, so adding one leaves the shown
            // value unchanged.
            if (Minecraft.getInstance().hasShiftDown()) {
                overlay.keys.remove(param.name());
            } else {
                FxEffect.Key key = overlay.keyAt(param, cursor());
                if (key != null) {
                    overlay.removeKey(param, key);
                } else {
                    overlay.setKey(param, cursor(), overlay.value(param, cursor()));
                }
            }
            save();
        }

        @Override
        protected void updateWidgetNarration(NarrationElementOutput narrationElementOutput) {
            defaultButtonNarrationText(narrationElementOutput);
        }
    }

    // ---- lane ----

    private enum Drag { MOVE, START, END }

    /** A single row to draw, with its pixel rect. */
    private record Bar(Overlay overlay, int x0, int x1, int y, int h) {
    }

    /** Assigns each overlay a sub-row (max {@value #MAX_ROWS}) by interval partitioning. */
    private Map<Overlay, Integer> rows() {
        // rows() is called from drawing, hit-testing and the lane height alike, so the frozen map
        // keeps all three on one layout during a drag.
        if (frozenRows != null) {
            return frozenRows; // stable while a bar is dragged, so it follows the cursor
        }
        // Keyed by instance rather than by equals.
        Map<Overlay, Integer> rows = new IdentityHashMap<>();
        List<Overlay> sorted = new ArrayList<>(project().overlays);
        // Greedy interval partitioning: in start order, each overlay takes the first row whose
        // last end is before its start. Example: A 0..100, B 50..150 and C 100..200 land in rows
        // 0, 1 and 2; C can't share with A, because the test is strict.
        sorted.sort((a, b) -> Integer.compare(a.start, b.start));
        int[] ends = new int[MAX_ROWS];
        Arrays.fill(ends, Integer.MIN_VALUE);
        for (Overlay o : sorted) {
            int row = -1;
            for (int r = 0; r < MAX_ROWS; r++) {
                if (ends[r] < o.start) {
                    row = r;
                    break;
                }
            }
            // ends keeps the later end, so a row that holds stacked bars stays busy until its
            // longest bar ends.
            if (row < 0) { // more than MAX_ROWS concurrent: stack on the row that ends first
                row = 0;
                for (int r = 1; r < MAX_ROWS; r++) {
                    if (ends[r] < ends[row]) {
                        row = r;
                    }
                }
            }
            ends[row] = Math.max(ends[row], o.end);
            rows.put(o, row);
        }
        return rows;
    }

    private static int rowCount(Map<Overlay, Integer> rows) {
        int n = 0;
        for (int r : rows.values()) {
            n = Math.max(n, r + 1);
        }
        // Returns at least 1, even for an empty map.
        return Math.max(1, n);
    }

    int laneHeight(boolean compact) {
        if (project().overlays.isEmpty()) {
            return 0;
        }
        int rows = rowCount(rows());
        // One row gives 10 or 12 px; more rows take 6 or 7 px each plus 1, e.g. 3 rows non-compact
        // is 22.
        return rows == 1 ? (compact ? 10 : 12) : rows * (compact ? 6 : 7) + 1;
    }

    private List<Bar> bars(EditorTimeline t, int y, int h) {
        Map<Overlay, Integer> rows = rows();
        int count = rowCount(rows);
        // Rows split the height minus 1 px; with h 22 and 3 rows, each row is 7 px and each bar is
        // 5 px tall.
        int rowH = count == 1 ? h : (h - 1) / count;
        List<Bar> bars = new ArrayList<>();
        for (Overlay o : project().overlays) {
            // Overlays missing from the map fall back to row 0.
            int row = rows.getOrDefault(o, 0);
            bars.add(new Bar(o, t.xOf(o.start), t.xOf(o.end), y + 1 + row * rowH, Math.max(2, rowH - 2)));
        }
        return bars;
    }

    void renderLane(GuiGraphicsExtractor g, Font font, EditorTimeline t, int y, int h) {
        for (Bar bar : bars(t, y, h)) {
            Overlay o = bar.overlay();
            // Bars wholly outside the visible timeline, with 2 px slack, are skipped.
            if (bar.x1() < t.x - 2 || bar.x0() > t.x + t.w + 2) {
                continue;
            }
            boolean sel = o.id.equals(selectedId);
            int base = o.isImage() ? IMAGE_COLOR : TEXT_COLOR;
            // Alpha 0x4D for hidden overlays, 0xF2 for the selected one, else 0xA6.
            int alpha = !o.visible ? 0x4D : sel ? 0xF2 : 0xA6;
            int x0 = bar.x0(), w = Math.max(2, bar.x1() - bar.x0());
            Paint.rect(g, x0, bar.y(), w, bar.h(), 3, Theme.withAlpha(base, alpha),
                    Theme.withAlpha(Theme.mix(base, 0xFF000000, 0.25f), alpha));
            // Darken the fade-in and fade-out spans.
            int fi = Math.min(w, t.xOf(o.start + o.fadeIn) - x0);
            int fo = Math.min(w, bar.x1() - t.xOf(o.end - o.fadeOut));
            if (fi > 1) {
                Paint.rect(g, x0, bar.y(), fi, bar.h(), 3, 0x33000000);
            }
            if (fo > 1) {
                Paint.rect(g, bar.x1() - fo, bar.y(), fo, bar.h(), 3, 0x33000000);
            }
            if (sel) { // white frame, edge handles and key ticks
                Paint.outline(g, x0 - 1, bar.y() - 1, w + 2, bar.h() + 2, 4, 0xFFFFFFFF);
                g.fill(x0, bar.y() + 1, x0 + 1, bar.y() + bar.h() - 1, 0xFFFFFFFF);
                g.fill(bar.x1() - 1, bar.y() + 1, bar.x1(), bar.y() + bar.h() - 1, 0xFFFFFFFF);
                // Key ticks for every parameter are drawn under the selected bar, but only where
                // they fall inside the view.
                for (List<FxEffect.Key> keys : o.keys.values()) {
                    for (FxEffect.Key key : keys) {
                        int kx = t.xOf(key.tick);
                        if (kx >= t.x - 3 && kx <= t.x + t.w + 3) {
                            Paint.rect(g, kx - 1.5f, bar.y() + bar.h() - 3, 3, 3, 1f, 0xFFFFFFFF);
                        }
                    }
                }
            }
            // Labels need bars at least 9 px tall and wider than 14 px; the x stays at the view's
            // left edge when a bar starts off-screen.
            if (bar.h() >= 9 && w > 14) {
                String label = font.plainSubstrByWidth(o.displayName(), w - 5);
                if (!label.isEmpty()) {
                    g.text(font, label, Math.max(x0, t.x) + 3, bar.y() + (bar.h() - 7) / 2, 0xFF0B0F16, false);
                }
            }
        }
    }

    private Bar barAt(EditorTimeline t, double mx, double my) {
        // A negative y means the overlay lane is not laid out, so nothing can be hit.
        int y = t.laneY(EditorTimeline.Lane.OVERLAYS);
        if (y < 0) {
            return null;
        }
        List<Bar> bars = bars(t, y, t.heightOf(EditorTimeline.Lane.OVERLAYS));
        // Test the selected bar first.
        bars.sort((a, b) -> Boolean.compare(b.overlay().id.equals(selectedId), a.overlay().id.equals(selectedId)));
        for (Bar bar : bars) {
            // The hit area is 1 px beyond the bar vertically and 3 px horizontally.
            if (my < bar.y() - 1 || my > bar.y() + bar.h() + 1) {
                continue;
            }
            if (mx < bar.x0() - 3 || mx > bar.x1() + 3) {
                continue;
            }
            return bar;
        }
        return null;
    }

    boolean mouseClicked(EditorTimeline t, double mx, double my) {
        Bar bar = barAt(t, mx, my);
        if (bar == null) {
            return false;
        }
        Overlay o = bar.overlay();
        // Bars under 10 px are only ever moved, so they stay easy to grab; on wider bars the start
        // edge is checked before the end edge, each within 3 px.
        boolean wide = bar.x1() - bar.x0() >= 10;
        if (wide && Math.abs(mx - bar.x0()) <= 3) {
            dragMode = Drag.START;
            // grab is measured from the edge that will be moved, so tickAt(mx - grab) yields that
            // edge's new tick.
            grab = mx - bar.x0();
        } else if (wide && Math.abs(mx - bar.x1()) <= 3) {
            dragMode = Drag.END;
            grab = mx - bar.x1();
        } else {
            dragMode = Drag.MOVE;
            grab = mx - bar.x0();
        }
        frozenRows = rows(); // pin the row layout for the whole drag
        dragging = o;
        dragMoved = false;
        pressX = mx;
        // The refresh happens only when the press changes the selection.
        if (!o.id.equals(selectedId)) {
            selectedId = o.id;
            screen.refresh();
        }
        return true;
    }

    boolean mouseDragged(EditorTimeline t, double mx) {
        if (dragging == null) {
            return false;
        }
        // Moves stay inside a 3 px dead zone until it is first left; after that every move
        // applies, even back inside it.
        if (!dragMoved && Math.abs(mx - pressX) < 3) {
            return true;
        }
        dragMoved = true;
        int duration = session.playback().duration();
        int tick = t.tickAt(mx - grab);
        Overlay o = dragging;
        switch (dragMode) {
            // Start stays in 0..end-1 and end in start+1..duration; a move keeps the length and
            // clamps the start to 0..duration-length, e.g. length 200, duration 1000, tick 900
            // gives 800.
            case START -> o.start = Math.max(0, Math.min(o.end - 1, tick));
            case END -> o.end = Math.max(o.start + 1, Math.min(duration, tick));
            default -> {
                int length = o.end - o.start;
                int start = Math.max(0, Math.min(Math.max(0, duration - length), tick));
                // The move is applied as a tick delta through Overlay.shift.
                o.shift(start - o.start);
            }
        }
        return true;
    }

    boolean mouseReleased() {
        if (dragging == null) {
            return false;
        }
        // Release always clears the drag, unfreezes the rows and saves, but rebuilds the form only
        // after a real move.
        dragging = null;
        frozenRows = null;
        save();
        if (dragMoved) {
            screen.refresh();
        }
        return true;
    }

    boolean dragging() {
        return dragging != null;
    }

    /**
     * Off any bar this gives the lane hint; on a bar, the name and its start-to-end range.
     */
    Component tooltip(EditorTimeline t, double mx, double my) {
        Bar bar = barAt(t, mx, my);
        if (bar == null) {
            return tc("justreplay.overlay.lane.tip");
        }
        Overlay o = bar.overlay();
        return Component.literal(o.displayName() + "  "
                + Timeline.formatTicks(o.start) + " - " + Timeline.formatTicks(o.end));
    }
}
