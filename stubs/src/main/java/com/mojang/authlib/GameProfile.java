// Stand-in for the host's GameProfile: a plain placeholder written from the mod's calls.
package com.mojang.authlib;

public class GameProfile {
}
