package com.milezo.sableuf;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.milezo.sableuf.mixin.SableVersionMixinPlugin;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import launcher.Launcher;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each job through the stand-in loader: the mod woven by Mixin into the host stand-ins, in a fresh
 * class loader per run, checked by the lines the scenario prints.
 */
class WorldTest {

	/** A still ship over columns 1..5; columns up to 3 tick, 4 and 5 are only in memory. */
	private static final String STRADDLING = """
			distance 6 3
			player 8 8
			ship Ark 24 60 0 88 80 24
			tick 20
			""";

	/** A ship that leaves the view distance at 40 blocks a second. */
	private static final String RUNAWAY = """
			distance 4 2
			player 8 8
			ship Dart 40 60 0 72 80 16 40 0 0
			tick 100
			player 264 8
			tick 1
			""";

	@TempDir
	Path gameDir;

	/** Runs the scenario with a config file holding the given lines, and returns what it printed. */
	private String run(final String config, final String scenario) throws Exception {
		Files.createDirectories(gameDir.resolve("config"));
		Files.writeString(gameDir.resolve("config/sableunloadingfix-common.toml"), config);
		final Path file = Files.writeString(gameDir.resolve("test.scenario"), scenario);
		return printed(() -> Launcher.run(file, gameDir));
	}

	private interface Action {
		void run() throws Exception;
	}

