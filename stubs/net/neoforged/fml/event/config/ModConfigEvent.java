// Stand-in for FML's ModConfigEvent, not the loader's code. The bus only lets listeners subscribe to
// a class that is not abstract, so this one is concrete, like the loader's.
package net.neoforged.fml.event.config;

import net.neoforged.bus.api.Event;
import net.neoforged.fml.config.ModConfig;

public class ModConfigEvent extends Event {

	private final ModConfig config;

	protected ModConfigEvent(final ModConfig config) {
		this.config = config;
	}

	public ModConfig getConfig() {
		return config;
	}

	public static class Loading extends ModConfigEvent {

		public Loading(final ModConfig config) {
			super(config);
		}
	}

	public static class Reloading extends ModConfigEvent {

		public Reloading(final ModConfig config) {
			super(config);
		}
	}
}
