// Stand-in for the host's MapItemSavedData: a map's colours, scale and markers, written from the mod's calls.
package net.minecraft.world.level.saveddata.maps;

import java.util.ArrayList;
import java.util.List;

public class MapItemSavedData {
    public byte[] colors = new byte[128 * 128];
    public final byte scale;
    public final boolean locked;
    private final List<MapDecoration> decorations = new ArrayList<>();

    public MapItemSavedData(byte scale, boolean locked) {
        this.scale = scale;
        this.locked = locked;
    }

    public Iterable<MapDecoration> getDecorations() {
        // Always empty here, as nothing fills the list, unlike the game's markers.
        return decorations;
    }

    /** A rectangle of colours, row by row. */
    public record MapPatch(int startX, int startY, int width, int height, byte[] mapColors) {
    }
}
