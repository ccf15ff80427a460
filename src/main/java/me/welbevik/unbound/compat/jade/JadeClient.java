/*
 * Registers the mod's Jade client hooks and is reached through JadeCompat.registerClient. Block
 * tooltips combine server-sent Probe lines with client-only ProbeClient lines, and a second, later
 * provider strips the tagged energy lines when Jade already lists an energy storage. A ray trace
 * callback can swap the hit for a disguised block or the framed combat target. A pair of render
 * callbacks push the tooltip below the mod's top HUD and undo that push afterwards.
 */
package me.welbevik.unbound.compat.jade;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.client.gui.HudTop;
import me.welbevik.unbound.client.gui.Ui;
import me.welbevik.unbound.client.space.combat.CombatTargets;
import me.welbevik.unbound.compat.probe.Probe;
import me.welbevik.unbound.compat.probe.ProbeClient;
import me.welbevik.unbound.creature.Creature;
import me.welbevik.unbound.space.ShipEntity;
import me.welbevik.unbound.space.combat.RaiderEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.EntityHitResult;

import snownee.jade.api.BlockAccessor;
import snownee.jade.api.EntityAccessor;
import snownee.jade.api.IBlockComponentProvider;
import snownee.jade.api.IEntityComponentProvider;
import snownee.jade.api.ITooltip;
import snownee.jade.api.IWailaClientRegistration;
import snownee.jade.api.JadeIds;
import snownee.jade.api.config.IPluginConfig;
import snownee.jade.api.config.IWailaConfig;

final class JadeClient {
	/**
	 * Serves both as the tag on energy lines and as the uid of the cleanup provider.
	 */
	private static final Identifier ENERGY = ModCommon.id("block_energy");
	private static final float GAP = 3f;
	private JadeClient() {}

	static void register(IWailaClientRegistration reg) {
		reg.registerBlockComponent(new IBlockComponentProvider() {
			@Override public Identifier getUid() { return JadeCompat.BLOCK; }
			@Override
			public void appendTooltip(ITooltip tooltip, BlockAccessor accessor, IPluginConfig config) {
				// The server data lives under the "unbound" key written by JadeCompat. When the
				// server sent nothing, getCompoundOrEmpty hands Probe.block an empty compound
				// instead of null.
				for (var line : Probe.block(accessor.getLevel(), accessor.getPosition(),
					accessor.getBlockState(), accessor.getBlockEntity(),
					accessor.getServerData().getCompoundOrEmpty("unbound")))
					// energy lines are tagged so the provider below can drop them
					if (line.energy()) tooltip.add(line.text(), ENERGY);
					else tooltip.add(line.text());
				// Client-only lines are never tagged, so the cleanup provider leaves them in
				// place.
				for (var line : ProbeClient.block(accessor.getLevel(), accessor.getPosition(), accessor.getBlockState()))
					tooltip.add(line.text());
			}
		}, Block.class);
		// runs late: drops our energy lines when Jade already shows an energy storage
		reg.registerBlockComponent(new IBlockComponentProvider() {
			@Override public Identifier getUid() { return ENERGY; }
			@Override public int getDefaultPriority() { return 2000; }
			// Being required keeps the duplicate removal from depending on a per-provider toggle.
			@Override public boolean isRequired() { return true; }
			@Override
			public void appendTooltip(ITooltip tooltip, BlockAccessor accessor, IPluginConfig config) {
				if (!tooltip.get(JadeIds.UNIVERSAL_ENERGY_STORAGE).isEmpty())
					tooltip.remove(ENERGY);
			}
		}, Block.class);
		// The factory builds a fresh provider for each entity class, but all of them share the
		// ENTITY uid.
		reg.registerEntityComponent(
			entityLines(), Creature.class);
		reg.registerEntityComponent(
			entityLines(), ShipEntity.class);
		reg.registerEntityComponent(
			entityLines(), RaiderEntity.class);

		// shows a disguised block as the block it imitates, and the framed combat
		// target when the ray hit nothing, or only a ship
		reg.addRayTraceCallback((origin, accessor, accessorAlt) -> {
			if (accessor instanceof BlockAccessor blocky) {
				var masked = Probe.disguise(blocky.getBlockState());
				// Probe.disguise returns null for a state that isn't disguised, and the code then
				// falls through to the framed-target check.
				if (masked != null)
					return reg.blockAccessor().from(blocky).blockState(masked).build();
			}
			var entity = CombatTargets.framed();
			// The original hit is kept for any block or any non-ship entity. For example, a ray
			// that hits a ship while a raider is framed gives near false, so the raider is shown.
			boolean near = accessor instanceof BlockAccessor
				|| accessor instanceof EntityAccessor nearer
					&& !(nearer.getEntity() instanceof ShipEntity);
			if (entity == null || near) return accessor;
			var mc = Minecraft.getInstance();
			// The accessor is null when the ray hit nothing, and then both the connection flag and
			// the detail flag become false.
			return reg.entityAccessor().level(mc.level).player(mc.player)
				.serverConnected(accessor != null && accessor.isServerConnected())
				.showDetails(accessor != null && accessor.showDetails())
				.hit(new EntityHitResult(entity)).entity(entity).build();
		});
		bossBars(reg);
	}

