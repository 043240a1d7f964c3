// Stand-in for the host's ScreenEvents: a plain placeholder written from the mod's calls.
package net.fabricmc.fabric.api.client.screen.v1;

public class ScreenEvents {
}
