/*
 * Circles the caster with crowns of block-display slivers that hurt nearby foes and destroy
 * incoming projectiles. cast builds a Swarm, spawns its displays and queues its first tick. After
 * that, tick re-queues itself one tick later until fade ends it. While orbiting, the centre
 * follows the player and the slivers grow in over GROW ticks. After stand + GROW ticks the swarm
 * either fades or, if "fling" is positive, pushes its crowns outward, with each crown hitting each
 * target once. offset and place both read age and outward, so they must run after tick has updated
 * those two fields.
 */
package me.welbevik.unbound.gear.ability;

import com.mojang.math.Transformation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import me.welbevik.unbound.creature.boss.BossFx;
import me.welbevik.unbound.gear.GearFx;
import me.welbevik.unbound.gear.GearTasks;
import me.welbevik.unbound.gear.Params;
import me.welbevik.unbound.gear.Strike;
import me.welbevik.unbound.mixin.DisplayAccessor;
import me.welbevik.unbound.registry.ModSounds;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.projectile.FishingHook;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Orbit — crowns of six slivers circle the caster, cutting anything that
 * comes close and destroying projectiles that cross them. If "fling" is
 * set, the crowns fly outward once the orbit ends, hitting each target
 * once on the way.
 */
public final class OrbitAbility implements Ability {
    /** sliver thickness */
    private static final float THICK = 0.09f;
    /** spawn/growth ramp, ticks */
    private static final int GROW = 6;
    /** cos 30°: scales a sliver's reach to its distance from the crown centre */
    private static final double COS30 = Math.cos(Math.PI / 6.0);

    @Override
    public boolean cast(Cast c) {
        Params p = c.params();
        ServerLevel level = c.level();
        ServerPlayer player = c.player();

        // Clamps count to 1..8 (12 becomes 8, 0 becomes 1); the orbit lasts at least 20 ticks.
        int count = Math.max(1, Math.min(8, p.whole("count", 3)));
        int stand = Math.max(20, p.whole("stand", 160));

        Swarm swarm = new Swarm(c, count, stand);
        swarm.spawn();
        // Only the first tick is queued here; each live tick queues the next one.
        GearTasks.later(level, 0, swarm::tick);

        int color = c.color(0x5CE0E8);
        Vec3 center = player.position().add(0.0, p.number("height", 0.4), 0.0);
        GearFx.burst(level, player.position().add(0.0, 0.1, 0.0),
                "ring", color, (float) p.number("radius", 2.1), 1, 0.0, 0.0);
        // Runs after spawn, but it only needs home, which the constructor already set; outward is
        // still -1, so the bursts sit at the plain orbit radius.
        swarm.sparkle();

        GearFx.sound(level, center, ModSounds.of("act.gear.orbit"), 1.3f, 0.7f);
        GearFx.sound(level, center, ModSounds.layer(SoundEvents.TRIDENT_RIPTIDE_1), 0.9f, 1.4f);
        GearFx.sound(level, center, p.text("sound", ""), 1f, 1f);
        return true;
    }

    /** one cast's crowns + their private hit memory */
    private static final class Swarm {
        private final Cast c;
        private final int count;
        private final int stand;
        private final double radius;
        private final double height;
        private final float size;
        /** each crown is six displays, alternating between the two block states */
        private final List<List<BossFx>> crowns = new ArrayList<>();
        /**
         * Target UUID mapped to the age of its last orbit hit; all crowns share it, so the rehit
         * cooldown is per target, not per crown.
         */
        private final Map<UUID, Integer> struck = new HashMap<>();
        /** targets already hit during each crown's fling */
        private final List<Set<UUID>> flung = new ArrayList<>();
        /**
         * Caster's facing as an angle in the x/z plane, so crown 0 starts on the side the caster
         * faces.
         */
        private final double turn;
        /**
         * Ticks since spawn; tick raises it before placing anything, so the first placed frame
         * uses age 1.
         */
        private int age;
        /** >= 0 once flung: the extra distance added to the orbit radius */
        private double outward = -1.0;
        /** orbit centre; follows the caster until the fling begins */
        private Vec3 home;

