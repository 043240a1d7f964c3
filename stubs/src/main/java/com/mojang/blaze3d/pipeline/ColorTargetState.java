// Stand-in for the host's ColorTargetState: blend and write mask of a pipeline, written from the mod's calls.
package com.mojang.blaze3d.pipeline;

import java.util.Optional;

public record ColorTargetState(Optional<?> blendFunction, int writeMask) {
}
