// Stand-in for the host's AdvancementsScreen: a plain placeholder written from the mod's calls.
package net.minecraft.client.gui.screens.advancements;

public class AdvancementsScreen {
}
