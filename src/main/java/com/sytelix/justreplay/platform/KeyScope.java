package com.sytelix.justreplay.platform;

/**
 * Where a JustReplay keybinding is active.
 */
public enum KeyScope {
    /** Active during gameplay. */
    IN_GAME,

    /** Active during a replay. */
    IN_REPLAY
}
