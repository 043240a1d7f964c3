// Stand-in for the host's PlayerModel: a plain placeholder written from the mod's calls.
package net.minecraft.client.model.player;

public class PlayerModel {
}
