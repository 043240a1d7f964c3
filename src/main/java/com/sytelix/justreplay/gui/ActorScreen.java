/*
 * Edits an actor through a two-page dialog, Properties and Actions, on working copies that reach
 * the actor only when Done is pressed. The constructor copies the actor's fields, skin changes and
 * actions into this screen's state, and reads the transform at the playhead. Each page switch,
 * selection, add, delete or emote-folder change rebuilds the widgets, so typed text is first
 * saved: stash() for property fields into values, and stashActionFields() for action fields into
 * string fields. apply() writes everything back, refreshes the actor in the session, saves the
 * project and returns to the parent screen; Cancel returns without writing.
 */
package com.sytelix.justreplay.gui;

import com.sytelix.justreplay.editor.ActionType;
import com.sytelix.justreplay.editor.ActorManager;
import com.sytelix.justreplay.editor.BodyParts;
import com.sytelix.justreplay.editor.EmoteLibrary;
import com.sytelix.justreplay.editor.Interpolation;
import com.sytelix.justreplay.editor.ReplayProject;
import com.sytelix.justreplay.editor.SkinLibrary;
import com.sytelix.justreplay.editor.model.ModelLibrary;
import com.sytelix.justreplay.gui.ui.Dropdown;
import com.sytelix.justreplay.gui.ui.Form;
import com.sytelix.justreplay.gui.ui.GlassButton;
import com.sytelix.justreplay.gui.ui.GlassScreen;
import com.sytelix.justreplay.gui.ui.GlassSwitch;
import com.sytelix.justreplay.gui.ui.GlassTextField;
import com.sytelix.justreplay.gui.ui.Icon;
import com.sytelix.justreplay.gui.ui.ListRow;
import com.sytelix.justreplay.gui.ui.Paint;
import com.sytelix.justreplay.gui.ui.ScrollArea;
import com.sytelix.justreplay.gui.ui.Segmented;
import com.sytelix.justreplay.gui.ui.Theme;
import com.sytelix.justreplay.replay.ReplaySession;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Util;
import net.minecraft.world.entity.Pose;

/** Edits one actor (entity or 3D model). */
public class ActorScreen extends GlassScreen {

    /**
     * Options offered by the pose dropdown, in display order.
     */
    private static final List<Pose> POSES = List.of(
            Pose.STANDING, Pose.CROUCHING, Pose.SWIMMING, Pose.FALL_FLYING, Pose.SLEEPING, Pose.SPIN_ATTACK, Pose.SITTING);

    private final Screen parent;
    private final ReplaySession session;
    private final ReplayProject.ActorData actor;

    /**
     * Property widgets are recreated on every properties-page build; type stays null until the
     * first such build, which stash() relies on.
     */
    private GlassTextField type, name, mainHand, offHand, head, chest, legs, feet;
    private GlassTextField model, animation, scale;
    private Pose pose;
    private boolean visible, showName, skinLayers;
    /**
     * Bitmask of hidden body parts: a set bit hides that part, so each part's switch reads as on
     * while its bit is clear.
     */
    private int hiddenParts;
    private String skinFile;
    private boolean slim;
    /**
     * Working copy of the actor's skin changes, filled in the constructor so that Cancel leaves
     * the actor's own list untouched.
     */
    private final List<ReplayProject.SkinChange> skinChanges = new ArrayList<>();
    private final SkinChangesSection skinSection;
    private final TransformFields transform;
    /**
     * Playhead tick captured when the screen opens; transform edits always target a keyframe at
     * this tick, even if the playhead moves meanwhile.
     */
    private final int transformTick;
    /**
     * previousPage lets the tab control slide from the old tab to the new one after a page switch.
     */
    private boolean actionsPage, previousPage;

    private final List<ReplayProject.ActorAction> actions = new ArrayList<>();
    /**
     * selected is the action picked in the list; showSelected is a one-shot flag so that only the
     * next build loads that action's values into the fields.
     */
    private ReplayProject.ActorAction selected;
    private boolean showSelected;
    private ActionType actionType = ActionType.WAVE;
    private GlassTextField start, end, clipFrom, clipTo, param;
    /**
     * Action-field text saved between builds; a null startValue or paramValue means the playhead
     * or the type's default parameter is used instead.
     */
    private String startValue;
    /**
     * An empty end means no duration, and an empty clip-to means play to the end, because parseInt
     * falls back to -1 for it.
     */
    private String endValue = "", clipFromValue = "0", clipToValue = "";
    private String paramValue;
    /**
     * Snapshot of the emote list and broken files from the last picker build, compared in tick();
     * emoteCheck counts ticks between checks.
     */
    private List<String> shownEmotes;
    private Map<String, String> shownBroken;
    private int emoteCheck;

