/*
 * Builds the Effects tab of the replay editor as a Form and draws the effect and transition marks
 * on the timeline. Every control reads the ReplayProject held by the ReplaySession. Its callback
 * changes that project, calls saveProject, and usually calls screen.refresh so the Form is rebuilt
 * from the new state. The scope, the selected effect id, the chosen add type and the chosen preset
 * live in static fields, so they outlive each EffectsPanel built for a rebuild. The static
 * buildTransition, renderTransitions and renderEffectKeys helpers take the project or session as
 * parameters instead. ParamSlider edits one effect parameter at the playhead tick and saves only
 * when a drag ends or a keyframe is toggled.
 */
package com.sytelix.justreplay.gui;

import com.sytelix.justreplay.editor.ReplayProject;
import com.sytelix.justreplay.editor.fx.FxEffect;
import com.sytelix.justreplay.editor.fx.FxParam;
import com.sytelix.justreplay.editor.fx.FxPresets;
import com.sytelix.justreplay.editor.fx.FxType;
import com.sytelix.justreplay.editor.fx.LutLibrary;
import com.sytelix.justreplay.editor.fx.TransitionType;
import com.sytelix.justreplay.gui.ui.Anim;
import com.sytelix.justreplay.gui.ui.Dropdown;
import com.sytelix.justreplay.gui.ui.Form;
import com.sytelix.justreplay.gui.ui.GlassButton;
import com.sytelix.justreplay.gui.ui.GlassSwitch;
import com.sytelix.justreplay.gui.ui.Icon;
import com.sytelix.justreplay.gui.ui.ListRow;
import com.sytelix.justreplay.gui.ui.Paint;
import com.sytelix.justreplay.gui.ui.Stepper;
import com.sytelix.justreplay.gui.ui.Theme;
import com.sytelix.justreplay.gui.ui.Tipped;
import com.sytelix.justreplay.replay.ReplaySession;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Util;

/**
 * Effects tab: the post-FX stack, the fade controls, and the cut transition
 * editor. Effect parameters are sliders; a key icon toggles a keyframe at the
 * playhead.
 */
final class EffectsPanel {

    /** Persists across tab switches. */
    private static String scope = "";
    /**
     * The selection is kept as an id rather than an FxEffect reference, and selected() looks it up
     * again on every build. A deleted effect therefore resolves to null instead of a stale object.
     */
    private static String selectedId;
    /**
     * The add and preset choices are only remembered here; nothing reaches the project until the
     * matching button runs addEffect or applyPreset.
     */
    private static FxType addType = FxType.VIGNETTE;
    private static FxPresets preset = FxPresets.CINEMATIC;

    /** Keyframe tick marks on the timeline. */
    static final int FX_COLOR = 0xFFC08CFF;

    private final EditorScreen screen;
    private final ReplaySession session;

    EffectsPanel(EditorScreen screen, ReplaySession session) {
        this.screen = screen;
        this.session = session;
    }

    private static Component tc(String key) {
        return Component.translatable(key);
    }

    private ReplayProject project() {
        return session.project();
    }

    private void save() {
        session.saveProject();
    }

    /**
     * Linear search of the whole effect list by id. Returns null when nothing is selected or the
     * id no longer matches any effect.
     */
    private FxEffect selected() {
        if (selectedId == null) {
            return null;
        }
        for (FxEffect e : project().effects) {
            if (selectedId.equals(e.id)) {
                return e;
            }
        }
        return null;
    }

    /** Effects are edited one scope at a time: the whole replay or a camera. */
    private boolean inScope(FxEffect effect) {
        // An empty scope matches only effects whose isGlobal() is true. Any other scope matches
        // only effects whose camera field equals that camera id, so one effect is never listed
        // under two scopes.
        return scope.isEmpty() ? effect.isGlobal() : scope.equals(effect.camera);
    }

