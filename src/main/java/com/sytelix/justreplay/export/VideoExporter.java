package com.sytelix.justreplay.export;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.CommandEncoder;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.GpuTexture;
import com.sytelix.justreplay.JustReplay;
import com.sytelix.justreplay.compat.ReplayCompat;
import com.sytelix.justreplay.config.JRConfig;
import com.sytelix.justreplay.format.ReplayStorage;
import com.sytelix.justreplay.replay.Playback;
import com.sytelix.justreplay.replay.ReplaySession;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.toasts.SystemToast;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundSource;

/**
 * Renders a tick range frame by frame and pipes it into FFmpeg.
 *
 * <p>While an export runs, the replay advances on a fixed step keyed by the frame number, so
 * {@code R} captured frames always cover {@code R * 20 / fps} ticks of the range. Before the
 * capture starts, the replay is seeked a little before the range, pre-rolled tick by tick up
 * to its start and held until the chunks are built.
 *
 * <p>Each captured frame is copied from the render target into a staging buffer; once the
 * GPU delivers it, the rows are flipped, the pixels forced opaque and the frame queued for
 * a writer thread that feeds FFmpeg's stdin. Sounds are recorded through {@link ExportAudio}
 * and muxed in after the video is done. Finishing hands the wait for the writer and FFmpeg
 * to a helper thread, so the game does not freeze. Exports can also be written as a folder
 * of numbered PNGs.
 */
public final class VideoExporter {
    /**
     * Compared by identity in pump, so only this instance ends the writer; it is never written to
     * FFmpeg.
     */
    private static final byte[] END = new byte[0];

    /** GPU readbacks kept in flight; without a bound a slow encoder can queue several GiB of staging buffers. */
    private static final int MAX_PENDING_READBACKS = 4;

    /** Age of the newest readback activity after which the GPU is taken to have hung. */
    private static final long READBACK_TIMEOUT_NANOS = TimeUnit.SECONDS.toNanos(30);

    /**
     * The one running export. It is set at the end of start and cleared first thing in finish, so
     * at most one export exists at a time.
     */
    private static VideoExporter current;

    private enum Phase { PRE_ROLL, SETTLE, CAPTURE }

    public record Settings(int fps, int crf, ExportResolution resolution, int width, int height, boolean pngSequence) {
        public static Settings fromConfig() {
            return new Settings(JRConfig.EXPORT_FPS.get(), JRConfig.EXPORT_CRF.get(), JRConfig.EXPORT_RESOLUTION.get(), 0, 0, false);
        }
    }

    /** A frame's share of simulation work; the replay idles when {@link #ticks} is 0. */
    public record TimerStep(int ticks, float deltaTicks, float partialTick) {
        private static final TimerStep HOLD = new TimerStep(0, 0f, 0f);
        private static final TimerStep ONE_TICK = new TimerStep(1, 1f, 0f);
    }

    /** Ticks the replay is seeked back before the range, to be replayed before capturing. */
    private static final int PRE_ROLL_TICKS = 20;

    /** Bound on the pre-roll frames, in case the cursor never reaches the capture tick. */
    private static final int MAX_PRE_ROLL_FRAMES = 600;

    /** Consecutive fully-built frames required before capture. */
    private static final int READY_FRAMES = 5;

    /** Bound on the settle phase after the warm-up frames, in case a chunk keeps rebuilding forever. */
    private static final int MAX_SETTLE_FRAMES = 1_200;

    private final ReplaySession session;
    private final int startTick;
    private final int endTick;
    private final int fps;
    private final Path output;
    private final Process process;
    private final OutputStream stdin;
    /** Frames waiting for the writer; small enough that a stalled FFmpeg back-pressures instead of buffering gigabytes. */
    private final BlockingQueue<byte[]> queue = new ArrayBlockingQueue<>(6);
    private final Thread writerThread;
    private final int width;
    private final int height;
    private final boolean previousHideGui;
    private final boolean previousPauseOnLostFocus;
    private final int warmupFrames;
    /** The tick whose state the warm-up must reach before capture: one past the start tick. */
    private final int captureCursor;

    private Phase phase = Phase.PRE_ROLL;
    private int warmedFrames;
    private int preRollFrames;
    private int settleFrames;
    private int readyStreak;
    /** Ticks handed out to the capture so far. */
    private long ticksIssued;
    /** Set by the timer query, cleared after the frame that spent those ticks. */
    private boolean timerPrepared;
    private int frames;
    private final ExportAudio audio;
    private final boolean pngSequence;
    private final CompletableFuture<Boolean> completion = new CompletableFuture<>();

    /**
     * When non-null this is a single still, not a video: the only frame of the PNG sequence
     * is moved to this path and the frame folder removed. See {@link #saveStill}.
     */
    private Path still;

