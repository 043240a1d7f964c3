// Stand-in for the host's Camera: position and rotation of the view, following an entity, written from the mod's calls.
package net.minecraft.client;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public class Camera {
    private static final float TO_RADIANS = (float) Math.PI / 180.0F;
    private static final Vector3f FORWARDS = new Vector3f(0.0F, 0.0F, -1.0F);
    private static final Vector3f UP = new Vector3f(0.0F, 1.0F, 0.0F);
    private static final Vector3f LEFT = new Vector3f(-1.0F, 0.0F, 0.0F);
    private final Vector3f forwards = new Vector3f(FORWARDS);
    private final Vector3f up = new Vector3f(UP);
    private final Vector3f left = new Vector3f(LEFT);
    private final Quaternionf rotation = new Quaternionf();
    private Vec3 position = new Vec3(0.0, 0.0, 0.0);
    private float xRot;
    private float yRot;
    private Entity entity;
    private boolean detached;
    private int matrixPropertiesDirty;
    private boolean isPanoramicMode;

    /** Follows the entity for this frame. */
    public void setup(Entity entity, boolean detached, float partialTicks) {
        this.entity = entity;
        this.detached = detached;
        // Detached is only stored and the view stays at the eye, unlike Minecraft, which pulls a
        // detached camera back behind or in front of the entity.
        alignWithEntity(partialTicks);
    }

    /** Takes the entity's eye position and view angles. */
    public void alignWithEntity(float partialTicks) {
        position = entity.getEyePosition(partialTicks);
        setRotation(entity.getViewYRot(partialTicks), entity.getViewXRot(partialTicks), 0.0F);
    }

    public void setRotation(float yaw, float pitch, float roll) {
        xRot = pitch;
        yRot = yaw;
        rotation.rotationYXZ((float) Math.PI - yaw * TO_RADIANS, -pitch * TO_RADIANS, -roll * TO_RADIANS);
        FORWARDS.rotate(rotation, forwards);
        UP.rotate(rotation, up);
        LEFT.rotate(rotation, left);
        matrixPropertiesDirty |= 3;
    }

    public float calculateFov(float partialTicks) {
        float fov = Minecraft.getInstance().options.fov().get();
        return entity instanceof net.minecraft.client.player.AbstractClientPlayer player ? fov * player.getFieldOfViewModifier() : fov;
    }

    public float calculateHudFov(float partialTicks) {
        return 70.0F;
    }

    public Vec3 position() {
        return position;
    }

    public Quaternionf rotation() {
        return rotation;
    }

    public Vector3f forwardVector() {
        return forwards;
    }

    public Vector3f upVector() {
        return up;
    }

    public Vector3f leftVector() {
        return left;
    }

    public float xRot() {
        return xRot;
    }

    public float yRot() {
        return yRot;
    }
}