    void build(Form f) {
        // This check has to come before the selection check below, because resetting the scope can
        // put the selected effect out of scope.
        if (!scope.isEmpty() && project().camera(scope) == null) {
            // fall back to the whole replay when the camera no longer exists
            scope = "";
        }
        FxEffect selected = selected();
        // A selection left over from another scope is dropped, so the editor section below only
        // ever shows an effect that is drawn in the stack.
        if (selected != null && !inScope(selected)) {
            selected = null;
            selectedId = null;
        }

        // --- master controls ---
        f.header(tc("justreplay.fx.section"), Icon.BOLT);
        f.put(new GlassSwitch(tc("justreplay.fx.enabled"),
                () -> project().effectsEnabled,
                () -> {
                    project().effectsEnabled = !project().effectsEnabled;
                    save();
                }).icon(Icon.BOLT).tip(tc("justreplay.fx.enabled.tip")), 0, 2);
        // This switch does not touch the project or save it; it only turns the session's camera
        // path on or off, so effects can be previewed along it.
        f.put(new GlassSwitch(tc("justreplay.editor.preview"),
                session::isCameraPathActive,
                () -> session.setCameraPath(!session.isCameraPathActive()))
                .icon(Icon.EYE).tip(tc("justreplay.fx.preview.tip")), 1, 2);
        f.next();

        // --- scope: project-wide or one camera ---
        List<String> scopes = new ArrayList<>();
        // The empty string stands for the whole replay and always comes first, followed by each
        // camera id in project order.
        scopes.add("");
        for (ReplayProject.Camera camera : project().cameras) {
            scopes.add(camera.id);
        }
        f.full(new Dropdown<>(screen, tc("justreplay.fx.scope"), scopes, scope,
                this::scopeLabel,
                v -> {
                    scope = v;
                    selectedId = null; // the drawn stack changes scope
                    screen.refresh();
                }).icon(Icon.CAMERA).tip(tc("justreplay.fx.scope.tip")));
        f.put(new Dropdown<>(screen, Component.empty(), List.of(FxPresets.values()), preset,
                p -> tc(p.translationKey()), v -> preset = v)
                .tip(tc("justreplay.fx.preset.tip")), 0, 2);
        f.put(new GlassButton(tc("justreplay.fx.preset.apply"), b -> applyPreset())
                .icon(Icon.PLUS), 1, 2);
        f.next();
        f.put(new Dropdown<>(screen, Component.empty(), List.of(FxType.values()), addType,
                t -> tc(t.translationKey()), v -> addType = v)
                .tip(tc("justreplay.fx.add.tip")), 0, 2);
        f.put(new GlassButton(tc("justreplay.fx.add"), b -> addEffect(addType))
                .icon(Icon.PLUS).style(GlassButton.Style.PRIMARY), 1, 2);
        f.next();

        // --- effect stack of the current scope ---
        f.header(tc("justreplay.fx.stack"), Icon.SORT);
        // Stays false when no effect matches the scope, and then a placeholder paragraph replaces
        // the empty stack.
        boolean any = false;
        for (FxEffect effect : project().effects) {
            if (!inScope(effect)) {
                continue;
            }
            any = true;
            FxType type = effect.fxType();
            // An effect whose stored type has no FxType is still listed under its raw type string,
            // so it can be selected and deleted.
            Component label = type == null ? Component.literal(effect.type)
                    : tc(type.translationKey());
            f.full(new ListRow(label, b -> {
                selectedId = effect.id;
                screen.refresh();
            })
            .detail(detail(effect))
            .icon(Icon.BOLT)
            .action(() -> effect.enabled ? Icon.EYE : Icon.EYE_OFF,
                    tc("justreplay.fx.toggle.tip"), () -> {
                        // Toggling visibility flips the flag and saves without a refresh, because
                        // the row's icon supplier reads effect.enabled on every draw.
                        effect.enabled = !effect.enabled;
                        save();
                    })
            .selected(() -> effect.id.equals(selectedId)));
        }
        if (!any) {
            f.paragraph(tc(scope.isEmpty() ? "justreplay.fx.none" : "justreplay.fx.none.camera"),
                    Theme.TEXT_MUTED);
        }

        if (selected != null) {
            buildEffect(f, selected);
        }

        buildFades(f);
    }

