// Stand-in for Forge's ModInfo: one [[mods]] entry of a mods.toml, written from the mod's calls.
package net.minecraftforge.fml.loading.moddiscovery;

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
