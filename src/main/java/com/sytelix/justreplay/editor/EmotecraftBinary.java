/*
 * Decodes an emote byte array into an EmoteLibrary emote. read wraps the bytes and turns buffer
 * underruns into an IllegalArgumentException. parse reads the fixed header, then walks each part's
 * axis blocks into keyframe lists keyed by part * 6 + channel. After the animation chunk it scans
 * the tagged metadata chunks for a name, then hands the tracks, tick range and loop start to
 * EmoteLibrary. isName both validates part headers and detects where one part's axes stop.
 */
package com.sytelix.justreplay.editor;

import com.sytelix.justreplay.JustReplay;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Parser for the Emotecraft binary container: starts with the format version,
 * then header fields, one animation chunk, then tagged metadata chunks. All
 * multi-byte values are big-endian. Strings are length-prefixed; a metadata name
 * payload may be wrapped in quotation marks.
 */
final class EmotecraftBinary {
    /** Length of a binary UUID in bytes. */
    private static final int UUID_BYTES = 16;
    private static final int MAX_AXES = 32;

    private EmotecraftBinary() {}

    /**
     * Any read past the buffer end, including an absolute get at a bad index, surfaces as the same
     * truncation error, so callers handle a single exception type.
     */
    static EmoteLibrary.Emote read(String id, byte[] bytes) {
        try {
            return parse(id, ByteBuffer.wrap(bytes));
        } catch (BufferUnderflowException | IndexOutOfBoundsException ex) {
            throw new IllegalArgumentException("truncated Emotecraft file");
        }
    }

    private static EmoteLibrary.Emote parse(String id, ByteBuffer buf) {
        int version = buf.getInt();
        if (version < 1 || version > 64) {
            throw new IllegalArgumentException("not an Emotecraft binary file (version " + version + ")");
        }
        buf.getInt(); // skipped
        int animLen = buf.getInt();
        // animEnd is the absolute end of the animation chunk: the part loop never reads beyond it,
        // and metadata parsing jumps straight to it afterwards.
        int animEnd = buf.position() + animLen;
        if (animLen < 33 || animEnd > buf.limit()) {
            throw new IllegalArgumentException("bad animation size " + animLen);
        }
        buf.getInt();
        int beginTick = buf.getInt();
        int endTick = buf.getInt();
        buf.getInt();
        boolean isLoop = buf.get() != 0;
        int returnTick = buf.getInt();
        buf.position(buf.position() + 3); // three bytes skipped
        int partCount = buf.getInt();
        if (partCount < 0 || partCount > 64) {
            throw new IllegalArgumentException("bad part count " + partCount);
        }

        Map<Integer, List<EmoteLibrary.Key>> tracks = new HashMap<>();
        int lastTick = 0;
        boolean binaryUnknownEase = false;
        for (int p = 0; p < partCount; p++) {
            if (!isName(buf, buf.position(), animEnd)) {
                throw new IllegalArgumentException("part " + p + " has no name");
            }
            String partName = readString(buf);
            int part = EmoteLibrary.emotecraftPart(partName);
            boolean lastPart = p == partCount - 1;
            // MAX_AXES caps the blocks per part; a part stops earlier when the next part's name
            // begins, when the trailing 16 bytes begin, or when the chunk ends.
            for (int a = 0; a < MAX_AXES; a++) {
                int here = buf.position();
                if (here >= animEnd) {
                    break;
                }
                // Non-final parts end where the next part's name starts; the last
                // part ends before the trailing UUID bytes.
                if (!lastPart) {
                    if (isName(buf, here, animEnd)) {
                        break;
                    }
                } else if (animEnd - here <= UUID_BYTES) {
                    break;
                }
                buf.get(); // data format
                int keyCount = buf.getInt();
                // Each key is 9 bytes (int tick, float value, one ease byte) after a 5-byte block
                // header, computed in longs so a huge count cannot overflow; with keyCount 3 the
                // block needs here + 32 <= animEnd.
                if (keyCount < 0 || here + 5L + (long) keyCount * 9L > animEnd) {
                    throw new IllegalArgumentException("bad key count " + keyCount);
                }
                // Axes 0-2 map to channels 3-5, axes 3-5 to channels 0-2; others are ignored.
                int ch = a < 3 ? 3 + a : (a < 6 ? a - 3 : -1);
                // Keys of unknown parts or ignored axes are still read to advance the buffer but
                // are not stored; part 2, axis 4 becomes channel 1 and track key 13.
                List<EmoteLibrary.Key> keys = part < 0 || ch < 0 ? null
                        : tracks.computeIfAbsent(part * 6 + ch, k -> new ArrayList<>());
                for (int k = 0; k < keyCount; k++) {
                    int tick = buf.getInt();
                    float v = buf.getFloat();
                    int raw = buf.get() & 0xFF;
                    int ease = EmoteLibrary.binaryEase(raw);
                    if (ease < 0) {
                        binaryUnknownEase = true;
                        ease = 0;
                    }
                    // Non-finite values are dropped, and only stored keys raise lastTick.
                    if (keys != null && Float.isFinite(v)) {
                        keys.add(EmoteLibrary.key(tick, v, ease));
                        lastTick = Math.max(lastTick, tick);
                    }
                }
            }
        }
        if (binaryUnknownEase) {
            JustReplay.LOGGER.debug("Emote {} uses unknown ease ids, played linear", id);
        }

        String name = null;
        buf.position(animEnd);
        // Each metadata chunk is a tag byte plus a 4-byte length; fewer than 5 bytes left ends the
        // scan, as does a length that overruns the buffer.
        while (buf.remaining() >= 5) {
            int tag = buf.get() & 0xFF;
            // A 0x11 byte followed by 0x02 is skipped so the 0x02 tag is read next.
            if (tag == 0x11 && buf.remaining() >= 5 && (buf.get(buf.position()) & 0xFF) == 0x02) {
                continue;
            }
            int length = buf.getInt();
            if (length < 0 || length > buf.remaining()) {
                break;
            }
            int next = buf.position() + length;
            if (tag == 2 && length >= 4) {
                // A later tag-2 chunk overwrites an earlier name, even with null.
                name = readMetaString(buf, next);
            }
            // Repositioning to next keeps the chunks aligned whatever readMetaString consumed or
            // skipped.
            buf.position(next);
        }

        if (tracks.isEmpty()) {
            throw new IllegalArgumentException("no animated part");
        }
        // The loop restarts at the later of the two ticks: beginTick 5 and returnTick 0 give
        // loopStart 5.
        int loopStart = Math.max(beginTick, returnTick);
        EmoteLibrary.Emote e = EmoteLibrary.newEmote(id, name, isLoop, loopStart);
        EmoteLibrary.fillEmotecraft(e, tracks, beginTick, endTick + 1, lastTick);
        return e;
    }

