// Stand-in for the host's Player: a player entity with its profile and abilities, written from the mod's calls.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Avatar;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.level.Level;

public abstract class Player extends Avatar {
    private final GameProfile gameProfile;
    private final Abilities abilities = new Abilities();

    protected Player(Level level, GameProfile gameProfile) {
        super(EntityType.PLAYER, level);
        this.gameProfile = gameProfile;
        setUUID(gameProfile.id());
    }

    public GameProfile getGameProfile() {
        return gameProfile;
    }

    public Abilities getAbilities() {
        return abilities;
    }

    /** A player goes by its profile's name. */
    @Override
    public Component getName() {
        return Component.literal(gameProfile.name());
    }

    public void startFallFlying() {
        setSharedFlag(7, true);
        // Minecraft sets only the flag and picks the pose on its next tick; here the pose changes
        // at once.
        setPose(Pose.FALL_FLYING);
    }

    public void stopFallFlying() {
        setSharedFlag(7, false);
        setPose(Pose.STANDING);
    }
}
