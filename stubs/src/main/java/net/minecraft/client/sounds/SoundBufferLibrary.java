// Stand-in for the host's SoundBufferLibrary: opens sound files from the class path's assets, written from the mod's calls.
package net.minecraft.client.sounds;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.CompletableFuture;
import net.minecraft.resources.Identifier;

public class SoundBufferLibrary {
    /** Decodes assets/namespace/path (Ogg Vorbis) as a stream. */
    public CompletableFuture<AudioStream> getStream(Identifier file, boolean looping) {
        String name = "assets/" + file.getNamespace() + "/" + file.getPath();
        InputStream in = SoundBufferLibrary.class.getClassLoader().getResourceAsStream(name);
        try {
            if (in == null) throw new FileNotFoundException(name);
            return CompletableFuture.completedFuture(new JOrbisAudioStream(new BufferedInputStream(in)));
        } catch (IOException e) {
            return CompletableFuture.failedFuture(e);
        }
    }
}
