/*
 * Collects export options for a replay session in a scrolling glass form: output file name, ffmpeg
 * path, resolution, frame rate and quality. It then either saves a still at the playback cursor or
 * starts a video export over the project's export range. Options start from JRConfig and are
 * written back to it before either action runs, so VideoExporter reads the picks through the
 * config. Widgets are rebuilt on every init, so typed text is carried across in fileValue and
 * ffmpegValue, while the controls write fps, crf and resolution straight into fields. The outcome
 * of an action is shown in the danger color under the form.
 */
package com.sytelix.justreplay.gui;

import com.sytelix.justreplay.config.JRConfig;
import com.sytelix.justreplay.export.ExportRenderSize;
import com.sytelix.justreplay.export.ExportResolution;
import com.sytelix.justreplay.export.VideoExporter;
import com.sytelix.justreplay.format.ReplayStorage;
import com.sytelix.justreplay.gui.ui.Form;
import com.sytelix.justreplay.gui.ui.GlassButton;
import com.sytelix.justreplay.gui.ui.GlassScreen;
import com.sytelix.justreplay.gui.ui.GlassSlider;
import com.sytelix.justreplay.gui.ui.GlassTextField;
import com.sytelix.justreplay.gui.ui.Icon;
import com.sytelix.justreplay.gui.ui.Paint;
import com.sytelix.justreplay.gui.ui.ScrollArea;
import com.sytelix.justreplay.gui.ui.Segmented;
import com.sytelix.justreplay.gui.ui.Theme;
import com.sytelix.justreplay.replay.ReplaySession;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Util;

public class ExportScreen extends GlassScreen {

    /**
     * Preset frame rates offered as segments; init merges in a configured rate that is not in this
     * list.
     */
    private static final List<Integer> FPS = List.of(24, 30, 60, 120);
    private final Screen parent;
    private final ReplaySession session;
    private GlassTextField fileName;
    private GlassTextField ffmpeg;
    /**
     * Text kept across rebuilds of the text fields; init copies the live field values here before
     * replacing the widgets.
     */
    private String fileValue;
    private String ffmpegValue;
    private int fps;
    /**
     * Stored in ffmpeg CRF terms, where lower means better quality; the slider works on the
     * inverted scale.
     */
    private int crf;
    private ExportResolution resolution;

    /** Result line under the form, set by the still and export buttons. */
    private Component error;
    /**
     * Panel bounds computed in init and reused by the render methods.
     */
    private int boxX;
    private int boxY;
    private int boxW;
    private int boxH;

    public ExportScreen(Screen parent, ReplaySession session) {
        super(Component.translatable("justreplay.export.title"));
        this.parent = parent;
        this.session = session;
        this.fps = JRConfig.EXPORT_FPS.get();
        this.crf = JRConfig.EXPORT_CRF.get();
        this.resolution = JRConfig.EXPORT_RESOLUTION.get();
        // Every character outside letters, digits, dot, underscore and hyphen becomes an
        // underscore, so a replay named "My run #2" yields "My_run__2".
        this.fileValue = session.meta().name.replaceAll("[^A-Za-z0-9._-]", "_");
        this.ffmpegValue = JRConfig.FFMPEG_PATH.get();
    }

