// Stand-in for the host's MinecraftSessionService: a plain placeholder written from the mod's calls.
package com.mojang.authlib.minecraft;

public class MinecraftSessionService {
}
