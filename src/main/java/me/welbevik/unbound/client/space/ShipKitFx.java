/*
 * Spawns client-side particle effects for ships and shipyards. tick runs once per ship: it first
 * hands off to the rescue, beam, gun, devourer and module effect ticks, then checks for landing
 * dust, then adds assembly sparks and motes only while the ship is being assembled near the
 * camera. yard places motes and sparks around a shipyard's slip. LANDED keeps each ship's last
 * landed state between ticks so that unpiloted can spot a change; near is the shared distance
 * cut-off.
 */
package me.welbevik.unbound.client.space;

import java.util.Map;
import java.util.WeakHashMap;

import me.welbevik.unbound.client.Quality;
import me.welbevik.unbound.client.flight.fx.FlightFx;
import me.welbevik.unbound.client.render.ShipAssemblyLayer;
import me.welbevik.unbound.client.space.combat.GunsClient;
import me.welbevik.unbound.client.space.devourer.DevourerClient;
import me.welbevik.unbound.client.space.rescue.RescueClient;
import me.welbevik.unbound.client.space.research.ModuleFx;
import me.welbevik.unbound.creature.boss.BossParticle;
import me.welbevik.unbound.space.ShipEntity;
import me.welbevik.unbound.space.yard.ShipyardBlockEntity;
import me.welbevik.unbound.space.yard.ShipyardStructure;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

/**
 * Client effects for ships and shipyards: the per-ship effect ticks, assembly
 * sparks, shipyard motes and landing dust.
 */
public final class ShipKitFx {

    private ShipKitFx() {
    }

    /** Distance from the camera beyond which effects are skipped. */
    private static final double FAR = 64.0;

    /** Last seen landed state per ship, to notice touchdown and lift-off. */
    private static final Map<ShipEntity, Boolean> LANDED =
        new WeakHashMap<>();

    /** Runs every client tick for a ship. */
    public static void tick(ShipEntity ship) {
        // These hand-offs come before any early return, so they run even when the ship is not
        // assembling or is far away.
        RescueClient.tick(ship);
        ShipBeamClient.tick(ship);
        GunsClient.tick(ship);
        DevourerClient.tick(ship);
        ModuleFx.tick(ship);
        unpiloted(ship);
        var level = Minecraft.getInstance().level;
        // No assembly effects without a level, outside the assembly window, or 64 or more blocks
        // from the camera.
        if (level == null || !ship.kit().assembling(level.getGameTime()) || !near(ship.position())) return;
        float p = ship.kit().assembly(level.getGameTime(), 0);
        var form = ship.form();
        RandomSource r = level.getRandom();
        // Sparks around each part still being assembled, and a ring in the accent colour as it completes.
        for (int character = 0; character < 6; character++) {
            // part is this part's own progress derived from p; only parts strictly between 0 and
            // 1, started but not finished, get sparks.
            float part = ShipAssemblyLayer.part(p, character);
            if (part <= 0 || part >= 1) continue;
            // A part past 60% asks for three particles instead of one, scaled by the quality
            // setting.
            for (int i = 0, n = Quality.particles(part > 0.6f ? 3 : 1); i < n; i++) {
                double reach = form.width() * 0.55;
                level.addParticle(ShipyardBlockEntity.spark(r),
                    ship.getX() + (r.nextDouble() - 0.5) * reach * 2,
                    ship.getY() + r.nextDouble() * form.height() * 1.1,
                    ship.getZ() + (r.nextDouble() - 0.5) * reach * 2,
                    (r.nextDouble() - 0.5) * 0.15, 0.08 + r.nextDouble() * 0.1, (r.nextDouble() - 0.5) * 0.15);
            }
            // A part past 94% has a one-in-four chance each tick of a ring at mid-height; masking
            // the accent keeps only its low 24 colour bits.
            if (part > 0.94f && r.nextInt(4) == 0) level.addParticle(
                new BossParticle(
                    BossParticle.Kind.RING,
                    form.extras().accent() & 0xFFFFFF, 1.6f),
                ship.getX(), ship.getY() + form.height() * 0.5, ship.getZ(), 0, 0, 0);
        }
        if (p > 0.86f && Quality.particle(r)) {
            // Near the end of assembly, motes sweep along the hull.
            float draw = Mth.clamp((p - 0.86f) / 0.14f, 0, 1);
            // Moves from -1.1 to +1.1 widths along the heading as draw rises, so the motes sweep
            // the hull end to end; at draw 0.5 they sit at the centre.
            double behind = (draw - 0.5) * form.width() * 2.2;
            var aft = Vec3.directionFromRotation(0, ship.getYRot());
            for (int i = 0; i < Quality.particles(4); i++) {
                // lateral is applied along (-aft.z, aft.x), which lies level and at right angles
                // to the heading.
                double lateral = (r.nextDouble() - 0.5) * form.width() * 1.6;
                level.addParticle(new BossParticle(
                        BossParticle.Kind.MOTE, 0x5CE0F0, 1.0f),
                    ship.getX() + aft.x * behind - aft.z * lateral,
                    ship.getY() + 0.2 + r.nextDouble() * form.height(),
                    ship.getZ() + aft.z * behind + aft.x * lateral,
                    0, 0.01, 0);
            }
        }
    }

