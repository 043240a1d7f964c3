package com.sytelix.justreplay.voice;

import com.sytelix.justreplay.platform.Platform;

import java.util.function.Supplier;

/**
 * Bridge to Simple Voice Chat. Codec factories are installed from outside;
 * without them, or without the mod, no codec is created.
 */
public final class VoiceBridge {
    /** Mod id of Simple Voice Chat. */
    public static final String MOD_ID = "voicechat";

    /** A voice codec between PCM samples and encoded frames. */
    public interface Codec {
        byte[] encode(short[] pcm);

        short[] decode(byte[] data);

        void close();
    }

    private static volatile Supplier<Codec> encoders;
    private static volatile Supplier<Codec> decoders;
    private static volatile Boolean loaded;

    private VoiceBridge() {}

    public static boolean isLoaded() {
        Boolean value = loaded;
        // Two threads may both ask the platform here. Each stores the same answer.
        if (value == null) loaded = value = Platform.get().isModLoaded(MOD_ID);
        return value;
    }

    /** Registers the encoder and decoder factories. */
    public static void install(Supplier<Codec> encoderFactory, Supplier<Codec> decoderFactory) {
        // These are two separate volatile writes. A reader may see the new encoder factory before
        // the new decoder factory.
        encoders = encoderFactory;
        decoders = decoderFactory;
    }

    public static Codec newEncoder() {
        return create(encoders);
    }

    public static Codec newDecoder() {
        return create(decoders);
    }

    private static Codec create(Supplier<Codec> factory) {
        // Callers get null without a factory or without the mod and must handle it.
        if (factory == null || !isLoaded()) return null;
        try {
            return factory.get();
        } catch (Throwable t) {
            return null;
        }
    }
}
