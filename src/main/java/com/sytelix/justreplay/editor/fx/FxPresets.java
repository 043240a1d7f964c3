/*
 * Builds, for five named colour-grading presets, a list of FxEffect instances bound to one camera
 * id, each with its own parameter values. translationKey turns the constant name into a lookup
 * key. build allocates a new list and new effects on every call, so a caller can edit what it gets
 * back without changing later results. Effects are appended in a fixed order for each preset, and
 * that order is the order of the returned list.
 */
package com.sytelix.justreplay.editor.fx;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Presets d'etalonnage cinema : une liste d'effets a empiler pour une camera donnee.
 * La cle de traduction d'un preset se derive du nom : {@code justreplay.fx.preset.<minuscules>}.
 */
public enum FxPresets {
    CINEMATIC, VINTAGE, NOIR, WARM, COLD;

    /** Cle de traduction du nom de preset (derivee du nom, en minuscules). */
    public String translationKey() {
        // Locale.ROOT keeps the lowercasing independent of the user's locale, so NOIR always
        // yields justreplay.fx.preset.noir.
        return "justreplay.fx.preset." + name().toLowerCase(Locale.ROOT);
    }

    /** Construit la liste d'effets du preset pour la camera donnee. */
    public List<FxEffect> build(String cam) {
        List<FxEffect> e = new ArrayList<>();
        // Every constant has a case below, so the returned list is never empty.
        switch (this) {
            case CINEMATIC -> {
                e.add(new FxEffect(FxType.CONTRAST, cam).set("contrast", 1.12f));
                e.add(new FxEffect(FxType.SATURATION, cam).set("saturation", 0.9f));
                e.add(new FxEffect(FxType.TEMPERATURE, cam).set("temperature", 0.12f).set("tint", -0.04f));
                e.add(new FxEffect(FxType.VIGNETTE, cam).set("amount", 0.35f).set("softness", 0.6f));
                e.add(new FxEffect(FxType.GRAIN, cam).set("amount", 0.06f).set("size", 1.5f));
                // ratio is the LETTERBOX choice index, so 0f selects the first choice, 2.39:1,
                // which is LETTERBOX_RATIOS[0].
                e.add(new FxEffect(FxType.LETTERBOX, cam).set("ratio", 0f).set("amount", 1f));
            }
            case VINTAGE -> {
                e.add(new FxEffect(FxType.SATURATION, cam).set("saturation", 0.7f));
                e.add(new FxEffect(FxType.SEPIA, cam).set("amount", 0.45f));
                e.add(new FxEffect(FxType.CONTRAST, cam).set("contrast", 0.9f));
                // exposure stays at its 0 default; only brightness, at 0.03, departs from the
                // defaults here.
                e.add(new FxEffect(FxType.EXPOSURE, cam).set("exposure", 0f).set("brightness", 0.03f));
                e.add(new FxEffect(FxType.VIGNETTE, cam).set("amount", 0.5f).set("softness", 0.7f));
                e.add(new FxEffect(FxType.GRAIN, cam).set("amount", 0.22f).set("size", 2.0f));
            }
            case NOIR -> {
                e.add(new FxEffect(FxType.BLACK_WHITE, cam).set("amount", 1f));
                e.add(new FxEffect(FxType.CONTRAST, cam).set("contrast", 1.35f));
                e.add(new FxEffect(FxType.VIGNETTE, cam).set("amount", 0.6f).set("softness", 0.5f));
                e.add(new FxEffect(FxType.GRAIN, cam).set("amount", 0.18f).set("size", 1.5f));
            }
            case WARM -> {
                e.add(new FxEffect(FxType.TEMPERATURE, cam).set("temperature", 0.35f).set("tint", 0.05f));
                e.add(new FxEffect(FxType.SATURATION, cam).set("saturation", 1.1f));
            }
            case COLD -> {
                // Negates WARM's temperature of 0.35 and sets tint to 0f, its default, instead of
                // WARM's 0.05.
                e.add(new FxEffect(FxType.TEMPERATURE, cam).set("temperature", -0.35f).set("tint", 0f));
                e.add(new FxEffect(FxType.SATURATION, cam).set("saturation", 0.9f));
                e.add(new FxEffect(FxType.EXPOSURE, cam).set("exposure", -0.1f).set("brightness", 0f));
            }
        }
        return e;
    }
}
