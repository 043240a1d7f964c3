package com.sytelix.justreplay.gui;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.sytelix.justreplay.editor.ActorPlacement;
import com.sytelix.justreplay.editor.ReplayProject;
import com.sytelix.justreplay.editor.fx.FxParam;
import com.sytelix.justreplay.editor.overlay.Overlay;
import com.sytelix.justreplay.editor.overlay.OverlayRenderer;
import com.sytelix.justreplay.export.VideoExporter;
import com.sytelix.justreplay.gui.ui.Anim;
import com.sytelix.justreplay.gui.ui.Icon;
import com.sytelix.justreplay.gui.ui.Paint;
import com.sytelix.justreplay.gui.ui.Theme;
import com.sytelix.justreplay.replay.ReplaySession;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Point-and-click placement for an overlay's anchor: the editor
 * disappears, a line-box outlines whatever the crosshair rests on
 * (entity, block or free point) straight through the game's raycast —
 * same rules and the same logic for every kind.
 * Scroll adjusts the distance for free placement; click confirms;
 * escape cancels.
 */
public final class OverlayPlacementTool {
    private static final double MIN_DISTANCE = 0.5;
    private static final double MAX_DISTANCE = 64.0;
    private static OverlayPlacementTool active;

    private final EditorScreen editor;
    private final ReplaySession session;
    private final Overlay overlay;
    private final boolean isNew;
    /** Anchor fields at the moment the tool opened: escape puts back
     *  exactly what was there. */
    private final Overlay before;

    private final long startedAt = Anim.now();
    private double distance = 4.0;
    /** What would be chosen right now (result + outline), refreshed
     *  every frame from the camera's field of view. */
    private Aim aim;

    private enum Kind { ENTITY, BLOCK, POSITION }
    private record Aim(Kind kind, Vec3 point, BlockPos block, Direction face, Entity entity, String target, String name) {}

    private OverlayPlacementTool(EditorScreen editor, ReplaySession session, Overlay overlay, boolean isNew) {
        this.editor = editor;
        this.session = session;
        this.overlay = overlay;
        this.isNew = isNew;
        this.before = overlay.copy();
    }

    public static boolean isActive() {
        return active != null;
    }

    public static OverlayPlacementTool active() {
        return active;
    }

    public static void start(EditorScreen editor, ReplaySession session, Overlay overlay, boolean isNew) {
        // Only one tool runs at a time. Cancelling the old one restores its overlay and reopens
        // the editor, which the setScreen(null) below closes again.
        if (active != null) active.cancel();
        overlay.visible = true; // pointing at it beats the eye toggle
        active = new OverlayPlacementTool(editor, session, overlay, isNew);
        OverlayRenderer.force(overlay.id);
        // Closing every screen enters pointing mode, because placing() only takes pointer events
        // while no screen is open.
        Minecraft.getInstance().setScreen(null);
        // Computes the aim at once, so an outline exists before the first render hook.
        active.update();
    }

    /**
     * Instant placement onto the target seen along the given ray,
     * without entering pointing mode. Same code as the pointing mode;
     * the camera's yaw is borrowed for a new overlay.
     */
    public static void anchorAt(ReplaySession session, Overlay overlay, Vec3 from, Vec3 direction,
                                double freeDistance, boolean isNew) {
        Aim aim = aim(session, from, direction, freeDistance, false);
        apply(overlay, aim, isNew, Minecraft.getInstance().gameRenderer.getMainCamera().yRot());
    }

