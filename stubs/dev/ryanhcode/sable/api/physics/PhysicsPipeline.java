// Stand-in for the physics library's PhysicsPipeline, not the library's code.
package dev.ryanhcode.sable.api.physics;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import net.minecraft.world.level.chunk.LevelChunk;

import org.joml.Quaterniondc;
import org.joml.Vector3d;
import org.joml.Vector3dc;

public interface PhysicsPipeline {

	void add(ServerSubLevel subLevel, Vector3dc linearVelocity);

	Vector3d getLinearVelocity(ServerSubLevel subLevel, Vector3d dest);

	Vector3d getAngularVelocity(ServerSubLevel subLevel, Vector3d dest);

	void resetVelocity(ServerSubLevel subLevel);

	void addLinearAndAngularVelocity(ServerSubLevel subLevel, Vector3dc linear, Vector3dc angular);

	void teleport(ServerSubLevel subLevel, Vector3dc position, Quaterniondc orientation);

	void wakeUp(ServerSubLevel subLevel);

	void handleChunkSectionAddition(LevelChunk chunk, int x, int y, int z);

	void handleChunkSectionRemoval(int x, int y, int z);

	/** Moves every body by its velocity over timeStep seconds. */
	void step(double timeStep);

	int sectionCount();
}