    /** Scope label: the replay, or the camera's 1-based number + name. */
    private Component scopeLabel(String id) {
        // The index is 1-based, so the second camera in the list is shown as "2 " followed by its
        // name. An id with no camera shows "?".
        if (id.isEmpty()) {
            return tc("justreplay.fx.scope.global");
        }
        ReplayProject.Camera camera = project().camera(id);
        return Component.literal(camera == null ? "?"
                : (project().cameras.indexOf(camera) + 1) + " " + camera.name);
    }

    /** Short stack detail: "K" when any parameter is keyframed. */
    private static String detail(FxEffect effect) {
        // An unknown type gives an empty detail, because its parameters cannot be listed.
        FxType type = effect.fxType();
        if (type == null) {
            return "";
        }
        for (FxParam p : type.params) {
            if (effect.animated(p)) {
                return "K";
            }
        }
        return "";
    }

    private void buildEffect(Form f, FxEffect effect) {
        FxType type = effect.fxType();
        f.header(type == null ? Component.literal(effect.type) : tc(type.translationKey()),
                Icon.EDIT);
        // The move, duplicate and delete buttons come before the unknown-type return, so even an
        // effect without a known FxType can be reordered or removed.
        f.put(new GlassButton(Component.empty(), b -> move(effect, -1))
                .icon(Icon.CHEVRON_UP).tip(tc("justreplay.fx.up.tip")), 0, 4);
        f.put(new GlassButton(Component.empty(), b -> move(effect, 1))
                .icon(Icon.CHEVRON_DOWN).tip(tc("justreplay.fx.down.tip")), 1, 4);
        f.put(new GlassButton(Component.empty(), b -> duplicate(effect))
                .icon(Icon.COPY).tip(tc("justreplay.fx.duplicate.tip")), 2, 4);
        f.put(new GlassButton(Component.empty(), b -> delete(effect))
                .icon(Icon.TRASH).style(GlassButton.Style.DANGER)
                .tip(tc("justreplay.fx.delete.tip")), 3, 4);
        f.next();

        if (type == null) {
            f.paragraph(tc("justreplay.fx.unknown"), Theme.WARNING);
            return;
        }
        if (type == FxType.LUT) {
            List<String> files = LutLibrary.list();
            if (files.isEmpty()) {
                f.paragraph(tc("justreplay.fx.lut.none"), Theme.TEXT_MUTED);
            } else {
                // Building the section repairs the file: an empty name or one missing from the
                // scanned list is replaced by the first scanned file and saved right away. With no
                // LUT files at all, the stored name is left untouched.
                if (effect.file.isEmpty() || !files.contains(effect.file)) {
                    effect.file = files.get(0);
                    save();
                }
                f.full(new Dropdown<>(screen, tc("justreplay.fx.lut.file"), files, effect.file,
                        Component::literal, v -> {
                            effect.file = v;
                            save();
                        }).icon(Icon.FILM));
            }
            f.put(new GlassButton(tc("justreplay.audio.folder"), b ->
                    Util.getPlatform().openPath(LutLibrary.folder()))
                    .icon(Icon.FOLDER), 0, 2);
            f.put(new GlassButton(tc("justreplay.fx.lut.reload"), b -> {
                LutLibrary.reload();
                // Reload rescans the LUT folder; the refresh rebuilds the dropdown from the new
                // list.
                screen.refresh(); // the scanned list may have grown
            }).icon(Icon.ROTATE).tip(tc("justreplay.fx.lut.reload.tip")), 1, 2);
            f.next();
        }
        for (FxParam param : type.params) {
            // A choice parameter becomes a dropdown of indices into param.choices(), with the text
            // of each choice as its label. The current entry is the base value rounded, so a
            // stored 2.0 selects the third choice.
            if (param.isChoice()) {
                List<Integer> choices = new ArrayList<>();
                for (int i = 0; i < param.choices().length; i++) {
                    choices.add(i);
                }
                f.full(new Dropdown<>(screen, tc(param.translationKey()),
                        choices, Math.round(effect.base(param)),
                        index -> Component.literal(param.choices()[index]), v -> {
                    // The chosen index goes into the base values map as a float, keyed by the
                    // parameter name. Keys are not touched and no refresh follows.
                    effect.values.put(param.name(), (float) v);
                    save();
                }));
            } else {
                f.full(new ParamSlider(param, effect));
            }
        }
        // The text is supplied on every draw, so the key count follows keyframe toggles without a
        // rebuild.
        f.text(() -> keyInfo(effect), Theme.TEXT_MUTED);
    }

