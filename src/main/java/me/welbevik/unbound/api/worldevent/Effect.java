/*
 * Holds one effect in one of two forms: a supplier that builds a built-in effect, or a custom
 * callback with its tick period. The field for the other form stays null, which is how
 * WorldEvents.parts tells them apart.
 */
package me.welbevik.unbound.api.worldevent;

import java.util.function.Supplier;

import me.welbevik.unbound.event.WorldEvent;

import org.jspecify.annotations.Nullable;

public final class Effect {
	final @Nullable Supplier<WorldEvent.Effect> make;
	final @Nullable CustomEffect custom;
	final int every;

	/**
	 * Built-in form; every stays 0 because only custom effects use a period.
	 */
	Effect(Supplier<WorldEvent.Effect> make) {
		this.make = make;
		this.custom = null;
		this.every = 0;
	}

	Effect(CustomEffect custom, int every) {
		this.make = null;
		this.custom = custom;
		this.every = every;
	}
}
