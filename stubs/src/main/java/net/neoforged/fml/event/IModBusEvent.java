// Stand-in for the host's IModBusEvent: a plain placeholder written from the mod's calls.
package net.neoforged.fml.event;

public class IModBusEvent {
}
