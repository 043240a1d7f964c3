/*
 * Gives one set of helpers over two packet types, class_2658 and class_2817. The type test decides
 * the direction; the helpers read the identifier and buffer from either type and build new
 * packets. Any other packet gives false or null.
 */
package com.sytelix.justreplay.record;

import io.netty.buffer.Unpooled;

import javax.annotation.Nullable;

import net.minecraft.class_2540;
import net.minecraft.class_2596;
import net.minecraft.class_2658;
import net.minecraft.class_2817;
import net.minecraft.class_2960;

public final class Payloads {
    private Payloads() {}

    public static boolean isClientbound(class_2596<?> packet) {
        return packet instanceof class_2658;
    }

    public static boolean isServerbound(class_2596<?> packet) {
        return packet instanceof class_2817;
    }

    @Nullable
    public static class_2960 idOf(class_2596<?> packet) {
        if (packet instanceof class_2658 p) {
            return p.method_11456();
        }
        if (packet instanceof class_2817 p) {
            return p.method_36169();
        }
        return null;
    }

    @Nullable
    public static class_2540 bytes(class_2596<?> packet) {
        if (packet instanceof class_2658 p) {
            return p.method_11458();
        }
        if (packet instanceof class_2817 p) {
            // Only this branch wraps a copy made by copy(); the other branch returns
            // method_11458's result directly.
            return new class_2540(p.method_36170().copy());
        }
        return null;
    }

    /** Builds a clientbound payload packet. */
    public static class_2658 make(class_2960 id, class_2540 data) {
        // This overload passes data straight to the constructor.
        return new class_2658(id, data);
    }

    public static class_2658 make(class_2960 id, byte[] data) {
        // Unpooled.copiedBuffer copies the array, so later writes to data do not reach the packet.
        return new class_2658(id, new class_2540(Unpooled.copiedBuffer(data)));
    }

    /** Builds a serverbound payload packet. */
    public static class_2817 makeServerbound(class_2960 id, class_2540 data) {
        return new class_2817(id, data);
    }
}
