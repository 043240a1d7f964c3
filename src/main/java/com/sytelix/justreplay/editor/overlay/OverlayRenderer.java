package com.sytelix.justreplay.editor.overlay;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.sytelix.justreplay.JustReplay;
import com.sytelix.justreplay.editor.CameraController;
import com.sytelix.justreplay.editor.ReplayProject;
import com.sytelix.justreplay.export.VideoExporter;
import com.sytelix.justreplay.gui.LineBoxes;
import com.sytelix.justreplay.replay.ReplaySession;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

/**
 * Draws the project's text and image overlays in the world while a replay session runs.
 *
 * An overlay is either a billboard facing the camera or a fixed orientation given by its
 * yaw / pitch / roll; flat overlays on a block face lie on that face. Anchors:
 *
 * - {@code world} anchor — free point in space.
 * - {@code block} anchor — just outside the stored face of the block.
 * - {@code entity} anchor — the top of the followed entity's bounding box.
 */
public final class OverlayRenderer {

    /** Height of one text line, in font pixels. */
    private static final int LINE = 10;

    /** World-space depth of the plate quad. Deep enough that the letters (on a polygon-offset
     *  pass) never lose the depth test against it, shallow enough to read as one bloc. */
    private static final float PLATE_DEPTH = 0.01F;

    /** Outline ring and drop shadow, a hair behind the letters: they grow the silhouette, never
     *  the centered bounding box. */
    private static final float DECO_DEPTH = 0.004F;

    /** Subdivision of each rounded corner. */
    private static final int CORNER_STEPS = 5;

    /** Outline ring: the 8 surrounding steps of the outline. */
    private static final int[][] OUTLINE_OFFSETS = {
            {-1, -1}, {0, -1}, {1, -1}, {-1, 0}, {1, 0}, {-1, 1}, {0, 1}, {1, 1},
    };

    /** Cached resolution of an {@code entity}-anchored overlay, so its target isn't looked up
     *  again every frame. */
    private record Followed(String target, Entity entity) {}

    private static final Map<String, Followed> FOLLOWED = new HashMap<>();

    /** Overlays already reported broken, so one bad project doesn't flood the log every frame. */
    private static final Set<String> WARNED = new HashSet<>();

    /** One {@link RenderType} per texture and depth mode, built lazily. Cleared by
     *  {@link #forgetImageTypes}. */
    private static final Map<Identifier, RenderType[]> IMAGE_TYPES = new HashMap<>();

    /** Frame counter, bumped once per rendered frame. The {@code afterParticles} pass only
     *  draws when no pass has drawn yet in the current frame. */
    private static long frame;
    /**
     * Starts at -1 so that the fallback pass can draw on frame 0, before any pass has marked it.
     */
    private static long drawnFrame = -1;

    /** Id of the overlay the editor panel is editing — drawn even when its window is off the
     *  current time, so it never "disappears" while being positioned. */
    private static String forcedId;

    /** Tells which overlay carries the editor handles, so the renderer lights its frame: two
     *  overlapping flat labels are otherwise impossible to tell apart while editing. Asked only
     *  while drawing, so live coordinates follow a drag without re-feeding it. */
    private static java.util.function.Supplier<String> highlighted = () -> null;

    /** Overlays actually drawn on the last frame. */
    private static int lastDrawn;

    /** Frames elapsed during which at least one overlay was drawn, counted only while an
     *  export is running. */
    private static int exportFrames;

    private OverlayRenderer() {}

    /** Keeps one overlay alive and visible regardless of the time — {@code null} to release. */
    public static void force(String overlayId) {
        forcedId = overlayId;
    }

    /** Which overlay carries the editor frame — {@code null} for none. Read only while
     *  drawing, see {@link #highlighted}. */
    public static void highlight(java.util.function.Supplier<String> overlayId) {
        // A null supplier is replaced by one that answers null, so the draw loop never has to
        // check for it.
        highlighted = overlayId == null ? () -> null : overlayId;
    }

    public static int lastDrawn() {
        return lastDrawn;
    }

    public static int exportFrames() {
        return exportFrames;
    }

    public static void resetExportFrames() {
        exportFrames = 0;
    }

    /** Advances the frame counter — see {@link #frame}. */
    public static void onRenderFrame() {
        frame++;
    }

