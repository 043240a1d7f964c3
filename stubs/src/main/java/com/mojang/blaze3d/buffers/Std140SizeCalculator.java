// Stand-in for the host's Std140SizeCalculator: a plain placeholder written from the mod's calls.
package com.mojang.blaze3d.buffers;

public class Std140SizeCalculator {
}
