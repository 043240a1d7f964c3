// Stand-in for the host's SharedConstants: a plain placeholder written from the mod's calls.
package net.minecraft;

public class SharedConstants {
}
