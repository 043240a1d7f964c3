/*
 * Provides the Fabric side of ClientPlatform: opening the config screen, binding packet buffers to
 * a listener's registries, deciding which payloads can be decoded, building key mappings, and
 * passing GUI scissor and element calls straight to the graphics extractor. Key categories are
 * cached in a static map, so every mapping that names the same category shares one registered
 * category. Several members return fixed answers: one connection token for all listeners, no extra
 * spawn packet, no player-only payloads and an empty modifier prefix.
 */
package com.sytelix.justreplay.fabric;

import com.mojang.blaze3d.platform.InputConstants;
import com.sytelix.justreplay.JustReplay;
import com.sytelix.justreplay.format.RegistryIdsBackend;
import com.sytelix.justreplay.gui.JRConfigScreen;
import com.sytelix.justreplay.platform.ClientPlatform;
import com.sytelix.justreplay.platform.KeyScope;

import io.netty.buffer.ByteBuf;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import javax.annotation.Nullable;

import net.fabricmc.fabric.impl.networking.PayloadTypeRegistryImpl;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.renderer.state.gui.GuiElementRenderState;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;

public final class FabricClientPlatform implements ClientPlatform {
    /// The same token for every connection on Fabric.
    private static final Object CONNECTION_TOKEN = new Object();

    /// Key categories by name, so that each one is registered only once.
    private static final Map<String, KeyMapping.Category> CATEGORIES = new HashMap<>();

    /**
     * Created once per platform instance and returned unchanged by registryIds.
     */
    private final RegistryIdsBackend registryIds = new FabricRegistryIds();

    @Override
    public void openConfigScreen(Screen parent) {
        Minecraft.getInstance().setScreen(new JRConfigScreen(parent));
    }

    @Override
    public Function<ByteBuf, RegistryFriendlyByteBuf> bufDecorator(ClientPacketListener listener) {
        // Wraps a raw ByteBuf as a RegistryFriendlyByteBuf bound to this listener's registry
        // access, so registry-based codecs can resolve entries.
        return RegistryFriendlyByteBuf.decorator(listener.registryAccess());
    }

    @Override
    public Object connectionToken(ClientPacketListener listener) {
        // Every listener gets the same token, so connections cannot be told apart by it.
        return CONNECTION_TOKEN;
    }

    /**
     * A null lookup means Fabric holds no clientbound play codec for the id.
     */
    @Override
    public boolean canDecodePayload(Identifier id) {
        // Vanilla payloads, or ones registered with Fabric's clientbound play registry.
        return "minecraft".equals(id.getNamespace())
                || PayloadTypeRegistryImpl.CLIENTBOUND_PLAY.get(id) != null;
    }

    @Override
    public @Nullable Packet<?> extraSpawnPacket(Entity entity) {
        // Nothing beyond the vanilla spawn packet.
        return null;
    }

    @Override
    public boolean isPlayerOnlyPayload(Object payload) {
        return false;
    }

    @Override
    public RegistryIdsBackend registryIds() {
        return this.registryIds;
    }

    @Override
    public KeyMapping keyMapping(String name, KeyScope scope, InputConstants.Type type, int key, String category) {
        // Only the text after the last dot becomes the category id; for example
        // "key.categories.justreplay" registers JustReplay.id("justreplay"). With no dot,
        // lastIndexOf gives -1, and the whole name is used.
        KeyMapping.Category registered = CATEGORIES.computeIfAbsent(
                category,
                c -> KeyMapping.Category.register(JustReplay.id(c.substring(c.lastIndexOf('.') + 1)))
        );
        // The switch covers both scopes: in-game keys are plain KeyMappings, and replay keys come
        // from FabricReplayKeys.
        return switch (scope) {
            case IN_GAME -> new KeyMapping(name, type, key, registered);
            case IN_REPLAY -> FabricReplayKeys.create(name, type, key, registered);
        };
    }

    @Override
    public String keyModifierPrefix(KeyMapping key) {
        // No key modifiers on Fabric.
        return "";
    }

    @Override
    public void disableTextShadow(EditBox box) {
        // Nothing to do on Fabric.
    }

    @Override
    public @Nullable ScreenRectangle guiScissor(GuiGraphicsExtractor graphics) {
        // Returns the innermost rectangle on the extractor's scissor stack, which may be null as
        // the annotation allows.
        return graphics.scissorStack.peek();
    }

    @Override
    public void submitGuiElement(GuiGraphicsExtractor graphics, GuiElementRenderState element) {
        // Adds the element directly to the GUI render state with no extra handling.
        graphics.guiRenderState.addGuiElement(element);
    }
}
