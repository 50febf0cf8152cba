// Stand-in for the mod loader's Mixin service, not the loader's code. Mixin finds it through
// META-INF/services. It reads class bytes from the launcher's class path, loads config plugins from
// the parent loader, prints Mixin's warnings and errors (the default logger drops everything), and
// keeps the phase callback and transformer factory that Mixin hands it.
package launcher;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.launch.platform.container.ContainerHandleVirtual;
import org.spongepowered.asm.launch.platform.container.IContainerHandle;
import org.spongepowered.asm.logging.ILogger;
import org.spongepowered.asm.logging.Level;
import org.spongepowered.asm.logging.LoggerAdapterDefault;
import org.spongepowered.asm.mixin.MixinEnvironment.Phase;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.mixin.transformer.IMixinTransformerFactory;
import org.spongepowered.asm.service.IClassBytecodeProvider;
import org.spongepowered.asm.service.IClassProvider;
import org.spongepowered.asm.service.IClassTracker;
import org.spongepowered.asm.service.IGlobalPropertyService;
import org.spongepowered.asm.service.IMixinAuditTrail;
import org.spongepowered.asm.service.IPropertyKey;
import org.spongepowered.asm.service.ITransformerProvider;
import org.spongepowered.asm.service.MixinService;
import org.spongepowered.asm.service.MixinServiceAbstract;
import org.spongepowered.asm.util.IConsumer;

public class LauncherMixinService extends MixinServiceAbstract implements IClassProvider, IClassBytecodeProvider {

	private static final ClassLoader PARENT = LauncherMixinService.class.getClassLoader();

	private IConsumer<Phase> phaseConsumer;

	static void gotoPhase(final Phase phase) {
		((LauncherMixinService) MixinService.getService()).phaseConsumer.accept(phase);
	}

	static IMixinTransformer createTransformer() {
		return ((LauncherMixinService) MixinService.getService()).getInternal(IMixinTransformerFactory.class).createTransformer();
	}

	static byte[] readClass(final String name) throws ClassNotFoundException {
		try (InputStream in = PARENT.getResourceAsStream(name.replace('.', '/') + ".class")) {
			if (in == null) {
				throw new ClassNotFoundException(name);
			}
			return in.readAllBytes();
		} catch (final IOException e) {
			throw new ClassNotFoundException(name, e);
		}
	}

	@Override
	public String getName() {
		return "StandInLauncher";
	}

	@Override
	public boolean isValid() {
		return true;
	}

	@Override
	public void wire(final Phase phase, final IConsumer<Phase> phaseConsumer) {
		super.wire(phase, phaseConsumer);
		this.phaseConsumer = phaseConsumer;
	}

	@Override
	protected ILogger createLogger(final String name) {
		return new LoggerAdapterDefault(name) {
			@Override
			public void log(final Level level, final String message, final Object... params) {
				final FormattedMessage formatted = new FormattedMessage(message, params);
				log(level, formatted.getMessage(), formatted.getThrowable());
			}

			@Override
			public void log(final Level level, final String message, final Throwable t) {
				if (level.compareTo(Level.WARN) <= 0) {
					System.err.println("[mixin] " + level + ": " + message);
					if (t != null) {
						t.printStackTrace();
					}
				}
			}

			@Override
			public void catching(final Level level, final Throwable t) {
				log(level, "Caught", t);
			}
		};
	}

	@Override
	public IClassProvider getClassProvider() {
		return this;
	}

	@Override
	public IClassBytecodeProvider getBytecodeProvider() {
		return this;
	}

	@Override
	public ITransformerProvider getTransformerProvider() {
		return null;
	}

	@Override
	public IClassTracker getClassTracker() {
		return null;
	}

	@Override
	public IMixinAuditTrail getAuditTrail() {
		return null;
	}

	@Override
	public Collection<String> getPlatformAgents() {
		return List.of();
	}

	@Override
	public IContainerHandle getPrimaryContainer() {
		return new ContainerHandleVirtual(getName());
	}

	@Override
	public InputStream getResourceAsStream(final String name) {
		return PARENT.getResourceAsStream(name);
	}

	@Override
	@Deprecated
	public URL[] getClassPath() {
		return new URL[0];
	}

	@Override
	public Class<?> findClass(final String name) throws ClassNotFoundException {
		return findClass(name, true);
	}

	@Override
	public Class<?> findClass(final String name, final boolean initialize) throws ClassNotFoundException {
		return Class.forName(name, initialize, PARENT);
	}

	@Override
	public Class<?> findAgentClass(final String name, final boolean initialize) throws ClassNotFoundException {
		return findClass(name, initialize);
	}

	/** Mixin asks with dotted and with slashed names. */
	@Override
	public ClassNode getClassNode(final String name) throws ClassNotFoundException {
		return getClassNode(name, true, 0);
	}

	@Override
	public ClassNode getClassNode(final String name, final boolean runTransformers) throws ClassNotFoundException {
		return getClassNode(name, runTransformers, 0);
	}

	/**
	 * runTransformers is ignored here, so the node always comes from the untransformed bytes on
	 * the parent loader's class path, whereas a loader's own Mixin service, given true, returns
	 * the class as its other transformers would leave it.
	 */
	@Override
	public ClassNode getClassNode(final String name, final boolean runTransformers, final int readerFlags) throws ClassNotFoundException {
		final ClassNode node = new ClassNode();
		new ClassReader(readClass(name.replace('/', '.'))).accept(node, readerFlags);
		return node;
	}

	/** Mixin's global properties, kept in a map. */
	public static class Properties implements IGlobalPropertyService {

		private final Map<String, Object> values = new HashMap<>();

		private record Key(String name) implements IPropertyKey {
		}

		@Override
		public IPropertyKey resolveKey(final String name) {
			return new Key(name);
		}

		@Override
		@SuppressWarnings("unchecked")
		public <T> T getProperty(final IPropertyKey key) {
			return (T) values.get(((Key) key).name());
		}

		@Override
		public void setProperty(final IPropertyKey key, final Object value) {
			values.put(((Key) key).name(), value);
		}

		@Override
		@SuppressWarnings("unchecked")
		public <T> T getProperty(final IPropertyKey key, final T defaultValue) {
			return (T) values.getOrDefault(((Key) key).name(), defaultValue);
		}

		@Override
		public String getPropertyString(final IPropertyKey key, final String defaultValue) {
			return String.valueOf(values.getOrDefault(((Key) key).name(), defaultValue));
		}
	}
}
