// Stand-in for Minecraft's ServerChunkCache, not the game's code. Its rule: one view distance and one
// simulation distance around every player, in chunks (Chebyshev distance). Columns within the view
// distance are in memory, those within the simulation distance tick. A region ticket makes its
// column tick and keeps the columns within its distance in memory, until its type's lifespan has
// passed since it was last added. Columns that leave memory are handed to onUnload one at a time.
package net.minecraft.server.level;

import it.unimi.dsi.fastutil.longs.Long2ObjectLinkedOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongLinkedOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;

public class ServerChunkCache {

	public int viewDistance = 10;
	public int simulationDistance = 5;
	public Consumer<ChunkPos> onUnload = pos -> {
	};

	private final ServerLevel level;
	private final Long2ObjectLinkedOpenHashMap<LevelChunk> chunks = new Long2ObjectLinkedOpenHashMap<>();
	private LongOpenHashSet ticking = new LongOpenHashSet();
	/** Distance and the tick it was last added, per ticket. */
	private final Map<Ticket, long[]> tickets = new HashMap<>();

	private record Ticket(TicketType<?> type, long pos) {
	}

	ServerChunkCache(final ServerLevel level) {
		this.level = level;
	}

	public LevelChunk getChunkNow(final int x, final int z) {
		return chunks.get(ChunkPos.asLong(x, z));
	}

	public LevelChunk load(final int x, final int z) {
		return chunks.computeIfAbsent(ChunkPos.asLong(x, z), key -> new LevelChunk(new ChunkPos(x, z)));
	}

	public boolean isTicking(final int x, final int z) {
		return ticking.contains(ChunkPos.asLong(x, z));
	}

	public int tickingCount() {
		return ticking.size();
	}

	public int loadedCount() {
		return chunks.size();
	}

	public <T> void addRegionTicket(final TicketType<T> type, final ChunkPos pos, final int distance, final T value) {
		tickets.put(new Ticket(type, pos.toLong()), new long[] {distance, level.getGameTime()});
	}

	void tick() {
		final long now = level.getGameTime();
		tickets.entrySet().removeIf(ticket -> now - ticket.getValue()[1] > ticket.getKey().type().lifespan());

		final LongOpenHashSet newTicking = new LongOpenHashSet();
		final LongLinkedOpenHashSet inMemory = new LongLinkedOpenHashSet();
		for (final ServerPlayer player : level.players()) {
			final int x = player.blockPosition().getX() >> 4;
			final int z = player.blockPosition().getZ() >> 4;
			square(newTicking, x, z, simulationDistance);
			square(inMemory, x, z, viewDistance);
		}
		tickets.forEach((ticket, held) -> {
			newTicking.add(ticket.pos());
			square(inMemory, ChunkPos.getX(ticket.pos()), ChunkPos.getZ(ticket.pos()), (int) held[0]);
		});
		inMemory.addAll(newTicking);
		ticking = newTicking;

		inMemory.forEach(pos -> load(ChunkPos.getX(pos), ChunkPos.getZ(pos)));
		for (final long pos : chunks.keySet().toLongArray()) {
			if (!inMemory.contains(pos)) {
				chunks.remove(pos);
				onUnload.accept(new ChunkPos(ChunkPos.getX(pos), ChunkPos.getZ(pos)));
			}
		}
	}

	private static void square(final LongSet into, final int centreX, final int centreZ, final int radius) {
		for (int x = centreX - radius; x <= centreX + radius; x++) {
			for (int z = centreZ - radius; z <= centreZ + radius; z++) {
				into.add(ChunkPos.asLong(x, z));
			}
		}
	}
}
