// Stand-in for Minecraft's ChunkPos, not the game's code: a chunk column's coordinates.
package net.minecraft.world.level;

public class ChunkPos {

	public final int x;
	public final int z;

	public ChunkPos(final int x, final int z) {
		this.x = x;
		this.z = z;
	}

	public long toLong() {
		return asLong(x, z);
	}

	public static long asLong(final int x, final int z) {
		return (x & 0xFFFFFFFFL) | (z & 0xFFFFFFFFL) << 32;
	}

	public static int getX(final long pos) {
		return (int) pos;
	}

	public static int getZ(final long pos) {
		return (int) (pos >>> 32);
	}

	@Override
	public String toString() {
		return "[" + x + ", " + z + "]";
	}
}
