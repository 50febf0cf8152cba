// Stand-in for Minecraft's Level, not the game's code.
package net.minecraft.world.level;

import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.world.level.chunk.LevelChunk;

public abstract class Level {

	protected long gameTime;

	public long getGameTime() {
		return gameTime;
	}

	/**
	 * Like the game's blocking lookup, this brings the column into memory when it is not there.
	 */
	public LevelChunk getChunk(final int x, final int z) {
		return getChunkSource().load(x, z);
	}

	public abstract ServerChunkCache getChunkSource();
}
