// Stand-in for the host's GuiElementRenderState: a GUI element handed to the GUI renderer.
package net.minecraft.client.renderer.state.gui;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.gui.render.TextureSetup;

public interface GuiElementRenderState {

    void buildVertices(VertexConsumer out);

    RenderPipeline pipeline();

    TextureSetup textureSetup();

    ScreenRectangle scissorArea();

    ScreenRectangle bounds();
}
