// Stand-in for Minecraft's ServerLevel, not the game's code: a clock, a chunk cache and players.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.level.Level;

public class ServerLevel extends Level {

	private final ServerChunkCache chunkSource = new ServerChunkCache(this);
	private final List<ServerPlayer> players = new ArrayList<>();

	@Override
	public ServerChunkCache getChunkSource() {
		return chunkSource;
	}

	public List<ServerPlayer> players() {
		return players;
	}

	public void tick() {
		gameTime++;
		chunkSource.tick();
	}
}
