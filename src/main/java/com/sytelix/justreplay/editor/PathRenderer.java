/*
 * Draws the editor's camera overlays in world space each frame, once a replay is running and the
 * path display is on. onRenderLevel checks the session state, then shifts the pose stack by the
 * negative view position so later geometry can use world coordinates. It then makes two passes
 * over the project's cameras. The first draws a spline through a path camera's keyframes (via
 * CameraPath), or a frustum at the position CameraRig samples for any other camera. The second
 * draws a numbered name label for each camera. drawPath, frustum and box all end in line, which
 * writes the two-vertex segments into one shared line buffer.
 */
package com.sytelix.justreplay.editor;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.sytelix.justreplay.export.VideoExporter;
import com.sytelix.justreplay.gui.LineBoxes;
import com.sytelix.justreplay.replay.ReplaySession;

import java.util.List;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.world.phys.Vec3;

/**
 * Renders every camera during a replay: a spline for path cameras, a frustum and small camera body
 * for the others, plus a nametag for each.
 */
public final class PathRenderer {
    private PathRenderer() {}

    /**
     * The spline parameter counts whole segments, so a path with 3 keyframes has 2 segments and is
     * drawn as 48 short lines.
     */
    private static final int STEPS_PER_SEGMENT = 24;
    /**
     * Plain RGB values with no alpha; cameraColor adds full alpha when it picks one.
     */
    private static final int[] COLORS = {
            0x4FC3F7, 0xFF8A65, 0xAED581, 0xBA68C8, 0xFFD54F,
            0x4DB6AC, 0xF06292, 0x9575CD, 0xA1887F
    };

    // Stable color per camera index.
    public static int cameraColor(int index) {
        // floorMod keeps any index in range and wraps it around the palette: index 10 gives 10 mod
        // 9 = 1, which is 0xFF8A65, and index -1 gives 8.
        return 0xFF000000 | COLORS[Math.floorMod(index, COLORS.length)];
    }

    /**
     * Each early return below happens before pushPose, so the pose stack is left untouched when
     * nothing is drawn.
     */
    public static void onRenderLevel(Camera camera, PoseStack poseStack, float partialTicks) {
        ReplaySession session = ReplaySession.current();
        Minecraft mc = Minecraft.getInstance();
        if (session == null || !ReplaySession.isRunning() || VideoExporter.isActive()) return;
        if (mc.options.hideGui) return; // F1: hide all overlays
        if (!session.project().showPath) return;
        // Hide the overlays while a camera path is driving the view.
        if (session.isCameraPathActive()) return;

        ReplayProject project = session.project();
        Vec3 cam = camera.position();

        // The push is matched by the popPose at the end; translating by the negated view position
        // lets every vertex below be given in world coordinates.
        poseStack.pushPose();
        poseStack.translate(-cam.x, -cam.y, -cam.z);
        PoseStack.Pose pose = poseStack.last();

        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        VertexConsumer lines = buffers.getBuffer(RenderTypes.lines());

        ReplayProject.Camera selected = project.selected();
        // One frame time serves both passes, so a camera's label stays on the same sample as its
        // frustum.
        double time = CameraController.frameTime(session, partialTicks);
        List<ReplayProject.Camera> cameras = project.cameras;

        // 1) Every camera's spline or frustum; the selected one is drawn brighter.
        for (int i = 0; i < cameras.size(); i++) {
            ReplayProject.Camera cr = cameras.get(i);
            boolean isSelected = cr == selected;
            // Unselected cameras are dimmed by scaling each channel, so 0x4F becomes 79/255 *
            // 0.45, about 0.14.
            float[] c = rgb(cameraColor(i), isSelected ? 1.0f : 0.45f);
            if (cr.isPath()) {
                drawPath(lines, pose, cr, c, isSelected);
            } else {
                // The sample array holds position in 0-2, yaw, pitch and roll in 3-5 and field of
                // view in 6, as frustum reads it; a null sample draws nothing.
                double[] s = CameraRig.sample(cr, time, partialTicks, false);
                if (s != null) frustum(lines, pose, s, c);
            }
        }
        // The line batch is flushed before the font writes into the same buffer source.
        buffers.endBatch(RenderTypes.lines());

        // 2) Labels.
        Font font = mc.font;
        for (int i = 0; i < cameras.size(); i++) {
            ReplayProject.Camera cr = cameras.get(i);
            double[] pos = null;
            if (cr.isPath()) {
                // A path camera's label sits at its first keyframe, so a path with no keyframes
                // gets no label.
                if (!cr.keyframes.isEmpty()) {
                    ReplayProject.CameraKeyframe k = cr.keyframes.get(0);
                    pos = new double[] { k.x, k.y, k.z };
                }
            } else {
                pos = CameraRig.sample(cr, time, partialTicks, false);
            }
            if (pos == null) continue;
            poseStack.pushPose();
            // The label floats 0.45 above eye height at the camera's position.
            poseStack.translate(pos[0], pos[1] + CameraRig.EYE_HEIGHT + 0.45, pos[2]);
            poseStack.mulPose(camera.rotation()); // face the label toward the viewer
            // The negative Y scale turns the font's downward Y axis upright, and 0.025 shrinks
            // glyph units to world size.
            poseStack.scale(0.025f, -0.025f, 0.025f);
            String label = (i + 1) + " " + cr.name;
            // The selected camera's label is white; each other label uses its palette color at
            // full brightness, not the dimmed line color.
            int labelColor = cr == selected ? 0xFFFFFFFF : 0xFF000000 | (cameraColor(i) & 0xFFFFFF);
            // Half the text width is subtracted to center the label. SEE_THROUGH keeps it visible
            // behind blocks, and 0xF000F0 is full-bright light.
            font.drawInBatch(label, -font.width(label) / 2f, 0, labelColor, false, poseStack.last().pose(),
                    buffers, Font.DisplayMode.SEE_THROUGH, 0x55000000, 0xF000F0);
            poseStack.popPose();
        }
        buffers.endBatch();
        poseStack.popPose();
    }

