// Stand-in for the host's CommonComponents: the shared button texts the mod uses.
package net.minecraft.network.chat;

public class CommonComponents {
    public static final Component GUI_BACK = Component.translatable("gui.back");
    public static final Component GUI_CANCEL = Component.translatable("gui.cancel");
    public static final Component GUI_DONE = Component.translatable("gui.done");
}
