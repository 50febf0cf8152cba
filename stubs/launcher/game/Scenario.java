// The game's part of the stand-in run, not the game's code. Inside the launcher's class loader it
// starts the mod as FML does (mod bus, container, both entry points, config from GAME_DIR/config),
// then plays a scenario file against a ServerLevel with one player, one command a line:
//   distance V S            view and simulation distance, in chunks
//   player X Z              move the player to block X Z
//   ship NAME MINX MINY MINZ MAXX MAXY MAXZ [VX VY VZ]   a sub-level, velocity in blocks per second
//   tick N                  run N game ticks, then print each ship and the world
//   config KEY VALUE        set a config entry on the mod's config screen, as a player would
//   # comment
// Each change of a ship's state is printed with its tick and position.
package launcher.game;

import com.milezo.sableuf.SableUnloadingFix;
import com.milezo.sableuf.SableUnloadingFixClient;
import com.milezo.sableuf.SubLevelAnchor;
import com.milezo.sableuf.SubLevelHold;
import com.mojang.authlib.GameProfile;

import dev.ryanhcode.sable.companion.math.BoundingBox3d;
import dev.ryanhcode.sable.companion.math.BoundingBox3dc;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.storage.holding.SubLevelHoldingChunk;
import dev.ryanhcode.sable.sublevel.storage.serialization.SubLevelData;
import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.neoforge.client.gui.ConfigurationScreen;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;

import org.joml.Vector3d;
import org.joml.Vector3dc;

public final class Scenario {

	private final ModContainer container;
	private final ServerLevel level = new ServerLevel();
	private final ServerPlayer player = new ServerPlayer(new GameProfile(UUID.randomUUID(), "Player"));
	private final SubLevelPhysicsSystem physics = new SubLevelPhysicsSystem(level);
	private final Map<UUID, String> names = new LinkedHashMap<>();
	private final Map<UUID, String> states = new HashMap<>();

	private Scenario(final ModContainer container) {
		this.container = container;
		level.players().add(player);
	}

	public static void run(final Path file, final Path gameDir) throws IOException {
		final IEventBus modBus = BusBuilder.builder().build();
		final ModContainer container = new ModContainer(ModContainer.ModInfo.read(Scenario.class.getClassLoader()), modBus);
		new SableUnloadingFix(modBus, container);
		// A client, with its own integrated server, as in single player.
		new SableUnloadingFixClient(container);
		container.loadConfigs(gameDir.resolve("config"));

		final Scenario scenario = new Scenario(container);
		final List<String> lines = Files.readAllLines(file);
		for (int i = 0; i < lines.size(); i++) {
			final String line = lines.get(i).strip();
			if (line.isEmpty() || line.startsWith("#")) {
				continue;
			}
			try {
				scenario.apply(line.split("\\s+"));
			} catch (final RuntimeException e) {
				System.out.println("line " + (i + 1) + " skipped (" + e.getMessage() + "): " + line);
			}
		}
	}

	private void apply(final String[] words) {
		final int given = words.length - 1;
		switch (words[0]) {
			case "distance" -> {
				need(given == 2);
				level.getChunkSource().viewDistance = Integer.parseInt(words[1]);
				level.getChunkSource().simulationDistance = Integer.parseInt(words[2]);
			}
			case "player" -> {
				need(given == 2);
				player.teleportTo(new BlockPos(Integer.parseInt(words[1]), 64, Integer.parseInt(words[2])));
			}
			case "ship" -> {
				need(given == 7 || given == 10);
				final double[] v = new double[9];
				for (int i = 2; i < words.length; i++) {
					v[i - 2] = Double.parseDouble(words[i]);
				}
				final UUID id = UUID.nameUUIDFromBytes(words[1].getBytes(StandardCharsets.UTF_8));
				names.put(id, words[1]);
				physics.load(new SubLevelData(id, new BoundingBox3d(v[0], v[1], v[2], v[3], v[4], v[5]), new Vector3d(v[6], v[7], v[8])));
				reportChanges();
			}
			case "tick" -> {
				need(given == 1);
				for (int n = Integer.parseInt(words[1]); n > 0; n--) {
					level.tick();
					physics.tick();
					reportChanges();
				}
				names.forEach((id, name) -> System.out.println(prefix() + name + ": " + describe(id)));
				System.out.println(prefix() + "world: " + level.getChunkSource().tickingCount() + " columns ticking, "
						+ level.getChunkSource().loadedCount() + " columns in memory, "
						+ physics.getPipeline().sectionCount() + " terrain sections");
			}
			case "config" -> {
				need(given == 2);
				// Opened as the mod list does, through the factory the client entry point registered.
				final IConfigScreenFactory factory = container.getCustomExtension(IConfigScreenFactory.class).orElseThrow();
				final ConfigurationScreen screen = (ConfigurationScreen) factory.createScreen(container, new Screen());
				screen.entries().forEach(entry -> System.out.println(prefix() + "config screen: " + entry));
				System.out.println(prefix() + "config screen: " + screen.set(words[1], words[2]));
			}
			default -> throw new IllegalArgumentException("unknown command");
		}
	}

	private static void need(final boolean argumentsFit) {
		if (!argumentsFit) {
			throw new IllegalArgumentException("wrong number of arguments");
		}
	}

	private String prefix() {
		return "[tick " + level.getGameTime() + "] ";
	}

	private void reportChanges() {
		names.forEach((id, name) -> {
			final Sighting seen = describe(id);
			final String now = seen.state();
			final String before = states.put(id, now);
			if (now.equals(before)) {
				return;
			}
			final String change;
			if (now.startsWith("stored")) {
				change = "moved to" + now.substring("stored in".length());
			} else if (before != null && before.startsWith("stored")) {
				change = "loaded back" + (now.equals("held") ? " and held" : "");
			} else {
				change = now.equals("loaded") && "held".equals(before) ? "released" : now;
			}
			System.out.println(prefix() + name + " " + change + seen.where());
		});
	}

	/** State: "loaded", "held" or "stored in holding chunk [x, z]"; where: " at (x, y, z)" and, when loaded, the velocity. */
	private record Sighting(String state, String where) {

		@Override
		public String toString() {
			return state + where;
		}
	}

	private Sighting describe(final UUID id) {
		for (final ServerSubLevel subLevel : physics.getContainer().getAllSubLevels()) {
			if (subLevel.getUniqueId().equals(id)) {
				final SubLevelHold hold = ((SubLevelAnchor) subLevel).sableuf$hold();
				return new Sighting(hold != null && hold.isHeld() ? "held" : "loaded", " at " + format(subLevel.logicalPose().position())
						+ ", velocity " + format(physics.getPipeline().getLinearVelocity(subLevel, new Vector3d())));
			}
		}
		for (final SubLevelHoldingChunk chunk : physics.getHoldingChunkMap().getChunks()) {
			for (final SubLevelData data : chunk.stored) {
				if (data.id().equals(id)) {
					final BoundingBox3dc box = data.bounds();
					return new Sighting("stored in holding chunk " + chunk.pos, " at "
							+ format(new Vector3d(box.minX() + box.maxX(), box.minY() + box.maxY(), box.minZ() + box.maxZ()).mul(0.5)));
				}
			}
		}
		return new Sighting("gone", "");
	}

	private static String format(final Vector3dc v) {
		return String.format("(%.1f, %.1f, %.1f)", v.x(), v.y(), v.z());
	}
}
