/*
 * Reports the wildlife sites for the far place containing a position, chosen by the horizontal
 * distance from its center. In the Sargasso, an eye site applies within 440, and a rings site
 * applies beyond 120 short of the first ring. Both are offered when both tests hold. The Scarfield
 * always yields a single site, and any other place or no place yields nothing.
 */
package me.welbevik.unbound.space.far.weave;

import java.util.function.Consumer;

import me.welbevik.unbound.space.far.FarPlace;
import me.welbevik.unbound.space.far.FarPlaces;
import me.welbevik.unbound.space.fauna.SpaceFauna;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

/** Where the far stretches hold wildlife of their own. */
public final class WeaveFauna {
	private WeaveFauna() {}

	public static void sites(ServerLevel level, Vec3 position, Consumer<SpaceFauna.Site> out) {
		FarPlace place = FarPlaces.at(level, position);
		if (place == null)
			return;
		Vec3 center = place.center();
		double radius = Math.hypot(position.x - center.x, position.z - center.z);
		if (place == WeavePlaces.SARGASSO) {
			if (radius < 440)
				out.accept(new SpaceFauna.Site("sargasso_eye", center, 210, 70));
			if (radius > WeaveField.RINGS[0] - 120)
				out.accept(new SpaceFauna.Site("sargasso_rings", center, WeaveField.RINGS[WeaveField.RINGS.length - 1] + 60, 340));
		} else if (place == WeavePlaces.SCARFIELD) {
			out.accept(new SpaceFauna.Site("scarfield", center, 1300, 120));
		}
	}
}
