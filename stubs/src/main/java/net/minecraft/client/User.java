// Stand-in for the host's User: the signed-in account's name and id, written from the mod's calls.
package net.minecraft.client;

import com.mojang.authlib.GameProfile;
import java.util.UUID;

public class User {
    private final String name;
    private final UUID profileId;

    public User(String name, UUID profileId) {
        this.name = name;
        this.profileId = profileId;
    }

    public String getName() {
        return name;
    }

    public GameProfile getProfile() {
        return new GameProfile(profileId, name);
    }
}
