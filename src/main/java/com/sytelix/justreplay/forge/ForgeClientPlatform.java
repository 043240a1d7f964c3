/*
 * Supplies the Forge side of the client platform services: opening the config screen, adding
 * registry access to network buffers, sorting payloads by whether they can be decoded or belong
 * only to a player, building entity spawn packets, building key mappings with conflict contexts
 * and categories, and small GUI helpers. Each instance holds a registry-id backend and an
 * OpenContainer packet index that is measured lazily. Key categories live in a static map that all
 * instances share. isPlayerOnlyPayload relies on openContainerIndex, which encodes a sample packet
 * once and caches the resulting index, or -1 if encoding fails.
 */
package com.sytelix.justreplay.forge;

import com.mojang.blaze3d.platform.InputConstants;
import com.sytelix.justreplay.JustReplay;
import com.sytelix.justreplay.format.RegistryIdsBackend;
import com.sytelix.justreplay.gui.JRConfigScreen;
import com.sytelix.justreplay.platform.ClientPlatform;
import com.sytelix.justreplay.platform.KeyScope;
import com.sytelix.justreplay.replay.ReplaySession;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import javax.annotation.Nullable;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.renderer.state.gui.GuiElementRenderState;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.inventory.MenuType;
import net.minecraftforge.client.settings.IKeyConflictContext;
import net.minecraftforge.client.settings.KeyConflictContext;
import net.minecraftforge.common.ForgeHooks;
import net.minecraftforge.entity.IEntityAdditionalSpawnData;
import net.minecraftforge.network.ForgePayload;
import net.minecraftforge.network.NetworkInitialization;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.packets.OpenContainer;

/**
 * Forge implementation of {@link ClientPlatform}.
 */
public final class ForgeClientPlatform implements ClientPlatform {

    /** The same token for every connection. */
    private static final Object CONNECTION_TOKEN = new Object();

    /** Marks {@link #openContainerIndex} as not measured yet. */
    private static final int NOT_READ = -2;

    /** Active in game while a replay session runs. */
    private static final IKeyConflictContext IN_REPLAY = new IKeyConflictContext() {
        @Override
        public boolean isActive() {
            // Active only when a replay session runs and the normal in-game context is also
            // active, for example not while a screen is open.
            return ReplaySession.isRunning() && KeyConflictContext.IN_GAME.isActive();
        }

        @Override
        public boolean conflicts(IKeyConflictContext other) {
            // Conflicts only with itself, so replay keys clash with other replay keys but never
            // with IN_GAME bindings.
            return this == other;
        }
    };

    /** Key categories registered so far, by category key. */
    private static final Map<String, KeyMapping.Category> CATEGORIES = new HashMap<>();

    private final RegistryIdsBackend registryIds = new ForgeRegistryIds();

    /**
     * Starts at NOT_READ (-2), which differs from the failure value -1, so a failed measurement is
     * cached and never retried.
     */
    private int openContainerIndex = NOT_READ;

    @Override
    public void openConfigScreen(Screen parent) {
        Minecraft.getInstance().setScreen(new JRConfigScreen(parent));
    }

    @Override
    public Function<ByteBuf, RegistryFriendlyByteBuf> bufDecorator(ClientPacketListener connection) {
        // The decorator wraps a raw ByteBuf with this connection's registry access, so codecs that
        // need registries can decode from it.
        return RegistryFriendlyByteBuf.decorator(connection.registryAccess());
    }

    @Override
    public Object connectionToken(ClientPacketListener connection) {
        // Every connection gets the same object, so any code keyed on this token treats all
        // connections as one.
        return CONNECTION_TOKEN;
    }

    /**
     * Any id in the minecraft namespace is accepted without a channel lookup. Any other id needs a
     * Forge channel target.
     */
    @Override
    public boolean canDecodePayload(Identifier id) {
        // Vanilla ids, or ids with a registered Forge channel.
        return "minecraft".equals(id.getNamespace()) || NetworkRegistry.findTarget(id) != null;
    }

    @Override
    public @Nullable Packet<?> extraSpawnPacket(Entity entity) {
        // No separate extra packet; entities with additional spawn data get a single packet from
        // wholeSpawnPacket.
        return null;
    }