    private Component keyInfo(FxEffect effect) {
        FxType type = effect.fxType();
        if (type == null) {
            return null;
        }
        // Counts keys only for the parameters of the current type; entries in keys under other
        // names are not included. A parameter with no list counts as zero.
        int keys = 0;
        for (FxParam p : type.params) {
            List<FxEffect.Key> list = effect.keys.get(p.name());
            keys += list == null ? 0 : list.size();
        }
        return keys == 0 ? tc("justreplay.fx.keys.none")
                : Component.translatable("justreplay.fx.keys", keys);
    }

    private void buildFades(Form f) {
        f.header(tc("justreplay.fx.fades"), Icon.FILM);
        // Fades are stored in ticks and shown in seconds at 20 ticks per second, so 30 ticks reads
        // as 1.50 s.
        f.full(new Stepper(tc("justreplay.fx.fade_in"), () -> project().fadeIn / 20.0, "s", 2,
                () -> fade(true, -step()), () -> fade(true, step()))
                .icon(Icon.ARROW_UP).tip(tc("justreplay.fx.fade.tip")));
        f.full(new Stepper(tc("justreplay.fx.fade_out"), () -> project().fadeOut / 20.0, "s", 2,
                () -> fade(false, -step()), () -> fade(false, step()))
                .icon(Icon.ARROW_DOWN).tip(tc("justreplay.fx.fade.tip")));
        f.full(new GlassSwitch(tc("justreplay.fx.fade_white"),
                () -> project().fadeWhite,
                () -> {
                    project().fadeWhite = !project().fadeWhite;
                    save();
                }).icon(Icon.EYE));
    }

    /** Ticks per fade step; Shift = 1 tick for fine adjustment. */
    private static int step() {
        return Minecraft.getInstance().hasShiftDown() ? 1 : 10;
    }

    private void fade(boolean in, int delta) {
        if (in) {
            // Each fade is clamped to 0 to 400 ticks (0 to 20 s). For example, 395 plus a step of
            // 10 becomes 400, and 5 minus 10 becomes 0.
            project().fadeIn = Math.max(0, Math.min(400, project().fadeIn + delta));
        } else {
            project().fadeOut = Math.max(0, Math.min(400, project().fadeOut + delta));
        }
        save();
    }

    private void addEffect(FxType type) {
        // The new effect is created in the current scope, so it appears in the stack being edited
        // and becomes the selection.
        FxEffect effect = new FxEffect(type, scope);
        if (type == FxType.LUT) {
            List<String> files = LutLibrary.list();
            effect.file = files.isEmpty() ? "" : files.get(0); // default to the first available LUT
        }
        project().effects.add(effect);
        selectedId = effect.id;
        save();
        screen.refresh();
    }

