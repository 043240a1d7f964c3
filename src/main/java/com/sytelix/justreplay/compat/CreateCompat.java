package com.sytelix.justreplay.compat;

import java.util.Set;

import net.minecraft.class_2596;
import net.minecraft.class_2658;
import net.minecraft.class_2960;

/**
 * Optional support for Create. No Create class is referenced here, so the channel identifiers must be kept
 * in sync with Create manually.
 */
public final class CreateCompat {

    /**
     * Matched by full channel id; if Create renames a channel, its packets stop matching and count
     * as not persistent.
     */
    private static final Set<class_2960> PERSISTENT = Set.of(
        class_2960.method_60655("create", "sync_rail_graph"),
        class_2960.method_60655("create", "sync_edge_group"),
        class_2960.method_60655("create", "add_train"),
        class_2960.method_60655("create", "remove_train"),
        class_2960.method_60655("create", "track_graph_roll_call"));

    private CreateCompat() {}

    /**
     * Whether the packet is one of Create's rail graph, edge group or train syncs.
     */
    public static boolean isPersistent(class_2596<?> packet) {
        // Only clientbound custom payloads can match; any other packet returns false.
        return packet instanceof class_2658 custom
            && PERSISTENT.contains(custom.comp_1646().method_56479().comp_2242());
    }
}
