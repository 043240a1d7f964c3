// Stand-in for the host's JOrbisAudioStream: decodes Ogg Vorbis with the jorbis package, written from the mod's calls.
package net.minecraft.client.sounds;

import com.jcraft.jogg.Packet;
import com.jcraft.jogg.Page;
import com.jcraft.jogg.StreamState;
import com.jcraft.jogg.SyncState;
import com.jcraft.jorbis.Block;
import com.jcraft.jorbis.Comment;
import com.jcraft.jorbis.DspState;
import com.jcraft.jorbis.Info;
import it.unimi.dsi.fastutil.floats.FloatArrayList;
import it.unimi.dsi.fastutil.floats.FloatConsumer;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import javax.sound.sampled.AudioFormat;

public class JOrbisAudioStream implements AudioStream {
    private static final int READ_SIZE = 4096;

    private final InputStream input;
    private final SyncState sync = new SyncState();
    private final StreamState stream = new StreamState();
    private final Page page = new Page();
    private final Packet packet = new Packet();
    private final Info info = new Info();
    private final DspState dsp = new DspState();
    private final Block block;
    private final AudioFormat format;
    private boolean endOfInput;

    /** Reads the three Vorbis headers; fails on anything else. */
    public JOrbisAudioStream(InputStream input) throws IOException {
        this.input = input;
        sync.init();
        if (!nextPage()) throw new IOException("not an Ogg stream");
        stream.init(page.serialno());
        stream.pagein(page);
        info.init();
        Comment comment = new Comment();
        comment.init();
        for (int header = 0; header < 3; header++) {
            if (!nextPacket() || info.synthesis_headerin(comment, packet) < 0) {
                throw new IOException("not a Vorbis stream");
            }
        }
        dsp.synthesis_init(info);
        block = new Block(dsp);
        format = new AudioFormat(info.rate, 16, info.channels, true, false);
    }

    /** Pulls the next page into the stream state; false at the end of the input. */
    private boolean nextPage() throws IOException {
        while (true) {
            int result = sync.pageout(page);
            if (result == 1) return true;
            if (result < 0) continue; // a gap: resynchronised on the next page
            if (endOfInput) return false;
            int at = sync.buffer(READ_SIZE);
            int read = input.read(sync.data, at, READ_SIZE);
            if (read <= 0) {
                endOfInput = true;
            } else {
                sync.wrote(read);
            }
        }
    }

    /** Reads the next packet, pulling pages as needed; false at the end of the stream. */
    private boolean nextPacket() throws IOException {
        while (true) {
            int result = stream.packetout(packet);
            if (result == 1) return true;
            if (result < 0) continue;
            if (!nextPage()) return false;
            stream.pagein(page);
        }
    }

    @Override
    public AudioFormat getFormat() {
        return format;
    }

    private long decoded;

    /** Decodes one packet and hands its samples, interleaved, to output; false at the end. */
    public boolean readChunk(FloatConsumer output) throws IOException {
        if (!nextPacket()) return false;
        // The last packet's granule position is the stream's length: samples past it are padding.
        long limit = packet.e_o_s != 0 && packet.granulepos >= 0 ? packet.granulepos : Long.MAX_VALUE;
        if (block.synthesis(packet) == 0) {
            dsp.synthesis_blockin(block);
        }
        float[][][] pcm = new float[1][][];
        int[] offsets = new int[info.channels];
        int samples;
        while ((samples = dsp.synthesis_pcmout(pcm, offsets)) > 0) {
            int kept = (int) Math.max(0, Math.min(samples, limit - decoded));
            decoded += samples;
            for (int i = 0; i < kept; i++) {
                for (int channel = 0; channel < info.channels; channel++) {
                    output.accept(pcm[0][channel][offsets[channel] + i]);
                }
            }
            dsp.synthesis_read(samples);
        }
        return true;
    }

    /** At least size bytes of 16-bit little-endian PCM (whole packets), fewer at the end. */
    @Override
    public ByteBuffer read(int size) throws IOException {
        FloatArrayList samples = new FloatArrayList();
        while (samples.size() * 2 < size && readChunk(samples::add)) {
        }
        ByteBuffer out = ByteBuffer.allocateDirect(samples.size() * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < samples.size(); i++) {
            float value = Math.max(-1.0F, Math.min(1.0F, samples.getFloat(i)));
            out.putShort((short) Math.round(value * 32767.0F));
        }
        return out.flip();
    }

    @Override
    public void close() throws IOException {
        input.close();
    }
}
