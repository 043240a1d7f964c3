// Stand-in for the host's MinecraftServer: a server thread that runs queued tasks and ticks 20 times a second, written from the mod's calls.
package net.minecraft.server;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.function.BooleanSupplier;
import net.minecraft.commands.Commands;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.network.ServerConnectionListener;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.storage.WorldData;

public abstract class MinecraftServer implements Executor {
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final WorldData worldData;
    private final GameRules gameRules;
    private final PlayerList playerList = new PlayerList(this);
    private final ServerConnectionListener connection = new ServerConnectionListener();
    private final Commands commands = new Commands();
    protected ServerLevel overworld;
    private volatile boolean running;
    private Thread serverThread;

    protected MinecraftServer(WorldData worldData, GameRules gameRules) {
        this.worldData = worldData;
        this.gameRules = gameRules;
    }

    /** Starts the server thread: tasks, then a tick, every 50 ms until halted. */
    public void start() {
        running = true;
        serverThread = new Thread(this::runServer, "Server thread");
        serverThread.start();
    }

    private void runServer() {
        long next = System.nanoTime();
        while (running) {
            runAllTasks();
            long deadline = next + 50_000_000L;
            tickServer(() -> System.nanoTime() < deadline);
            next = deadline;
            long wait = next - System.nanoTime();
            if (wait > 0) {
                try {
                    Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
        runAllTasks();
        if (overworld != null) {
            overworld.chunkMap.saveAllChunks(true);
        }
    }

    /** One server tick; the world's own work is added by the integrated server. */
    protected void tickServer(BooleanSupplier hasTimeLeft) {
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
