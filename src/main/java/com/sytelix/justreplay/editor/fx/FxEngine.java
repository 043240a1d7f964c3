package com.sytelix.justreplay.editor.fx;

import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.buffers.Std140Builder;
import com.mojang.blaze3d.buffers.Std140SizeCalculator;
import com.mojang.blaze3d.pipeline.ColorTargetState;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.shaders.UniformType;
import com.mojang.blaze3d.systems.CommandEncoder;
import com.mojang.blaze3d.systems.GpuDevice;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuSampler;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.sytelix.justreplay.JustReplay;
import com.sytelix.justreplay.editor.CameraController;
import com.sytelix.justreplay.editor.CameraRig;
import com.sytelix.justreplay.editor.ReplayProject;
import com.sytelix.justreplay.export.VideoExporter;
import com.sytelix.justreplay.replay.ReplaySession;

import java.util.List;
import java.util.Optional;
import java.util.OptionalInt;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MappableRingBuffer;
import net.minecraft.util.Mth;

/** Runs the timeline effects on the finished frame. Colour filters, sharpen, chromatic
 *  aberration, grain, letterbox and LUT share one grade pass (blur adds two separable passes
 *  before it); cut transitions and fades use the transition pass. Every pass draws a
 *  vertex-less full-screen triangle (screenquad), with all targets sized from the live one. */
public final class FxEngine {
    /**
     * gradePass always writes MAX_OPS vec4s. At 16 bytes each that is 256 bytes, the "+ 128 + 128"
     * in GRADE_UBO_SIZE, so both must change together.
     */
    private static final int MAX_OPS = 16;
    /** How many ticks ahead of a timed cut its frame starts being frozen. */
    private static final double CAPTURE_LEAD = 20.0;

    /** Uniform slots per frame: each pass takes one. */
    private static final int UBO_SLOTS = 5;
    /**
     * Field order in these calculators must match the put order in gradePass, blurPass and
     * transitionPass.
     */
    private static final int GRADE_UBO_SIZE = new Std140SizeCalculator()
            .putVec2().putInt().putFloat().putFloat().putFloat().putVec2().putVec3().align(16)
            .get() + 128 + 128;
    private static final int BLUR_UBO_SIZE = new Std140SizeCalculator()
            .putVec2().putVec2().putFloat().get();
    private static final int TRANSITION_UBO_SIZE = new Std140SizeCalculator()
            .putVec2().putVec2().putInt().putFloat().putFloat().putVec3().get();

    private static MappableRingBuffer ubo;
    private static int uboSlotSize;
    private static int uboSlot;

    private static TextureTarget scratchA, scratchB;

    /** One frozen cut frame per slot (see slotOf): the frame a running transition blends from,
     *  and the frame frozen for the next cut. */
    private static final TextureTarget[] FROZEN = new TextureTarget[2];
    private static final ReplayProject.Cut[] FROZEN_CUT = new ReplayProject.Cut[2];

    private static final float[] OP_CODE = new float[MAX_OPS];
    private static final float[] OP_A = new float[MAX_OPS];
    private static final float[] OP_B = new float[MAX_OPS];
    private static int opCount;
    private static float sharpen;
    private static float blurRadius;
    private static float chroma;
    private static float letterRatio, letterAmount;
    private static LutLibrary.Lut lut;
    private static boolean warnedOps;
    /** A cut whose transition has no frozen frame yet: outgoingState samples its outgoing
     *  camera for the next frame. */
    private static ReplayProject.Cut pendingCapture;
    /** The cut whose outgoing frame this frame renders (set by outgoingState). */
    private static ReplayProject.Cut captureFrame;
    private static int hookCalls;
    private static int missedFrames;
    private static boolean warnedHook;
    private static boolean warnedPipelines;

    private FxEngine() {}

    private static final class Pipelines {
        static final RenderPipeline GRADE = screenPass("fx_grade", "FxGrade", 7)
                .withSampler("DiffuseSampler").withSampler("LutSampler").build();
        static final RenderPipeline BLUR = screenPass("fx_blur", "FxBlur", 15)
                .withSampler("DiffuseSampler").build();
        static final RenderPipeline TRANSITION = screenPass("fx_transition", "FxTransition", 7)
                .withSampler("DiffuseSampler").withSampler("PrevSampler").build();

