// Stand-in for the host's IntegratedServer: the singleplayer server of one world folder, at the client's view distance, written from the mod's calls.
package net.minecraft.client.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.mojang.logging.LogUtils;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;
import net.minecraft.client.Minecraft;
import net.minecraft.core.RegistryAccess;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.storage.WorldData;
import org.slf4j.Logger;

public class IntegratedServer extends MinecraftServer {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /** The world folder's one file: name, game mode, seed and times. */
    public static final String LEVEL_FILE = "level.json";

    private final Minecraft minecraft;
    private final Path worldDir;

    /** The server of the world folder described by its level file, its times taken from it. */
    public IntegratedServer(Minecraft minecraft, Path worldDir, JsonObject level, RegistryAccess registryAccess) {
        super(new WorldData(level.get("name").getAsString()), new GameRules(), registryAccess,
                GameType.valueOf(level.get("gameType").getAsString()), level.get("seed").getAsLong());
        this.minecraft = minecraft;
        this.worldDir = worldDir;
        overworld = new ServerLevel(this);
        overworld.setGameTime(level.get("gameTime").getAsLong());
        overworld.setDayTime(level.get("dayTime").getAsLong());
        getPlayerList().setViewDistance(minecraft.options.renderDistance().get());
        getPlayerList().setSimulationDistance(minecraft.options.renderDistance().get());
    }

    /** A tick, then the client's render distance as view and simulation distance. */
    @Override
    protected void tickServer(BooleanSupplier hasTimeLeft) {
        super.tickServer(hasTimeLeft);
        int viewDistance = minecraft.options.renderDistance().get();
        int simulationDistance = viewDistance;
        getPlayerList().setViewDistance(viewDistance);
        getPlayerList().setSimulationDistance(simulationDistance);
    }

    /** Writes the times back to the level file. */
    @Override
    protected void stopServer() {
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
        return level;
    }

    /** Creates the folder and writes a new level file. */
    public static void writeNewLevel(Path worldDir, String name, GameType gameType, long seed) throws IOException {
        Files.createDirectories(worldDir);
        JsonObject level = readLevel(worldDir, name);
        level.addProperty("name", name);
        level.addProperty("gameType", gameType.name());
        level.addProperty("seed", seed);
        Files.writeString(worldDir.resolve(LEVEL_FILE), GSON.toJson(level));
    }
}
