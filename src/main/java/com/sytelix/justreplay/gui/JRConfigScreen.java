/*
 * Builds a settings editor from the sections and values that JRConfig.SPEC declares, picking a
 * control for each value's type. Booleans get a switch, integers a slider or a digits-only field,
 * enums a segmented choice and anything else a text field. Controls edit only the draft map, which
 * is filled with the current values when the screen is constructed. Done writes the whole draft
 * back in one SPEC.batch call, while Cancel closes and discards it. Because the draft outlives
 * init, edits survive a window resize that rebuilds the widgets.
 */
package com.sytelix.justreplay.gui;

import com.sytelix.justreplay.config.ConfigFile;
import com.sytelix.justreplay.config.JRConfig;
import com.sytelix.justreplay.export.ExportResolution;
import com.sytelix.justreplay.gui.ui.Form;
import com.sytelix.justreplay.gui.ui.GlassButton;
import com.sytelix.justreplay.gui.ui.GlassScreen;
import com.sytelix.justreplay.gui.ui.GlassSlider;
import com.sytelix.justreplay.gui.ui.GlassSwitch;
import com.sytelix.justreplay.gui.ui.GlassTextField;
import com.sytelix.justreplay.gui.ui.Icon;
import com.sytelix.justreplay.gui.ui.Paint;
import com.sytelix.justreplay.gui.ui.ScrollArea;
import com.sytelix.justreplay.gui.ui.Segmented;
import com.sytelix.justreplay.gui.ui.Theme;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

public class JRConfigScreen extends GlassScreen {

    /**
     * Prefix shared by section headers and value labels; appending a section name or value key
     * forms the translation key.
     */
    private static final String LANG = "justreplay.configuration.";

    /** Sliders only suit ranges of this size or below; beyond, a field. */
    private static final int SLIDER_RANGE = 240;

    private final Screen parent;
    /** Working copy — nothing reaches the spec until the player clicks Done. */
    private final Map<ConfigFile.Value<?>, Object> draft = new LinkedHashMap<>();
    private int boxX;
    private int boxY;
    private int boxW;
    private int boxH;

    public JRConfigScreen(Screen parent) {
        super(Component.translatable("justreplay.configuration.title"));
        this.parent = parent;
        // Insertion order follows the spec's sections, so apply later writes the values in that
        // same order.
        for (var section : JRConfig.SPEC.sections())
            for (var value : section.values())
                draft.put(value, value.get());
    }