    @Override
    protected void init() {
        // A non-null field means init ran before, for example after a window resize; keep what the
        // player typed instead of resetting to the constructor values.
        if (fileName != null) {
            fileValue = fileName.getValue();
            ffmpegValue = ffmpeg.getValue();
        }
        // Width caps at 320 but leaves a 12 px margin on each side in narrow windows, so a width
        // of 200 gives 176.
        boxW = Math.min(320, width - 24);
        boxX = (width - boxW) / 2;

        // The vertical position and height stay zero until the form's content height is known;
        // they are filled in after form.end().
        var area = new ScrollArea(this, boxX + 8, 0, boxW - 16, 0);
        var form = new Form(area, boxW - 24);
        form.text(() -> Component.translatable("justreplay.export.file"), Theme.TEXT_DIM);
        fileName = new GlassTextField(font, 0, Component.translatable("justreplay.export.file"));
        fileName.setMaxLength(128);
        fileName.setValue(fileValue);
        form.full(fileName);

        form.text(() -> Component.translatable("justreplay.export.ffmpeg"), Theme.TEXT_DIM);
        ffmpeg = new GlassTextField(font, 0, Component.translatable("justreplay.export.ffmpeg"));
        ffmpeg.setMaxLength(512);
        ffmpeg.setValue(ffmpegValue);
        ffmpeg.tip(Component.translatable("justreplay.export.ffmpeg.tip"));
        form.full(ffmpeg);

        form.space(2);
        form.text(() -> Component.translatable("justreplay.export.resolution.label"), Theme.TEXT_DIM);
        form.full(new Segmented<>(List.of(ExportResolution.values()), resolution, ExportScreen::shortName,
                null, v -> resolution = v));
        form.text(this::sizeLine, Theme.TEXT_MUTED);

        form.space(2);
        form.text(() -> Component.translatable("justreplay.export.fps"), Theme.TEXT_DIM);
        var rates = new ArrayList<>(FPS);
        // Without this, a non-preset rate such as 50 would have no segment to select; it is
        // inserted and sorted, giving 24, 30, 50, 60, 120.
        if (!rates.contains(fps)) {
            rates.add(fps);
            rates.sort(Integer::compare);
        }
        form.full(new Segmented<>(rates, fps, v -> Component.literal(v + " fps"),
                null, v -> fps = v));

        form.space(2);
        // The slider runs 0 to 28 and maps to crf = 40 - value, so moving right improves quality.
        // The start value first clamps crf to 12..40, so crf 23 starts the slider at 17 and crf 50
        // starts it at 0.
        form.full(new GlassSlider(0, 0.0, 28.0, 1.0, 40 - Math.max(12, Math.min(40, crf)),
                v -> Component.translatable("justreplay.export.quality",
                        qualityName(40 - (int) v), 40 - (int) v),
                v -> crf = 40 - (int) v));

        form.space(2);
        form.text(this::rangeLine, Theme.TEXT);
        form.full(new GlassButton(Component.translatable("justreplay.export.still"),
                b -> saveStill()).icon(Icon.CAMERA)
                .tip(Component.translatable("justreplay.export.still.tip")));
        form.text(() -> error, Theme.DANGER);

        // Box height is the header (28) plus the content plus the footer (36), capped so the box
        // keeps an 8 px margin top and bottom. The scroll area then fills the space between header
        // and footer.
        int content = form.end() + 2;
        int ideal = 28 + content + 36;
        boxH = Math.min(ideal, height - 16);
        boxY = (height - boxH) / 2;
        area.y = boxY + 28;
        area.h = boxH - 28 - 36;

        // Three equal buttons with 3 px gaps inside 12 px side margins, so a boxW of 320 gives a
        // bw of 96; by places them 10 px above the box's bottom edge.
        int bw = (boxW - 24 - 6) / 3, by = boxY + boxH - 10 - 16;
        addRenderableWidget(new GlassButton(boxX + 12, by, bw, 16,
                Component.translatable("justreplay.export.folder.short"),
                b -> Util.getPlatform().openPath(ReplayStorage.exportRoot()))
                .icon(Icon.FOLDER)
                .tip(Component.translatable("justreplay.export.folder")));
        addRenderableWidget(new GlassButton(boxX + 12 + bw + 3, by, bw, 16,
                CommonComponents.GUI_CANCEL, b -> onClose()));
        addRenderableWidget(new GlassButton(boxX + 12 + 2 * (bw + 3), by, bw, 16,
                Component.translatable("justreplay.export.start"), b -> start())
                .icon(Icon.FILM).style(GlassButton.Style.PRIMARY));
    }

    private static Component shortName(ExportResolution resolution) {
        return resolution.isWindow()
                ? Component.translatable("justreplay.export.resolution.window")
                : Component.literal(resolution.height() + "p");
    }

    private static Component qualityName(int crf) {
        // Thresholds on the crf value: 18 or below reads lossless, 19 to 23 high, 24 to 28 medium
        // and anything above low, so crf 20 shows "high".
        String key = crf <= 18 ? "lossless" : crf <= 23 ? "high" : crf <= 28 ? "medium" : "low";
        return Component.translatable("justreplay.export.quality." + key);
    }