        private Swarm(Cast c, int count, int stand) {
            this.c = c;
            this.count = count;
            this.stand = stand;
            Params p = c.params();
            // Radius is at least 1.2 and size at least 0.3, whatever the params say.
            this.radius = Math.max(1.2, p.number("radius", 2.1));
            this.height = p.number("height", 0.4);
            this.size = Math.max(0.3f, p.decimal("size", 0.9f));
            // atan2(z, x) matches offset, which puts cos on x and sin on z, so at t = 0 crown 0
            // lies exactly along the facing direction.
            this.turn = Math.atan2(c.facing().z, c.facing().x);
            this.home = c.player().position();
        }

        private void spawn() {
            ServerLevel level = c.level();
            Params p = c.params();
            BlockState packed = GearFx.block(p.text("block", "minecraft:packed_ice"));
            BlockState gold = GearFx.block(p.text("block2", "minecraft:gold_block"));
            // Display lifetime covers the orbit plus two growth ramps plus 60 spare ticks; the
            // default stand of 160 gives 232. fade cuts it short through lifeLeft.
            int life = stand + 2 * GROW + 60;
            for (int i = 0; i < count; i++) {
                List<BossFx> crown = new ArrayList<>();
                for (int k = 0; k < 6; k++) {
                    // Placed with grow 0, so every axis of the sliver is at or near its 0.001
                    // floor and the display starts almost invisible.
                    BossFx f = BossFx.spawn(level, home,
                            (k % 2 == 0 ? packed : gold), place(i, k, 0f), life);
                    // glide each per-tick move over a single tick
                    ((DisplayAccessor) (Object) f)
                            .unbound$setPosRotInterpolationDuration(1);
                    crown.add(f);
                }
                crowns.add(crown);
                // One set per crown, so flung and crowns share the same index.
                flung.add(new HashSet<>());
            }
        }

        /** a particle burst at each crown */
        private void sparkle() {
            int color = c.color(0x5CE0E8);
            for (int i = 0; i < count; i++) {
                GearFx.burst(c.level(), home.add(offset(i, 0.0)),
                        c.particle("grain"), color, 1.0f, 5, size * 0.4, 0.06);
            }
        }

        /** the crown's orbit angle */
        private double angle(int crown, double t) {
            // Crowns are spaced 2π/count apart, and speed is degrees per tick. With count 3 and
            // speed 8, crown 1 starts 120° past turn and has moved 80° further after 10 ticks.
            double base = turn + (Math.PI * 2) * crown / count;
            double speed = c.params().number("speed", 8.0);
            return base + Math.toRadians(speed) * t;
        }

        private Vec3 offset(int crown, double t) {
            double a = angle(crown, t);
            // While orbiting, outward is -1 and is treated as 0; after the fling starts it adds
            // straight onto the radius.
            double r = radius + Math.max(0.0, outward);
            // The crown centre sits half a size above height; with the defaults that is 0.4 + 0.45
            // = 0.85.
            return new Vec3(Math.cos(a) * r, height + size * 0.5,
                    Math.sin(a) * r);
        }

