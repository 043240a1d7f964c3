package com.sytelix.justreplay.export;

import net.minecraft.network.chat.Component;

/// The resolution exports are rendered at.
///
/// Every target but [#WINDOW] has a fixed size in pixels.
public enum ExportResolution {
    /// Use whatever resolution the game currently runs at.
    WINDOW(0, 0),
    /**
     * Every fixed size is 16:9, for example 1280 / 720 = 16 / 9.
     */
    HD_720(1280, 720),
    FULL_HD_1080(1920, 1080),
    QHD_1440(2560, 1440),
    UHD_2160(3840, 2160);

    private final int width;
    private final int height;

    ExportResolution(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public boolean isWindow() {
        return this == WINDOW;
    }

    /// The width in pixels, 0 for [#WINDOW].
    public int width() {
        return this.width;
    }

    /// The height in pixels, 0 for [#WINDOW].
    public int height() {
        return this.height;
    }

    /// The name to show in the GUI.
    public Component getTranslatedName() {
        if (this.isWindow()) {
            return Component.translatable("justreplay.export.resolution.window");
        }

        // Fixed sizes are not translated. They read as, for example, "1920 x 1080".
        return Component.literal(this.width + " x " + this.height);
    }
}
