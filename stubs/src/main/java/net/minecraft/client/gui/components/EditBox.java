// Stand-in for the host's EditBox: a one-line text field that keeps its value and cursor and calls its responder.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import org.lwjgl.glfw.GLFW;

public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int cursorPos;
    private int maxLength = 32;
    private boolean bordered = true;
    private boolean editable = true;
    private boolean textShadow = true;
    private int textColor = 0xFFE0E0E0;
    private int textColorUneditable = 0xFF707070;
    private Component hint;
    private Consumer<String> responder;
    private Predicate<String> filter = s -> true;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String text) {
        if (!filter.test(text)) return;
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        moveCursorToEnd(false);
        changed();
    }

    /** Inserts {@code text} at the cursor, cut to the room left under the maximum length. */
    public void insertText(String text) {
        // There is no selection to replace and no stripping of disallowed characters, both of
        // which the host's insertText does.
        String cut = text.substring(0, Math.min(text.length(), Math.max(0, maxLength - value.length())));
        String next = value.substring(0, cursorPos) + cut + value.substring(cursorPos);
        if (!filter.test(next)) return;
        value = next;
        cursorPos += cut.length();
        changed();
    }

    private void deleteChars(int count) {
        int from = Math.max(0, Math.min(cursorPos, cursorPos + count));
        int to = Math.min(value.length(), Math.max(cursorPos, cursorPos + count));
        if (from == to) return;
        String next = value.substring(0, from) + value.substring(to);
        if (!filter.test(next)) return;
        value = next;
        cursorPos = from;
        changed();
    }

    private void changed() {
        if (responder != null) responder.accept(value);
    }

    public void setResponder(Consumer<String> responder) {
        this.responder = responder;
    }

    public void setFilter(Predicate<String> filter) {
        this.filter = filter;
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
        if (value.length() > maxLength) {
            value = value.substring(0, maxLength);
            changed();
        }
        cursorPos = Math.min(cursorPos, value.length());
    }

    public int getCursorPosition() {
        return cursorPos;
    }

    public void setCursorPosition(int pos) {
        cursorPos = Math.max(0, Math.min(value.length(), pos));
    }

    /**
     * The select flag is ignored here and in moveCursorToEnd; the host extends the selection when
     * it is true.
     */
    public void moveCursorToStart(boolean select) {
        cursorPos = 0;
    }

    public void moveCursorToEnd(boolean select) {
        cursorPos = value.length();
    }

    public void setHint(Component hint) {
        this.hint = hint;
    }

    public void setTextColor(int color) {
        this.textColor = color;
    }

    public void setTextColorUneditable(int color) {
        this.textColorUneditable = color;
    }

    public void setTextShadow(boolean shadow) {
        this.textShadow = shadow;
    }

    public boolean isBordered() {
        return bordered;
    }

    public void setBordered(boolean bordered) {
        this.bordered = bordered;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public int getInnerWidth() {
        return isBordered() ? width - 8 : width;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (!isFocused() || !visible) return false;
        // Only these keys are handled, with none of the host's shift selection, word moves or copy
        // and paste.
        switch (event.key()) {
            case GLFW.GLFW_KEY_BACKSPACE -> {
                if (editable) deleteChars(-1);
            }
            case GLFW.GLFW_KEY_DELETE -> {
                if (editable) deleteChars(1);
            }
            case GLFW.GLFW_KEY_LEFT -> setCursorPosition(cursorPos - 1);
            case GLFW.GLFW_KEY_RIGHT -> setCursorPosition(cursorPos + 1);
            case GLFW.GLFW_KEY_HOME -> moveCursorToStart(false);
            case GLFW.GLFW_KEY_END -> moveCursorToEnd(false);
            default -> {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean charTyped(CharacterEvent event) {
        // Any non-control character is taken, where the host admits only characters allowed in
        // chat.
        if (!isFocused() || !visible || !editable || Character.isISOControl(event.codepoint())) return false;
        insertText(Character.toString(event.codepoint()));
        return true;
    }

    /** A click puts the cursor before the character under it. */
    @Override
    public void onClick(MouseButtonEvent event, boolean doubleClick) {
        int pad = isBordered() ? 4 : 0;
        // Widths count from the value's start, ignoring how far the host would have scrolled the
        // shown text.
        String shown = font.plainSubstrByWidth(value, (int) event.x() - getX() - pad);
        setCursorPosition(shown.length());
    }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
        output.add(getMessage());
    }
}
