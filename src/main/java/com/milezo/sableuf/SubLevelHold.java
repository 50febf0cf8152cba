package com.milezo.sableuf;

import dev.ryanhcode.sable.companion.math.Pose3d;

import org.joml.Vector3d;

/**
 * State of a sub-level that has been stopped in place because part of its footprint
 * overhangs chunks with no collision.
 */
public final class SubLevelHold {

	/**
	 * Long.MIN_VALUE is used as the unset marker because it lies far outside any tick value these
	 * fields store.
	 */
	public static final long NOT_HELD = Long.MIN_VALUE;

	/** Pose it was held at. */
	public final Pose3d anchor = new Pose3d();

	/** Velocities it had when it was held. */
	public final Vector3d linearVelocity = new Vector3d();
	public final Vector3d angularVelocity = new Vector3d();

	/**
	 * When it was held, and when it was last seen with nothing loaded under its footprint.
	 * Both are {@link #NOT_HELD} when unset.
	 */
	public long heldSince = NOT_HELD;
	public long emptySince = NOT_HELD;

	/** Whether {@link #anchor} and velocities have been captured yet. */
	public boolean anchorValid;

	/**
	 * Whether a sub-level is held depends only on heldSince. emptySince can be set or cleared on
	 * its own.
	 */
	public boolean isHeld() {
		return heldSince != NOT_HELD;
	}
}
