// Stand-in for the host's NeoForge: a plain placeholder written from the mod's calls.
package net.neoforged.neoforge.common;

public class NeoForge {
}
