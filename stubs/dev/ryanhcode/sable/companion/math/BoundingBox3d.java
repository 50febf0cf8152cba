// Stand-in for the physics library's plain box, not the library's code.
package dev.ryanhcode.sable.companion.math;

public record BoundingBox3d(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) implements BoundingBox3dc {
}
