package com.sytelix.justreplay.fabric;

import com.mojang.blaze3d.platform.InputConstants;
import com.sytelix.justreplay.fabric.mixin.KeyMappingClickAccessor;
import com.sytelix.justreplay.mixin.KeyMappingAccessor;
import com.sytelix.justreplay.replay.ReplaySession;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;

/**
 * The replay control keys for the Fabric loader: key mappings that only act while a replay
 * runs and no screen is open. Presses are counted in the mapping's click counter, holds set
 * its down state.
 */
public final class FabricReplayKeys {
    /** Every replay key mapping created here. */
    private static final List<KeyMapping> KEYS = new ArrayList<>();

    private FabricReplayKeys() {
    }

    /**
     * A replay key: it reads as "not held" outside the running replay.
     */
    static KeyMapping create(String name, InputConstants.Type type, int key, KeyMapping.Category category) {
        KeyMapping mapping = new KeyMapping(name, type, key, category) {
            @Override
            public boolean isDown() {
                // A held key reads as released as soon as the replay stops or a screen opens,
                // without clearing the stored down state.
                return super.isDown() && active();
            }
        };
        KEYS.add(mapping);
        return mapping;
    }

    /** Only while a replay is running and no screen owns the inputs. */
    private static boolean active() {
        return ReplaySession.isRunning() && Minecraft.getInstance().screen == null;
    }

    /** Whether the mapping is bound to the key. */
    private static boolean bound(KeyMapping mapping, InputConstants.Key key) {
        // UNKNOWN is excluded so that an unbound mapping never matches.
        return key != InputConstants.UNKNOWN && ((KeyMappingAccessor) mapping).justreplay$getKey().equals(key);
    }

    /**
     * Removes the replay keys from every mapping list of the given key map.
     */
    public static void hide(Map<InputConstants.Key, List<KeyMapping>> map) {
        for (List<KeyMapping> mappings : map.values()) {
            // Only the mappings created by create() are removed; every other mapping stays in the
            // lists.
            mappings.removeAll(KEYS);
        }
    }

    /** A key press: the click counters of the bound replay keys advance, but only in a replay. */
    public static void click(InputConstants.Key key) {
        if (!active()) {
            return;
        }
        for (KeyMapping mapping : KEYS) {
            if (bound(mapping, key)) {
                KeyMappingClickAccessor counter = (KeyMappingClickAccessor) mapping;
                // Each press adds one click to every replay key bound to this key.
                counter.justreplay$setClickCount(counter.justreplay$getClickCount() + 1);
            }
        }
    }

    /** A key hold state: the press is gated to a running replay, the release always lands. */
    public static void set(InputConstants.Key key, boolean down) {
        // Releases are never gated. A key let go after the replay stops or a screen opens would
        // otherwise stay down.
        if (down && !active()) {
            return;
        }
        for (KeyMapping mapping : KEYS) {
            if (bound(mapping, key)) {
                mapping.setDown(down);
            }
        }
    }
}