    /** Called on the render passes; the fallback pass draws only if nothing was drawn yet
     *  this frame (see {@link #frame}). */
    public static void onRenderLevel(boolean afterTranslucent, boolean afterParticles,
                                     Camera camera, float partialTick) {
        boolean main = afterTranslucent;
        // The fallback pass draws only if drawnFrame has not been set to the current frame yet.
        // The main pass always draws and marks the frame, so a later fallback in the same frame
        // returns here.
        boolean fallback = afterParticles && drawnFrame != frame;
        if (!main && !fallback) return;
        // Marks the frame before the session checks, so a pass that finds nothing to draw still
        // stops the fallback from trying again this frame.
        drawnFrame = frame;
        ReplaySession session = ReplaySession.current();
        Minecraft mc = Minecraft.getInstance();
        // Nothing can be drawn, so the count for this frame is zero.
        if (session == null || !ReplaySession.isRunning()
                || mc.level == null
                || session.project().overlays.isEmpty()) {
            lastDrawn = 0;
            return;
        }
        render(mc, session, camera, partialTick);
    }

    /** Once no session is running, drops the followed entities, warnings, the forced overlay
     *  and any loaded images. */
    public static void onTick() {
        // All of these caches live only as long as a session, so they are emptied as soon as none
        // is current.
        if (ReplaySession.current() == null) {
            FOLLOWED.clear();
            WARNED.clear();
            forcedId = null;
            if (!ImageLibrary.isEmpty()) ImageLibrary.releaseAll();
        }
    }

    /**
     * World position of an overlay at {@code time} — anchor point plus the animated offset.
     * {@code null} when an entity anchor no longer resolves.
     */
    public static Vec3 position(ReplaySession session, Overlay o, double time,
                                float partialTick) {
        Vec3 base = anchorPoint(session, o, partialTick);
        if (base == null) return null;
        return base.add(o.value(Overlay.OFFSET_X, time),
                        o.value(Overlay.OFFSET_Y, time),
                        o.value(Overlay.OFFSET_Z, time));
    }

    /**
     * The anchor's own point, before any offset: just outside the block face, the top of the
     * entity, or the stored world point.
     */
    public static Vec3 anchorPoint(ReplaySession session, Overlay o, float partialTick) {
        return switch (o.anchor) {
            case "BLOCK" -> {
                // 0.51 from the block center puts the anchor 0.01 outside the face. For example,
                // face UP on a block at y 64 gives y 65.01.
                Direction face = face(o);
                // Just past the clicked face — a hair outside so the text never z-fights the
                // block face it sits on.
                yield new Vec3(o.blockX + 0.5 + face.getStepX() * 0.51,
                               o.blockY + 0.5 + face.getStepY() * 0.51,
                               o.blockZ + 0.5 + face.getStepZ() * 0.51);
            }
            case "ENTITY" -> {
                Entity entity = entity(session, o);
                if (entity == null) yield null;
                // Uses the interpolated position so the anchor moves smoothly between ticks.
                yield entity.getPosition(partialTick).add(0, entity.getBbHeight(), 0);
            }
            default -> new Vec3(o.x, o.y, o.z);
        };
    }

    /** The face an overlay points at — {@code "up"} when nothing valid was stored. */
    public static Direction face(Overlay o) {
        // The name is lowercased before lookup. A null or unknown name falls back to UP.
        Direction d = Direction.byName(
                o.face == null ? "up" : o.face.toLowerCase(java.util.Locale.ROOT));
        return d == null ? Direction.UP : d;
    }

