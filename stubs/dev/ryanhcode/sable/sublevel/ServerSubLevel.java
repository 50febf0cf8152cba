// Stand-in for the physics library's ServerSubLevel, not the library's code.
package dev.ryanhcode.sable.sublevel;

import dev.ryanhcode.sable.companion.math.BoundingBox3dc;

import java.util.UUID;

public class ServerSubLevel extends SubLevel {

	public ServerSubLevel(final UUID id, final int plotX, final int plotZ, final BoundingBox3dc bounds) {
		super(id, plotX, plotZ, bounds);
	}
}
