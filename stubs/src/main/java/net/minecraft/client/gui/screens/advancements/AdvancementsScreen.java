// Stand-in for the host's AdvancementsScreen: the player's advancements.
package net.minecraft.client.gui.screens.advancements;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class AdvancementsScreen extends Screen {

    public AdvancementsScreen() {
        super(Component.literal("Advancements"));
    }
}
