// Stand-in for Fabric's ModContainer: one loaded mod, written from the mod's calls.
package net.fabricmc.loader.api;

import net.fabricmc.loader.api.metadata.ModMetadata;

public final class ModContainer {
    private final ModMetadata metadata;

    public ModContainer(ModMetadata metadata) {
        this.metadata = metadata;
    }

    public ModMetadata getMetadata() {
        return metadata;
    }
}
