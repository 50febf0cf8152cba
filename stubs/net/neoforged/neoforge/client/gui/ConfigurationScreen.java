// Stand-in for NeoForge's generic ConfigurationScreen, not the loader's code: it lists a mod's
// config entries as text and sets one as a player would, with nothing drawn.
package net.neoforged.neoforge.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.screens.Screen;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.neoforge.common.ModConfigSpec;

public class ConfigurationScreen extends Screen {

	private final ModContainer container;

	public ConfigurationScreen(final ModContainer container, final Screen parent) {
		this.container = container;
	}

	/** One line per entry: its key, its value and the first line of its comment. */
	public List<String> entries() {
		final List<String> entries = new ArrayList<>();
		for (final ModConfig config : container.getConfigs()) {
			for (final ModConfigSpec.BooleanValue value : config.getSpec().getValues()) {
				entries.add(value.path + " = " + value.getAsBoolean() + "  # " + value.comment[0]);
			}
		}
		return entries;
	}

	/** Saves the file and tells the mod bus, as the screen's done button does. */
	public String set(final String key, final String text) {
		if (!text.equals("true") && !text.equals("false")) {
			return "refused: " + key + " takes true or false, not " + text;
		}
		for (final ModConfig config : container.getConfigs()) {
			for (final ModConfigSpec.BooleanValue value : config.getSpec().getValues()) {
				if (value.path.equals(key)) {
					value.set(Boolean.parseBoolean(text));
					config.getSpec().save();
					container.getEventBus().post(new ModConfigEvent.Reloading(config));
					return "set " + key + " = " + text;
				}
			}
		}
		return "refused: no config entry " + key;
	}
}
