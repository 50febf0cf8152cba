// Stand-in for the physics library's SubLevelPhysicsSystem, not the library's code: one level's
// sub-levels, pipeline, physics tickets and holding chunks, ticked once a game tick.
package dev.ryanhcode.sable.sublevel.system;

import dev.ryanhcode.sable.api.physics.BodyStorePipeline;
import dev.ryanhcode.sable.api.physics.PhysicsPipeline;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.storage.holding.SubLevelHoldingChunkMap;
import dev.ryanhcode.sable.sublevel.storage.serialization.SubLevelData;
import dev.ryanhcode.sable.sublevel.system.ticket.PhysicsChunkTicketManager;

import net.minecraft.server.level.ServerLevel;

public class SubLevelPhysicsSystem {

	/** Seconds per game tick. */
	private static final double TIME_STEP = 1 / 20.0;

	private final ServerLevel level;
	private final ServerSubLevelContainer container;
	private final PhysicsPipeline pipeline = new BodyStorePipeline();
	private final PhysicsChunkTicketManager ticketManager = new PhysicsChunkTicketManager();
	private final SubLevelHoldingChunkMap holdingChunkMap;

	public SubLevelPhysicsSystem(final ServerLevel level) {
		this.level = level;
		container = new ServerSubLevelContainer(level);
		holdingChunkMap = new SubLevelHoldingChunkMap(this);
		level.getChunkSource().onUnload = holdingChunkMap::processUnload;
	}

	public ServerLevel getLevel() {
		return level;
	}

	public ServerSubLevelContainer getContainer() {
		return container;
	}

	public PhysicsPipeline getPipeline() {
		return pipeline;
	}

	public SubLevelHoldingChunkMap getHoldingChunkMap() {
		return holdingChunkMap;
	}

	public ServerSubLevel load(final SubLevelData data) {
		final ServerSubLevel subLevel = container.add(data.id(), data.bounds());
		pipeline.add(subLevel, data.linearVelocity());
		return subLevel;
	}

	public void tick() {
		holdingChunkMap.tick();
		ticketManager.update(level, container, this, pipeline, TIME_STEP);
		pipeline.step(TIME_STEP);
	}
}