	// moves the tooltip below the mod's boss bars and top HUD boxes, or hides it,
	// following Jade's boss bar overlap setting
	private static void bossBars(IWailaClientRegistration reg) {
		// A one-element array lets the before and after callbacks share a flag, because a lambda
		// cannot reassign a local variable.
		boolean[] shifted = new boolean[1];
		reg.addBeforeRenderCallback((ui, rect, gfx, accessor) -> {
			// The flag is cleared every frame, so a frame that hides or leaves the tooltip never
			// pops a matrix it did not push.
			shifted[0] = false;
			var mode = IWailaConfig.get().general().getBossBarOverlapMode();
			var s = Ui.scale();
			var tip = rect.rect;
			float cx = Minecraft.getInstance().getWindow().getGuiScaledWidth() / 2f;
			float bx = HudTop.halfBefore() * s;
			// The bar height counts only when the tooltip overlaps the centred span cx±bx. For
			// example, with s=2, barsBefore 20 and halfBefore 91, bars is 40 and bx is 182. With
			// cx 240, a tip from 100 to 200 overlaps 58..422, so bar is 40.
			float bars = HudTop.barsBefore() * s,
				bar = bars > 0 && tip.getRight() >= cx - bx && tip.getX() <= cx + bx
					? bars : 0,
				under = Math.max(bar, HudTop.boxesBefore(
					tip.getX() / s, tip.getRight() / s) * s);
			if (under <= 0 || mode == IWailaConfig.BossBarOverlapMode.NO_OPERATION
				|| tip.getY() >= under) return false;
			if (mode == IWailaConfig.BossBarOverlapMode.HIDE_TOOLTIP) return true;
			gfx.pose().pushMatrix();
			// The translation moves the tooltip's top to GAP below the HUD. For example, with tipY
			// 10 and under 40, the shift is 33, so the top lands at 43.
			gfx.pose().translate(0, under + GAP - tip.getY());
			shifted[0] = true;
			return false;
		});
		reg.addAfterRenderCallback((ui, rect, gfx, accessor) -> {
			// The matrix is popped only if the before callback pushed it this frame.
			if (!shifted[0]) return;
			shifted[0] = false;
			gfx.pose().popMatrix();
		});
	}

	/** Adds the probe's entity lines to the tooltip. */
	private static IEntityComponentProvider entityLines() {
		return new IEntityComponentProvider() {
			@Override public Identifier getUid() { return JadeCompat.ENTITY; }
			@Override
			public void appendTooltip(ITooltip tooltip, EntityAccessor accessor, IPluginConfig config) {
				for (var line : ProbeClient.entity(accessor.getEntity()))
					tooltip.add(line);
			}
		};
	}
}
