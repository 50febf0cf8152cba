// Stand-in for FML's ModConfig, not the loader's code: a registered spec and its file name.
package net.neoforged.fml.config;

import net.neoforged.neoforge.common.ModConfigSpec;

public record ModConfig(ModConfig.Type getType, ModConfigSpec getSpec, String getFileName) {

	public enum Type {
		COMMON
	}
}
