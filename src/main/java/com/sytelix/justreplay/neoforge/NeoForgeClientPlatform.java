/*
 * Implements ClientPlatform through NeoForge and vanilla client APIs. It covers the config screen,
 * buffers bound to a connection's registries, extra spawn packets for complex-spawn entities, key
 * mappings with conflict contexts and cached categories, and GUI scissor and element passthroughs.
 * It also decides whether the client can receive a payload id by lazily reading NeoForge's network
 * registry through reflection. That result is cached in PayloadIds' static fields and shared by
 * all instances, as is the CATEGORIES map; registryIds belongs to each instance.
 */
package com.sytelix.justreplay.neoforge;

import com.mojang.blaze3d.platform.InputConstants;
import com.sytelix.justreplay.JustReplay;
import com.sytelix.justreplay.format.RegistryIdsBackend;
import com.sytelix.justreplay.gui.JRConfigScreen;
import com.sytelix.justreplay.platform.ClientPlatform;
import com.sytelix.justreplay.platform.KeyScope;
import com.sytelix.justreplay.replay.ReplaySession;

import io.netty.buffer.ByteBuf;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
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
import net.minecraft.network.ConnectionProtocol;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.client.settings.IKeyConflictContext;
import net.neoforged.neoforge.client.settings.KeyConflictContext;
import net.neoforged.neoforge.entity.IEntityWithComplexSpawn;
import net.neoforged.neoforge.network.payload.AdvancedAddEntityPayload;
import net.neoforged.neoforge.network.payload.AdvancedContainerSetDataPayload;
import net.neoforged.neoforge.network.payload.AdvancedOpenScreenPayload;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

/**
 * {@link ClientPlatform} for NeoForge: the client helpers that go through NeoForge-specific API.
 */
public final class NeoForgeClientPlatform implements ClientPlatform {

    /** Same idea as {@link KeyConflictContext#IN_GAME} but also requires a running replay. */
    private static final IKeyConflictContext IN_REPLAY = new IKeyConflictContext() {
        @Override
        public boolean isActive() {
            // Both conditions must hold, so these keys do nothing outside a running replay even
            // when the game is focused.
            return ReplaySession.isRunning() && KeyConflictContext.IN_GAME.isActive();
        }

        @Override
        public boolean conflicts(IKeyConflictContext other) {
            // It conflicts only with itself. An in-replay key sharing a key with an IN_GAME
            // binding is not flagged, while two IN_REPLAY keys on the same key are.
            return this == other;
        }
    };

    /**
     * A single backend per platform instance; registryIds() returns this same object on every
     * call.
     */
    private final RegistryIdsBackend registryIds = new NeoForgeRegistryIds();

    @Override
    public void openConfigScreen(Screen parent) {
        Minecraft.getInstance().setScreen(new JRConfigScreen(parent));
    }

    /** Wraps buffers as {@link RegistryFriendlyByteBuf} bound to the connection's registries. */
    @Override
    public Function<ByteBuf, RegistryFriendlyByteBuf> bufDecorator(ClientPacketListener listener) {
        // Each buffer the decorator wraps is bound to this listener's registry access and
        // connection type, so registry-based codecs can resolve entries when reading or writing.
        return RegistryFriendlyByteBuf.decorator(listener.registryAccess(), listener.getConnectionType());
    }

    /** The connection type of the listener. */
    @Override
    public Object connectionToken(ClientPacketListener listener) {
        // Returned as Object so callers can hold or compare the token without depending on the
        // NeoForge type.
        return listener.getConnectionType();
    }

    /** Fail-open: if NeoForge's payload registry cannot be read, everything is accepted. */
    @Override
    public boolean canDecodePayload(Identifier id) {
        // Ids in the minecraft namespace are always accepted without consulting the registry.
        return PayloadIds.receivable(id);
    }

    @Override
    @Nullable
    public Packet<?> extraSpawnPacket(Entity entity) {
        // Only entities implementing IEntityWithComplexSpawn get an extra custom-payload packet
        // carrying their additional spawn data. For any other entity null means no extra packet.
        return entity instanceof IEntityWithComplexSpawn ? new ClientboundCustomPayloadPacket(new AdvancedAddEntityPayload(entity)) : null;
    }

    /** {@link AdvancedOpenScreenPayload} and {@link AdvancedContainerSetDataPayload} only concern the player. */
    @Override
    public boolean isPlayerOnlyPayload(Object payload) {
        return payload instanceof AdvancedOpenScreenPayload
                || payload instanceof AdvancedContainerSetDataPayload;
    }

    @Override
    public RegistryIdsBackend registryIds() {
        return registryIds;
    }

