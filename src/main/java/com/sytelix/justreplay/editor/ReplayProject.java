package com.sytelix.justreplay.editor;

import com.sytelix.justreplay.editor.audio.AudioTrack;
import com.sytelix.justreplay.editor.fx.FxEffect;
import com.sytelix.justreplay.editor.fx.TransitionType;
import com.sytelix.justreplay.editor.overlay.Overlay;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The complete editable state of a replay edit.
 *
 * <p>Cameras are top-level; the {@linkplain #cuts} track decides when the view
 * switches between them.</p>
 */
public final class ReplayProject {

    /** Legacy single-camera fields, moved into a camera by {@link #normalize()}. */
    public List<CameraKeyframe> cameraKeyframes;
    public String cameraCurve;
    public String cameraTiming;
    public Boolean cameraEase;

    /** Whether the camera path is drawn. */
    public boolean showPath = true;

    /** Cameras, in creation order. Always at least one is present once {@link #normalize()} ran. */
    public List<Camera> cameras = new ArrayList<>();

    /** Sorted, merged cuts. Empty means the selected camera is used. */
    public List<Cut> cuts = new ArrayList<>();

    /** End of the cut track, in ticks. {@code -1} means the replay's end. */
    public int cutsEnd = -1;

    /** Id of the selected camera. */
    public String selectedCamera;

    public boolean voices = true;

    public List<Marker> markers = new ArrayList<>();
    public List<ActorData> actors = new ArrayList<>();

    /** Extra audio tracks. */
    public List<AudioTrack> audioTracks = new ArrayList<>();

    /** Volume of the game's own audio, 0..1. */
    public float gameVolume = 1f;

    /** Per-sound volume gains, 0..4: 1 = unchanged, 0 = that sound is cut. */
    public Map<String, Float> soundGains = new LinkedHashMap<>();

    /** Mutes the game's own audio. */
    public boolean muteGame;

    /** Audio ducking. */
    public boolean ducking;

    /** How far the ducking dips the audio (0..1). */
    public float duckAmount = 0.5f;

    /** Post-processing effects. */
    public List<FxEffect> effects = new ArrayList<>();

    /** Master switch for {@link #effects}. */
    public boolean effectsEnabled = true;

    /** Fade-in length in ticks. 0 disables it. */
    public int fadeIn;

    /** Fade-out length in ticks. 0 disables it. */
    public int fadeOut;

    /** Fade through white instead of black. */
    public boolean fadeWhite;

    /** Overlays drawn over the video. */
    public List<Overlay> overlays = new ArrayList<>();

    public WorldSettings world = new WorldSettings();

    /** Per-entity edits, identified by the entity's UUID. */
    public List<EntityEdit> entityEdits = new ArrayList<>();

    /** Edits applied to one replayed entity. */
    public static final class EntityEdit {
        /** The replayed entity's UUID. */
        public String uuid = "";
        /** Display label. */
        public String label = "";

        /** Whether the entity is hidden. */
        public boolean hidden;
        /** Hidden range, in ticks. {@code hideTo < 0} = to the end. */
        public int hideFrom;
        public int hideTo = -1;

        /** Position keyframes applied to the entity. */
        public List<ActorKeyframe> offsets = new ArrayList<>();

        /** Per-entity volume multiplier, 0..4. */
        public float soundGain = 1f;
        public boolean muted;

        /** Skin layer and part visibility. */
        public boolean hideSkinLayers;
        public int hiddenParts;

        /** Skin swaps over time. */
        public List<SkinChange> skinChanges = new ArrayList<>();

        /** Rendered size multiplier. */
        public float scale = 1f;

        public EntityEdit() {
        }

        public EntityEdit(String uuid, String label) {
            this.uuid = uuid;
            this.label = label;
        }

        public boolean hiddenAt(double tick) {
            // Both ends are inclusive and only apply while hidden is set. For example, hideFrom 20
            // and hideTo 40 hide ticks 20 through 40 but not 40.5. A hideTo below hideFrom (but
            // not negative) never hides anything.
            return hidden && tick >= hideFrom && (hideTo < 0 || tick <= hideTo);
        }

        /** True when the edit changes nothing. */
        public boolean isEmpty() {
            // Float fields count as unchanged within 0.001 of 1. The uuid, the label and the hide
            // range are not considered, so an edit whose hidden flag is off counts as empty
            // whatever its range says.
            return !hidden && offsets.isEmpty() && !muted && !hideSkinLayers
                    && hiddenParts == 0 && skinChanges.isEmpty()
                    && Math.abs(soundGain - 1f) < 0.001f && Math.abs(scale - 1f) < 0.001f;
        }

        public void normalize() {
            if (uuid == null) uuid = "";
            if (label == null) label = "";
            if (offsets == null) offsets = new ArrayList<>();
            // Null keyframes must go before the sort, which reads each keyframe's tick.
            offsets.removeIf(k -> k == null);
            offsets.sort(Comparator.comparingInt(k -> k.tick));
            skinChanges = SkinChange.normalize(skinChanges);
            hideFrom = Math.max(0, hideFrom);
            // Any negative value below -1 collapses to -1, which means "to the end".
            if (hideTo < -1) hideTo = -1;
            // The negated range test also catches NaN, which would fail both comparisons.
            if (!(soundGain >= 0f && soundGain <= 4f)) soundGain = 1f;
            scale = clampScale(scale);
        }
    }

    /** A skin swap starting at a tick. */
    public static final class SkinChange {
        public int tick;
        /** Skin file name inside {@code justreplay/skins/}. */
        public String file = "";
        /** Use the slim model for this skin. */
        public boolean slim;

        public SkinChange() {
        }

        public SkinChange(int tick, String file, boolean slim) {
            this.tick = tick;
            this.file = file == null ? "" : file;
            this.slim = slim;
        }

        /** The change in effect at a tick, or {@code null} when none has started yet. */
        public static SkinChange at(List<SkinChange> changes, double tick) {
            // This assumes the list is sorted by tick, as normalize leaves it. A change starting
            // exactly at the tick is already in effect. Among changes sharing a tick, the last one
            // wins.
            SkinChange at = null;
            for (int i = 0, n = changes.size(); i < n; i++) {
                SkinChange change = changes.get(i);
                if (change.tick > tick) break;
                at = change;
            }
            return at;
        }

        static List<SkinChange> normalize(List<SkinChange> changes) {
            // A non-null list is repaired in place and returned, but a null input yields a new
            // list, so callers must store the result.
            List<SkinChange> out = changes == null ? new ArrayList<>() : changes;
            out.removeIf(c -> c == null);
            for (SkinChange c : out) {
                if (c.file == null) c.file = "";
                c.tick = Math.max(0, c.tick);
            }
            // Ticks are clamped before sorting so the order matches the stored values. List.sort
            // is stable, so equal ticks keep their saved order.
            out.sort(Comparator.comparingInt(c -> c.tick));
            return out;
        }
    }

    /** The edit for an entity, or {@code null} when it has none. */
    public EntityEdit entityEdit(String uuid) {
        for (EntityEdit edit : entityEdits) {
            // A null uuid returns null because it never equals a stored one.
            if (edit.uuid.equals(uuid)) return edit;
        }
        return null;
    }

    /** A camera pose at a tick. */
    public static final class CameraKeyframe {
        public int tick;
        public double x;
        public double y;
        public double z;
        public float yaw;
        public float pitch;
        public float roll;
        public float fov = 70f;

        public CameraKeyframe() {
        }

        public CameraKeyframe(int tick, double x, double y, double z, float yaw, float pitch, float roll, float fov) {
            this.tick = tick;
            this.x = x;
            this.y = y;
            this.z = z;
            this.yaw = yaw;
            this.pitch = pitch;
            this.roll = roll;
            this.fov = fov;
        }
    }

    /**
     * A named camera. Its type decides what drives it:
     * <ul>
     *   <li>{@link #PATH} — follows {@link #keyframes}.</li>
     *   <li>{@link #STATIC} — sits still at its own pose.</li>
     *   <li>{@link #FOLLOW} — tracks {@link #target} at {@link #distance}.</li>
     * </ul>
     */
    public static final class Camera {
        public static final String STATIC = "STATIC";
        public static final String PATH = "PATH";
        public static final String FOLLOW = "FOLLOW";

        /**
         * Every new camera, including copies, gets a fresh random id. normalize replaces blank ids
         * the same way.
         */
        public String id = UUID.randomUUID().toString();
        public String name = "Camera";
        public String type = PATH;

        /** Only meaningful for {@link #PATH}. */
        public List<CameraKeyframe> keyframes = new ArrayList<>();
        public String curve = "CATMULL_ROM";
        public String timing = "CONSTANT_SPEED";
        public boolean ease = true;

        /** Used by {@link #STATIC}. */
        public double x;
        public double y;
        public double z;
        public float yaw;
        public float pitch;
        public float roll;
        public float fov = 70f;

        /** Id of the FOLLOW target, "" = unbound. */
        public String target = "";
        public String targetName = "";
        public String followMode = "BEHIND";
        /** Distance from the target. */
        public double distance = 4d;
        /** Height above the target. */
        public double height = 1d;
        public float orbitSpeed = 20f;
        /** How quickly the FOLLOW camera catches up with the target. */
        public float smoothing = 0.3f;

        /** Entity to look at, "" = off. */
        public String lookAt = "";
        public String lookAtName = "";

        /** Shake amplitude, 0 = off. */
        public float shake;
        public float shakeSpeed = 1f;

        public Camera() {
        }

        public Camera(String name, String type) {
            this.name = name;
            this.type = type;
        }

        public boolean isStatic() {
            return STATIC.equals(type);
        }

        public boolean isPath() {
            return PATH.equals(type);
        }

        public boolean isFollow() {
            return FOLLOW.equals(type);
        }

        public void sort() {
            keyframes.sort(Comparator.comparingInt(k -> k.tick));
        }

        /** A deep copy under a new name. */
        public Camera copy(String newName) {
            // The copy gets a new id from the constructor, so cuts and effects aimed at the
            // original do not follow it. Keyframes are rebuilt so that editing one camera never
            // moves the other.
            Camera copy = new Camera(newName, type);
            for (CameraKeyframe k : keyframes) {
                copy.keyframes.add(new CameraKeyframe(k.tick, k.x, k.y, k.z, k.yaw, k.pitch, k.roll, k.fov));
            }
            copy.curve = curve;
            copy.timing = timing;
            copy.ease = ease;
            copy.x = x;
            copy.y = y;
            copy.z = z;
            copy.yaw = yaw;
            copy.pitch = pitch;
            copy.roll = roll;
            copy.fov = fov;
            copy.target = target;
            copy.targetName = targetName;
            copy.followMode = followMode;
            copy.distance = distance;
            copy.height = height;
            copy.orbitSpeed = orbitSpeed;
            copy.smoothing = smoothing;
            copy.lookAt = lookAt;
            copy.lookAtName = lookAtName;
            copy.shake = shake;
            copy.shakeSpeed = shakeSpeed;
            return copy;
        }
    }

    /** From {@link #tick} onward, show {@link #camera}. */
    public static final class Cut {
        public int tick;
        public String camera = "";
        public int blend;

        /** Visual transition at this cut. */
        public String transition = TransitionType.CUT.name();

        /** Transition length in ticks. */
        public int transitionTicks = 10;

        /** Direction for directional transitions. */
        public String transitionDir = "LEFT";

        public Cut() {
        }

        public Cut(int tick, String camera, int blend) {
            this.tick = tick;
            this.camera = camera;
            this.blend = blend;
        }

        public TransitionType transitionType() {
            return TransitionType.parse(transition);
        }

        /** Whether this cut (at the given time) is inside its transition window. */
        public boolean transitionAt(double currentTick) {
            // The window is half-open. For example, a cut at tick 100 with 10 transition ticks is
            // inside it from 100 up to but not including 110.
            return transitionType() != TransitionType.CUT
                    && currentTick >= tick
                    && currentTick < tick + transitionTicks;
        }
    }

    public static final class Marker {
        public int tick;
        public String name = "";

        public Marker() {
        }

        public Marker(int tick, String name) {
            this.tick = tick;
            this.name = name;
        }
    }

    /** Uniform scale, clamped to 0.05..10; invalid values become 1. */
    public static float clampScale(float scale) {
        // The negated test rejects zero, negatives and NaN. Valid values are clamped, so 0.01
        // becomes 0.05 and 20 becomes 10.
        if (!(scale > 0) || Float.isInfinite(scale)) return 1f;
        return Math.max(0.05f, Math.min(10f, scale));
    }

    public static final class ActorKeyframe {
        public int tick;
        public double x;
        public double y;
        public double z;
        public float yaw;
        public float pitch;

        public ActorKeyframe() {
        }

        public ActorKeyframe(int tick, double x, double y, double z, float yaw, float pitch) {
            this.tick = tick;
            this.x = x;
            this.y = y;
            this.z = z;
            this.yaw = yaw;
            this.pitch = pitch;
        }
    }

    /** One timed action on an actor. */
    public static final class ActorAction {
        public int tick;
        public String type = ActionType.SWING_MAIN.name();
        /** In ticks. */
        public int duration;
        /** Extra parameter, empty when unused. */
        public String param = "";
        /** Clip window of the animation, in ticks. {@code clipTo < 0} means "to the end". */
        public int clipFrom;
        public int clipTo = -1;

        public ActorAction() {
        }

        public ActorAction(int tick, ActionType type, int duration, String param) {
            this.tick = tick;
            this.type = type.name();
            this.duration = duration;
            this.param = param;
        }

        public ActionType actionType() {
            return ActionType.parse(type);
        }

        /** Coerces a missing/invalid clip window to "play the whole animation". */
        public void normalizeClip() {
            clipFrom = Math.max(0, clipFrom);
            // An empty or reversed window is also reset. For example, clipFrom 10 with clipTo 10
            // becomes -1.
            if (clipTo < 0 || clipTo <= clipFrom) clipTo = -1;
        }
    }

    /** An actor added in the editor: a player or a model. */
    public static final class ActorData {
        public static final String PLAYER = "player";
        public static final String MODEL = "model";

        public String id = UUID.randomUUID().toString();
        public String type = PLAYER;
        public String name = "";
        public boolean visible = true;
        /** Show a name above the actor. */
        public boolean showName = true;
        /** Registry ids ({@code minecraft:netherite_sword}). Empty = nothing held. */
        public String mainHand = "";
        public String offHand = "";
        /** Worn armor, head to feet. */
        public String head = "";
        public String chest = "";
        public String legs = "";
        public String feet = "";
        /** Named pose, "STANDING" by default. */
        public String pose = "STANDING";
        /** Snap to the ground when on. */
        public boolean groundSnap = true;
        public List<ActorKeyframe> keyframes = new ArrayList<>();
        /** Timed actions. */
        public List<ActorAction> actions = new ArrayList<>();
        /** Model actors only: an id into the model library. */
        public String model = "";
        /** Model actors only: the model's animation id. */
        public String modelAnimation = "";
        /** Model actors only: extra multiplier over the model's own scale. */
        public float modelScale = 1f;
        /** Uniform scale. */
        public float scale = 1f;
        /** Override skin file; empty keeps the default. */
        public String skin = "";
        /** Slim model for the override skin. */
        public boolean slim;

        /** Hide the skin's outer layers. */
        public boolean hideSkinLayers;

        /** Hidden rig parts. */
        public int hiddenParts;

        /** Skin swaps over time. */
        public List<SkinChange> skinChanges = new ArrayList<>();

        public boolean isPlayer() {
            return PLAYER.equals(type);
        }

        public boolean isModel() {
            return MODEL.equals(type);
        }

        /** Whether this actor wears an override skin. */
        public boolean hasSkinFile() {
            return isPlayer() && skin != null && !skin.isBlank();
        }

        public void sort() {
            keyframes.sort(Comparator.comparingInt(k -> k.tick));
            actions.sort(Comparator.comparingInt(a -> a.tick));
        }
    }

    /** Repairs a freshly loaded project into a consistent state. */
    public void normalize() {
        if (cameras == null) cameras = new ArrayList<>();
        if (cuts == null) cuts = new ArrayList<>();
        if (markers == null) markers = new ArrayList<>();
        if (actors == null) actors = new ArrayList<>();
        markers.removeIf(m -> m == null);
        actors.removeIf(a -> a == null);
        if (audioTracks == null) audioTracks = new ArrayList<>();
        if (effects == null) effects = new ArrayList<>();
        if (overlays == null) overlays = new ArrayList<>();
        if (world == null) world = new WorldSettings();
        world.normalize();
        if (entityEdits == null) entityEdits = new ArrayList<>();
        // Edits without a uuid are dropped here rather than repaired, because nothing could match
        // them.
        entityEdits.removeIf(e -> e == null || e.uuid == null || e.uuid.isBlank());
        for (EntityEdit edit : entityEdits) edit.normalize();
        overlays.removeIf(o -> o == null);
        for (Overlay o : overlays) o.normalize();
        // Null effects must be gone before the camera check further down calls isGlobal on each
        // one.
        effects.removeIf(e -> e == null);
        for (FxEffect e : effects) e.normalize();
        fadeIn = Math.max(0, fadeIn);
        fadeOut = Math.max(0, fadeOut);
        audioTracks.removeIf(t -> t == null);
        for (AudioTrack t : audioTracks) t.normalize();
        // Out-of-range and NaN values reset to the default rather than being clamped.
        if (!(gameVolume >= 0f && gameVolume <= 1f)) gameVolume = 1f;
        if (soundGains == null) soundGains = new LinkedHashMap<>();
        // A bad gain entry is removed, not reset, so that sound falls back to its unchanged
        // volume.
        soundGains.entrySet().removeIf(e -> e.getKey() == null
                || e.getValue() == null
                || !(e.getValue() >= 0f && e.getValue() <= 4f));
        if (!(duckAmount >= 0f && duckAmount <= 1f)) duckAmount = 0.5f;

        // This runs before the emptiness check, so a list holding only nulls also triggers the
        // migration below.
        cameras.removeIf(c -> c == null);

        // Projects from the single-camera format hold the path at top level.
        // Promote those keyframes into a camera.
        if (cameras.isEmpty()) {
            Camera migrated = new Camera("Camera 1", Camera.PATH);
            if (cameraKeyframes != null) migrated.keyframes.addAll(cameraKeyframes);
            if (cameraCurve != null) migrated.curve = cameraCurve;
            if (cameraTiming != null) migrated.timing = cameraTiming;
            if (cameraEase != null) migrated.ease = cameraEase;
            cameras.add(migrated);
        }
        // The legacy fields are cleared even when cameras already existed. Their keyframes are
        // then ignored and can never be migrated twice.
        cameraKeyframes = null;
        cameraCurve = null;
        cameraTiming = null;
        cameraEase = null;

        for (Camera camera : cameras) {
            if (camera.id == null || camera.id.isBlank()) camera.id = UUID.randomUUID().toString();
            if (camera.name == null) camera.name = "Camera";
            // A null or unknown type becomes PATH.
            if (!Camera.STATIC.equals(camera.type) && !Camera.FOLLOW.equals(camera.type)) camera.type = Camera.PATH;
            if (camera.keyframes == null) camera.keyframes = new ArrayList<>();
            if (camera.target == null) camera.target = "";
            if (camera.targetName == null) camera.targetName = "";
            if (camera.followMode == null) camera.followMode = "BEHIND";
        }

        // This must run after migration and id repair. A cut that pointed at a blank id no longer
        // matches, because that camera now has a new random id.
        cuts.removeIf(c -> c == null || camera(c.camera) == null);
        for (Cut cut : cuts) {
            // Normalizes the stored transition name.
            cut.transition = cut.transitionType().name();
            cut.transitionTicks = Math.max(1, Math.min(200, cut.transitionTicks));
            if (cut.transitionDir == null) cut.transitionDir = "LEFT";
        }

        // This needs camera ids to be final, like the cut filter above it.
        effects.removeIf(e -> !e.isGlobal() && camera(e.camera) == null);

        // get(0) cannot fail here because the migration guarantees at least one camera.
        if (camera(selectedCamera) == null) selectedCamera = cameras.get(0).id;

        for (ActorData actor : actors) {
            if (actor.keyframes == null) actor.keyframes = new ArrayList<>();
            actor.keyframes.removeIf(k -> k == null);
            actor.skinChanges = SkinChange.normalize(actor.skinChanges);
            if (actor.pose == null) actor.pose = "STANDING";
            if (actor.actions == null) actor.actions = new ArrayList<>();
            actor.actions.removeIf(a -> a == null);
            for (ActorAction action : actor.actions) {
                if (action.type == null) action.type = ActionType.IDLE.name();
                if (action.param == null) action.param = "";
                action.normalizeClip();
            }
            if (actor.model == null) actor.model = "";
            if (actor.modelAnimation == null) actor.modelAnimation = "";
            if (actor.skin == null) actor.skin = "";
            // The bounds are exclusive, and NaN also resets to 1.
            if (!(actor.modelScale > 0.01f && actor.modelScale < 100f)) actor.modelScale = 1f;
            actor.scale = clampScale(actor.scale);
            actor.sort();
        }
        sort();

        // Merge adjacent cuts to the same camera.
        mergeCuts();
    }

    public void sort() {
        for (Camera camera : cameras) camera.sort();
        cuts.sort(Comparator.comparingInt(c -> c.tick));
        markers.sort(Comparator.comparingInt(m -> m.tick));
        for (AudioTrack t : audioTracks) t.sort();
    }

    public Camera camera(String id) {
        if (id == null) return null;
        for (Camera camera : cameras) {
            if (id.equals(camera.id)) return camera;
        }
        return null;
    }

    /** The selected camera, falling back to the first one. */
    public Camera selected() {
        // This may rewrite selectedCamera as a side effect. It returns null only when there are no
        // cameras.
        Camera camera = camera(selectedCamera);
        if (camera == null && !cameras.isEmpty()) {
            camera = cameras.get(0);
            selectedCamera = camera.id;
        }
        return camera;
    }

    public void select(Camera camera) {
        if (camera != null) selectedCamera = camera.id;
    }

    /** "Camera 2", "Camera 3", … without colliding with an existing name. */
    public String nextCameraName() {
        // Counting starts at size + 1 and the search always ends because only finitely many names
        // exist. For example, with "Camera 1" and "Camera 3" it tries 3, which is taken, and
        // returns "Camera 4".
        int number = cameras.size() + 1;
        while (true) {
            String candidate = "Camera " + number;
            boolean taken = false;
            for (Camera camera : cameras) taken |= candidate.equals(camera.name);
            if (!taken) return candidate;
            number++;
        }
    }

    /** Removes a camera, its cuts, and any effect aimed at it. Never removes the last one. */
    public void removeCamera(Camera camera) {
        // Camera does not override equals, so only the very instance held in the list is removed.
        if (cameras.size() <= 1 || !cameras.remove(camera)) return;
        cuts.removeIf(c -> c.camera.equals(camera.id));
        effects.removeIf(e -> camera.id.equals(e.camera));
        // Removing the camera's cuts can leave cuts to one camera next to each other, for example
        // A,B,A becoming A,A.
        mergeCuts();
        if (camera.id.equals(selectedCamera)) selectedCamera = cameras.get(0).id;
    }

    /**
     * The cut in effect at the given tick.
     *
     * @return index into {@link #cuts}, or -1 when there are no cuts yet.
     */
    public int cutIndexAt(double tick) {
        if (cuts.isEmpty()) return -1;
        int index = 0;
        // Index 0 is returned even for ticks before the first cut, so the first cut also covers
        // the time before it. For example, with cuts at 20 and 50, tick 10 gives 0, tick 49.5
        // gives 0 and tick 50 gives 1.
        for (int i = 1; i < cuts.size(); i++) {
            if (cuts.get(i).tick <= tick) index = i;
            else break;
        }
        return index;
    }

    /**
     * Switches to a camera at the given tick. A cut at the exact same tick is
     * retargeted.
     *
     * <p>Returns the cut it created or updated, or {@code null} when the camera
     * was already live or the cut was merged away.</p>
     */
    public Cut cutTo(int tick, Camera camera, int blend) {
        int index = cutIndexAt(tick);
        if (index >= 0) {
            Cut live = cuts.get(index);
            // Retargeting can make this cut repeat the previous cut's camera, in which case
            // merging removes it and null is returned. It can also make the next cut redundant.
            if (live.tick == tick) {
                live.camera = camera.id;
                mergeCuts();
                return cuts.contains(live) ? live : null;
            }
            // The camera is already live, so no cut is added. When the tick lies before the first
            // cut, live.tick is greater and a new cut is inserted ahead of it.
            if (live.tick < tick && live.camera.equals(camera.id)) return null;
        }
        Cut cut = new Cut(tick, camera.id, blend);
        cuts.add(cut);
        mergeCuts();
        // If the new cut repeats the previous cut's camera it is dropped. If it repeats the next
        // cut's camera, that later cut is dropped instead. For example, cuts [20:A] with cutTo(10,
        // A) become [10:A].
        return cuts.contains(cut) ? cut : null; // null when merged away
    }

    /**
     * Sorts the cuts and drops any cut that repeats the camera of the one before
     * it, so adjacent cuts always show different cameras.
     */
    public void mergeCuts() {
        cuts.sort(Comparator.comparingInt(c -> c.tick));
        // Walking backwards keeps unvisited indices stable while removing. It also keeps the
        // earliest cut of each run. Cuts sharing a tick with different cameras both stay.
        for (int i = cuts.size() - 1; i > 0; i--) {
            if (cuts.get(i).camera.equals(cuts.get(i - 1).camera)) cuts.remove(i);
        }
    }

    /**
     * Where the cut track ends, in ticks: {@link #cutsEnd} when set past the last
     * cut, else the given duration. {@code -1} = no cuts at all.
     */
    public int cutTrackEnd(int replayTicks) {
        if (cuts.isEmpty()) return -1;
        int last = cuts.get(cuts.size() - 1).tick;
        // cutsEnd only counts when it is past the last cut. The result is at least one tick past
        // that cut. For example, with the last cut at 100, cutsEnd 80 and 50 replay ticks, the end
        // is 101.
        int end = cutsEnd >= 0 && cutsEnd > last ? cutsEnd : replayTicks;
        return Math.max(end, last + 1);
    }

    /**
     * The tick range an export covers: the cut track when present, else the
     * selected path camera's keyframes, else {@code null}.
     */
    public int[] exportRange(int replayTicks) {
        if (!cuts.isEmpty()) return new int[]{cuts.get(0).tick, cutTrackEnd(replayTicks)};
        Camera camera = selected();
        // A path needs two keyframes to span a range. This relies on keyframes being sorted by
        // tick.
        if (camera != null && camera.isPath() && camera.keyframes.size() >= 2) {
            return new int[]{
                    camera.keyframes.get(0).tick,
                    camera.keyframes.get(camera.keyframes.size() - 1).tick
            };
        }
        return null;
    }
}
