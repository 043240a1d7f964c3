/*
 * Collects textured, tinted quads for the GUI into flat arrays and hands them to the renderer as
 * one element drawn with the GUI_TEXTURED pipeline. begin copies the current pose, resolves the
 * texture and captures the scissor. Callers then append four vertices per quad with v and finish
 * with submit, which trims a trailing partial quad and works out the screen bounds. The renderer
 * later reads the element back through buildVertices, textureSetup, scissorArea and bounds, so the
 * batch should not be changed after submit.
 */
package com.sytelix.justreplay.gui.ui;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.sytelix.justreplay.platform.ClientPlatform;

import java.util.Arrays;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.gui.render.TextureSetup;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.state.gui.GuiElementRenderState;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix3x2f;
import org.joml.Vector2f;

/**
 * A batch of textured, colored GUI quads submitted as a single render element,
 * backed by growing vertex and color arrays.
 */
public final class UiQuads implements GuiElementRenderState {
    /** Vertex stride: x, y, u, v. */
    private static final int STRIDE = 4;

    private final Matrix3x2f pose;
    private final TextureSetup textureSetup;
    /** The graphics scissor captured at construction. */
    @Nullable
    private final ScreenRectangle scissor;

    /**
     * Holds x, y, u and v for each vertex in turn; its capacity stays STRIDE times that of colors
     * because both arrays grow together.
     */
    private float[] coords;
    private int[] colors;
    /**
     * Number of vertices written so far, which is also the next free index into colors.
     */
    private int count;

    /**
     * Running extent of all appended vertices in untransformed GUI space, started inverted so the
     * first vertex sets all four values.
     */
    private float minX = Float.MAX_VALUE;
    private float minY = Float.MAX_VALUE;
    private float maxX = -Float.MAX_VALUE;
    private float maxY = -Float.MAX_VALUE;
    @Nullable
    private ScreenRectangle bounds;

    private UiQuads(Matrix3x2f pose, TextureSetup textureSetup,
                    @Nullable ScreenRectangle scissor, int quads) {
        this.pose = pose;
        this.textureSetup = textureSetup;
        this.scissor = scissor;
        // Four vertices per quad; begin clamps the count to at least one, so the arrays never
        // start empty and the doubling in v always grows them.
        this.coords = new float[quads * 4 * STRIDE];
        this.colors = new int[quads * 4];
    }

    /** Starts a batch bound to the texture the quads sample, sized for the given quad count. */
    public static UiQuads begin(GuiGraphicsExtractor g, Identifier texture, int quads) {
        AbstractTexture t = Minecraft.getInstance().getTextureManager().getTexture(texture);
        // The pose is copied, so later pushes or pops on the graphics stack do not move this
        // batch.
        return new UiQuads(new Matrix3x2f(g.pose()),
                TextureSetup.singleTexture(t.getTextureView(), t.getSampler()),
                ClientPlatform.get().guiScissor(g), Math.max(1, quads));
    }

    /** Appends one vertex; every four vertices form a quad. */
    public UiQuads v(float x, float y, float u, float v, int argb) {
        // Full arrays double: a batch begun for two quads holds 8 vertices, and the ninth vertex
        // grows colors to 16 entries and coords to 64.
        if (count == colors.length) {
            colors = Arrays.copyOf(colors, count * 2);
            coords = Arrays.copyOf(coords, count * 2 * STRIDE);
        }
        int o = count * STRIDE;
        coords[o] = x;
        coords[o + 1] = y;
        coords[o + 2] = u;
        coords[o + 3] = v;
        colors[count++] = argb;
        minX = Math.min(minX, x);
        minY = Math.min(minY, y);
        maxX = Math.max(maxX, x);
        maxY = Math.max(maxY, y);
        return this;
    }

    /** Finishes the batch and hands it to the renderer; a batch without a
     * full quad submits nothing. */
    public void submit(GuiGraphicsExtractor g) {
        if (count < 4) {
            return;
        }
        // With 10 vertices this keeps 8, so buildVertices emits two whole quads.
        count -= count % 4; // drop a trailing partial quad
        ScreenRectangle raw = transformedBounds();
        // Bounds are clipped to the scissor captured at begin when there is one.
        bounds = scissor != null ? scissor.intersection(raw) : raw;
        ClientPlatform.get().submitGuiElement(g, this);
    }

    private ScreenRectangle transformedBounds() {
        Vector2f p = new Vector2f();
        float left = Float.MAX_VALUE;
        float top = Float.MAX_VALUE;
        float right = -Float.MAX_VALUE;
        float bottom = -Float.MAX_VALUE;
        for (int i = 0; i < 4; i++) {
            // Bit 0 of i picks the x side and bit 1 picks the y side, so the loop visits all four
            // corners of the box and keeps the extent of their transformed positions.
            pose.transformPosition((i & 1) == 0 ? minX : maxX, (i & 2) == 0 ? minY : maxY, p);
            left = Math.min(left, p.x);
            top = Math.min(top, p.y);
            right = Math.max(right, p.x);
            bottom = Math.max(bottom, p.y);
        }
        int x = Mth.floor(left);
        int y = Mth.floor(top);
        // Rounding outward covers partial pixels: left 1.5 and right 4.2 give x 1 and width 4.
        return new ScreenRectangle(x, y, Mth.ceil(right) - x, Mth.ceil(bottom) - y);
    }

    @Override
    public void buildVertices(VertexConsumer out) {
        for (int i = 0; i < count; i++) {
            int o = i * STRIDE;
            // Each vertex is transformed here by the same copied pose that was used for the
            // bounds.
            out.addVertexWith2DPose(pose, coords[o], coords[o + 1])
                    .setUv(coords[o + 2], coords[o + 3])
                    .setColor(colors[i]);
        }
    }

    @Override
    public RenderPipeline pipeline() {
        return RenderPipelines.GUI_TEXTURED;
    }

    @Override
    public TextureSetup textureSetup() {
        return textureSetup;
    }

    @Override
    @Nullable
    public ScreenRectangle scissorArea() {
        return scissor;
    }

    @Override
    @Nullable
    public ScreenRectangle bounds() {
        return bounds;
    }
}
