// Stand-in for the host's SystemToast: a title and message shown for a while, one per id.
package net.minecraft.client.gui.components.toasts;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

public class SystemToast implements Toast {
    private final SystemToastId id;
    private Component title;
    private Component message;
    private long shownAt = -1;
    private boolean changed;
    private Visibility wanted = Visibility.SHOW;

    public SystemToast(SystemToastId id, Component title, Component message) {
        this.id = id;
        this.title = title;
        this.message = message;
    }

    /** Shows a toast, or replaces the text of the one with the same id and shows it again. */
    public static void add(ToastManager manager, SystemToastId id, Component title, Component message) {
        SystemToast shown = manager.getToast(SystemToast.class, id);
        if (shown == null) {
            manager.addToast(new SystemToast(id, title, message));
        } else {
            shown.title = title;
            shown.message = message;
            shown.changed = true;
        }
    }

    public Component getTitle() {
        return title;
    }

    public Component getMessage() {
        return message;
    }

    @Override
    public Object getToken() {
        return id;
    }

    @Override
    public Visibility getWantedVisibility() {
        return wanted;
    }

    @Override
    public void update(ToastManager manager, long fullyVisibleForMs) {
        if (changed || shownAt < 0) {
            shownAt = fullyVisibleForMs;
            changed = false;
        }
        double limit = id.displayTime * manager.getNotificationDisplayTimeMultiplier();
        wanted = fullyVisibleForMs - shownAt < limit ? Visibility.SHOW : Visibility.HIDE;
    }

    /**
     * Draws nothing, and width stays the default 160, where the host's toast draws its text and
     * widens to fit it.
     */
    @Override
    public void extractRenderState(GuiGraphicsExtractor g, Font font, long fullyVisibleForMs) {
    }

    public static class SystemToastId {
        public static final SystemToastId PERIODIC_NOTIFICATION = new SystemToastId(10000L);

        final long displayTime;

        public SystemToastId(long displayTime) {
            this.displayTime = displayTime;
        }
    }
}
