/*
 * Builds the camera section of the editor form and carries out its buttons, keeping the selected
 * keyframe and cut between rebuilds. build() reads the session's project each time it runs. Most
 * callbacks call camera() again when clicked, so they act on whichever camera is selected at that
 * moment. Edits write straight into the project model and then call session.saveProject(), while
 * select() also asks the screen to refresh. The camera type decides which controls appear: path
 * cameras edit timed keyframes, static cameras hold one pose, and follow cameras hold a target
 * plus offsets. tick() relabels the blend button as the cut selection changes.
 */
package com.sytelix.justreplay.gui;

import com.sytelix.justreplay.editor.CameraPath;
import com.sytelix.justreplay.editor.CameraRig;
import com.sytelix.justreplay.editor.PathRenderer;
import com.sytelix.justreplay.editor.ReplayProject;
import com.sytelix.justreplay.gui.ui.Dropdown;
import com.sytelix.justreplay.gui.ui.Form;
import com.sytelix.justreplay.gui.ui.GlassButton;
import com.sytelix.justreplay.gui.ui.GlassSwitch;
import com.sytelix.justreplay.gui.ui.Icon;
import com.sytelix.justreplay.gui.ui.ListRow;
import com.sytelix.justreplay.gui.ui.Stepper;
import com.sytelix.justreplay.gui.ui.Theme;
import com.sytelix.justreplay.replay.Playback;
import com.sytelix.justreplay.replay.ReplaySession;
import com.sytelix.justreplay.replay.SpectateCamera;

import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * Everything about cameras in the Editor: maintaining the camera list, editing the selected
 * camera's settings, and the cut track. The selected keyframe and cut are held here.
 */
public final class CameraPanel {

    /** Blend values (ticks) that the cut button cycles through: hard cut first. */
    private static final int[] BLENDS = {0, 5, 10, 20, 40};

    /** Cinematography: smoothing lag behind the followed entity, in seconds. */
    private static final float[] SMOOTHING = {0f, 0.15f, 0.3f, 0.6f, 1f};
    /** Cinematography: signed orbit speed in degrees per second. */
    private static final float[] ORBIT_SPEEDS = {-40f, -20f, -10f, 10f, 20f, 40f};
    /** Cinematography: handheld shake amplitude and the speed of its procedural motion. */
    private static final float[] SHAKES = {0f, 0.1f, 0.25f, 0.5f, 0.75f, 1f};
    /**
     * Speed multipliers, shown as "x" plus one decimal through trim(), so 0.25 reads "x0.3".
     */
    private static final float[] SHAKE_SPEEDS = {0.25f, 0.5f, 1f, 2f, 4f};
    /**
     * These strings are stored as-is in camera.followMode and lowercased to form the translation
     * key of each option.
     */
    private static final String[] FOLLOW_MODES = {"BEHIND", "SIDE", "FRONT", "ORBIT"};

    /**
     * Owning screen, used for refresh, confirm dialogs and screen-wide actions such as
     * deleteSelected.
     */
    private final EditorScreen screen;
    /**
     * Source of the project, the playback cursor, actors and saving; every edit here ends in
     * session.saveProject().
     */
    private final ReplaySession session;

    /** The keyframe selected on the track. Reset when another camera is selected. */
    ReplayProject.CameraKeyframe selectedKey;
    /** Cut selected on the camera track, the target of the delete and blend buttons. */
    ReplayProject.Cut selectedCut;

    /**
     * Kept so tick() can relabel it without a rebuild; it is null until build() has run once.
     */
    private GlassButton blendButton;
    /**
     * Warning shown under the cut track. It is set when no entity can be picked or a keyframe
     * needs a path camera, and cleared by select() or by a successful retarget or aim.
     */
    private Component status;

    /**
     * Only stores references; build() creates the controls.
     */
    CameraPanel(EditorScreen screen, ReplaySession session) {
        this.screen = screen;
        this.session = session;
    }

    /**
     * Looked up on every call, so the panel always follows the session's current project.
     */
    private ReplayProject project() {
        return session.project();
    }

    /**
     * build() dereferences this result without a null check, so the project must always have a
     * selected camera.
     */
    private ReplayProject.Camera camera() {
        return project().selected();
    }

    private Minecraft mc() {
        return Minecraft.getInstance();
    }

