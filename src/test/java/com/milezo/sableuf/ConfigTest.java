/*
 * Checks that the mod's common config file reaches the static fields of Config: defaults are
 * written on a first start, values edited in the file are read on start, and a loading event for
 * some other spec changes nothing. Every test calls start() on its own bus and temp folder, then
 * compares copies() with an expected list. The fields are static, so they keep whatever an earlier
 * test in the same JVM left until a load overwrites them.
 */
package com.milezo.sableuf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.neoforge.common.ModConfigSpec;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts the mod as FML does: construct it with a mod bus and its container, then load the
 * registered configs from the config folder.
 */
class ConfigTest {

	/**
	 * Every option is the opposite of its default (true, true, false, true, false), so a value
	 * read from the file can be told apart from a default.
	 */
	private static final String EDITED = """
			keepPartiallyLoadedSubLevels = false
			physicsInNonTickingChunks = false
			forceLoadSubLevelChunks = true
			freezeUnsupportedSubLevels = false
			debugLogging = true
			""";

	@TempDir
	Path configDir;

	/**
	 * Built per test instance, so events posted in one test reach only the mod constructed in that
	 * test.
	 */
	private final IEventBus bus = BusBuilder.builder().build();

	private void start() throws IOException {
		final ModContainer container = new ModContainer(ModContainer.ModInfo.read(getClass().getClassLoader()), bus);
		new SableUnloadingFix(bus, container);
		// Runs after the mod is constructed, in the order the class comment gives, so the configs
		// the mod registered exist when the folder is read.
		container.loadConfigs(configDir);
	}

	private static List<Boolean> copies() {
		// Same order as the lines of EDITED and the expected lists.
		return List.of(Config.keepPartiallyLoadedSubLevels, Config.physicsInNonTickingChunks, Config.forceLoadSubLevelChunks,
				Config.freezeUnsupportedSubLevels, Config.debugLogging);
	}

	@Test
	void startWritesTheDefaultsWithCommentsAndLogsTheVersion() throws IOException {
		final PrintStream out = System.out;
		final ByteArrayOutputStream log = new ByteArrayOutputStream();
		// Autoflush is on, so the version line is in the buffer as soon as it is printed; finally
		// restores System.out even if start throws.
		System.setOut(new PrintStream(log, true));
		try {
			start();
		} finally {
			System.setOut(out);
		}

		assertTrue(log.toString().contains("Sable Unloading Fix 1.0.0 loaded."), log::toString);
		final String file = Files.readString(configDir.resolve("sableunloadingfix-common.toml"));
		// The two comment prefixes show that the option comments are written to the file along
		// with the defaults.
		for (final String option : List.of("keepPartiallyLoadedSubLevels = true", "physicsInNonTickingChunks = true",
				"forceLoadSubLevelChunks = false", "freezeUnsupportedSubLevels = true", "debugLogging = false",
				"# Keep a sub-level loaded as long as at least one chunk", "# Log a line every time a sub-level")) {
			assertTrue(file.contains(option), option + " in\n" + file);
		}
		assertEquals(List.of(true, true, false, true, false), copies());
	}

	@Test
	void valuesEditedInTheFileReachConfig() throws IOException {
		// Written before start, so loading reads these values instead of writing the defaults.
		Files.writeString(configDir.resolve("sableunloadingfix-common.toml"), EDITED);
		start();
		assertEquals(List.of(false, false, true, false, true), copies());
	}

	@Test
	void anEventForAnotherSpecLeavesTheCopiesAlone() throws IOException {
		start();
		final Path file = configDir.resolve("sableunloadingfix-common.toml");
		Files.writeString(file, EDITED);
		// This puts the edited values into SPEC without posting an event, so the copies still hold
		// the defaults from start.
		Config.SPEC.load(file);

		final ModConfigSpec.Builder builder = new ModConfigSpec.Builder();
		builder.define("other", true);
		final ModConfigSpec other = builder.build();
		// The event goes through the bus the mod was built with, but it carries a different spec
		// and file name.
		bus.post(new ModConfigEvent.Loading(new ModConfig(ModConfig.Type.COMMON, other, "other-common.toml")));
		// If the copies were refreshed on any Loading event, they would pick up the edited values
		// now in SPEC and this would fail.
		assertEquals(List.of(true, true, false, true, false), copies());
	}
}