        private static RenderPipeline.Builder screenPass(String name, String uniforms, int mask) {
            return RenderPipeline.builder()
                    .withLocation(JustReplay.id("pipeline/" + name))
                    .withVertexShader("core/screenquad")
                    .withFragmentShader(JustReplay.id("core/" + name))
                    .withUniform(uniforms, UniformType.UNIFORM_BUFFER)
                    .withColorTargetState(new ColorTargetState(Optional.empty(), mask))
                    .withCull(false)
                    .withVertexFormat(DefaultVertexFormat.EMPTY, VertexFormat.Mode.TRIANGLES);
        }
    }

    /** End of a frame: run the missed-hook check. */
    public static void onFrameEnd() { checkHook(); }

    /** True when all effect pipelines compile on this device; warns once otherwise. */
    public static boolean ready() {
        GpuDevice device = RenderSystem.getDevice();
        boolean ok = device.precompilePipeline(Pipelines.GRADE).isValid()
                && device.precompilePipeline(Pipelines.BLUR).isValid()
                && device.precompilePipeline(Pipelines.TRANSITION).isValid();
        if (!ok && !warnedPipelines) {
            warnedPipelines = true;
            JustReplay.LOGGER.warn("The effect shaders did not compile; video effects are off");
        }
        return ok;
    }

    /** The session to apply effects to, or null when there is nothing to do this frame. */
    private static ReplaySession activeSession() {
        ReplaySession session = ReplaySession.current();
        if (session == null || !ReplaySession.isRunning() || !ready()) return null;
        if (!session.project().effectsEnabled) return null;
        return session;
    }

    /** Raw camera state of the outgoing cut for a transition that still needs its frozen
     *  frame, or null. When a state is returned, render() freezes the next rendered frame
     *  for that cut. */
    public static double[] outgoingState(ReplayProject project, double tick, float partialTick) {
        // Both handoffs are cleared on every call, so a capture request lasts one frame only.
        ReplayProject.Cut pending = pendingCapture;
        pendingCapture = null;
        captureFrame = null;
        if (pending == null || activeSession() == null) return null;
        int index = project.cutIndexAt(tick);
        // The first cut has no outgoing camera. The capture is also dropped if the live cut
        // changed or its transition ended since the request.
        if (index <= 0 || project.cuts.get(index) != pending || !pending.transitionAt(tick)) return null;
        ReplayProject.Camera outgoing = project.camera(project.cuts.get(index - 1).camera);
        // Samples just before the cut tick, clamped to 0, so the frozen frame shows the outgoing
        // camera's last pose.
        double[] out = CameraRig.sample(outgoing, Math.max(0, pending.tick - 0.01), partialTick, false);
        if (out != null) captureFrame = pending;
        return out;
    }