    /**
     * Read and written by the render, writer and finisher threads.
     */
    private volatile boolean failed;
    private volatile boolean cancelled;
    private boolean finished;
    private boolean draining;
    /** Readbacks copied on the GPU but not yet delivered. */
    private int pendingReadbacks;
    /** System.nanoTime() of the latest readback submitted or delivered, for the watchdog. */
    private long lastReadbackNanos;
    /** Consumed buffers waiting for reuse so a frame does not need a new allocation. */
    private final ArrayDeque<GpuBuffer> freeReadbackBuffers = new ArrayDeque<>();

    private int previousCursor;
    private int previousSpeedIndex;

    private enum Outcome { DONE, DONE_WITHOUT_SOUND, FAILED }

    private VideoExporter(ReplaySession session, int startTick, int endTick, int fps, Path output, boolean pngSequence,
                          Process process, int width, int height, boolean previousHideGui, boolean previousPauseOnLostFocus) {
        this.session = session;
        this.startTick = startTick;
        this.endTick = endTick;
        this.fps = fps;
        this.output = output;
        this.pngSequence = pngSequence;
        this.process = process;
        this.stdin = process.getOutputStream();
        this.width = width;
        this.height = height;
        this.warmupFrames = JRConfig.EXPORT_WARMUP_FRAMES.get();
        // Pre-roll runs until the cursor reaches this tick, so the first captured frame shows the
        // state after startTick. For example, startTick 100 gives 101.
        this.captureCursor = startTick + 1;
        this.previousHideGui = previousHideGui;
        this.previousPauseOnLostFocus = previousPauseOnLostFocus;
        this.audio = new ExportAudio(fps);
        // Daemon, so a writer blocked on FFmpeg's stdin cannot keep the JVM alive.
        this.writerThread = new Thread(this::pump, "JustReplay export");
        this.writerThread.setDaemon(true);
    }

    public static boolean isActive() {
        return current != null;
    }

    public static VideoExporter current() {
        return current;
    }

    /** Whether an export is running, which replaces the real-time pacing of the render loop. */
    public static boolean isFixedStep() {
        return current != null;
    }

    /**
     * How much simulation this frame buys, in exact ticks plus the partial tick the frame is
     * rendered at. Keyed by the frame that will render them, so after {@code frames} frames the
     * simulation has covered {@code frames * 20 / fps} ticks in total, regardless of what the
     * timer's current speed or partial tick say.
     */
    public static TimerStep nextTimerStep() {
        VideoExporter e = current;
        return e == null ? null : e.timerStep();
    }

    public int startTick() {
        return startTick;
    }

    public int endTick() {
        return endTick;
    }

    public float progress() {
        // Frames the capture produces: range * fps / 20, plus one for the closing frame. For
        // example, 40 ticks at 60 fps gives 40 * 60 / 20 + 1 = 121.
        long total = ((long) (endTick - startTick) * fps / 20) + 1;
        return Math.min(1f, (float) frames / Math.max(1, total));
    }

    public Path output() {
        return output;
    }

    public int frames() {
        return frames;
    }

    /** Completes with whether the export succeeded. */
    public CompletableFuture<Boolean> completion() {
        return completion;
    }

    public static Component start(ReplaySession session, int startTick, int endTick, String fileName) {
        return start(session, startTick, endTick, fileName, Settings.fromConfig());
    }

    /**
     * Renders one tick as a PNG instead of a video: a one-tick PNG sequence export whose
     * only frame is kept as the still. Returns null on success, or an error component.
     */
    public static Component saveStill(ReplaySession session, int tick, String fileName, Settings settings) {
        int duration = session.playback().duration();
        // Clamped into the recording. A duration of 0 still yields tick 0.
        int at = Math.max(0, Math.min(tick, duration - 1));
        // For example, "my clip.mp4" becomes "my_clip".
        String safeName = fileName.replaceAll("[^A-Za-z0-9._-]", "_");
        if (safeName.endsWith(".mp4")) safeName = safeName.substring(0, safeName.length() - 4);
        if (safeName.isBlank()) safeName = "export";

        // Find a free name for the still.
        String base = safeName + "_still_" + at;
        Path target = ReplayStorage.exportRoot().resolve(base + ".png");
        int n = 2;
        while (Files.exists(target)) target = ReplayStorage.exportRoot().resolve(base + "_" + n++ + ".png");

        // A one-frame PNG sequence, kept as a file instead of a folder.
        Settings png = new Settings(settings.fps(), settings.crf(), settings.resolution(), settings.width(), settings.height(), true);
        // A one-tick range. Capture stops once (frames - 1) * 20 >= fps, so at 60 fps four frames
        // are written. keepStill keeps only frame_00000 and deletes the rest with the folder.
        Component error = start(session, at, at + 1, base + "_frames", png);
        // current is the exporter start has just installed, because start returned no error.
        if (error == null && current != null) current.still = target;
        return error;
    }

