// Stand-in for NeoForge's KeyConflictContext: the in-game context, active while no screen is open, written from the mod's calls.
package net.neoforged.neoforge.client.settings;

import net.minecraft.client.Minecraft;

/**
 * Only IN_GAME; NeoForge also defines UNIVERSAL and GUI.
 */
public enum KeyConflictContext implements IKeyConflictContext {
    IN_GAME {
        @Override
        public boolean isActive() {
            return Minecraft.getInstance().screen == null;
        }

        @Override
        public boolean conflicts(IKeyConflictContext other) {
            return this == other;
        }
    }
}
