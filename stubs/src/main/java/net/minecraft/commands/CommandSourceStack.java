// Stand-in for the host's CommandSourceStack: who runs a command and with what permission, written from the mod's calls.
package net.minecraft.commands;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.LevelBasedPermissionSet;
import net.minecraft.world.entity.Entity;

public record CommandSourceStack(Entity entity, LevelBasedPermissionSet permission) {
    public CommandSourceStack withPermission(LevelBasedPermissionSet permission) {
        return new CommandSourceStack(entity, permission);
    }

    /** A reply in the chat of the player who ran the command. */
    public void sendSystemMessage(Component message) {
        // Only players get replies here; the game also replies to other sources such as the
        // console.
        if (entity instanceof ServerPlayer player) {
            player.sendSystemMessage(message);
        }
    }
}
