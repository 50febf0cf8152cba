// Stand-in for the physics library's ServerSubLevelContainer, not the library's code.
package dev.ryanhcode.sable.api.sublevel;

import dev.ryanhcode.sable.companion.math.BoundingBox3dc;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;

public class ServerSubLevelContainer extends SubLevelContainer {

	private int nextPlot;

	public ServerSubLevelContainer(final ServerLevel level) {
		super(level);
	}

	/** A copy, so callers may unload sub-levels while they walk it. */
	public List<ServerSubLevel> getAllSubLevels() {
		final List<ServerSubLevel> all = new ArrayList<>();
		for (final SubLevel subLevel : plots.values()) {
			all.add((ServerSubLevel) subLevel);
		}
		return all;
	}

	public ServerSubLevel add(final UUID id, final BoundingBox3dc bounds) {
		final ServerSubLevel subLevel = new ServerSubLevel(id, nextPlot++, 0, bounds);
		plots.put(ChunkPos.asLong(subLevel.plotX(), subLevel.plotZ()), subLevel);
		return subLevel;
	}
}