        private Transformation place(int crown, int f, float grow) {
            double a = angle(crown, age);
            Vec3 o = offset(crown, age);
            // The six slivers are the sides of a hexagon with circumradius reach. ring is its
            // apothem, and nose is the side length plus 0.02, so neighbouring ends overlap. With
            // size 0.9 and grow 1: reach 0.45, ring ≈ 0.39, nose 0.47.
            float reach = size * 0.5f * grow;
            float ring = (float) (reach * COS30);
            float nose = reach + 0.02f;
            // the six slivers sit 60° apart around the crown and spin with age
            double spin = Math.toRadians(c.params().number("spin", 14.0)) * age
                    + crown * 0.7 + f * (Math.PI / 3)
                    + Math.PI / 6;
            // yaw faces the crown along the orbit; the roll then turns each sliver
            Quaternionf base = new Quaternionf()
                    .rotateY((float) (Math.PI / 2 - a));
            // Rolling a further π/2 lays the sliver's long x axis across its radial direction, so
            // it runs along its hexagon edge.
            Quaternionf rot = new Quaternionf(base)
                    .rotateZ((float) (spin + Math.PI / 2));
            // the sliver's centre relative to the crown centre
            org.joml.Vector3f cen = new org.joml.Vector3f(
                    (float) (Math.cos(spin) * ring),
                    (float) (Math.sin(spin) * ring), 0f).rotate(base);
            // minecraft scales about the translation (the rotation centre),
            // so shift the block so the sliver *centre* pins to the facet
            // centre and the scale grows the nose out from under it instead
            // of swinging around a moving end
            org.joml.Vector3f half = new org.joml.Vector3f(
                    nose / 2f, THICK * grow / 2f, THICK * grow / 2f)
                    .rotate(new Quaternionf(rot));
            // Crown offset plus sliver centre, minus half the rotated box, puts the box centre on
            // the edge midpoint. The result is relative to the display position, which tick resets
            // to home.
            Vector3f pos = new Vector3f(
                    (float) o.x, (float) o.y, (float) o.z)
                    .add(cen).sub(half);
            // Each scale axis keeps a 0.001 floor, so grow 0 still yields a tiny box instead of a
            // zero scale.
            return new Transformation(pos, rot,
                    new Vector3f(Math.max(0.001f, nose),
                            Math.max(0.001f, THICK * grow),
                            Math.max(0.001f, THICK * grow)), null);
        }

        private void tick() {
            ServerLevel level = c.level();
            ServerPlayer player = c.player();
            Params p = c.params();
            // When the caster dies, disconnects or changes level, the displays are discarded at
            // once and no further tick is queued.
            if (!player.isAlive() || player.hasDisconnected()
                    || player.level() != level) {
                fade(true);
                return;
            }
            age++;

            boolean flings = p.number("fling", 0.0) > 0.0;
            // Fires once, on the first tick past stand + GROW (166 with the defaults), because
            // outward is still negative at that point.
            if (age > stand + GROW && outward < 0.0) {
                if (!flings) {
                    // no fling: the orbit simply ends
                    fade(false);
                    return;
                }
                // the orbit is over: the crowns start flying out
                outward = 0.0;
                GearFx.sound(level, player.position(),
                        ModSounds.of("act.gear.orbit.fling"), 1.0f, 1.2f);
                GearFx.sound(level, player.position(),
                        ModSounds.layer(SoundEvents.AMETHYST_CLUSTER_BREAK),
                        1.2f, 0.7f);
            }
            // home follows the player only while orbiting. Once the fling starts it stays frozen,
            // so the crowns fly out from where the orbit ended.
            if (outward < 0.0) {
                home = player.position();
            } else {
                // outward rises by at least 0.3 per tick, starting on the same tick it is set to
                // 0. With fling 4 and fling_speed 0.9 it goes 0.9, 1.8, 2.7, 3.6, 4.5, and the
                // swarm fades at 4.5.
                outward += Math.max(0.3, p.number("fling_speed", 0.9));
                if (outward > p.number("fling", 0.0)) {
                    fade(false);
                    return;
                }
            }

            // The growth ramp is age / 6, so age 3 gives 0.5 and age 6 or more gives full size;
            // during the fling it stays at 1.
            float grow = outward >= 0.0
                    ? 1.0f : Math.min(1.0f, age / (float) GROW);
            for (int i = 0; i < crowns.size(); i++) {
                List<BossFx> crown = crowns.get(i);
                for (int f = 0; f < crown.size(); f++) {
                    BossFx fx = crown.get(f);
                    // The entity stays at the orbit centre, and place supplies the sliver's
                    // position relative to that centre as its transformation.
                    fx.setPos(home.x, home.y, home.z);
                    fx.move(place(i, f, grow), 1);
                }
                Vec3 at = home.add(offset(i, age));
                if (outward >= 0.0) {
                    cutOutward(i, at);
                } else if (age > 3) {
                    cut(at);
                }
                // Crown i puffs every 6 ticks, shifted by 3i. Crown 0 fires at ages 6 and 12,
                // crown 1 at 3 and 9, so the bursts do not all land together.
                if ((age + i * 3) % 6 == 0) {
                    GearFx.burst(level, at, c.particle("grain"), c.color(0x5CE0E8),
                            0.7f, 1, size * 0.4, 0.01);
                }
            }

            if (outward < 0.0 && p.number("deflect", 1.0) > 0.0) {
                deflect();
            }
            if (outward < 0.0 && age % 10 == 0) {
                // a soft chime while orbiting
                GearFx.sound(level, player.position().add(0.0, height, 0.0),
                        ModSounds.layer(SoundEvents.AMETHYST_BLOCK_CHIME),
                        0.35f, 1.6f);
            }
            // Every early return above skips this line, which is what ends the loop.
            GearTasks.later(level, 1, this::tick);
        }

