/*
 * Mod entry point: logs the mod version, registers the common config spec, and subscribes Config's
 * static handlers on the mod event bus so the static settings are filled in when the config loads.
 */
package com.milezo.sableuf;

import com.mojang.logging.LogUtils;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;

import org.slf4j.Logger;

@Mod(SableUnloadingFix.MODID)
public class SableUnloadingFix {

	public static final String MODID = "sableunloadingfix";

	public static final Logger LOGGER = LogUtils.getLogger();

	public static final long UNLOAD_GRACE_TICKS = 60L;

	public SableUnloadingFix(final IEventBus modEventBus, final ModContainer modContainer) {
		LOGGER.info("Sable Unloading Fix {} loaded.", modContainer.getModInfo().getVersion());

		modContainer.registerConfig(ModConfig.Type.COMMON, Config.SPEC);
		// Passing the class rather than an instance subscribes its static @SubscribeEvent methods,
		// such as onLoad.
		modEventBus.register(Config.class);
	}

}
