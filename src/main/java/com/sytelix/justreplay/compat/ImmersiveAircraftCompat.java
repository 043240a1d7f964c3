/*
 * Looks up Immersive Aircraft's vehicle class, its inventory getter and the inventory update
 * message constructor by reflection, and caches the result in a Reflect record. A failure flag
 * makes sure a failed lookup is not tried again. writeCurrent turns each non-empty slot of a
 * vehicle into a clientbound payload packet for the caller's consumer. filledSlots counts those
 * same slots and returns -1 when the vehicle cannot be read. blockServerbound matches serverbound
 * payloads by the package of their class name.
 */
package com.sytelix.justreplay.compat;

import com.sytelix.justreplay.JustReplay;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.function.Consumer;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.ServerboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.Container;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;

/**
 * Immersive Aircraft keeps a vehicle's equipment inside an {@code InventoryVehicleEntity}.
 * This records each filled slot as an inventory update packet and blocks the mod's serverbound
 * packets during playback.
 */
public final class ImmersiveAircraftCompat {

    /**
     * The trailing dot makes the prefix match any class in this package or its subpackages.
     */
    private static final String C2S = "immersive_aircraft.network.c2s.";

    private static Reflect reflect;
    /**
     * Once set, reflect() returns null without retrying the lookup.
     */
    private static boolean reflectFailed;

    private ImmersiveAircraftCompat() {}

    private record Reflect(
            Class<?> vehicle, Method getInventory,
            Constructor<?> update) {}

    private static Reflect reflect() {
        // While ReplayCompat.IMMERSIVE_AIRCRAFT is false, null is returned on each call and the
        // failure flag stays unset.
        if (reflect == null && !reflectFailed && ReplayCompat.IMMERSIVE_AIRCRAFT) {
            try {
                ClassLoader loader = ImmersiveAircraftCompat.class.getClassLoader();
                // Passing false for initialize keeps the mod's static initializers from running
                // here.
                Class<?> vehicle = Class.forName("immersive_aircraft.entity.InventoryVehicleEntity", false, loader);
                Class<?> update = Class.forName("immersive_aircraft.network.s2c.InventoryUpdateMessage", false, loader);
                reflect = new Reflect(vehicle,
                        vehicle.getMethod("getInventory"),
                        update.getConstructor(Entity.class, int.class, ItemStack.class));
                JustReplay.LOGGER.info("Immersive Aircraft detected: aircraft equipment is recorded and replayed");
            } catch (Throwable t) {
                // Catching Throwable also covers linkage errors from missing classes, not only
                // missing methods.
                reflectFailed = true;
                reflect = null;
                ReplayCompat.warnOnce("aircraft.reflect", "Immersive Aircraft support disabled, its classes changed", t);
            }
        }
        return reflect;
    }

    /** Writes the filled inventory slots of one aircraft as inventory update packets. */
    static void writeCurrent(Entity entity, Consumer<Packet<?>> out) {
        Reflect r = reflect();
        // Any entity may be passed; non-vehicles are skipped here.
        if (r == null || entity == null || !r.vehicle.isInstance(entity)) {
            return;
        }
        try {
            Container inventory = (Container) r.getInventory.invoke(entity);
            // The slot index travels in the message, so a stack in slot 3 is replayed into slot 3.
            for (int i = 0; i < inventory.getContainerSize(); i++) {
                ItemStack stack = inventory.getItem(i);
                if (!stack.isEmpty()) {
                    out.accept(new ClientboundCustomPayloadPacket(
                            (CustomPacketPayload) r.update.newInstance(entity, i, stack)));
                }
            }
        } catch (Throwable t) {
            // Packets already handed to out before a failure are kept.
            ReplayCompat.warnOnce("aircraft.snapshot", "Cannot record the equipment of " + entity, t);
        }
    }

    /**
     * The number of occupied slots of an aircraft's inventory, or {@code -1} when the vehicle
     * inventory cannot be read on this client.
     */
    public static int filledSlots(Entity entity) {
        Reflect r = reflect();
        if (r == null || entity == null || !r.vehicle.isInstance(entity)) {
            return -1;
        }
        try {
            Container inventory = (Container) r.getInventory.invoke(entity);
            int filled = 0;
            for (int i = 0; i < inventory.getContainerSize(); i++) {
                if (!inventory.getItem(i).isEmpty()) {
                    filled++;
                }
            }
            return filled;
        } catch (Throwable t) {
            // A reflective or cast failure reports -1, the same as an unreadable inventory.
            return -1;
        }
    }

    /** True for the mod's client to server packets. */
    static boolean blockServerbound(Packet<?> packet) {
        return packet instanceof ServerboundCustomPayloadPacket custom
                && custom.payload().getClass().getName().startsWith(C2S);
    }
}