    /** Rebuilds the cameras section. */
    void build(Form f) {
        // The camera captured here only feeds labels, initial values and which controls appear;
        // the callbacks call camera() again.
        ReplayProject.Camera camera = camera();
        // Drop a selected cut that is no longer in the project, so the blend, delete and
        // transition controls never act on a detached cut.
        if (selectedCut != null && !project().cuts.contains(selectedCut)) {
            selectedCut = null;
        }
        // The keyframe must belong to the currently selected camera; otherwise roll, fov, update
        // and goto would edit a keyframe of another camera.
        if (selectedKey != null && !camera.keyframes.contains(selectedKey)) {
            selectedKey = null;
        }

        f.header(tc("justreplay.editor.cameras"), Icon.CAMERA);
        List<ReplayProject.Camera> cameras = project().cameras;
        for (int i = 0; i < cameras.size(); i++) {
            ReplayProject.Camera c = cameras.get(i);
            // The type label is followed by a 1-based number for the first nine cameras only:
            // index 0 shows "  1", and index 9 and beyond show no number.
            String detail = typeLabel(c) + (i < 9 ? "  " + (i + 1) : "");
            // Clicking a row selects its camera. The highlight is a supplier that compares
            // identity with camera(), so it follows later selection changes.
            ListRow row = new ListRow(Component.literal(c.name), b -> select(c));
            row.dot(PathRenderer.cameraColor(i)).detail(detail)
                    .selected(() -> c == camera())
                    .tip(Component.translatable("justreplay.editor.cam.row.tip", i + 1));
            f.full(row);
        }
        f.caption(tc("justreplay.editor.cam.new"), 0, 1);
        f.next(9);
        // The three add buttons share one row; the string passed becomes the new camera's type.
        f.put(new GlassButton(tc("justreplay.editor.cam.add.path"), b -> addCamera("PATH"))
                .icon(Icon.PATH).tip(tc("justreplay.editor.cam.new_path.tip")), 0, 3);
        f.put(new GlassButton(tc("justreplay.editor.cam.add.static"), b -> addCamera("STATIC"))
                .icon(Icon.PIN).tip(tc("justreplay.editor.cam.new_static.tip")), 1, 3);
        f.put(new GlassButton(tc("justreplay.editor.cam.add.follow"), b -> addCamera("FOLLOW"))
                .icon(Icon.TARGET).tip(tc("justreplay.editor.cam.new_follow.tip")), 2, 3);
        f.next();
        f.put(new GlassButton(tc("justreplay.editor.cam.duplicate"), b -> duplicate()).icon(Icon.COPY), 0, 3);
        f.put(new GlassButton(tc("justreplay.editor.cam.rename"), b -> rename()).icon(Icon.EDIT), 1, 3);
        // The size check is repeated inside the handler, and the button is also disabled at build
        // time, so this button does not remove the only camera.
        f.put(new GlassButton(tc("justreplay.editor.delete"), b -> {
            if (project().cameras.size() > 1) {
                screen.confirm(Component.translatable("justreplay.editor.cam.delete.confirm"), this::deleteCamera);
            }
        }).icon(Icon.TRASH).style(GlassButton.Style.DANGER).enabled(cameras.size() > 1), 2, 3);
        f.next();
        // Toggles whether the session previews the camera path; the switch reads its state from
        // the session on each query.
        f.full(new GlassSwitch(tc("justreplay.editor.preview"), session::isCameraPathActive,
                () -> session.setCameraPath(!session.isCameraPathActive()))
                .icon(Icon.EYE).tip(tc("justreplay.editor.preview.tip")));

        // Camera settings
        f.header(Component.translatable("justreplay.editor.cam.settings", camera.name), Icon.EDIT);
        // Path cameras: keyframe editing and the settings of the interpolated path.
        if (camera.isPath()) {
            f.put(new GlassButton(tc("justreplay.editor.camera.add"), b -> addKeyframe())
                    .icon(Icon.KEY).tip(tc("justreplay.editor.camera.add.tip")), 0, 2);
            // Delegates to the screen, which decides what is selected across panels.
            f.put(new GlassButton(tc("justreplay.editor.delete"), b -> screen.deleteSelected())
                    .icon(Icon.TRASH).tip(tc("justreplay.editor.delete.tip")), 1, 2);
            f.next();
            f.put(new GlassButton(tc("justreplay.editor.camera.update"), b -> updateKeyframe())
                    .icon(Icon.CAMERA).tip(tc("justreplay.editor.camera.update.tip")), 0, 2);
            f.put(new GlassButton(tc("justreplay.editor.goto"), b -> gotoSelected())
                    .icon(Icon.PIN).tip(tc("justreplay.editor.goto.tip")), 1, 2);
            f.next();
            // Asks for confirmation, then empties the keyframes of the camera selected when it is
            // confirmed and drops the keyframe selection that pointed into it.
            f.full(new GlassButton(tc("justreplay.editor.clearpath"),
                    b -> screen.confirm(Component.translatable("justreplay.editor.clearpath.confirm"),
                            () -> {
                                camera().keyframes.clear();
                                selectedKey = null;
                                session.saveProject();
                            }))
                    .icon(Icon.TRASH).style(GlassButton.Style.DANGER));
            // The current value is parsed from the stored string and falls back to CATMULL_ROM; a
            // choice is written back as the enum name.
            f.full(new Dropdown<>(screen, tc("justreplay.editor.curve"),
                    List.of(CameraPath.Curve.values()), curve(camera),
                    v -> Component.translatable("justreplay.editor.curve." + v.name().toLowerCase(Locale.ROOT)),
                    v -> { camera().curve = v.name(); session.saveProject(); })
                    .icon(Icon.PATH).tip(tc("justreplay.editor.curve.tip")));
            // Only these two timing modes are offered, whatever other values the Timing enum may
            // have.
            f.full(new Dropdown<>(screen, tc("justreplay.editor.timing"),
                    List.of(CameraPath.Timing.CONSTANT_SPEED, CameraPath.Timing.KEYFRAMES), timing(camera),
                    v -> Component.translatable(v == CameraPath.Timing.CONSTANT_SPEED
                            ? "justreplay.editor.timing.constant" : "justreplay.editor.timing.keyframes"),
                    v -> { camera().timing = v.name(); session.saveProject(); })
                    .icon(Icon.CLOCK).tip(tc("justreplay.editor.timing.tip")));
            f.full(new GlassSwitch(tc("justreplay.editor.ease"), () -> camera().ease,
                    () -> { camera().ease = !camera().ease; session.saveProject(); })
                    .icon(Icon.ROTATE).tip(tc("justreplay.editor.ease.tip")));
        } else if (camera.isStatic()) {
            // Static cameras take one pose copied from the player's current position and rotation.
            f.put(new GlassButton(tc("justreplay.editor.cam.set_view"), b -> placeAtView(camera()))
                    .icon(Icon.CAMERA).tip(tc("justreplay.editor.cam.set_view.tip")), 0, 2);
            f.put(new GlassButton(tc("justreplay.editor.goto"), b -> gotoSelected())
                    .icon(Icon.PIN).tip(tc("justreplay.editor.goto.tip")), 1, 2);
            f.next();
        } else {
            f.put(new GlassButton(tc("justreplay.editor.cam.target"), b -> retarget())
                    .icon(Icon.TARGET).tip(tc("justreplay.editor.cam.target.tip")), 0, 2);
            // The follow mode dropdown has no label of its own; its tooltip names it.
            f.put(new Dropdown<>(screen, Component.empty(), List.of(FOLLOW_MODES), camera.followMode,
                    m -> Component.translatable("justreplay.editor.follow." + m.toLowerCase(Locale.ROOT)),
                    m -> { camera().followMode = m; session.saveProject(); })
                    .tip(tc("justreplay.editor.follow.mode")), 1, 2);
            f.next();
            // Distance and height step by 0.5, and follow() clamps them to their ranges.
            f.full(new Stepper(tc("justreplay.editor.follow.distance"), () -> camera().distance, "", 1,
                    () -> follow(-0.5, 0), () -> follow(0.5, 0)).icon(Icon.FIT));
            f.full(new Stepper(tc("justreplay.editor.follow.height"), () -> camera().height, "", 1,
                    () -> follow(0, -0.5), () -> follow(0, 0.5)).icon(Icon.ARROW_UP));
            // The initial value is the preset closest to the stored one, so a stored smoothing of
            // 0.2 shows as 0.15; the stored value stays unchanged until a preset is picked.
            f.full(new Dropdown<>(screen, tc("justreplay.editor.follow.smooth"), floats(SMOOTHING),
                    SMOOTHING[nearest(SMOOTHING, camera.smoothing)],
                    v -> Component.literal(trim(v) + "s"),
                    v -> { camera().smoothing = v; session.saveProject(); })
                    .icon(Icon.CLOCK));
            // There is no zero preset: a stored speed of 0 ties between -10 and 10, and nearest()
            // keeps the first match, -10.
            f.full(new Dropdown<>(screen, tc("justreplay.editor.follow.orbit_speed"), floats(ORBIT_SPEEDS),
                    ORBIT_SPEEDS[nearest(ORBIT_SPEEDS, camera.orbitSpeed)],
                    v -> Component.literal(Math.round(v) + "°/s"),
                    v -> { camera().orbitSpeed = v; session.saveProject(); })
                    .icon(Icon.ROTATE));
        }

        // Cinematographic settings, every camera type. The shake drives the handheld effect
        // and the look-at points the camera at a picked entity, which only applies to static
        // and path cameras: a follow camera already points at its target.
        if (!camera.isFollow()) {
            // Look-at is only offered for static and path cameras, as the block comment above
            // explains.
            f.put(new GlassButton(tc("justreplay.editor.cam.look_at"), b -> aimAt())
                    .icon(Icon.TARGET).tip(tc("justreplay.editor.cam.look_at.tip")), 0, 2);
            // Clears both the reference and its display name. The enabled state is set at build
            // time, so it changes only on the next rebuild.
            f.put(new GlassButton(tc("justreplay.editor.cam.look_at.clear"), b -> {
                camera().lookAt = "";
                camera().lookAtName = "";
                session.saveProject();
            }).icon(Icon.TRASH).enabled(!camera.lookAt.isEmpty())
                    .tip(tc("justreplay.editor.cam.look_at.clear.tip")), 1, 2);
            f.next();
            // Shows "-" when nothing is aimed at, otherwise the entity name, or the raw reference
            // when the name is empty.
            f.text(() -> Component.translatable("justreplay.editor.cam.look_at.info",
                    camera().lookAt.isEmpty() ? "-"
                            : camera().lookAtName.isEmpty() ? camera().lookAt : camera().lookAtName), Theme.TEXT_DIM);
        }
        // The label is a percentage of the amplitude: 0.25 shows "25%".
        f.full(new Dropdown<>(screen, tc("justreplay.editor.cam.shake"), floats(SHAKES),
                SHAKES[nearest(SHAKES, camera.shake)],
                v -> Component.literal(Math.round(v * 100) + "%"),
                v -> { camera().shake = v; session.saveProject(); })
                .icon(Icon.CAMERA).tip(tc("justreplay.editor.cam.shake.tip")));
        f.full(new Dropdown<>(screen, tc("justreplay.editor.cam.shake_speed"), floats(SHAKE_SPEEDS),
                SHAKE_SPEEDS[nearest(SHAKE_SPEEDS, camera.shakeSpeed)],
                v -> Component.literal("x" + trim(v)),
                v -> { camera().shakeSpeed = v; session.saveProject(); })
                .icon(Icon.CLOCK).tip(tc("justreplay.editor.cam.shake_speed.tip")));

        // Lens
        f.full(new Stepper(tc("justreplay.editor.roll"), () -> rollValue(), "°", 0,
                () -> adjust(0, -5), () -> adjust(0, 5))
                .icon(Icon.ROTATE).enabled(() -> lensEditable()).tip(tc("justreplay.editor.lens.tip")));
        f.full(new Stepper(tc("justreplay.editor.fov"), () -> fovValue(), "°", 0,
                () -> adjust(-5, 0), () -> adjust(5, 0))
                .icon(Icon.ANGLE).enabled(() -> lensEditable()).tip(tc("justreplay.editor.lens.tip")));
        f.text(this::infoLine, Theme.TEXT_DIM);

        // Cuts
        f.header(tc("justreplay.editor.cut.track"), Icon.CUT);
        // Adds a cut at the playback cursor to the selected camera, with no blend.
        f.put(new GlassButton(tc("justreplay.editor.cut.add"), b -> cutHere())
                .icon(Icon.CUT).tip(tc("justreplay.editor.cut.add.tip")), 0, 2);
        // The reference returned by put is kept so tick() can update the label as the selected cut
        // changes.
        blendButton = f.put(new GlassButton(Component.literal(blendLabel()), b -> cycleBlend()), 1, 2);
        blendButton.tip(tc("justreplay.editor.cut.blend.tip"));
        f.next();
        f.put(new GlassButton(tc("justreplay.editor.cut.end"), b -> toggleEnd())
                .icon(Icon.END).tip(tc("justreplay.editor.cut.end.tip")), 0, 2);
        f.put(new GlassButton(tc("justreplay.editor.cut.delete"), b -> deleteCut())
                .icon(Icon.TRASH).style(GlassButton.Style.DANGER).tip(tc("justreplay.editor.cut.delete.tip")), 1, 2);
        f.next();
        f.text(this::cutLine, Theme.TEXT_MUTED);
        f.text(() -> status, Theme.WARNING);
        // The transition controls receive the cut selected at build time; selecting another cut
        // requires a rebuild to reach them.
        EffectsPanel.buildTransition(f, screen, session, selectedCut);
        // Hands the view back to the recorded player through the session.
        f.full(new GlassButton(tc("justreplay.editor.camera.recorder"), b -> session.jumpToRecorder(mc()))
                .icon(Icon.PERSON).tip(tc("justreplay.editor.camera.recorder.tip")));
    }

