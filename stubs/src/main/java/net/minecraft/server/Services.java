// Stand-in for the host's Services: the account services the client holds, written from the mod's calls.
package net.minecraft.server;

import com.mojang.authlib.minecraft.MinecraftSessionService;
import net.minecraft.server.players.ProfileResolver;

public record Services(MinecraftSessionService sessionService, ProfileResolver profileResolver) {
}