    /** Entity an {@code entity}-anchored overlay is bound to — {@code null} when absent. */
    public static Entity entity(ReplaySession session, Overlay o) {
        Minecraft mc = Minecraft.getInstance();
        // A null or empty target means no entity without any lookup.
        if (mc.level == null || o.target == null || o.target.isEmpty()) return null;
        // Cached lookup — see Followed. Revalidated before reuse: level changes and despawned
        // entities must never be followed.
        Followed cached = FOLLOWED.get(o.id);
        if (cached != null && cached.target().equals(o.target)
                && !cached.entity().isRemoved()
                && cached.entity().level() == mc.level) {
            return cached.entity();
        }
        // The stale entry is dropped first, so a failed lookup leaves nothing cached.
        FOLLOWED.remove(o.id);
        Entity found = null;
        if ("recorder".equals(o.target)) {
            found = session.findRecorder(mc);
        } else if (o.target.startsWith("actor:")) {
            String actorId = o.target.substring("actor:".length());
            for (ReplayProject.ActorData actor : session.project().actors) {
                if (actor.id.equals(actorId)) {
                    found = session.actors().entityOf(actor);
                    break;
                }
            }
            if (found != null && (found.isRemoved() || found.level() != mc.level)) found = null;
        } else {
            UUID uuid;
            try {
                uuid = UUID.fromString(o.target);
            } catch (IllegalArgumentException e) {
                // A target that is not a UUID resolves to nothing. Because nothing is cached, it
                // is parsed again on every frame.
                return null;
            }
            for (Entity e : mc.level.entitiesForRendering()) {
                // The local player is never chosen as a UUID target.
                if (e == mc.player || e.isRemoved()) continue;
                if (uuid.equals(e.getUUID())) {
                    found = e;
                    break;
                }
            }
        }
        // Only hits are cached, so a target not found yet is searched again on the next frame.
        if (found != null) FOLLOWED.put(o.id, new Followed(o.target, found));
        return found;
    }

    /**
     * Orientation of one overlay at {@code time}, as the renderer applies it. Billboard follows
     * the current camera; otherwise yaw / pitch / roll, with flat overlays turned to lie on
     * their block face.
     */
    static Quaternionf orientation(Overlay o, double time, Camera camera) {
        float roll = o.value(Overlay.ROLL, time);
        if (o.isBillboard()) {
            // Starts from the camera's own rotation, so the quad always faces the view, and then
            // rolls it about the view axis.
            return new Quaternionf(camera.rotation()).rotateZ((float) Math.toRadians(-roll));
        }
        float yaw = o.value(Overlay.YAW, time);
        float pitch = o.value(Overlay.PITCH, time);
        // Flat overlays ignore the stored yaw and pitch and keep only their roll. The face decides
        // which way they point.
        if ("FLAT".equals(o.facing)) {
            Direction face = face(o);
            if (face == Direction.UP) {
                pitch = 90;
            } else if (face == Direction.DOWN) {
                pitch = -90;
            } else {
                yaw = face.getOpposite().toYRot();
                pitch = 0;
            }
        }
        // Yaw is subtracted from pi, so yaw 0 turns the quad by 180 degrees about Y.
        return new Quaternionf().rotationYXZ(
                (float) Math.PI - (float) Math.toRadians(yaw),
                (float) Math.toRadians(-pitch),
                (float) Math.toRadians(-roll));
    }

    /** One overlay of the frame, with everything read from the session already captured —
     *  {@link #position} must not be asked twice for the same overlay. */
    private record Pending(Overlay overlay, Vec3 at, double distance, float alpha) {}

