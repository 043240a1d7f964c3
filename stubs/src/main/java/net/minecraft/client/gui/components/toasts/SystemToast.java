// Stand-in for the host's SystemToast: a plain placeholder written from the mod's calls.
package net.minecraft.client.gui.components.toasts;

public class SystemToast {
}
