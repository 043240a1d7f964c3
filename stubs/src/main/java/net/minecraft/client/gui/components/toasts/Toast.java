// Stand-in for the host's Toast: a plain placeholder written from the mod's calls.
package net.minecraft.client.gui.components.toasts;

public interface Toast {
}
