/*
 * Lists the icons the widgets pass to Paint.icon and Paint.iconOnText; constants carry no fields.
 */
package com.sytelix.justreplay.gui.ui;

/** Icons drawable with {@link Paint#icon}. */
public enum Icon {
    PLAY, PAUSE, SKIP_START, SKIP_END, REWIND, FORWARD,
    CAMERA, CUT, KEY, TRASH, EYE, EYE_OFF, PLUS, MINUS, GEAR,
    FILM, FOLDER, SPEAKER, SPEAKER_OFF, FLAG, PERSON, HELP, SAVE,
    CHECK, CLOSE, CHEVRON_LEFT, CHEVRON_RIGHT, CHEVRON_DOWN, CHEVRON_UP,
    SEARCH, EDIT, COPY, TARGET, PATH, EXPORT, CLOCK, SORT, RECORD,
    SIDEBAR, CUBE, PIN, FIT, ROTATE, ANGLE, STOP, BOLT, END,
    /**
     * The trailing comma after MOUSE is legal and adds no constant.
     */
    PUZZLE, SCENE, DOT, ARROW_UP, ARROW_DOWN, KEYBOARD, MOUSE,
}
