// Stand-in for the host's ToastManager: a plain placeholder written from the mod's calls.
package net.minecraft.client.gui.components.toasts;

public class ToastManager {
}