    /**
     * Eleven property strings in a fixed order: type, name, main hand, off hand, head, chest,
     * legs, feet, model, animation, model scale. stash() and apply() use the same order.
     */
    private final String[] values;

    private ScrollArea area;
    private float pageScroll;
    /**
     * Panel bounds and tab width, recomputed in init and reused by the render methods.
     */
    private int boxX, boxY, boxW, boxH, tabsW;

    public ActorScreen(Screen parent, ReplaySession session, ReplayProject.ActorData actor) {
        super(Component.translatable("justreplay.actor.title"));
        this.parent = parent;
        this.session = session;
        this.actor = actor;
        visible = actor.visible;
        showName = actor.showName;
        skinLayers = !actor.hideSkinLayers;
        hiddenParts = actor.hiddenParts;
        skinFile = actor.skin == null ? "" : actor.skin;
        slim = actor.slim;
        for (ReplayProject.SkinChange change : actor.skinChanges)
            skinChanges.add(new ReplayProject.SkinChange(change.tick, change.file, change.slim));
        // Shared rebuild for the skin section: saves property text and the current scroll before
        // rebuilding, so the page stays put. It reads area when run, so it must only run after
        // init has created it.
        Runnable rebuild = () -> { stash(); pageScroll = area.scrollTarget(); rebuildWidgets(); };
        // The skin section gets the working list, the playhead tick, a callback that replaces the
        // whole list, and the rebuild above.
        skinSection = new SkinChangesSection("justreplay.actor.skinchange", () -> skinChanges,
                () -> session.playback().cursor(),
                next -> { skinChanges.clear(); skinChanges.addAll(next); rebuild.run(); }, rebuild);
        Pose parsed;
        // Enum.valueOf throws on a null or unknown name; catching every Exception makes either
        // case fall back to STANDING.
        try {
            parsed = Pose.valueOf(actor.pose);
        } catch (Exception e) {
            parsed = Pose.STANDING;
        }
        pose = parsed;
        // Property text starts from the actor; a model scale of 1.0 becomes "1" through trimFloat.
        values = new String[]{
                actor.type, actor.name, actor.mainHand, actor.offHand, actor.head, actor.chest,
                actor.legs, actor.feet, actor.model, actor.modelAnimation, trimFloat(actor.modelScale)};
        transformTick = session.playback().cursor();
        // Six rows in label order: x, y, z, yaw, pitch and the actor-wide scale. Each number array
        // gives one value per row in that same order.
        transform = new TransformFields(Minecraft.getInstance().font,
                new String[]{"justreplay.transform.x", "justreplay.transform.y", "justreplay.transform.z",
                        "justreplay.transform.yaw", "justreplay.transform.pitch", "justreplay.transform.scale"},
                new double[]{0.1, 0.1, 0.1, 5.0, 5.0, 0.05},
                new double[]{-3.0E7, -2048.0, -3.0E7, -360.0, -90.0, 0.05},
                new double[]{3.0E7, 2048.0, 3.0E7, 360.0, 90.0, 10.0}, null);
        // Position and rotation come from the transform at the captured tick. Scale is not
        // keyframed, so it comes from the actor.
        double[] at = transformAt(actor, transformTick);
        transform.set(new double[]{at[0], at[1], at[2], at[3], at[4], actor.scale});
        // Actions are copied field by field, clip bounds included, so edits on the Actions page
        // change only these copies until apply().
        for (ReplayProject.ActorAction action : actor.actions) {
            ReplayProject.ActorAction copy = new ReplayProject.ActorAction(
                    action.tick, action.actionType(), action.duration, action.param);
            copy.clipFrom = action.clipFrom;
            copy.clipTo = action.clipTo;
            actions.add(copy);
        }
    }

    /** The transform at this tick: stored keyframe values, else the interpolated transform. */
    private static double[] transformAt(ReplayProject.ActorData actor, int tick) {
        // A keyframe exactly at the tick wins. Otherwise the keyframes are interpolated, and with
        // no keyframes, or a null interpolation, all five values are 0.
        for (ReplayProject.ActorKeyframe keyframe : actor.keyframes)
            if (keyframe.tick == tick) return new double[]{keyframe.x, keyframe.y, keyframe.z, keyframe.yaw, keyframe.pitch};
        double[] values = actor.keyframes.isEmpty() ? null : Interpolation.actor(actor.keyframes, tick);
        return values == null ? new double[5] : values;
    }

