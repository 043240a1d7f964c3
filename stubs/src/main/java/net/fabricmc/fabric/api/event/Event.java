// Stand-in for the host's Event: a plain placeholder written from the mod's calls.
package net.fabricmc.fabric.api.event;

public class Event {
}