    private static void render(Minecraft mc, ReplaySession session, Camera camera,
                               float partialTick) {
        double time = CameraController.frameTime(session, partialTick);
        Vec3 cam = camera.position();
        List<Pending> list = new ArrayList<>();
        for (Overlay o : session.project().overlays) {
            boolean forced = o.id.equals(forcedId);
            if (!forced && !o.visibleAt(time)) continue;
            // Fade and opacity multiply. For example, a fade of 0.5 with opacity 0.8 gives alpha
            // 0.4.
            float alpha = o.fade(time) * o.value(Overlay.OPACITY, time);
            // Forcing keeps the text VISIBLE while it is edited — a fade-in at 0 on its first
            // second must not produce a popup aimed at an invisible bloc.
            if (forced) alpha = Math.max(alpha, 0.6F);
            // Overlays at or below 1% alpha are skipped before any position lookup.
            if (alpha <= 0.01F) continue;
            try {
                Vec3 at = position(session, o, time, partialTick);
                if (at != null) list.add(new Pending(o, at, at.distanceToSqr(cam), alpha));
            } catch (Throwable t) {
                warn(o, t);
            }
        }
        // Reset only after collection, so the count covers just the overlays drawn below.
        lastDrawn = 0;
        if (list.isEmpty()) return;
        // Farthest first, so nearer translucent overlays blend over farther ones.
        list.sort((a, b) -> Double.compare(b.distance(), a.distance()));

        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        // The offset of each overlay from the camera becomes its first translation.
        PoseStack poseStack = new PoseStack();
        // No editor frame during an export or with the GUI hidden — it would show in the picture.
        String highlightId = VideoExporter.isActive() || mc.options.hideGui
                ? null : highlighted.get();
        for (Pending p : list) {
            Overlay o = p.overlay();
            try {
                poseStack.pushPose();
                // The pose stack is fresh, so every position is relative to the camera.
                // Subtracting the camera position keeps the numbers small near far-away
                // coordinates.
                poseStack.translate(p.at().x - cam.x, p.at().y - cam.y, p.at().z - cam.z);
                poseStack.mulPose(orientation(o, time, camera));
                float scale = o.value(Overlay.SCALE, time);
                // Stays null when an image isn't loaded, and then the editor frame is skipped.
                float[] half = null;
                // Billboards always face the camera; other orientations also draw a side turned
                // by 180° so they read from behind.
                int sides = o.isBillboard() ? 1 : 2;
                for (int side = 0; side < sides; side++) {
                    if (side == 1) {
                        // This rotation stays on the stack until popPose. The back side is drawn
                        // with the same extents, so the half from either side works for the frame.
                        poseStack.mulPose(Axis.YP.rotationDegrees(180f));
                    }
                    half = o.isImage()
                            ? drawImage(o, poseStack, buffers, scale, p.alpha())
                            : drawText(mc.font, o, poseStack, buffers, scale, p.alpha());
                }
                if (o.id.equals(highlightId) && half != null) {
                    frame(poseStack, buffers, half[0], half[1]);
                }
                lastDrawn++;
            } catch (Throwable t) {
                // One broken overlay must never take the world render (and the session with it)
                // down.
                warn(o, t);
            } finally {
                // Popped in finally so the stack stays balanced when drawing throws. Otherwise the
                // next overlay would inherit this one's translation and rotation.
                poseStack.popPose();
            }
        }
        // Export health — counts only exports.
        if (VideoExporter.isActive() && lastDrawn > 0) exportFrames++;
    }

    private static void warn(Overlay o, Throwable t) {
        // add() returns false for ids already reported, so each overlay logs once until onTick
        // clears the set.
        if (WARNED.add(o.id)) {
            JustReplay.LOGGER.warn("Overlay {} cannot be drawn: {}", o.displayName(), t.toString());
        }
    }

