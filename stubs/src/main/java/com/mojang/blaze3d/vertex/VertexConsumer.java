// Stand-in for the host's VertexConsumer: vertex calls that draw nothing, written from the mod's calls.
package com.mojang.blaze3d.vertex;

import org.joml.Matrix3x2fc;
import org.joml.Matrix4fc;

public interface VertexConsumer {
    /**
     * Stores and transforms nothing; the real defaults apply the pose matrix and pass the vertex
     * on.
     */
    default VertexConsumer addVertex(Matrix4fc pose, float x, float y, float z) {
        return this;
    }

    default VertexConsumer addVertex(PoseStack.Pose pose, float x, float y, float z) {
        return this;
    }

    default VertexConsumer addVertexWith2DPose(Matrix3x2fc pose, float x, float y) {
        return this;
    }

    default VertexConsumer setColor(int argb) {
        return this;
    }

    default VertexConsumer setColor(float red, float green, float blue, float alpha) {
        return this;
    }

    default VertexConsumer setUv(float u, float v) {
        return this;
    }

    default VertexConsumer setLight(int packedLight) {
        return this;
    }

    default VertexConsumer setOverlay(int packedOverlay) {
        return this;
    }

    default VertexConsumer setNormal(PoseStack.Pose pose, float x, float y, float z) {
        return this;
    }

    default VertexConsumer setLineWidth(float width) {
        return this;
    }
}
