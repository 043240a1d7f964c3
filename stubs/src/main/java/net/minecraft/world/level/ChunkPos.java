// Stand-in for the host's ChunkPos: a chunk's x and z, written from the mod's calls.
package net.minecraft.world.level;

public record ChunkPos(int x, int z) {
    /** Packs x into the low and z into the high 32 bits. */
    public static long pack(int x, int z) {
        return (x & 0xFFFFFFFFL) | (z & 0xFFFFFFFFL) << 32;
    }

    public static int getX(long packed) {
        return (int) packed;
    }

    public static int getZ(long packed) {
        return (int) (packed >>> 32);
    }
}