    /**
     * What a pointing ray from {@code from} would hit, every replay
     * entity included: the nearest of the nearest block and the nearest
     * entity wins, else the free point at {@code distance}.
     */
    private static Aim aim(ReplaySession session, Vec3 from, Vec3 direction, double distance, boolean free) {
        // Normalized so that distance is measured in blocks along the ray.
        Vec3 dir = direction.normalize();
        Vec3 point = from.add(dir.scale(distance));
        // Free mode, with Control held in update(), ignores blocks and entities and places the
        // point at the scroll distance.
        if (free) return new Aim(Kind.POSITION, point, null, null, null, "", "");

        BlockHitResult block = ActorPlacement.raycast(from, dir, true);
        // Squared distance, compared only against other squared distances. With no block hit it is
        // Double.MAX_VALUE, so any entity hit wins.
        double blockDist = block.getType() == HitResult.Type.BLOCK
                ? block.getLocation().distanceToSqr(from) : Double.MAX_VALUE;

        Minecraft mc = Minecraft.getInstance();
        Entity entity = null;
        // Starting from the block distance means an entity must be strictly nearer than the block.
        // On a tie the block wins.
        double bestDist = blockDist;
        // Entity hits are only looked for up to 96 blocks along the ray.
        Vec3 end = from.add(dir.scale(96));
        if (mc.level != null) {
            for (Entity e : mc.level.entitiesForRendering()) {
                // The player and the camera entity are skipped, or the ray would hit the viewer
                // itself.
                if (e == mc.player || e == mc.getCameraEntity() || e.isRemoved()) continue;
                // Grown by at least 0.1 so small entities can still be picked.
                AABB box = e.getBoundingBox().inflate(Math.max(0.1, e.getPickRadius()));
                // clip() finds no hit when the ray starts inside the box, so a camera inside an
                // entity counts as a hit at distance 0.
                Optional<Vec3> hit = box.contains(from) ? Optional.of(from) : box.clip(from, end);
                if (hit.isPresent()) {
                    double d = hit.get().distanceToSqr(from);
                    if (d < bestDist) {
                        bestDist = d;
                        entity = e;
                    }
                }
            }
        }
        if (entity != null) {
            String[] target = targetOf(session, entity);
            return new Aim(Kind.ENTITY,
                    entity.position().add(0, entity.getBbHeight(), 0),
                    null, null, entity, target[0], target[1]);
        }
        if (block.getType() == HitResult.Type.BLOCK)
            return new Aim(Kind.BLOCK, block.getLocation(), block.getBlockPos(), block.getDirection(), null, "", "");
        return new Aim(Kind.POSITION, point, null, null, null, "", "");
    }

    /** {@code [target id, display name]} for an entity, through the
     *  session's own tables. */
    static String[] targetOf(ReplaySession session, Entity entity) {
        Minecraft mc = Minecraft.getInstance();
        // The recorder is checked first, then the project's actors. Any other entity falls back to
        // its UUID and current name. A blank actor name uses the entity's name.
        if (entity == session.findRecorder(mc))
            return new String[] {"recorder", Component.translatable("justreplay.overlay.anchor.recorder").getString()};
        for (ReplayProject.ActorData actor : session.project().actors)
            if (session.actors().entityOf(actor) == entity)
                return new String[] {"actor:" + actor.id, actor.name.isBlank() ? entity.getName().getString() : actor.name};
        return new String[] {entity.getUUID().toString(), entity.getName().getString()};
    }

    /** Writes `aim` into the overlay. On first placement (isNew), also
     *  applies sensible defaults (facing by kind, clean offsets) and
     *  borrows the camera's yaw. */
    private static void apply(Overlay o, Aim aim, boolean isNew, float cameraYaw) {
        switch (aim.kind()) {
            case ENTITY -> {
                o.anchor = "ENTITY";
                o.target = aim.target();
                o.targetName = aim.name();
            }
            case BLOCK -> {
                o.anchor = "BLOCK";
                o.blockX = aim.block().getX();
                o.blockY = aim.block().getY();
                o.blockZ = aim.block().getZ();
                // Stored upper case, e.g. "UP" or "NORTH".
                o.face = aim.face().getName().toUpperCase(Locale.ROOT);
            }
            default -> {
                o.anchor = "POSITION";
                o.x = aim.point().x;
                o.y = aim.point().y;
                o.z = aim.point().z;
            }
        }
        // A new overlay gets facing by kind, zero offsets, Y raised 0.35 for entities, and the
        // camera yaw. An existing one keeps its facing unless FLAT no longer sits on a block, in
        // which case it becomes BILLBOARD.
        if (isNew) {
            // Face right away: happy default per kind.
            o.facing = aim.kind() == Kind.BLOCK ? "FLAT" : "BILLBOARD";
            // Clean offset: centered on the point, and raised a little
            // above an entity.
            for (FxParam p : new FxParam[] {Overlay.OFFSET_X, Overlay.OFFSET_Y, Overlay.OFFSET_Z})
                o.setBase(p, 0f);
            if (aim.kind() == Kind.ENTITY) o.setBase(Overlay.OFFSET_Y, 0.35f);
            // Wrapped to [-180, 180), e.g. a yaw of 270 becomes -90.
            o.setBase(Overlay.YAW, Mth.wrapDegrees(cameraYaw));
        } else if ("FLAT".equals(o.facing) && aim.kind() != Kind.BLOCK) o.facing = "BILLBOARD";
    }

    private void update() {
        // Source gone (replay ended or switched, export starting):
        // the tool dies quietly.
        if (ReplaySession.current() != session || !ReplaySession.isRunning() || VideoExporter.isActive()) {
            OverlayRenderer.force(null);
            active = null;
            return;
        }
        Camera camera = Minecraft.getInstance().gameRenderer.getMainCamera();
        aim = aim(session, camera.position(), new Vec3(camera.forwardVector()), distance,
                Minecraft.getInstance().hasControlDown());
        // The overlay itself is rewritten every frame as a live preview. Escape relies on `before`
        // to undo it.
        apply(overlay, aim, isNew, camera.yRot());
    }

