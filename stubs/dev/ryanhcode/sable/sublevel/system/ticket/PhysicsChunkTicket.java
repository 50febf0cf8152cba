// Stand-in for the physics library's PhysicsChunkTicket, not the library's code: one terrain
// section handed to the pipeline, and the tick it was last asked for.
package dev.ryanhcode.sable.sublevel.system.ticket;

import net.minecraft.core.SectionPos;

public final class PhysicsChunkTicket {

	final SectionPos pos;
	long lastRequested;

	PhysicsChunkTicket(final SectionPos pos) {
		this.pos = pos;
	}
}