    /**
     * Draws the text at the pose's origin, the block of lines centered on it. The pose is
     * scaled to font pixels with y flipped so the glyphs stand up.
     *
     * @return the half-extents of the drawn quad in world units ({@code [halfW, halfH]}), the
     *         frame geometry for the editor handles.
     */
    private static float[] drawText(Font font, Overlay o, PoseStack poseStack,
                                    MultiBufferSource.BufferSource buffers, float scale, float alpha) {
        List<String> lines = o.lines();
        int n = lines.size();
        int[] widths = new int[n];
        int textW = 0;
        for (int i = 0; i < n; i++) {
            widths[i] = font.width(lines.get(i));
            textW = Math.max(textW, widths[i]);
        }
        // World units per font pixel. For example, fontSize 0.25 at scale 1 gives s = 0.025, so
        // one 10-pixel line is 0.25 world units tall.
        float s = o.fontSize * scale / LINE;
        // The last line's trailing 2-pixel gap is left out. For example, 3 lines are 28 font
        // pixels tall.
        float textH = n * LINE - 2;
        // The block is centered vertically. Because y is flipped by scale(s, -s, s), line i is
        // drawn below line i - 1.
        float top = -textH / 2f;
        float pad = o.plate ? o.padding : 0f;
        // Centered around origin: plate and text share one transform and cannot drift apart.
        // The frame wears the whole quad, plate included.
        float[] half = {(textW / 2f + pad) * s, (textH / 2f + pad) * s};
        // "Through walls" draws without occlusion by the terrain.
        boolean through = o.throughWalls;

        if (o.plate && o.plateOpacity > 0f) {
            int a = Math.round(255 * alpha * o.plateOpacity);
            if (a > 2) {
                poseStack.pushPose();
                // A hair BEHIND the text, so polygon-offset text stays in front of the plate.
                poseStack.translate(0, 0, -PLATE_DEPTH);
                poseStack.scale(s, -s, s);
                RenderType type = through ? RenderTypes.textBackgroundSeeThrough()
                                          : RenderTypes.textBackground();
                // Corner radius clamped to half the short side.
                float radius = Math.min(pad + 2f, Math.min(textW / 2f + pad, textH / 2f + pad));
                plate(buffers.getBuffer(type), poseStack.last().pose(),
                        -textW / 2f - pad, top - pad, textW / 2f + pad, top + textH + pad,
                        radius, a, o.plateColor);
                // The plate is flushed in its own batch before any text is queued, so it lands in
                // the depth buffer first.
                buffers.endBatch(type);
                poseStack.popPose();
            }
        }

        int ta = Math.round(255 * alpha);
        // Returns early when the text is invisible or every line is empty. The plate may already
        // be drawn, and the extents are still returned for the editor frame.
        if (ta < 4 || textW == 0) return half;
        Font.DisplayMode mode = through ? Font.DisplayMode.SEE_THROUGH : Font.DisplayMode.POLYGON_OFFSET;
        int light = 15728880; // full brightness

        // Outline and shadow first, so the letters always write over them.
        if (o.outline || o.shadow) {
            poseStack.pushPose();
            // Pushed DEEPER than the letters, so coplanar text wins the depth test over it.
            poseStack.translate(0, 0, -DECO_DEPTH);
            poseStack.scale(s, -s, s);
            Matrix4f m = poseStack.last().pose();
            // The outline color is used as given. The shadow is a quarter of the text color. Both
            // take their alpha from the text.
            int decoColor = ta << 24 | (o.outline ? o.outlineColor : darken(o.color));
            for (int i = 0; i < n; i++) {
                // Formatting codes are stripped so they cannot recolor the outline or shadow
                // copies. A line made only of codes strips to empty and is skipped.
                String plain = ChatFormatting.stripFormatting(lines.get(i));
                if (plain == null || plain.isEmpty()) continue;
                float lx = lineX(o, widths[i], textW);
                float ly = top + i * LINE;
                if (o.outline) {
                    for (int[] d : OUTLINE_OFFSETS) {
                        // Eight copies shifted one font pixel in each direction give a one-pixel
                        // ring around the glyphs.
                        font.drawInBatch(plain, lx + d[0], ly + d[1], decoColor,
                                false, m, buffers, mode, 0, light);
                    }
                } else {
                    // Shadow: one pixel down-right, in a darker color.
                    font.drawInBatch(plain, lx + 1f, ly + 1f, decoColor,
                            false, m, buffers, mode, 0, light);
                }
            }
            poseStack.popPose();
        }

        poseStack.pushPose();
        poseStack.scale(s, -s, s);
        Matrix4f m = poseStack.last().pose();
        int color = ta << 24 | (o.color & 0xFFFFFF);
        for (int i = 0; i < n; i++) {
            // An empty line is not drawn but keeps its slot, since y comes from the index i.
            if (lines.get(i).isEmpty()) continue;
            font.drawInBatch(lines.get(i), lineX(o, widths[i], textW), top + i * LINE,
                    color, false, m, buffers, mode, 0, light);
        }
        poseStack.popPose();
        // A single flush for both the decoration and the letters, queued in that order.
        buffers.endBatch();
        return half;
    }

    /** x of one line inside the centered block of lines, by the overlay's alignment. */
    private static float lineX(Overlay o, int lineW, int textW) {
        // Example: textW 40 and line width 20 give LEFT -20, RIGHT 0, center -10.
        return switch (o.align) {
            case "LEFT" -> -textW / 2f;
            case "RIGHT" -> textW / 2f - lineW;
            default -> -lineW / 2f;
        };
    }

    /** A quarter of the color, for the shadow. */
    private static int darken(int rgb) {
        // Each channel is divided by 4. For example, 0xFF8040 becomes 0x3F2010.
        int r = ((rgb >> 16) & 0xFF) / 4;
        int g = ((rgb >> 8) & 0xFF) / 4;
        int b = (rgb & 0xFF) / 4;
        return (r << 16) | (g << 8) | b;
    }

