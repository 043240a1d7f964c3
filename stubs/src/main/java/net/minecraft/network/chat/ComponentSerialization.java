// Stand-in for the host's ComponentSerialization: components on the wire as the text they show, written from the mod's calls.
package net.minecraft.network.chat;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

/**
 * Unlike the host's codec, styles and translation keys don't survive a round trip here.
 */
public final class ComponentSerialization {
    /** A component is written as the text it shows and read back as literal text. */
    public static final StreamCodec<RegistryFriendlyByteBuf, Component> TRUSTED_STREAM_CODEC = StreamCodec.of(
            (buf, c) -> buf.writeUtf(c.getString(), Integer.MAX_VALUE),
            buf -> Component.literal(buf.readUtf(Integer.MAX_VALUE)));

    private ComponentSerialization() {
    }
}
