// Stand-in for the host's RenderGuiLayerEvent: a plain placeholder written from the mod's calls.
package net.neoforged.neoforge.client.event;

public class RenderGuiLayerEvent {
}