    /**
     * Draws one texture as a quad centered on the pose's origin, {@code width} wide and either
     * {@code height} tall or kept at the image's aspect ratio.
     *
     * @return the half-extents ({@code [halfW, halfH]}), or {@code null} when the image isn't
     *         loaded.
     */
    private static float[] drawImage(Overlay o, PoseStack poseStack,
                                     MultiBufferSource.BufferSource buffers, float scale, float alpha) {
        ImageLibrary.Loaded image = ImageLibrary.get(o.image);
        if (image == null) return null;
        float w = o.width * scale;
        // Aspect here is height over width. For example, width 2 at scale 1 with aspect 0.5 gives
        // a quad 2 wide and 1 tall.
        float h = o.keepAspect ? w * image.aspect() : o.height * scale;
        int a = Math.round(255 * alpha);
        // A fully transparent image queues no vertices but still reports its size for the editor
        // frame.
        if (a <= 0) return new float[] {w / 2f, h / 2f};

        RenderType type = imageType(image.texture(), o.throughWalls);
        VertexConsumer vc = buffers.getBuffer(type);
        Matrix4f m = poseStack.last().pose();
        // The tint's own alpha byte is replaced by the overlay's alpha.
        int color = a << 24 | (o.tint & 0xFFFFFF);
        int light = 15728880; // full brightness
        float x0 = -w / 2f, x1 = w / 2f, y0 = -h / 2f, y1 = h / 2f;
        // Top of the texture (v = 0) at the top of the quad.
        vc.addVertex(m, x0, y1, 0f).setColor(color).setUv(0, 0).setLight(light);
        vc.addVertex(m, x0, y0, 0f).setColor(color).setUv(0, 1).setLight(light);
        vc.addVertex(m, x1, y0, 0f).setColor(color).setUv(1, 1).setLight(light);
        vc.addVertex(m, x1, y1, 0f).setColor(color).setUv(1, 0).setLight(light);
        buffers.endBatch(type);
        return new float[] {w / 2f, h / 2f};
    }

    private static RenderType imageType(Identifier texture, boolean through) {
        // Slot 0 holds the depth-tested type and slot 1 the through-walls type. Each is built on
        // first use.
        RenderType[] types = IMAGE_TYPES.computeIfAbsent(texture, t -> new RenderType[2]);
        int i = through ? 1 : 0;
        if (types[i] == null) types[i] = ImageRenderType.image(texture, through);
        return types[i];
    }

    /** Drops the cached image {@link RenderType}s, so they are rebuilt for the current
     *  textures. */
    static void forgetImageTypes() {
        IMAGE_TYPES.clear();
    }

    /**
     * Rounded rectangle as a fan of quads around its center, each quad a triangle with its last
     * vertex repeated — the vertex shape of vanilla's {@code textBackground*} quads, so it slots
     * into the same buffer.
     */
    private static void plate(VertexConsumer vc, Matrix4f m,
                              float x0, float y0, float x1, float y1, float radius, int alpha, int rgb) {
        List<float[]> outline = new ArrayList<>();
        // A negative radius is clamped to 0, which leaves every arc collapsed onto its corner
        // point.
        float r = Math.max(0f, radius);
        // Corner centers, walked clockwise in model space (x right, y down). Each arc starts
        // where the previous one stopped, so the ordered points form one closed contour.
        float[][] centers = {
                {x1 - r, y0 + r}, {x1 - r, y1 - r}, {x0 + r, y1 - r}, {x0 + r, y0 + r},
        };
        // Angle sweeps: top-right 270°→0°, bottom-right 0°→90°, bottom-left 90°→180°,
        // top-left 180°→270°.
        float[] starts = {-90f, 0f, 90f, 180f};
        for (int c = 0; c < 4; c++) {
            // Each corner gets CORNER_STEPS + 1 points, so 6 per corner and 24 in all, ends
            // included.
            for (int i = 0; i <= CORNER_STEPS; i++) {
                double a = Math.toRadians(starts[c] + 90.0 * i / CORNER_STEPS);
                outline.add(new float[] {
                        centers[c][0] + (float) Math.cos(a) * r,
                        centers[c][1] + (float) Math.sin(a) * r,
                });
            }
        }
        float cx = (x0 + x1) / 2f;
        float cy = (y0 + y1) / 2f;
        // Vertical gradient + slightly lighter center: a flat bloc reads as a pebble.
        int top = (alpha << 24) | mixWhite(rgb, 0.12f);
        int bottom = (alpha << 24) | (rgb & 0xFFFFFF);
        int center = (alpha << 24) | mixWhite(rgb, 0.06f);
        int light = 15728880; // full brightness
        int n = outline.size();
        for (int i = 0; i < n; i++) {
            float[] a = outline.get(i);
            // The modulo joins the last point back to the first, which closes the contour.
            float[] b = outline.get((i + 1) % n);
            // Every triangle gets the same winding, whatever the direction of the contour.
            float cross = (a[0] - cx) * (b[1] - cy) - (a[1] - cy) * (b[0] - cx);
            // After the swap, every triangle has a cross product of zero or less.
            if (cross > 0) { float[] t = a; a = b; b = t; }
            int ca = gradient(a[1], y0, y1, top, bottom);
            int cb = gradient(b[1], y0, y1, top, bottom);
            vc.addVertex(m, cx, cy, 0f).setColor(center).setLight(light);
            vc.addVertex(m, a[0], a[1], 0f).setColor(ca).setLight(light);
            vc.addVertex(m, b[0], b[1], 0f).setColor(cb).setLight(light);
            // Repeated vertex: the quad collapses into the triangle.
            vc.addVertex(m, b[0], b[1], 0f).setColor(cb).setLight(light);
        }
    }

