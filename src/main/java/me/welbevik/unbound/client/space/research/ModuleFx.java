/*
 * Spawns client-side particles around a ship for its research modules, once per call to tick.
 * Nothing is spawned unless the ship is in space, a client level is loaded and the camera is
 * within 96 blocks. After that, three effects are checked in turn and can all fire in one call:
 * sail sparks behind the ship drifting outward, cloak motes every third tick, and gravity-anchor
 * motes while near Planet Nine. Every offset is scaled by the ship form's width, so larger hulls
 * get wider clouds.
 */
package me.welbevik.unbound.client.space.research;

import me.welbevik.unbound.client.Quality;
import me.welbevik.unbound.creature.boss.BossParticle;
import me.welbevik.unbound.space.ShipEntity;
import me.welbevik.unbound.space.SpaceMap;
import me.welbevik.unbound.space.anomaly.PlanetNine;
import me.welbevik.unbound.space.research.ResearchModules;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

/**
 * Client-side particles for a ship's installed research modules: a light wash while the sail
 * is out, motes around a cloaked ship, and a glow drawn toward Planet Nine while the gravity
 * anchor is fitted.
 */
public final class ModuleFx {
    /**
     * The check compares squared distances to avoid a square root, so the limit is effectively 96
     * × 96 = 9216.
     */
    private static final double FAR = 96.0;

    private ModuleFx() {}

    /**
     * Spawns the module particles for a ship in space within {@link #FAR} blocks of the camera.
     * The cloak motes are skipped when the local player pilots the ship in first person.
     */
    public static void tick(ShipEntity ship) {
        if (!ship.inSpace()) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        ClientLevel level = minecraft.level;
        // The level is null before a world is loaded, so this check must come before getRandom and
        // the dimension lookups below.
        if (level == null
                || minecraft.gameRenderer.mainCamera().position().distanceToSqr(ship.position())
                > FAR * FAR) {
            return;
        }
        RandomSource random = level.getRandom();
        // Particles are centred halfway up the bounding box rather than at the ship's feet.
        Vec3 at = ship.position().add(0.0, ship.getBbHeight() * 0.5, 0.0);
        float length = ship.form().width();
        // This is true only when the local player is the pilot and the camera is in first person.
        // It hides the cloak motes that would otherwise fill the view.
        boolean firstPerson = ship.pilot() == minecraft.player && minecraft.options.getCameraType().isFirstPerson();

        if (ResearchModules.sailing(ship)) {
            // Away from the sun in the solar system, otherwise straight back along the heading.
            Vec3 outward = SpaceMap.SOLAR_SYSTEM.equals(level.dimension())
                    ? at.subtract(SpaceMap.SUN.center()).normalize()
                    : Vec3.directionFromRotation(0.0F, ship.getYRot()).scale(-1.0D);
            // Astern reverses the full facing, including pitch. The non-solar outward vector uses
            // yaw only, so it always stays horizontal.
            Vec3 astern = Vec3.directionFromRotation(ship.getXRot(), ship.getYRot()).scale(-1.0D);
            // Engine 2 asks for four sparks per call and any other engine asks for one, and the
            // count then goes through Quality.particles.
            int burn = Quality.particles(ship.engine() == 2 ? 4 : 1);
            for (int i = 0; i < burn; i++) {
                // Horizontal spread is ±0.8 lengths and height is 0.7 to 1.3 lengths. For a width
                // of 2, x and z fall in [-1.6, 1.6] and y in [1.4, 2.6].
                Vec3 jitter = new Vec3((random.nextDouble() - 0.5D) * length * 1.6D,
                        length * 0.7D + random.nextDouble() * length * 0.6D,
                        (random.nextDouble() - 0.5D) * length * 1.6D);
                Vec3 pos = at.add(astern.scale(length * 0.9D)).add(jitter);
                // Speed is 0.25 to 0.45 along outward, plus a fixed 0.1 push astern.
                Vec3 drift = outward.scale(0.25D + random.nextDouble() * 0.2D).add(astern.scale(0.1D));
                // About one spark in three is a STARLET and one in four takes the lighter colour.
                // Size ranges from 0.8 to 1.3.
                level.addParticle(new BossParticle(
                        random.nextInt(3) == 0 ? BossParticle.Kind.STARLET : BossParticle.Kind.GLEAM,
                        random.nextInt(4) == 0 ? 0xFFFBE0 : 0xFFC25A, 0.8F + random.nextFloat() * 0.5F),
                        pos.x, pos.y, pos.z, drift.x, drift.y, drift.z);
            }
        }
        // Two gates thin the motes: only ticks divisible by 3, and then Quality.particle's random
        // check.
        if (ResearchModules.cloaked(ship) && !firstPerson && ship.tickCount % 3 == 0 && Quality.particle(random)) {
            // Motes fill a box ±0.6 lengths wide and ±half the ship's height tall.
            Vec3 mote = at.add((random.nextDouble() - 0.5D) * length * 1.2D,
                    (random.nextDouble() - 0.5D) * ship.getBbHeight(),
                    (random.nextDouble() - 0.5D) * length * 1.2D);
            level.addParticle(new BossParticle(BossParticle.Kind.MOTE, random.nextBoolean() ? 0x9A7CFF : 0x3C2878, 1.1F),
                    mote.x, mote.y, mote.z, 0.0D, 0.0D, 0.0D);
        }
        // This only fires in the solar system and within 900 blocks of the Planet Nine centre.
        if (ResearchModules.has(ship, "gravity_anchor") && SpaceMap.SOLAR_SYSTEM.equals(level.dimension())
                && at.distanceTo(PlanetNine.CENTER) < 900.0D && Quality.particle(random)) {
            Vec3 sinkward = PlanetNine.CENTER.subtract(at).normalize();
            for (int i = 0; i < Quality.particles(2); i++) {
                // Each mote starts 0.6 to 2.4 lengths toward Planet Nine, with ±0.3 of jitter. Its
                // velocity of -0.12 along sinkward carries it back toward the ship.
                Vec3 mote = at.add(sinkward.scale(length * (0.6D + random.nextDouble() * 1.8D)))
                        .add((random.nextDouble() - 0.5D) * 0.6D, (random.nextDouble() - 0.5D) * 0.6D,
                                (random.nextDouble() - 0.5D) * 0.6D);
                level.addParticle(new BossParticle(BossParticle.Kind.MOTE, 0xB98CFF, 1.0F), mote.x, mote.y, mote.z,
                        sinkward.x * -0.12D, sinkward.y * -0.12D, sinkward.z * -0.12D);
            }
        }
    }
}
