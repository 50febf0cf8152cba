// Stand-in for Minecraft's ServerPlayer, not the game's code: a name and a position.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import net.minecraft.core.BlockPos;

public class ServerPlayer {

	public final ServerPlayerGameMode gameMode = new ServerPlayerGameMode();
	private final GameProfile profile;
	private BlockPos position = new BlockPos(0, 64, 0);

	public ServerPlayer(final GameProfile profile) {
		this.profile = profile;
	}

	public GameProfile getGameProfile() {
		return profile;
	}

	public BlockPos blockPosition() {
		return position;
	}

	public void teleportTo(final BlockPos position) {
		this.position = position;
	}
}
