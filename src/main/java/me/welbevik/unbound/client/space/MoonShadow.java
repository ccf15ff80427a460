/*
 * Draws the shadow that points away from the sun. falls tests whether the eye's direction from
 * SpaceMap.SUN's centre lies within 0.94·moonSize of toward. paint draws a dark core with a fading
 * rim, out to 1.8 times its radius, in the direction of toward from the sun.
 */
package me.welbevik.unbound.client.space;

import me.welbevik.unbound.space.SpaceMap;

import net.minecraft.world.phys.Vec3;

final class MoonShadow {

    private static final double SIZE = 0.055;
    private static final int SHADE = 0x060403;

    private MoonShadow() {
    }

    static boolean falls(Vec3 eye, Vec3 toward, float moonSize) {
        return away(eye).dot(toward) > Math.cos(moonSize * 0.94);
    }

    static void paint(SkyMesh mesh, Vec3 toward, float moonSize) {
        Vec3 dir = away(toward);
        Vec3[] basis = SkyMesh.basis(dir);
        // The shadow's angular radius is 5.5% of moonSize.
        double angle = moonSize * SIZE;
        mesh.annulus(dir, basis[0], basis[1], 0.0, angle,
                SkyMesh.argb(SHADE, 0.94F), SkyMesh.argb(SHADE, 0.9F), 24);
        mesh.annulus(dir, basis[0], basis[1], angle, angle * 1.8,
                SkyMesh.argb(SHADE, 0.9F), SkyMesh.argb(SHADE, 0.0F), 24);
    }

    private static Vec3 away(Vec3 from) {
        return from.subtract(SpaceMap.SUN.center()).normalize();
    }
}
