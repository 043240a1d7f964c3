// Stand-in for the host's GameRenderer: one frame per call, camera set up, drawing nothing, written from the mod's calls.
package net.minecraft.client.renderer;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.state.GameRenderState;
import net.minecraft.world.entity.Entity;

public class GameRenderer {
    private final Camera mainCamera = new Camera();
    private final GameRenderState gameRenderState = new GameRenderState();

    /** One frame: the camera follows the camera entity; the world and the GUI draw nothing. */
    public void render(DeltaTracker deltaTracker, boolean advanceGameTime) {
        Minecraft minecraft = Minecraft.getInstance();
        float partialTick = deltaTracker.getGameTimeDeltaPartialTick(false);
        Entity entity = minecraft.getCameraEntity();
        if (minecraft.level != null && entity != null) {
            mainCamera.setup(entity, minecraft.options.getCameraType() != net.minecraft.client.CameraType.FIRST_PERSON,
                    partialTick);
            mainCamera.calculateFov(partialTick);
        }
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
