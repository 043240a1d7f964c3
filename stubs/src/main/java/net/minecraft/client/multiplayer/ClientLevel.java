// Stand-in for the host's ClientLevel: a plain placeholder written from the mod's calls.
package net.minecraft.client.multiplayer;

public class ClientLevel {
}
