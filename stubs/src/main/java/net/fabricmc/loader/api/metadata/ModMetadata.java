// Stand-in for Fabric's ModMetadata: a mod's fabric.mod.json, written from the mod's calls.
package net.fabricmc.loader.api.metadata;

import com.google.gson.JsonObject;

import net.fabricmc.loader.api.Version;

public final class ModMetadata {
    private final String id;
    private final String name;
    private final Version version;
    private final JsonObject json;

    public ModMetadata(String id, String name, Version version, JsonObject json) {
        this.id = id;
        this.name = name;
        this.version = version;
        this.json = json;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Version getVersion() {
        return version;
    }

    /** The whole file, for the launch to read entrypoints and mixin configs from. */
    public JsonObject json() {
        return json;
    }
}