    /** Updates the cut button live without rebuilding the whole form every frame. */
    void tick() {
        // Skipped until build() has created the button.
        if (blendButton != null) {
            String label = blendLabel();
            // Compares the text first, so the message is only replaced when the label actually
            // changes.
            if (!label.equals(blendButton.getMessage().getString())) {
                blendButton.setMessage(Component.literal(label));
            }
        }
    }

    /** roll/fov only exist on a keyframe, so on a path with none selected the lens is off. */
    private boolean lensEditable() {
        return !camera().isPath() || selectedKey != null;
    }

    /**
     * For a path camera the roll belongs to the selected keyframe, and NaN signals that there is
     * none; static and follow cameras keep roll on the camera itself.
     */
    private double rollValue() {
        ReplayProject.Camera camera = camera();
        if (camera.isPath()) {
            return selectedKey != null ? selectedKey.roll : Double.NaN;
        }
        return camera.roll;
    }

    /**
     * Same rule as rollValue: NaN for a path camera with no selected keyframe, otherwise the
     * keyframe's or camera's fov.
     */
    private double fovValue() {
        ReplayProject.Camera camera = camera();
        if (camera.isPath()) {
            return selectedKey != null ? selectedKey.fov : Double.NaN;
        }
        return camera.fov;
    }

