package com.sytelix.justreplay.editor.fx;

/**
 * Metadata d'un parametre d'effet : nom, plage, defaut, pas, et (optionnellement) une liste de valeurs nommees
 * pour les reglages "a etats" (ex. le ratio du letterbox). Les reglages a etats ne sont pas animables en keyframes.
 */
public record FxParam(String name, float min, float max, float def, float step, String[] choices) {

    public static FxParam of(String name, float min, float max, float def, float step) {
        return new FxParam(name, min, max, def, step, null);
    }

    /** Un reglage a etats : choisit parmi des valeurs nommees. */
    public static FxParam choice(String name, int def, String... values) {
        // Indices run 0..values.length-1 in steps of 1, so a choice value is an index into values;
        // four values give the range 0..3.
        return new FxParam(name, 0, values.length - 1, def, 1, values);
    }

    /** Vrai si ce reglage est un choix parmi des etats nommes. */
    public boolean isChoice() {
        return choices != null;
    }

    /** Vrai si ce reglage peut etre anime en valeurs continues entre deux keyframes. */
    public boolean keyframeable() {
        return choices == null;
    }

    /** Clamp finite values into [min,max] (NaN/Infinity fall back to the default). Choice params stay integral. */
    public float clamp(float v) {
        // Needed because Math.min and Math.max pass NaN through, so a NaN would otherwise come
        // back unclamped.
        if (!Float.isFinite(v)) return def;
        v = Math.max(min, Math.min(max, v));
        // Rounding comes after clamping, so an integral min and max keep the result in range; 2.6
        // becomes 3.0.
        return isChoice() ? Math.round(v) : v;
    }

    /** Cle de traduction du nom de parametre. */
    public String translationKey() {
        return "justreplay.fx.param." + name;
    }
}