    /**
     * Scale is written on every apply, clamped by clampScale. A keyframe is only written when the
     * fields were edited, so pressing Done without touching them adds no keyframe at the playhead.
     */
    private void applyTransform() {
        transform.read();
        double[] values = transform.values;
        actor.scale = ReplayProject.clampScale((float) values[5]);
        if (!transform.dirty()) return;
        ReplayProject.ActorKeyframe key = null;
        // The loop keeps scanning, so when several keyframes share transformTick the last one is
        // updated.
        for (ReplayProject.ActorKeyframe keyframe : actor.keyframes)
            if (keyframe.tick == transformTick) key = keyframe;
        if (key == null) {
            // With no keyframe at that tick a new one is appended; its place in the list is not
            // fixed here.
            key = new ReplayProject.ActorKeyframe(transformTick, values[0], values[1], values[2],
                    (float) values[3], (float) values[4]);
            actor.keyframes.add(key);
        } else {
            key.x = values[0];
            key.y = values[1];
            key.z = values[2];
            key.yaw = (float) values[3];
            key.pitch = (float) values[4];
        }
    }

    private static String trimFloat(float value) {
        // Whole values print without a decimal point: 2.0 gives "2", 0.75 gives "0.75".
        return value == Math.rint(value) ? Integer.toString((int) value) : Float.toString(value);
    }

    @Override
    protected void init() {
        // Runs before the old widgets are dropped, so action text typed before a resize or rebuild
        // survives. It does nothing on the Properties page.
        stashActionFields();
        // For example, a 300-wide screen gives boxW 284, boxX 8 and tabsW min(170, 174) = 170.
        boxW = Math.min(340, width - 16);
        boxH = Math.min(300, height - 12);
        boxX = (width - boxW) / 2;
        boxY = (height - boxH) / 2;
        tabsW = Math.min(170, boxW - 110);
        Segmented<Boolean> pages = addRenderableWidget(new Segmented<>(List.of(false, true), actionsPage,
                value -> Component.translatable(value ? "justreplay.actor.tab.actions" : "justreplay.actor.tab.properties"),
                value -> value ? Icon.BOLT : Icon.PERSON,
                value -> {
                    // A page switch saves both pages' text and records the old page for the slide
                    // animation. It then resets scroll, since the other page has its own content.
                    stash();
                    stashActionFields();
                    previousPage = actionsPage;
                    actionsPage = value;
                    pageScroll = 0;
                    rebuildWidgets();
                }));
        // Animates from the previous page, then sets previousPage to the current one so later
        // rebuilds on the same page don't slide again.
        pages.slideFrom(previousPage);
        previousPage = actionsPage;
        pages.setRectangle(tabsW, 14, boxX + boxW - 10 - tabsW, boxY + 7);

        // The scroll area sits below the 28-pixel header and leaves 34 pixels for the button row.
        area = new ScrollArea(this, boxX + 8, boxY + 28, boxW - 16, boxH - 28 - 34);
        Form f = new Form(area, boxW - 24);
        if (actionsPage) initActions(f); else initProperties(f);
        f.end();
        // Restores the scroll saved before the rebuild, or 0 after a page switch.
        area.setScroll(pageScroll, true);

        // Two equal buttons with a 3-pixel gap; with boxW 340 each is (340 - 27) / 2 = 156 wide.
        int bw = (boxW - 24 - 3) / 2;
        int by = boxY + boxH - 10 - 16;
        addRenderableWidget(new GlassButton(boxX + 12, by, bw, 16, CommonComponents.GUI_CANCEL, b -> onClose()));
        addRenderableWidget(new GlassButton(boxX + 12 + bw + 3, by, bw, 16, CommonComponents.GUI_DONE, b -> apply())
                .icon(Icon.CHECK).style(GlassButton.Style.PRIMARY));
    }

    private GlassTextField field(String value, String labelKey, int maxLength) {
        GlassTextField f = new GlassTextField(font, 0, Component.translatable(labelKey));
        f.setMaxLength(maxLength);
        // A null stored value shows as an empty field.
        f.setValue(value == null ? "" : value);
        return f;
    }

    /**
     * left and right index into values. A 9-pixel caption row comes first, then both fields side
     * by side.
     */
    private GlassTextField[] pair(Form f, int left, String leftKey, int right, String rightKey) {
        f.caption(Component.translatable(leftKey), 0, 2);
        f.caption(Component.translatable(rightKey), 1, 2);
        f.next(9);
        GlassTextField a = f.put(field(values[left], leftKey, 256), 0, 2);
        GlassTextField b = f.put(field(values[right], rightKey, 256), 1, 2);
        f.next(a.getHeight());
        return new GlassTextField[]{a, b};
    }

