// Stand-in for the mod loader (FML), not the loader's code. It boots the real Mixin once per JVM
// with the mixin configs named in neoforge.mods.toml, then defines the mod's and the stand-ins'
// classes through a class loader that passes each through the Mixin transformer, and runs a
// scenario (launcher.game.Scenario) inside that loader. Each run gets a fresh loader, so fresh
// statics. Usage: Launcher SCENARIO_FILE [GAME_DIR]; the config goes to GAME_DIR/config.
package launcher;

import java.lang.reflect.InvocationTargetException;
import java.nio.file.Path;
import java.util.List;

import net.neoforged.fml.ModContainer;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

public final class Launcher {

	/** Defined by the game's loader; everything else, Mixin and this class included, comes from the parent. */
	private static final List<String> GAME_PACKAGES = List.of("com.milezo.sableuf.", "net.minecraft.", "com.mojang.",
			"net.neoforged.fml.", "net.neoforged.neoforge.", "net.neoforged.api.", "dev.ryanhcode.", "launcher.game.");
	/** Mixin reads mixin classes as bytes; defining one would be an error. */
	private static final String MIXIN_PACKAGE = "com.milezo.sableuf.mixin.";

	private static IMixinTransformer transformer;

	private Launcher() {
	}

	public static void main(final String[] args) throws Exception {
		if (args.length == 0) {
			System.err.println("usage: Launcher SCENARIO_FILE [GAME_DIR]");
			System.exit(2);
		}
		run(Path.of(args[0]), Path.of(args.length > 1 ? args[1] : "."));
	}

	public static void run(final Path scenario, final Path gameDir) throws Exception {
		final ClassLoader game = new GameClassLoader(boot());
		try {
			game.loadClass("launcher.game.Scenario").getMethod("run", Path.class, Path.class).invoke(null, scenario, gameDir);
		} catch (final InvocationTargetException e) {
			throw e.getCause() instanceof Exception cause ? cause : e;
		}
	}

	static synchronized IMixinTransformer boot() throws Exception {
		if (transformer == null) {
			MixinBootstrap.init();
			ModContainer.ModInfo.read(Launcher.class.getClassLoader()).mixinConfigs().forEach(Mixins::addConfiguration);
			// Configs are only selected on the move to the default phase.
			LauncherMixinService.gotoPhase(MixinEnvironment.Phase.DEFAULT);
			MixinEnvironment.getCurrentEnvironment().setSide(MixinEnvironment.Side.CLIENT);
			transformer = LauncherMixinService.createTransformer();
		}
		return transformer;
	}

	private static final class GameClassLoader extends ClassLoader {

		private final IMixinTransformer transformer;

		GameClassLoader(final IMixinTransformer transformer) {
			super("game", Launcher.class.getClassLoader());
			this.transformer = transformer;
		}

		@Override
		protected Class<?> loadClass(final String name, final boolean resolve) throws ClassNotFoundException {
			if (name.startsWith(MIXIN_PACKAGE) || GAME_PACKAGES.stream().noneMatch(name::startsWith)) {
				return super.loadClass(name, resolve);
			}
			synchronized (getClassLoadingLock(name)) {
				Class<?> loaded = findLoadedClass(name);
				if (loaded == null) {
					final byte[] bytes = transformer.transformClassBytes(name, name, LauncherMixinService.readClass(name));
					loaded = defineClass(name, bytes, 0, bytes.length);
				}
				return loaded;
			}
		}
	}
}
