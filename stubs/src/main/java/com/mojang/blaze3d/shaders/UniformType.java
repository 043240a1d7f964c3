// Stand-in for the host's UniformType: a plain placeholder written from the mod's calls.
package com.mojang.blaze3d.shaders;

public class UniformType {
}
