// Stand-in for the host's IntegratedServer: the singleplayer server of one world folder, at the client's view distance, written from the mod's calls.
package net.minecraft.client.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.logging.LogUtils;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import net.minecraft.client.Minecraft;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.levelgen.flat.FlatLayerInfo;
import net.minecraft.world.level.levelgen.flat.FlatLevelGeneratorSettings;
import net.minecraft.world.level.storage.WorldData;
import org.slf4j.Logger;

public class IntegratedServer extends MinecraftServer {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /** The world folder's one file: name, game mode, seed, times and the flat layers its ground is made of. */
    public static final String LEVEL_FILE = "level.json";

    private final Minecraft minecraft;
    private final Path worldDir;

    /** The server of the world folder described by its level file, its times taken from it. */
    public IntegratedServer(Minecraft minecraft, Path worldDir, JsonObject level, RegistryAccess registryAccess) {
        // The game builds its server from the world's saved storage and data packs; here
        // everything comes from the JSON level object.
        super(new WorldData(level.get("name").getAsString()), new GameRules(), registryAccess,
                GameType.valueOf(level.get("gameType").getAsString()), level.get("seed").getAsLong());
        this.minecraft = minecraft;
        this.worldDir = worldDir;
        overworld = new ServerLevel(this, layers(level));
        overworld.setGameTime(level.get("gameTime").getAsLong());
        overworld.setDayTime(level.get("dayTime").getAsLong());
        getPlayerList().setViewDistance(minecraft.options.renderDistance().get());
        getPlayerList().setSimulationDistance(minecraft.options.renderDistance().get());
    }

    /** A tick, then the client's render distance as view and simulation distance. */
    @Override
    protected void tickServer(BooleanSupplier hasTimeLeft) {
        // The game skips the tick while singleplayer is paused, keeps the view distance at least 2
        // and takes the simulation distance from its own option; here the server always ticks and
        // both distances follow the render distance.
        super.tickServer(hasTimeLeft);
        int viewDistance = minecraft.options.renderDistance().get();
        int simulationDistance = viewDistance;
        getPlayerList().setViewDistance(viewDistance);
        getPlayerList().setSimulationDistance(simulationDistance);
    }

    /** Writes the times back to the level file. */
    @Override
    protected void stopServer() {
        // Only the two times are written back, unlike the game's stop, which saves the players,
        // chunks and level data.
        Path file = worldDir.resolve(LEVEL_FILE);
        if (!Files.isDirectory(worldDir)) {
            return;
        }
        JsonObject level = readLevel(worldDir, getWorldData().getLevelName());
        level.addProperty("gameTime", overworld.getGameTime());
        level.addProperty("dayTime", overworld.getDayTime());
        try {
            Files.writeString(file, GSON.toJson(level));
        } catch (IOException e) {
            LOGGER.warn("Cannot save {}", file, e);
        }
    }

    /** The level file of that folder, with defaults for what it lacks (or for no file at all). */
    public static JsonObject readLevel(Path worldDir, String defaultName) {
        JsonObject level = new JsonObject();
        try {
            Path file = worldDir.resolve(LEVEL_FILE);
            if (Files.isRegularFile(file)) {
                level = GSON.fromJson(Files.readString(file), JsonObject.class);
            }
        } catch (IOException | RuntimeException e) {
            LOGGER.warn("Cannot read the level file of {}", worldDir, e);
        }
        if (!level.has("name")) {
            level.addProperty("name", defaultName);
        }
        if (!level.has("gameType")) {
            level.addProperty("gameType", GameType.CREATIVE.name());
        }
        if (!level.has("seed")) {
            level.addProperty("seed", 0L);
        }
        if (!level.has("gameTime")) {
            level.addProperty("gameTime", 0L);
        }
        if (!level.has("dayTime")) {
            level.addProperty("dayTime", 0L);
        }
        // A folder made by hand gets the flat preset's ground.
        if (!level.has("layers")) {
            level.add("layers", toJson(FlatLevelGeneratorSettings.defaultLayers()));
        }
        return level;
    }

    /** Creates the folder and writes a new level file with the flat layers of its ground (none: a void world). */
    public static void writeNewLevel(Path worldDir, String name, GameType gameType, long seed, List<FlatLayerInfo> layers)
            throws IOException {
        Files.createDirectories(worldDir);
        JsonObject level = readLevel(worldDir, name);
        level.addProperty("name", name);
        level.addProperty("gameType", gameType.name());
        level.addProperty("seed", seed);
        level.add("layers", toJson(layers));
        Files.writeString(worldDir.resolve(LEVEL_FILE), GSON.toJson(level));
    }

    /** The layers as [{"block": "minecraft:bedrock", "height": 1}, ...], bottom first. */
    private static JsonArray toJson(List<FlatLayerInfo> layers) {
        JsonArray array = new JsonArray();
        for (FlatLayerInfo layer : layers) {
            JsonObject entry = new JsonObject();
            entry.addProperty("block", BuiltInRegistries.BLOCK.getKey(layer.block()).toString());
            entry.addProperty("height", layer.height());
            array.add(entry);
        }
        return array;
    }

    /** The level file's layers; a block the host does not have leaves its layer as air. */
    private static List<FlatLayerInfo> layers(JsonObject level) {
        List<FlatLayerInfo> layers = new ArrayList<>();
        for (JsonElement e : level.getAsJsonArray("layers")) {
            JsonObject entry = e.getAsJsonObject();
            Identifier id = Identifier.parse(entry.get("block").getAsString());
            if (!BuiltInRegistries.BLOCK.containsKey(id)) {
                LOGGER.warn("Unknown block {} in the layers of {}", id, level.get("name").getAsString());
            }
            layers.add(new FlatLayerInfo(entry.get("height").getAsInt(),
                    BuiltInRegistries.BLOCK.containsKey(id) ? BuiltInRegistries.BLOCK.getValue(id) : Blocks.AIR));
        }
        return layers;
    }
}