    public void confirm() {
        update();
        // update() may have ended the tool because its session is gone. Nothing is saved then.
        if (active != this) return;
        session.saveProject();
        finish(true);
    }

    public void cancel() {
        if (active != this) return;
        // A new overlay is dropped entirely. An existing one only gets its anchor fields back.
        if (isNew) session.project().overlays.remove(overlay);
        else overlay.copyAnchor(before);                       // put back
        session.saveProject();
        finish(false);
    }

    private void finish(boolean placed) {
        OverlayRenderer.force(null);
        active = null;
        // Cancelling a new overlay dismisses the freshly created row.
        OverlaysPanel.select(placed || !isNew ? overlay.id : null);
        Minecraft.getInstance().setScreen(editor);
        editor.openTab("overlays");
    }

    /** Per-frame hook: recompute the target, plain and simple. */
    public static void onRenderFrame() {
        if (active != null) active.update();
    }

    /** The tool consumes pointer events only when no screen is open
     *  (gameplay pointing mode). */
    private static boolean placing() {
        Minecraft mc = Minecraft.getInstance();
        // Also idle while a loading overlay is shown.
        return active != null && mc.screen == null && mc.getOverlay() == null;
    }

    /** Scroll: adjusts the distance (free placement only), swallows the
     *  event (no hotbar scroll). */
    public static boolean onScroll(double deltaX, double deltaY) {
        if (!placing()) return false;
        // Falls back to horizontal scroll when there is no vertical movement.
        double scroll = deltaY != 0 ? deltaY : deltaX;
        double step = Minecraft.getInstance().hasShiftDown() ? 0.1 : 0.5;
        // Only the sign of the scroll counts. From 4.0 one notch gives 4.5, or 4.1 with Shift. The
        // value stays within [0.5, 64].
        active.distance = Math.max(MIN_DISTANCE,
                Math.min(MAX_DISTANCE, active.distance + Math.signum(scroll) * step));
        return true;
    }

    /** Left click confirms — except for a short grace right after the
     *  tool opens, because the activating click would otherwise confirm
     *  the placement instantly. Left and right buttons are swallowed. */
    public static boolean onMouse(int button, int action) {
        // Buttons other than left and right pass through to the game.
        if (!placing() || button > 1) return false;
        // Only a press of the left button confirms, and only after 150 of Anim.now() since
        // opening.
        if (action == 1 && Anim.now() - active.startedAt > 150
                && button == 0) active.confirm();
        return true;
    }

    /**
     * Pause menu: resumes the sounds it stopped, then cancels the
     * placement.
     */
    public static boolean onScreenOpening(Screen newScreen) {
        // The editor reopening from finish() must pass through untouched.
        if (active == null || newScreen == active.editor) return false;
        OverlayPlacementTool tool = active;
        if (newScreen instanceof PauseScreen) {
            Minecraft mc = Minecraft.getInstance();
            // Deferred because cancel() itself calls setScreen(editor), which should not run
            // inside this screen change.
            mc.execute(() -> {
                mc.getSoundManager().resume();
                tool.cancel();
            });
            return true; // swallow: the pause menu never actually opens
        }
        // Any other screen: the tool yields, undoing the placement
        // without saving.
        if (tool.isNew) tool.session.project().overlays.remove(tool.overlay);
        else tool.overlay.copyAnchor(tool.before);
        OverlayRenderer.force(null);
        active = null;
        return false;
    }

    /** Line-box on the found target (the same for every kind). */
    public static void onRenderLevel(Camera camera) {
        if (active == null || active.aim == null) return;
        Minecraft mc = Minecraft.getInstance();
        Aim aim = active.aim;
        Vec3 cam = camera.position();

        PoseStack pose = new PoseStack();
        // Shifts world coordinates to camera-relative ones, matching how the camera sees the
        // level.
        pose.translate(-cam.x, -cam.y, -cam.z);
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        VertexConsumer lines = buffers.getBuffer(RenderTypes.lines());

        switch (aim.kind()) {
            case ENTITY -> LineBoxes.box(pose, lines, aim.entity().getBoundingBox().inflate(0.05),
                    1f, 0.84f, 0.31f, 1f);
            case BLOCK -> {
                if (mc.level != null) {
                    VoxelShape shape = mc.level.getBlockState(aim.block()).getShape(mc.level, aim.block());
                    // Shape bounds are block-local, so they are moved to the block. An empty shape
                    // falls back to the full cube.
                    AABB box = shape.isEmpty() ? new AABB(aim.block()) : shape.bounds().move(aim.block());
                    // The slight growth keeps the outline from sitting exactly on the block faces.
                    LineBoxes.box(pose, lines, box.inflate(0.004), 0.35f, 0.71f, 1f, 1f);
                }
            }
            default -> {
                Vec3 p = aim.point();
                double s = 0.15;
                LineBoxes.box(pose, lines, new AABB(p.x - s, p.y - s, p.z - s, p.x + s, p.y + s, p.z + s),
                        0.36f, 0.89f, 0.61f, 1f);
            }
        }
        // Flushes the lines now, so they draw in this render pass.
        buffers.endBatch(RenderTypes.lines());
    }

