package com.sytelix.justreplay.gui.ui;

import net.minecraft.network.chat.Component;

/**
 * A widget that advertises a tooltip.
 */
public interface Tipped {
    /**
     * The result may be null when no tip was set.
     */
    Component tooltip();
}
