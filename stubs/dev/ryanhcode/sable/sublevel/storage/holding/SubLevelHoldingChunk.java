// Stand-in for the physics library's SubLevelHoldingChunk, not the library's code: the sub-levels
// stored with one column. Stock rule: one loads back once every column under its stored bounds is
// loaded enough (ticking).
package dev.ryanhcode.sable.sublevel.storage.holding;

import dev.ryanhcode.sable.companion.math.BoundingBox3dc;
import dev.ryanhcode.sable.sublevel.storage.serialization.SubLevelData;
import dev.ryanhcode.sable.sublevel.system.ticket.PhysicsChunkTicketManager;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ChunkPos;

public class SubLevelHoldingChunk {

	public final ChunkPos pos;
	public final List<SubLevelData> stored = new ArrayList<>();

	SubLevelHoldingChunk(final ChunkPos pos) {
		this.pos = pos;
	}

	public static boolean canLoadSubLevel(final ServerLevel level, final SubLevelData data) {
		final BoundingBox3dc bounds = data.bounds();
		for (int x = Mth.floor(bounds.minX()) >> 4; x <= Mth.floor(bounds.maxX()) >> 4; x++) {
			for (int z = Mth.floor(bounds.minZ()) >> 4; z <= Mth.floor(bounds.maxZ()) >> 4; z++) {
				if (!PhysicsChunkTicketManager.isChunkLoadedEnough(level, x, z)) {
					return false;
				}
			}
		}
		return true;
	}
}
