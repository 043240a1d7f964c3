// Stand-in for the host's GameData: a plain placeholder written from the mod's calls.
package net.minecraftforge.registries;

public class GameData {
}
