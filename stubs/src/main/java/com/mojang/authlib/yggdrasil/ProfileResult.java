// Stand-in for the host's ProfileResult: a plain placeholder written from the mod's calls.
package com.mojang.authlib.yggdrasil;

public class ProfileResult {
}