    /**
     * Caches one Category per category string, so repeated keyMapping calls with the same string
     * reuse the same Category object.
     */
    private static final Map<String, KeyMapping.Category> CATEGORIES = new HashMap<>();

    @Override
    public KeyMapping keyMapping(String name, KeyScope scope, InputConstants.Type type, int key, String category) {
        // The switch covers every KeyScope constant with no default, so adding a constant fails to
        // compile until it is mapped here.
        IKeyConflictContext ctx = switch (scope) {
            case IN_GAME -> KeyConflictContext.IN_GAME;
            case IN_REPLAY -> IN_REPLAY;
        };
        var cat = CATEGORIES.computeIfAbsent(category, c -> new KeyMapping.Category(
                Identifier.fromNamespaceAndPath("justreplay", c.substring(c.lastIndexOf('.') + 1))));
        return new KeyMapping(name, ctx, type, key, cat);
    }

    @Override
    public void disableTextShadow(EditBox box) {
        box.setTextShadow(false);
    }

    @Override
    public String keyModifierPrefix(KeyMapping key) {
        // Any other modifier, including none, gives an empty prefix. For example, a key bound with
        // Shift yields "Shift+", which callers can put in front of the key name.
        return switch (key.getKeyModifier()) {
            case CONTROL -> "Ctrl+";
            case SHIFT -> "Shift+";
            case ALT -> "Alt+";
            default -> "";
        };
    }

    @Override
    @Nullable
    public ScreenRectangle guiScissor(GuiGraphicsExtractor graphics) {
        // Returns the innermost active scissor rectangle, which can be absent, hence @Nullable.
        return graphics.peekScissorStack();
    }

    @Override
    public void submitGuiElement(GuiGraphicsExtractor graphics, GuiElementRenderState element) {
        graphics.submitGuiElementRenderState(element);
    }

    /** Payload ids the client can receive, read from NeoForge's network registry. */
    private static final class PayloadIds {

        /** {@code null} -> not loaded yet/unavailable -> accept all. */
        @Nullable
        private static Set<Identifier> known;

        /**
         * Set once a load throws. Later calls then skip the reflective read and accept every id.
         */
        private static boolean failed;

        /**
         * Synchronized on the class, so the two static fields are read and written under one lock
         * and a load is not started twice at the same time.
         */
        static synchronized boolean receivable(Identifier id) {
            if ("minecraft".equals(id.getNamespace())) return true;
            // The registry is read at most once: after a success known is set, and after a failure
            // failed is set.
            if (known == null && !failed) {
                try {
                    known = load();
                } catch (Throwable t) {
                    failed = true;
                    JustReplay.LOGGER.debug("Payload registry not readable: {}", t.toString());
                }
            }
            // If known is null because loading failed, this returns true. Otherwise the answer is
            // set membership, so a non-minecraft id missing from the loaded set gives false.
            return known == null || known.contains(id);
        }

        /** Reflective read of NeoForge's payload tables. */
        private static Set<Identifier> load() throws ReflectiveOperationException {
            Class<?> registry = NetworkRegistry.class;
            Set<Identifier> ids = new HashSet<>();

            // Built-in payload ids are added regardless of direction.
            Field builtin = registry.getDeclaredField("BUILTIN_PAYLOADS");
            builtin.setAccessible(true);
            for (Object key : ((Map<?, ?>) builtin.get(null)).keySet()) {
                ids.add((Identifier) key);
            }

            // play payloads: an empty flow means both directions, a flow other than CLIENTBOUND is skipped
            Field field = registry.getDeclaredField("PAYLOAD_REGISTRATIONS");
            field.setAccessible(true);
            // Only PLAY-protocol registrations are read; other protocols are not considered.
            Object play = ((Map<?, ?>) field.get(null)).get(ConnectionProtocol.PLAY);
            if (play instanceof Map<?, ?> registrations) {
                for (var entry : registrations.entrySet()) {
                    // flow() is looked up by name on each registration's runtime class.
                    // setAccessible lets the call go through even when that class is not public.
                    Method flowOf = entry.getValue().getClass().getMethod("flow");
                    flowOf.setAccessible(true);
                    Object flow = flowOf.invoke(entry.getValue());
                    // Examples: an empty Optional is kept, since it means both directions.
                    // Optional.of(SERVERBOUND) is skipped. Optional.of(CLIENTBOUND) is kept, and
                    // so is a result that is not an Optional.
                    if (flow instanceof Optional<?> optional
                            && optional.isPresent() && optional.get() != PacketFlow.CLIENTBOUND) {
                        continue;
                    }
                    ids.add((Identifier) entry.getKey());
                }
            }
            // Any failure in these reflective steps, including a failed cast, reaches receivable,
            // which catches Throwable and marks the load as failed.
            return ids;
        }
    }
}
