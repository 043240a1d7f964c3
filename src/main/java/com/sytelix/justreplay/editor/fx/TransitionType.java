package com.sytelix.justreplay.editor.fx;

import java.util.Locale;

/**
 * Type de transition entre deux cameras. {@code code} = code numerique de la transition.
 * {@code directional} => on peut choisir une direction de defilement.
 */
public enum TransitionType {
    CUT(0, false), DISSOLVE(1, false), FADE_BLACK(2, false), FADE_WHITE(3, false),
    /**
     * Only WIPE and SLIDE are directional.
     */
    WIPE(4, true), SLIDE(5, true), ZOOM_BLUR(6, false), IRIS(7, false);

    /** Directions de defilement possibles (pour les transitions directionnelles). */
    public static final String[] DIRECTIONS = {"LEFT", "RIGHT", "UP", "DOWN"};
    /** Durees proposees a l'insertion d'une transition. */
    public static final int[] DURATIONS = {5, 10, 15, 20, 30, 40, 60};

    public final int code;
    public final boolean directional;

    TransitionType(int code, boolean directional) {
        this.code = code;
        this.directional = directional;
    }

    /** Cle de traduction du nom de la transition. */
    public String translationKey() {
        return "justreplay.fx.transition." + name().toLowerCase(Locale.ROOT);
    }

    /** Parse a name back to a type, defaulting to CUT. */
    public static TransitionType parse(String s) {
        // A null or unknown name falls back to CUT, unlike FxType.parse, which returns null.
        if (s != null) for (TransitionType t : values()) if (t.name().equals(s)) return t;
        return CUT;
    }

    /** Composante X de la direction (-1 gauche, +1 droite, 0 sinon). */
    public static float dirX(String dir) {
        // A null or unknown direction gives 0, and so does a vertical one: dirX("UP") is 0.
        return "LEFT".equals(dir) ? -1f : ("RIGHT".equals(dir) ? 1f : 0f);
    }

    /** Composante Y de la direction (+1 haut, -1 bas, 0 sinon). */
    public static float dirY(String dir) {
        // Y is positive upward, so DOWN gives -1.
        return "UP".equals(dir) ? 1f : ("DOWN".equals(dir) ? -1f : 0f);
    }
}