        // ---- the slice ---------------------------------------------

        private void cut(Vec3 at) {
            ServerLevel level = c.level();
            Params p = c.params();
            // The hit radius is half the size plus 0.15 (0.6 for size 0.9). The box, padded a
            // further 0.5, only gathers candidates; dist to each bounding box decides the hit.
            double reach = size * 0.5 + 0.15;
            int rehit = Math.max(2, p.whole("rehit", 10));
            AABB scan = new AABB(at, at).inflate(reach + 0.5);
            for (LivingEntity target : Strike.foes(level, c.player(), scan)) {
                if (dist(target.getBoundingBox(), at) > reach) continue;
                Integer last = struck.get(target.getUUID());
                // rehit is at least 2. A target struck at age 20 with rehit 10 can be struck again
                // from age 30 on.
                if (last != null && age - last < rehit) continue;
                struck.put(target.getUUID(), age);
                hit(target, at, p.decimal("damage", 4f));
            }
        }

        private void cutOutward(int crown, Vec3 at) {
            ServerLevel level = c.level();
            double reach = size * 0.5 + 0.2;
            AABB scan = new AABB(at, at).inflate(reach + 0.5);
            for (LivingEntity target : Strike.foes(level, c.player(), scan)) {
                if (dist(target.getBoundingBox(), at) > reach) continue;
                // once per flying crown
                if (!flung.get(crown).add(target.getUUID())) continue;
                hit(target, at, c.params().decimal("fling_damage", 6f));
            }
        }

        private void hit(LivingEntity target, Vec3 from, float dmg) {
            ServerLevel level = c.level();
            Params p = c.params();
            c.hurt(target, dmg);
            // Knockback pushes away from the orbit centre, not from the crown that struck.
            Strike.knock(target, home, p.number("push", 0.45),
                    p.number("lift", 0.15));
            c.chill(target);
            c.burn(target);
            c.afflict(target);
            int color = c.color(0x5CE0E8);
            // The effects appear halfway between the crown and the centre of the target's box.
            Vec3 spot = from.add(target.getBoundingBox().getCenter()
                    .subtract(from).scale(0.5));
            GearFx.burst(level, spot, c.particle("grain"), color, 1.2f, 8, 0.2, 0.10);
            GearFx.burst(level, spot, "spark", color, 1.1f, 3, 0.15, 0.05);
            GearFx.sound(level, spot, ModSounds.of("act.gear.orbit.hit"),
                    0.6f, 1.6f + level.getRandom().nextFloat() * 0.3f);
            GearFx.sound(level, spot, ModSounds.layer(SoundEvents.AMETHYST_BLOCK_HIT), 0.9f, 1.1f);
        }

        // ---- deflection --------------------------------------------

