// Stand-in for the host's Commands: the server's command dispatch, written from the mod's calls.
package net.minecraft.commands;

import com.mojang.logging.LogUtils;
import org.slf4j.Logger;

public class Commands {
    private static final Logger LOGGER = LogUtils.getLogger();

    /** Runs a command typed with or without its leading slash; the stand-in knows none yet. */
    public void performPrefixedCommand(CommandSourceStack source, String command) {
        String line = command.startsWith("/") ? command.substring(1) : command;
        LOGGER.info("Unknown command: {}", line);
    }
}