    private void applyPreset() {
        // The preset builds its effects for the current scope and appends them after the existing
        // ones. The first new effect is selected; an empty preset leaves the selection as it was.
        List<FxEffect> added = preset.build(scope);
        project().effects.addAll(added);
        if (!added.isEmpty()) {
            selectedId = added.get(0).id;
        }
        save();
        screen.refresh();
    }

    /**
     * Move within the edited scope: the adjacent target is another effect of
     * the same scope, never one of another scope, which the filtered list
     * does not draw. Full-list indices are fine for list.set, an effect being
     * unique.
     */
    private void move(FxEffect effect, int direction) {
        List<FxEffect> list = project().effects;
        int i = list.indexOf(effect);
        // The loop walks away from the effect and skips entries of other scopes until it finds one
        // in scope, then swaps the two. With [G1, C1, G2] in the global scope, moving G2 up skips
        // C1 and gives [G2, C1, G1]. With no in-scope neighbour, nothing changes and nothing is
        // saved.
        for (int j = i + direction; j >= 0 && j < list.size(); j += direction) {
            if (inScope(list.get(j))) {
                list.set(i, list.get(j));
                list.set(j, effect);
                save();
                screen.refresh();
                return;
            }
        }
    }

    private void duplicate(FxEffect effect) {
        FxEffect copy = effect.copy();
        List<FxEffect> list = project().effects;
        // The copy goes directly after the original, so it is next to it in the drawn stack, and
        // the copy becomes the selection.
        list.add(list.indexOf(effect) + 1, copy);
        selectedId = copy.id;
        save();
        screen.refresh();
    }

    private void delete(FxEffect effect) {
        project().effects.remove(effect);
        // The selection is cleared instead of moving to a neighbour, so after a delete the
        // parameter editor closes.
        selectedId = null;
        save();
        screen.refresh();
    }

    /** Applies a preset without any GUI. */
    static List<FxEffect> applyPreset(ReplayProject project, FxPresets preset, String camera) {
        // Unlike the instance applyPreset, this adds the built effects to the given project
        // without changing the selection, saving or refreshing.
        List<FxEffect> added = preset.build(camera);
        project.effects.addAll(added);
        return added;
    }

    // --- cut transition ---

    static void buildTransition(Form f, EditorScreen screen, ReplaySession session,
            ReplayProject.Cut cut) {
        f.header(tc("justreplay.fx.transition"), Icon.FILM);
        ReplayProject project = session.project();
        // No transition can be edited when no cut is given or the cut has been removed from the
        // project.
        if (cut == null || !project.cuts.contains(cut)) {
            f.paragraph(tc("justreplay.fx.transition.select"), Theme.TEXT_MUTED);
            return;
        }
        // The first cut has nothing before it to blend from, so it gets a message instead of
        // controls; renderTransitions skips index 0 in the same way.
        if (project.cuts.indexOf(cut) == 0) {
            f.paragraph(tc("justreplay.fx.transition.first"), Theme.TEXT_MUTED);
            return;
        }
        TransitionType type = cut.transitionType();
        f.full(new Dropdown<>(screen, tc("justreplay.fx.transition.type"),
                List.of(TransitionType.values()), type, t -> tc(t.translationKey()), v -> {
                    // The type is stored by enum name. The refresh is needed because the duration
                    // and direction controls below depend on the type.
                    cut.transition = v.name();
                    session.saveProject();
                    screen.refresh();
                }).icon(Icon.FILM).tip(tc("justreplay.fx.transition.tip")));
        // A plain cut has no duration or direction, so the section ends after the type dropdown.
        if (type == TransitionType.CUT) {
            return;
        }
        f.full(new Stepper(tc("justreplay.fx.transition.duration"),
                () -> cut.transitionTicks / 20.0, "s", 2,
                () -> duration(session, cut, -1), () -> duration(session, cut, 1))
                .icon(Icon.CLOCK).tip(tc("justreplay.fx.duration.tip")));
        // The direction row exists only for types marked directional. Its choices come from
        // TransitionType.DIRECTIONS, and their lowercase form builds each translation key.
        if (type.directional) {
            f.full(new Dropdown<>(screen, tc("justreplay.fx.transition.direction"),
                    List.of(TransitionType.DIRECTIONS), cut.transitionDir,
                    d -> tc("justreplay.fx.direction." + d.toLowerCase(Locale.ROOT)),
                    v -> {
                        cut.transitionDir = v;
                        session.saveProject();
                    }).icon(Icon.ARROW_UP));
        }
    }