    /** Summary line of the selected camera or keyframe, shown below the roll/fov steppers. */
    Component infoLine() {
        // Path cameras show the selected keyframe's time, or the keyframe count when none is
        // selected.
        ReplayProject.Camera camera = camera();
        if (camera.isPath()) {
            return selectedKey != null
                    ? Component.translatable("justreplay.editor.camera.key_info", Timeline.formatTicks(selectedKey.tick))
                    : Component.translatable("justreplay.editor.camera.count", camera.keyframes.size());
        }
        // Static cameras show roll and fov rounded to whole degrees.
        if (camera.isStatic()) {
            return Component.translatable("justreplay.editor.cam.static_info",
                    Math.round(camera.roll), Math.round(camera.fov));
        }
        // Anything that is neither path nor static is treated as a follow camera: target shown as
        // name, raw reference, or "-", with distance and height to one decimal.
        String target = camera.target.isEmpty() ? "-"
                : camera.targetName.isEmpty() ? camera.target : camera.targetName;
        return Component.translatable("justreplay.editor.cam.follow_info",
                target, trim(camera.distance), trim(camera.height));
    }

    /**
     * Shows the number of cuts and the export range, which the project works out from the playback
     * duration; element 0 is used as the start and element 1 as the end.
     */
    Component cutLine() {
        if (project().cuts.isEmpty()) {
            return Component.translatable("justreplay.editor.cut.none");
        }
        int[] range = project().exportRange(session.playback().duration());
        return Component.translatable("justreplay.editor.cut.info", project().cuts.size(),
                Timeline.formatTicks(range[0]), Timeline.formatTicks(range[1]));
    }

