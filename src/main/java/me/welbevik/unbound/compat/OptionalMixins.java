package me.welbevik.unbound.compat;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;
import org.spongepowered.asm.service.MixinService;

/**
 * Applies a mixin only when its target class can be found, so mixins aimed at
 * classes of other mods are skipped when those classes are absent. Targets in
 * "net.minecraft." and "com.mojang." always apply.
 */
public final class OptionalMixins implements IMixinConfigPlugin {

	// cached lookup result per target class name
	private final Map<String, Boolean> present = new ConcurrentHashMap<>();

	@Override public void onLoad(String mixinPackage) {}
	@Override public String getRefMapperConfig() { return null; }

	@Override
	public boolean shouldApplyMixin(String targetClassName, String mixinClassName) {
		// Target names may arrive with slashes, so they are normalized first; the prefix test and
		// the cache key then match either form.
		String target = targetClassName.replace('/', '.');
		if (target.startsWith("net.minecraft.") || target.startsWith("com.mojang.")) return true;
		// The result is cached per target class, so each class is looked up once however many
		// mixins aim at it.
		return present.computeIfAbsent(target, OptionalMixins::exists);
	}

	/** Looks for the class file through Mixin's service, then through this
	 * class's own loader. Fails open: a lookup error counts as present. */
	private static boolean exists(String className) {
		// For example "a.b.C" becomes "a/b/C.class".
		var resource = className.replace('.', '/') + ".class";
		try (var in = MixinService.getService().getResourceAsStream(resource)) {
			if (in != null) return true;
		} catch (IOException | RuntimeException ignored) {
			// Fails open: the mixin applies rather than being skipped on an error.
			return true;
		}
		var loader = OptionalMixins.class.getClassLoader();
		// A null loader counts as absent.
		return loader != null && loader.getResource(resource) != null;
	}

	@Override public void acceptTargets(Set<String> otherTargets, Set<String> targets) {}
	@Override public List<String> getMixins() { return null; }
	@Override public void preApply(String target, ClassNode any, String mixin, IMixinInfo info) {}
	@Override public void postApply(String target, ClassNode any, String mixin, IMixinInfo info) {}
}
