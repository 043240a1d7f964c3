package com.sytelix.justreplay.neoforge;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.FMLLoader;

/** NeoForge entrypoint: wires the client half when running on the client. */
@Mod("justreplay")
public final class JustReplayNeoForge {

    public JustReplayNeoForge(IEventBus modBus, ModContainer container) {
        // Only the client dist calls NeoForgeClient, so a dedicated server never loads its
        // client-only classes.
        if (FMLLoader.getCurrent().getDist().isClient()) {
            NeoForgeClient.init(modBus, container);
        }
    }
}
