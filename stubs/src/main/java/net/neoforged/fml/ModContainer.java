// Stand-in for the host's ModContainer: a plain placeholder written from the mod's calls.
package net.neoforged.fml;

public class ModContainer {
}
