/*
 * Connects the voice chat API to the replay recorder. On initialization it gives VoiceBridge two
 * codec factories built from the API: one makes encode-only codecs and the other makes decode-only
 * codecs. Event registration then routes each kind of received sound, plus the local microphone
 * audio, into VoiceRecorder. Each received sound is tagged with a VoiceTrack, an id, coordinates
 * and a distance.
 */
package com.sytelix.justreplay.voice.plugin;

import com.sytelix.justreplay.voice.VoiceBridge;
import com.sytelix.justreplay.voice.VoiceRecorder;
import com.sytelix.justreplay.voice.VoiceTrack;

import de.maxhenkel.voicechat.api.ForgeVoicechatPlugin;
import de.maxhenkel.voicechat.api.Position;
import de.maxhenkel.voicechat.api.VoicechatApi;
import de.maxhenkel.voicechat.api.VoicechatPlugin;
import de.maxhenkel.voicechat.api.events.ClientReceiveSoundEvent;
import de.maxhenkel.voicechat.api.events.ClientSoundEvent;
import de.maxhenkel.voicechat.api.events.EventRegistration;
import de.maxhenkel.voicechat.api.opus.OpusDecoder;
import de.maxhenkel.voicechat.api.opus.OpusEncoder;
import de.maxhenkel.voicechat.api.opus.OpusEncoderMode;

/**
 * Simple Voice Chat integration: installs the Opus codec bridge and forwards received
 * voice audio and the own microphone audio to the recorder.
 */
@ForgeVoicechatPlugin
public final class JustReplayVoicechatPlugin implements VoicechatPlugin {

    @Override
    public String getPluginId() {
        return "justreplay";
    }

    @Override
    public void initialize(VoicechatApi api) {
        // Each supplier call builds a fresh codec with its own encoder or decoder, so codecs from
        // the first supplier may only encode and codecs from the second may only decode.
        VoiceBridge.install(
                () -> new OpusCodec(api.createEncoder(OpusEncoderMode.VOIP), null),
                () -> new OpusCodec(null, api.createDecoder()));
    }

    @Override
    public void registerEvents(EventRegistration registration) {
        // Received voice: entity (0), locational (1) and static (2) sounds. We only watch, we never cancel.
        registration.registerEvent(ClientReceiveSoundEvent.EntitySound.class, event -> VoiceRecorder.onVoice(VoiceTrack.ENTITY,
                event.getEntityId(), Double.NaN, Double.NaN, Double.NaN, event.getDistance(), event.getRawAudio()));
        // Locational sounds are the only kind here with a world position, so only this handler
        // unpacks real x, y and z values; entity and static sounds pass NaN instead.
        registration.registerEvent(ClientReceiveSoundEvent.LocationalSound.class, event -> {
            Position position = event.getPosition();
            VoiceRecorder.onVoice(VoiceTrack.LOCATIONAL, event.getId(),
                    position.getX(), position.getY(), position.getZ(), event.getDistance(), event.getRawAudio());
        });
        // Static sounds carry no distance from the event, so zero is passed in its place.
        registration.registerEvent(ClientReceiveSoundEvent.StaticSound.class, event -> VoiceRecorder.onVoice(VoiceTrack.STATIC,
                event.getId(), Double.NaN, Double.NaN, Double.NaN, 0F, event.getRawAudio()));
        // Own microphone audio, with the configured voice chat distance.
        registration.registerEvent(ClientSoundEvent.class, event -> VoiceRecorder.onMicrophone(
                (float) event.getVoicechat().getVoiceChatDistance(), event.getRawAudio()));
    }

    /** Wraps an SVC Opus encoder or decoder; the unused one is null. */
    private static final class OpusCodec implements VoiceBridge.Codec {
        private final OpusEncoder encoder;
        private final OpusDecoder decoder;

        /**
         * Exactly one argument is non-null, as passed by initialize; that decides which of encode
         * or decode may be called.
         */
        OpusCodec(OpusEncoder encoder, OpusDecoder decoder) {
            this.encoder = encoder;
            this.decoder = decoder;
        }

        @Override
        public byte[] encode(short[] pcm) {
            return encoder.encode(pcm);
        }

        @Override
        public short[] decode(byte[] data) {
            return decoder.decode(data);
        }

        /**
         * The null checks let one close method release whichever half this codec owns.
         */
        @Override
        public void close() {
            if (encoder != null) {
                encoder.close();
            }
            if (decoder != null) {
                decoder.close();
            }
        }
    }
}
