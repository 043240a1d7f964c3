// Stand-in for the host's FilterMode: a plain placeholder written from the mod's calls.
package com.mojang.blaze3d.textures;

public class FilterMode {
}
