// Stand-in for the host's ProfileResult: a fetched profile, written from the mod's calls.
package com.mojang.authlib.yggdrasil;

import com.mojang.authlib.GameProfile;

public record ProfileResult(GameProfile profile) {
}
