// Stand-in for Minecraft's ServerPlayerGameMode, not the game's code.
package net.minecraft.server.level;

import net.minecraft.world.level.GameType;

public class ServerPlayerGameMode {

	public GameType getGameModeForPlayer() {
		return GameType.SURVIVAL;
	}
}
