/*
 * Tests that ExportRenderSize resizes the main render target only while its lock is held, and
 * restores the last window size on unlock. Also tests that ExportAudio adds up rendered sound,
 * limits peaks to full scale and writes a WAV whose length follows the frame count.
 */
package com.sytelix.justreplay.export;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.Window;
import com.sytelix.justreplay.editor.audio.AudioDecoder;
import com.sytelix.justreplay.editor.audio.AudioPcm;

import java.io.IOException;
import java.nio.file.Path;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.User;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ExportOutputTest {

    @Test
    void renderSizeIsLockedForTheExportAndRestoredAfter(@TempDir Path dir) {
        // The window and render target start at 1920 by 1080 so the checks below can tell the
        // window size apart from the export size.
        Minecraft mc = new Minecraft(dir.toFile(), new User("Dev", UUID.randomUUID()));
        Window window = mc.getWindow();
        window.setWidth(1920);
        window.setHeight(1080);
        mc.getMainRenderTarget().resize(1920, 1080);
        assertFalse(ExportRenderSize.apply(1280, 720), "only an export holding the lock resizes");

        ExportRenderSize.lock();
        try {
            assertFalse(ExportRenderSize.apply(20000, 1080), "larger than the device allows");
            assertTrue(ExportRenderSize.apply(3840, 2160));
            RenderTarget target = mc.getMainRenderTarget();
            assertEquals(3840, target.width);
            assertEquals(1920, ExportRenderSize.screenWidth(3840), "the screen still reports the window");
            assertTrue(ExportRenderSize.onWindowResize(1280, 720), "a resize during the export is swallowed");
        } finally {
            ExportRenderSize.unlock();
        }
        // The size passed to the swallowed resize, 1280 by 720, is applied to the window and
        // render target once the lock is released.
        assertEquals(1280, window.getWidth(), "the last real size comes back");
        assertEquals(720, mc.getMainRenderTarget().height);
        // Without the lock the given height passes through unchanged.
        assertEquals(2160, ExportRenderSize.screenHeight(2160));
    }

    @Test
    void renderedSoundIsSummedAndWrittenAsALimitedWav(@TempDir Path dir) throws IOException {
        ExportAudio audio = new ExportAudio(60);
        assertTrue(audio.isEmpty());
        audio.addRendered(0, new float[] {0.5f, 0.5f}, new float[] {0.25f, 0f}, 2);
        audio.addRendered(1, new float[] {2f}, new float[] {0f}, 1);
        assertFalse(audio.isEmpty());

        Path wav = dir.resolve("audio.wav");
        audio.writeWav(wav, 3);
        AudioPcm pcm = AudioDecoder.decode(wav);
        // At 48000 samples a second, three frames at 60 fps give 3 × 48000 / 60 = 2400 samples, so
        // most of the file is silence.
        assertEquals(3 * 48000 / 60, pcm.frames, "three frames at 60 fps");
        assertEquals(0.5, pcm.left[0], 1e-4, "below full scale the limiter leaves the sound as it is");
        assertEquals(0.25, pcm.right[0], 1e-4);
        assertEquals(1, pcm.left[1], 1e-4, "overlapping calls add up, the limiter holds it at 1");
        // Nothing was added past the second sample, so sample 2 stays silent.
        assertEquals(0, pcm.left[2]);
    }
}