    private static int gradient(float y, float y0, float y1, int top, int bottom) {
        // The max avoids dividing by zero on a zero-height plate. At that height t becomes 0 or
        // huge.
        float t = (y - y0) / Math.max(0.001F, y1 - y0);
        // Alpha comes from the top color. Here top and bottom share the same alpha.
        int a = top >>> 24;
        int r = Math.round(((top >> 16) & 0xFF) + (((bottom >> 16) & 0xFF) - ((top >> 16) & 0xFF)) * t);
        int g = Math.round(((top >> 8) & 0xFF) + (((bottom >> 8) & 0xFF) - ((top >> 8) & 0xFF)) * t);
        int b = Math.round((top & 0xFF) + ((bottom & 0xFF) - (top & 0xFF)) * t);
        return (a << 24) | (r << 16) | (g << 8) | b;
    }

    private static int mixWhite(int rgb, float t) {
        int r = (rgb >> 16) & 0xFF;
        int g = (rgb >> 8) & 0xFF;
        int b = rgb & 0xFF;
        // Moves each channel toward 255. For example, black at 0.12 becomes 31 per channel.
        r = Math.round(r + (255 - r) * t);
        g = Math.round(g + (255 - g) * t);
        b = Math.round(b + (255 - b) * t);
        return (r << 16) | (g << 8) | b;
    }

    /**
     * Yellow frame around the overlay carrying the editor handles, drawn as world lines just
     * outside its half-extents.
     */
    private static void frame(PoseStack poseStack, MultiBufferSource.BufferSource buffers,
                              float hw, float hh) {
        VertexConsumer lines = buffers.getBuffer(RenderTypes.lines());
        float width = LineBoxes.width();
        PoseStack.Pose pose = poseStack.last();
        float m = 0.04F; // margin — the frame must read OUTSIDE the text it dresses
        float[][] corners = {
                {-hw - m, +hh + m}, {+hw + m, +hh + m}, {+hw + m, -hh - m}, {-hw - m, -hh - m},
        };
        for (int i = 0; i < 4; i++) {
            float[] a = corners[i];
            float[] b = corners[(i + 1) % 4];
            float nx = b[0] - a[0], ny = b[1] - a[1];
            float len = (float) Math.sqrt(nx * nx + ny * ny);
            // This guard avoids a 0/0 normal on an edge with no length.
            if (len < 1e-6F) continue;
            lines.addVertex(pose, a[0], a[1], 0f).setColor(1.00F, 0.84F, 0.31F, 1F)
                    .setNormal(pose, nx / len, ny / len, 0f).setLineWidth(width);
            lines.addVertex(pose, b[0], b[1], 0f).setColor(1.00F, 0.84F, 0.31F, 1F)
                    .setNormal(pose, nx / len, ny / len, 0f).setLineWidth(width);
        }
        // Lines are flushed right away, after the overlay they frame has been drawn.
        buffers.endBatch(RenderTypes.lines());
    }
}