    /** Drifting motes at a nearby shipyard, and sparks over the slip while its work state is 2. */
    public static void yard(ShipyardBlockEntity site) {
        var level = Minecraft.getInstance().level;
        if (level == null) return;
        var mouth = ShipyardStructure.slip(site.getBlockPos(), site.facing());
        if (!near(mouth) || !Quality.particle(level.getRandom())) return;
        RandomSource r = level.getRandom();
        var right = site.facing().getClockWise();
        var forward = site.facing().getOpposite();
        // Swings ±4.2 blocks toward the facing's clockwise side, one full cycle about every 42
        // game ticks.
        double drift = Mth.sin(level.getGameTime() * 0.15f) * 4.2;
        for (int side : new int[]{1, 5}) {
            // The two motes sit 0.55 and 5.45 blocks from the block centre, opposite the facing.
            double x = site.getBlockPos().getX() + 0.5 + forward.getStepX() * (side + (side == 1 ? -0.45 : 0.45))
                + right.getStepX() * drift;
            double z = site.getBlockPos().getZ() + 0.5 + forward.getStepZ() * (side + (side == 1 ? -0.45 : 0.45))
                + right.getStepZ() * drift;
            level.addParticle(new BossParticle(
                    BossParticle.Kind.MOTE, 0x8CF0FF, 1.2f),
                x, site.getBlockPos().getY() + 1.05, z, 0, 0, 0);
        }
        // Half the calls add one spark over the slip.
        if (site.work() == 2 && r.nextInt(2) == 0) {
            level.addParticle(ShipyardBlockEntity.spark(r),
                mouth.x + (r.nextDouble() - 0.5) * 4.0,
                mouth.y + r.nextDouble() * 2.0,
                mouth.z + (r.nextDouble() - 0.5) * 4.0,
                0, 0.08, 0);
        }
    }

    /** Ground dust when an unpiloted ship lands or lifts off. */
    private static void unpiloted(ShipEntity ship) {
        boolean landed = ship.landed();
        // put returns the previous state, which is null the first time a ship is seen, so no dust
        // on its first tick.
        Boolean was = LANDED.put(ship, landed);
        if (was == null || was == landed || ship.pilot() != null
            || ship.kit().assembling(ship.level().getGameTime()) || !near(ship.position())) return;
        BlockPos ground = ship.blockPosition().below();
        // The last argument is true on lift-off and false on touchdown.
        FlightFx.groundDust(
            ship.position(), ship.level().getBlockState(ground), !landed);
    }

    private static boolean near(Vec3 where) {
        // Comparing squared distances avoids a square root; FAR is squared to match.
        return Minecraft.getInstance().gameRenderer.mainCamera().position()
            .distanceToSqr(where) < FAR * FAR;
    }
}
