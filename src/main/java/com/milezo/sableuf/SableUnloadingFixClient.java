/*
 * Client-only entry point for the same mod id, which registers NeoForge's generic configuration
 * screen so the config can be edited from the mod list.
 */
package com.milezo.sableuf;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.client.gui.ConfigurationScreen;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;

@Mod(value = SableUnloadingFix.MODID, dist = Dist.CLIENT)
public class SableUnloadingFixClient {

	public SableUnloadingFixClient(final ModContainer container) {
		container.registerExtensionPoint(IConfigScreenFactory.class, ConfigurationScreen::new);
	}
}
