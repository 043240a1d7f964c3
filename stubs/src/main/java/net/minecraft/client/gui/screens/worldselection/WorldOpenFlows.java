// Stand-in for the host's WorldOpenFlows: opening or creating a singleplayer world, written from the mod's calls.
package net.minecraft.client.gui.screens.worldselection;

import com.mojang.logging.LogUtils;
import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.Connection;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.levelgen.FlatLevelSource;
import net.minecraft.world.level.levelgen.WorldDimensions;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.levelgen.flat.FlatLayerInfo;
import net.minecraft.world.level.levelgen.flat.FlatLevelGeneratorSettings;
import net.minecraft.world.level.levelgen.presets.WorldPreset;
import net.minecraft.world.level.levelgen.presets.WorldPresets;
import net.minecraft.world.level.storage.LevelStorageSource;
import org.slf4j.Logger;

public class WorldOpenFlows {
    private static final Logger LOGGER = LogUtils.getLogger();

    private final Minecraft minecraft;
    private final LevelStorageSource levelSource;

    public WorldOpenFlows(Minecraft minecraft, LevelStorageSource levelSource) {
        this.minecraft = minecraft;
        this.levelSource = levelSource;
    }

    /**
     * Opens the world folder of that name in saves/: starts its integrated server and logs the
     * client in over an in-memory connection. onCancel runs when it cannot be opened.
     */
    public void openWorld(String levelId, Runnable onCancel) {
        // The world opens at once: the game's flow first reads the level summary, may ask for a
        // backup or warn about experimental settings, and shows a loading screen.
        if (!levelSource.levelExists(levelId)) {
            onCancel.run();
            return;
        }
        Path worldDir = levelSource.getBaseDir().resolve(levelId);
        Connection[] pair = Connection.localPair();
        ClientPacketListener listener = new ClientPacketListener(minecraft, pair[0]);
        IntegratedServer server = new IntegratedServer(minecraft, worldDir, IntegratedServer.readLevel(worldDir, levelId),
                listener.registryAccess());
        minecraft.singleplayerServer = server;
        minecraft.connection = listener;
        server.start();
        // The player is placed with no login handshake, which the game's client goes through
        // first.
        server.execute(() -> server.getPlayerList().placeNewPlayer(pair[1],
                new ServerPlayer(server.overworld(), minecraft.getGameProfile())));
        minecraft.setScreen(null);
        LOGGER.info("Opened world {}", levelId);
    }

    /**
     * Creates a new world folder of that name (a level file with its name, game mode, seed and the
     * layers of the overworld's flat generator; any other generator gets the flat preset's) and
     * opens it; parent is shown if that fails.
     */
    public void createFreshLevel(String levelId, LevelSettings settings, WorldOptions options,
            Function<HolderLookup.Provider, WorldDimensions> dimensions, Screen parent) {
        List<FlatLayerInfo> layers = dimensions.apply(worldgenRegistries()).overworld() instanceof FlatLevelSource flat
                ? flat.settings().layers() : FlatLevelGeneratorSettings.defaultLayers();
        try {
            IntegratedServer.writeNewLevel(levelSource.getBaseDir().resolve(levelId), settings.levelName(),
                    settings.gameType(), options.seed(), layers);
        } catch (IOException e) {
            LOGGER.error("Cannot create world {}", levelId, e);
            minecraft.setScreen(parent);
            return;
        }
        openWorld(levelId, () -> minecraft.setScreen(parent));
    }

    /** The registries a new world's dimensions are made from: the biomes and the flat world preset. */
    private static HolderLookup.Provider worldgenRegistries() {
        // Only the void and plains biomes and the flat preset exist here, where the game loads
        // every biome and preset from its data packs, so a dimensions function that looks up any
        // other key finds no entry.
        MappedRegistry<Biome> biomes = new MappedRegistry<>(Registries.BIOME);
        biomes.register(Biomes.THE_VOID, new Biome());
        Holder<Biome> plains = biomes.register(ResourceKey.create(Registries.BIOME, Identifier.withDefaultNamespace("plains")),
                new Biome());
        MappedRegistry<WorldPreset> presets = new MappedRegistry<>(Registries.WORLD_PRESET);
        presets.register(WorldPresets.FLAT, new WorldPreset(new FlatLevelSource(
                new FlatLevelGeneratorSettings(Optional.empty(), plains, FlatLevelGeneratorSettings.defaultLayers()))));
        MappedRegistry<Registry<?>> root = new MappedRegistry<>(BuiltInRegistries.REGISTRY.key());
        root.register(ResourceKey.create(root.key(), Registries.BIOME.identifier()), biomes);
        root.register(ResourceKey.create(root.key(), Registries.WORLD_PRESET.identifier()), presets);
        return RegistryAccess.fromRegistryOfRegistries(root);
    }
}
