// Stand-in for the host's ProfileResolver: account lookup by name, written from the mod's calls.
package net.minecraft.server.players;

import com.mojang.authlib.GameProfile;
import java.util.Optional;

public interface ProfileResolver {
    Optional<GameProfile> fetchByName(String name);
}
