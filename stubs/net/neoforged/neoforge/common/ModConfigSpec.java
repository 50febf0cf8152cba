// Stand-in for NeoForge's ModConfigSpec, not the loader's code: boolean options kept in a TOML file
// through night-config. A missing file, or a missing or unreadable value, is written with its
// default and its comment.
package net.neoforged.neoforge.common;

import com.electronwill.nightconfig.core.file.CommentedFileConfig;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The builder collects boolean options, each taking the comment set just before it, and build
 * links every option to the spec. load reads or creates the TOML file, writes defaults over
 * missing or non-boolean values, and saves only if something changed.
 */
public class ModConfigSpec {

	private final List<BooleanValue> values;
	private CommentedFileConfig file;

	private ModConfigSpec(final List<BooleanValue> values) {
		this.values = values;
	}

	public List<BooleanValue> getValues() {
		return values;
	}

	public void load(final Path path) throws IOException {
		Files.createDirectories(path.toAbsolutePath().getParent());
		final CommentedFileConfig loaded = CommentedFileConfig.builder(path).sync().preserveInsertionOrder().build();
		if (Files.exists(path)) {
			loaded.load();
		}
		boolean corrected = !Files.exists(path);
		for (final BooleanValue value : values) {
			if (!(loaded.get(value.path) instanceof Boolean)) {
				loaded.set(value.path, value.defaultValue);
				corrected = true;
			}
			loaded.setComment(value.path, " " + String.join("\n ", value.comment));
		}
		file = loaded;
		if (corrected) {
			save();
		}
	}

	public void save() {
		file.save();
	}

	public static class Builder {

		private final List<BooleanValue> values = new ArrayList<>();
		private String[] comment = {};

		public Builder comment(final String... lines) {
			comment = lines;
			return this;
		}

		public BooleanValue define(final String path, final boolean defaultValue) {
			final BooleanValue value = new BooleanValue(path, defaultValue, comment);
			comment = new String[0];
			values.add(value);
			return value;
		}

		public ModConfigSpec build() {
			final ModConfigSpec spec = new ModConfigSpec(List.copyOf(values));
			values.forEach(value -> value.spec = spec);
			return spec;
		}
	}

	public static class BooleanValue implements BooleanSupplier {

		public final String path;
		public final String[] comment;
		private final boolean defaultValue;
		private ModConfigSpec spec;

		BooleanValue(final String path, final boolean defaultValue, final String[] comment) {
			this.path = path;
			this.defaultValue = defaultValue;
			this.comment = comment;
		}

		/** Before the file is loaded, the default. */
		@Override
		public boolean getAsBoolean() {
			return spec.file == null ? defaultValue : spec.file.<Boolean>get(path);
		}

		public void set(final boolean value) {
			spec.file.set(path, value);
		}
	}
}