    /**
     * Boxes by hand, because List.of on a float[] would produce a single-element list holding the
     * array rather than a List<Float> for the dropdowns.
     */
    private static List<Float> floats(float[] values) {
        Float[] boxed = new Float[values.length];
        for (int i = 0; i < values.length; i++) {
            boxed[i] = values[i];
        }
        return List.of(boxed);
    }

    /**
     * Shorthand for a translatable component used throughout build().
     */
    private static Component tc(String key) {
        return Component.translatable(key);
    }

    /** Selects a camera, dropping the keyframe selection when the camera changes. */
    void select(ReplayProject.Camera camera) {
        // Identity check: reselecting the same camera keeps the selected keyframe.
        if (camera != camera()) {
            selectedKey = null;
        }
        // Status is cleared and the screen rebuilt so the settings section matches the new camera.
        project().select(camera);
        status = null;
        screen.refresh();
    }

    /**
     * Every new camera starts with the client's field-of-view setting. The type then decides the
     * setup: a static camera takes the player's pose, a follow camera needs a picked target, and a
     * path camera gets a first keyframe at the cursor when a player exists.
     */
    private void addCamera(String type) {
        ReplayProject.Camera camera = new ReplayProject.Camera(project().nextCameraName(), type);
        LocalPlayer player = mc().player;
        camera.fov = mc().options.fov().get();
        if (type.equals("STATIC")) {
            placeAtView(camera);
        } else if (type.equals("FOLLOW")) {
            Entity target = pickTarget();
            // Without a target no follow camera is created at all; only the warning is set.
            if (target == null) {
                status = tc("justreplay.editor.cam.target.none");
                return;
            }
            setTarget(camera, target);
        } else if (player != null) {
            camera.keyframes.add(keyframeAtView(session.playback().cursor(), 0, camera.fov));
        }
        project().cameras.add(camera);
        session.saveProject();
        select(camera);
    }

