/*
 * Replaces ScalePacket.write for a packet that carries only synced tags. It writes the entity id
 * and the tag count, then for each entry the key and the values read from the scale, previous,
 * initial, target, ticks and total_ticks tags, the modifier list, persistent and easing. It then
 * cancels the original write, and any other packet falls through to the original.
 */
package com.sytelix.justreplay.mixin.compat;

import java.util.Collection;
import java.util.Map;

import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2540;
import net.minecraft.class_2960;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Writes a received Pehkui scale packet back out: when {@code scales} is empty but
 * {@code syncedScales} holds data, the synced tags are written in Pehkui's wire format instead.
 * persistent is written as a byte: 1 or 0 when present, -1 when absent.
 */
@Pseudo
@Mixin(targets = "virtuoel.pehkui.network.ScalePacket", remap = false)
public abstract class PehkuiPacketWriteMixin {

    @Shadow @Final public int entityId;
    @Shadow @Final public Collection<?> scales;
    @Shadow @Final public Map<class_2960, class_2487> syncedScales;

    @Inject(method = "write", at = @At("HEAD"), cancellable = true, require = 0, remap = false)
    private void justreplay$writeReceived(class_2540 buf, CallbackInfo ci) {
        // A packet with its own scales, or with nothing synced, keeps the original write.
        if (!this.scales.isEmpty() || this.syncedScales.isEmpty()) {
            return;
        }
        // The write order must match what the reading side decodes; moving any field shifts
        // everything after it.
        buf.method_10804(this.entityId);
        buf.method_53002(this.syncedScales.size());
        for (Map.Entry<class_2960, class_2487> entry : this.syncedScales.entrySet()) {
            class_2487 tag = entry.getValue();
            buf.method_10812(entry.getKey());
            buf.method_52941(tag.method_10583("scale"));
            buf.method_52941(tag.method_10583("previous"));
            buf.method_52941(tag.method_10583("initial"));
            buf.method_52941(tag.method_10583("target"));
            buf.method_53002(tag.method_10550("ticks"));
            buf.method_53002(tag.method_10550("total_ticks"));
            // The list is read with element type 8; its size goes first so the reader knows how
            // many entries follow.
            class_2499 modifiers = tag.method_10554("baseValueModifiers", 8);
            buf.method_53002(modifiers.size());
            for (int i = 0; i < modifiers.size(); i++) {
                buf.method_10814(modifiers.method_10608(i));
            }
            // Three states fit in one byte: persistent true gives 1, false gives 0, and a missing
            // key gives -1.
            buf.method_52997(tag.method_10545("persistent") ? (tag.method_10577("persistent") ? 1 : 0) : -1);
            boolean easing = tag.method_10545("easing");
            // The presence flag tells the reader whether an easing value follows.
            buf.method_52964(easing);
            if (easing) {
                buf.method_10814(tag.method_10558("easing"));
            }
        }
        // Cancelling stops the original body from writing a second payload after this one.
        ci.cancel();
    }
}
