package com.sytelix.justreplay.editor;

import java.util.Locale;

/**
 * An action clip type on an actor's timeline: a short label, how a clip of this type occupies its span,
 * its default length in ticks and the parameter a new clip starts with.
 */
public enum ActionType {
    /**
     * IDLE is the only MARKER type, and parse() returns it for any name it cannot read, so it must
     * stay defined.
     */
    IDLE("ID", Kind.MARKER, 0, ""),

    WALK("WK", Kind.STATE, 0, ""),
    RUN("RN", Kind.STATE, 0, ""),

    SWING_MAIN("SW", Kind.ONE_SHOT, 6, ""),
    SWING_OFF("SO", Kind.ONE_SHOT, 6, ""),
    ATTACK("AT", Kind.ONE_SHOT, 10, ""),
    HURT("HT", Kind.ONE_SHOT, 10, ""),
    JUMP("JP", Kind.ONE_SHOT, 0, ""),

    DEATH("DE", Kind.STATE, 0, ""),
    CROUCH("CR", Kind.STATE, 0, ""),
    SIT("SI", Kind.STATE, 0, ""),
    SLEEP("SL", Kind.STATE, 0, ""),
    SWIM("SM", Kind.STATE, 0, ""),
    ELYTRA("EL", Kind.STATE, 0, ""),
    SPIN_ATTACK("SP", Kind.STATE, 0, ""),

    USE_ITEM("US", Kind.STATE, 0, "main"),
    BLOCK("BL", Kind.STATE, 0, ""),
    BOW("BW", Kind.STATE, 0, ""),
    EAT("EA", Kind.STATE, 0, ""),
    AGGRESSIVE("AG", Kind.STATE, 0, ""),

    WAVE("WV", Kind.STATE, 0, ""),
    POINT("PT", Kind.STATE, 0, ""),
    CHEER("CH", Kind.STATE, 0, ""),
    HANDS_UP("HU", Kind.STATE, 0, ""),

    LOOK_AT("LK", Kind.STATE, 0, "camera"),
    LOOK_AROUND("LA", Kind.STATE, 0, ""),
    WANDER("WA", Kind.STATE, 0, "2"),
    WALK_TO("WT", Kind.STATE, 0, ""),
    RUN_TO("RT", Kind.STATE, 0, ""),
    FOLLOW("FO", Kind.STATE, 0, "recorder|2.5"),
    FLY("FL", Kind.STATE, 0, ""),
    ANIMATION("AN", Kind.STATE, 0, ""),
    ENTITY_EVENT("EV", Kind.ONE_SHOT, 0, "4"),
    EMOTE("EM", Kind.STATE, 0, "waving"),
    DANCE("DA", Kind.STATE, 0, "bounce|128|0"),
    CUSTOM_EMOTE("CE", Kind.STATE, 0, "example_emotes:wave");

    /** How a clip occupies its slice of the timeline. */
    public enum Kind { ONE_SHOT, STATE, MARKER }

    /**
     * Two-letter tag for each type, e.g. "WK" for WALK.
     */
    public final String shortLabel;
    /** Parameter a new clip of this type starts with. */
    public final String defaultParam;
    public final Kind kind;
    /** Default clip length in ticks. */
    public final int length;

    ActionType(String shortLabel, Kind kind, int length, String defaultParam) {
        this.shortLabel = shortLabel;
        this.kind = kind;
        this.length = length;
        this.defaultParam = defaultParam;
    }

    /** Translation key of the action's display name. */
    public String translationKey() {
        // Locale.ROOT keeps the key independent of the user's locale, e.g. SWING_MAIN gives
        // "justreplay.action.swing_main".
        return "justreplay.action." + name().toLowerCase(java.util.Locale.ROOT);
    }

    /** Tolerant parser for saved projects: unknown names fall back to {@link #IDLE} instead of throwing. */
    public static ActionType parse(String name) {
        // A null name skips parsing and yields IDLE.
        if (name != null) {
            try {
                // Saved names may differ in case and surrounding spaces: " walk " parses as WALK.
                // Locale.ROOT avoids locale-specific case rules.
                return ActionType.valueOf(name.trim().toUpperCase(java.util.Locale.ROOT));
            } catch (IllegalArgumentException ignored) {}
        }
        return IDLE;
    }
}
