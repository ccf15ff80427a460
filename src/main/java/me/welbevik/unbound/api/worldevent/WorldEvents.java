/*
 * Public entry point for world events. register checks the addon and its namespace, turns the
 * spec's effects into a supplier, and adds a WorldEvent factory to Events along with any
 * condition. The remaining methods convert Identifier to the string ids that Events, Transitions
 * and EventSchedule use, and query or control events in a level.
 */
package me.welbevik.unbound.api.worldevent;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import me.welbevik.unbound.addon.Addons;
import me.welbevik.unbound.api.AddonContext;
import me.welbevik.unbound.event.EventSchedule;
import me.welbevik.unbound.event.Events;
import me.welbevik.unbound.event.Transitions;
import me.welbevik.unbound.event.WorldEvent;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

public final class WorldEvents {
	private WorldEvents() {
	}

	public static Identifier register(AddonContext context, WorldEventSpec spec) {
		// Called before any checks; what Addons.open does with the context lies outside this code.
		Addons.open(context);
		check(context, spec.id);
		String id = spec.id.toString();
		// The effect list is fixed here, so effects added to the spec after registration are
		// ignored, and custom effects are registered with Transitions at this point.
		Supplier<List<WorldEvent.Effect>> effects = parts(id, spec.effects);
		WorldEvent.Shape shape = spec.peak ? WorldEvent.Shape.PEAK : WorldEvent.Shape.PLATEAU;
		// The spec fields are copied into locals so the factory lambda captures today's values,
		// not the mutable builder.
		int minDays = spec.minDays;
		int maxDays = spec.maxDays;
		int anchor = spec.anchor;
		int duration = spec.duration;
		int ramp = spec.ramp;
		ResourceKey<Level> dim = spec.dimension;
		// Each time the factory runs it gets a fresh effect list from effects.get().
		Events.add(id,
				() -> new WorldEvent(id, dim, shape, minDays, maxDays, anchor, duration, ramp, effects.get()));
		if (spec.condition != null) {
			Transitions.condition(id, spec.condition);
		}

		return spec.id;
	}

	/**
	 * Builds a Running for each active event, with strength taken at the level's current game
	 * time.
	 */
	public static List<Running> running(Level level) {
		List<Running> result = new ArrayList<>();
		long time = level.getGameTime();

		for (Events.Active active : Events.active(level)) {
			result.add(Transitions.running(level, active, active.strength(time)));
		}

		return result;
	}

	public static boolean isRunning(Level level, Identifier id) {
		return Events.isActive(level, Events.id(id));
	}

	public static float strength(Level level, Identifier id) {
		return Events.strength(level, Events.id(id));
	}

	public static List<Identifier> of(ResourceKey<Level> dimension) {
		List<Identifier> result = new ArrayList<>();

		for (WorldEvent e : Events.of(dimension)) {
			result.add(Events.identifier(e.id()));
		}

		return result;
	}

	public static boolean start(ServerLevel level, Identifier id) {
		return EventSchedule.force(level, Events.id(id));
	}

	public static boolean stop(ServerLevel level, Identifier id) {
		return EventSchedule.stop(level, Events.id(id));
	}

	/**
	 * Rejects any id outside the addon's namespace, e.g. an id in another namespace than
	 * context.namespace(), with an IllegalArgumentException.
	 */
	static void check(AddonContext context, Identifier id) {
		if (!id.getNamespace().equals(context.namespace())) {
			throw new IllegalArgumentException("Id " + id + " must be in the namespace of the addon (" + context.namespace() + "): use context.id(...)");
		}
	}

	/**
	 * Turns each Effect into a supplier. Custom effects become a WorldEvent.Hook keyed by the
	 * event id plus "#" and the list index, e.g. "ns:storm#2" for the third entry, and that key is
	 * registered with Transitions now. Built-in effects reuse their own supplier.
	 */
	static Supplier<List<WorldEvent.Effect>> parts(String id, List<Effect> parts) {
		List<Supplier<WorldEvent.Effect>> result = new ArrayList<>();

		for (int i = 0; i < parts.size(); i++) {
			Effect part = parts.get(i);
			if (part.custom != null) {
				String key = id + "#" + i;
				Transitions.custom(key, part.custom);
				int every = part.every;
				result.add(() -> new WorldEvent.Hook(key, every));
			} else {
				result.add(part.make);
			}
		}

		// The returned supplier builds new effects on every call. List.copyOf makes the result
		// unmodifiable and throws if any supplier returns null.
		return () -> {
			List<WorldEvent.Effect> effects = new ArrayList<>(result.size());

			for (Supplier<WorldEvent.Effect> supplier : result) {
				effects.add(supplier.get());
			}

			return List.copyOf(effects);
		};
	}
}