    private void initProperties(Form f) {
        f.header(Component.translatable("justreplay.actor.section.identity"), Icon.PERSON);
        GlassTextField[] row = pair(f, 0, "justreplay.actor.type", 1, "justreplay.actor.name");
        type = row[0];
        name = row[1];

        f.caption(Component.translatable("justreplay.actor.skinfile"), 0, 2);
        f.next(9);
        // The skin button takes the left cell minus 16 pixels, leaving room for the 14-wide folder
        // button and a 2-pixel gap. The slim switch fills the right cell.
        int skinW = f.cellWidth(1, 2);
        f.at(new GlassButton(skinLabel(), b -> { cycleSkin(); b.setMessage(skinLabel()); })
                        .icon(Icon.PERSON).tip(Component.translatable("justreplay.actor.skinfile.tip")),
                0, skinW - 14 - 2);
        f.at(new GlassButton(Component.empty(), b -> Util.getPlatform().openPath(SkinLibrary.folder()))
                        .icon(Icon.FOLDER).tip(Component.translatable("justreplay.actor.skinfile.folder")),
                skinW - 14, 14);
        f.at(new GlassSwitch(Component.translatable("justreplay.actor.slim"), () -> slim, () -> slim = !slim)
                        .icon(Icon.PERSON).tip(Component.translatable("justreplay.actor.slim.tip")),
                f.cellX(1, 2), skinW);
        f.next();
        // Timed skin changes are offered only for player actors.
        if (actor.isPlayer())
            skinSection.build(f,
                    () -> session.actors().entityOf(actor),
                    () -> actor.name.isBlank() ? "actor" : actor.name);

        f.header(Component.translatable("justreplay.actor.section.equipment"), Icon.PUZZLE);
        row = pair(f, 2, "justreplay.actor.mainhand", 3, "justreplay.actor.offhand");
        mainHand = row[0];
        offHand = row[1];
        row = pair(f, 4, "justreplay.actor.head", 5, "justreplay.actor.chest");
        head = row[0];
        chest = row[1];
        row = pair(f, 6, "justreplay.actor.legs", 7, "justreplay.actor.feet");
        legs = row[0];
        feet = row[1];

        f.header(Component.translatable("justreplay.actor.section.model"), Icon.CUBE);
        f.caption(Component.translatable("justreplay.actor.model"), 0, 2);
        f.caption(Component.translatable("justreplay.actor.animation"), 1, 2);
        f.next(9);
        int cellW = f.cellWidth(1, 2);
        int rightX = f.cellX(1, 2);
        model = f.at(field(values[8], "justreplay.actor.model", 256), 0, cellW - 18);
        f.at(new GlassButton(Component.empty(), b -> {
                    // Property text is saved before opening the picker, because coming back
                    // rebuilds the page from values.
                    stash();
                    minecraft.setScreen(new ModelPickScreen(this, file -> {
                        // Picking a model file also sets the actor type to "model".
                        values[0] = "model";
                        values[8] = file;
                    }));
                }).icon(Icon.FOLDER).tip(Component.translatable("justreplay.model.pick.title")),
                cellW - 16, 16).setHeight(16);
        // The animation field leaves 44 pixels of its cell for the 41-wide scale field and a
        // 3-pixel gap.
        animation = f.at(field(values[9], "justreplay.actor.animation", 256), rightX, cellW - 44);
        animation.tip(animationsTooltip());
        scale = f.at(field(values[10], "justreplay.actor.scale", 8), rightX + cellW - 41, 41);
        scale.tip(Component.translatable("justreplay.actor.scale"));
        f.next(16);
        f.header(Component.translatable("justreplay.transform.section"), Icon.PIN);
        f.paragraph(Component.translatable("justreplay.transform.actor.hint",
                Timeline.formatTicks(transformTick)), Theme.TEXT_MUTED);
        transform.build(f);

        f.header(Component.translatable("justreplay.actor.section.look"), Icon.EYE);
        f.full(new Dropdown<>(this, Component.translatable("justreplay.actor.pose"), POSES, pose,
                p -> Component.translatable("justreplay.actor.pose." + p.name().toLowerCase(Locale.ROOT)), v -> pose = v)
                .icon(Icon.PERSON));
        f.put(new GlassSwitch(Component.translatable("justreplay.actor.visible"), () -> visible, () -> visible = !visible)
                .icon(Icon.EYE), 0, 2);
        f.put(new GlassSwitch(Component.translatable("justreplay.actor.showname"), () -> showName, () -> showName = !showName)
                .icon(Icon.EDIT), 1, 2);
        f.next();
        f.full(new GlassSwitch(Component.translatable("justreplay.actor.skinlayers"),
                        () -> skinLayers, () -> skinLayers = !skinLayers)
                .icon(Icon.PERSON).tip(Component.translatable("justreplay.actor.skinlayers.tip")));
        f.paragraph(Component.translatable("justreplay.bodyparts.title"), Theme.TEXT_MUTED);
        // Body-part switches fill two columns, moving to the next row after every second switch.
        int column = 0;
        for (BodyParts.Part part : BodyParts.PARTS) {
            f.put(new GlassSwitch(Component.translatable("justreplay.bodyparts." + part.key()),
                            () -> (hiddenParts & part.bit()) == 0, () -> hiddenParts ^= part.bit()), column, 2);
            if (++column == 2) { f.next(); column = 0; }
        }
    }

