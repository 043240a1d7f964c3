/*
 * Forge entry point for the justreplay mod. On the client it passes the loading context to
 * ForgeClient.init; elsewhere it does nothing.
 */
package com.sytelix.justreplay.forge;

import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLEnvironment;

@Mod("justreplay")
public final class JustReplayForge {

    public JustReplayForge(FMLJavaModLoadingContext context) {
        if (FMLEnvironment.dist.isClient()) {
            ForgeClient.init(context);
        }
    }
}
