package com.sytelix.justreplay.editor;

import com.sytelix.justreplay.export.VideoExporter;
import com.sytelix.justreplay.gui.EditorScreen;
import com.sytelix.justreplay.gui.EntityTool;
import com.sytelix.justreplay.mixin.EntityBoundSoundAccessor;
import com.sytelix.justreplay.replay.ReplaySession;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.EntityBoundSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.PlayerSkin;

/**
 * Live read of the entity edits: mute and hide make an entity invisible and
 * silent (only a question asked on the current time), the offset moves its
 * model, the skin change swaps its texture. Only applies while a replay session
 * is running.
 */
public final class EntityEdits {
    /**
     * Stored as a UUID, so the selection survives the entity object being replaced.
     */
    private static UUID selected;
    /** Counts of renders skipped or offset by an edit. */
    private static int skippedRenders;
    private static int offsetRenders;

    private EntityEdits() {}

    /** The running replay session, or {@code null}. */
    private static ReplaySession active() {
        ReplaySession s = ReplaySession.current();
        // A current session that is not running counts as no session.
        return s != null && ReplaySession.isRunning() ? s : null;
    }

    /** Edit of a recorded entity, or {@code null} when none applies. */
    public static ReplayProject.EntityEdit editOf(Entity entity) {
        ReplaySession s = active();
        // Actors and the local player are never subject to entity edits.
        if (s == null || s.project().entityEdits.isEmpty()
                || ActorManager.isActorEntity(entity) || entity == Minecraft.getInstance().player) {
            return null;
        }
        // Edits are keyed by the entity UUID in string form.
        return s.project().entityEdit(entity.getUUID().toString());
    }

    /** Current time used by the sampling helpers below. Zero with no session. */
    public static double time() {
        ReplaySession s = active();
        if (s == null) {
            return 0;
        }
        // The partial tick keeps hidden, skin and offset states moving between ticks.
        return CameraController.frameTime(s,
                Minecraft.getInstance().getDeltaTracker().getGameTimeDeltaPartialTick(false));
    }

    /** Skin currently worn by a recorded entity, or {@code null} when nothing is set. */
    public static PlayerSkin skinOf(Entity entity) {
        ReplayProject.EntityEdit edit = editOf(entity);
        if (edit == null || edit.skinChanges.isEmpty()) {
            return null;
        }
        ReplayProject.SkinChange change = ReplayProject.SkinChange.at(edit.skinChanges, time());
        // blank file = keep the original skin
        return change == null || change.file.isBlank()
                ? null : ActorManager.fileSkin(change.file, change.slim);
    }

    /** True when the edit hides the player model's outer skin layers. */
    public static boolean hidesSkinLayers(Entity entity) {
        ReplayProject.EntityEdit edit = editOf(entity);
        return edit != null && edit.hideSkinLayers;
    }

    /** True while the edit hides this entity at the current time. */
    public static boolean isHidden(Entity entity) {
        ReplayProject.EntityEdit edit = editOf(entity);
        return edit != null && edit.hiddenAt(time());
    }

    /** Offset sampled from the edit's keyframes at the current time, or {@code null}. */
    public static double[] offset(Entity entity) {
        ReplayProject.EntityEdit edit = editOf(entity);
        if (edit == null || edit.offsets.isEmpty()) {
            return null;
        }
        return Interpolation.actor(edit.offsets, time());
    }

    /**
     * Playback gain for a sound: takes the muted / hidden state of whoever it comes
     * from, so a hidden entity goes silent, not only invisible. Entity-bound sounds
     * read their entity through {@link EntityBoundSoundAccessor}; positioned sounds
     * look for an edited entity at their position.
     */
    public static float soundGain(SoundInstance sound) {
        ReplaySession s = active();
        if (s == null || sound == null || s.project().entityEdits.isEmpty()) {
            return 1f;
        }
        if (sound instanceof EntityBoundSoundInstance bound) {
            Entity e = ((EntityBoundSoundAccessor) bound).justreplay$getEntity();
            ReplayProject.EntityEdit edit = e == null ? null : editOf(e);
            return edit == null ? 1f : gainOf(edit);
        }
        // Relative or non-attenuated sounds keep full gain because their position is not an
        // emitter. Other sounds are matched to an entity by position.
        return sound.isRelative() || sound.getAttenuation() == SoundInstance.Attenuation.NONE ? 1f
                : soundGainAt(sound.getX(), sound.getY(), sound.getZ());
    }

    /**
     * Playback gain for an emitter position: the muted / hidden state of an edited
     * entity standing on it.
     */
    public static float soundGainAt(double x, double y, double z) {
        Minecraft mc = Minecraft.getInstance();
        ReplaySession s = active();
        if (s == null || mc.level == null || s.project().entityEdits.isEmpty()) {
            return 1f;
        }
        // An entity counts when the emitter is within 0.75 blocks of its feet or
        // eye position; the first such entity with an edit decides.
        final double slack = 0.75 * 0.75;
        // When two edited entities overlap the emitter, iteration order decides which one wins.
        for (Entity entity : mc.level.entitiesForRendering()) {
            double dx = entity.getX() - x;
            double dz = entity.getZ() - z;
            double horizontal = dx * dx + dz * dz;
            // Horizontal distance is checked first as a cheap reject.
            if (horizontal > slack) {
                continue;
            }
            // The vertical gap uses whichever is nearer, the feet or the eyes.
            double dy = Math.min(Math.abs(entity.getY() - y), Math.abs(entity.getEyeY() - y));
            if (horizontal + dy * dy > slack) {
                continue;
            }
            ReplayProject.EntityEdit edit = editOf(entity);
            if (edit != null) {
                return gainOf(edit);
            }
        }
        return 1f;
    }

    private static float gainOf(ReplayProject.EntityEdit edit) {
        // A muted entity, or one hidden at the current time, is silent; otherwise the edit's own
        // gain applies.
        return edit.muted || edit.hiddenAt(time()) ? 0f : edit.soundGain;
    }

    // ---- Selection: an editor latch only ----
    public static void select(Entity entity) {
        selected = entity == null ? null : entity.getUUID();
    }

    /** Selects by UUID. */
    public static void selectUuid(UUID uuid) {
        selected = uuid;
    }

    public static UUID selected() {
        return selected;
    }

    /** True when the entity is the selected one and the highlight should show. */
    public static boolean highlighted(Entity entity) {
        Minecraft mc = Minecraft.getInstance();
        // Never during a video export; only in the editor screen or with the entity tool active.
        return selected != null
                && active() != null
                && !VideoExporter.isActive()
                && (mc.screen instanceof EditorScreen
                        || EntityTool.isActive())
                && selected.equals(entity.getUUID());
    }

    public static void countSkipped() {
        // The counters only grow here; nothing shown resets them.
        skippedRenders++;
    }

    public static void countOffset() {
        offsetRenders++;
    }

    public static int skippedRenders() {
        return skippedRenders;
    }

    public static int offsetRenders() {
        return offsetRenders;
    }
}
