// Stand-in for the host's SubmitNodeCollector: a plain placeholder written from the mod's calls.
package net.minecraft.client.renderer;

public class SubmitNodeCollector {
}
