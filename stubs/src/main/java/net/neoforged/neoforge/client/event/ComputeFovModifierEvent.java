// Stand-in for the host's ComputeFovModifierEvent: a plain placeholder written from the mod's calls.
package net.neoforged.neoforge.client.event;

public class ComputeFovModifierEvent {
}