    /** Steps the duration through the standard durations, Shift = 1 tick. */
    private static void duration(ReplaySession session, ReplayProject.Cut cut, int direction) {
        if (Minecraft.getInstance().hasShiftDown()) {
            // With Shift held, the duration moves by one tick and is clamped to 1 to 200 ticks.
            cut.transitionTicks = Math.max(1, Math.min(200, cut.transitionTicks + direction));
        } else {
            int[] steps = TransitionType.DURATIONS;
            int value = cut.transitionTicks;
            // Moving up picks the first entry of DURATIONS that is larger than the current value,
            // and the last entry when none is. For example, with steps 5, 10 and 20 and a current
            // value of 12, up gives 20. This assumes DURATIONS is in ascending order.
            if (direction > 0) {
                value = steps[steps.length - 1];
                for (int s : steps) {
                    if (s > cut.transitionTicks) {
                        value = s;
                        break;
                    }
                }
            } else {
                // Moving down scans from the end for the first entry smaller than the current
                // value, and falls back to the first entry. With steps 5, 10 and 20, a current
                // value of 12 becomes 10, and a value of 3 becomes 5.
                value = steps[0];
                for (int i = steps.length - 1; i >= 0; i--) {
                    if (steps[i] < cut.transitionTicks) {
                        value = steps[i];
                        break;
                    }
                }
            }
            cut.transitionTicks = value;
        }
        session.saveProject();
    }

    /** Timeline rendering of the transitions. */
    static void renderTransitions(GuiGraphicsExtractor g, EditorTimeline t,
            ReplayProject project, int y, int h) {
        List<ReplayProject.Cut> cuts = project.cuts;
        // Starting at index 1 skips the first cut, which never has a transition drawn, and plain
        // cuts are skipped just below.
        for (int i = 1; i < cuts.size(); i++) {
            ReplayProject.Cut cut = cuts.get(i);
            if (cut.transitionType() == TransitionType.CUT) {
                continue;
            }
            int a = t.xOf(cut.tick);
            // The span runs from the cut tick to the end of the transition, and is widened to at
            // least 3 pixels so that short transitions stay visible when zoomed out.
            int b = Math.max(a + 3, t.xOf(cut.tick + cut.transitionTicks));
            // Spans that lie fully outside the visible track, with a 2-pixel margin on each side,
            // are skipped.
            if (b < t.x - 2 || a > t.x + t.w + 2) {
                continue;
            }
            // Each 1-pixel column is drawn as a bar anchored at the bottom, so together the
            // columns form a ramp.
            int steps = Math.max(1, b - a);
            for (int px = 0; px < steps; px++) {
                // The top moves up across the span. With h = 13 and 10 columns, the column at px 0
                // starts at y + 11, just above the bottom edge y + 12, and the column at px 5
                // starts at y + 6.
                int top = y + 1 + Math.round((h - 3) * (1.0f - (float) px / steps));
                g.fill(a + px, top, a + px + 1, y + h - 1, 0x59FFFFFF);
            }
            // A bright 1-pixel line marks the exact tick where the cut starts.
            g.fill(a, y + 1, a + 1, y + h - 1, 0xF2FFFFFF);
        }
    }

