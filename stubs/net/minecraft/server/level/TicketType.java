// Stand-in for Minecraft's TicketType, not the game's code: a named ticket kind with a lifespan.
package net.minecraft.server.level;

import java.util.Comparator;

public record TicketType<T>(String name, long lifespan) {

	public static <T> TicketType<T> create(final String name, final Comparator<T> comparator, final int lifespan) {
		return new TicketType<>(name, lifespan);
	}
}
