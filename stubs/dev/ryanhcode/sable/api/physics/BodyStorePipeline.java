// Stand-in for the physics library's native pipeline, not the library's code: bodies that move by
// their velocity each step, with no collision, and the terrain sections it has been given.
package dev.ryanhcode.sable.api.physics;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.SectionPos;
import net.minecraft.world.level.chunk.LevelChunk;

import org.joml.Quaterniondc;
import org.joml.Vector3d;
import org.joml.Vector3dc;

public class BodyStorePipeline implements PhysicsPipeline {

	/** Linear and angular velocity per body. */
	private final Map<ServerSubLevel, Vector3d[]> bodies = new LinkedHashMap<>();
	private final Map<SectionPos, LevelChunk> sections = new HashMap<>();

	@Override
	public void add(final ServerSubLevel subLevel, final Vector3dc linearVelocity) {
		bodies.put(subLevel, new Vector3d[] {new Vector3d(linearVelocity), new Vector3d()});
	}

	@Override
	public Vector3d getLinearVelocity(final ServerSubLevel subLevel, final Vector3d dest) {
		return dest.set(bodies.get(subLevel)[0]);
	}

	@Override
	public Vector3d getAngularVelocity(final ServerSubLevel subLevel, final Vector3d dest) {
		return dest.set(bodies.get(subLevel)[1]);
	}

	@Override
	public void resetVelocity(final ServerSubLevel subLevel) {
		bodies.get(subLevel)[0].zero();
		bodies.get(subLevel)[1].zero();
	}

	@Override
	public void addLinearAndAngularVelocity(final ServerSubLevel subLevel, final Vector3dc linear, final Vector3dc angular) {
		bodies.get(subLevel)[0].add(linear);
		bodies.get(subLevel)[1].add(angular);
	}

	@Override
	public void teleport(final ServerSubLevel subLevel, final Vector3dc position, final Quaterniondc orientation) {
		subLevel.logicalPose().position().set(position);
		subLevel.logicalPose().orientation().set(orientation);
	}

	/** Bodies here never sleep. */
	@Override
	public void wakeUp(final ServerSubLevel subLevel) {
	}

	@Override
	public void handleChunkSectionAddition(final LevelChunk chunk, final int x, final int y, final int z) {
		sections.put(new SectionPos(x, y, z), chunk);
	}

	@Override
	public void handleChunkSectionRemoval(final int x, final int y, final int z) {
		sections.remove(new SectionPos(x, y, z));
	}

	@Override
	public void step(final double timeStep) {
		bodies.keySet().removeIf(ServerSubLevel::isRemoved);
		bodies.forEach((subLevel, velocity) -> subLevel.logicalPose().position().fma(timeStep, velocity[0]));
	}

	@Override
	public int sectionCount() {
		return sections.size();
	}
}
