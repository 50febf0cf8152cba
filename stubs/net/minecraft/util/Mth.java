// Stand-in for Minecraft's Mth, not the game's code.
package net.minecraft.util;

public final class Mth {

	private Mth() {
	}

	public static int floor(final double value) {
		return (int) Math.floor(value);
	}
}
