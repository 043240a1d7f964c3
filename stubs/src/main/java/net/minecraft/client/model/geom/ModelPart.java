// Stand-in for the host's ModelPart: one posable part of a model, written from the mod's calls.
package net.minecraft.client.model.geom;

public class ModelPart {
    public float x;
    public float y;
    public float z;
    public float xRot;
    public float yRot;
    public float zRot;
    public boolean visible = true;
}
