// Stand-in for the physics library's SubLevelRemovalReason, not the library's code.
package dev.ryanhcode.sable.sublevel.storage;

public enum SubLevelRemovalReason {
	UNLOADED
}
