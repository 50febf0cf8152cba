// Stand-in for Minecraft's LevelChunk, not the game's code: a column in memory, with no blocks.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.ChunkPos;

public record LevelChunk(ChunkPos pos) {
}