    @Override
    protected void init() {
        boxW = Math.min(360, width - 24);
        // Unlike the other dialogs, this box always spans the window height minus an 8 px margin
        // at top and bottom.
        boxH = height - 16;
        boxX = (width - boxW) / 2;
        boxY = 8;

        var area = new ScrollArea(this, boxX + 8, boxY + 28, boxW - 16, boxH - 28 - 36);
        var form = new Form(area, boxW - 24);
        for (var section : JRConfig.SPEC.sections()) {
            form.header(Component.translatable(LANG + section.name()), null);
            for (var value : section.values()) addRow(form, value);
            form.space(2);
        }
        form.end();

        // Two equal buttons 3 px apart within 12 px margins, so a boxW of 360 gives a bw of 166.
        int bw = (boxW - 24 - 3) / 2, by = boxY + boxH - 10 - 16;
        addRenderableWidget(new GlassButton(boxX + 12, by, bw, 16, CommonComponents.GUI_CANCEL, b -> onClose()));
        addRenderableWidget(new GlassButton(boxX + 12 + bw + 3, by, bw, 16, CommonComponents.GUI_DONE, b -> {
            apply();
            onClose();
        }).style(GlassButton.Style.PRIMARY));
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void addRow(Form form, ConfigFile.Value<?> value) {
        Component label = Component.translatable(LANG + value.key());
        Component tip = Component.literal(value.comment());
        // Branches are tried in order, so an IntValue reaches the text field only when its range
        // is too wide for a slider.
        if (value instanceof ConfigFile.BoolValue) {
            form.full(new GlassSwitch(label, () -> (Boolean) draft.get(value),
                            () -> draft.put(value, !(Boolean) draft.get(value)))
                    .tip(tip));
        } else if (value instanceof ConfigFile.IntValue number
                && (long) number.max() - number.min() <= SLIDER_RANGE) {
            // Chosen when max - min is at most 240. The difference is taken in long so extreme
            // bounds cannot overflow; for example 0..100 lands here while 0..1000 falls through to
            // the text field.
            form.full(new GlassSlider(0, number.min(), number.max(), 1.0,
                    (Integer) draft.get(value),
                    v -> Component.empty().append(label).append(": " + (int) v),
                    v -> draft.put(value, (int) v)));
        } else if (value instanceof ConfigFile.IntValue) {
            form.text(() -> label, Theme.TEXT_DIM);
            var field = new GlassTextField(font, 0, label);
            // Ten characters hold every digit of a positive int; input beyond int range is left
            // for storeNumber to reject.
            field.setMaxLength(10);
            field.setValue(String.valueOf(draft.get(value)));
            field.digitsOnly();
            // Every keystroke tries to update the draft.
            field.setResponder(text -> storeNumber(value, text));
            form.full(field.tip(tip));
        } else if (value instanceof ConfigFile.EnumValue choice) {
            form.text(() -> label, Theme.TEXT_DIM);
            form.full(segmented(choice).tip(tip));
        } else {
            form.text(() -> label, Theme.TEXT_DIM);
            var field = new GlassTextField(font, 0, label);
            field.setMaxLength(512);
            field.setValue(String.valueOf(draft.get(value)));
            // A blank entry stores the value's default rather than an empty string.
            field.setResponder(text -> draft.put(value,
                    text.trim().isEmpty() ? value.defaultValue() : text.trim()));
            form.full(field.tip(tip));
        }
    }

    /** Kept as draft only when it parses, so a half-typed number never stores garbage. */
    private void storeNumber(ConfigFile.Value<?> value, String text) {
        try {
            // Empty text, or a number beyond int range such as 9999999999, throws here and leaves
            // the previous draft value in place.
            draft.put(value, Integer.parseInt(text));
        } catch (NumberFormatException ignored) {
            // Invalid for now; the draft keeps the last good value.
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private <E extends Enum<E>> Segmented<E> segmented(ConfigFile.EnumValue<E> choice) {
        // The starting segment is whatever the draft currently holds for this choice.
        return new Segmented<>(List.of(choice.choices()), (E) draft.get(choice),
                JRConfigScreen::choiceName, null, v -> draft.put(choice, v));
    }

    private static Component choiceName(Enum<?> choice) {
        // Resolutions get the same short labels as in the export screen: a translated name for
        // window mode, otherwise the height plus "p", such as 720p. Other enums show their
        // constant name.
        if (choice instanceof ExportResolution resolution) {
            return resolution.isWindow()
                    ? resolution.getTranslatedName()
                    : Component.literal(resolution.height() + "p");
        }
        return Component.literal(choice.name());
    }

    private void apply() {
        // Every draft entry is written, including untouched ones, all inside one batch call on the
        // spec.
        JRConfig.SPEC.batch(() -> draft.forEach(JRConfigScreen::store));
    }

    /** Binds the draft's value back to its own value so the compiler accepts it. */
    private static <T> void store(ConfigFile.Value<T> value, Object newValue) {
        value.set((T) newValue);
    }

    @Override
    protected void renderPanels(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        float intro = intro();
        g.pose().pushMatrix();
        // The panel is drawn (1 - intro) * 6 px lower, sliding into place as intro reaches 1.
        g.pose().translate(0, (1.0f - intro) * 6);
        Paint.glass(g, boxX, boxY, boxW, boxH, 7);
        g.pose().popMatrix();
    }

    @Override
    protected void renderOverlay(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        Paint.iconOnText(g, Icon.GEAR, boxX + 12, boxY + 11, 10, Theme.ACCENT);
        g.text(font, Paint.ellipsize(font, title.getString(), boxW - 40),
                boxX + 27, boxY + 11, Theme.TEXT, false);
    }

    @Override
    public void onClose() {
        // Returns to the parent without calling apply, so both Cancel and Escape drop the draft.
        minecraft.setScreen(parent);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
