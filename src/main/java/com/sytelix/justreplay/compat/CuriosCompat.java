/*
 * Reads the curios an entity wears through the Curios API via reflection, and can re-emit them as
 * Curios' own sync packet. `reflect()` resolves the handles once: the static inventory lookup, the
 * per-identifier handler map, each handler's normal and cosmetic stacks, slot access, and the
 * packet's (int, Map) constructor. These are cached in static fields. `curios` yields the handler
 * map or null, and the `count` overloads sum the non-empty stacks across all handlers. `wornCount`
 * reports that sum, and `writeCurrent` emits a packet only when it is positive.
 */
package com.sytelix.justreplay.compat;

import com.sytelix.justreplay.JustReplay;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

/**
 * Curios accessories, read reflectively through {@code CuriosApi} and its inventory
 * interfaces, and written out as Curios' own sync packet.
 */
public final class CuriosCompat {
    private CuriosCompat() {
    }

    /**
     * `getInventory` is static on the API class, while the others are instance methods on the
     * inventory, handler and stack-handler interfaces.
     */
    private record Reflect(Method getInventory, Method getCurios, Method getStacks, Method getCosmeticStacks,
                           Method getSlots, Method getStackInSlot, Constructor<?> payloadNew) {
    }

    private static Reflect reflect;
    /**
     * After a failure, lookups are not retried; a false `ReplayCompat.CURIOS` returns null without
     * setting this flag.
     */
    private static boolean reflectFailed;

    private static Reflect reflect() {
        if (reflect != null || reflectFailed || !ReplayCompat.CURIOS) return reflect;
        try {
            // Classes are resolved through this class's loader without running their initialisers.
            ClassLoader loader = CuriosCompat.class.getClassLoader();
            Class<?> api = Class.forName("top.theillusivec4.curios.api.CuriosApi", false, loader);
            Class<?> inventory = Class.forName(
                "top.theillusivec4.curios.api.type.capability.ICuriosItemHandler", false, loader);
            Class<?> handler = Class.forName(
                "top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler", false, loader);
            Class<?> stacks = Class.forName(
                "top.theillusivec4.curios.api.type.inventory.IDynamicStackHandler", false, loader);
            Class<?> payload = Class.forName(
                "top.theillusivec4.curios.common.network.server.sync.SPacketSyncCurios", false, loader);
            // Any missing class or method throws before this assignment, leaving the catch to
            // disable support.
            reflect = new Reflect(
                api.getMethod("getCuriosInventory", LivingEntity.class),
                inventory.getMethod("getCurios"),
                handler.getMethod("getStacks"),
                handler.getMethod("getCosmeticStacks"),
                stacks.getMethod("getSlots"),
                stacks.getMethod("getStackInSlot", int.class),
                payload.getConstructor(int.class, Map.class));
            JustReplay.LOGGER.info("Curios detected: worn curios are recorded in snapshots and checkpoints");
        } catch (Throwable t) {
            reflectFailed = true;
            reflect = null;
            ReplayCompat.warnOnce("curios.reflect", "Curios support disabled, its classes changed", t);
        }
        return reflect;
    }

    private static Map<?, ?> curios(Reflect r, LivingEntity entity) throws ReflectiveOperationException {
        // Invoked with a null receiver because the method is static. An empty Optional gives null,
        // which callers treat as unreadable or as nothing to write.
        Optional<?> inventory = (Optional<?>) r.getInventory.invoke(null, entity);
        return inventory.isPresent() ? (Map<?, ?>) r.getCurios.invoke(inventory.get()) : null;
    }

    private static int count(Reflect r, Object stacks) throws ReflectiveOperationException {
        int count = 0;
        // Every slot is visited and empty stacks are skipped; 4 slots with one ring give 1.
        int slots = (int) r.getSlots.invoke(stacks);
        for (int i = 0; i < slots; i++) {
            if (!((ItemStack) r.getStackInSlot.invoke(stacks, i)).isEmpty()) count++;
        }
        return count;
    }

    private static int count(Reflect r, Map<?, ?> curios) throws ReflectiveOperationException {
        int count = 0;
        for (Object handler : curios.values()) {
            // Each handler adds its normal and cosmetic stacks; a handler with 2 worn and 1
            // cosmetic contributes 3.
            count += count(r, r.getStacks.invoke(handler)) + count(r, r.getCosmeticStacks.invoke(handler));
        }
        return count;
    }

    /** Occupied curio slots, cosmetic ones included, or -1 when they cannot be read. */
    public static int wornCount(Entity entity) {
        Reflect r = reflect();
        // -1 distinguishes "cannot read" from a real count of 0.
        if (r == null || !(entity instanceof LivingEntity living)) return -1;
        try {
            Map<?, ?> curios = curios(r, living);
            return curios == null ? -1 : count(r, curios);
        } catch (Throwable t) {
            // Read failures also return -1 after a warning.
            ReplayCompat.warnOnce("curios.count", "Cannot read the Curios of " + entity, t);
            return -1;
        }
    }

    /** Writes a Curios sync packet with the entity's current curios, if it wears any. */
    static void writeCurrent(Entity entity, Consumer<Packet<?>> out) {
        Reflect r = reflect();
        if (r == null || !(entity instanceof LivingEntity living)) return;
        try {
            Map<?, ?> curios = curios(r, living);
            // No packet is written for an entity without an inventory or without any occupied
            // slot.
            if (curios == null || count(r, curios) <= 0) return;
            out.accept(new ClientboundCustomPayloadPacket(
                (CustomPacketPayload) r.payloadNew.newInstance(entity.getId(), curios)));
        } catch (Throwable t) {
            // Failures are only warned about, so `out` receives nothing for this entity.
            ReplayCompat.warnOnce("curios.snapshot", "Cannot record the Curios of " + entity, t);
        }
    }
}
