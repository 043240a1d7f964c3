// Stand-in for the host's Minecraft: the one client, its state held in fields, written from the mod's calls.
package net.minecraft.client;

import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.Window;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Optional;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.components.toasts.ToastManager;
import net.minecraft.client.gui.screens.Overlay;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.gui.screens.worldselection.WorldOpenFlows;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.network.chat.Component;
import net.minecraft.server.Services;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.storage.LevelStorageSource;
import net.minecraft.world.phys.HitResult;
import org.lwjgl.glfw.GLFW;

public class Minecraft implements Executor {
    private static Minecraft instance;

    public final File gameDirectory;
    public final Options options = new Options();
    public final Font font = new Font();
    public final Gui gui;
    public final MouseHandler mouseHandler = new MouseHandler(this);
    public final GameRenderer gameRenderer = new GameRenderer();
    public final LevelRenderer levelRenderer = new LevelRenderer();
    public ClientLevel level;
    public LocalPlayer player;
    public MultiPlayerGameMode gameMode;
    public HitResult hitResult;
    public Screen screen;
    /** Set by the client packet listener and the integrated server as a world is joined; cleared on leaving. */
    public ClientPacketListener connection;
    public IntegratedServer singleplayerServer;
    public ServerData currentServer;
    public Overlay overlay;

    private final Window window = new Window();
    private final SoundManager soundManager = new SoundManager();
    private final TextureManager textureManager = new TextureManager();
    private final ToastManager toastManager = new ToastManager();
    private final RenderTarget mainRenderTarget;
    private final RenderBuffers renderBuffers = new RenderBuffers();
    private final EntityRenderDispatcher entityRenderDispatcher = new EntityRenderDispatcher();
    private final LevelStorageSource levelSource;
    private final User user;
    private final DeltaTracker.Timer deltaTracker = new DeltaTracker.Timer(20.0F, System.nanoTime() / 1_000_000L, this::tickTargetMillis);
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final Thread gameThread = Thread.currentThread();
    private final Set<Integer> keysDown = new HashSet<>();
    private Entity cameraEntity;
    private InputType lastInputType = InputType.NONE;
    private boolean pause;
    private float pausePartialTick;
    private long frameTimeNs;
    private volatile boolean running = true;

    /** The client of that game directory, signed in offline as the given user. */
    public Minecraft(File gameDirectory, User user) {
        instance = this;
        this.gameDirectory = gameDirectory;
        this.user = user;
        this.gui = new Gui(this);
        this.mainRenderTarget = new TextureTarget("Main", window.getWidth(), window.getHeight(), true);
        this.levelSource = new LevelStorageSource(gameDirectory.toPath().resolve("saves"));
    }

    public static Minecraft getInstance() {
        return instance;
    }

    /** Closes the current screen (removed()), then opens the new one at the window's GUI size. */
    public void setScreen(Screen screen) {
        if (this.screen != null) {
            this.screen.removed();
        }
        // A null screen with no level stays null, unlike Minecraft, which then opens the title
        // screen, or the death screen for a dead player.
        this.screen = screen;
        if (screen != null) {
            screen.init(guiWidth(), guiHeight());
        }
    }

    public void setScreenAndShow(Screen screen) {
        setScreen(screen);
    }

    private int guiWidth() {
        return window.getGuiScaledWidth();
    }

    private int guiHeight() {
        return window.getGuiScaledHeight();
    }

    public void resizeGui() {
        if (screen != null) {
            screen.resize(guiWidth(), guiHeight());
        }
    }

    /** One game tick: the queued tasks, the screen, the level with its entities, then the sounds. */
    public void tick() {
        stubs.launch.LoaderHooks.get().tickStart(this);
        stubs.launch.Input.tick();
        runAllTasks();
        if (connection != null) {
            connection.getConnection().tick();
        }
        if (screen != null) {
            screen.tick();
        } else if (player != null) {
            handleKeybinds();
        }
        if (level != null && !pause) {
            level.tick();
        }
        soundManager.tick(pause);
        stubs.launch.LoaderHooks.get().tickEnd(this);
    }

    /** The gameplay keys pressed since the last tick, with no screen open. */
    private void handleKeybinds() {
        // Only the attack and inventory keys are handled, unlike Minecraft, which also handles
        // hotbar slots, dropping, chat, using items and more here.
        while (options.keyAttack.consumeClick()) {
            startAttack();
        }
        while (options.keyInventory.consumeClick()) {
            setScreen(new InventoryScreen(player));
        }
    }

    /** Headless: the attack hits nothing. */
    private boolean startAttack() {
        return false;
    }

    /** The tick length the level's tick rate asks for, the default with no level. */
    private float tickTargetMillis(float defaultMillis) {
        return level == null ? defaultMillis : 1000.0F / level.tickRateManager().tickrate();
    }

