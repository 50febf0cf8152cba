// Stand-in for Minecraft's GameType, not the game's code.
package net.minecraft.world.level;

public enum GameType {
	SURVIVAL
}