    private Component skinLabel() {
        return skinFile.isBlank() ? Component.translatable("justreplay.actor.skinfile.none") : Component.literal(skinFile);
    }

    private void cycleSkin() {
        // The list starts with "" for no skin. A file missing from the list gives index -1, so the
        // next pick is (−1 + 1) % n = 0, which is no skin again. With ["", a, b] and b current, (2
        // + 1) % 3 = 0 also wraps back to no skin.
        List<String> files = new ArrayList<>();
        files.add("");
        files.addAll(SkinLibrary.list());
        int index = files.indexOf(skinFile);
        skinFile = files.get((index + 1) % files.size());
    }

    private void initActions(Form f) {
        // Captions sit on a six-column grid: type takes 2 columns, start and end 1 each, and the
        // parameter 2.
        f.caption(Component.translatable("justreplay.actor.action.type"), 0, 2, 6);
        f.caption(Component.translatable("justreplay.actor.action.start"), 2, 1, 6);
        f.caption(Component.translatable("justreplay.actor.action.end"), 3, 1, 6);
        f.caption(Component.translatable("justreplay.actor.action.param"), 4, 2, 6);
        f.next(9);

        f.put(new Dropdown<>(this, Component.empty(), List.of(ActionType.values()), actionType,
                t -> Component.translatable(t.translationKey()), v -> {
                    // A rebuild is needed only when the layout changes: entering or leaving the
                    // custom-emote picker, or gaining or losing the clip fields. Otherwise the
                    // parameter and hint are updated in place.
                    boolean rebuild = v == ActionType.CUSTOM_EMOTE || actionType == ActionType.CUSTOM_EMOTE
                            || hasClip(v) != hasClip(actionType);
                    actionType = v;
                    // The default parameter is set before stashing, so it survives the rebuild
                    // that may follow.
                    param.setValue(defaultParam(v));
                    updateHint();
                    if (rebuild) {
                        stashActionFields();
                        pageScroll = area.scrollTarget();
                        rebuildWidgets();
                    }
                }), 0, 2, 6).setHeight(16);

        int cursor = session.playback().cursor();
        // Right after an action is selected the fields show its values. Otherwise they show text
        // saved from the last build, then the playhead.
        ReplayProject.ActorAction shown = showSelected ? selected : null;
        // The flag is cleared at once, so later rebuilds show stashed text rather than reloading
        // the selection.
        showSelected = false;
        start = f.put(field(shown != null ? Integer.toString(shown.tick)
                : startValue != null ? startValue : Integer.toString(cursor), "justreplay.actor.action.start", 9), 2, 1, 6);
        start.tip(Component.translatable("justreplay.actor.action.start.tip"));
        // The end shows tick + duration, for example tick 40 and duration 20 show 60. A zero
        // duration shows blank.
        end = f.put(field(shown != null
                ? (shown.duration > 0 ? Integer.toString(shown.tick + shown.duration) : "")
                : endValue, "justreplay.actor.action.end", 9), 3, 1, 6);
        end.tip(Component.translatable("justreplay.actor.action.end.tip"));
        param = f.put(field(shown != null ? shown.param : paramValue != null ? paramValue : defaultParam(actionType),
                "justreplay.actor.action.param", 128), 4, 2, 6);
        updateHint();
        param.tip(animationsTooltip());
        f.next(16);

        f.put(new GlassButton(Component.translatable("justreplay.actor.action.start.playhead"),
                b -> start.setValue(Integer.toString(session.playback().cursor()))), 0, 2);
        f.put(new GlassButton(Component.translatable("justreplay.actor.action.end.playhead"),
                b -> end.setValue(Integer.toString(session.playback().cursor()))), 1, 2);
        f.next();

        // Cleared when hidden, so stashActionFields keeps the earlier clip text and parseInt uses
        // its fallbacks.
        clipFrom = clipTo = null;
        if (hasClip(actionType)) {
            f.caption(Component.translatable("justreplay.actor.action.clip.from"), 0, 1, 4);
            f.caption(Component.translatable("justreplay.actor.action.clip.to"), 1, 1, 4);
            f.next(9);
            // A selected action's clipTo below 0 means play to the end and shows blank.
            clipFrom = f.put(field(shown != null ? Integer.toString(shown.clipFrom) : clipFromValue,
                    "justreplay.actor.action.clip.from", 7), 0, 1, 4);
            clipFrom.tip(Component.translatable("justreplay.actor.action.clip.from.tip"));
            clipTo = f.put(field(shown != null
                    ? (shown.clipTo >= 0 ? Integer.toString(shown.clipTo) : "") : clipToValue,
                    "justreplay.actor.action.clip.to", 7), 1, 1, 4);
            clipTo.tip(Component.translatable("justreplay.actor.action.clip.to.tip"));
            f.next(16);
            f.text(this::emoteLength, Theme.TEXT_MUTED);
        }

        if (actionType == ActionType.CUSTOM_EMOTE)
            initEmotePicker(f);

        f.put(new GlassButton(Component.translatable("justreplay.actor.action.add"), b -> addAction())
                .icon(Icon.PLUS).style(GlassButton.Style.PRIMARY), 0, 2);
        f.put(new GlassButton(Component.translatable("justreplay.actor.action.update"), b -> updateSelected())
                .icon(Icon.CHECK).enabled(selected != null), 1, 2);
        f.next();

        f.header(Component.translatable("justreplay.editor.actor.actions"), Icon.BOLT);
        if (actions.isEmpty())
            f.paragraph(Component.translatable("justreplay.actor.action.none"), Theme.TEXT_MUTED);
        for (ReplayProject.ActorAction action : actions)
            f.full(new ListRow(Component.literal(actionLabel(action)), b -> {
                        stashActionFields();
                        pageScroll = area.scrollTarget();
                        selected = action;
                        showSelected = true;
                        // Selecting an action also switches the type dropdown to its type before
                        // the rebuild.
                        actionType = action.actionType();
                        paramValue = null;
                        rebuildWidgets();
                    }).detail(action.actionType().shortLabel).icon(Icon.BOLT)
                    .selected(() -> action == selected)
                    .action(() -> Icon.TRASH, Component.translatable("justreplay.editor.delete"), () -> {
                        stashActionFields();
                        pageScroll = area.scrollTarget();
                        actions.remove(action);
                        // Deleting the selected action clears the selection so Update can't touch
                        // a removed copy.
                        if (selected == action) selected = null;
                        rebuildWidgets();
                    }));
    }

