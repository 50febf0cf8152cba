// Stand-in for the physics library's SubLevel, not the library's code: a box of fixed size around
// its pose's position, in a plot of its container.
package dev.ryanhcode.sable.sublevel;

import dev.ryanhcode.sable.companion.math.BoundingBox3d;
import dev.ryanhcode.sable.companion.math.BoundingBox3dc;
import dev.ryanhcode.sable.companion.math.Pose3d;

import java.util.UUID;

import org.joml.Vector3d;

public class SubLevel {

	private final UUID id;
	private final int plotX;
	private final int plotZ;
	private final Pose3d pose = new Pose3d();
	private final Vector3d halfSize;
	private boolean removed;

	public SubLevel(final UUID id, final int plotX, final int plotZ, final BoundingBox3dc bounds) {
		this.id = id;
		this.plotX = plotX;
		this.plotZ = plotZ;
		final Vector3d min = new Vector3d(bounds.minX(), bounds.minY(), bounds.minZ());
		final Vector3d max = new Vector3d(bounds.maxX(), bounds.maxY(), bounds.maxZ());
		halfSize = max.sub(min, new Vector3d()).mul(0.5);
		pose.position().set(min.add(halfSize));
	}

	public UUID getUniqueId() {
		return id;
	}

	public int plotX() {
		return plotX;
	}

	public int plotZ() {
		return plotZ;
	}

	public Pose3d logicalPose() {
		return pose;
	}

	public BoundingBox3dc boundingBox() {
		final Vector3d p = pose.position();
		return new BoundingBox3d(p.x - halfSize.x, p.y - halfSize.y, p.z - halfSize.z, p.x + halfSize.x, p.y + halfSize.y, p.z + halfSize.z);
	}

	public boolean isRemoved() {
		return removed;
	}

	public void markRemoved() {
		removed = true;
	}
}
