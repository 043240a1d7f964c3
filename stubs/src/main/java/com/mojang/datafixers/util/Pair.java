// Stand-in for the host's Pair: a plain placeholder written from the mod's calls.
package com.mojang.datafixers.util;

public class Pair {
}