    private void duplicate() {
        ReplayProject.Camera source = camera();
        // The copy is inserted directly after its source, so the list order keeps related cameras
        // together.
        ReplayProject.Camera copy = source.copy(source.name + " copy");
        project().cameras.add(project().cameras.indexOf(source) + 1, copy);
        session.saveProject();
        select(copy);
    }

    private void rename() {
        ReplayProject.Camera camera = camera();
        // The callback writes into the camera captured on click, even if another camera is
        // selected meanwhile. Blank input is ignored; other input is trimmed.
        mc().setScreen(new TextInputScreen(screen, tc("justreplay.editor.cam.rename"),
                tc("justreplay.editor.cam.rename.label"), camera.name, value -> {
            if (!value.isBlank()) {
                camera.name = value.trim();
                session.saveProject();
            }
        }));
    }

    /**
     * Which camera is selected afterwards is left to the project's removeCamera; both selections
     * are dropped because they may point into the deleted camera.
     */
    private void deleteCamera() {
        project().removeCamera(camera());
        selectedKey = null;
        selectedCut = null;
        session.saveProject();
    }

    /**
     * Copies the player's position and rotation; with no player it does nothing and does not save.
     */
    private void placeAtView(ReplayProject.Camera camera) {
        LocalPlayer player = mc().player;
        if (player == null) {
            return;
        }
        camera.x = player.getX();
        camera.y = player.getY();
        camera.z = player.getZ();
        camera.yaw = player.getYRot();
        camera.pitch = player.getXRot();
        session.saveProject();
    }

    /**
     * Tries in order: the entity currently being viewed when it is not the player, then
     * SpectateCamera's pick, then the session's recorder. The result can still be null.
     */
    private Entity pickTarget() {
        Minecraft mc = mc();
        Entity viewed = mc.getCameraEntity();
        if (viewed != null && viewed != mc.player) {
            return viewed;
        }
        Entity picked = SpectateCamera.pick(mc);
        return picked != null ? picked : session.findRecorder(mc);
    }

    private void retarget() {
        Entity target = pickTarget();
        if (target == null) {
            status = tc("justreplay.editor.cam.target.none");
            return;
        }
        setTarget(camera(), target);
        status = null;
        session.saveProject();
    }

    /**
     * Points the camera at the picked entity, by its actor id when the target is an actor.
     */
    private void aimAt() {
        Entity target = pickTarget();
        if (target == null) {
            status = tc("justreplay.editor.cam.target.none");
            return;
        }
        ReplayProject.Camera camera = camera();
        camera.lookAt = target.getUUID().toString();
        camera.lookAtName = target.getName().getString();
        // When the entity belongs to an actor, the reference becomes "actor:" plus the actor id
        // instead of the UUID, and the first matching actor wins; the display name still comes
        // from the entity.
        for (ReplayProject.ActorData actor : project().actors) {
            if (session.actors().entityOf(actor) == target) {
                camera.lookAt = "actor:" + actor.id;
                break;
            }
        }
        status = null;
        session.saveProject();
    }

