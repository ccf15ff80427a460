package me.welbevik.unbound.client.render;

import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.renderer.base.GeoRenderState;
import com.geckolib.renderer.base.GeoRenderer;
import com.geckolib.renderer.base.RenderPassInfo;
import com.geckolib.renderer.layer.GeoRenderLayer;

import java.util.List;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.client.space.combat.GunFx;
import me.welbevik.unbound.space.ShipCatalog;
import me.welbevik.unbound.space.ShipEntity;
import me.welbevik.unbound.space.combat.ShipGuns;

import net.minecraft.client.renderer.SubmitNodeCollector;

/**
 * Shows the weapon mounted on each side of the ship: for each side only the bone of the mounted
 * weapon kind ({@code gun_}, {@code driver_}, {@code rack_}, {@code lance_}, {@code flak_} plus
 * {@code left}/{@code right}) is drawn, pushed back along Z by the current recoil.
 */
public final class ShipGunsLayer extends GeoRenderLayer {

	/** Mounted weapon kind per side, three bits each, indexing {@link #KINDS}. */
	public static final DataTicket<Integer> MOUNTED = DataTicket.create(ModCommon.id("ship_guns").toString(),
		Integer.class);
	/** Recoil of each side's weapon, from {@link GunFx#kick}. */
	public static final DataTicket<Float> KICK_LEFT = DataTicket.create(ModCommon.id("ship_gun_kick_left").toString(),
		Float.class);
	public static final DataTicket<Float> KICK_RIGHT = DataTicket.create(ModCommon.id("ship_gun_kick_right").toString(),
		Float.class);

	private static final String[] SIDES = { "left", "right" };
	/**
	 * Index 0 means nothing is mounted; the loop starts at 1, so no bone named plain left or right
	 * is touched.
	 */
	private static final String[] KINDS = { "", "gun_", "driver_", "rack_", "lance_", "flak_" };
	/** Z offset in model units at full recoil. */
	private static final float RECOIL = 2.5f;

	public ShipGunsLayer(final GeoRenderer renderer) {
		super(renderer);
	}

	/** Fills the render state with the mounted weapon kinds and their recoil. */
	public static void extract(final ShipEntity ship, final GeoRenderState state,
		final float partialTick) {
		// No data is added here. preRender then reads 0, and every weapon bone is hidden.
		if (ShipCatalog.guns(ship.base().id()).isEmpty()) {
			return; // this ship has no weapon mounts
		}
		int code = 0;
		final List<String> modules = ship.kit().moduleIds();
		for (int side = 0; side < 2; side++) {
			// A module list shorter than 9 entries leaves that side empty.
			final int slot = 7 + side; // weapon modules sit in slots 7 and 8
			final String id = slot < modules.size() ? modules.get(slot) : "";
			final ShipCatalog.Module module = id.isEmpty() ? null : ShipCatalog.module(id);
			if (!ShipGuns.weapon(module)) {
				continue;
			}
			// "torpedo" draws the rack_ bone, and any unlisted weapon kind draws gun_.
			final int kind = switch (module.kind()) {
				case "driver" -> 2;
				case "torpedo" -> 3;
				case "lance" -> 4;
				case "flak" -> 5;
				default -> 1;
			};
			// Left uses bits 0 to 2 and right uses bits 3 to 5; left lance (4) with right flak (5)
			// gives 4 | 40 = 44.
			code |= kind << side * 3;
		}
		state.addGeckolibData(MOUNTED, code);
		state.addGeckolibData(KICK_LEFT, GunFx.kick(ship, 0, partialTick));
		state.addGeckolibData(KICK_RIGHT, GunFx.kick(ship, 1, partialTick));
	}

	public void preRender(final RenderPassInfo info, final SubmitNodeCollector collector) {
		// Missing values mean no weapons and no recoil.
		final int mounted = info.getOrDefaultGeckolibData(MOUNTED, 0) instanceof Integer value ? value : 0;
		final float left = info.getOrDefaultGeckolibData(KICK_LEFT, 0.0f) instanceof Float value ? value : 0.0f;
		final float right = info.getOrDefaultGeckolibData(KICK_RIGHT, 0.0f) instanceof Float value ? value : 0.0f;
		info.addBoneUpdater((data, snapshots) -> {
			for (int side = 0; side < SIDES.length; side++) {
				// Reads as (mounted >> side * 3) & 7.
				final int kind = mounted >> side * 3 & 0x7;
				final float kick = side == 0 ? left : right;
				for (int k = 1; k < KINDS.length; k++) {
					final boolean hidden = k != kind;
					snapshots.ifPresent(KINDS[k] + SIDES[side], snapshot -> {
						// Only the mounted kind is drawn; it recoils along Z.
						snapshot.skipRender(hidden).skipChildrenRender(hidden);
						// A kick of 0 or less leaves Z alone; a kick of 1 adds 2.5 units.
						if (!hidden && kick > 0.0f) {
							snapshot.setTranslateZ(snapshot.getTranslateZ() + kick * RECOIL);
						}
					});
				}
			}
		});
	}
}
