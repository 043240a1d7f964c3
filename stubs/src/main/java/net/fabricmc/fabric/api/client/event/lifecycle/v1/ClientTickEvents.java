// Stand-in for the host's ClientTickEvents: a plain placeholder written from the mod's calls.
package net.fabricmc.fabric.api.client.event.lifecycle.v1;

public class ClientTickEvents {
}
