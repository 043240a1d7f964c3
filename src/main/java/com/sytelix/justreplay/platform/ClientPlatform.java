package com.sytelix.justreplay.platform;

import com.mojang.blaze3d.platform.InputConstants;
import com.sytelix.justreplay.format.RegistryIdsBackend;

import io.netty.buffer.ByteBuf;

import java.util.function.Function;

import javax.annotation.Nullable;

import net.minecraft.client.KeyMapping;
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

/**
 * Client-side loader seam. Callers use {@link #get()}; the implementation is the loader-specific
 * {@code ClientPlatform} class resolved by {@link LoaderGlue}.
 */
public interface ClientPlatform {

    /** The client platform implementation for the running loader. */
    static ClientPlatform get() {
        // The first call initializes Holder, which resolves the loader class. If that fails, this
        // call throws ExceptionInInitializerError and later calls throw NoClassDefFoundError.
        return Holder.INSTANCE;
    }

    /** Open the mod's config screen parented to {@code parent}. */
    void openConfigScreen(Screen parent);

    /** Function wrapping a raw buffer into a {@link net.minecraft.network.RegistryFriendlyByteBuf} for the connection. */
    Function<ByteBuf, RegistryFriendlyByteBuf> bufDecorator(ClientPacketListener connection);

    /** A loader-specific token identifying the connection. */
    Object connectionToken(ClientPacketListener connection);

    /** Whether this client can decode the custom payload with the given id. */
    boolean canDecodePayload(Identifier id);

    /** An additional spawn packet for {@code entity}, or {@code null} when none. */
    @Nullable Packet<?> extraSpawnPacket(Entity entity);

    /** A complete spawn packet for {@code entity}, or {@code null} (the default). */
    default @Nullable Packet<?> wholeSpawnPacket(Entity entity) {
        // Loaders without a complete spawn packet keep this null. extraSpawnPacket must still be
        // implemented.
        return null;
    }

    /** Whether this payload belongs only to the player and should not be replayed for others. */
    boolean isPlayerOnlyPayload(Object payload);

    /** The loader's registry-id backend. */
    RegistryIdsBackend registryIds();

    /** Create and register a keybinding. */
    KeyMapping keyMapping(String name, KeyScope scope, InputConstants.Type type, int keyCode, String category);

    /** The loader's modifier prefix for the display name of {@code mapping}. */
    String keyModifierPrefix(KeyMapping mapping);

    /** Disable text shadow on {@code box}. */
    void disableTextShadow(EditBox box);

    /** The active GUI scissor of {@code g}, or {@code null} when nothing is clipped. */
    @Nullable ScreenRectangle guiScissor(GuiGraphicsExtractor g);

    /** Submit a {@link net.minecraft.client.renderer.state.gui.GuiElementRenderState} to {@code g}. */
    void submitGuiElement(GuiGraphicsExtractor g, GuiElementRenderState state);

    /** Lazy singleton holder so the loader glue is resolved only on first use. */
    final class Holder {
        /**
         * Class initialization runs this once, thread-safely, on the first get(), not when
         * ClientPlatform itself is loaded.
         */
        private static final ClientPlatform INSTANCE = LoaderGlue.create(ClientPlatform.class, "ClientPlatform");

        private Holder() {}
    }
}
