// Stand-in for the host's ToastManager: keeps the shown toasts, updates them and drops those that ask to hide.
package net.minecraft.client.gui.components.toasts;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.util.Util;

public class ToastManager {
    /** Shown toasts and the time each was added. */
    private final Map<Toast, Long> toasts = new LinkedHashMap<>();
    /**
     * Fixed at 1; the host reads it from the options.
     */
    private double notificationDisplayTimeMultiplier = 1.0;

    /**
     * All toasts show at once, with none of the host's queue or slot limit.
     */
    public void addToast(Toast toast) {
        toasts.put(toast, Util.getMillis());
    }

    public <T extends Toast> T getToast(Class<? extends T> type, Object token) {
        for (Toast toast : toasts.keySet()) {
            if (type.isAssignableFrom(toast.getClass()) && toast.getToken().equals(token)) return type.cast(toast);
        }
        return null;
    }

    public double getNotificationDisplayTimeMultiplier() {
        return notificationDisplayTimeMultiplier;
    }

    public List<Toast> toasts() {
        return new ArrayList<>(toasts.keySet());
    }

    /** One frame: every toast is updated, then those wanting to hide are dropped. */
    public void update() {
        long now = Util.getMillis();
        toasts.forEach((toast, since) -> toast.update(this, now - since));
        toasts.keySet().removeIf(toast -> toast.getWantedVisibility() == Toast.Visibility.HIDE);
    }

    public void extractRenderState(GuiGraphicsExtractor g) {
        long now = Util.getMillis();
        toasts.forEach((toast, since) -> toast.extractRenderState(g, Minecraft.getInstance().font, now - since));
    }
}
