// Stand-in for the host's Options: the game settings, the key mappings (vanilla and registered) and their
// bindings read from options.txt.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundSource;
import org.lwjgl.glfw.GLFW;

public class Options {
    private static final KeyMapping.Category GAMEPLAY = KeyMapping.Category.register(Identifier.fromNamespaceAndPath("minecraft", "gameplay"));
    private static final KeyMapping.Category MOVEMENT = KeyMapping.Category.register(Identifier.fromNamespaceAndPath("minecraft", "movement"));
    private static final KeyMapping.Category INVENTORY = KeyMapping.Category.register(Identifier.fromNamespaceAndPath("minecraft", "inventory"));

    public boolean hideGui;
    public boolean pauseOnLostFocus = true;
    public final KeyMapping keyAttack = new KeyMapping("key.attack", InputConstants.Type.MOUSE, GLFW.GLFW_MOUSE_BUTTON_LEFT, GAMEPLAY);
    public final KeyMapping keyShift = new KeyMapping("key.sneak", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_LEFT_SHIFT, MOVEMENT);
    public final KeyMapping keyInventory = new KeyMapping("key.inventory", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_E, INVENTORY);
    public final KeyMapping[] keyHotbarSlots = new KeyMapping[9];
    /** Every mapping that takes key presses: the vanilla ones, then those the loader registered. */
    public KeyMapping[] keyMappings;

    private final OptionInstance<Integer> fov = new OptionInstance<>(70);
    private final OptionInstance<Integer> guiScale = new OptionInstance<>(2);
    private final OptionInstance<Integer> renderDistance = new OptionInstance<>(12);
    private final OptionInstance<Boolean> discreteMouseScroll = new OptionInstance<>(false);
    private final OptionInstance<Double> mouseWheelSensitivity = new OptionInstance<>(1.0);
    private final Map<SoundSource, Float> volumes = new HashMap<>();
    /**
     * Fixed with no setter, unlike Minecraft's switchable camera type.
     */
    private final CameraType cameraType = CameraType.FIRST_PERSON;

    public Options() {
        for (int i = 0; i < 9; i++) {
            keyHotbarSlots[i] = new KeyMapping("key.hotbar." + (i + 1), InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_1 + i, INVENTORY);
        }
        keyMappings = new KeyMapping[3 + 9];
        keyMappings[0] = keyAttack;
        keyMappings[1] = keyShift;
        keyMappings[2] = keyInventory;
        System.arraycopy(keyHotbarSlots, 0, keyMappings, 3, 9);
    }

    /** Reads {@code options.txt} of the game directory, if any: each line {@code key_<mapping>:<key name>} binds that mapping. */
    public void load(File gameDirectory) {
        Path file = gameDirectory.toPath().resolve("options.txt");
        if (!Files.isRegularFile(file)) return;
        try {
            for (String line : Files.readAllLines(file)) {
                int colon = line.indexOf(':');
                // Only key bindings are read and other lines such as fov or guiScale are skipped,
                // unlike Minecraft, which loads every option.
                if (!line.startsWith("key_") || colon < 0) continue;
                String name = line.substring(4, colon);
                for (KeyMapping mapping : keyMappings) {
                    if (mapping.getName().equals(name)) mapping.setKey(InputConstants.getKey(line.substring(colon + 1).strip()));
                }
            }
        } catch (IOException e) {
            // Unlike Minecraft, loading does not rebuild the key table, so resetMapping must
            // follow before rebound keys take presses.
            throw new UncheckedIOException(e);
        }
    }

    public OptionInstance<Integer> fov() {
        return fov;
    }

    public OptionInstance<Integer> guiScale() {
        return guiScale;
    }

    public OptionInstance<Integer> renderDistance() {
        return renderDistance;
    }

    public OptionInstance<Boolean> discreteMouseScroll() {
        return discreteMouseScroll;
    }

    public OptionInstance<Double> mouseWheelSensitivity() {
        return mouseWheelSensitivity;
    }

    public CameraType getCameraType() {
        return cameraType;
    }

    public float getSoundSourceVolume(SoundSource source) {
        return volumes.getOrDefault(source, 1f);
    }
}