    /**
     * Records the target by UUID, or by actor id when it is an actor.
     */
    private void setTarget(ReplayProject.Camera camera, Entity target) {
        // Same reference scheme as aimAt, except the name is read after the loop. The caller is
        // responsible for saving.
        camera.target = target.getUUID().toString();
        for (ReplayProject.ActorData actor : project().actors) {
            if (session.actors().entityOf(actor) == target) {
                camera.target = "actor:" + actor.id;
                break;
            }
        }
        camera.targetName = target.getName().getString();
    }

    private void follow(double distance, double height) {
        ReplayProject.Camera camera = camera();
        // Distance is clamped to 0.5..64 and height to -16..32, so a distance of 0.5 minus 0.5
        // stays at 0.5.
        camera.distance = Math.max(0.5, Math.min(64, camera.distance + distance));
        camera.height = Math.max(-16, Math.min(32, camera.height + height));
        session.saveProject();
    }

    /**
     * Dereferences the player without a check; both callers confirm a player exists first.
     */
    private ReplayProject.CameraKeyframe keyframeAtView(int tick, float roll, float fov) {
        LocalPlayer player = mc().player;
        return new ReplayProject.CameraKeyframe(tick, player.getX(), player.getY(), player.getZ(),
                player.getYRot(), player.getXRot(), roll, fov);
    }

    void addKeyframe() {
        ReplayProject.Camera camera = camera();
        if (mc().player == null) {
            return;
        }
        if (!camera.isPath()) {
            status = tc("justreplay.editor.cam.not_path");
            return;
        }
        // Any keyframe already at the cursor tick is removed first, so a camera never holds two
        // keyframes at one tick from this path.
        int tick = session.playback().cursor();
        camera.keyframes.removeIf(key -> key.tick == tick);
        // Roll and fov carry over from the selected keyframe; otherwise roll 0 and the client's
        // fov setting are used.
        float roll = selectedKey != null ? selectedKey.roll : 0;
        float fov = selectedKey != null ? selectedKey.fov : mc().options.fov().get();
        ReplayProject.CameraKeyframe key = keyframeAtView(tick, roll, fov);
        camera.keyframes.add(key);
        // The new keyframe is appended and then camera.sort() puts it in place.
        camera.sort();
        // The new keyframe becomes the selection, and the screen clears its actor keyframe
        // selection so only one kind of key stays selected.
        selectedKey = key;
        screen.clearActorKey();
        session.saveProject();
    }

    /**
     * Moves the selected keyframe to the player's current pose; its tick, roll and fov are left
     * unchanged.
     */
    private void updateKeyframe() {
        LocalPlayer player = mc().player;
        if (selectedKey == null || player == null) {
            return;
        }
        selectedKey.x = player.getX();
        selectedKey.y = player.getY();
        selectedKey.z = player.getZ();
        selectedKey.yaw = player.getYRot();
        selectedKey.pitch = player.getXRot();
        session.saveProject();
    }

    /**
     * Fov is clamped to 10..150, so 148 plus 5 gives 150; roll has no bounds. A path camera with
     * no selected keyframe changes nothing but still saves.
     */
    private void adjust(float fov, float roll) {
        ReplayProject.Camera camera = camera();
        if (camera.isPath()) {
            if (selectedKey != null) {
                selectedKey.fov = Math.max(10, Math.min(150, selectedKey.fov + fov));
                selectedKey.roll = selectedKey.roll + roll;
            }
        } else {
            camera.fov = Math.max(10, Math.min(150, camera.fov + fov));
            camera.roll = camera.roll + roll;
        }
        session.saveProject();
    }

    /**
     * With a keyframe selected, seeks to its tick and places the player at its pose. Otherwise it
     * samples the camera at the cursor and reads indices 0..4 as x, y, z, yaw and pitch.
     */
    void gotoSelected() {
        LocalPlayer player = mc().player;
        if (selectedKey != null) {
            session.playback().seek(selectedKey.tick);
            if (player != null) {
                Playback.placeCamera(player, new Vec3(selectedKey.x, selectedKey.y, selectedKey.z), selectedKey.yaw, selectedKey.pitch);
            }
            return;
        }
        double[] state = CameraRig.sample(camera(), session.playback().cursor(), 0, false);
        if (state != null && player != null) {
            // Spectating is stopped before the player is moved, so the sampled pose is applied to
            // the player rather than to a followed entity.
            session.spectate().stop(mc());
            Playback.placeCamera(player, new Vec3(state[0], state[1], state[2]), (float) state[3], (float) state[4]);
        }
    }