    /** The render hook: counts the call, then applies grading, captures, transitions and fades
     *  when any of them is live this frame. */
    public static void render(float partialTick) {
        // Counted before any early return, so checkHook sees the hook ran even on frames without
        // effects.
        hookCalls++;
        ReplayProject.Cut capturing = captureFrame;
        captureFrame = null;
        ReplaySession session = activeSession();
        if (session == null) return;

        ReplayProject project = session.project();
        RenderTarget main = Minecraft.getInstance().getMainRenderTarget();
        boolean preview = session.isCameraPathActive();
        double tick = CameraController.frameTime(session, partialTick);
        // Camera whose effects apply: the outgoing cut's while capturing, else the live cut's,
        // else the selected camera.
        List<ReplayProject.Cut> cuts = project.cuts;
        // -1 when not previewing or when there are no cuts; the selected camera is used then.
        int cutIndex = preview && !cuts.isEmpty() ? project.cutIndexAt(tick) : -1;
        String camera = null;
        if (preview) {
            // While capturing, the outgoing camera's effects apply so the frozen frame matches
            // what that camera showed.
            if (capturing != null && cutIndex > 0) camera = cuts.get(cutIndex - 1).camera;
            else camera = cutIndex >= 0 ? cuts.get(cutIndex).camera : project.selectedCamera;
        }
        // The resolution factor scales pixel-sized params: 2160 px high gives 2.0, 720 px gives
        // about 0.667.
        collect(project, camera, tick, main.height / 1080.0f);

        boolean grading = opCount > 0 || sharpen > 0.0f || blurRadius > 0.0f || chroma > 0.0f
                || (letterAmount > 0.0f && letterRatio > 0.0f);
        ReplayProject.Cut cut = cutIndex > 0 ? cuts.get(cutIndex) : null;
        boolean inTransition = cut != null && cut.transitionAt(tick);
        // Freeze frames ahead of a timed cut, keeping clear of the slot a running transition uses.
        ReplayProject.Cut next = cutIndex >= 0 && cutIndex + 1 < cuts.size() ? cuts.get(cutIndex + 1) : null;
        // Example: next cut at tick 100 and frame tick 85 gives 15 <= 20, so every frame from tick
        // 80 up to the cut refreezes; the last one before the cut is kept.
        boolean upcoming = next != null && next.transitionType() != TransitionType.CUT
                && tick < next.tick && next.tick - tick <= CAPTURE_LEAD;
        float fade = fadeAmount(session, project, tick, preview);
        // Returning here, before prepare, avoids allocating targets and uniforms when nothing is
        // live.
        if (!grading && !inTransition && !upcoming && fade <= 0.0f && capturing == null) return;

        prepare(main);
        CommandEncoder encoder = RenderSystem.getDevice().createCommandEncoder();
        uboSlot = 0;
        try {
            // Grading runs first, so frozen frames and transitions use the graded image.
            if (grading) gradePass(encoder, main, tick);
            if (capturing != null) {
                // This frame was rendered from the outgoing camera: freeze it for the cut.
                capture(encoder, main, capturing, null);
            } else if (inTransition) {
                int slot = slotOf(cut);
                if (slot >= 0) {
                    // Example: cut at 100 with 20 transition ticks, at tick 110, gives progress
                    // 0.5. The max(1) keeps a zero length from dividing by zero.
                    float progress = (float) ((tick - cut.tick) / Math.max(1, cut.transitionTicks));
                    TransitionType style = cut.transitionType();
                    transitionPass(encoder, main, FROZEN[slot], style.code, progress,
                            TransitionType.dirX(cut.transitionDir), TransitionType.dirY(cut.transitionDir), 0.0f,
                            project.fadeWhite);
                } else {
                    // No frozen frame for this cut: render the outgoing camera next frame.
                    pendingCapture = cut;
                }
            }
            // The running transition's cut is excluded so this freeze cannot overwrite the frame
            // it reads. The freeze also includes that blend but not the fade below.
            if (upcoming && capturing == null) capture(encoder, main, next,
                    inTransition ? cut : null);
            // transitionPass first copies main into scratchA, so both inputs are the current frame
            // and only the fade changes the output.
            if (fade > 0.0f) transitionPass(encoder, main, scratchA, 0, 0.0f, 0.0f, 0.0f, fade, project.fadeWhite);
        } finally {
            // The ring advances only on frames that wrote a slot.
            if (uboSlot > 0) ubo.rotate();
        }
    }

    /** Warns once when the render hook has not run for more than 120 frames in a replay. */
    public static void checkHook() {
        // The count is reset every frame, so it shows whether render ran since the previous frame
        // end.
        boolean fired = hookCalls > 0;
        hookCalls = 0;
        if (warnedHook || activeSession() == null || Minecraft.getInstance().level == null) {
            // Outside a replay the hook does not run.
            return;
        }
        // A few missed frames are tolerated; only a sustained run is reported.
        missedFrames = fired ? 0 : missedFrames + 1;
        // Warns after 121 missed frames in a row. Frames outside a replay return early and neither
        // reset nor add to the count.
        if (missedFrames > 120) {
            warnedHook = true;
            JustReplay.LOGGER.warn(
                    "The effect hook in the game renderer does not run; video effects are off "
                            + "(another mod changes GameRenderer.render)");
        }
    }

