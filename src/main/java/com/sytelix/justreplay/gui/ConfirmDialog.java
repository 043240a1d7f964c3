/*
 * Shows a modal confirmation panel with a cancel button and a confirm button, and both report to
 * the callback with false or true. Closing with Escape also reports false. Neither button leaves
 * the screen itself, so the callback decides what happens next. init computes the layout from the
 * screen size, and the render methods draw the sliding glass panel, then the icon, title and
 * wrapped message on top.
 */
package com.sytelix.justreplay.gui;

import com.sytelix.justreplay.gui.ui.GlassButton;
import com.sytelix.justreplay.gui.ui.GlassScreen;
import com.sytelix.justreplay.gui.ui.Icon;
import com.sytelix.justreplay.gui.ui.Paint;
import com.sytelix.justreplay.gui.ui.Theme;

import it.unimi.dsi.fastutil.booleans.BooleanConsumer;

import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/** Asks before a destructive action. */
public class ConfirmDialog extends GlassScreen {

    private final Component message;
    private final Component confirmLabel;
    private final BooleanConsumer callback;

    private List<FormattedCharSequence> lines = List.of();
    private int boxX, boxY, boxW, boxH;

    public ConfirmDialog(Component question, Component message, Component confirmLabel, BooleanConsumer callback) {
        super(question);
        this.message = message;
        this.confirmLabel = confirmLabel;
        this.callback = callback;
    }

    @Override
    protected void init() {
        // Caps the width at 260 pixels, narrowing on small screens to keep a 12-pixel margin each
        // side; text wraps 12 pixels inside each edge.
        boxW = Math.min(260, width - 24);
        lines = font.split(message, boxW - 24);
        // Keep the buttons on screen: a message taller than the panel is cut.
        int maxLines = Math.max(1, (height - 16 - 72) / 10);
        if (lines.size() > maxLines) lines = lines.subList(0, maxLines);
        // A 50-pixel header area, 10 pixels per message line, and a 22-pixel button row.
        boxH = 50 + lines.size() * 10 + 22;
        boxX = (width - boxW) / 2;
        boxY = (height - boxH) / 2;

        // Splits the inner width between the two buttons with a 3-pixel gap, e.g. a 260-pixel box
        // gives (260 - 27) / 2 = 116 pixels each.
        int bw = (boxW - 24 - 3) / 2;
        int by = boxY + boxH - 12 - 16;
        addRenderableWidget(new GlassButton(boxX + 12, by, bw, 16, CommonComponents.GUI_CANCEL,
                b -> callback.accept(false)));
        addRenderableWidget(new GlassButton(boxX + 12 + bw + 3, by, bw, 16, confirmLabel,
                b -> callback.accept(true)).icon(Icon.TRASH).style(GlassButton.Style.DANGER));
    }

    @Override
    protected void renderPanels(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        float a = intro();
        g.pose().pushMatrix();
        // The panel starts 6 pixels low and slides into place as intro() rises to 1; the overlay
        // text is drawn without this offset.
        g.pose().translate(0, (1 - a) * 6);
        Paint.glass(g, boxX, boxY, boxW, boxH, 7.0F);
        g.pose().popMatrix();
    }

    @Override
    protected void renderOverlay(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        Paint.circle(g, boxX + 22, boxY + 22, 10, Theme.DANGER_SOFT);
        Paint.iconOnText(g, Icon.TRASH, boxX + 17, boxY + 19, 10, Theme.DANGER);
        g.text(font, Paint.ellipsize(font, title.getString(), boxW - 50),
                boxX + 40, boxY + 19, Theme.TEXT, false);
        int y = boxY + 40;
        for (FormattedCharSequence line : lines) {
            g.text(font, line, boxX + 12, y, Theme.TEXT_DIM, false);
            y += 10;
        }
    }

    /**
     * Escape sends false to the callback, the same as the cancel button.
     */
    @Override
    public void onClose() {
        // Escape cancels.
        callback.accept(false);
    }

    @Override
    public boolean isPauseScreen() { return false; }
}
