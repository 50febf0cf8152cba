/*
 * Declares five boolean settings in one NeoForge config spec and copies their current values into
 * public static fields whenever a config event for that spec arrives. Each define call adds an
 * entry to the shared builder in declaration order, and SPEC is built once every entry exists.
 * Other code reads the plain static booleans instead of querying the spec. Until the first event,
 * those fields keep initial values that match each define's default, so early reads see the same
 * settings as an untouched config file.
 */
package com.milezo.sableuf;

import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.neoforge.common.ModConfigSpec;

public final class Config {

	/**
	 * Shared by every entry below; each comment and define call appends one setting to it.
	 */
	private static final ModConfigSpec.Builder BUILDER = new ModConfigSpec.Builder();

	private static final ModConfigSpec.BooleanValue KEEP_PARTIALLY_LOADED_SUB_LEVELS = BUILDER
			.comment(
					"Keep a sub-level loaded as long as at least one chunk it overlaps is inside the",
					"simulation distance, instead of requiring every chunk it overlaps to be.",
					"This is what stops large ships from vanishing; turning it off restores Sable's",
					"stock behaviour and disables the rest of this mod's effect on loading."
			)
			.define("keepPartiallyLoadedSubLevels", true);

	private static final ModConfigSpec.BooleanValue PHYSICS_IN_NON_TICKING_CHUNKS = BUILDER
			.comment(
					"Build terrain collision for the parts of a sub-level that hang over chunks which are",
					"loaded but outside the simulation distance (i.e. chunks between simulation distance and",
					"view distance). This costs nothing extra in chunk loading - those chunks are already in",
					"memory - and it is what keeps overhanging ships from clipping through visible terrain.",
					"Turn off for the absolute minimum overhead, at the cost of collision in that band."
			)
			.define("physicsInNonTickingChunks", true);

	private static final ModConfigSpec.BooleanValue FORCE_LOAD_SUB_LEVEL_CHUNKS = BUILDER
			.comment(
					"Also force-load the chunks a partially loaded sub-level overlaps, so it is simulated",
					"against real terrain even beyond view distance. Chunks are requested asynchronously and",
					"release themselves once no sub-level needs them, but they do count as ticking chunks",
					"while held, so this genuinely costs TPS. Off by default."
			)
			.define("forceLoadSubLevelChunks", false);

	private static final ModConfigSpec.BooleanValue FREEZE_UNSUPPORTED_SUB_LEVELS = BUILDER
			.comment(
					"Hold a sub-level still while part of its footprint hangs over chunks that are not in",
					"memory. Those chunks have no collision, so without this the overhanging end has",
					"nothing under it: the ship sinks through the terrain and falls out of the world, which",
					"is what happens when a ship reaches the edge of a player's view distance. Holding it",
					"costs nothing and releases automatically as soon as the whole footprint is backed by",
					"collision again. Turn off only if you would rather a ship kept simulating against empty",
					"space."
			)
			.define("freezeUnsupportedSubLevels", true);

	private static final ModConfigSpec.BooleanValue DEBUG_LOGGING = BUILDER
			.comment(
					"Log a line every time a sub-level is moved to a holding chunk, saying which chunk",
					"column triggered it and why this mod did not prevent it. Only fires on an actual",
					"unload, plus a once-a-second status line per ship and a stack trace naming whoever",
					"asked for a removal. Off by default; turn it on if a ship is vanishing and you want",
					"to know which code path did it."
			)
			.define("debugLogging", false);

	/**
	 * Static fields initialise in textual order, so this must stay below every define or later
	 * entries would be missing from the spec.
	 */
	static final ModConfigSpec SPEC = BUILDER.build();

	/**
	 * The initial values mirror the define defaults, so code running before the first load event
	 * behaves as if the config were at its defaults.
	 */
	public static boolean keepPartiallyLoadedSubLevels = true;
	public static boolean physicsInNonTickingChunks = true;
	public static boolean forceLoadSubLevelChunks = false;
	public static boolean freezeUnsupportedSubLevels = true;
	public static boolean debugLogging = false;

	private Config() {
	}

	@SubscribeEvent
	public static void onLoad(final ModConfigEvent event) {
		// Ignores events carrying any other spec, so only this mod's own config can overwrite the
		// static copies.
		if (event.getConfig().getSpec() != SPEC) {
			return;
		}

		// Each getAsBoolean reads the value currently held by the loaded config, so a later event
		// for this spec refreshes every copy in turn.
		keepPartiallyLoadedSubLevels = KEEP_PARTIALLY_LOADED_SUB_LEVELS.getAsBoolean();
		physicsInNonTickingChunks = PHYSICS_IN_NON_TICKING_CHUNKS.getAsBoolean();
		forceLoadSubLevelChunks = FORCE_LOAD_SUB_LEVEL_CHUNKS.getAsBoolean();
		freezeUnsupportedSubLevels = FREEZE_UNSUPPORTED_SUB_LEVELS.getAsBoolean();
		debugLogging = DEBUG_LOGGING.getAsBoolean();
	}
}
