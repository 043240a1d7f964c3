/*
 * Runs inside a started client and checks that rendering an export at 640x360 moves the window's
 * framebuffer width to 640. The screen width and height, which the mouse and GUI use, stay as they
 * were before the lock; unlock in the finally puts the window back even when an assert fails.
 */
package com.sytelix.justreplay.export;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.platform.Window;
import com.sytelix.justreplay.HostRun;



import org.junit.jupiter.api.Test;

/** An export rendering at another size leaves the screen (mouse and GUI) at the real window's size. */
class ExportScreenSizeTest {

    @Test
    void screenKeepsTheRealWindowSizeWhileAnExportRendersAtAnother() throws Throwable {
        // HostRun runs the static method named "inHost" in the host client, where a real Window
        // exists.
        HostRun.run(ExportScreenSizeTest.class, "inHost");
    }

    static void inHost() throws Exception {
        Window window = HostRun.client().getWindow();
        // Read before locking, so that the asserts compare against the size the window had before
        // the export began.
        int width = window.getScreenWidth();
        int height = window.getScreenHeight();
        ExportRenderSize.lock();
        try {
            assertTrue(ExportRenderSize.apply(640, 360));
            assertEquals(640, window.getWidth());
            assertEquals(width, window.getScreenWidth());
            assertEquals(height, window.getScreenHeight());
        } finally {
            ExportRenderSize.unlock();
        }
    }
}
