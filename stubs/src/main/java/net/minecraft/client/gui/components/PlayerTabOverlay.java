// Stand-in for the host's PlayerTabOverlay: the tab list's header and footer.
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

public class PlayerTabOverlay {
    private Component header;
    private Component footer;

    public void setHeader(Component header) {
        this.header = header;
    }

    public void setFooter(Component footer) {
        this.footer = footer;
    }

    public void reset() {
        header = null;
        footer = null;
    }
}
