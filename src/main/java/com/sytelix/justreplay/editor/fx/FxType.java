package com.sytelix.justreplay.editor.fx;

import java.util.Locale;

/** Type d'ajustement image. {@code op} = code d'operation de l'effet (0 pour les passes a part). */
public enum FxType {
    /**
     * Operation codes 1..10 are unique. Code 0 is shared by every separate pass, so op alone
     * cannot tell those types apart.
     */
    EXPOSURE(1, FxParam.of("exposure", -3f, 3f, 0f, 0.05f), FxParam.of("brightness", -0.5f, 0.5f, 0f, 0.01f)),
    CONTRAST(2, FxParam.of("contrast", 0f, 2f, 1.2f, 0.01f)),
    SATURATION(3, FxParam.of("saturation", 0f, 2f, 1.2f, 0.01f)),
    TEMPERATURE(4, FxParam.of("temperature", -1f, 1f, 0.3f, 0.01f), FxParam.of("tint", -1f, 1f, 0f, 0.01f)),
    HUE(5, FxParam.of("hue", -180f, 180f, 30f, 1f)),
    VIGNETTE(6, FxParam.of("amount", 0f, 1f, 0.4f, 0.01f), FxParam.of("softness", 0.05f, 1f, 0.5f, 0.01f)),
    GRAIN(7, FxParam.of("amount", 0f, 1f, 0.15f, 0.01f), FxParam.of("size", 1f, 4f, 1.5f, 0.1f)),
    BLACK_WHITE(8, FxParam.of("amount", 0f, 1f, 1f, 0.01f)),
    SEPIA(9, FxParam.of("amount", 0f, 1f, 1f, 0.01f)),
    LUT(10, FxParam.of("amount", 0f, 1f, 1f, 0.01f)),
    // Passes a part (code 0)
    SHARPEN(0, FxParam.of("amount", 0f, 2f, 0.5f, 0.01f)),
    BLUR(0, FxParam.of("radius", 0f, 24f, 4f, 0.5f)),
    CHROMATIC(0, FxParam.of("amount", 0f, 12f, 2f, 0.1f)),
    /**
     * The ratio labels must stay in the same order as LETTERBOX_RATIOS, because the chosen index
     * reads from that array.
     */
    LETTERBOX(0, FxParam.choice("ratio", 0, "2.39:1", "1.85:1", "2:1", "4:3"), FxParam.of("amount", 0f, 1f, 1f, 0.01f));

    /** Ratios largeur/hauteur du letterbox, indexes par le reglage {@code ratio} (0..3). */
    public static final float[] LETTERBOX_RATIOS = {2.39f, 1.85f, 2.0f, 4f / 3f};

    public final int op;
    public final FxParam[] params;

    FxType(int op, FxParam... params) {
        this.op = op;
        this.params = params;
    }

    /**
     * Returns the first parameter with that exact name, or null for an unknown key.
     */
    public FxParam param(String key) {
        for (FxParam p : params) if (p.name().equals(key)) return p;
        return null;
    }

    /** Cle de traduction du nom de l'effet (derivee du nom de l'enum, en minuscules). */
    public String translationKey() {
        return "justreplay.fx.type." + name().toLowerCase(Locale.ROOT);
    }

    /** Parse a name back to a type (null when unknown). */
    public static FxType parse(String s) {
        if (s == null) return null;
        // This is an exact, case-sensitive match on the constant name, not on the lowercase
        // translation key.
        for (FxType t : values()) if (t.name().equals(s)) return t;
        return null;
    }
}
