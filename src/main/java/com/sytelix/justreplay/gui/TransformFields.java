package com.sytelix.justreplay.gui;

import com.sytelix.justreplay.gui.ui.Form;
import com.sytelix.justreplay.gui.ui.GlassButton;
import com.sytelix.justreplay.gui.ui.GlassTextField;
import com.sytelix.justreplay.gui.ui.Icon;

import java.util.Locale;

import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;

/**
 * A grid of editable numbers you type over and nudge with stepper buttons.
 */
final class TransformFields {
	private static final int STEP_W = 12;

	private final Font font;
	private final String[] labelKeys;
	private final double[] steps;
	private final double[] min;
	private final double[] max;
	final double[] values;

	private final GlassTextField[] fields;
	private final Runnable onStep;
	private boolean dirty;

	/**
	 * @param onStep run whenever a value is changed by the stepper buttons; may be null
	 */
	TransformFields(Font font, String[] labelKeys, double[] steps, double[] min, double[] max, Runnable onStep) {
		this.font = font;
		this.labelKeys = labelKeys;
		this.steps = steps;
		this.min = min;
		this.max = max;
		this.values = new double[labelKeys.length];
		this.fields = new GlassTextField[labelKeys.length];
		this.onStep = onStep;
	}

	/** Shows {@code next}; discards anything half-typed. */
	void set(double[] next) {
		// Only the overlap is copied, so a shorter next leaves the trailing values untouched.
		System.arraycopy(next, 0, values, 0, Math.min(next.length, values.length));
		// Fields stay null until build runs.
		for (int i = 0; i < fields.length; i++) if (fields[i] != null) fields[i].setValue(format(values[i]));
		dirty = false;
	}

	boolean dirty() {
		return dirty;
	}

	/** At most three decimals, without trailing zeros. */
	static String format(double value) {
		// Locale.ROOT keeps '.' as the separator that read() expects. For example, 1.500 -> "1.5",
		// 2.000 -> "2", and -0.0004 -> "-0.000" -> "-0", which is shown as "0".
		String s = String.format(Locale.ROOT, "%.3f", value).replaceAll("0+$", "").replaceAll("\\.$", "");
		return "-0".equals(s) ? "0" : s;
	}

	/** Reads the fields back into {@link #values}, ignoring anything that is not a number yet. */
	void read() {
		for (int i = 0; i < fields.length; i++) {
			if (fields[i] == null) continue;
			try {
				// A comma is read as a decimal point.
				double v = Double.parseDouble(fields[i].getValue().trim().replace(',', '.'));
				// parseDouble accepts "NaN" and "Infinity", so those are skipped here like
				// unparsable text.
				if (Double.isFinite(v)) values[i] = clamp(i, v);
			} catch (NumberFormatException ignored) {
				// Mid-typing ("-", "1."). Leave the last good value alone.
			}
		}
	}

	private double clamp(int i, double v) {
		return Math.max(min[i], Math.min(max[i], v));
	}

	/**
	 * Lays the block out in columns of three, label over a field and its two steppers.
	 */
	void build(Form f) {
		// Rows hold up to three fields, so the last row may be shorter.
		for (int start = 0; start < labelKeys.length; start += 3) {
			int end = Math.min(labelKeys.length, start + 3);
			for (int i = start; i < end; i++) f.caption(Component.translatable(labelKeys[i]), i - start, 3);
			f.next(9);

			for (int i = start; i < end; i++) {
				final int index = i;
				int x = f.cellX(i - start, 3);
				int w = f.cellWidth(1, 3);

				GlassTextField box = new GlassTextField(font, 0, Component.translatable(labelKeys[i]));
				box.setMaxLength(16);
				box.setValue(format(values[index]));
				box.setResponder(s -> dirty = true);
				box.tip(Component.translatable(labelKeys[index]));
				// The field gives up room for two steppers plus a 2 px gap.
				fields[index] = f.at(box, x, w - STEP_W * 2 - 2);

				f.at(new GlassButton(Component.empty(), b -> step(index, -1)).icon(Icon.MINUS), x + w - STEP_W * 2 - 1, STEP_W).setHeight(16);
				f.at(new GlassButton(Component.empty(), b -> step(index, +1)).icon(Icon.PLUS), x + w - STEP_W, STEP_W).setHeight(16);
			}
			f.next(16);
		}
	}

	private void step(int index, int sign) {
		// Typed text is picked up first so the step starts from it rather than from a stale value.
		read();
		// The value snaps to a multiple of the step, then clamps. With step 0.5, value 1.2 and +1:
		// 1.7 / 0.5 = 3.4 -> 3 -> 1.5.
		values[index] = clamp(index, Math.round((values[index] + sign * steps[index]) / steps[index]) * steps[index]);
		fields[index].setValue(format(values[index]));
		dirty = true;
		if (onStep != null) onStep.run();
	}
}
