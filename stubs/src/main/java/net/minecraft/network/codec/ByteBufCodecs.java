// Stand-in for the host's ByteBufCodecs: codecs of the values packets carry, written from the mod's calls.
package net.minecraft.network.codec;

import com.mojang.authlib.properties.Property;
import com.mojang.authlib.properties.PropertyMap;

import io.netty.buffer.ByteBuf;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

public final class ByteBufCodecs {
    /** A profile's properties: a count, then name, value and optional signature of each. */
    public static final StreamCodec<ByteBuf, PropertyMap> GAME_PROFILE_PROPERTIES = StreamCodec.of((raw, map) -> {
        FriendlyByteBuf buf = friendly(raw);
        buf.writeCollection(map.values(), (b, p) -> {
            b.writeUtf(p.name());
            b.writeUtf(p.value());
            b.writeNullable(p.signature(), FriendlyByteBuf::writeUtf);
        });
    }, raw -> {
        PropertyMap map = new PropertyMap();
        for (Property p : friendly(raw).readList(b -> new Property(b.readUtf(), b.readUtf(), b.readNullable(FriendlyByteBuf::readUtf)))) {
            map.put(p.name(), p);
        }
        return map;
    });

    public static final StreamCodec<ByteBuf, Vec3> VEC3 = StreamCodec.of((buf, v) -> {
        buf.writeDouble(v.x);
        buf.writeDouble(v.y);
        buf.writeDouble(v.z);
    }, buf -> new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble()));

    /** An item stack: its item's registry id and its count (an empty stack is count 0). */
    public static final StreamCodec<ByteBuf, ItemStack> ITEM_STACK = StreamCodec.of((raw, stack) -> {
        FriendlyByteBuf buf = friendly(raw);
        buf.writeVarInt(stack.isEmpty() ? 0 : stack.getCount());
        if (!stack.isEmpty()) {
            // Only the item id follows the count; the host's stack codec also writes the stack's
            // data component changes.
            buf.writeVarInt(BuiltInRegistries.ITEM.getId(stack.getItem()));
        }
    }, raw -> {
        FriendlyByteBuf buf = friendly(raw);
        int count = buf.readVarInt();
        return count <= 0 ? ItemStack.EMPTY : new ItemStack(BuiltInRegistries.ITEM.byId(buf.readVarInt()), count);
    });

    private ByteBufCodecs() {
    }

    private static FriendlyByteBuf friendly(ByteBuf buf) {
        return buf instanceof FriendlyByteBuf friendly ? friendly : new FriendlyByteBuf(buf);
    }
}
