// Stand-in for the host's CameraType: first person, third person behind or in front.
package net.minecraft.client;

public enum CameraType {
    FIRST_PERSON(false),
    THIRD_PERSON_BACK(false),
    THIRD_PERSON_FRONT(true);

    /**
     * Lacks Minecraft's first-person flag and cycling.
     */
    private final boolean mirrored;

    CameraType(boolean mirrored) {
        this.mirrored = mirrored;
    }

    public boolean isMirrored() {
        return mirrored;
    }
}
