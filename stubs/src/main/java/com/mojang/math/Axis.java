// Stand-in for the host's Axis: a plain placeholder written from the mod's calls.
package com.mojang.math;

public class Axis {
}
