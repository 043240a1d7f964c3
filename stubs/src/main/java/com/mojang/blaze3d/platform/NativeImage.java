// Stand-in for the host's NativeImage: a plain placeholder written from the mod's calls.
package com.mojang.blaze3d.platform;

public class NativeImage {
}
