/*
 * Writes box outlines and single segments into a line vertex consumer as vertex pairs, two per
 * edge. Each vertex carries the edge's unit direction as its normal, plus the line width from the
 * game's window render state, read once per edge.
 */
package com.sytelix.justreplay.gui;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.AABB;

/**
 * Emits box outlines and single edges as line vertices, each carrying
 * its direction as normal and the current line width.
 */
public final class LineBoxes {

    /**
     * Current line width from the window render state.
     */
    public static float width() {
        // Read fresh on every call, so a width change applies to the next edge drawn.
        return Minecraft.getInstance().gameRenderer.getGameRenderState()
                .windowRenderState.appropriateLineWidth;
    }

    private LineBoxes() {}

    /** The 12 edges of a box, in the given color components. */
    public static void box(PoseStack pose, VertexConsumer consumer, AABB box,
                           float r, float g, float blue, float alpha) {
        PoseStack.Pose last = pose.last();
        // Coordinates narrow from double to float, the precision the vertex calls take.
        float minX = (float) box.minX, minY = (float) box.minY, minZ = (float) box.minZ;
        float maxX = (float) box.maxX, maxY = (float) box.maxY, maxZ = (float) box.maxZ;
        // Each pass draws one horizontal rectangle as four edges: the bottom face at minY, then
        // the top at maxY.
        for (float y : new float[] {minY, maxY}) {
            edge(consumer, last, minX, y, minZ, maxX, y, minZ, r, g, blue, alpha);
            edge(consumer, last, maxX, y, minZ, maxX, y, maxZ, r, g, blue, alpha);
            edge(consumer, last, maxX, y, maxZ, minX, y, maxZ, r, g, blue, alpha);
            edge(consumer, last, minX, y, maxZ, minX, y, minZ, r, g, blue, alpha);
        }
        // Four vertical edges join the corners, making 12 edges in total.
        edge(consumer, last, minX, minY, minZ, minX, maxY, minZ, r, g, blue, alpha);
        edge(consumer, last, maxX, minY, minZ, maxX, maxY, minZ, r, g, blue, alpha);
        edge(consumer, last, maxX, minY, maxZ, maxX, maxY, maxZ, r, g, blue, alpha);
        edge(consumer, last, minX, minY, maxZ, minX, maxY, maxZ, r, g, blue, alpha);
    }

    /** One edge; degenerate (near zero length) edges are skipped. */
    public static void edge(VertexConsumer consumer, PoseStack.Pose pose,
                            float ax, float ay, float az, float bx, float by, float bz,
                            float r, float g, float blue, float alpha) {
        float dx = bx - ax, dy = by - ay, dz = bz - az;
        float len = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
        // A zero-length edge would divide by zero when normalized; such edges, like the vertical
        // ones of a box with minY equal to maxY, emit nothing.
        if (len < 1.0e-4f) {
            return;
        }
        // Unit direction: an edge from (0,0,0) to (3,0,4) has length 5 and normal (0.6, 0, 0.8).
        dx /= len;
        dy /= len;
        dz /= len;
        float width = width();
        consumer.addVertex(pose, ax, ay, az).setColor(r, g, blue, alpha).setNormal(pose, dx, dy, dz).setLineWidth(width);
        consumer.addVertex(pose, bx, by, bz).setColor(r, g, blue, alpha).setNormal(pose, dx, dy, dz).setLineWidth(width);
    }
}
