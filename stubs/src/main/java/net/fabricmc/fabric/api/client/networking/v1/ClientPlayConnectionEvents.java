// Stand-in for the host's ClientPlayConnectionEvents: a plain placeholder written from the mod's calls.
package net.fabricmc.fabric.api.client.networking.v1;

public class ClientPlayConnectionEvents {
}