    /** Keyframe marks of every effect along the bottom of the strip. */
    static void renderEffectKeys(GuiGraphicsExtractor g, EditorTimeline t,
            ReplayProject project, int y, int h) {
        // Marks are drawn for every effect in the project, whatever the panel's current scope, and
        // for the keys of every parameter name.
        for (FxEffect effect : project.effects) {
            if (effect.keys.isEmpty()) {
                continue;
            }
            for (List<FxEffect.Key> list : effect.keys.values()) {
                for (FxEffect.Key key : list) {
                    int kx = t.xOf(key.tick);
                    if (kx >= t.x - 3 && kx <= t.x + t.w + 3) {
                        // Each key is a 3-pixel square centred on its tick, sitting 4 pixels above
                        // the bottom of the strip. Keys within 3 pixels outside the track are
                        // still drawn, so marks at the edge are not cut off.
                        Paint.rect(g, kx - 1.5f, y + h - 4, 3, 3, 1.0f, FX_COLOR);
                    }
                }
            }
        }
    }

    /** One effect parameter slider: drag to set the value at the playhead; the
     * key icon toggles a keyframe there, Shift clears all keys of the parameter. */
    private final class ParamSlider extends AbstractWidget implements Tipped {

        /**
         * The key toggle is a 12-pixel column at the right edge of the widget. Clicks landing in
         * it never move the slider.
         */
        private static final int KEY_W = 12;

        private final FxParam param;
        private final FxEffect effect;
        private final String label;
        private final Anim.Value hover = new Anim.Value(0f, Theme.FAST);
        /**
         * True only between a click on the track and its release. Drag events are ignored unless a
         * press on the track set this flag.
         */
        private boolean dragging;
        // last formatted value, reformatted only when it changes
        private float shownValue = Float.NaN;
        private String shownText = "";

        ParamSlider(FxParam param, FxEffect effect) {
            super(0, 0, 0, 14, Component.translatable(param.translationKey()));
            this.param = param;
            this.effect = effect;
            // The translated label is resolved once here, so drawing does not convert the
            // Component to a string on every frame.
            this.label = getMessage().getString();
        }

        private int cursor() {
            return session.playback().cursor();
        }

        private int labelW() {
            // The label takes 36 percent of the width, but never more than 58 pixels. At width 200
            // that is 58; at width 100 it is 36.
            return Math.min(58, width * 36 / 100);
        }

        private int trackX() {
            return getX() + labelW();
        }

        private int trackW() {
            // The width left after the label, 30 pixels of value text and the key column, but at
            // least 10. At width 200 the track is 200 - 58 - 30 - 12 = 100 pixels.
            return Math.max(10, width - labelW() - 30 - KEY_W);
        }

        private int keyX() {
            return getX() + width - KEY_W;
        }

        @Override
        public Component tooltip() {
            return tc("justreplay.fx.param.tip");
        }

