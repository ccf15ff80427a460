package me.welbevik.unbound.client.render;

import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.renderer.base.GeoRenderer;
import com.geckolib.renderer.base.RenderPassInfo;
import com.geckolib.renderer.layer.GeoRenderLayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.space.ShipCatalog;
import me.welbevik.unbound.space.ShipEntity;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.util.Util;
import net.minecraft.world.phys.Vec3;

/**
 * Records where the bones named by a form's moving lights are rendered, so the ship's light
 * points can follow the animated bones instead of the form's fixed points.
 */
public final class ShipLightTracker extends GeoRenderLayer {

	static final DataTicket<Integer> SHIP = DataTicket.create(ModCommon.id("ship_lights_id").toString(), Integer.class);
	// The form names which bones carry which lights.
	static final DataTicket<String> FORM = DataTicket.create(ModCommon.id("ship_lights_form").toString(), String.class);

	/**
	 * Model-space bone position and the Util.getMillis() time it was recorded.
	 */
	private record Seen(
		Vec3 model,
		long at
	) {
	}

	// ship id -> (light index -> last recorded bone position)
	private static final Map<Integer, Map<Integer, Seen>> SEEN = new HashMap<>();
	/**
	 * Ship id + light index keys already logged, so each pair is written to the debug log once;
	 * only used under the SEEN lock.
	 */
	private static final Set<String> CHECKED = new HashSet<>();
	/** How long a recorded bone position stays usable, in ms. */
	private static final long FRESH_MS = 250;

	public ShipLightTracker(final GeoRenderer renderer) {
		super(renderer);
	}

	public void preRender(
		final RenderPassInfo info,
		final SubmitNodeCollector sub
	) {
		final Object shipTicket = info.getOrDefaultGeckolibData(SHIP, -1);
		final Object formTicket = info.getOrDefaultGeckolibData(FORM, "");
		// Without a non-negative ship id and a String form, nothing is tracked.
		if (!(shipTicket instanceof Integer ship) || ship < 0 || !(formTicket instanceof String form)) {
			return;
		}
		// Every access to SEEN and its inner maps, including the listeners below, holds this lock.
		synchronized (SEEN) {
			// Pruning runs only above 64 ships. A ship with an empty light map also matches
			// allMatch and is dropped.
			if (SEEN.size() > 64) { // drop ships whose lights were all last seen over 10 s ago
				final long gate = Util.getMillis();
				SEEN.values().removeIf(lights -> lights.values().stream().allMatch(s -> gate - s.at() > 10_000));
			}
		}
		for (final Map.Entry<Integer, String> light : ShipCatalog.movingLights(form).entrySet()) {
			final int voice = light.getKey();
			// A listener is registered for each moving light on every render pass.
			info.addBonePositionListener(light.getValue(), (
				pos,
				model,
				world
			) -> {
				if (model == null) { // no model-space position to record
					return;
				}
				synchronized (SEEN) {
					// Only the latest position per light is kept.
					SEEN.computeIfAbsent(
						ship,
						k -> new HashMap<>()
					)
						.put(
							voice,
							new Seen(model, Util.getMillis())
						);
				}
			});
		}
	}

	/**
	 * The light points with every freshly recorded bone position swapped in, converted from
	 * model units (16 per block) to blocks; the fallback itself if nothing was recorded.
	 */
	public static List<Vec3> lights(
		final ShipEntity ship,
		final List<Vec3> fallback
	) {
		final Map<Integer, String> map = ShipCatalog.movingLights(ship.base().id());
		// With no moving lights the fallback list itself is returned, not a copy.
		if (map.isEmpty()) {
			return fallback;
		}
		// Works on a copy so the caller's fallback is never modified.
		final List<Vec3> out = new ArrayList<>(fallback);
		final long now = Util.getMillis();
		synchronized (SEEN) {
			final Map<Integer, Seen> seen = SEEN.get(ship.getId());
			if (seen == null) {
				return fallback;
			}
			for (final Map.Entry<Integer, Seen> measured : seen.entrySet()) {
				final int voice = measured.getKey();
				final Seen where = measured.getValue();
				// Readings older than 250 ms are ignored.
				if (voice >= out.size() || now - where.at() > FRESH_MS) {
					continue; // unknown index or stale reading: keep the form's point
				}
				final Vec3 base = where.model();
				// Model units to blocks with Z negated: (8, 32, 16) becomes (0.5, 2, -1).
				out.set(voice, new Vec3(base.x / 16.0, base.y / 16.0, -base.z / 16.0));
				if (CHECKED.add(ship.base().id() + voice)) {
					ModCommon.LOGGER.debug("Ship lights: {} light {} on {} \u2014 bone at {}, form point {}",
						ship.base().id(), voice, map.get(voice), base,
						fallback.get(voice).multiply(16.0, 16.0, -16.0));
				}
			}
			return out;
		}
	}

	/** ms since the light's bone was last recorded; -1 if it never was. */
	public static long age(final ShipEntity ship, final int voice) {
		synchronized (SEEN) {
			final Map<Integer, Seen> seen = SEEN.get(ship.getId());
			final Seen last = seen == null ? null : seen.get(voice);
			// The result is -1 if the light was never recorded for this ship.
			return last == null ? -1 : Util.getMillis() - last.at();
		}
	}

	/** Drops everything recorded for the ship. */
	public static void forget(final int ship) {
		synchronized (SEEN) {
			SEEN.remove(ship);
		}
	}
}
