// Stand-in for Forge's KeyConflictContext: the in-game context, active while no screen is open, written from the mod's calls.
package net.minecraftforge.client.settings;

import net.minecraft.client.Minecraft;

/**
 * Only IN_GAME here; the game's enum also has UNIVERSAL and GUI.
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
