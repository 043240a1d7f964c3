package com.sytelix.justreplay.client;

import com.mojang.blaze3d.platform.InputConstants;
import com.sytelix.justreplay.platform.ClientPlatform;
import com.sytelix.justreplay.platform.KeyScope;

import java.util.function.Consumer;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.input.KeyEvent;

/** All key mappings, created through the platform-bridged {@code KeyMapping}s. */
public final class JRKeys {

    private static final String CATEGORY = "key.categories.justreplay";

    // Recording keys.
    public static final KeyMapping RECORD = ClientPlatform.get().keyMapping(
            "key.justreplay.record", KeyScope.IN_GAME, InputConstants.Type.KEYSYM,
            InputConstants.KEY_F8, CATEGORY);
    public static final KeyMapping SAVE_BUFFER = ClientPlatform.get().keyMapping(
            "key.justreplay.save_buffer", KeyScope.IN_GAME, InputConstants.Type.KEYSYM,
            InputConstants.KEY_F7, CATEGORY);
    /** An ordinary recording for a configurable number of minutes; unbound by default. */
    public static final KeyMapping RECORD_NEXT = ClientPlatform.get().keyMapping(
            "key.justreplay.record_next", KeyScope.IN_GAME, InputConstants.Type.KEYSYM,
            -1, CATEGORY);

    // In-replay keys.
    public static final KeyMapping EDITOR = key("editor", InputConstants.KEY_G);
    public static final KeyMapping PLAY_PAUSE = key("play_pause", InputConstants.KEY_J);
    public static final KeyMapping SEEK_BACK = key("seek_back", InputConstants.KEY_LEFT);
    public static final KeyMapping SEEK_FORWARD = key("seek_forward", InputConstants.KEY_RIGHT);
    public static final KeyMapping SPEED_UP = key("speed_up", InputConstants.KEY_UP);
    public static final KeyMapping SPEED_DOWN = key("speed_down", InputConstants.KEY_DOWN);
    public static final KeyMapping CAMERA_KEYFRAME = key("camera_keyframe", InputConstants.KEY_K);
    public static final KeyMapping CAMERA_PATH = key("camera_path", InputConstants.KEY_O);
    public static final KeyMapping MARKER = key("marker", InputConstants.KEY_M);
    // Quick hide/show of the replay HUD.
    public static final KeyMapping TOGGLE_HUD = key("toggle_hud", InputConstants.KEY_H);
    // Switch the render camera to the recorder's view.
    public static final KeyMapping RECORDER_VIEW = key("recorder_view", InputConstants.KEY_V);
    // Leave spectate and return to the freecam, without opening the editor; unbound by default.
    public static final KeyMapping STOP_SPECTATING = key("stop_spectating", -1);

    // Quick cuts 1-9.
    public static final KeyMapping[] CUT_TO = new KeyMapping[9];

    static {
        // Slot i gets digit key i + 1 by default, so slot 0 is KEY_1 and slot 8 is KEY_9. This
        // relies on the digit key codes being consecutive.
        for (int i = 0; i < CUT_TO.length; i++) {
            CUT_TO[i] = key("cut_" + (i + 1), InputConstants.KEY_1 + i);
        }
    }

    private JRKeys() {}

    /**
     * Builds only in-replay keys. The name gets the shared prefix, so "cut_1" becomes
     * key.justreplay.cut_1 in the same category as the recording keys.
     */
    private static KeyMapping key(String name, int defaultKey) {
        // IN_REPLAY: these keys only act during a replay.
        return ClientPlatform.get().keyMapping("key.justreplay." + name, KeyScope.IN_REPLAY,
                InputConstants.Type.KEYSYM, defaultKey, CATEGORY);
    }

    /** Hands every key mapping to the loader's registrar. */
    public static void register(Consumer<KeyMapping> registrar) {
        // Every public mapping must be passed here, because one left out never reaches the
        // loader's registrar. The quick-cut slots go last, in slot order.
        registrar.accept(RECORD);
        registrar.accept(EDITOR);
        registrar.accept(PLAY_PAUSE);
        registrar.accept(SEEK_BACK);
        registrar.accept(SEEK_FORWARD);
        registrar.accept(SPEED_UP);
        registrar.accept(SPEED_DOWN);
        registrar.accept(CAMERA_KEYFRAME);
        registrar.accept(CAMERA_PATH);
        registrar.accept(MARKER);
        registrar.accept(TOGGLE_HUD);
        registrar.accept(RECORDER_VIEW);
        registrar.accept(STOP_SPECTATING);
        registrar.accept(SAVE_BUFFER);
        registrar.accept(RECORD_NEXT);
        for (KeyMapping cut : CUT_TO) {
            registrar.accept(cut);
        }
    }

    /** The quick-cut slot 0-8 (keys 1-9) bound to this key, {@code -1} if none. */
    public static int cutKeyIndex(int keyCode, int scanCode) {
        // The event carries no modifiers, so only key and scan code are compared. If two slots
        // share a key, the lower slot wins.
        for (int i = 0; i < CUT_TO.length; i++) {
            if (CUT_TO[i].matches(new KeyEvent(keyCode, scanCode, 0))) {
                return i;
            }
        }
        return -1;
    }
}