    @Override
    public @Nullable Packet<?> wholeSpawnPacket(Entity entity) {
        // Entities without additional spawn data return null here.
        if (!(entity instanceof IEntityAdditionalSpawnData spawnData)) {
            return null;
        }
        // Writes the spawn data to a throwaway buffer first, so a broken writer fails here.
        FriendlyByteBuf probe = new FriendlyByteBuf(Unpooled.buffer());
        try {
            spawnData.writeSpawnData(probe);
        } finally {
            // The probe buffer is freed even when the writer throws, and the exception still
            // reaches the caller, so no spawn packet is built.
            probe.release();
        }
        return ForgeHooks.getEntitySpawnPacket(entity);
    }

    @Override
    public boolean isPlayerOnlyPayload(Object payload) {
        // A Forge play payload whose leading packet index is OpenContainer's.
        if (!(payload instanceof ForgePayload forge)
                || forge.data() == null || !forge.data().isReadable()
                || !NetworkInitialization.PLAY.getName().equals(forge.id())) {
            // False for anything that is not a Forge payload, for null or empty data, and for
            // channels other than Forge's play channel.
            return false;
        }
        try {
            // A slice is read so the payload's own reader index does not move. A malformed varint
            // is caught below and counts as false.
            return new FriendlyByteBuf(forge.data().slice()).readVarInt() == openContainerIndex();
        } catch (RuntimeException thrown) {
            return false;
        }
    }

    /**
     * The index {@code OpenContainer} has in Forge's play channel, measured once by encoding
     * a sample packet; -1 when it cannot be measured.
     */
    private int openContainerIndex() {
        // Measured only on the first call; later calls return the cached value.
        if (openContainerIndex == NOT_READ) {
            FriendlyByteBuf extra = new FriendlyByteBuf(Unpooled.buffer());
            RegistryFriendlyByteBuf out = new RegistryFriendlyByteBuf(Unpooled.buffer(),
                    RegistryAccess.fromRegistryOfRegistries(BuiltInRegistries.REGISTRY));
            try {
                // The sample packet carries an empty byte array as its extra data.
                extra.writeByteArray(new byte[0]);
                NetworkInitialization.PLAY.encode(out,
                        new OpenContainer(MenuType.GENERIC_9x1, 0, Component.empty(), extra));
                // The play channel writes the packet index ahead of the body, so the first varint
                // in out is OpenContainer's index.
                openContainerIndex = out.readVarInt();
            } catch (RuntimeException thrown) {
                JustReplay.LOGGER.warn(
                        "Cannot read the index of Forge's menu packet, a replay may open recorded menus", thrown);
                // Caching -1 means the warning is logged once and the encode is not tried again.
                openContainerIndex = -1;
            } finally {
                // Both buffers are released whether or not encoding succeeded.
                extra.release();
                out.release();
            }
        }
        return openContainerIndex;
    }

    @Override
    public RegistryIdsBackend registryIds() {
        return registryIds;
    }

    @Override
    public KeyMapping keyMapping(String translationKey, KeyScope scope, InputConstants.Type type, int code,
            String categoryKey) {
        // Exhaustive over KeyScope: IN_REPLAY maps to the replay-only context defined above.
        IKeyConflictContext conflict = switch (scope) {
            case IN_GAME -> KeyConflictContext.IN_GAME;
            case IN_REPLAY -> IN_REPLAY;
        };
        // Registered at most once per key, and the category object is reused after that. The id is
        // the text after the last dot: "key.categories.justreplay" gives
        // JustReplay.id("justreplay"), and a key with no dot is used whole.
        KeyMapping.Category category = CATEGORIES.computeIfAbsent(categoryKey,
                key -> KeyMapping.Category.register(JustReplay.id(key.substring(key.lastIndexOf('.') + 1))));
        return new KeyMapping(translationKey, conflict, type, code, category, 0);
    }

    @Override
    public String keyModifierPrefix(KeyMapping key) {
        // Every other modifier, including none, gives an empty prefix.
        return switch (key.getKeyModifier()) {
            case CONTROL -> "Ctrl+";
            case SHIFT -> "Shift+";
            case ALT -> "Alt+";
            default -> "";
        };
    }

    @Override
    public void disableTextShadow(EditBox field) {
        // No-op on Forge.
    }

    @Override
    public @Nullable ScreenRectangle guiScissor(GuiGraphicsExtractor graphics) {
        // Returns the top of the graphics scissor stack without removing it.
        return graphics.scissorStack.peek();
    }

    @Override
    public void submitGuiElement(GuiGraphicsExtractor graphics, GuiElementRenderState element) {
        // Adds the element straight to the GUI render state.
        graphics.guiRenderState.addGuiElement(element);
    }
}
