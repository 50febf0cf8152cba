// Stand-in for the physics library's SubLevelData, not the library's code: what a holding chunk
// keeps of an unloaded sub-level.
package dev.ryanhcode.sable.sublevel.storage.serialization;

import dev.ryanhcode.sable.companion.math.BoundingBox3dc;

import java.util.UUID;

import org.joml.Vector3dc;

public record SubLevelData(UUID id, BoundingBox3dc bounds, Vector3dc linearVelocity) {
}