    /** HUD during a bare placement: crosshair + instruction strip. */
    public static void onRenderGui(GuiGraphicsExtractor g) {
        Minecraft mc = Minecraft.getInstance();
        OverlayPlacementTool tool = active;
        // Hidden under any screen and when the GUI is hidden.
        if (tool == null || mc.screen != null || mc.options.hideGui) return;
        Font font = mc.font;
        int w = g.guiWidth(), h = g.guiHeight();

        int cx = w / 2, cy = h / 2;
        // Dark arms one pixel longer are drawn first, as an outline behind the light crosshair.
        g.fill(cx - 5, cy, cx - 1, cy + 1, 0xA0000000);
        g.fill(cx + 2, cy, cx + 6, cy + 1, 0xA0000000);
        g.fill(cx, cy - 5, cx + 1, cy - 1, 0xA0000000);
        g.fill(cx, cy + 2, cx + 1, cy + 6, 0xA0000000);
        g.fill(cx - 4, cy, cx, cy + 1, 0xFFF4F7FB);
        g.fill(cx + 1, cy, cx + 5, cy + 1, 0xFFF4F7FB);
        g.fill(cx, cy - 4, cx + 1, cy, 0xFFF4F7FB);
        g.fill(cx, cy + 1, cx + 1, cy + 5, 0xFFF4F7FB);

        // Eases from 0 to 1 over 220, sliding the strip down from y = 2 to y = 8.
        float a = Anim.easeOutCubic(Anim.progress(tool.startedAt, 220));
        Component title = Component.translatable(tool.overlay.isImage()
                ? "justreplay.overlay.place.title.image" : "justreplay.overlay.place.title.text",
                tool.overlay.displayName());
        String legend = Component.translatable("justreplay.overlay.place.keys").getString();
        String info = tool.aim == null ? "" : switch (tool.aim.kind()) {
            case ENTITY -> Component.translatable("justreplay.overlay.place.on_entity", tool.aim.name()).getString();
            case BLOCK -> Component.translatable("justreplay.overlay.place.on_block",
                    mc.level == null ? "?" : mc.level.getBlockState(tool.aim.block()).getBlock().getName().getString(),
                    Component.translatable("justreplay.overlay.face." + tool.aim.face().getName()).getString()).getString();
            default -> Component.translatable("justreplay.overlay.place.free",
                    String.format(Locale.ROOT, "%.1f", tool.distance)).getString();
        };
        // The shortcuts line wraps onto as many lines as needed.
        List<String> keyLines = new ArrayList<>();
        String line = "";
        // Groups in the legend are separated by two or more spaces and rejoined with three. A line
        // wraps once it would exceed w - 32. The first group on a line is always kept, even when
        // too wide, and is ellipsized later.
        for (String group : legend.split(" {2,}")) {
            String joined = line.isEmpty() ? group : line + "   " + group;
            if (!line.isEmpty() && font.width(joined) > w - 32) {
                keyLines.add(line);
                line = group;
            } else line = joined;
        }
        keyLines.add(line);

        int keysW = font.width(info);
        for (String l : keyLines) keysW = Math.max(keysW, font.width(l));
        // The title needs 30 extra for the icon and padding, the other lines 16. The width is
        // capped at w - 16.
        int boxW = Math.min(w - 16, Math.max(font.width(title) + 30, keysW + 16));
        // 19 for the title row, 11 per key line, and 11 for the info line. Two key lines give 52.
        int boxH = 19 + keyLines.size() * 11 + 11;
        int bx = (w - boxW) / 2, by = 8 - Math.round((1 - a) * 6);
        Paint.glass(g, bx, by, boxW, boxH, 7);
        Paint.iconOnText(g, Icon.PIN, bx + 8, by + 7, 9, Theme.ACCENT);
        g.text(font, Paint.ellipsize(font, title.getString(), boxW - 30), bx + 21, by + 7, Theme.TEXT, false);
        int ly = by + 19;
        for (String l : keyLines) {
            g.text(font, Paint.ellipsize(font, l, boxW - 16), bx + 8, ly, Theme.TEXT_DIM, false);
            ly += 11;
        }
        g.text(font, Paint.ellipsize(font, info, boxW - 16), bx + 8, ly, Theme.ACCENT, false);
    }
}