    void cutHere() {
        // cutTo may return null; the selection then stays as it was, but the project is saved
        // anyway.
        ReplayProject.Cut cut = project().cutTo(session.playback().cursor(), camera(), 0);
        if (cut != null) {
            selectedCut = cut;
        }
        session.saveProject();
    }

    /**
     * Cuts to the camera at the given index right away at the cursor.
     * `null` when the index has no camera.
     */
    public static ReplayProject.Camera quickSwitch(ReplaySession session, int index) {
        // Static so it can run without a panel; it does not change any panel's selectedCut.
        ReplayProject project = session.project();
        if (index < 0 || index >= project.cameras.size()) {
            return null;
        }
        ReplayProject.Camera camera = project.cameras.get(index);
        project.cutTo(session.playback().cursor(), camera, 0);
        session.saveProject();
        return camera;
    }

    private void cycleBlend() {
        if (selectedCut == null) {
            return;
        }
        int i = 0;
        // Finds the first preset above the current blend and wraps to the hard cut after the last
        // one: 10 becomes 20, 40 becomes 0, and an unlisted 7 becomes 10.
        while (i < BLENDS.length && BLENDS[i] <= selectedCut.blend) {
            i++;
        }
        selectedCut.blend = i < BLENDS.length ? BLENDS[i] : BLENDS[0];
        session.saveProject();
    }

    void deleteCut() {
        if (selectedCut == null) {
            return;
        }
        project().cuts.remove(selectedCut);
        // The project merges the remaining cuts after the removal, and the selection is dropped
        // since that cut no longer exists.
        project().mergeCuts();
        selectedCut = null;
        session.saveProject();
    }

    /** Sets the end of the cut track to the cursor, or clears it when it is already there. */
    private void toggleEnd() {
        int cursor = session.playback().cursor();
        // -1 marks the cut track as having no end; pressing again at the same tick clears the end.
        project().cutsEnd = project().cutsEnd == cursor ? -1 : cursor;
        session.saveProject();
    }

    /**
     * Resolves a translation key to plain text, for labels built as strings.
     */
    private static String tr(String key) {
        return Component.translatable(key).getString();
    }

    /**
     * One decimal place with Locale.ROOT, so the decimal separator is always a dot.
     */
    private static String trim(double v) {
        return String.format(Locale.ROOT, "%.1f", v);
    }

    /**
     * Returns the index of the closest preset; on a tie the earlier index wins because the
     * comparison is strict.
     */
    private static int nearest(float[] values, float value) {
        int best = 0;
        for (int i = 1; i < values.length; i++) {
            if (Math.abs(values[i] - value) < Math.abs(values[best] - value)) {
                best = i;
            }
        }
        return best;
    }

    /**
     * The camera type string, lowercased, picks the translation key of its label.
     */
    private static String typeLabel(ReplayProject.Camera camera) {
        return tr("justreplay.editor.cam.type." + camera.type.toLowerCase(Locale.ROOT));
    }

    /**
     * Three states: no cut selected, a hard cut (blend 0), or a blend length in ticks.
     */
    private String blendLabel() {
        return selectedCut == null
                ? tr("justreplay.editor.cut.blend.none")
                : selectedCut.blend == 0
                ? tr("justreplay.editor.cut.blend.hard")
                : Component.translatable("justreplay.editor.cut.blend", selectedCut.blend).getString();
    }

    /**
     * A stored curve name that cannot be parsed falls back to CATMULL_ROM.
     */
    private static CameraPath.Curve curve(ReplayProject.Camera camera) {
        return CameraPath.parse(CameraPath.Curve.class, camera.curve, CameraPath.Curve.CATMULL_ROM);
    }

    /**
     * A stored timing name that cannot be parsed falls back to CONSTANT_SPEED.
     */
    private static CameraPath.Timing timing(ReplayProject.Camera camera) {
        return CameraPath.parse(CameraPath.Timing.class, camera.timing, CameraPath.Timing.CONSTANT_SPEED);
    }
}
