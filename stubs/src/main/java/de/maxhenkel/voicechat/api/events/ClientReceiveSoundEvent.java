// Stand-in for Simple Voice Chat's ClientReceiveSoundEvent: a received voice frame, by the kind of its source, written from the mod's calls.
package de.maxhenkel.voicechat.api.events;

import de.maxhenkel.voicechat.api.Position;

import java.util.UUID;

public abstract class ClientReceiveSoundEvent {
    private final UUID id;
    private final short[] rawAudio;

    protected ClientReceiveSoundEvent(UUID id, short[] rawAudio) {
        this.id = id;
        this.rawAudio = rawAudio;
    }

    /** The sending channel's id. */
    public UUID getId() {
        return id;
    }

    public short[] getRawAudio() {
        return rawAudio;
    }

    /** Voice of an entity, heard from where it stands. */
    public static class EntitySound extends ClientReceiveSoundEvent {
        private final UUID entityId;
        private final float distance;

        public EntitySound(UUID id, UUID entityId, float distance, short[] rawAudio) {
            super(id, rawAudio);
            this.entityId = entityId;
            this.distance = distance;
        }

        public UUID getEntityId() {
            return entityId;
        }

        public float getDistance() {
            return distance;
        }
    }

    /** Voice heard from a place in the world. */
    public static class LocationalSound extends ClientReceiveSoundEvent {
        private final Position position;
        private final float distance;

        public LocationalSound(UUID id, Position position, float distance, short[] rawAudio) {
            super(id, rawAudio);
            this.position = position;
            this.distance = distance;
        }

        public Position getPosition() {
            return position;
        }

        public float getDistance() {
            return distance;
        }
    }

    /** Voice heard the same everywhere. */
    public static class StaticSound extends ClientReceiveSoundEvent {
        public StaticSound(UUID id, short[] rawAudio) {
            super(id, rawAudio);
        }
    }
}