    private void initEmotePicker(Form f) {
        List<String> ids = EmoteLibrary.list();
        Map<String, String> broken = EmoteLibrary.broken();
        // Remembered so tick() can spot files added or removed in the emote folder.
        shownEmotes = ids;
        shownBroken = broken;

        int w = f.cellWidth(2, 2);
        if (ids.isEmpty()) {
            f.at(new GlassButton(Component.translatable("justreplay.actor.emote.none"), b -> { })
                    .icon(Icon.PERSON), 0, w - 14 - 2);
        } else {
            // The parameter is "id|rest"; only the text before the first '|' is matched as the
            // current emote id.
            String current = param.getValue().contains("|")
                    ? param.getValue().substring(0, param.getValue().indexOf('|')).trim()
                    : param.getValue().trim();
            String initial = ids.contains(current) ? current : null;
            f.at(new Dropdown<>(this, Component.translatable("justreplay.actor.emote.pick"), ids, initial,
                    id -> { EmoteLibrary.Emote e = EmoteLibrary.get(id);
                        // Shows the emote's display name with its id in brackets when they differ,
                        // and just the id otherwise.
                        return Component.literal(e != null && !e.name().equals(id) ? e.name() + " (" + id + ")" : id); },
                    id -> { String value = param.getValue(); int bar = value.indexOf('|');
                        param.setValue(bar >= 0 ? id + value.substring(bar) : id); })
                    .icon(Icon.PERSON), 0, w - 14 - 2);
        }
        f.at(new GlassButton(Component.empty(), b -> Util.getPlatform().openPath(EmoteLibrary.folder()))
                        .icon(Icon.FOLDER).tip(Component.translatable("justreplay.actor.emote.folder")),
                w - 14, 14);
        f.next();

        if (!broken.isEmpty()) {
            // Lists each file that failed to load, with its message, under a count.
            f.paragraph(Component.translatable("justreplay.actor.emote.broken", broken.size()), Theme.TEXT_MUTED);
            for (Map.Entry<String, String> entry : broken.entrySet())
                f.paragraph(Component.translatable("justreplay.actor.emote.broken_file", entry.getKey(), entry.getValue()),
                        Theme.TEXT_MUTED);
        }
    }