	/** What the action printed, the mod's log lines included. */
	private static String printed(final Action action) throws Exception {
		final PrintStream out = System.out;
		final ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			action.run();
		} finally {
			System.setOut(out);
		}
		return printed.toString();
	}

	private static void assertPrinted(final String output, final String... lines) {
		for (final String line : lines) {
			assertTrue(output.contains(line), () -> "expected \"" + line + "\" in\n" + output);
		}
	}

	private static void assertNotPrinted(final String output, final String... lines) {
		for (final String line : lines) {
			assertFalse(output.contains(line), () -> "did not expect \"" + line + "\" in\n" + output);
		}
	}

	@Test
	void keepsAStraddlingShipWhileAnyColumnUnderItIsInMemory() throws Exception {
		// Columns 4 and 5 then leave memory: the holding-chunk unload keeps the ship over 1..3.
		final String kept = run("", STRADDLING + "player -40 8\ntick 1\n");
		assertPrinted(kept, "[tick 20] Ark: loaded at (56.0, 70.0, 12.0)", "[tick 21] Ark: held at (56.0, 70.0, 12.0)");
		assertNotPrinted(kept, "moved to holding chunk");

		assertPrinted(run("keepPartiallyLoadedSubLevels = false\n", STRADDLING), "[tick 1] Ark moved to holding chunk [4, 0]");
	}

	@Test
	void unloadsAnEmptyShipAfterTheGraceIntoItsCentreColumnAndLoadsItBackNearby() throws Exception {
		// Nothing under it is in memory from tick 22. At the end the player stands at chunk 16, so
		// columns 12 and 13 under the ship are in memory but do not tick.
		final String graced = run("freezeUnsupportedSubLevels = false\n", RUNAWAY);
		assertPrinted(graced, "[tick 82] Dart moved to holding chunk [13, 0] at (218.0, 70.0, 8.0)",
				"[tick 101] Dart loaded back at (220.0, 70.0, 8.0)");

		final String stock = run("freezeUnsupportedSubLevels = false\nkeepPartiallyLoadedSubLevels = false\n", RUNAWAY);
		assertPrinted(stock, "[tick 1] Dart moved to holding chunk [3, 0]");
		assertNotPrinted(stock, "loaded back");
	}

	@Test
	void buildsAndKeepsTerrainSectionsInColumnsOutsideTheSimulationDistance() throws Exception {
		// Three sections high: 10 columns under the ship, 6 of them ticking.
		assertPrinted(run("", STRADDLING), "[tick 20] world: 49 columns ticking, 169 columns in memory, 30 terrain sections");
		assertPrinted(run("physicsInNonTickingChunks = false\n", STRADDLING), "[tick 20] world: 49 columns ticking, 169 columns in memory, 18 terrain sections");
	}

	@Test
	void holdsAnOverhangingShipAndReleasesItWithItsVelocity() throws Exception {
		// Moving at 6 blocks a second, it reaches column 7, out of memory, on tick 78.
		final String scenario = """
				distance 6 3
				player 8 8
				ship Ark 24 60 0 88 80 24 6 0 0
				tick 78
				player 100 8
				tick 2
				""";
		final String held = run("", scenario);
		assertPrinted(held, "[tick 78] Ark held at (78.8, 70.0, 12.0), velocity (0.0, 0.0, 0.0)",
				"[tick 79] Ark released at (79.1, 70.0, 12.0), velocity (6.0, 0.0, 0.0)");

		final String moving = run("freezeUnsupportedSubLevels = false\n", scenario);
		assertPrinted(moving, "[tick 78] Ark: loaded at (79.4, 70.0, 12.0), velocity (6.0, 0.0, 0.0)");
		assertNotPrinted(moving, "held");
	}

	@Test
	void forceLoadsTheColumnsUnderAKeptShipUntilTheTicketsLapse() throws Exception {
		// Requested on tick 1 for columns 4 and 5 (z -1..1); once they tick the ship no longer
		// needs the mod, so the tickets are not renewed and lapse 40 ticks later.
		final String scenario = STRADDLING.replace("tick 20", "tick 41\ntick 1");
		assertPrinted(run("forceLoadSubLevelChunks = true\n", scenario), "[tick 41] world: 55 columns ticking",
				"[tick 42] world: 49 columns ticking");
		assertPrinted(run("", scenario), "[tick 41] world: 49 columns ticking");
	}

	@Test
	void debugLoggingExplainsStatusHoldsUnloadsAndRemovals() throws Exception {
		// Dart unloads after its grace; then Ark, over columns -1..6, is held, released once the
		// player backs all of it, and kept when column -1 leaves memory.
		final String scenario = """
				distance 4 2
				player 8 8
				ship Dart 40 60 0 72 80 16 40 0 0
				ship Ark -8 60 32 100 80 48
				tick 85
				config freezeUnsupportedSubLevels true
				tick 1
				player 40 8
				tick 1
				player 72 8
				tick 1
				""";
		final List<String> debugLines = List.of("Status sub-level", "Holding sub-level", "Released sub-level",
				"Unloaded sub-level 35900d98-7289-383a-b101-d18a9f7c3501 at chunk [12, 0]",
				"Holding-chunk unload at [-1, 2]: kept 1 sub-level(s)", "Sub-level removal: reason=UNLOADED",
				"dev.ryanhcode.sable.sublevel.system.ticket.PhysicsChunkTicketManager.update");
		final String config = "freezeUnsupportedSubLevels = false\n";
		final String debug = run(config + "debugLogging = true\n", scenario);
		assertPrinted(debug, debugLines.toArray(String[]::new));
		// The trace names the callers, not the mod's own frames merged into the container.
		assertNotPrinted(debug, "sableuf$");
		assertNotPrinted(run(config, scenario), debugLines.toArray(String[]::new));
	}

	@Test
	void picksTheSectionExpiryPatchThatMatchesTheTicketManager() throws Exception {
		run("", "");
		final SableVersionMixinPlugin plugin = new SableVersionMixinPlugin();
		final String log = printed(() -> {
			assertTrue(plugin.shouldApplyMixin("", "com.milezo.sableuf.mixin.SectionExpiryMixin"));
			assertFalse(plugin.shouldApplyMixin("", "com.milezo.sableuf.mixin.LegacySectionExpiryMixin"));
		});
		assertPrinted(log, "Sable has the split expirePhysicsChunkTickets method; applying the 2.0+ chunk section expiry patch.");
	}

	@Test
	void theConfigScreenChangesTheWorldFromThatTickAndSavesTheFile() throws Exception {
		final String output = run("", STRADDLING + """
				config keepPartiallyLoadedSubLevels false
				tick 1
				config noSuchOption true
				config debugLogging maybe
				""");
		assertPrinted(output, "[tick 20] config screen: keepPartiallyLoadedSubLevels = true  # Keep a sub-level loaded",
				"[tick 20] config screen: set keepPartiallyLoadedSubLevels = false", "[tick 21] Ark moved to holding chunk [4, 0]",
				"config screen: refused: no config entry noSuchOption",
				"config screen: refused: debugLogging takes true or false, not maybe");
		assertNotPrinted(output, "[tick 20] Ark moved");
		final String file = Files.readString(gameDir.resolve("config/sableunloadingfix-common.toml"));
		assertPrinted(file, "keepPartiallyLoadedSubLevels = false", "debugLogging = false");
	}
}
