package me.welbevik.unbound.client.render;

import com.geckolib.cache.model.GeoBone;
import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.renderer.base.GeoRenderer;
import com.geckolib.renderer.base.RenderPassInfo;
import com.geckolib.renderer.layer.GeoRenderLayer;

import java.util.List;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.client.RenderCompat;
import me.welbevik.unbound.client.space.cockpit.CockpitModel;

import net.minecraft.client.renderer.SubmitNodeCollector;

/**
 * In the cockpit view, hides the {@code antenna_*} bones and every bone that is not kept by the
 * cockpit model's {@code outside} prefixes. During the shadow pass only the antennas are hidden.
 */
public final class ShipCockpitLayer extends GeoRenderLayer {

	static final DataTicket<Boolean> COCKPIT = DataTicket.create(ModCommon.id("ship_cockpit_view").toString(),
			Boolean.class);
	static final DataTicket<CockpitModel> MODEL = DataTicket.create(ModCommon.id("ship_cockpit_model").toString(),
			CockpitModel.class);

	public ShipCockpitLayer(final GeoRenderer renderer) {
		super(renderer);
	}

	public void preRender(final RenderPassInfo info, final SubmitNodeCollector collector) {
		// A missing or non-Boolean value counts as external rendering.
		if (!Boolean.TRUE.equals(info.getOrDefaultGeckolibData(COCKPIT, false))) {
			return; // external rendering: nothing hidden
		}
		// In the shadow pass there is no model, so the null check below keeps every bone except
		// the antennas.
		final CockpitModel cockpit = RenderCompat.shadowPass() ? null : info.renderState().getGeckolibData(MODEL);
		info.addBoneUpdater((data, snapshots) -> {
			for (final GeoBone bone : data.model().boneLookup().get().values()) {
				final String name = bone.name();
				// Antennas are hidden together with everything attached to them.
				if (name.startsWith("antenna_")) {
					snapshots.ifPresent(name, snapshot -> snapshot.skipRender(true).skipChildrenRender(true));
					continue;
				}
				// Because a bone is kept when it or any ancestor matches, a matching child of a
				// hidden parent still shows, which is why the parent skips only itself.
				if (cockpit == null || kept(bone, cockpit.outside)) {
					continue;
				}
				// Only the bone itself is skipped; its children still render.
				snapshots.ifPresent(name, snapshot -> snapshot.skipRender(true));
			}
		});
	}

	/** True if the bone or any of its ancestors starts with one of the prefixes. */
	private static boolean kept(final GeoBone bone, final List<String> prefixes) {
		// Walks up to the root. With an empty prefix list nothing is kept.
		for (GeoBone current = bone; current != null; current = current.parent()) {
			for (final String prefix : prefixes) {
				if (current.name().startsWith(prefix)) {
					return true;
				}
			}
		}
		return false;
	}
}