    /** Fade strength at a tick: ramps in after the start and out before the end of the
     *  exported range, the cut track, or the selected camera path. */
    private static float fadeAmount(ReplaySession session, ReplayProject project, double tick, boolean preview) {
        // Source order: the export range, then the cut track, then the selected path, which needs
        // at least 2 keyframes.
        if (!preview || (project.fadeIn <= 0 && project.fadeOut <= 0)) return 0.0f;
        VideoExporter exporter = VideoExporter.current();
        int start, end;
        if (exporter != null) {
            start = exporter.startTick();
            end = exporter.endTick();
        } else if (!project.cuts.isEmpty()) {
            start = project.cuts.get(0).tick;
            end = project.cutTrackEnd(session.playback().duration());
        } else {
            ReplayProject.Camera camera = project.selected();
            if (camera == null || !camera.isPath() || camera.keyframes.size() < 2) return 0.0f;
            start = camera.keyframes.get(0).tick;
            end = camera.keyframes.get(camera.keyframes.size() - 1).tick;
        }
        if (tick < start || tick > end) return 0.0f;
        float amount = 0.0f;
        // Example: start 0, fadeIn 20, at tick 5 gives 0.75.
        if (project.fadeIn > 0 && tick < start + project.fadeIn) {
            amount = (float) (1.0 - (tick - start) / project.fadeIn);
        }
        // Example: end 200, fadeOut 20, at tick 190 gives 0.5. Where the ramps overlap, the
        // stronger one wins.
        if (project.fadeOut > 0 && tick > end - project.fadeOut) {
            amount = Math.max(amount, (float) ((tick - (end - project.fadeOut)) / project.fadeOut));
        }
        return Math.max(0.0f, Math.min(1.0f, amount));
    }

    private static int slotOf(ReplayProject.Cut cut) {
        if (cut == null) return -1;
        return FROZEN_CUT[0] == cut ? 0 : FROZEN_CUT[1] == cut ? 1 : -1;
    }

    /** Collect the live effects for this frame into the op slots and the single-value
     *  settings; animated params are sampled at the given tick. */
    private static void collect(ReplayProject project, String camera, double tick, float res) {
        // All settings are reset every frame, so an effect that was turned off leaves nothing
        // behind.
        opCount = 0;
        sharpen = 0.0f;
        blurRadius = 0.0f;
        chroma = 0.0f;
        letterRatio = 0.0f;
        letterAmount = 0.0f;
        lut = null;
        List<FxEffect> effects = project.effects;
        for (int i = 0; i < effects.size(); i++) {
            FxEffect effect = effects.get(i);
            if (!effect.enabled) continue;
            if (!effect.isGlobal() && !effect.camera.equals(camera)) continue;
            FxType type = effect.fxType();
            if (type == null) continue;
            FxParam[] params = type.params;
            // Effects are read from their first two params; one-param types get 0 for b.
            float a = effect.value(params[0], tick);
            float b = params.length > 1 ? effect.value(params[1], tick) : 0.0f;
            switch (type) {
                // Sharpen and chromatic add up across effects, blur keeps the largest radius, and
                // the last letterbox wins.
                case SHARPEN -> sharpen += a;
                case BLUR -> blurRadius = Math.max(blurRadius, a * res);
                case CHROMATIC -> chroma += a * res;
                case LETTERBOX -> {
                    // Rounds to the nearest ratio index and clamps it into the table.
                    int choice = Math.max(0, Math.min(FxType.LETTERBOX_RATIOS.length - 1, Math.round(a)));
                    letterRatio = FxType.LETTERBOX_RATIOS[choice];
                    letterAmount = b;
                }
                default -> {
                    // Only the first live LUT effect whose LUT loads applies.
                    if (type == FxType.LUT) {
                        // This continue, and the one below, moves to the next effect. A LUT that
                        // fails to load does not block a later LUT effect.
                        if (lut != null) continue;
                        lut = LutLibrary.get(effect.file);
                        if (lut == null) continue;
                    }
                    if (type == FxType.GRAIN) {
                        b *= res;
                    }
                    if (opCount >= MAX_OPS) {
                        if (!warnedOps) {
                            warnedOps = true;
                            JustReplay.LOGGER.warn("More than {} colour filters are live, the extra ones are skipped", MAX_OPS);
                        }
                        continue;
                    }
                    // Ops keep project list order. Any beyond MAX_OPS are skipped with a single
                    // warning per run.
                    OP_CODE[opCount] = type.op;
                    OP_A[opCount] = a;
                    OP_B[opCount] = b;
                    opCount++;
                }
            }
        }
    }

