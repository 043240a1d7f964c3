/*
 * Shows a modal that asks for one line of text, with a centered panel holding a text field and
 * Cancel and Done buttons. `init` computes the panel geometry that the two render hooks reuse, and
 * rebuilds the field on each call. Done or Enter hands the trimmed text to `onDone`, then returns
 * to `parent`. Cancel and `onClose` go back to `parent` without calling `onDone`.
 */
package com.sytelix.justreplay.gui;

import com.sytelix.justreplay.gui.ui.GlassButton;
import com.sytelix.justreplay.gui.ui.GlassScreen;
import com.sytelix.justreplay.gui.ui.GlassTextField;
import com.sytelix.justreplay.gui.ui.Icon;
import com.sytelix.justreplay.gui.ui.Paint;
import com.sytelix.justreplay.gui.ui.Theme;

import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

/**
 * Tiny modal asking for one line of text, edited in a plain {@link GlassTextField}.
 */
public class TextInputScreen extends GlassScreen {
	private final Screen parent;
	private final Component label;
	private final String initial;
	private final Consumer<String> onDone;

	private GlassTextField box;
	private int boxX, boxY, boxW, boxH;

	public TextInputScreen(Screen parent, Component title, Component label, String initial, Consumer<String> onDone) {
		super(title);
		this.parent = parent;
		this.label = label;
		this.initial = initial;
		this.onDone = onDone;
	}

	@Override
	protected void init() {
		// The width is capped at 240 and keeps a 12px margin on each side of narrow screens; for
		// example, a screen width of 200 gives boxW 176 and boxX 12.
		boxW = Math.min(240, width - 24);
		boxH = 96;
		boxX = (width - boxW) / 2;
		boxY = (height - boxH) / 2;

		// On a later `init`, `box` is still the old field, so typed text carries over instead of
		// resetting to `initial`.
		String value = box != null ? box.getValue() : initial;
		box = new GlassTextField(font, boxW - 24, label);
		box.setMaxLength(128);
		box.setValue(value);
		box.setPosition(boxX + 12, boxY + 42);
		addRenderableWidget(box);
		setInitialFocus(box);

		// The two buttons share the inner width with a 3px gap: for boxW 240, bw = (216 - 3) / 2 =
		// 106, and Done starts at boxX + 121.
		int bw = (boxW - 24 - 3) / 2;
		int by = boxY + boxH - 12 - 16;
		addRenderableWidget(new GlassButton(boxX + 12, by, bw, 16, CommonComponents.GUI_CANCEL, b -> onClose()));
		addRenderableWidget(new GlassButton(boxX + 12 + bw + 3, by, bw, 16, CommonComponents.GUI_DONE, b -> done())
				.icon(Icon.CHECK).style(GlassButton.Style.PRIMARY));
	}

	private void done() {
		// The callback runs before any navigation, so it can open a different screen.
		onDone.accept(box.getValue().trim());
		// Return to the parent unless the callback already opened another screen.
		if (minecraft.screen == this) minecraft.setScreen(parent);
	}

	@Override
	public boolean keyPressed(KeyEvent event) {
		if (event.key() == GLFW.GLFW_KEY_ENTER || event.key() == GLFW.GLFW_KEY_KP_ENTER) {
			// The event is consumed here, so the Enter key does not also reach the text field.
			done();
			return true;
		}
		return super.keyPressed(event);
	}

	@Override
	protected void renderPanels(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
		float a = intro();
		g.pose().pushMatrix();
		// The panel is drawn (1 - a) * 6 pixels lower, so it sits 6px down at a = 0 and in place
		// at a = 1.
		g.pose().translate(0f, (1f - a) * 6f);
		Paint.glass(g, boxX, boxY, boxW, boxH, 7f);
		g.pose().popMatrix();
	}

	@Override
	protected void renderOverlay(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
		Paint.circle(g, boxX + 20, boxY + 18, 8f, Theme.ACCENT_SOFT);
		Paint.iconOnText(g, Icon.EDIT, boxX + 16, boxY + 14, 8f, Theme.ACCENT);
		// The title is cut 44px short of the panel width to leave room for the icon drawn to its
		// left.
		g.text(font, Paint.ellipsize(font, title.getString(), boxW - 44), boxX + 34, boxY + 14, Theme.TEXT, false);
		g.text(font, Paint.ellipsize(font, label.getString(), boxW - 24), boxX + 13, boxY + 31, Theme.TEXT_DIM, false);
	}

	@Override
	public void onClose() {
		// Leaving this way never calls `onDone`.
		minecraft.setScreen(parent);
	}

	@Override
	public boolean isPauseScreen() {
		return false;
	}
}
