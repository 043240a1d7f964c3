package com.sytelix.justreplay.gui.ui;

/**
 * The design system in one place: the palette, the geometry and the motion timings. Every
 * {@code int} color here is ARGB.
 */
public final class Theme {

    private Theme() {
    }

    // --- Materials. ---
    public static final int TINT = 0x700B0F16;

    /** Panel body material. */
    public static final int GLASS_TOP = 0x2EFFFFFF;
    public static final int GLASS_BOTTOM = 0x14FFFFFF;
    /** Panel edge. */
    public static final int BORDER = 0x4DFFFFFF;
    public static final int BORDER_SOFT = 0x24FFFFFF;
    /** Drop shadow. */
    public static final int SHADOW = 0x59000000;

    /** Scrim veil. */
    public static final int SCRIM_TOP = 0x66060A10;
    public static final int SCRIM_BOTTOM = 0x99060A10;

    // --- Controls. ---
    public static final int CONTROL_TOP = 0x1FFFFFFF;
    public static final int CONTROL_BOTTOM = 0x14FFFFFF;
    public static final int CONTROL_HOVER_TOP = 0x40FFFFFF;
    public static final int CONTROL_HOVER_BOTTOM = 0x24FFFFFF;
    /** Input-frame fill (rest). */
    public static final int FIELD = 0x590A0D12;
    /** Slider track & empty swatch well. */
    public static final int TRACK = 0x33FFFFFF;

    // --- Brand & semantic colors. ---
    public static final int ACCENT = 0xFF5AB4FF;
    public static final int ACCENT_DEEP = 0xFF2F86E0;
    /** The accent at a small alpha. */
    public static final int ACCENT_SOFT = 0x405AB4FF;
    public static final int DANGER = 0xFFFF6B6B;
    public static final int DANGER_SOFT = 0x40FF6B6B;
    public static final int SUCCESS = 0xFF5BE49B;
    public static final int WARNING = 0xFFFFC857;
    /** The REC indicator dot. */
    public static final int RECORD = 0xFFFF4D4D;

    // --- Content text. ---
    public static final int TEXT = 0xFFF4F7FB;
    public static final int TEXT_DIM = 0xFFB9C2CF;
    public static final int TEXT_MUTED = 0xFF7F8896;
    /** Foreground for content sitting on the accent. */
    public static final int TEXT_ON_ACCENT = 0xFF06121F;

    // --- Radii. ---
    public static final float RADIUS_S = 3;
    public static final float RADIUS_M = 5;
    public static final float RADIUS_L = 7;

    // --- Geometry. ---
    /** Tight inner gaps. */
    public static final int GAP = 3;
    /** Standard inner padding. */
    public static final int PAD = 6;
    /** Standard control row height. */
    public static final int ROW = 14;
    /** A small leading icon glyph (inside buttons / rows). */
    public static final int ICON = 9;

    // --- Motion. ---
    public static final float FAST = 22.0f;    // hover tints
    public static final float NORMAL = 14.0f;
    public static final float SLOW = 9.0f;

    /** Hover delay before a tooltip appears. */
    public static final long TOOLTIP_DELAY = 420;

    /** Linear mix of two ARGB colours (0=a, 1=b). */
    public static int mix(int a, int b, float t) {
        // t at or past either end returns that endpoint unchanged.
        if (t <= 0) {
            return a;
        }
        if (t >= 1) {
            return b;
        }
        // Alpha uses >>> so a high alpha byte doesn't sign-extend. The other channels are masked.
        int aa = a >>> 24, ar = a >> 16 & 0xFF, ag = a >> 8 & 0xFF, ab = a & 0xFF;
        int ba = b >>> 24, br = b >> 16 & 0xFF, bg = b >> 8 & 0xFF, bb = b & 0xFF;
        // Each channel is interpolated and truncated. For example, mix(0x66FFFFFF, 0xB3FFFFFF,
        // 0.5) gives alpha 102 + 38.5 → 140 (0x8C).
        return (int) (aa + (ba - aa) * t) << 24
                | (int) (ar + (br - ar) * t) << 16
                | (int) (ag + (bg - ag) * t) << 8
                | (int) (ab + (bb - ab) * t);
    }

    /** Scales a colour's alpha by {@code alpha} (content fade-in). */
    public static int fade(int argb, float alpha) {
        // Alpha values of 1 or more leave the colour untouched. Negative values are clamped to 0
        // below.
        if (alpha >= 1) {
            return argb;
        }
        // For example, fade(0x590A0D12, 0.45) gives alpha 89 * 0.45 → 40 (0x28).
        int a = (int) ((argb >>> 24) * Math.max(0f, alpha));
        return a << 24 | argb & 0xFFFFFF;
    }

    public static int withAlpha(int argb, int alpha) {
        // The alpha argument is clamped to 0..255 so it can't spill into the RGB bits.
        return Math.max(0, Math.min(255, alpha)) << 24 | argb & 0xFFFFFF;
    }

    /** Faded text colour that never goes fully transparent (stays readable while animating). */
    public static int text(int color, float alpha) {
        int a = (int) ((color >>> 24) * Math.max(0f, Math.min(1f, alpha)));
        // Alpha is held at 5 or more. For example, text(TEXT, 0.45) gives 255 * 0.45 → 114.
        return Math.max(5, a) << 24 | color & 0xFFFFFF;
    }
}