        @Override
        protected void extractWidgetRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY,
                float partialTick) {
            Font font = Minecraft.getInstance().font;
            int x = getX();
            int y = getY();
            // The hover animation goes from 0 to 1 and is held at 1 during a drag. It grows the
            // knob radius from 3.5 to 4.5 pixels.
            float h = hover.to(isHovered() || dragging ? 1f : 0f);
            // The value drawn is the effect's value at the current playhead tick, so a keyed
            // parameter moves as playback advances.
            float value = effect.value(param, cursor());
            g.text(font, Paint.ellipsize(font, label, labelW() - 4), x + 3,
                    y + (height - 7) / 2, Theme.TEXT_DIM, false);
            int tx = trackX();
            int tw = trackW();
            // The value as a fraction of the parameter range. For example, 1.5 in a range of 0 to
            // 2 gives 0.75, which places the knob three quarters along the track.
            float t = (value - param.min()) / (param.max() - param.min());
            float ty = y + height / 2f - 2;
            Paint.rect(g, tx, ty, tw, 4, 2, Theme.TRACK);
            boolean animated = effect.animated(param);
            int fill = animated ? FX_COLOR : Theme.ACCENT;
            // The fill is never narrower than 4 pixels, so a value at the minimum still shows a
            // rounded cap. Animated parameters are filled in the keyframe colour instead of the
            // accent.
            Paint.rect(g, tx, ty, Math.max(4, tw * t), 4, 2, fill);
            float kr = 3.5f + h;
            Paint.circle(g, tx + tw * t, ty + 2, kr, 0xFFFFFFFF);
            // The text is rebuilt only when the value changes. The starting NaN never equals
            // anything, so the first draw always formats.
            if (value != shownValue) {
                shownValue = value;
                // The precision depends on the range: whole numbers for a range of 20 or more, one
                // decimal from 4 upward, and two decimals below that, so a 0 to 1 parameter shows
                // 0.50.
                float range = param.max() - param.min();
                shownText = range >= 20 ? Integer.toString(Math.round(value))
                        : String.format(Locale.ROOT,
                        range >= 4 ? "%.1f" : "%.2f", value);
            }
            g.text(font, shownText, tx + tw + 3, y + (height - 7) / 2, Theme.TEXT, false);

            // keyframe toggle at the playhead
            FxEffect.Key key = effect.keyAt(param, cursor());
            // The key icon is full colour and larger when a key sits exactly at the playhead. It
            // is half-muted when the parameter has keys elsewhere, and muted when the parameter
            // has none.
            int color = key != null ? FX_COLOR
                    : animated ? Theme.mix(FX_COLOR, Theme.TEXT_MUTED, 0.5f) : Theme.TEXT_MUTED;
            Paint.iconCentered(g, Icon.KEY, keyX(), y, KEY_W, height,
                    key != null ? 9 : 7, color);
        }

        @Override
        public void onClick(MouseButtonEvent event, boolean doubleClick) {
            double mouseX = event.x();
            // The key column is checked first. A click there toggles a key and does not start a
            // drag.
            if (mouseX >= keyX()) {
                toggleKey();
                return;
            }
            dragging = true;
            // A press on the track jumps straight to the clicked value before any drag event
            // arrives.
            setFrom(mouseX);
        }

        @Override
        protected void onDrag(MouseButtonEvent event, double dx, double dy) {
            double mouseX = event.x();
            if (dragging) {
                setFrom(mouseX);
            }
        }

        @Override
        public void onRelease(MouseButtonEvent event) {
            // Drags change the effect in memory on every move, but the project is saved once, on
            // release, and only if the drag started on the track.
            if (dragging) {
                dragging = false;
                save();
            }
        }

        private void setFrom(double mouseX) {
            // The mouse position becomes a fraction of the track, clamped to 0 to 1. The divisor
            // of at least 1 guards against a zero width.
            double t = Math.max(0, Math.min(1, (mouseX - trackX()) / Math.max(1, trackW())));
            float v = (float) (param.min() + t * (param.max() - param.min()));
            // The value is snapped to the nearest multiple of the step and then clamped, since
            // rounding can pass the range. For example, with a 0 to 2 range, step 0.1 and t = 0.5,
            // the value is 1.0.
            v = Math.round(v / param.step()) * param.step();
            effect.edit(param, cursor(), param.clamp(v));
        }

        private void toggleKey() {
            if (Minecraft.getInstance().hasShiftDown()) {
                // Shift removes every key of this parameter by dropping its entry from the keys
                // map. The base value is left alone.
                effect.keys.remove(param.name());
            } else {
                FxEffect.Key key = effect.keyAt(param, cursor());
                if (key != null) {
                    // An existing key at the playhead is removed. Otherwise a key is added at the
                    // playhead holding the value shown there, so adding a key does not change what
                    // is displayed.
                    effect.removeKey(param, key);
                } else {
                    // key the current value at the playhead
                    effect.setKey(param, cursor(), effect.value(param, cursor()));
                }
            }
            save();
        }

        @Override
        protected void updateWidgetNarration(NarrationElementOutput output) {
            defaultButtonNarrationText(output);
        }
    }
}
