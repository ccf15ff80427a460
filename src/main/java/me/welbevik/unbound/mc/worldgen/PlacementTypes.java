/*
 * Collects the mod's placement modifier types in one registrar. The constructor has VanillaTwins
 * add its placements through register, which wraps each codec in a WorldPlacement.Type, and
 * registrar() hands the filled registrar to its caller.
 */
package me.welbevik.unbound.mc.worldgen;

import com.mojang.serialization.MapCodec;

import me.welbevik.unbound.mc.worldgen.twin.VanillaTwins;
import me.welbevik.unbound.registry.Registrar;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.levelgen.placement.PlacementModifierType;

/** Registers the placement modifier types of our custom placements. */
public final class PlacementTypes {

	private final Registrar<PlacementModifierType<?>> registrar = new Registrar<>(Registries.PLACEMENT_MODIFIER_TYPE);

	public PlacementTypes() {
		// Field initializers run before this body, so the registrar already exists when the twins
		// call back into register.
		VanillaTwins.placements(this);
	}

	public <P extends WorldPlacement> void register(String id, MapCodec<P> codec) {
		this.registrar.register(id, key -> new WorldPlacement.Type<>(codec));
	}

	public Registrar<?> registrar() {
		return this.registrar;
	}
}
