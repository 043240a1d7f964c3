/*
 * Tests the emote loaders: Bedrock animation JSON, Emotecraft JSON and the Emotecraft binary
 * format all produce EmoteLibrary emotes that are sampled by tick into pose rows. Each row of a
 * sample is indexed by a bone's ordinal, plus special rows for the blend weight and whole-body
 * motion. An unanimated value is NaN, and unknown or damaged input throws
 * IllegalArgumentException.
 */
package com.sytelix.justreplay.editor;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class EmoteFormatsTest {

    /**
     * Bone ordinals index the rows of the array returned by EmoteLibrary.sample.
     */
    private static final int ARM = EmoteLibrary.Bone.RIGHT_ARM.ordinal();
    private static final int HEAD = EmoteLibrary.Bone.HEAD.ordinal();

    private static List<EmoteLibrary.Emote> parse(String json) {
        return EmoteLibrary.parse("file", JsonParser.parseString(json));
    }

    @Test
    void bedrockAnimationsMapBonesAndDrainAfterTheEnd() {
        List<EmoteLibrary.Emote> emotes = parse("""
                {"animations": {
                  "wave": {"animation_length": 1, "bones": {
                    "Right_Arm": {"rotation": {"0": [0, 0, 0], "0.5": [90, 0, 0]}}, "tail": {"rotation": [1, 1, 1]}}},
                  "nod": {"loop": "hold_on_last_frame", "bones": {"head": {"rotation": [10, 0, 0]}}}}}
                """);
        // Bedrock ids join the file name and the animation name with a colon; the "tail" bone
        // matches no bone and adds nothing.
        assertEquals(List.of("file:wave", "file:nod"), emotes.stream().map(e -> e.id).toList());
        EmoteLibrary.Emote wave = emotes.get(0);
        // An animation_length of 1 second is 20 ticks.
        assertEquals(20, wave.length(), 1e-9, "seconds become ticks");
        double[][] pose = EmoteLibrary.sample(wave, 5);
        // Tick 5 is 0.25 s, halfway to the 0.5 s key, so 45 degrees, which becomes -π/4 once X is
        // negated and converted to radians.
        assertEquals(-Math.PI / 4, pose[ARM][0], 1e-6, "halfway to 90°, the X axis flipped, in radians");
        assertTrue(Double.isNaN(pose[HEAD][0]), "an unanimated part is left alone");
        // Two ticks past the 20-tick end, the weight row has drained to 0.5.
        assertEquals(0.5, EmoteLibrary.sample(wave, 22)[EmoteLibrary.WEIGHT_ROW][0], 1e-9);
        // With hold_on_last_frame, tick 50 is still at full weight.
        assertEquals(1, EmoteLibrary.sample(emotes.get(1), 50)[EmoteLibrary.WEIGHT_ROW][0], 1e-9, "hold keeps full weight");

        // JSON with neither format's root object is refused.
        assertThrows(IllegalArgumentException.class, () -> parse("{\"format_version\": 1}"));
    }

    @Test
    void emotecraftJsonEasesLoopsAndMovesTheWholeBody() {
        EmoteLibrary.Emote emote = parse("""
                {"emote": {"beginTick": 0, "endTick": 20, "isLoop": "true", "returnTick": 10, "degrees": true,
                  "moves": [
                    {"tick": 10, "easing": "EASEINOUTQUAD", "right_arm": {"pitch": 90, "x": -5}},
                    {"tick": 20, "right_arm": {"pitch": 0}},
                    {"tick": 5, "body": {"yaw": 45}}]}}
                """).get(0);
        // An Emotecraft file holds one emote, whose id is the bare file name.
        assertEquals("file", emote.id);
        // The "body" move at tick 5 is what makes the emote move the whole body.
        assertTrue(emote.movesWholeBody());
        double[][] early = EmoteLibrary.sample(emote, 2.5);
        // From the rest key at tick 0 to 90 degrees at tick 10, tick 2.5 is t = 0.25; ease-in-out
        // quad gives 2t² = 0.125 of π/2.
        assertEquals(Math.PI / 2 * 0.125, early[ARM][0], 1e-6, "quad in-out from a rest key at the begin tick");
        assertEquals(0, early[ARM][3], 1e-6, "positions are relative to the bone's rest");
        // The loop jumps from endTick 20 back to returnTick 10, so tick 25 samples like tick 15.
        assertArrayEquals(EmoteLibrary.sample(emote, 15)[ARM], EmoteLibrary.sample(emote, 25)[ARM], 1e-9,
                "the loop comes back at the return tick");
        // At tick 20 the body yaw still holds its 45 degrees from tick 5, which is π/4.
        assertEquals(Math.PI / 4, EmoteLibrary.sample(emote, 20)[EmoteLibrary.WHOLE_ROW][1], 1e-6,
                "a closing key holds the return tick's value");
    }

    /** A binary emote: version 1, one part "head" whose pitch goes 0 → 1 with a constant ease, named "Wave". */
    private static byte[] binary() {
        ByteBuffer b = ByteBuffer.allocate(200);
        b.putInt(1).putInt(0).putInt(90);
        b.putInt(0).putInt(0).putInt(10).putInt(0).put((byte) 0).putInt(0).put(new byte[3]).putInt(1);
        b.putInt(4).put("head".getBytes(StandardCharsets.US_ASCII));
        for (int axis = 0; axis < 3; axis++) {
            b.put((byte) 0).putInt(0);
        }
        b.put((byte) 0).putInt(2);
        b.putInt(0).putFloat(0).put((byte) 0);
        b.putInt(10).putFloat(1).put((byte) 1);
        b.put(new byte[16]);
        byte[] name = "\"Wave\"".getBytes(StandardCharsets.UTF_8);
        // The outer length counts the 4-byte inner length plus the name bytes; the name is stored
        // with its quotes, which the reader strips.
        b.put((byte) 2).putInt(4 + name.length).putInt(name.length).put(name);
        // Trimming to the written position leaves no zero padding from the 200-byte buffer for the
        // reader to see.
        return Arrays.copyOf(b.array(), b.position());
    }

    @Test
    void emotecraftBinaryIsReadAndDamagedFilesRefused() {
        EmoteLibrary.Emote emote = EmotecraftBinary.read("bin", binary());
        assertEquals("Wave", emote.name(), "the quoted metadata name");
        assertEquals(11, emote.length(), 1e-9);
        assertFalse(emote.loops());
        // Under a constant ease, tick 9 still holds the old value of 0, and tick 10 jumps to 1.
        assertEquals(0, EmoteLibrary.sample(emote, 9)[HEAD][0], 1e-9, "a constant ease holds until its key");
        assertEquals(1, EmoteLibrary.sample(emote, 10)[HEAD][0], 1e-9);

        byte[] whole = binary();
        // A file cut short after 60 bytes must throw, not return a partial emote.
        assertThrows(IllegalArgumentException.class, () -> EmotecraftBinary.read("cut", Arrays.copyOf(whole, 60)));
        assertThrows(IllegalArgumentException.class,
                () -> EmotecraftBinary.read("json", "{\"emote\": {}}".getBytes(StandardCharsets.UTF_8)));
    }
}