    /** True when a length-prefixed printable ASCII string (a part name) starts at {@code pos}. */
    private static boolean isName(ByteBuffer buf, int pos, int limit) {
        if (pos + 4 > limit) {
            return false;
        }
        int len = buf.getInt(pos);
        // Length must be 1 to 64 and every byte 33 to 126, so spaces and control bytes fail the
        // check.
        if (len < 1 || len > 64 || pos + 4 + len > limit) {
            return false;
        }
        for (int i = 0; i < len; i++) {
            int c = buf.get(pos + 4 + i) & 0xFF;
            if (c <= 32 || c >= 127) {
                return false;
            }
        }
        return true;
    }

    /** Reads a length-prefixed ASCII string already validated by {@link #isName}. */
    private static String readString(ByteBuffer buf) {
        // Relies on isName having checked this length at the same position, so the array holds at
        // most 64 bytes.
        byte[] raw = new byte[buf.getInt()];
        buf.get(raw);
        return new String(raw, StandardCharsets.US_ASCII);
    }

    /** Metadata strings may arrive quoted. */
    private static String readMetaString(ByteBuffer buf, int payloadEnd) {
        int len = buf.getInt();
        if (len < 0 || buf.position() + len > payloadEnd) {
            return null;
        }
        byte[] raw = new byte[len];
        buf.get(raw);
        String s = new String(raw, StandardCharsets.UTF_8).trim();
        // Only one pair of surrounding quotes is stripped, after trimming; a blank result becomes
        // null.
        if (s.length() >= 2 && s.startsWith("\"") && s.endsWith("\"")) {
            s = s.substring(1, s.length() - 1);
        }
        return s.isBlank() ? null : s;
    }
}
