/*
 * Registers mod villager professions and types. profession builds a profession whose job-site
 * checks accept only the given point-of-interest key, with no requested items or secondary blocks.
 * It also binds the profession's title, level count and trade-set function in Trades, so
 * updateTrades can fill its offers. people creates a villager type through an accessor, and
 * bindPeople maps a biome to a registered type.
 */
package me.welbevik.unbound.mc.trade;

import com.google.common.collect.ImmutableSet;

import java.util.function.IntFunction;

import me.welbevik.unbound.mixin.VillagerTypeAccessor;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.ai.village.poi.PoiType;
import net.minecraft.world.entity.npc.VillagerProfession;
import net.minecraft.world.entity.npc.VillagerType;
import net.minecraft.world.level.biome.Biome;

import org.jspecify.annotations.Nullable;

/** Creates villager professions and types and binds them to workstations, trade sets and biomes. */
public final class Villagers {
	private Villagers() {
	}

	public static VillagerProfession profession(String title, ResourceKey<PoiType> site, @Nullable SoundEvent sound, int levels, IntFunction<ResourceLocation> sets) {
		VillagerProfession profession = new VillagerProfession(title,
				poi -> poi.is(site),
				poi -> poi.is(site),
				ImmutableSet.of(),
				ImmutableSet.of(),
				sound);
		Trades.bind(profession, title, levels, sets);
		return profession;
	}

	public static VillagerType people(ResourceLocation id) {
		return VillagerTypeAccessor.unbound$create(id.toString());
	}

	public static void bindPeople(ResourceKey<Biome> biome, ResourceKey<VillagerType> type) {
		// getOrThrow fails if the type is not registered yet, so this must run after the type's
		// registration.
		VillagerTypeAccessor.unbound$byBiome().put(biome, BuiltInRegistries.VILLAGER_TYPE.getOrThrow(type));
	}

	public static Holder<PoiType> site(ResourceKey<PoiType> site) {
		return BuiltInRegistries.POINT_OF_INTEREST_TYPE.getHolderOrThrow(site);
	}
}
