/*
 * Adds per-frame beams for the swarm's lupa bodies to the moment stage; TabbySky's static block
 * registers frame as a stage source. Frames outside a star-place dimension, or away from TABBY,
 * add nothing.
 */
package me.welbevik.unbound.client.space;

import me.welbevik.unbound.client.Quality;
import me.welbevik.unbound.client.moment.Stage;
import me.welbevik.unbound.space.stellar.StarField;
import me.welbevik.unbound.space.stellar.StarPlace;
import me.welbevik.unbound.space.stellar.StarPlaces;
import me.welbevik.unbound.space.stellar.Swarm;

import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;

/** Moment-stage beams from the lupa panels of Tabby's swarm. */
final class SwarmStage {

    private SwarmStage() {
    }

    private static final int WARM = 0xFFD070;
    private static final int WHITE = 0xFFF8E0;

    static void frame(Stage.Frame f) {
        if (f.level == null || !StarPlaces.is(f.level.dimension())) {
            return;
        }

        StarPlace place = StarPlaces.at(f.camera.x, f.camera.z);
        if (place != StarPlaces.TABBY) {
            return;
        }

        // Render distance in chunks times 16 blocks, e.g. 12 chunks gives 192; a lupa farther than
        // this plus its size is skipped.
        double reach = Minecraft.getInstance().options.getEffectiveRenderDistance() * 16.0;
        // Fewer rays per lupa below glow quality
        int rays = Quality.glow() ? 10 : 5;

        for (StarField.Body body : Swarm.lupas(StarField.of(place))) {
            double distance = body.center().distanceTo(f.camera);
            if (distance > reach + body.size) {
                continue;
            }

            int phase = Swarm.phase(body, (long) Math.floor(f.time));
            boolean strike = phase < 120;
            // Ramps up again after phase 164
            float wake = phase > 164 ? (phase - 164) / 36F : 0;
            // Heat is 1 through phase 100 and falls to 0.7625 at phase 119; off strike it rests at
            // 0.12, e.g. phase 182 gives wake 0.5 and heat 0.42.
            float heat = strike ? 1F - 0.25F * Math.max(0, (phase - 100) / 20F) : 0.12F + 0.6F * wake;

            Vec3 target = Swarm.focus(body);
            Vec3 axis = body.axis();
            // Near-vertical axes cross with x instead, since crossing almost parallel vectors
            // gives a near-zero vector.
            Vec3 aside = axis.cross(Math.abs(axis.y) > 0.9 ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0)).normalize();
            Vec3 other = axis.cross(aside).normalize();
            double aperture = body.size * 0.8;
            // Paraboloid depth r² / 4f at the rim: size 10 and focal 16 give aperture 8 and depth
            // 1.
            double depth = aperture * aperture / (4 * Swarm.focal(body));

            for (int i = 0; i < rays; i++) {
                double turn = Math.PI * 2 * i / rays + 0.3;
                Vec3 rim = body.center()
                        .add(aside.scale(Math.cos(turn) * aperture))
                        .add(other.scale(Math.sin(turn) * aperture))
                        .add(axis.scale(depth));
                f.ray(new Stage.Ray(rim, target, WARM, 2F, 0.6F, 0.22F * heat));
            }

            f.star(new Stage.Star(target, WHITE, strike ? 9F : 4F + 6F * wake, Math.min(1F, 0.35F + heat)));
            if (strike && distance < reach * 0.6) {
                f.light(new Stage.Light(target, 8F, WARM, 0.8F * heat));
            }
        }
    }
}
