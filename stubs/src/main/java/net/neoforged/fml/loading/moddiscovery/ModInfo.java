// Stand-in for NeoForge's ModInfo: one [[mods]] entry of a neoforge.mods.toml, written from the mod's calls.
package net.neoforged.fml.loading.moddiscovery;

public final class ModInfo {
    private final String modId;
    private final String version;

    public ModInfo(String modId, String version) {
        this.modId = modId;
        this.version = version;
    }

    public String getModId() {
        return modId;
    }

    public String getVersion() {
        return version;
    }
}
