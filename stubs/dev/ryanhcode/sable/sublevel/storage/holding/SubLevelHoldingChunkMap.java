// Stand-in for the physics library's SubLevelHoldingChunkMap, not the library's code: unloaded
// sub-levels kept per chunk column, as if saved with that column.
package dev.ryanhcode.sable.sublevel.storage.holding;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3d;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.storage.SubLevelRemovalReason;
import dev.ryanhcode.sable.sublevel.storage.serialization.SubLevelData;
import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.world.level.ChunkPos;

import org.joml.Vector3d;

public class SubLevelHoldingChunkMap {

	private final SubLevelPhysicsSystem system;
	private final Map<Long, SubLevelHoldingChunk> chunks = new LinkedHashMap<>();

	public SubLevelHoldingChunkMap(final SubLevelPhysicsSystem system) {
		this.system = system;
	}

	public Collection<SubLevelHoldingChunk> getChunks() {
		return chunks.values();
	}

	public void moveToUnloaded(final ServerSubLevel subLevel, final ChunkPos pos) {
		final SubLevelData data = new SubLevelData(subLevel.getUniqueId(), subLevel.boundingBox(),
				system.getPipeline().getLinearVelocity(subLevel, new Vector3d()));
		system.getContainer().removeSubLevel(subLevel.plotX(), subLevel.plotZ(), SubLevelRemovalReason.UNLOADED);
		chunks.computeIfAbsent(pos.toLong(), key -> new SubLevelHoldingChunk(pos)).stored.add(data);
	}

	/** A column left memory: every sub-level over it is unloaded with it. */
	public void processUnload(final ChunkPos pos) {
		final SubLevelContainer container = system.getContainer();
		final BoundingBox3d column = new BoundingBox3d(pos.x << 4, -64, pos.z << 4, (pos.x + 1) << 4, 320, (pos.z + 1) << 4);
		for (final SubLevel subLevel : container.queryIntersecting(column)) {
			moveToUnloaded((ServerSubLevel) subLevel, pos);
		}
	}

	/** The holding chunks in memory try their stored sub-levels. */
	public void tick() {
		for (final SubLevelHoldingChunk chunk : chunks.values()) {
			if (system.getLevel().getChunkSource().getChunkNow(chunk.pos.x, chunk.pos.z) != null) {
				chunk.stored.removeIf(data -> {
					if (!SubLevelHoldingChunk.canLoadSubLevel(system.getLevel(), data)) {
						return false;
					}
					system.load(data);
					return true;
				});
			}
		}
	}
}
