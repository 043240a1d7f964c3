// Stand-in for NeoForge's KeyModifier: the modifier key a mapping needs, written from the mod's calls (KeyMapping.getKeyModifier).
package net.neoforged.neoforge.client.settings;

public enum KeyModifier {
    CONTROL,
    SHIFT,
    ALT,
    NONE
}
