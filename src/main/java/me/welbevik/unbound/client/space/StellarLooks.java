package me.welbevik.unbound.client.space;

import me.welbevik.unbound.space.stellar.PlaceStars;
import me.welbevik.unbound.space.stellar.StarPlace;
import me.welbevik.unbound.space.stellar.StarPlaces;

import net.minecraft.world.phys.Vec3;

/**
 * The named stars drawn for each star place.
 */
final class StellarLooks {

    /** A named star: its id, local direction, brightness and tint. */
    record Star(String id, Vec3 local, float power, int tint) {}

    private static final Star[] NONE = new Star[0];

    // ── Pleiades ──

    /** The cluster basis's reference axis. */
    static final Vec3 PLEIADES_FRONT = new Vec3(0, 0.2, -1).normalize();

    static final Star[] PLEIADES = PlaceStars.PLEIADES.stream()
            .map(s -> new Star(s.id(), s.local(), s.power(), s.tint()))
            .toArray(Star[]::new);

    // ── Orion ──

    static final Star[] ORION = PlaceStars.ORION.stream()
            .map(s -> new Star(s.id(), s.local(), s.power(), s.tint()))
            .toArray(Star[]::new);

    private StellarLooks() {}

    /**
     * Pleiades and Orion use the arrays built here; any other place goes through StellarLook. A
     * place with no look gets the shared empty array, never null.
     */
    static Star[] stars(StarPlace place) {
        if (place == StarPlaces.PLEIADES || place == StarPlaces.ORION) {
            return place == StarPlaces.PLEIADES ? PLEIADES : ORION;
        }
        StellarLook look = StellarLook.of(place);
        return look != null ? look.stars() : NONE;
    }

    /** One light per Pleiad: its unit direction and its power, for lighting the nebula. */
    static double[][] pleiadesLights() {
        double[][] lights = new double[PLEIADES.length][];
        for (int i = 0; i < PLEIADES.length; i++) {
            // Normalized so that pleiades() can take the dot product with a unit sky direction as
            // the cosine of the angle between them.
            Vec3 d = PLEIADES[i].local().normalize();
            lights[i] = new double[] { d.x, d.y, d.z, PLEIADES[i].power() };
        }
        return lights;
    }
}