    /** Returns null on success, or an error component. */
    public static Component start(ReplaySession session, int startTick, int endTick, String fileName, Settings settings) {
        if (current != null) {
            return Component.translatable("justreplay.export.error.running");
        }
        if (endTick <= startTick) {
            return Component.translatable("justreplay.export.error.range");
        }
        Minecraft mc = Minecraft.getInstance();
        RenderTarget target = mc.getMainRenderTarget();
        int windowWidth = target.width;
        int windowHeight = target.height;
        int fps = settings.fps();
        boolean png = settings.pngSequence();

        String safeName = fileName.replaceAll("[^A-Za-z0-9._-]", "_");
        if (safeName.endsWith(".mp4")) safeName = safeName.substring(0, safeName.length() - 4);
        if (safeName.isBlank()) safeName = "export";
        String extension = png ? "" : ".mp4";
        // For a PNG sequence the output path is a folder, created below, that holds the frames.
        Path output = ReplayStorage.exportRoot().resolve(safeName + extension);
        int n = 2;
        while (Files.exists(output)) {
            output = ReplayStorage.exportRoot().resolve(safeName + "_" + n++ + extension);
        }
        if (png) {
            try {
                Files.createDirectories(output);
            } catch (IOException ex) {
                JustReplay.LOGGER.error("Cannot create the folder {}", output, ex);
                return Component.literal("Cannot create " + output);
            }
        }

        // A custom size wins over the preset; the window preset uses the current window size.
        boolean custom = settings.width() > 0 && settings.height() > 0;
        boolean window = !custom && settings.resolution().isWindow();
        // A custom size needs both dimensions above 0; a single 0 falls back to the preset.
        int outWidth = window ? windowWidth : custom ? settings.width() : settings.resolution().width();
        int outHeight = window ? windowHeight : custom ? settings.height() : settings.resolution().height();
        // Rendering at the exact output size skips any scaling filter; otherwise the window
        // size is rendered and FFmpeg scales it.
        boolean trueSize = window || ExportRenderSize.fits(outWidth, outHeight);
        int renderWidth = trueSize ? outWidth : windowWidth;
        int renderHeight = trueSize ? outHeight : windowHeight;
        int crf = settings.crf();

        Process process;
        try {
            // A scale width of 0 tells launch to add no scale filter, because the frames already
            // have the output size.
            process = launch(output, png, fps, crf, renderWidth, renderHeight, trueSize ? 0 : outWidth, outHeight);
        } catch (IOException ex) {
            JustReplay.LOGGER.error("Cannot start ffmpeg", ex);
            deleteOutput(output, png, false);
            return Component.translatable("justreplay.export.error.ffmpeg", JRConfig.FFMPEG_PATH.get());
        }

        // Locked before resizing. Every path from here that leaves without an exporter unlocks it,
        // and otherwise finish does.
        ExportRenderSize.lock();
        if (!ExportRenderSize.apply(renderWidth, renderHeight)) {
            JustReplay.LOGGER.warn("Cannot render at {}x{}, rendering at window size and scaling with FFmpeg instead",
                    renderWidth, renderHeight);
            // Replace the FFmpeg process with one that takes the window size and scales it.
            process.destroyForcibly();
            try {
                process.waitFor(5, TimeUnit.SECONDS);
            } catch (InterruptedException ie) {
                Thread.currentThread().interrupt();
            }
            // Reread after the failed apply, because the target size may no longer match the
            // window size read above.
            RenderTarget fallback = mc.getMainRenderTarget();
            renderWidth = fallback.width;
            renderHeight = fallback.height;
            try {
                process = launch(output, png, fps, crf, renderWidth, renderHeight, outWidth, outHeight);
            } catch (IOException ex) {
                JustReplay.LOGGER.error("Cannot start ffmpeg", ex);
                ExportRenderSize.unlock();
                deleteOutput(output, png, false);
                return Component.translatable("justreplay.export.error.ffmpeg", JRConfig.FFMPEG_PATH.get());
            }
        }

        boolean previousHideGui = mc.options.hideGui;
        boolean previousPauseOnLostFocus = mc.options.pauseOnLostFocus;
        // Silences sounds playing before the export. While current is set, onSound diverts every
        // new sound into the recorded track.
        mc.getSoundManager().stop();
        mc.options.hideGui = true;
        // Keeps the client from pausing when the window loses focus during a long export.
        mc.options.pauseOnLostFocus = false;
        mc.setScreen(null);

        VideoExporter exporter = new VideoExporter(session, startTick, endTick, fps, output, png, process, renderWidth, renderHeight,
                previousHideGui, previousPauseOnLostFocus);

        Playback playback = session.playback();
        // Saved before the speed reset and seek below, so restorePlayback can undo them.
        exporter.previousCursor = playback.cursor();
        exporter.previousSpeedIndex = playback.speedIndex();

        // Set before the writer starts and before the seek, so nextTimerStep and onSound already
        // see the export.
        current = exporter;
        ReplayCompat.onExportStart();
        exporter.writerThread.start();
        // The fixed step assumes normal speed and a running replay.
        playback.resetSpeed();
        playback.setPaused(false);
        // Start a little before the range so the pre-roll can replay up to it.
        playback.seek(Math.max(0, startTick + 1 - PRE_ROLL_TICKS));

        JustReplay.LOGGER.info("Exporting ticks {}..{} at {} fps, rendered at {}x{}, output {}x{}{} to {}",
                startTick, endTick, fps, renderWidth, renderHeight, outWidth, outHeight,
                renderWidth == outWidth && renderHeight == outHeight ? "" : " (scaled by FFmpeg)", output);
        return null;
    }