    /**
     * Persist what the user picked: the ffmpeg path, the frame rate,
     * the quality and the resolution.
     */
    private void saveSettings() {
        // A blank path falls back to the bare "ffmpeg" command name.
        JRConfig.FFMPEG_PATH.set(ffmpeg.getValue().trim().isEmpty() ? "ffmpeg" : ffmpeg.getValue().trim());
        JRConfig.EXPORT_FPS.set(fps);
        JRConfig.EXPORT_CRF.set(crf);
        JRConfig.EXPORT_RESOLUTION.set(resolution);
        JRConfig.SPEC.save();
    }

    private void saveStill() {
        // Settings must be saved first because the still reads its options back through
        // Settings.fromConfig.
        saveSettings();
        // The still is taken at the playback cursor, not over the export range; whatever Component
        // VideoExporter returns replaces the result line.
        error = VideoExporter.saveStill(session, session.playback().cursor(), fileName.getValue(),
                VideoExporter.Settings.fromConfig());
    }

    private void start() {
        var range = range();
        // With no range, nothing is saved or exported and only the result line changes.
        if (range == null) { error = Component.translatable("justreplay.export.error.nothing"); return; }
        JRConfig.FFMPEG_PATH.set(ffmpeg.getValue().trim().isEmpty() ? "ffmpeg" : ffmpeg.getValue().trim());
        JRConfig.EXPORT_FPS.set(fps);
        JRConfig.EXPORT_CRF.set(crf);
        JRConfig.EXPORT_RESOLUTION.set(resolution);
        JRConfig.SPEC.save();
        // Settings are persisted before the export starts; the exporter receives the range's start
        // and end ticks.
        error = VideoExporter.start(session, range[0], range[1], fileName.getValue());
    }

    /**
     * Recomputed on each call from the current playback duration; null means there is nothing to
     * export.
     */
    private int[] range() { return session.project().exportRange(session.playback().duration()); }

    private Component rangeLine() {
        var range = range();
        if (range == null) return Component.translatable("justreplay.export.error.nothing");
        // A different message is used once the project has cuts.
        String key = session.project().cuts.isEmpty() ? "justreplay.export.range" : "justreplay.export.range.cuts";
        return Component.translatable(key, Timeline.formatTicks(range[0]), Timeline.formatTicks(range[1]));
    }

    private Component sizeLine() {
        // Window mode reports the current main render target size, which follows the game window
        // rather than a fixed preset.
        if (resolution.isWindow()) {
            return Component.translatable("justreplay.export.resolution",
                    minecraft.getMainRenderTarget().width, minecraft.getMainRenderTarget().height);
        }
        // Fixed presets are labeled by whether ExportRenderSize accepts that size directly or the
        // output will be scaled.
        if (ExportRenderSize.fits(resolution.width(), resolution.height())) {
            return Component.translatable("justreplay.export.resolution.render", resolution.width(), resolution.height());
        }
        return Component.translatable("justreplay.export.resolution.scaled", resolution.width(), resolution.height());
    }

    @Override
    protected void renderPanels(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        float intro = intro();
        g.pose().pushMatrix();
        // The panel is drawn (1 - intro) * 6 px lower, so at intro 0 it sits 6 px down and at
        // intro 1 it is in place.
        g.pose().translate(0, (1.0f - intro) * 6);
        Paint.glass(g, boxX, boxY, boxW, boxH, 7);
        g.pose().popMatrix();
    }

    @Override
    protected void renderOverlay(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        Paint.iconOnText(g, Icon.FILM, boxX + 12, boxY + 11, 10, Theme.ACCENT);
        // The title is cut with an ellipsis, leaving 40 px for the icon and margins.
        g.text(font, Paint.ellipsize(font, title.getString(), boxW - 40),
                boxX + 27, boxY + 11, Theme.TEXT, false);
    }

    @Override
    public void onClose() {
        minecraft.setScreen(parent);
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps the game from pausing while this screen is open.
        return false;
    }
}