    /** One frame: the timer gives the ticks due, they run, then the game renderer draws. */
    public void runFrame() {
        long now = System.nanoTime();
        boolean wasPaused = pause;
        // Ignores overlays and LAN publishing, unlike Minecraft, which also pauses for a pausing
        // overlay and never pauses a world opened to LAN.
        pause = singleplayerServer != null && screen != null && screen.isPauseScreen();
        if (pause && !wasPaused) {
            pausePartialTick = deltaTracker.getGameTimeDeltaPartialTick(false);
        }
        int ticks = deltaTracker.advanceGameTime(now / 1_000_000L);
        for (int i = 0; i < Math.min(10, ticks); i++) {
            tick();
        }
        gameRenderer.render(deltaTracker, true);
        frameTimeNs = System.nanoTime() - now;
    }

    @Override
    public void execute(Runnable task) {
        tasks.add(task);
    }

    public void runAllTasks() {
        Runnable task;
        while ((task = tasks.poll()) != null) {
            task.run();
        }
    }

    public boolean isSameThread() {
        return Thread.currentThread() == gameThread;
    }

    public void disconnect(Screen next, boolean keepResourcePacks) {
        if (connection != null) {
            stubs.launch.LoaderHooks.get().loggedOut(connection);
            connection.getConnection().disconnect(Component.empty());
        }
        if (singleplayerServer != null) {
            singleplayerServer.halt(true);
        }
        level = null;
        player = null;
        connection = null;
        gameMode = null;
        singleplayerServer = null;
        cameraEntity = null;
        setScreen(next);
    }

    public void stop() {
        running = false;
    }

    public boolean isRunning() {
        return running;
    }

    public boolean isPaused() {
        return pause;
    }

    public DeltaTracker getDeltaTracker() {
        return deltaTracker;
    }

    public long getFrameTimeNs() {
        return frameTimeNs;
    }

    public Entity getCameraEntity() {
        return cameraEntity;
    }

    public void setCameraEntity(Entity entity) {
        cameraEntity = entity;
    }

    public boolean shouldEntityAppearGlowing(Entity entity) {
        // Only the entity's own glow counts, unlike Minecraft, which also outlines players for a
        // spectator holding the spectator-outlines key.
        return entity.isCurrentlyGlowing();
    }

    /** Held keys, set by the keyboard input of the launch. */
    public void setKeyDown(int key, boolean down) {
        lastInputType = InputType.KEYBOARD;
        if (down) {
            keysDown.add(key);
        } else {
            keysDown.remove(key);
        }
    }

    public boolean hasShiftDown() {
        return keysDown.contains(GLFW.GLFW_KEY_LEFT_SHIFT) || keysDown.contains(GLFW.GLFW_KEY_RIGHT_SHIFT);
    }

    public boolean hasControlDown() {
        return keysDown.contains(GLFW.GLFW_KEY_LEFT_CONTROL) || keysDown.contains(GLFW.GLFW_KEY_RIGHT_CONTROL);
    }

    public InputType getLastInputType() {
        return lastInputType;
    }

    public void setLastInputType(InputType type) {
        lastInputType = type;
    }

    public ClientPacketListener getConnection() {
        return connection;
    }

    public IntegratedServer getSingleplayerServer() {
        return singleplayerServer;
    }

    public boolean hasSingleplayerServer() {
        return singleplayerServer != null;
    }

    public ServerData getCurrentServer() {
        return currentServer;
    }

    public Overlay getOverlay() {
        return overlay;
    }

    public Window getWindow() {
        return window;
    }

    public SoundManager getSoundManager() {
        return soundManager;
    }

    public TextureManager getTextureManager() {
        return textureManager;
    }

    public ToastManager getToastManager() {
        return toastManager;
    }

    public RenderTarget getMainRenderTarget() {
        return mainRenderTarget;
    }

    public RenderBuffers renderBuffers() {
        return renderBuffers;
    }

    public EntityRenderDispatcher getEntityRenderDispatcher() {
        return entityRenderDispatcher;
    }

    /** Resources are read from the class path, under assets/<namespace>/<path>. */
    public ResourceManager getResourceManager() {
        return id -> {
            InputStream in = Minecraft.class.getClassLoader()
                    .getResourceAsStream("assets/" + id.getNamespace() + "/" + id.getPath());
            if (in == null) {
                throw new FileNotFoundException(id.toString());
            }
            return in;
        };
    }

    public LevelStorageSource getLevelSource() {
        return levelSource;
    }

    public WorldOpenFlows createWorldOpenFlows() {
        return new WorldOpenFlows(this, levelSource);
    }

    /** The stand-in is offline: no account is ever found. */
    public Services services() {
        return new Services((id, requireSecure) -> null, name -> Optional.empty());
    }

    public User getUser() {
        return user;
    }

    public GameProfile getGameProfile() {
        return user.getProfile();
    }
}
