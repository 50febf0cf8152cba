// Stand-in for the physics library's PhysicsChunkTicketManager, not the library's code, in the
// shape of its 2.0 line (a separate expiry pass). Its stock rules: a sub-level stays loaded only
// while every column under it is loaded enough (ticking); otherwise it goes to the holding chunk of
// the first column that failed, and that column counts as failed for every later sub-level this
// tick. A loaded sub-level asks for a physics ticket per terrain section under it; a ticket not
// asked for again, or whose column is no longer loaded enough, is dropped.
package dev.ryanhcode.sable.sublevel.system.ticket;

import dev.ryanhcode.sable.api.physics.PhysicsPipeline;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3dc;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.minecraft.core.SectionPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

public class PhysicsChunkTicketManager {

	private final Map<SectionPos, PhysicsChunkTicket> tickets = new HashMap<>();

	public static boolean isChunkLoadedEnough(final ServerLevel level, final int x, final int z) {
		return level.getChunkSource().isTicking(x, z);
	}

	public void update(final ServerLevel level, final ServerSubLevelContainer container, final SubLevelPhysicsSystem system,
			final PhysicsPipeline pipeline, final double timeStep) {
		final long gameTime = level.getGameTime();
		final LongOpenHashSet unloadedChunks = new LongOpenHashSet();
		for (final ServerSubLevel subLevel : container.getAllSubLevels()) {
			if (subLevel.isRemoved()) {
				continue;
			}
			final BoundingBox3dc bounds = subLevel.boundingBox();
			final int minX = Mth.floor(bounds.minX()) >> 4;
			final int minZ = Mth.floor(bounds.minZ()) >> 4;
			final int maxX = Mth.floor(bounds.maxX()) >> 4;
			final int maxZ = Mth.floor(bounds.maxZ()) >> 4;

			ChunkPos failed = null;
			columns:
			for (int x = minX; x <= maxX; x++) {
				for (int z = minZ; z <= maxZ; z++) {
					final long pos = ChunkPos.asLong(x, z);
					if (unloadedChunks.contains(pos) || !isChunkLoadedEnough(level, x, z)) {
						unloadedChunks.add(pos);
						failed = new ChunkPos(x, z);
						break columns;
					}
				}
			}
			if (failed != null) {
				system.getHoldingChunkMap().moveToUnloaded(subLevel, failed);
				continue;
			}

			final int minY = Mth.floor(bounds.minY()) >> 4;
			final int maxY = Mth.floor(bounds.maxY()) >> 4;
			final SectionPos from = new SectionPos(minX, minY, minZ);
			for (int x = minX; x <= maxX; x++) {
				for (int y = minY; y <= maxY; y++) {
					for (int z = minZ; z <= maxZ; z++) {
						addTicket(level, pipeline, from, x, y, z, 0, gameTime);
					}
				}
			}
		}
		expirePhysicsChunkTickets(level, pipeline, gameTime);
	}

	private PhysicsChunkTicket addTicket(final Level level, final PhysicsPipeline pipeline, final SectionPos from,
			final int ox, final int oy, final int oz, final int lod, final long gameTime) {
		final SectionPos pos = new SectionPos(ox, oy, oz);
		PhysicsChunkTicket ticket = tickets.get(pos);
		if (ticket == null) {
			ticket = new PhysicsChunkTicket(pos);
			tickets.put(pos, ticket);
			pipeline.handleChunkSectionAddition(level.getChunk(ox, oz), ox, oy, oz);
		}
		ticket.lastRequested = gameTime;
		return ticket;
	}

	private void expirePhysicsChunkTickets(final ServerLevel level, final PhysicsPipeline pipeline, final long gameTime) {
		final Iterator<PhysicsChunkTicket> iterator = tickets.values().iterator();
		while (iterator.hasNext()) {
			final PhysicsChunkTicket ticket = iterator.next();
			final SectionPos pos = ticket.pos;
			if (ticket.lastRequested != gameTime || !isChunkLoadedEnough(level, pos.x(), pos.z())) {
				iterator.remove();
				pipeline.handleChunkSectionRemoval(pos.x(), pos.y(), pos.z());
			}
		}
	}
}
