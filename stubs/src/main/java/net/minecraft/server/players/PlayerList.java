// Stand-in for the host's PlayerList: a plain placeholder written from the mod's calls.
package net.minecraft.server.players;

public class PlayerList {
}
