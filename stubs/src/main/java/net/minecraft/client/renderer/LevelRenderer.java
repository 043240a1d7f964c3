// Stand-in for the host's LevelRenderer: section state and the render tick count, drawing nothing, written from the mod's calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class LevelRenderer {
    private final ViewArea viewArea = new ViewArea();
    private final SectionOcclusionGraph sectionOcclusionGraph = new SectionOcclusionGraph();
    private final ObjectArrayList<SectionRenderDispatcher.RenderSection> visibleSections = new ObjectArrayList<>();
    private int ticks;

    public LevelRenderer() {
        sectionOcclusionGraph.waitAndReset(viewArea);
    }

    /** The entities of the level: each one the camera may see is extracted and submitted, drawing nothing. */
    public void renderEntities(Camera camera, float partialTick) {
        Minecraft minecraft = Minecraft.getInstance();
        EntityRenderDispatcher dispatcher = minecraft.getEntityRenderDispatcher();
        Vec3 cam = camera.position();
        // A new, empty frustum for each call: no view volume is computed, and shouldRender ignores
        // it here.
        Frustum frustum = new Frustum();
        CameraRenderState cameraState = new CameraRenderState();
        PoseStack poseStack = new PoseStack();
        SubmitNodeCollector collector = new SubmitNodeCollector();
        for (Entity entity : minecraft.level.entitiesForRendering()) {
            if (!dispatcher.shouldRender(entity, frustum, cam.x, cam.y, cam.z)) continue;
            EntityRenderState state = dispatcher.extractEntity(entity, partialTick);
            dispatcher.submit(state, cameraState, entity.getX() - cam.x, entity.getY() - cam.y, entity.getZ() - cam.z,
                    poseStack, collector);
        }
    }

    public void tick() {
        ticks++;
    }

    /** No sections are built headless, so none is ever waiting. */
    public boolean hasRenderedAllSections() {
        return true;
    }
}