    /** Live frame to scratch, optional blur to the other target and back, grade to main. */
    private static void gradePass(CommandEncoder encoder, RenderTarget main, double tick) {
        copy(encoder, main, scratchA);
        GpuSampler linear = linearSampler();
        // Horizontal into scratchB, then vertical back into scratchA, so the grade always reads
        // scratchA.
        if (blurRadius > 0.25f) {
            blurPass(encoder, main, scratchA, scratchB, 1.0f, 0.0f, linear);
            blurPass(encoder, main, scratchB, scratchA, 0.0f, 1.0f, linear);
        }
        GpuBufferSlice uniforms = nextSlot();
        try (com.mojang.blaze3d.buffers.GpuBuffer.MappedView view = encoder.mapBuffer(uniforms, false, true)) {
            Std140Builder b = Std140Builder.intoBuffer(view.data());
            b.putVec2(main.width, main.height);
            b.putInt(opCount);
            b.putFloat(sharpen);
            b.putFloat(chroma);
            // Stays in [0, 997); tick 1000 gives 7310 % 997 = 331.
            b.putFloat((float) (tick * 7.31 % 997.0));
            b.putVec2(letterRatio, letterAmount);
            if (lut != null) b.putVec3(lut.size(), lut.width(), lut.height());
            else b.putVec3(0.0f, 1.0f, 1.0f); // LUT off: size 0
            // All slots are written to fill the block. Entries past opCount hold values from
            // earlier frames.
            for (int i = 0; i < MAX_OPS; i++) {
                b.putVec4(OP_CODE[i], OP_A[i], OP_B[i], 0.0f);
            }
        }
        try (RenderPass pass = openPass(encoder, Pipelines.GRADE, main, "FxGrade", uniforms)) {
            pass.bindTexture("DiffuseSampler", scratchA.getColorTextureView(), linear);
            // With no LUT the sampler still needs a texture bound; scratchB stands in.
            if (lut != null) pass.bindTexture("LutSampler", lut.texture().getTextureView(),
                    lut.texture().getSampler());
            else pass.bindTexture("LutSampler", scratchB.getColorTextureView(), linear);
            pass.draw(0, 3);
        }
    }

    /** One separable step: main size sets the texel step, axis picks the direction. */
    private static void blurPass(CommandEncoder encoder, RenderTarget main, RenderTarget from, RenderTarget to,
                                 float axisX, float axisY, com.mojang.blaze3d.textures.GpuSampler sampler) {
        GpuBufferSlice uniforms = nextSlot();
        try (com.mojang.blaze3d.buffers.GpuBuffer.MappedView view = encoder.mapBuffer(uniforms, false, true)) {
            Std140Builder.intoBuffer(view.data()).putVec2(main.width, main.height).putVec2(axisX, axisY).putFloat(blurRadius);
        }
        try (RenderPass pass = openPass(encoder, Pipelines.BLUR, to, "FxBlur", uniforms)) {
            pass.bindTexture("DiffuseSampler", from.getColorTextureView(), sampler);
            pass.draw(0, 3);
        }
    }

