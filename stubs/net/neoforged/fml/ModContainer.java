// Stand-in for FML's ModContainer, not the loader's code: one mod's metadata from
// META-INF/neoforge.mods.toml, its mod bus, its registered configs and extension points.
package net.neoforged.fml;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.toml.TomlParser;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.neoforge.common.ModConfigSpec;

public class ModContainer {

	public record ModInfo(String getModId, String getVersion, List<String> mixinConfigs) {

		/** Reads the first mod of the mods.toml that the given loader sees. */
		public static ModInfo read(final ClassLoader loader) throws IOException {
			try (InputStream in = loader.getResourceAsStream("META-INF/neoforge.mods.toml")) {
				final Config toml = new TomlParser().parse(in);
				final Config mod = toml.<List<Config>>get("mods").get(0);
				final List<String> mixins = new ArrayList<>();
				toml.<List<Config>>getOrElse("mixins", List.of()).forEach(entry -> mixins.add(entry.get("config")));
				return new ModInfo(mod.get("modId"), mod.get("version"), mixins);
			}
		}
	}

	private final ModInfo info;
	private final IEventBus eventBus;
	private final List<ModConfig> configs = new ArrayList<>();
	private final Map<Class<?>, Object> extensions = new HashMap<>();

	public ModContainer(final ModInfo info, final IEventBus eventBus) {
		this.info = info;
		this.eventBus = eventBus;
	}

	public ModInfo getModInfo() {
		return info;
	}

	public IEventBus getEventBus() {
		return eventBus;
	}

	public List<ModConfig> getConfigs() {
		return configs;
	}

	public void registerConfig(final ModConfig.Type type, final ModConfigSpec spec) {
		configs.add(new ModConfig(type, spec, info.getModId() + "-" + type.name().toLowerCase() + ".toml"));
	}

	public <T> void registerExtensionPoint(final Class<T> point, final T extension) {
		extensions.put(point, extension);
	}

	public <T> Optional<T> getCustomExtension(final Class<T> point) {
		return Optional.ofNullable(point.cast(extensions.get(point)));
	}

	/** Loads every registered config from configDir and tells the mod bus, as FML does at start. */
	public void loadConfigs(final Path configDir) throws IOException {
		for (final ModConfig config : configs) {
			config.getSpec().load(configDir.resolve(config.getFileName()));
			eventBus.post(new ModConfigEvent.Loading(config));
		}
	}
}