    /** Draws a camera path spline plus its keyframe boxes, highlighted when the camera is selected. */
    private static void drawPath(VertexConsumer lines, PoseStack.Pose pose, ReplayProject.Camera cam,
                                 float[] c, boolean selected) {
        List<ReplayProject.CameraKeyframe> keys = cam.keyframes;
        // A path camera with no keyframes draws nothing here.
        if (keys.isEmpty()) return;

        CameraPath path = CameraPath.of(cam);
        // A single keyframe gives no segment, so only its box and look line are drawn.
        if (path.size() > 1) {
            int totalSteps = (path.size() - 1) * STEPS_PER_SEGMENT;
            double[] prev = path.evaluate(0.0);
            for (int i = 1; i <= totalSteps; i++) {
                double[] p = path.evaluate((double) i / STEPS_PER_SEGMENT);
                line(lines, pose, prev[0], prev[1] + CameraRig.EYE_HEIGHT, prev[2], p[0], p[1] + CameraRig.EYE_HEIGHT, p[2], c[0], c[1], c[2]);
                prev = p;
            }
        }
        for (ReplayProject.CameraKeyframe k : keys) {
            double y = k.y + CameraRig.EYE_HEIGHT;
            if (selected) {
                // The selected path is marked with larger fixed amber boxes, not the camera's own
                // color.
                box(lines, pose, k.x, y, k.z, 0.15, 1f, 0.84f, 0.31f);
            } else {
                box(lines, pose, k.x, y, k.z, 0.10, c[0], c[1], c[2]);
            }
            // A white 0.8-block line shows where each keyframe looks.
            Vec3 look = Vec3.directionFromRotation(k.pitch, k.yaw).scale(0.8);
            line(lines, pose, k.x, y, k.z, k.x + look.x, y + look.y, k.z + look.z, 1f, 1f, 1f);
        }
    }