    private static Process launch(Path output, boolean png, int fps, int crf, int renderWidth, int renderHeight,
                                  int scaleWidth, int scaleHeight) throws IOException {
        // Scaling up until both sides cover the target, then cropping, fills the frame without
        // bars and keeps the aspect ratio.
        String scale = "scale=" + scaleWidth + ":" + scaleHeight
                + ":force_original_aspect_ratio=increase:flags=lanczos"
                + ",crop=" + scaleWidth + ":" + scaleHeight;
        // Reads raw RGBA from stdin. Each frame must be exactly renderWidth * renderHeight * 4
        // bytes, which flipOpaque produces.
        List<String> command = new ArrayList<>(List.of(
                JRConfig.FFMPEG_PATH.get(), "-y",
                "-f", "rawvideo", "-pix_fmt", "rgba", "-s", renderWidth + "x" + renderHeight, "-r", Integer.toString(fps),
                "-i", "-"
        ));
        if (png) {
            // FFmpeg numbers the frames from the file name pattern.
            command.addAll(List.of(
                    "-vf", (scaleWidth > 0 ? scale + "," : "") + "format=rgb24",
                    "-c:v", "png", "-start_number", "0",
                    output.resolve("frame_%05d.png").toString()
            ));
        } else {
            // Even dimensions for yuv420p, converted to BT.709 limited range.
            String size = scaleWidth > 0 ? scale : "crop=trunc(iw/2)*2:trunc(ih/2)*2";
            String filter = size + ",scale=iw:ih:flags=lanczos:out_color_matrix=bt709:out_range=tv,format=yuv420p";
            command.addAll(List.of(
                    "-vf", filter,
                    "-c:v", "libx264", "-preset", "medium", "-crf", Integer.toString(crf), "-pix_fmt", "yuv420p",
                    // Tag the stream as BT.709 so players do not have to guess.
                    "-colorspace", "bt709", "-color_primaries", "bt709", "-color_trc", "bt709", "-color_range", "tv",
                    "-movflags", "+faststart",
                    output.toString()
            ));
        }
        // stdout and stderr both go to a log file beside the output, so nothing has to drain
        // FFmpeg's pipes while it runs.
        return new ProcessBuilder(command)
                .redirectErrorStream(true)
                .redirectOutput(output.resolveSibling(output.getFileName() + ".log").toFile())
                .start();
    }

    /**
     * The step for the next frame: {@link TimerStep#ONE_TICK} per frame while pre-rolling up to
     * the capture tick, {@link TimerStep#HOLD} while settling or draining, and while capturing
     * the ticks that bring the simulation to {@code frames * 20 / fps}.
     */
    private TimerStep timerStep() {
        // Cleared on every query and set again only when a capture step is handed out, so frame
        // can tell whether this render paid for its ticks.
        timerPrepared = false;
        if (draining) {
            return TimerStep.HOLD;
        }
        Playback playback = session.playback();
        switch (phase) {
            case PRE_ROLL -> {
                // The cursor stops moving once it reaches the last recorded tick; letting the
                // loop spin forever on it would hang the export instead of closing it.
                if (playback.cursor() < captureCursor
                        && playback.cursor() < playback.duration()
                        && !playback.isPaused()
                        && preRollFrames < MAX_PRE_ROLL_FRAMES) {
                    return TimerStep.ONE_TICK;
                }
                // Pre-roll also ends if the replay is paused, reaches its end or runs past the
                // frame bound. Any mismatch with captureCursor is only logged in warmUp.
                phase = Phase.SETTLE;
                return TimerStep.HOLD;
            }
            case SETTLE -> {
                return TimerStep.HOLD;
            }
            default -> {
                // Worked example at 60 fps: frames 3 gives 60/60 = 1 tick with partial 0, and
                // frames 4 gives 80/60 = 1 with partial 20/60. Only the difference to ticksIssued
                // is handed out.
                long video = frames * 20L;
                long target = video / fps;
                int ticks = (int) Math.max(0L, target - ticksIssued);
                // Never moves back. If a frame is skipped, the next query has the same frames
                // count and buys 0 ticks, so the skipped frame is redrawn at the same moment.
                ticksIssued = Math.max(ticksIssued, target);
                timerPrepared = true;
                return new TimerStep(ticks, 20f / fps, (float) (video % fps) / fps);
            }
        }
    }

