// Stand-in for the host's AudioStream: 16-bit PCM read in blocks, written from the mod's calls.
package net.minecraft.client.sounds;

import java.io.Closeable;
import java.io.IOException;
import java.nio.ByteBuffer;
import javax.sound.sampled.AudioFormat;

public interface AudioStream extends Closeable {
    AudioFormat getFormat();

    /** Up to size bytes of PCM; fewer or none at the end. */
    ByteBuffer read(int size) throws IOException;
}
