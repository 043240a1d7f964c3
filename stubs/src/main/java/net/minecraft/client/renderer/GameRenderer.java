// Stand-in for the host's GameRenderer: one frame per call, camera set up, drawing nothing, written from the mod's calls.
package net.minecraft.client.renderer;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.state.gui.GuiRenderState;
import net.minecraft.client.renderer.state.GameRenderState;

import stubs.launch.LoaderHooks;

public class GameRenderer {
    private final Camera mainCamera = new Camera();
    private final GameRenderState gameRenderState = new GameRenderState();

    /** One frame: the world (nothing drawn, the camera set up), then the GUI: HUD, screen, toasts. */
    public void render(DeltaTracker deltaTracker, boolean advanceGameTime) {
        Minecraft minecraft = Minecraft.getInstance();
        LoaderHooks hooks = LoaderHooks.get();
        hooks.frameStart(deltaTracker);
        if (minecraft.level != null && minecraft.getCameraEntity() != null) {
            renderLevel(deltaTracker);
        }
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor(minecraft, new GuiRenderState());
        if (minecraft.level != null) {
            hooks.renderHud(graphics, deltaTracker);
        }
        if (minecraft.screen != null) {
            com.mojang.blaze3d.platform.Window window = minecraft.getWindow();
            int mouseX = (int) (minecraft.mouseHandler.xpos() * window.getGuiScaledWidth() / window.getScreenWidth());
            int mouseY = (int) (minecraft.mouseHandler.ypos() * window.getGuiScaledHeight() / window.getScreenHeight());
            minecraft.screen.extractRenderState(graphics, mouseX, mouseY, deltaTracker.getGameTimeDeltaPartialTick(false));
        }
        hooks.guiPost(graphics, deltaTracker);
        minecraft.getToastManager().update();
        minecraft.getToastManager().extractRenderState(graphics);
        hooks.frameEnd(deltaTracker);
    }

    /** The world pass: the camera follows the camera entity; the loader's level stages run. */
    public void renderLevel(DeltaTracker deltaTracker) {
        Minecraft minecraft = Minecraft.getInstance();
        float partialTick = deltaTracker.getGameTimeDeltaPartialTick(false);
        mainCamera.setup(minecraft.getCameraEntity(), minecraft.options.getCameraType() != net.minecraft.client.CameraType.FIRST_PERSON,
                partialTick);
        mainCamera.calculateFov(partialTick);
        minecraft.levelRenderer.renderEntities(mainCamera, partialTick);
        // The two loader stages run back to back, with nothing drawn between them.
        LoaderHooks.get().afterTranslucent();
        LoaderHooks.get().afterParticles();
    }

    /** Resizes the main render target. */
    public void resize(int width, int height) {
        Minecraft.getInstance().getMainRenderTarget().resize(width, height);
    }

    public Camera getMainCamera() {
        return mainCamera;
    }

    public GameRenderState getGameRenderState() {
        return gameRenderState;
    }
}
