// Stand-in for the host's FilterMode: texture filtering, written from the mod's calls.
package com.mojang.blaze3d.textures;

public enum FilterMode {
    NEAREST,
    LINEAR
}