    /** Called once a frame has been rendered. */
    public static void onFrameRendered(float partialTick) {
        VideoExporter e = current;
        if (e != null) e.frame(partialTick);
    }

    private void frame(float partialTick) {
        Minecraft mc = Minecraft.getInstance();
        // The session was closed or replaced, or the writer or a readback failed.
        if (failed || ReplaySession.current() != session) {
            finish(false);
            return;
        }
        // A readback that never returns would leave the export stuck forever.
        if (pendingReadbacks > 0 && System.nanoTime() - lastReadbackNanos > READBACK_TIMEOUT_NANOS) {
            JustReplay.LOGGER.error("The GPU did not deliver {} frames in time, stopping the export", pendingReadbacks);
            finish(false);
            return;
        }
        if (draining) {
            // Success waits for every readback, so all captured frames reach the queue before END.
            if (pendingReadbacks == 0) finish(true);
            return;
        }
        if (phase != Phase.CAPTURE) {
            warmUp(mc);
            return;
        }
        // Anything drawn over the viewport would end up in the file, so such frames are skipped.
        if (!timerPrepared || mc.screen != null || mc.getOverlay() != null) {
            return;
        }
        timerPrepared = false;

        RenderTarget target = mc.getMainRenderTarget();
        if (target.width != width || target.height != height) {
            // FFmpeg was started for a fixed frame size.
            JustReplay.LOGGER.warn("Render size changed during export ({}x{} instead of {}x{}), stopping",
                    target.width, target.height, width, height);
            finish(false);
            return;
        }
        // Wait for the GPU instead of holding more frames in flight.
        if (pendingReadbacks >= MAX_PENDING_READBACKS) {
            return;
        }
        if (!requestReadback(target)) {
            finish(false);
            return;
        }
        frames++;

        Camera camera = mc.gameRenderer.getMainCamera();
        audio.onFrame(camera.position().x, camera.position().y, camera.position().z, camera.yRot());

        // frames - 1 is the index of the frame just requested.
        ReplayCompat.onExportFrame(audio, frames - 1, fps,
                camera.position().x, camera.position().y, camera.position().z, camera.yRot(),
                partialTick);

        Playback playback = session.playback();
        // Ends on the frame whose time reaches the range end. For example, 40 ticks at 60 fps ends
        // at frame index 120, the 121st frame that progress counts.
        boolean reachedEnd = (long) (frames - 1) * 20 >= (long) (endTick - startTick) * fps;
        // The replay pauses itself at its last tick, so a range that runs past the recording still
        // ends.
        if (reachedEnd || (playback.isPaused() && playback.cursor() >= playback.duration())) {
            draining = true;
        }
    }

    /**
     * Copies the color target into a staging buffer; {@link #onReadback} receives it once
     * the GPU has finished the copy.
     */
    private boolean requestReadback(RenderTarget target) {
        GpuTexture color = target.getColorTexture();
        // flipOpaque assumes 4 bytes per pixel, matching FFmpeg's rgba input.
        if (color == null || color.getFormat().pixelSize() != 4) {
            JustReplay.LOGGER.error("Cannot capture a frame from the render target: {}",
                    color == null ? "no color texture" : color.getFormat());
            return false;
        }
        int rowBytes = width * 4;
        GpuBuffer staging = freeReadbackBuffers.poll();
        if (staging == null) {
            // Usage 9: copy destination, readable by mapping.
            staging = RenderSystem.getDevice().createBuffer(() -> "Just Replay export frame",
                    9, (long) rowBytes * height);
        }
        CommandEncoder encoder = RenderSystem.getDevice().createCommandEncoder();
        // staging is reassigned above, so the lambda needs this unchanging copy.
        GpuBuffer buffer = staging;
        // Counted before the copy is submitted, so the decrement in onReadback always has a
        // matching increment.
        pendingReadbacks++;
        lastReadbackNanos = System.nanoTime();
        encoder.copyTextureToBuffer(color, staging, 0, () -> onReadback(encoder, buffer), 0);
        return true;
    }

    /** Runs once the GPU has finished the copy: hands the frame to the writer. */
    private void onReadback(CommandEncoder encoder, GpuBuffer staging) {
        pendingReadbacks--;
        lastReadbackNanos = System.nanoTime();
        try {
            if (!finished && !failed) {
                byte[] frame;
                // Mapped for reading only.
                try (GpuBuffer.MappedView view = encoder.mapBuffer(staging, true, false)) {
                    frame = flipOpaque(view.data());
                }
                // Keep offering while FFmpeg is alive; give up once it has died or the export failed.
                while (!queue.offer(frame, 100, TimeUnit.MILLISECONDS)) {
                    if (failed || !process.isAlive()) {
                        failed = true;
                        break;
                    }
                }
            }
        } catch (InterruptedException e) {
            failed = true;
            Thread.currentThread().interrupt();
        } catch (Throwable t) {
            failed = true;
            JustReplay.LOGGER.error("Cannot read an export frame back from the GPU", t);
        } finally {
            // finish() already closed the pool, so a buffer delivered after it is closed here.
            if (finished) {
                staging.close();
            } else {
                freeReadbackBuffers.add(staging);
            }
        }
    }

