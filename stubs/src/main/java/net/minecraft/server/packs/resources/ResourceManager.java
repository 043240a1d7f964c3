// Stand-in for the host's ResourceManager: reads a resource by its id, written from the mod's calls.
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.io.InputStream;
import net.minecraft.resources.Identifier;

public interface ResourceManager {
    InputStream open(Identifier id) throws IOException;
}
