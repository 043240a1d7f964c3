// Stand-in for the host's UniformType: kinds of pipeline uniforms, written from the mod's calls.
package com.mojang.blaze3d.shaders;

public enum UniformType {
    UNIFORM_BUFFER
}