    /** Blend from into main by transition style and progress, and fade toward black or white. */
    private static void transitionPass(CommandEncoder encoder, RenderTarget main, RenderTarget from,
                                       int style, float progress, float dirX, float dirY, float fade,
                                       boolean fadeWhite) {
        // The pass draws into main, so the live frame is read from a copy.
        copy(encoder, main, scratchA);
        float fc = fadeWhite ? 1.0f : 0.0f; // fade colour: white or black
        GpuBufferSlice uniforms = nextSlot();
        try (com.mojang.blaze3d.buffers.GpuBuffer.MappedView view = encoder.mapBuffer(uniforms, false, true)) {
            Std140Builder.intoBuffer(view.data())
                    .putVec2(main.width, main.height)
                    .putVec2(dirX, dirY)
                    .putInt(style)
                    .putFloat(progress)
                    .putFloat(fade)
                    .putVec3(fc, fc, fc);
        }
        com.mojang.blaze3d.textures.GpuSampler linear = linearSampler();
        try (RenderPass pass = openPass(encoder, Pipelines.TRANSITION, main, "FxTransition", uniforms)) {
            pass.bindTexture("DiffuseSampler", scratchA.getColorTextureView(), linear);
            pass.bindTexture("PrevSampler", from.getColorTextureView(), linear);
            pass.draw(0, 3);
        }
    }

    /** Freeze main into a frozen slot tagged with cut: the cut's own slot if it has one,
     *  else the slot not held by exclude. */
    private static void capture(CommandEncoder encoder, RenderTarget main,
                                ReplayProject.Cut cut, ReplayProject.Cut exclude) {
        int slot = slotOf(cut);
        // Example: if exclude holds slot 0, a new cut takes slot 1; otherwise it takes slot 0.
        if (slot < 0) slot = slotOf(exclude) == 0 ? 1 : 0;
        FROZEN_CUT[slot] = cut;
        copy(encoder, main, FROZEN[slot]);
    }

    /** Size every target from the live one and allocate the uniform ring once. */
    private static void prepare(RenderTarget main) {
        scratchA = ensure(scratchA, main);
        scratchB = ensure(scratchB, main);
        for (int i = 0; i < FROZEN.length; i++) {
            boolean resized = FROZEN[i] == null || FROZEN[i].width != main.width || FROZEN[i].height != main.height;
            FROZEN[i] = ensure(FROZEN[i], main);
            // A resized frame no longer matches the target, so its tag is dropped. A running
            // transition then requests a new capture through pendingCapture.
            if (resized) FROZEN_CUT[i] = null;
        }
        if (ubo == null) {
            int max = Math.max(GRADE_UBO_SIZE, Math.max(BLUR_UBO_SIZE, TRANSITION_UBO_SIZE));
            // The slot size is rounded up to the device's uniform offset alignment, so every slice
            // offset is legal.
            uboSlotSize = Mth.roundToward(max, RenderSystem.getDevice().getUniformOffsetAlignment());
            ubo = new MappableRingBuffer(() -> "Just Replay effects",
                                         130, // uniform buffer, mapped for writing
                                         UBO_SLOTS * uboSlotSize);
        }
    }

    private static TextureTarget ensure(TextureTarget target, RenderTarget main) {
        if (target == null) {
            target = new TextureTarget("Just Replay effects", main.width, main.height, false);
        } else if (target.width != main.width || target.height != main.height) {
            // Resized in place, so references held by other fields stay valid.
            target.resize(main.width, main.height);
        }
        return target;
    }

    private static com.mojang.blaze3d.textures.GpuSampler linearSampler() {
        return RenderSystem.getSamplerCache().getClampToEdge(FilterMode.LINEAR);
    }

    /** Overwrite every pixel of to with from. */
    private static void copy(CommandEncoder encoder, RenderTarget from, RenderTarget to) {
        // Copies from's size; prepare keeps every target the size of main, so sizes match.
        encoder.copyTextureToTexture(from.getColorTexture(), to.getColorTexture(),
                                     0, 0, 0, 0, 0, from.width, from.height);
    }

    private static GpuBufferSlice nextSlot() {
        // No bounds check: more than UBO_SLOTS calls in one frame would slice past the buffer.
        return ubo.currentBuffer().slice((long) uboSlot++ * uboSlotSize, uboSlotSize);
    }

    private static RenderPass openPass(CommandEncoder encoder, RenderPipeline pipeline, RenderTarget out,
                                       String block, GpuBufferSlice uniforms) {
        // No clear: the full-screen triangle covers every pixel.
        RenderPass pass = encoder.createRenderPass(() -> "Just Replay effect",
                                                   out.getColorTextureView(), OptionalInt.empty());
        pass.setPipeline(pipeline);
        pass.setUniform(block, uniforms);
        return pass;
    }
}
