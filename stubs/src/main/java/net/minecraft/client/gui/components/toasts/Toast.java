// Stand-in for the host's Toast: a notification the ToastManager shows until it asks to hide.
package net.minecraft.client.gui.components.toasts;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;

public interface Toast {
    Object NO_TOKEN = new Object();

    Visibility getWantedVisibility();

    /** Called each frame with the time since the toast became fully visible. */
    void update(ToastManager manager, long fullyVisibleForMs);

    void extractRenderState(GuiGraphicsExtractor g, Font font, long fullyVisibleForMs);

    /** Toasts of one class with the same token are the same toast. */
    default Object getToken() {
        return NO_TOKEN;
    }

    default int width() {
        return 160;
    }

    default int height() {
        return 32;
    }

    enum Visibility {
        SHOW,
        HIDE
    }
}