    /** Flips the rows so the video starts at the top, and forces every pixel opaque. */
    private byte[] flipOpaque(ByteBuffer pixels) {
        int rowBytes = width * 4;
        byte[] frame = new byte[rowBytes * height];
        for (int y = 0; y < height; y++) {
            // Row y goes to row height - 1 - y, because the GPU image starts at the bottom row.
            pixels.get(y * rowBytes, frame, (height - y - 1) * rowBytes, rowBytes);
        }
        // Byte 3 of each RGBA pixel is alpha.
        for (int i = 3; i < frame.length; i += 4) {
            frame[i] = (byte) 0xFF;
        }
        return frame;
    }

    /**
     * Counts the warm-up frames and, once settling, waits until the configured warm-up
     * frames have passed and the chunks have been built for several frames in a row (or the
     * settle bound is reached) before switching to capture.
     */
    private void warmUp(Minecraft mc) {
        // Pre-roll frames count toward the configured warm-up too.
        warmedFrames++;
        if (phase == Phase.PRE_ROLL) {
            preRollFrames++;
            return;
        }
        settleFrames++;
        // Any frame with unbuilt sections restarts the streak.
        readyStreak = mc.levelRenderer.hasRenderedAllSections() ? readyStreak + 1 : 0;
        boolean built = readyStreak >= READY_FRAMES;
        if (warmedFrames >= warmupFrames && (built || settleFrames >= MAX_SETTLE_FRAMES)) {
            if (!built) {
                JustReplay.LOGGER.warn("Chunks still building after {} frames, starting capture anyway", warmedFrames);
            }
            if (session.playback().cursor() != captureCursor) {
                JustReplay.LOGGER.warn("Pre-roll ended at tick {} instead of {}", session.playback().cursor(), captureCursor);
            }
            phase = Phase.CAPTURE;
            JustReplay.LOGGER.debug("Export warm-up done after {} frames", warmedFrames);
        }
    }