        /** projectiles whose next step passes near a crown are destroyed */
        private void deflect() {
            ServerLevel level = c.level();
            ServerPlayer player = c.player();
            double catchRange = c.params().number("catch", 0.9);
            // The search box is centred on the player and covers the full orbit plus three blocks,
            // which is wider than any crown reaches.
            double reach = radius + size + 3.0;
            AABB scan = player.getBoundingBox().inflate(reach);
            for (Projectile proj : level.getEntitiesOfClass(Projectile.class,
                    scan, pr -> pr.isAlive() && !(pr instanceof FishingHook))) {
                Entity owner = proj.getOwner();
                // The next checks skip projectiles owned by the caster, by the caster's tamed
                // entities, and by non-player living shooters that Strike.foe does not count as
                // foes. Projectiles from other players, from non-living owners or with no owner go
                // on to the distance test.
                if (owner == player) continue;
                if (owner instanceof OwnableEntity tame && tame.getOwner() == player) continue;
                if (owner instanceof LivingEntity shooter
                        && !(owner instanceof ServerPlayer)
                        && !Strike.foe(player, shooter)) {
                    continue;
                }
                Vec3 prev = proj.position();
                // Position plus velocity stands in for the path the projectile covers next tick.
                Vec3 next = prev.add(proj.getDeltaMovement());
                for (int i = 0; i < crowns.size(); i++) {
                    Vec3 at = home.add(offset(i, age));
                    // The catch distance is catch plus half the size; the defaults give 0.9 + 0.45
                    // = 1.35.
                    if (segment(at, prev, next) <= catchRange + size * 0.5) {
                        int color = c.color(0x5CE0E8);
                        Vec3 spot = prev.add(next.subtract(prev).scale(0.5));
                        GearFx.burst(level, spot, c.particle("grain"), color, 1.3f, 10, 0.2, 0.12);
                        GearFx.burst(level, spot, "spark", color, 1.3f, 4, 0.1, 0.06);
                        GearFx.burst(level, spot, "shield", color, 1.0f, 2, 0.1, 0.0);
                        GearFx.sound(level, spot, ModSounds.of("act.gear.orbit.deflect"),
                                0.8f, 1.5f);
                        GearFx.sound(level, spot,
                                ModSounds.layer(SoundEvents.AMETHYST_CLUSTER_HIT), 1.0f, 1.3f);
                        proj.discard();
                        // Stops after one match, so each projectile is discarded and announced
                        // only once.
                        break;
                    }
                }
            }
        }

        // ---- end ----------------------------------------------------

        private void fade(boolean forceGone) {
            ServerLevel level = c.level();
            int color = c.color(0x5CE0E8);
            for (int i = 0; i < crowns.size(); i++) {
                Vec3 at = home.add(offset(i, age));
                for (int f = 0; f < crowns.get(i).size(); f++) {
                    BossFx fx = crowns.get(i).get(f);
                    if (fx.isRemoved()) continue;
                    // A forced end removes the displays at once. A normal end shrinks them to 0.05
                    // over GROW ticks and lets them live one tick past the shrink. Particles
                    // appear either way; the fade sound plays only on a normal end.
                    if (forceGone) {
                        fx.discard();
                    } else {
                        fx.move(place(i, f, 0.05f), GROW);
                        fx.lifeLeft(GROW + 1);
                    }
                }
                GearFx.burst(level, at, c.particle("grain"), color, 1.1f, 8, 0.25, 0.08);
            }
            if (!forceGone) {
                GearFx.sound(level, home.add(0.0, height, 0.0),
                        ModSounds.of("act.gear.orbit.fade"), 0.9f, 1.2f);
            }
        }

        private static double dist(AABB box, Vec3 p) {
            // Each axis gap is zero when the point lies within that axis's span, so a point inside
            // the box returns 0.
            double dx = Math.max(Math.max(box.minX - p.x, 0), p.x - box.maxX);
            double dy = Math.max(Math.max(box.minY - p.y, 0), p.y - box.maxY);
            double dz = Math.max(Math.max(box.minZ - p.z, 0), p.z - box.maxZ);
            return Math.sqrt(dx * dx + dy * dy + dz * dz);
        }

        private static double segment(Vec3 p, Vec3 a, Vec3 b) {
            Vec3 ab = b.subtract(a);
            double len2 = ab.lengthSqr();
            // Projects p onto segment ab and clamps t to 0..1. A near-zero segment, such as a
            // projectile that is not moving, uses a itself.
            double t = len2 < 1.0e-6 ? 0.0
                    : Math.clamp(p.subtract(a).dot(ab) / len2, 0, 1);
            return p.distanceTo(a.add(ab.scale(t)));
        }
    }

}
