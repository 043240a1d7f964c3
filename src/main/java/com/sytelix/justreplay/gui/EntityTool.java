/*
 * Runs one in-world tool at a time, held in the static active field, with the editor screen closed
 * and the crosshair as the pointer. start replaces any running tool, closes the screen and takes a
 * first update. The static hooks refresh the target every frame, turn on scroll or right click,
 * confirm on left click, and draw a box outline and a HUD. confirm either selects the entity or
 * writes one offset key at the playback cursor, and finish then reopens the editor. The tool drops
 * itself when the session changes, stops running or a video export is active.
 */
package com.sytelix.justreplay.gui;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.sytelix.justreplay.editor.ActorManager;
import com.sytelix.justreplay.editor.ActorPlacement;
import com.sytelix.justreplay.editor.EntityEdits;
import com.sytelix.justreplay.editor.ReplayProject;
import com.sytelix.justreplay.export.VideoExporter;
import com.sytelix.justreplay.gui.ui.Anim;
import com.sytelix.justreplay.gui.ui.Icon;
import com.sytelix.justreplay.gui.ui.Paint;
import com.sytelix.justreplay.gui.ui.Theme;
import com.sytelix.justreplay.replay.ReplaySession;
import com.sytelix.justreplay.replay.SpectateCamera;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * The in-world click tool of the Entities section: it closes the editor and
 * uses the crosshair as the cursor.
 *
 * <p>Two modes: {@link Mode#PICK picking} selects the entity under the
 * crosshair; {@link Mode#MOVE moving} slides the selected entity to the spot
 * under the crosshair, with its own scroll turn. Confirming a move writes one
 * entity-offset key at the cursor.
 */
public final class EntityTool {

    public enum Mode { PICK, MOVE }

    /** Scroll degrees per notch (shift: fine). */
    private static final float STEP = 15f;
    /**
     * Used instead of STEP while shift is held.
     */
    private static final float FINE_STEP = 2f;

    /**
     * The running tool, or null; every static hook checks it first.
     */
    private static EntityTool active;

    private final EditorScreen editor;
    private final ReplaySession session;
    private final Mode mode;
    /**
     * Left and right presses within 150 ms of this time are ignored.
     */
    private final long startedAt = Anim.now();

    /**
     * Yaw in degrees that a confirmed move writes into the key; it is never wrapped into a range.
     */
    private float turn;
    private Entity target;
    private ActorPlacement.Spot spot;

    private EntityTool(EditorScreen editor, ReplaySession session, Mode mode) {
        this.editor = editor;
        this.session = session;
        this.mode = mode;
    }

    public static boolean isActive() {
        return active != null;
    }

    public static void start(EditorScreen editor, ReplaySession session, Mode mode) {
        // The previous tool is finished first, which reopens the editor before this one closes it.
        if (active != null) active.finish();
        EntityTool tool = new EntityTool(editor, session, mode);
        // Keep the entity's current turn as the starting point.
        if (mode == Mode.MOVE) {
            Entity entity = EntitiesPanel.selectedEntity();
            // MOVE with no loaded selection returns before the tool becomes active or the screen
            // is closed.
            if (entity == null) return;
            ReplayProject.EntityEdit edit = session.project().entityEdit(entity.getUUID().toString());
            // The current offset is read only when a saved edit exists; otherwise the turn starts
            // at 0.
            double[] o = edit == null ? null : EntityEdits.offset(entity);
            tool.turn = o == null ? 0f : (float) o[3];
        }
        active = tool;
        Minecraft.getInstance().setScreen(null);
        tool.update();
    }

    private void update() {
        boolean alive = ReplaySession.current() == session
                && ReplaySession.isRunning()
                && !VideoExporter.isActive();
        // The tool is dropped without reopening the editor.
        if (!alive) {
            active = null;
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        if (mode == Mode.PICK) {
            Entity e = SpectateCamera.pick(mc);
            // Actors have their own section; the tool targets real entities
            // only, like the panel's list.
            target = e != null && !ActorManager.isActorEntity(e) ? e : null;
        } else {
            target = EntitiesPanel.selectedEntity();
            // In MOVE the target is the selection and the spot is the ground under the crosshair,
            // with the control key passed to the ground lookup.
            spot = ActorPlacement.ground(ActorPlacement.crosshair(false), 0f,
                    Minecraft.getInstance().hasControlDown());
        }
    }

    private void confirm() {
        update(); // refresh the target before acting on it
        // update may have dropped the tool or lost the target.
        if (active != this || target == null) return;
        if (mode == Mode.PICK) {
            EntitiesPanel.select(target);
        } else {
            // An invalid spot returns without finishing, so the tool stays active.
            if (spot == null || !spot.valid()) return;
            float partial = Minecraft.getInstance().getDeltaTracker().getGameTimeDeltaPartialTick(false);
            // The offset is the spot minus the real position: spot (10, 64, 5) and entity at (8,
            // 64, 5.5) give (2, 0, -0.5).
            Vec3 real = target.getPosition(partial);
            ReplayProject.EntityEdit edit = EntitiesPanel.ensureEdit(session, target);
            int tick = session.playback().cursor();
            // Any key at this tick is replaced, so exactly one key is left there.
            edit.offsets.removeIf(k -> k.tick == tick);
            edit.offsets.add(new ReplayProject.ActorKeyframe(tick,
                    spot.x() - real.x, spot.y() - real.y, spot.z() - real.z, turn, 0));
            edit.normalize();
            session.saveProject();
        }
        finish();
    }

    private void finish() {
        active = null;
        Minecraft.getInstance().setScreen(editor);
    }

    public static void onRenderFrame() {
        if (active != null) active.update();
    }

    private static boolean using() {
        Minecraft mc = Minecraft.getInstance();
        // Input only counts while no screen and no overlay is open.
        return active != null && mc.screen == null && mc.getOverlay() == null;
    }

    public static boolean onScroll(double deltaX, double deltaY) {
        if (!using() || active.mode != Mode.MOVE) return false;
        // Only the sign is used, so any wheel amount gives one step: 15 degrees, or 2 with shift.
        double wheel = deltaY != 0 ? deltaY : deltaX;
        active.turn += (float) Math.signum(wheel)
                * (Minecraft.getInstance().hasShiftDown() ? FINE_STEP : STEP);
        return true;
    }

    public static boolean onMouse(int button, int action) {
        // Buttons above 1 pass through; for buttons 0 and 1 every action is consumed, releases
        // included.
        if (!using() || button > 1) return false;
        // Action 1 is a press; button 0 is the left button, 1 the right one.
        if (action == 1 && Anim.now() - active.startedAt > 150) {
            if (button == 0) active.confirm();
            else if (active.mode == Mode.MOVE) active.turn += 90f;
        }
        return true;
    }

    /** Escape returns to the editor instead of opening the pause screen. */
    public static boolean onScreenOpening(Screen newScreen) {
        // Opening the editor itself is let through untouched.
        if (active == null || newScreen == active.editor) return false;
        EntityTool tool = active;
        if (newScreen instanceof PauseScreen) {
            Minecraft mc = Minecraft.getInstance();
            // The pause screen is refused, and on a later task the sounds resume and the tool
            // finishes only if it is still the active one.
            mc.execute(() -> {
                mc.getSoundManager().resume();
                if (active == tool) tool.finish();
            });
            return true;
        }
        // Any other screen drops the tool without reopening the editor.
        active = null;
        return false;
    }

    public static void cancel() {
        if (active != null) active.finish();
    }

    public static void onRenderLevel(Camera camera, PoseStack pose) {
        if (active == null || active.target == null) return;
        Minecraft mc = Minecraft.getInstance();
        EntityTool tool = active;
        Entity e = tool.target;
        Vec3 cam = camera.position();
        pose.pushPose();
        // Shifts the pose by the camera so the boxes can use world coordinates.
        pose.translate(-cam.x, -cam.y, -cam.z);
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        VertexConsumer lines = buffers.getBuffer(RenderTypes.lines());
        // Half width is at least 0.2, so thin entities still get a visible box.
        double half = Math.max(0.2, e.getBbWidth() / 2.0);
        double height = e.getBbHeight();
        if (tool.mode == Mode.PICK) {
            // The target's real position (shifted by its offset, if any).
            float partial = mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
            Vec3 p = e.getPosition(partial);
            double[] o = EntityEdits.offset(e);
            // The box is drawn where the entity shows, its real position plus any offset.
            if (o != null) p = p.add(o[0], o[1], o[2]);
            LineBoxes.box(pose, lines, new AABB(p.x - half, p.y, p.z - half,
                    p.x + half, p.y + height, p.z + half), 1f, 0.84f, 0.31f, 1f);
        } else if (tool.spot != null) {
            // Outline at the destination.
            ActorPlacement.Spot s = tool.spot;
            // Blue-white when the spot is valid, red when it is not.
            float g = s.valid() ? 0.71f : 0.42f, b = s.valid() ? 1f : 0.42f;
            LineBoxes.box(pose, lines, new AABB(s.x() - half, s.y(), s.z() - half,
                    s.x() + half, s.y() + height, s.z() + half),
                    s.valid() ? 0.35f : 1f, g, b, 1f);
        }
        // Flushes the line buffer so the box is drawn now.
        buffers.endBatch(RenderTypes.lines());
        pose.popPose();
    }

    /** Crosshair and instructions. */
    public static void renderHud(GuiGraphicsExtractor g, DeltaTracker delta) {
        Minecraft mc = Minecraft.getInstance();
        EntityTool tool = active;
        // The HUD is hidden while a screen is open or the GUI is hidden.
        if (tool == null || mc.screen != null || mc.options.hideGui) return;
        Font font = mc.font;
        int w = g.guiWidth(), cx = w / 2, cy = g.guiHeight() / 2;
        // The crosshair is white with a target and amber without one.
        int color = tool.target != null ? 0xFFF4F7FB : 0xFFFFC857;
        g.fill(cx - 4, cy, cx + 5, cy + 1, color);
        g.fill(cx, cy - 4, cx + 1, cy + 5, color);

        String name = tool.target == null ? "-" : EntitiesPanel.labelOf(tool.target);
        Component title = Component.translatable(
                "justreplay.entities.tool." + (tool.mode == Mode.PICK ? "pick" : "move"), name);
        Component keys = Component.translatable(
                "justreplay.entities.tool.keys." + (tool.mode == Mode.PICK ? "pick" : "move"));
        // The box fits the wider of the two lines plus padding, but never more than the screen
        // width minus 16.
        int boxW = Math.min(w - 16, Math.max(font.width(title) + 30, font.width(keys) + 16));
        int bx = (w - boxW) / 2, by = 8;
        Paint.glass(g, bx, by, boxW, 30, 7);
        Paint.iconOnText(g, tool.mode == Mode.PICK ? Icon.TARGET : Icon.PIN, bx + 8, by + 7, 9, Theme.ACCENT);
        g.text(font, Paint.ellipsize(font, title.getString(), boxW - 30), bx + 21, by + 7, Theme.TEXT, false);
        g.text(font, Paint.ellipsize(font, keys.getString(), boxW - 16), bx + 8, by + 19, Theme.TEXT_DIM, false);
    }
}
