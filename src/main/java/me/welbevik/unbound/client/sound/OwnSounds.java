package me.welbevik.unbound.client.sound;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.sounds.WeighedSoundEvents;
import net.minecraft.resources.Identifier;

import org.jspecify.annotations.Nullable;

/**
 * Sound swaps for ids in the {@code unbound} namespace.
 *
 * {@code layer.<event>} ids resolve to an unsubtitled copy of the vanilla event, and
 * {@code voice.<who>.<event>} ids to a copy of the vanilla event subtitled for who. When
 * switched on, any other id resolves to its {@code own.*} twin, but only if that twin
 * actually has sounds behind it; otherwise the id keeps its default.
 */
public final class OwnSounds {

	private OwnSounds() {
	}

	/** Path prefix of the twin sounds. */
	public static final String PREFIX = "own.";

	// Twin ids, computed once per id.
	private static final Map<Identifier, Identifier> TWINS = new ConcurrentHashMap<>();

	/** Whether twins replace the mod's default sounds; off by default. */
	private static volatile boolean on = false;

	public static boolean on() {
		return on;
	}

	public static void set(boolean enabled) {
		on = enabled;
	}

	// A copy of a game event under a new id, kept with the event it was built from so it
	// is rebuilt when the sound registry hands back a new one.
	private record Layer(WeighedSoundEvents game, WeighedSoundEvents quiet) {
	}

	private static final Map<Identifier, Layer> LAYERS = new ConcurrentHashMap<>();

	private static @Nullable WeighedSoundEvents layer(Identifier id, Map<Identifier, WeighedSoundEvents> loaders) {
		// "layer.block.stone.step" looks up minecraft:block.stone.step.
		WeighedSoundEvents game = loaders.get(Identifier.withDefaultNamespace(id.getPath().substring("layer.".length())));
		if (game == null) {
			return null;
		}

		Layer layer = LAYERS.get(id);
		// This compares references, so the copy is rebuilt whenever the map hands back a different
		// instance, even one with the same sounds.
		if (layer == null || layer.game() != game) {
			// The null subtitle is what makes the copy unsubtitled.
			WeighedSoundEvents quiet = new WeighedSoundEvents(id, null);
			quiet.addSound(game);
			layer = new Layer(game, quiet);
			LAYERS.put(id, layer);
		}
		return layer.quiet();
	}

	private static final Map<Identifier, Layer> VOICES = new ConcurrentHashMap<>();

	// The subtitle names the speaker: the path segment before the first dot.
	private static @Nullable WeighedSoundEvents voice(Identifier id, Map<Identifier, WeighedSoundEvents> loaders) {
		String rest = id.getPath().substring("voice.".length());
		// Without a speaker segment there is nothing to swap.
		int who = rest.indexOf('.');
		// who is -1 with no dot and 0 with a leading dot; both give no source.
		// "voice.guard.entity.x" splits into speaker "guard" and source minecraft:entity.x.
		Identifier src = who <= 0 ? null : Identifier.withDefaultNamespace(rest.substring(who + 1));
		WeighedSoundEvents game = src == null ? null : loaders.get(src);
		if (game == null) {
			return null;
		}

		Layer voice = VOICES.get(id);
		if (voice == null || voice.game() != game) {
			// For that example, the key is subtitles.unbound.act.native.guard.
			WeighedSoundEvents quiet = new WeighedSoundEvents(id, "subtitles.unbound.act.native." + rest.substring(0, who));
			quiet.addSound(game);
			voice = new Layer(game, quiet);
			VOICES.put(id, voice);
		}
		return voice.quiet();
	}

	public static Identifier twin(Identifier unbound) {
		// Cached per id, so the map grows with each distinct id asked for.
		return TWINS.computeIfAbsent(unbound, id -> Identifier.fromNamespaceAndPath(id.getNamespace(), PREFIX + id.getPath()));
	}

	/**
	 * Null means the id keeps its default sound.
	 */
	public static @Nullable WeighedSoundEvents swap(Identifier id, Map<Identifier, WeighedSoundEvents> loaders) {
		if (!"unbound".equals(id.getNamespace())) {
			return null;
		}

		// Layer and voice ids are swapped whether or not twins are switched on.
		if (id.getPath().startsWith("layer.")) {
			return layer(id, loaders);
		}
		if (id.getPath().startsWith("voice.")) {
			return voice(id, loaders);
		}

		// Ids already under own. are never twinned again, so no own.own.* lookup happens.
		if (!on || id.getPath().startsWith(PREFIX)) {
			return null;
		}

		WeighedSoundEvents twin = loaders.get(twin(id));
		// A twin whose total weight is zero counts as having no sounds.
		return twin != null && twin.getWeight() > 0 ? twin : null;
	}
}
