// Stand-in for the host's KeyMapping: a named binding to a key with its held state and click count.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

public class KeyMapping {
    /** The mappings bound to each key: only the options' mappings, so one never registered takes no presses. */
    private static final Map<InputConstants.Key, List<KeyMapping>> MAP = new HashMap<>();

    private final String name;
    private final Category category;
    private InputConstants.Key key;
    private boolean isDown;
    private int clickCount;

    public KeyMapping(String name, InputConstants.Type type, int keyCode, Category category) {
        this.name = name;
        this.category = category;
        this.key = type.getOrCreate(keyCode);
    }

    /** NeoForge's form, with a conflict context. */
    public KeyMapping(String name, net.neoforged.neoforge.client.settings.IKeyConflictContext context,
            InputConstants.Type type, int keyCode, Category category) {
        // The conflict context is dropped, unlike NeoForge, which keeps it for conflict checks.
        this(name, type, keyCode, category);
    }

    /** Forge's form, with a conflict context and an order within the category. */
    public KeyMapping(String name, net.minecraftforge.client.settings.IKeyConflictContext context,
            InputConstants.Type type, int keyCode, Category category, int order) {
        // The conflict context and order are dropped, unlike Forge.
        this(name, type, keyCode, category);
    }

    /** A press of {@code key}: every mapping bound to it counts a click. */
    public static void click(InputConstants.Key key) {
        for (KeyMapping mapping : MAP.getOrDefault(key, List.of())) mapping.clickCount++;
    }

    /** {@code key} went down or up: every mapping bound to it follows. */
    public static void set(InputConstants.Key key, boolean down) {
        for (KeyMapping mapping : MAP.getOrDefault(key, List.of())) mapping.setDown(down);
    }

    /** Rebuilds the key-to-mappings table from the current key of each of the options' mappings. */
    public static void resetMapping() {
        MAP.clear();
        for (KeyMapping mapping : Minecraft.getInstance().options.keyMappings) {
            MAP.computeIfAbsent(mapping.key, k -> new ArrayList<>()).add(mapping);
        }
    }

    public String getName() {
        return name;
    }

    public Category getCategory() {
        return category;
    }

    public KeyModifier getKeyModifier() {
        // Always NONE, whatever modifier is bound, unlike NeoForge and Forge, which return the
        // mapping's own modifier.
        return KeyModifier.NONE;
    }

    /** The modifier key a mapping needs, as NeoForge and Forge each add it to the mapping. */
    public enum KeyModifier {
        CONTROL,
        SHIFT,
        ALT,
        NONE
    }


    /** Binds the mapping to {@code key}; the table follows at the next {@link #resetMapping()}. */
    public void setKey(InputConstants.Key key) {
        this.key = key;
    }

    public boolean isUnbound() {
        return key.equals(InputConstants.UNKNOWN);
    }

    public Component getTranslatedKeyMessage() {
        return key.getDisplayName();
    }

    public boolean matches(KeyEvent event) {
        // Only key-symbol bindings match, unlike Minecraft, which also matches scan-code bindings
        // by the event's scan code.
        return key.getType() == InputConstants.Type.KEYSYM && key.getValue() == event.key();
    }

    public boolean isDown() {
        return isDown;
    }

    public void setDown(boolean down) {
        this.isDown = down;
    }

    /** Takes one pending click, if any. */
    public boolean consumeClick() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }

    /** A group of mappings in the controls screen. */
    public record Category(Identifier id) {

        public static Category register(Identifier id) {
            return new Category(id);
        }
    }
}
