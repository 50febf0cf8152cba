// Stand-in for the physics library's SubLevelContainer, not the library's code: the sub-levels of
// one level, each in its own plot.
package dev.ryanhcode.sable.api.sublevel;

import dev.ryanhcode.sable.companion.math.BoundingBox3dc;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.storage.SubLevelRemovalReason;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

public class SubLevelContainer {

	protected final Map<Long, SubLevel> plots = new LinkedHashMap<>();
	private final Level level;

	public SubLevelContainer(final Level level) {
		this.level = level;
	}

	public Level getLevel() {
		return level;
	}

	public SubLevel getSubLevel(final int plotX, final int plotZ) {
		return plots.get(ChunkPos.asLong(plotX, plotZ));
	}

	public Iterable<SubLevel> queryIntersecting(final BoundingBox3dc box) {
		final List<SubLevel> found = new ArrayList<>();
		for (final SubLevel subLevel : plots.values()) {
			if (subLevel.boundingBox().intersects(box)) {
				found.add(subLevel);
			}
		}
		return found;
	}

	public void removeSubLevel(final int plotX, final int plotZ, final SubLevelRemovalReason reason) {
		final SubLevel subLevel = plots.remove(ChunkPos.asLong(plotX, plotZ));
		if (subLevel != null) {
			subLevel.markRemoved();
		}
	}
}