    /** Draws a frustum glyph (apex = the virtual camera) plus a camera body for a virtual camera. */
    private static void frustum(VertexConsumer lines, PoseStack.Pose pose, double[] s, float[] c) {
        double ex = s[0];
        double ey = s[1] + CameraRig.EYE_HEIGHT;
        double ez = s[2];

        // The sample's pitch and yaw give the forward direction.
        Vec3 f = Vec3.directionFromRotation((float) s[4], (float) s[3]);
        Vec3 right = f.cross(new Vec3(0, 1, 0));
        // The cross product vanishes when looking straight up or down, so a fixed X axis stands in
        // as the right vector.
        if (right.lengthSqr() < 1e-6) right = new Vec3(1, 0, 0);
        right = right.normalize();
        Vec3 up = right.cross(f).normalize();
        // Rolling rotates the right and up vectors about the forward axis by the same angle.
        double roll = Math.toRadians(s[5]);
        Vec3 r = right.scale(Math.cos(roll)).add(up.scale(Math.sin(roll)));
        Vec3 u = up.scale(Math.cos(roll)).subtract(right.scale(Math.sin(roll)));

        double depth = 0.7;
        // The half-height comes from the vertical field of view at depth 0.7: 70 degrees gives 0.7
        // * tan(35°), about 0.49, and a 16:9 half-width of about 0.87.
        double halfH = depth * Math.tan(Math.toRadians(s[6]) / 2.0);
        double halfW = halfH * 16.0 / 9.0;
        Vec3 center = new Vec3(ex, ey, ez).add(f.scale(depth));
        Vec3[] corners = {
                center.add(r.scale(-halfW)).add(u.scale(halfH)),
                center.add(r.scale(halfW)).add(u.scale(halfH)),
                center.add(r.scale(halfW)).add(u.scale(-halfH)),
                center.add(r.scale(-halfW)).add(u.scale(-halfH))
        };
        // Each corner gets an edge from the apex and an edge to the next corner; the modulo closes
        // the frame from corner 3 back to 0.
        for (int i = 0; i < 4; i++) {
            Vec3 a = corners[i];
            Vec3 b = corners[(i + 1) % 4];
            line(lines, pose, ex, ey, ez, a.x, a.y, a.z, c[0], c[1], c[2]);
            line(lines, pose, a.x, a.y, a.z, b.x, b.y, b.z, c[0], c[1], c[2]);
        }
        // A small triangle on top of the frame marks its up direction.
        Vec3 topMid = center.add(u.scale(halfH));
        Vec3 tip = topMid.add(u.scale(halfH * 0.6));
        // The triangle's base points lie halfway between each top corner and the top midpoint, and
        // both lines meet at the tip above.
        line(lines, pose, corners[0].x + (topMid.x - corners[0].x) * 0.5, corners[0].y + (topMid.y - corners[0].y) * 0.5,
                corners[0].z + (topMid.z - corners[0].z) * 0.5, tip.x, tip.y, tip.z, c[0], c[1], c[2]);
        line(lines, pose, corners[1].x + (topMid.x - corners[1].x) * 0.5, corners[1].y + (topMid.y - corners[1].y) * 0.5,
                corners[1].z + (topMid.z - corners[1].z) * 0.5, tip.x, tip.y, tip.z, c[0], c[1], c[2]);
        box(lines, pose, ex, ey, ez, 0.08, c[0], c[1], c[2]);
    }

    /**
     * Alpha is ignored; each 8-bit channel becomes a 0-1 float times brightness.
     */
    private static float[] rgb(int color, float brightness) {
        return new float[] {
                ((color >> 16) & 0xFF) / 255f * brightness,
                ((color >> 8) & 0xFF) / 255f * brightness,
                (color & 0xFF) / 255f * brightness
        };
    }

    private static void line(VertexConsumer lines, PoseStack.Pose pose,
                             double x1, double y1, double z1, double x2, double y2, double z2,
                             float r, float g, float b) {
        float nx = (float) (x2 - x1);
        float ny = (float) (y2 - y1);
        float nz = (float) (z2 - z1);
        float len = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
        // Segments that are almost zero length are skipped, since the direction normal would
        // otherwise divide by zero.
        if (len < 1e-6f) return;
        nx /= len;
        ny /= len;
        nz /= len;
        // The width is read again for every segment, so changes take effect in the same frame.
        float width = LineBoxes.width();
        lines.addVertex(pose, (float) x1, (float) y1, (float) z1).setColor(r, g, b, 1f)
                .setNormal(pose, nx, ny, nz).setLineWidth(width);
        lines.addVertex(pose, (float) x2, (float) y2, (float) z2).setColor(r, g, b, 1f)
                .setNormal(pose, nx, ny, nz).setLineWidth(width);
    }

    private static void box(VertexConsumer lines, PoseStack.Pose pose,
                            double x, double y, double z, double s, float r, float g, float b) {
        // Bits 0, 1 and 2 of the index pick the minus or plus side on X, Y and Z, making a cube of
        // half-size s.
        double[][] corners = new double[8][];
        for (int i = 0; i < 8; i++) {
            corners[i] = new double[] {
                    x + ((i & 1) == 0 ? -s : s), y + ((i & 2) == 0 ? -s : s), z + ((i & 4) == 0 ? -s : s)
            };
        }
        // Each pair differs in exactly one bit, which gives the cube's 12 edges.
        int[][] edges = {
                {0, 1}, {2, 3}, {4, 5}, {6, 7}, {0, 2}, {1, 3}, {4, 6}, {5, 7}, {0, 4}, {1, 5}, {2, 6}, {3, 7}
        };
        for (int[] e : edges) {
            double[] a = corners[e[0]];
            double[] o = corners[e[1]];
            line(lines, pose, a[0], a[1], a[2], o[0], o[1], o[2], r, g, b);
        }
    }
}
