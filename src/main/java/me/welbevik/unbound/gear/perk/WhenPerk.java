/*
 * Grants an attribute modifier while a named environmental state or weather is true: bonuses asks
 * holds, which checks the state switch first and falls back to the weather list, and light and
 * weather serve as its helpers.
 */
package me.welbevik.unbound.gear.perk;

import java.util.function.BiConsumer;

import me.welbevik.unbound.event.Events;
import me.welbevik.unbound.gear.Gear;
import me.welbevik.unbound.gear.Params;
import me.welbevik.unbound.life.ZeroG;
import me.welbevik.unbound.weather.Weathers;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.level.LightLayer;

/**
 * Grant a modifier while a named environmental state or weather is true. Item data supplies the parameters.
 */
public final class WhenPerk implements Perk {
	// CONDITION perk: adds its named modifier while a named environmental state is true.
	@Override
	public void bonuses(Perk.Worn worn, BiConsumer<Holder<Attribute>, AttributeModifier> into) {
		Params params = worn.params();
		// When the condition is false nothing is offered to the consumer.
		if (!holds(worn.player(), params)) return;
		Holder<Attribute> attribute = Gear.attribute(params.text("attribute", "minecraft:armor"));
		// An unrecognised attribute name resolves to null and is skipped silently.
		if (attribute == null) return;
		into.accept(attribute, new AttributeModifier(worn.id("when"), params.number("amount", 0),
			Gear.operation(params.text("operation", "add_value"))));
	}

	/** Evaluate the supported environment states used by conditional gear. */
	public static boolean holds(ServerPlayer player, Params params) {
		// An unknown state name yields false, yet the weather list below can still make the
		// condition true.
		boolean holds = switch (params.text("state", "wet")) {
			case "wet" -> player.isInWaterOrRain();
			case "land" -> !player.isInWater();
			case "submerged" -> player.isEyeInFluid(FluidTags.WATER);
			// Both light states share one threshold: with the default of 7, a reading of 7 counts
			// as dark and 8 counts as lit.
			case "dark" -> light(player, params) <= params.whole("light", 7);
			case "lit" -> light(player, params) > params.whole("light", 7);
			case "airborne" -> !player.onGround() && !player.isInWater() && !player.getAbilities().flying;
			case "weightless" -> ZeroG.weightless(player);
			default -> false;
		};
		// State and weather are alternatives, so either one alone satisfies the condition.
		return holds || weather(player, params.text("weather", ""));
	}

	static int light(ServerPlayer player, Params params) {
		BlockPos eye = BlockPos.containing(player.getEyePosition());
		// The sun mode on a dimension with no timelines reads only block light; every other case
		// reads the combined sky and block brightness at the eye.
		return params.text("sky", "any").equals("sun") && player.level().dimensionType().timelines().size() == 0
			? player.level().getBrightness(LightLayer.BLOCK, eye) : player.level().getMaxLocalRawBrightness(eye);
	}

	static boolean weather(ServerPlayer player, String names) {
		// Weather only counts when the eye position can see the sky.
		if (names.isEmpty() || !player.level().canSeeSky(BlockPos.containing(player.getEyePosition()))) return false;
		// Names are comma-separated and trimmed, so "rain, storm" tests both, and the first match
		// returns true.
		for (String name : names.split(",")) {
			String typed = name.trim();
			if (Weathers.strength(player.level(), typed) > 0.25F
				|| Events.find(player.level(), typed) != null) return true;
		}
		return false;
	}
}
