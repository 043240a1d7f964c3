// Stand-in for Forge's NetworkInitialization: Forge's own play channel, written from the mod's calls.
package net.minecraftforge.network;

import net.minecraft.resources.Identifier;
import net.minecraftforge.network.packets.OpenContainer;

public final class NetworkInitialization {
    public static final SimpleChannel PLAY = new SimpleChannel(Identifier.fromNamespaceAndPath("forge", "play"))
            .messageBuilder(OpenContainer.class, OpenContainer::encode);

    private NetworkInitialization() {
    }
}
