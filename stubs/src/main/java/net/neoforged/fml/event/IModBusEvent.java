// Stand-in for NeoForge's IModBusEvent: marks events posted on a mod's own bus, written from the mod's calls.
package net.neoforged.fml.event;

public interface IModBusEvent {
}
