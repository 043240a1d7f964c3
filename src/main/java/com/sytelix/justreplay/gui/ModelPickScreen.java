/*
 * Lists the model file names returned by ModelLibrary.list as clickable rows in a scrolling glass
 * panel. A click hands the chosen name to the onPick callback and returns to the parent screen.
 * The list is fetched anew on every init, so it reflects the library whenever the screen is opened
 * or resized. When the list is empty, an icon and a wrapped message are drawn in the middle of the
 * panel instead.
 */
package com.sytelix.justreplay.gui;

import com.sytelix.justreplay.editor.model.ModelLibrary;
import com.sytelix.justreplay.gui.ui.Form;
import com.sytelix.justreplay.gui.ui.GlassButton;
import com.sytelix.justreplay.gui.ui.GlassScreen;
import com.sytelix.justreplay.gui.ui.Icon;
import com.sytelix.justreplay.gui.ui.ListRow;
import com.sytelix.justreplay.gui.ui.Paint;
import com.sytelix.justreplay.gui.ui.ScrollArea;
import com.sytelix.justreplay.gui.ui.Theme;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Util;

public class ModelPickScreen extends GlassScreen {

    private final Screen parent;
    private final Consumer<String> onPick;
    /**
     * Starts empty so renderOverlay always has a list, even before the first init.
     */
    private List<String> files = List.of();
    private int boxX;
    private int boxY;
    private int boxW;
    private int boxH;

    public ModelPickScreen(Screen parent, Consumer<String> onPick) {
        super(Component.translatable("justreplay.model.pick.title"));
        this.parent = parent;
        this.onPick = onPick;
    }

    @Override
    protected void init() {
        files = ModelLibrary.list();
        boxW = Math.min(300, width - 24);
        // The box caps at 300 by 260 and keeps 12 px margins on small windows; the scroll area
        // sits between the 30 px header and the 34 px footer.
        boxH = Math.min(260, height - 24);
        boxX = (width - boxW) / 2;
        boxY = (height - boxH) / 2;

        var area = new ScrollArea(this, boxX + 8, boxY + 30, boxW - 16, boxH - 30 - 34);
        var form = new Form(area, boxW - 24);
        for (String file : files)
            form.full(new ListRow(Component.literal(file), b -> {
                onPick.accept(file);
                // The callback may itself open another screen; returning to the parent only while
                // this screen is still shown avoids replacing that one.
                if (minecraft.screen == this) minecraft.setScreen(parent);
            }).icon(Icon.CUBE));
        form.end();

        // Two equal buttons 3 px apart inside 12 px margins, so a boxW of 300 gives a bw of 136.
        int bw = (boxW - 24 - 3) / 2, by = boxY + boxH - 10 - 16;
        addRenderableWidget(new GlassButton(boxX + 12, by, bw, 16,
                Component.translatable("justreplay.model.pick.folder"),
                b -> Util.getPlatform().openPath(ModelLibrary.folder()))
                .icon(Icon.FOLDER));
        addRenderableWidget(new GlassButton(boxX + 12 + bw + 3, by, bw, 16,
                CommonComponents.GUI_CANCEL, b -> onClose()));
    }

    @Override
    protected void renderPanels(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        float intro = intro();
        g.pose().pushMatrix();
        g.pose().translate(0, (1.0f - intro) * 6);
        Paint.glass(g, boxX, boxY, boxW, boxH, 7);
        g.pose().popMatrix();
    }

    @Override
    protected void renderOverlay(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        Paint.iconOnText(g, Icon.CUBE, boxX + 12, boxY + 12, 10, Theme.ACCENT);
        g.text(font, Paint.ellipsize(font, title.getString(), boxW - 40),
                boxX + 27, boxY + 12, Theme.TEXT, false);
        if (files.isEmpty()) {
            Component empty = Component.translatable("justreplay.model.pick.empty");
            // The icon and text are centered on the window's horizontal middle and placed around
            // the box's vertical center.
            Paint.icon(g, Icon.FOLDER, width / 2.0f - 8, boxY + boxH / 2.0f - 22, 16, Theme.TEXT_MUTED);
            int ly = boxY + boxH / 2 + 2;
            // The message wraps at boxW - 30 and each line is centered on its own, 10 px below the
            // previous one.
            for (FormattedCharSequence line : font.split(empty, boxW - 30)) {
                g.text(font, line, width / 2 - font.width(line) / 2, ly, Theme.TEXT_DIM, false);
                ly += 10;
            }
        }
    }

    @Override
    public void onClose() {
        minecraft.setScreen(parent);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