    /**
     * Feeds FFmpeg's stdin from the queue on its own thread, so a blocked write never stalls
     * the render thread.
     */
    private void pump() {
        try {
            while (true) {
                byte[] frame = queue.take();
                // The END marker stops the loop. Closing stdin in finally then gives FFmpeg end of
                // input, so it finalizes the file.
                if (frame == END) break;
                stdin.write(frame);
            }
        } catch (IOException | InterruptedException e) {
            failed = true;
            JustReplay.LOGGER.error("FFmpeg stopped accepting frames", e);
            // Emptying the queue lets pending offers in onReadback and waitForOutput return.
            queue.clear();
            process.destroyForcibly();
        } finally {
            try {
                stdin.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Stops capturing immediately, restores the client state and hands the wait for the
     * writer and FFmpeg to a helper thread, so the render loop is never stuck on them.
     */
    private void finish(boolean success) {
        // finish can be reached from cancel and from frame; only the first call acts.
        if (finished) {
            return;
        }
        finished = true;
        // Cleared first, so nextTimerStep returns null, sounds play normally and no further frame
        // reaches this exporter.
        current = null;
        // Buffers still in flight are closed by onReadback once they arrive.
        freeReadbackBuffers.forEach(GpuBuffer::close);
        freeReadbackBuffers.clear();
        ReplayCompat.onExportEnd();

        Minecraft mc = Minecraft.getInstance();
        try {
            ExportRenderSize.unlock();
        } catch (Throwable t) {
            JustReplay.LOGGER.error("Cannot restore the render size after an export", t);
        }
        mc.options.hideGui = previousHideGui;
        mc.options.pauseOnLostFocus = previousPauseOnLostFocus;
        session.playback().setPaused(true);

        // conclude() always runs, whatever the wait ends with.
        Thread waiter = new Thread(() -> {
            Outcome outcome = Outcome.FAILED;
            try {
                outcome = waitForOutput(success);
            } catch (Throwable t) {
                JustReplay.LOGGER.error("The export could not be finished", t);
            } finally {
                conclude(mc, outcome);
            }
        }, "JustReplay export finisher");
        waiter.setDaemon(true);
        waiter.start();
    }

    /** Runs on the export-finisher thread only: everything here may block. */
    private Outcome waitForOutput(boolean success) throws InterruptedException {
        boolean ok = success;
        // Keep trying to queue the end marker while FFmpeg is alive; once it has died or the
        // export failed, clear the queue so the marker fits.
        while (!queue.offer(END, 1, TimeUnit.SECONDS)) {
            if (failed || !process.isAlive()) {
                failed = true;
                queue.clear();
                // The queue was just emptied, so the marker fits and the writer can end.
                queue.offer(END);
                ok = false;
                break;
            }
        }

        // Every frame must have been written to the pipe before FFmpeg's exit is judged.
        writerThread.join();
        if (!process.waitFor(10, TimeUnit.MINUTES)) {
            JustReplay.LOGGER.error("FFmpeg did not end after the last frame, stopping it");
            return Outcome.FAILED;
        }
        // ok is false whenever the marker had to be forced, even if FFmpeg exits with 0.
        if (!ok || process.exitValue() != 0) {
            return Outcome.FAILED;
        }
        // A still has no sound, so audio is skipped.
        if (still != null) {
            return keepStill() ? Outcome.DONE : Outcome.FAILED;
        }
        // Pending voices must be in before the mix is checked.
        audio.awaitVoices();
        if (audio.isEmpty()) {
            return Outcome.DONE;
        }
        // A PNG sequence gets its sound as a WAV file inside the frame folder.
        return pngSequence ? writeAudioTrack() : addAudio();
    }

    /** Export-finisher thread: cleans up a failure, then shows the toast on the render thread. */
    private void conclude(Minecraft mc, Outcome outcome) {
        boolean success = outcome != Outcome.FAILED;
        try {
            if (!success) {
                stopProcess(process);
                // A cancelled export also loses its log; a failed one keeps it.
                deleteOutput(output, pngSequence, !cancelled);
            }
            Path shown = still != null && success ? still : output;
            // The toast, the chat line and the playback seek touch client state, so they run on
            // the render thread.
            mc.execute(() -> {
                String title = switch (outcome) {
                    case DONE -> still != null ? "justreplay.export.still.done" : "justreplay.export.done";
                    case DONE_WITHOUT_SOUND -> "justreplay.export.done.nosound";
                    case FAILED -> cancelled ? "justreplay.export.cancelled" : "justreplay.export.failed";
                };
                SystemToast.add(mc.getToastManager(), SystemToast.SystemToastId.PERIODIC_NOTIFICATION,
                        Component.translatable(title), Component.literal(shown.getFileName().toString()));
                // The chat line carries the full path, which the toast only shows the name of.
                if (still != null && success && mc.player != null) {
                    mc.player.sendSystemMessage(Component.translatable("justreplay.export.still.saved", shown.toString()));
                }
                restorePlayback(success);
            });
            JustReplay.LOGGER.info("Export {} ({} frames): {}",
                    outcome == Outcome.DONE ? "finished" : success ? "finished without sound" : "failed", frames, output);
        } catch (Throwable t) {
            JustReplay.LOGGER.error("Cannot report the end of the export", t);
        } finally {
            // Completes on every path, including a failed report.
            completion.complete(success);
        }
    }

    /** Undoes the seek and speed change of {@link #start}, on the render thread. */
    private void restorePlayback(boolean success) {
        // Another export has started or the session changed, so the cursor is no longer this
        // export's to move.
        if (ReplaySession.current() != session || current != null) {
            return;
        }
        // A finished video leaves the cursor where the export ended.
        if (success && still == null) {
            return;
        }
        Playback playback = session.playback();
        playback.setSpeedIndex(previousSpeedIndex);
        // A saved still returns to its tick; a failure returns to where the user was before the
        // export.
        playback.seek(success ? startTick : previousCursor);
    }

    private static void stopProcess(Process process) {
        if (process.isAlive()) {
            process.destroyForcibly();
            try {
                process.waitFor(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private static void deleteOutput(Path output, boolean png, boolean keepLog) {
        try {
            if (png && Files.isDirectory(output)) {
                try (Stream<Path> files = Files.list(output)) {
                    // The folder is emptied first, because a non-empty directory cannot be
                    // deleted.
                    for (Path file : (Iterable<Path>) files::iterator) Files.deleteIfExists(file);
                }
            }
            Files.deleteIfExists(output);
            // Kept unless asked otherwise: after a failure the log explains what went wrong.
            if (!keepLog) Files.deleteIfExists(output.resolveSibling(output.getFileName() + ".log"));
        } catch (IOException | UncheckedIOException e) {
            JustReplay.LOGGER.warn("Could not remove the unfinished export {}", output, e);
        }
    }

    /**
     * Turns the PNG sequence FFmpeg just wrote into a still image: the only frame becomes
     * the file and the folder goes with its log. Runs on the export-finisher thread.
     */
    private boolean keepStill() {
        try {
            // FFmpeg names the first frame frame_00000, from -start_number 0 and the %05d pattern.
            Files.move(output.resolve("frame_00000.png"), still);
        } catch (IOException e) {
            JustReplay.LOGGER.error("Cannot save the still {}", still, e);
            return false;
        }
        // The still is saved at this point; a folder that cannot be removed only gets a warning.
        try (Stream<Path> files = Files.list(output)) {
            for (Path file : (Iterable<Path>) files::iterator) Files.deleteIfExists(file);
        } catch (IOException | UncheckedIOException e) {
            JustReplay.LOGGER.warn("Could not empty the frame folder {}", output, e);
        }
        try {
            Files.deleteIfExists(output);
            Files.deleteIfExists(output.resolveSibling(output.getFileName() + ".log"));
        } catch (IOException e) {
            JustReplay.LOGGER.warn("Could not remove the frame folder {}", output, e);
        }
        return true;
    }

    private Outcome writeAudioTrack() {
        Path wav = output.resolve("audio.wav");
        try {
            audio.writeWav(wav, frames);
            return Outcome.DONE;
        } catch (Exception | Error e) {
            JustReplay.LOGGER.warn("Could not write the audio track, the frames are kept without sound", e);
            try {
                Files.deleteIfExists(wav);
            } catch (IOException ignored) {
            }
            return Outcome.DONE_WITHOUT_SOUND;
        }
    }

    /**
     * Muxes the mixed track into the rendered file. Failure is never fatal: the video is
     * either left untouched or replaced only once the muxing succeeded.
     */
    private Outcome addAudio() {
        // The WAV and temporary file sit beside the video and are deleted in finally.
        Path wav = output.resolveSibling(output.getFileName() + ".wav");
        Path muxed = output.resolveSibling(output.getFileName() + ".tmp.mp4");
        Process mux = null;
        try {
            audio.writeWav(wav, frames);
            // The video is copied without re-encoding. -shortest cuts the result to the shorter of
            // the two streams.
            mux = new ProcessBuilder(JRConfig.FFMPEG_PATH.get(), "-y",
                    "-i", output.toString(), "-i", wav.toString(),
                    "-c:v", "copy", "-c:a", "aac", "-b:a", "192k", "-shortest",
                    "-movflags", "+faststart",
                    muxed.toString())
                    .redirectErrorStream(true)
                    .redirectOutput(output.resolveSibling(output.getFileName() + ".audio.log").toFile())
                    .start();
            if (!mux.waitFor(10, TimeUnit.MINUTES) || mux.exitValue() != 0) {
                JustReplay.LOGGER.warn("Could not add the audio track, the video is kept without sound");
                return Outcome.DONE_WITHOUT_SOUND;
            }
            // The original is replaced only after a successful mux, so a failure keeps the silent
            // video.
            Files.move(muxed, output, StandardCopyOption.REPLACE_EXISTING);
            return Outcome.DONE;
        } catch (Exception | Error e) {
            JustReplay.LOGGER.warn("Could not add the audio track, the video is kept without sound", e);
            return Outcome.DONE_WITHOUT_SOUND;
        } finally {
            // Kills a mux that is still running after the timeout.
            if (mux != null) stopProcess(mux);
            try {
                Files.deleteIfExists(wav);
                Files.deleteIfExists(muxed);
            } catch (IOException ignored) {
            }
        }
    }

    /** Records the sound for the export; returns whether it should play normally. */
    public static boolean onSound(SoundInstance sound) {
        VideoExporter e = current;
        if (e == null) return true;
        // Returning false keeps the sound from playing; it is recorded instead, and the last
        // argument marks whether capture has begun.
        e.audio.onSound(sound, e.trackSample(), e.phase == Phase.CAPTURE);
        return false;
    }

    /** See {@link ExportAudio#onStop}. */
    public static void onSoundStopped(SoundInstance sound) {
        VideoExporter e = current;
        if (e != null) e.audio.onStop(sound, e.trackSample());
    }

    /** Stops the recorded sounds matching a name and source. */
    public static void onSoundsStopped(Identifier name, SoundSource source) {
        VideoExporter e = current;
        if (e != null) e.audio.onStop(name, source, e.trackSample());
    }

    /**
     * Position on the 48 kHz audio track: from the captured frames while capturing, and
     * before that from how many ticks the cursor is short of the capture tick, never after 0.
     */
    private long trackSample() {
        // At 60 fps, 90 frames give 72 000 samples, 1.5 s. Before capture, a cursor 6 ticks short
        // gives -14 400. Past captureCursor the value is held at 0.
        return phase == Phase.CAPTURE
                ? frames * (long) ExportAudio.RATE / fps
                : Math.min(0, (long) session.playback().cursor() - captureCursor) * ExportAudio.RATE / 20;
    }

    /** Stops the running export and discards its output. */
    public static void cancel() {
        VideoExporter e = current;
        if (e != null) {
            // Set before finish, so conclude chooses the cancelled toast and removes the log.
            e.cancelled = true;
            e.failed = true;
            e.finish(false);
        }
    }
}
