package com.milezo.sableuf;

import dev.ryanhcode.sable.companion.math.BoundingBox3dc;
import dev.ryanhcode.sable.sublevel.system.ticket.PhysicsChunkTicketManager;

import java.util.Comparator;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.TicketType;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ChunkPos;

public final class SubLevelChunks {

	/**
	 * Ticket placed on the chunks under a sub-level's footprint. Expires after 40 ticks
	 * unless it is requested again.
	 */
	public static final TicketType<ChunkPos> SUB_LEVEL_FOOTPRINT = TicketType.create("sableunloadingfix:sub_level_footprint", Comparator.comparingLong(ChunkPos::toLong), 2 * 20);

	/**
	 * A region ticket at distance 1 gets level 33 - 1 = 32. That makes the centre chunk block
	 * ticking, while its neighbours are only loaded and do not tick.
	 */
	private static final int BLOCK_TICKING_TICKET_DISTANCE = 1;

	private SubLevelChunks() {
	}

	/**
	 * Moves out one block before converting, so an edge lying exactly on a chunk border also
	 * covers the neighbouring chunk. For example, min 16.0 gives floor(15.0) >> 4 = 0, not 1. The
	 * >> shift rounds negative values down: -0.5 gives -2 >> 4 = -1.
	 */
	public static int minChunk(final double min) {
		return Mth.floor(min - 1) >> 4;
	}

	/**
	 * For example, max 15.5 gives floor(16.5) >> 4 = 1.
	 */
	public static int maxChunk(final double max) {
		return Mth.floor(max + 1) >> 4;
	}

	/**
	 * A chunk is worth keeping a sub-level alive for if Sable already considers it loaded
	 * enough for physics, or it is in the chunk cache at all. The second test covers chunks
	 * between simulation distance and view distance, which sit in memory but are rejected
	 * by {@code isChunkLoadedEnough}.
	 */
	public static boolean worthKeepingAliveFor(final ServerLevel level, final int x, final int z) {
		return PhysicsChunkTicketManager.isChunkLoadedEnough(level, x, z) || level.getChunkSource().getChunkNow(x, z) != null;
	}

	/**
	 * Whether any chunk under the given range is worth keeping alive for.
	 *
	 * <p>The single centre sample is checked first so the common case costs one lookup.
	 */
	public static boolean anyChunkLoaded(final ServerLevel level, final int minX, final int minZ, final int maxX, final int maxZ) {
		// The >> 1 rounds toward negative infinity. For example, minX -3 and maxX 0 give a centre
		// of -2.
		final int centreX = (minX + maxX) >> 1;
		final int centreZ = (minZ + maxZ) >> 1;
		if (worthKeepingAliveFor(level, centreX, centreZ)) {
			return true;
		}

		for (int x = minX; x <= maxX; ++x) {
			for (int z = minZ; z <= maxZ; ++z) {
				if (worthKeepingAliveFor(level, x, z)) {
					return true;
				}
			}
		}

		return false;
	}

	public static boolean hasLoadedChunks(final ServerLevel level, final BoundingBox3dc bounds) {
		return anyChunkLoaded(level, minChunk(bounds.minX()), minChunk(bounds.minZ()), maxChunk(bounds.maxX()), maxChunk(bounds.maxZ()));
	}

	/**
	 * Whether any part of the range is worth keeping alive for, and whether any part is
	 * outside the simulation distance - i.e. whether the range straddles the simulation
	 * distance. Returns as soon as both are known.
	 */
	public static boolean needsKeepAlive(final ServerLevel level, final int minX, final int minZ, final int maxX, final int maxZ) {
		// Returns false when the whole range is inside the simulation distance, since Sable
		// already keeps that case. It also returns false when nothing under the range is loaded at
		// all.
		boolean anyWorthKeeping = false;
		boolean anyOutsideSimulation = false;

		for (int x = minX; x <= maxX; ++x) {
			for (int z = minZ; z <= maxZ; ++z) {
				if (PhysicsChunkTicketManager.isChunkLoadedEnough(level, x, z)) {
					anyWorthKeeping = true;
				}
				else {
					anyOutsideSimulation = true;

					// Only worth the cache lookup if nothing has been found yet.
					if (!anyWorthKeeping && level.getChunkSource().getChunkNow(x, z) != null) {
						anyWorthKeeping = true;
					}
				}

				// Check after every column so the loop exits as early as possible.
				if (anyWorthKeeping && anyOutsideSimulation) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Whether collision should exist for this chunk: either it is loaded enough for Sable's
	 * physics, or collision in non-ticking chunks is enabled and the chunk is in memory.
	 */
	public static boolean hasTerrainCollision(final ServerLevel level, final int x, final int z) {
		if (PhysicsChunkTicketManager.isChunkLoadedEnough(level, x, z)) {
			return true;
		}

		// A chunk that is in memory but outside the simulation distance only counts while this
		// option is on.
		return Config.physicsInNonTickingChunks && level.getChunkSource().getChunkNow(x, z) != null;
	}

	/**
	 * Whether to keep a section loaded. Always true for chunks loaded enough for physics;
	 * otherwise only when partially loaded sub-levels are kept and the chunk still has
	 * terrain collision.
	 */
	public static boolean keepSectionLoaded(final ServerLevel level, final int x, final int z) {
		if (PhysicsChunkTicketManager.isChunkLoadedEnough(level, x, z)) {
			return true;
		}

		return Config.keepPartiallyLoadedSubLevels && hasTerrainCollision(level, x, z);
	}

	/**
	 * Adds a {@code SUB_LEVEL_FOOTPRINT} region ticket for one chunk so that it is block
	 * ticking. The ticket expires on its own unless requested again.
	 */
	public static void requestBlockTicking(final ServerLevel level, final int x, final int z) {
		final ChunkPos pos = new ChunkPos(x, z);
		// pos is both the ticket's centre and its key, so repeat requests for one chunk land on
		// the same ticket.
		level.getChunkSource().addRegionTicket(SUB_LEVEL_FOOTPRINT, pos, BLOCK_TICKING_TICKET_DISTANCE, pos);
	}
}
