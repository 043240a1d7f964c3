// Stand-in for the host's CommandSourceStack: who runs a command and with what permission, written from the mod's calls.
package net.minecraft.commands;

import net.minecraft.server.permissions.LevelBasedPermissionSet;
import net.minecraft.world.entity.Entity;

public record CommandSourceStack(Entity entity, LevelBasedPermissionSet permission) {
    public CommandSourceStack withPermission(LevelBasedPermissionSet permission) {
        return new CommandSourceStack(entity, permission);
    }
}
