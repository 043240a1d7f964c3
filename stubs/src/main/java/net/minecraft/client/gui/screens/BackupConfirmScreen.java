// Stand-in for the host's BackupConfirmScreen: asks before opening an old world; its skip button opens it.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

public class BackupConfirmScreen extends Screen {
    private final Runnable onSkip;

    public BackupConfirmScreen(Runnable onSkip) {
        super(Component.literal("Backup"));
        this.onSkip = onSkip;
    }

    @Override
    protected void init() {
        // Only a skip button; the game's screen also offers backup and cancel.
        addRenderableWidget(new Button(width / 2 - 75, height / 2, 150, 20,
                Component.translatable("selectWorld.backupJoinSkipButton"), b -> onSkip.run(), message -> message.get()) {
        });
    }
}