    /** Notices emotes dropped into / removed from the folder, live, while this page is open. */
    @Override
    public void tick() {
        super.tick();
        // Polls only while the custom-emote picker is showing on the Actions page.
        if (shownEmotes == null || !actionsPage || actionType != ActionType.CUSTOM_EMOTE) return;
        // Checks the folder every 20 ticks, not every tick.
        if (++emoteCheck < 20) return;
        emoteCheck = 0;
        // Any change in the emote ids or broken files rebuilds the page, keeping the typed text.
        if (!EmoteLibrary.list().equals(shownEmotes) || !EmoteLibrary.broken().equals(shownBroken)) {
            stashActionFields();
            rebuildWidgets();
        }
    }

    private void stashActionFields() {
        // Saves only while the Actions page is showing and its fields exist.
        if (start == null || end == null || param == null || !actionsPage) return;
        startValue = start.getValue();
        endValue = end.getValue();
        paramValue = param.getValue();
        // Clip text is saved only while clip fields exist, so it survives switching to a type
        // without them.
        if (clipFrom != null && clipTo != null) {
            clipFromValue = clipFrom.getValue();
            clipToValue = clipTo.getValue();
        }
    }

    private String defaultParam(ActionType type) {
        // For ANIMATION the default is the model's first animation plus "|once", or empty if the
        // model has none.
        if (type == ActionType.ANIMATION) {
            String file = values[8];
            List<String> names = ModelLibrary.animations(file);
            return names.isEmpty() ? "" : names.get(0) + "|once";
        }
        return type.defaultParam;
    }

    private void updateHint() {
        if (param == null) return;
        String key = "justreplay.action.hint." + actionType.name().toLowerCase(Locale.ROOT);
        Component hint = Component.translatable(key);
        // A missing translation returns its key, so a result equal to the key means this action
        // type has no hint.
        param.setHint(hint.getString().equals(key) ? Component.empty() : hint.copy().withColor(Theme.TEXT_MUTED));
    }

    private String actionLabel(ReplayProject.ActorAction action) {
        StringBuilder label = new StringBuilder();
        label.append(Timeline.formatTicks(action.tick));
        // State actions also show their end, or a next-action label when the duration is 0.
        if (action.actionType().kind == com.sytelix.justreplay.editor.ActionType.Kind.STATE) {
            label.append(" → ").append(action.duration > 0
                    ? Timeline.formatTicks(action.tick + action.duration)
                    : Component.translatable("justreplay.actor.action.next").getString());
        }
        label.append("  ").append(Component.translatable(action.actionType().translationKey()).getString());
        // The clip range is shown only when it differs from the full 0..end, for example
        // "[10..end]" or "[0..40]".
        if (hasClip(action.actionType()) && (action.clipFrom > 0 || action.clipTo >= 0))
            label.append("  [").append(action.clipFrom).append("..")
                    .append(action.clipTo >= 0 ? Integer.toString(action.clipTo) : "end").append("]");
        if (action.param != null && !action.param.isBlank())
            label.append("  ").append(action.param);
        return label.toString();
    }

    /** Only the emote actions have clip bounds. */
    private static boolean hasClip(ActionType type) {
        return type == ActionType.CUSTOM_EMOTE || type == ActionType.EMOTE;
    }

    private static int parseInt(GlassTextField box, int fallback) {
        if (box == null) return fallback;
        // Surrounding spaces are ignored; a missing field, blank text or non-number gives the
        // fallback.
        try { return Integer.parseInt(box.getValue().trim()); } catch (NumberFormatException e) { return fallback; }
    }

    private int parseStart() {
        // An unreadable start uses the playhead, and negative ticks become 0.
        return Math.max(0, parseInt(start, session.playback().cursor()));
    }

    private int parseDuration(int startTick) {
        int endTick = parseInt(end, 0);
        // For example, start 40 and end 60 give 20; an end at or before the start, or blank, gives
        // 0.
        return endTick > startTick ? endTick - startTick : 0;
    }

    private void applyClip(ReplayProject.ActorAction action) {
        if (hasClip(action.actionType())) {
            // A blank clip-from means 0, and a blank clip-to means -1, which is play to the end.
            action.clipFrom = parseInt(clipFrom, 0);
            action.clipTo = parseInt(clipTo, -1);
        } else {
            // Types without clips always get the full range.
            action.clipFrom = 0;
            action.clipTo = -1;
        }
        action.normalizeClip();
    }

    /** The selected custom emote's length, rounded up, shown under the clip fields; null if none. */
    private Component emoteLength() {
        if (actionType != ActionType.CUSTOM_EMOTE || param == null) return null;
        String value = param.getValue();
        int bar = value.indexOf('|');
        EmoteLibrary.Emote emote = EmoteLibrary.get((bar >= 0 ? value.substring(0, bar) : value).trim());
        // The length is rounded up, so 12.3 shows as 13.
        return emote == null ? null
                : Component.translatable("justreplay.actor.action.clip.length", (int) Math.ceil(emote.length()));
    }

