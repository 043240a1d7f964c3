// Stand-in for the host's ServerPlayer: a player on the server, the source of its commands, written from the mod's calls.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.world.entity.player.Player;

public class ServerPlayer extends Player {
    public ServerPlayer(ServerLevel level, GameProfile profile) {
        super(level, profile);
    }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, null);
    }
}
