// Stand-in for the host's ServerPlayer: a player on the server, its connection and the source of its commands, written from the mod's calls.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.player.Player;

public class ServerPlayer extends Player {
    public ServerGamePacketListenerImpl connection;

    public ServerPlayer(ServerLevel level, GameProfile profile) {
        super(level, profile);
    }

    public ServerLevel level() {
        return (ServerLevel) super.level();
    }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, null);
    }

    public void sendSystemMessage(Component message) {
        connection.send(new ClientboundSystemChatPacket(message, false));
    }
}
