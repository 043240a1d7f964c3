// Stand-in for the host's LevelBasedPermissionSet: a plain placeholder written from the mod's calls.
package net.minecraft.server.permissions;

public class LevelBasedPermissionSet {
}
