// Stand-in for the host's Blaze3D: a plain placeholder written from the mod's calls.
package com.mojang.blaze3d;

public class Blaze3D {
}
