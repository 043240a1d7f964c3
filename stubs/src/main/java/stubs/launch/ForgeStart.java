// The stand-in host's Forge part: constructs the @Mod classes with their loading contexts, posts the key
// registration, resolves the GUI layers, then posts the client events on their buses from the loop.
package stubs.launch;

import java.nio.file.Path;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientPacketListener;
import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.ComputeFovModifierEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.client.gui.overlay.ForgeLayeredDraw;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.fml.loading.LoadingModList;

public final class ForgeStart implements LoaderHooks {
    private final ForgeLayeredDraw layers = new ForgeLayeredDraw();

    public ForgeStart(Path gameDir) throws ReflectiveOperationException {
        ClassLoader cl = ForgeStart.class.getClassLoader();
        FMLPaths.setup(gameDir);
        LoadingModList.setup(cl);
        FMLJavaModLoadingContext context = new FMLJavaModLoadingContext(ModList.get().getModContainerById("justreplay").orElseThrow());
        Class.forName("com.sytelix.justreplay.forge.JustReplayForge", true, cl)
                .getConstructor(FMLJavaModLoadingContext.class).newInstance(context);
        for (Class<?> entry : Game.otherEntries(Mod.class)) {
            entry.getConstructor(FMLJavaModLoadingContext.class).newInstance(new FMLJavaModLoadingContext(
                    ModList.get().getModContainerById(entry.getAnnotation(Mod.class).value()).orElseThrow()));
        }
        RegisterKeyMappingsEvent keys = new RegisterKeyMappingsEvent();
        RegisterKeyMappingsEvent.BUS.post(keys);
        LoaderHooks.addKeyMappings(keys.getKeyMappings());
        // These vanilla layers draw nothing here, where in the game each draws its part of the
        // HUD.
        for (var id : new net.minecraft.resources.Identifier[] {ForgeLayeredDraw.BOSS_OVERLAY, ForgeLayeredDraw.SCOREBOARD,
                ForgeLayeredDraw.HOTBAR_MESSAGE, ForgeLayeredDraw.TITLE_OVERLAY, ForgeLayeredDraw.SUBTITLE_OVERLAY,
                ForgeLayeredDraw.CHAT_OVERLAY, ForgeLayeredDraw.TAB_LIST}) {
            layers.add(id, (graphics, timer) -> { });
        }
        layers.resolveLayers();
    }

    @Override public void tickStart(Minecraft mc) { TickEvent.ClientTickEvent.Pre.BUS.post(new TickEvent.ClientTickEvent.Pre()); }
    @Override public void tickEnd(Minecraft mc) { TickEvent.ClientTickEvent.Post.BUS.post(new TickEvent.ClientTickEvent.Post()); }
    @Override public void frameStart(DeltaTracker timer) { TickEvent.RenderTickEvent.Pre.BUS.post(new TickEvent.RenderTickEvent.Pre(timer)); }
    @Override public void frameEnd(DeltaTracker timer) { TickEvent.RenderTickEvent.Post.BUS.post(new TickEvent.RenderTickEvent.Post(timer)); }
    /**
     * The stage events carry only a new PoseStack; Forge's also give the level renderer, camera
     * and partial tick.
     */
    @Override public void afterTranslucent() { RenderLevelStageEvent.AfterTranslucentBlocks.BUS.post(new RenderLevelStageEvent.AfterTranslucentBlocks(new PoseStack())); }
    @Override public void afterParticles() { RenderLevelStageEvent.AfterTranslucentParticles.BUS.post(new RenderLevelStageEvent.AfterTranslucentParticles(new PoseStack())); }
    @Override public float fovModifier(float modifier) {
        ComputeFovModifierEvent event = new ComputeFovModifierEvent(modifier);
        ComputeFovModifierEvent.BUS.post(event);
        return event.getNewFovModifier();
    }
    @Override public void renderHud(GuiGraphicsExtractor graphics, DeltaTracker timer) { layers.extract(graphics, timer); }
    @Override public void screenInit(Screen screen) { ScreenEvent.Init.Post.BUS.post(new ScreenEvent.Init.Post(screen, w -> LoaderHooks.addWidget(screen, w))); }
    /**
     * Only the connection is given; Forge's LoggingIn and LoggingOut also carry the player and
     * game mode.
     */
    @Override public void loggedIn(ClientPacketListener listener) { ClientPlayerNetworkEvent.LoggingIn.BUS.post(new ClientPlayerNetworkEvent.LoggingIn(listener.getConnection())); }
    @Override public void loggedOut(ClientPacketListener listener) { ClientPlayerNetworkEvent.LoggingOut.BUS.post(new ClientPlayerNetworkEvent.LoggingOut(listener.getConnection())); }
}
