// The stand-in host's NeoForge part: constructs the @Mod classes with the mod bus and their containers, posts the
// registration events on the mod bus, then posts the client events on NeoForge.EVENT_BUS from the loop.
package stubs.launch;

import com.mojang.blaze3d.vertex.PoseStack;

import java.nio.file.Path;
import java.util.Map;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.resources.Identifier;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.fml.loading.FMLLoader;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.fml.loading.LoadingModList;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.ComputeFovModifierEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderGuiLayerEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.client.gui.GuiLayer;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;
import net.neoforged.neoforge.common.NeoForge;

public final class NeoForgeStart implements LoaderHooks {
    private static final Identifier[] VANILLA_LAYERS = {VanillaGuiLayers.OVERLAY_MESSAGE, VanillaGuiLayers.BOSS_OVERLAY,
            VanillaGuiLayers.SCOREBOARD_SIDEBAR, VanillaGuiLayers.TITLE, VanillaGuiLayers.CHAT, VanillaGuiLayers.TAB_LIST,
            VanillaGuiLayers.SUBTITLE_OVERLAY};
    private final Map<Identifier, GuiLayer> layers;

    public NeoForgeStart(Path gameDir) throws ReflectiveOperationException {
        ClassLoader cl = NeoForgeStart.class.getClassLoader();
        FMLPaths.setup(gameDir);
        FMLLoader.setCurrent(new FMLLoader(Dist.CLIENT));
        LoadingModList.setup(cl);
        IEventBus modBus = BusBuilder.builder().markerType(IModBusEvent.class).build();
        ModContainer container = ModList.get().getModContainerById("justreplay").orElseThrow();
        Class.forName("com.sytelix.justreplay.neoforge.JustReplayNeoForge", true, cl)
                .getConstructor(IEventBus.class, ModContainer.class).newInstance(modBus, container);
        for (Class<?> entry : Game.otherEntries(Mod.class)) {
            // Only a constructor taking exactly an IEventBus and a ModContainer is looked up here,
            // unlike NeoForge, which also accepts other parameter sets for @Mod constructors.
            entry.getConstructor(IEventBus.class, ModContainer.class)
                    .newInstance(modBus, ModList.get().getModContainerById(entry.getAnnotation(Mod.class).value()).orElseThrow());
        }
        LoaderHooks.addKeyMappings(modBus.post(new RegisterKeyMappingsEvent()).getKeyMappings());
        RegisterGuiLayersEvent guiLayers = modBus.post(new RegisterGuiLayersEvent());
        layers = guiLayers.getLayersAboveAll();
    }

    @Override public void tickStart(Minecraft mc) { NeoForge.EVENT_BUS.post(new ClientTickEvent.Pre()); }
    @Override public void tickEnd(Minecraft mc) { NeoForge.EVENT_BUS.post(new ClientTickEvent.Post()); }
    @Override public void frameStart(DeltaTracker timer) { NeoForge.EVENT_BUS.post(new RenderFrameEvent.Pre(timer)); }
    @Override public void frameEnd(DeltaTracker timer) { NeoForge.EVENT_BUS.post(new RenderFrameEvent.Post(timer)); }
    @Override public void afterTranslucent() { NeoForge.EVENT_BUS.post(new RenderLevelStageEvent.AfterTranslucentBlocks(new PoseStack())); }
    @Override public void afterParticles() { NeoForge.EVENT_BUS.post(new RenderLevelStageEvent.AfterTranslucentParticles(new PoseStack())); }
    /**
     * The event here gets only the modifier, with no player, unlike NeoForge's event.
     */
    @Override public float fovModifier(float modifier) { return NeoForge.EVENT_BUS.post(new ComputeFovModifierEvent(modifier)).getNewFovModifier(); }
    @Override public void renderHud(GuiGraphicsExtractor graphics, DeltaTracker timer) {
        // Vanilla layers get only a Pre event, with no Post and no cancel check. Only layers
        // registered above all are drawn, unlike NeoForge, which also places layers below or among
        // the vanilla ones.
        for (Identifier id : VANILLA_LAYERS) NeoForge.EVENT_BUS.post(new RenderGuiLayerEvent.Pre(id));
        layers.values().forEach(layer -> layer.render(graphics, timer));
    }
    @Override public void guiPost(GuiGraphicsExtractor graphics, DeltaTracker timer) { NeoForge.EVENT_BUS.post(new RenderGuiEvent.Post(graphics)); }
    @Override public void screenInit(Screen screen) { NeoForge.EVENT_BUS.post(new ScreenEvent.Init.Post(screen, w -> LoaderHooks.addWidget(screen, w))); }
    @Override public void loggedIn(ClientPacketListener listener) { NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingIn(listener.getConnection())); }
    @Override public void loggedOut(ClientPacketListener listener) { NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut(listener.getConnection())); }
}
