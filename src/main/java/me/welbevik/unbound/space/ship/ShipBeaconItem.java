package me.welbevik.unbound.space.ship;

import java.util.UUID;
import java.util.function.Consumer;

import me.welbevik.unbound.creature.boss.BossParticle;
import me.welbevik.unbound.item.DescribedItem;
import me.welbevik.unbound.notice.Notice;
import me.welbevik.unbound.registry.ModComponents;
import me.welbevik.unbound.registry.ModSounds;
import me.welbevik.unbound.space.ShipEntity;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.Level;

import org.jspecify.annotations.Nullable;

/**
 * A ring attuned to one ship.
 * <p>
 * The link stores the ship's id and its form id. Using a tuned ring summons
 * that ship; using an untuned one tunes it to the owner's most recently seen
 * ship.
 */
public class ShipBeaconItem extends DescribedItem {

	public ShipBeaconItem(Item.Properties props) {
		super(props);
	}

	/** Attune this ring to the given ship. */
	public static InteractionResult bind(ItemStack stack, ShipEntity ship, Player player) {
		// && binds first. The bind is refused if the player may not pilot the ship, or if the ship
		// has no owner and the player is not in creative.
		if (!ShipUpkeep.mayPilot(ship, player) || ship.kit().owner() == null && !player.getAbilities().instabuild) {
			if (player instanceof ServerPlayer sp)
				Notice.send(sp, Notice.Kind.DENY, ShipUpkeep.message("not_yours", ship.kit().ownerName()));
			return InteractionResult.FAIL;
		}

		// Only the server writes the link. The client returns SUCCESS without touching the stack.
		if (player instanceof ServerPlayer sp) {
			// The link format is "shipId|formId". ship() reads the part before the first '|' and
			// form() reads the rest.
			stack.set(ModComponents.SHIP_LINK.get(), ship.getUUID() + "|" + ship.base().id());
			Notice.send(sp, Notice.Kind.DONE, ShipUpkeep.message("beacon_bound", ShipCall.name(ship.base().id())));
			ServerLevel level = sp.level();
			level.playSound(null, ship.getX(), ship.getY(), ship.getZ(),
				ModSounds.of("act.ship.beacon.bind"), SoundSource.PLAYERS, 0.8F, 1.6F);
			// The accent's top byte is masked off, leaving only the RGB colour.
			level.sendParticles(new BossParticle(BossParticle.Kind.RING,
					ship.base().extras().accent() & 0x00FFFFFF, ship.form().width() * 1.2f),
				ship.getX(), ship.getY() + 0.2, ship.getZ(), 1, 0, 0, 0, 0);
			ShipRecords.update(ship, true);
		}
		return InteractionResult.SUCCESS;
	}

	/** Which ship this ring is tuned to, if any. */
	public static @Nullable UUID ship(ItemStack stack) {
		String link = stack.get(ModComponents.SHIP_LINK.get());
		if (link == null || link.isEmpty()) return null;
		try {
			// Limit 2 keeps a form id that contains '|' whole. A first part that is not a UUID
			// yields null, so the ring acts untuned and is retuned on its next use.
			return UUID.fromString(link.split("\\|", 2)[0]);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	/** The form id stored on this ring's link — for the label, not the call. */
	private static @Nullable String form(ItemStack stack) {
		String link = stack.get(ModComponents.SHIP_LINK.get());
		// A link without '|' has no form, so the tooltip shows no label.
		String[] parts = link == null ? new String[0] : link.split("\\|", 2);
		return parts.length > 1 ? parts[1] : null;
	}

	@Override
	public InteractionResult use(Level level, Player player, InteractionHand hand) {
		ItemStack stack = player.getItemInHand(hand);
		UUID tuned = ship(stack);

		if (player instanceof ServerPlayer sp) {
			if (tuned == null) {
				// An untuned ring takes the owner's most recently seen ship; on ties the later entry wins.
				ShipRecords.Entry last = null;
				for (ShipRecords.Entry entry : ShipRecords.of(sp.level().getServer()).ownedBy(sp.getUUID())) {
					if (last != null && entry.seen() < last.seen()) continue;
					last = entry;
				}
				if (last == null) {
					Notice.send(sp, Notice.Kind.HINT, ShipUpkeep.message("beacon_untuned"));
					return InteractionResult.FAIL;
				}
				// Tuning stores the recorded form id, not the live ship's, since the ship may not
				// be loaded.
				stack.set(ModComponents.SHIP_LINK.get(), last.ship() + "|" + last.form());
				Notice.send(sp, Notice.Kind.DONE,
					ShipUpkeep.message("beacon_bound_last", ShipCall.name(last.form())));
				sp.level().playSound(null, sp.getX(), sp.getY(), sp.getZ(),
					ModSounds.of("act.ship.beacon.bind"), SoundSource.PLAYERS, 0.8F, 1.6F);
				return InteractionResult.SUCCESS;
			}

			// summon returns cooldown ticks, applied to the ring's item. Creative players get
			// none.
			int cooldown = ShipCall.summon(sp, stack, tuned);
			if (cooldown > 0 && !sp.getAbilities().instabuild)
				sp.getCooldowns().addCooldown(stack, cooldown);
		}
		// Only an untuned ring on the client passes.
		return tuned == null && level.isClientSide()
			? InteractionResult.PASS
			: InteractionResult.SUCCESS;
	}

	@Override
	public boolean isFoil(ItemStack stack) {
		// Only a link whose first part parses as a UUID gives the glint.
		return ship(stack) != null;
	}

	@Override
	public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display,
								Consumer<Component> out, TooltipFlag flag) {
		String form = form(stack);
		// The name comes from the stored form id, and it is shown above the item's own
		// description.
		if (form != null) out.accept(ShipCall.name(form).copy().withStyle(ChatFormatting.GOLD));
		super.appendHoverText(stack, context, display, out, flag);
	}
}
