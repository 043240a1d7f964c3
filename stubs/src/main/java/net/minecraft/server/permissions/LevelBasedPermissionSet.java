// Stand-in for the host's LevelBasedPermissionSet: a command permission level, written from the mod's calls.
package net.minecraft.server.permissions;

public enum LevelBasedPermissionSet {
    ALL,
    OWNER
}
