package me.welbevik.unbound.gear.perk;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.BiConsumer;

import me.welbevik.unbound.gear.GearFx;
import me.welbevik.unbound.gear.Params;
import me.welbevik.unbound.registry.ModSounds;

import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.Vec3;

/**
 * A regenerating absorption ward. Item data supplies the parameters.
 */
public final class WardPerk implements Perk {
	/**
	 * Weak keys let an entry go once its player object is no longer referenced elsewhere.
	 */
	private static final Map<ServerPlayer, Float> LAST = new WeakHashMap<>();

	// Raises maximum absorption so the ward has room to fill.
	@Override
	public void bonuses(Perk.Worn worn, BiConsumer<Holder<Attribute>, AttributeModifier> into) {
		// The same "amount" is the refill target in tick, so the cap and the refill stay equal
		// unless other modifiers change the cap.
		into.accept(Attributes.MAX_ABSORPTION, new AttributeModifier(worn.id("ward"), worn.params().number("amount", 6),
			AttributeModifier.Operation.ADD_VALUE));
	}

	// A regenerating ward that reforms after each period.
	@Override
	public void tick(Perk.Worn worn) {
		ServerPlayer player = worn.player();
		Params params = worn.params();
		float amount = params.decimal("amount", 6);

		// Remember last tick's absorption so the moment the ward breaks can be shown.
		float layer = player.getAbsorptionAmount();
		// On the first tick the previous value defaults to the current one, so no break is
		// reported.
		float previous = LAST.getOrDefault(player, layer);
		LAST.put(player, layer);
		int color = params.color("color", 0xFFC840);
		ServerLevel level = player.level();
		Vec3 chest = player.position().add(0, player.getBbHeight() * 0.6, 0);
		// A break shows only on the tick absorption goes from above zero to zero.
		if (previous > 0F && layer <= 0F) {
			GearFx.burst(level, chest, "molten_drop", color, 1.2F, 14, 0.35, 0.18);
			GearFx.burst(level, chest, "ring", color, 1.1F, 1, 0, 0);
			GearFx.sound(level, chest, ModSounds.of("act.perk.ward.break"), 0.9F, 0.8F);
		}

		// Every 10 ticks, once off cooldown, refill absorption up to the ward amount.
		if (player.tickCount % 10 != 0 || !worn.ready() || player.isDeadOrDying()) return; // cadence
		// A lower absorption cap from elsewhere limits the refill.
		float full = Math.min(amount, player.getMaxAbsorption());
		// The 0.01 tolerance keeps rounding noise from causing a refill.
		if (layer >= full - 0.01F) return;
		player.setAbsorptionAmount(full);
		LAST.put(player, full);
		// The cooldown starts only when the ward refills, and it is never shorter than 20 ticks.
		worn.rest(Math.max(20, params.whole("period", 1200)));
		String name = params.text("particle", "molten_glint");
		GearFx.burst(level, player.position().add(0, player.getBbHeight() * 0.3, 0), name, color, 1.1F, 16, 0.35, 0.05);
		// A shield envelopes the wearer as the ward reforms, a soft amethyst chime ringing out.
		GearFx.burst(level, chest, "shield", color, 1.2F, 6, 0.4, 0.02);
		GearFx.burst(level, chest, "ring", color, 1.0F, 1, 0, 0);
		GearFx.sound(level, chest, ModSounds.of("act.perk.ward"), 1.0F, 0.8F);
		GearFx.sound(level, chest, ModSounds.layer(SoundEvents.AMETHYST_BLOCK_RESONATE), 0.6F, 0.7F);
	}
}
