// Stand-in for Minecraft's SectionPos, not the game's code: a 16-block cube's coordinates.
package net.minecraft.core;

public record SectionPos(int x, int y, int z) {
}