    private void addAction() {
        int tick = parseStart();
        ReplayProject.ActorAction action = new ReplayProject.ActorAction(
                tick, actionType, parseDuration(tick),
                ActorManager.moveTargetOrDefault(actionType, param.getValue().trim()));
        applyClip(action);
        actions.add(action);
        // List.sort is stable, so actions on the same tick keep the order they were added in.
        actions.sort(Comparator.comparingInt(a -> a.tick));
        // The new action is selected without showSelected, so the fields keep the typed text after
        // the rebuild.
        selected = action;
        stashActionFields();
        pageScroll = area.scrollTarget();
        rebuildWidgets();
    }

    private void updateSelected() {
        if (selected == null) return;
        // The selected copy is changed in place; its list position is then fixed by the sort
        // below.
        selected.type = actionType.name();
        selected.tick = parseStart();
        selected.duration = parseDuration(selected.tick);
        selected.param = param.getValue().trim();
        applyClip(selected);
        actions.sort(Comparator.comparingInt(a -> a.tick));
        pageScroll = area.scrollTarget();
        rebuildWidgets();
    }

    private void stash() {
        // Does nothing on the Actions page or before the first properties build, when the property
        // fields don't exist.
        if (actionsPage || type == null) return;
        GlassTextField[] fields = {type, name, mainHand, offHand, head, chest, legs, feet, model, animation, scale};
        for (int i = 0; i < fields.length; i++) values[i] = fields[i].getValue();
    }

    private void apply() {
        stash();
        // A blank type becomes "player".
        actor.type = values[0].isBlank() ? "player" : values[0].trim();
        actor.name = values[1].trim();
        actor.mainHand = values[2].trim();
        actor.offHand = values[3].trim();
        actor.head = values[4].trim();
        actor.chest = values[5].trim();
        actor.legs = values[6].trim();
        actor.feet = values[7].trim();
        actor.model = values[8].trim();
        actor.modelAnimation = values[9].trim();
        try {
            float parsed = Float.parseFloat(values[10].trim());
            // Only scales strictly between 0.01 and 100 are kept. "0", "250" or unparsable text
            // all become 1.
            actor.modelScale = parsed > 0.01F && parsed < 100F ? parsed : 1F;
        } catch (NumberFormatException e) {
            actor.modelScale = 1F;
        }
        applyTransform();
        actor.pose = pose.name();
        actor.visible = visible;
        actor.showName = showName;
        actor.hideSkinLayers = !skinLayers;
        actor.hiddenParts = hiddenParts;
        actor.skin = skinFile;
        actor.slim = slim;
        // The actor gets new lists holding the working copies, then it is refreshed in the session
        // and the project is saved.
        actor.skinChanges = new ArrayList<>(skinChanges);
        actor.actions = new ArrayList<>(actions);
        actor.sort();
        session.actors().refresh(actor);
        session.saveProject();
        onClose();
    }

    @Override
    public void resize(int width, int height) {
        // Saves property text before the base resize rebuilds the widgets.
        stash();
        super.resize(width, height);
    }

    @Override
    protected void renderPanels(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        float a = intro();
        g.pose().pushMatrix();
        // The panel is drawn (1 - a) * 6 pixels lower, for example 3 pixels when a is 0.5.
        g.pose().translate(0.0F, (1 - a) * 6);
        Paint.glass(g, boxX, boxY, boxW, boxH, 7.0F);
        g.pose().popMatrix();
    }

    @Override
    protected void renderOverlay(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        Paint.iconOnText(g, actor.isModel() ? Icon.CUBE : Icon.PERSON, boxX + 12, boxY + 11, 10.0F, Theme.ACCENT);
        String who = actor.name.isBlank() ? actor.type : actor.name;
        // The title is cut to the space between the icon and the tabs.
        g.text(font, Paint.ellipsize(font, title.getString() + "  " + who, boxW - 10 - tabsW - 27 - 8),
                boxX + 27, boxY + 11, Theme.TEXT, false);
    }

    private Component animationsTooltip() {
        // Returns null, meaning no tooltip, when the model file has no animations.
        List<String> names = ModelLibrary.animations(values[8]);
        return names.isEmpty() ? null
                : Component.translatable("justreplay.actor.animations", String.join(", ", names));
    }

    @Override
    public void onClose() {
        // Returns to the parent without writing; only apply() changes the actor.
        minecraft.setScreen(parent);
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps the game from pausing while this screen is open.
        return false;
    }
}
