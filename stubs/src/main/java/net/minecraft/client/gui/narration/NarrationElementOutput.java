// Stand-in for the host's NarrationElementOutput: where a widget puts the text the narrator reads.
package net.minecraft.client.gui.narration;

import net.minecraft.network.chat.Component;

public interface NarrationElementOutput {

    /**
     * Takes no element type, unlike the game's add(NarratedElementType, Component).
     */
    void add(Component text);
}
