// Stand-in for the host's CommandEncoder: a plain placeholder written from the mod's calls.
package com.mojang.blaze3d.systems;

public class CommandEncoder {
}
