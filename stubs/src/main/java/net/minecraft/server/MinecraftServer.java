// Stand-in for the host's MinecraftServer: a server thread that runs queued tasks and ticks at the level's tick rate, written from the mod's calls.
package net.minecraft.server;

import com.mojang.logging.LogUtils;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.function.BooleanSupplier;
import net.minecraft.commands.Commands;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.protocol.game.ClientboundSetTimePacket;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerConnectionListener;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.clock.ClockNetworkState;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.storage.WorldData;
import org.slf4j.Logger;

public abstract class MinecraftServer implements Executor {
    private static final Logger LOGGER = LogUtils.getLogger();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final WorldData worldData;
    private final GameRules gameRules;
    private final RegistryAccess registryAccess;
    private final GameType defaultGameType;
    private final long seed;
    private final PlayerList playerList = new PlayerList(this);
    private final ServerConnectionListener connection = new ServerConnectionListener();
    private final Commands commands = new Commands();
    protected ServerLevel overworld;
    private volatile boolean running;
    private Thread serverThread;
    private int tickCount;
    private float sentClockRate = -1.0F;

    protected MinecraftServer(WorldData worldData, GameRules gameRules, RegistryAccess registryAccess,
            GameType defaultGameType, long seed) {
        this.worldData = worldData;
        this.gameRules = gameRules;
        this.registryAccess = registryAccess;
        this.defaultGameType = defaultGameType;
        this.seed = seed;
    }

    /** Starts the server thread: tasks, then a tick, at the tick rate until halted. */
    public void start() {
        running = true;
        serverThread = new Thread(this::runServer, "Server thread");
        serverThread.setDaemon(true);
        serverThread.start();
    }

    private void runServer() {
        try {
            runTicks();
        } catch (Throwable t) {
            // An error here is only logged, where the game also writes a crash report.
            LOGGER.error("The server stopped on an error", t);
            running = false;
        }
        runAllTasks();
        overworld.chunkMap.saveAllChunks(true);
        stopServer();
    }

    private void runTicks() {
        long next = System.nanoTime();
        while (running) {
            runAllTasks();
            long deadline = next + (long) (1_000_000_000L / overworld.tickRateManager().tickrate());
            tickServer(() -> System.nanoTime() < deadline);
            next = deadline;
            long wait = next - System.nanoTime();
            if (wait > 0) {
                try {
                    Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
                } catch (InterruptedException e) {
                    return;
                }
            } else {
                next = System.nanoTime();
            }
        }
    }

    /** One server tick: each player's packets, then the level; the time goes out each second while it advances. */
    protected void tickServer(BooleanSupplier hasTimeLeft) {
        tickCount++;
        // Here packets are handled only on the connections of listed players, where the game ticks
        // every connection through its connection listener.
        for (ServerPlayer player : playerList.getPlayers()) {
            player.connection.tick();
        }
        // Only the overworld ticks here, where the game ticks every loaded level.
        overworld.tick(gameRules.get(GameRules.ADVANCE_TIME));
        if (clockRate() != sentClockRate || (clockRate() > 0.0F && tickCount % 20 == 0)) {
            forceTimeSynchronization();
        }
    }

    /** Called on the server thread once it has stopped ticking. */
    protected void stopServer() {
    }

    /** Sends the game time and the overworld clock to every player. */
    public void forceTimeSynchronization() {
        sentClockRate = clockRate();
        overworld.broadcast(timePacket());
    }

    /** The game time and the overworld clock, at rate 0 while time does not advance. */
    public ClientboundSetTimePacket timePacket() {
        return new ClientboundSetTimePacket(overworld.getGameTime(), Map.of(
                registryAccess.lookupOrThrow(Registries.WORLD_CLOCK)
                        .getOrThrow(ResourceKey.create(Registries.WORLD_CLOCK, Identifier.withDefaultNamespace("overworld"))),
                new ClockNetworkState(overworld.getDayTime(), 0.0F, clockRate())));
    }

    private float clockRate() {
        return gameRules.get(GameRules.ADVANCE_TIME) && !overworld.tickRateManager().isFrozen() ? 1.0F : 0.0F;
    }

    @Override
    public void execute(Runnable task) {
        if (Thread.currentThread() == serverThread) {
            task.run();
        } else {
            tasks.add(task);
        }
    }

    private void runAllTasks() {
        Runnable task;
        while ((task = tasks.poll()) != null) {
            task.run();
        }
    }

    /** Stops the server thread, waiting for it when asked. */
    public void halt(boolean waitForShutdown) {
        running = false;
        if (waitForShutdown && serverThread != null && Thread.currentThread() != serverThread) {
            try {
                serverThread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    public boolean isRunning() {
        return running;
    }

    public WorldData getWorldData() {
        return worldData;
    }

    public GameRules getGameRules() {
        return gameRules;
    }

    public RegistryAccess registryAccess() {
        return registryAccess;
    }

    public GameType getDefaultGameType() {
        return defaultGameType;
    }

    public long getSeed() {
        return seed;
    }

    public ServerLevel overworld() {
        return overworld;
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public Commands getCommands() {
        return commands;
    }

    public ServerConnectionListener getConnection() {
        return connection;
    }
}
