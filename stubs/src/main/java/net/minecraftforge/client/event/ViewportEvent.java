// Stand-in for Forge's ViewportEvent: the camera angles and FOV, which listeners may replace, written from the mod's calls.
package net.minecraftforge.client.event;

import net.minecraftforge.eventbus.api.bus.EventBus;

/**
 * Holds only the roll and the FOV, whereas Forge's events also carry the renderer, camera and
 * partial tick, and the camera-angles event also carries yaw and pitch.
 */
public abstract class ViewportEvent {
    public static class ComputeCameraAngles extends ViewportEvent {
        public static final EventBus<ComputeCameraAngles> BUS = new EventBus<>();

        private float roll;

        public ComputeCameraAngles(float roll) {
            this.roll = roll;
        }

        public float getRoll() {
            return roll;
        }

        public void setRoll(float roll) {
            this.roll = roll;
        }
    }

    public static class ComputeFov extends ViewportEvent {
        public static final EventBus<ComputeFov> BUS = new EventBus<>();

        private final boolean usedConfiguredFov;
        private double fov;

        public ComputeFov(double fov, boolean usedConfiguredFov) {
            this.fov = fov;
            this.usedConfiguredFov = usedConfiguredFov;
        }

        public boolean usedConfiguredFov() {
            return usedConfiguredFov;
        }

        public double getFOV() {
            return fov;
        }

        public void setFOV(double fov) {
            this.fov = fov;
        }
    }
}
