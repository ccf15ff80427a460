/*
 * Throws up to 16 stones from just in front of the caster to ground points spread evenly around
 * them; each hovers, then rolls along the ground back toward the caster, striking foes on the way.
 * Each stone that reaches the caster adds absorption and raises the absorption cap through one
 * shared attribute modifier. `Harvest` holds one cast's stones and counts the ones that are
 * finished and the ones that arrived; once the last one finishes, it may set off a cold burst
 * around the caster. Each `Stone` drives itself by rescheduling `step` every tick through its
 * flight, hang and roll phases. Each way a stone's run ends calls `settle` once. A static map
 * records which cast's expiry currently owns the cap modifier.
 */
package me.welbevik.unbound.gear.ability;

import com.mojang.math.Transformation;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.creature.boss.BossFx;
import me.welbevik.unbound.gear.GearFx;
import me.welbevik.unbound.gear.GearTasks;
import me.welbevik.unbound.gear.Params;
import me.welbevik.unbound.gear.Strike;
import me.welbevik.unbound.mixin.DisplayAccessor;
import me.welbevik.unbound.registry.ModSounds;

import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.jspecify.annotations.Nullable;

/** Throws a ring of stones that roll back to the caster as shielding. */
public final class GatherAbility implements Ability {

    /** Max-absorption modifier, updated in place rather than stacked. */
    private static final Identifier SHIELD = ModCommon.id("gear_gather_shield");
    /**
     * Maps a player UUID to the `castAt` of the cast whose scheduled expiry will remove the cap
     * modifier.
     */
    private static final Map<UUID, Long> SHIELDS = new ConcurrentHashMap<>();

    @Override
    public boolean cast(Cast cast) {
        Params params = cast.params();
        ServerLevel level = cast.level();
        ServerPlayer player = cast.player();
        // The stone count is clamped to 1 through 16, and the throw radius is at least 2.
        int count = Math.max(1, Math.min(16, params.whole("count", 6)));
        double near = Math.max(2.0, params.number("radius", 6.0));
        // The first angle follows the caster's facing. The (i + 0.5) offset below shifts every
        // stone half a slot off that line; for example, with 6 stones they land at facing + 30°,
        // then every further 60°.
        double first = Math.atan2(cast.facing().z, cast.facing().x);
        Harvest harvest = new Harvest(cast, level.getGameTime());
        Vec3 orbit = player.position().add(0.0, 1.25, 0.0).add(cast.facing().scale(0.6));
        for (int i = 0; i < count; i++) {
            double angle = first + Math.PI * 2.0 * (i + 0.5) / count;
            Vec3 land = null;
            // Step inward until there is ground to take the stone.
            for (double reach = near; reach >= 2.0 && land == null; reach -= 1.0) {
                // The radius is tried at 6, 5, 4, 3 and then 2 by default. A direction with no
                // ground at any of these reaches gets no stone, so stone indices can have gaps.
                land = cast.ground(player.getX() + Math.cos(angle) * reach, player.getY(),
                        player.getZ() + Math.sin(angle) * reach, 3, 6);
            }
            if (land != null) harvest.stones.add(new Stone(harvest, orbit, land, i));
        }
        // The cast fails only when not a single direction found ground.
        if (harvest.stones.isEmpty()) return false;
        // Every stone is collected before any is launched, so `stones.size()` is already final by
        // the time `settle` starts counting finished stones.
        for (Stone stone : harvest.stones) stone.launch();
        int color = cast.color(0xBFF2FF);
        GearFx.burst(level, orbit, cast.particle("hail"), color, 1.1F, 10, 0.3, 0.15);
        GearFx.burst(level, player.position().add(0.0, 0.15, 0.0),
                "ring", color, (float) near * 0.5F, 1, 0.0, 0.0);
        GearFx.sound(level, orbit, ModSounds.of("act.gear.gather"), 0.8F, 0.7F);
        GearFx.sound(level, orbit, ModSounds.layer(SoundEvents.GLASS_BREAK), 0.8F, 0.6F);
        GearFx.sound(level, orbit, ModSounds.layer(SoundEvents.AMETHYST_CLUSTER_BREAK), 1.0F, 0.6F);
        GearFx.sound(level, orbit, params.text("sound", ""), 1.0F, 1.0F);
        return true;
    }

    /** One casting's stones, counting on their way home. */
    private static final class Harvest {

        private final Cast cast;
        private final long castAt;
        private final List<Stone> stones = new ArrayList<>();
        /**
         * `arrived` counts stones that reached the caster and gave shielding.
         */
        private int arrived;
        /**
         * `done` counts stones finished in any way: arrived, shattered, or display entity gone.
         */
        private int done;

        private Harvest(Cast cast, long castAt) {
            this.cast = cast;
            this.castAt = castAt;
        }

        /** Called as each stone is spent; the last one sets off the burst, if any arrived. */
        private void settle() {
            // With 6 stones, only the sixth call to `settle` gets past this check.
            if (++done < stones.size()) return;
            double cold = cast.params().number("burst", 0.0);
            // The `burst` param is the burst radius; a burst needs a positive radius and at least
            // one stone that arrived.
            if (cold <= 0.0 || arrived <= 0) return;
            // A short pause before the burst.
            GearTasks.later(cast.level(), 4, () -> burst(cold));
        }

        private void burst(double cold) {
            ServerLevel level = cast.level();
            ServerPlayer player = cast.player();
            // The caster is checked again here, because the burst runs 4 ticks after the last
            // stone settled.
            if (!player.isAlive() || player.level() != level) return;
            Params params = cast.params();
            int color = cast.color(0xBFF2FF);
            Vec3 center = player.position();
            GearFx.ring(level, center, cold * 0.5, "wave", color, 1.2F, 16);
            GearFx.ring(level, center, cold, "wave", color, 1.3F, 30);
            GearFx.burst(level, center.add(0.0, 0.15, 0.0),
                    "ring", color, (float) cold * 0.6F, 1, 0.0, 0.0);
            // Hail flung outward from the caster.
            for (int i = 0; i < 16; i++) {
                double angle = Math.PI * 2.0 * i / 16.0;
                Vec3 from = center.add(Math.cos(angle) * 0.9,
                        0.6 + level.getRandom().nextDouble() * 0.8, Math.sin(angle) * 0.9);
                // Each of the 16 particles is sent with a count of 0, so the three offsets act as
                // its velocity: outward along its angle, slightly upward, at speed 1.0.
                level.sendParticles(GearFx.particle(cast.particle("hail"), color, 1.2F),
                        from.x, from.y, from.z, 0, Math.cos(angle) * 0.6, 0.2,
                        Math.sin(angle) * 0.6, 1.0);
            }
            GearFx.sound(level, center, ModSounds.of("act.gear.gather.burst"), 1.2F, 0.5F);
            GearFx.sound(level, center, ModSounds.layer(SoundEvents.RESPAWN_ANCHOR_DEPLETE),
                    0.7F, 1.4F);
            float power = params.decimal("burst_damage", 6.0F);
            // The box reaches `cold` horizontally but only 1.5 up and down from the caster's box.
            for (LivingEntity foe : Strike.foes(level, player, player.getBoundingBox()
                    .inflate(cold, 1.5, cold))) {
                // A cylinder, not the box's corners.
                if (Math.hypot(foe.getX() - center.x, foe.getZ() - center.z) > cold) continue;
                cast.hurt(foe, power);
                Strike.knock(foe, center, 0.7, 0.35);
                cast.chill(foe);
                cast.afflict(foe);
                GearFx.burst(level, foe.getBoundingBox().getCenter(),
                        cast.particle("hail"), color, 1.1F, 6, 0.25, 0.08);
            }
        }

        /** One stone home: raise the absorption cap and add shielding. */
        private void shield(Vec3 from) {
            ServerLevel level = cast.level();
            ServerPlayer player = cast.player();
            arrived++;
            Params params = cast.params();
            // The cap bonus is at least 1, with a default of 12.
            float cap = Math.max(1.0F, params.decimal("cap", 12.0F));
            // Raise the absorption cap too; expire() takes it back.
            AttributeInstance pool = player.getAttribute(Attributes.MAX_ABSORPTION);
            if (pool != null) {
                // The modifier always uses the same id, so every stone from any cast replaces the
                // previous value instead of stacking a new one.
                pool.addOrUpdateTransientModifier(new AttributeModifier(SHIELD, cap,
                        AttributeModifier.Operation.ADD_VALUE));
                Long had = SHIELDS.get(player.getUUID());
                // Only the first stone to arrive from a newer cast schedules an expiry; later
                // stones of that cast find their own `castAt` already recorded.
                if (had == null || had < castAt) {
                    SHIELDS.put(player.getUUID(), castAt);
                    // Expires `hold` ticks after the cast.
                    int hold = Math.max(40, params.whole("hold", 300));
                    // The delay is counted from the cast, not from arrival, and is at least one
                    // tick. Example: with hold 300 and a stone arriving 40 ticks after the cast,
                    // the expiry runs 260 ticks later.
                    GearTasks.later(level, (int) Math.max(1L, castAt + hold
                            - level.getGameTime()), () -> expire(player, castAt));
                }
            }
            float give = Math.max(0.0F, params.decimal("shield", 1.5F));
            // The added absorption is clamped to the max absorption, which already includes the
            // raised cap.
            player.setAbsorptionAmount(Math.min(player.getMaxAbsorption(),
                    player.getAbsorptionAmount() + give));
            int color = cast.color(0xBFF2FF);
            Vec3 breast = player.position().add(0.0, player.getBbHeight() * 0.55, 0.0);
            GearFx.line(level, from, breast, "mote", color, 0.9F, 0.35);
            GearFx.burst(level, breast, "shield", color, 1.1F, 3, 0.35, 0.02);
            GearFx.burst(level, player.position().add(0.0, 0.3, 0.0),
                    cast.particle("hail"), color, 0.9F, 4, 0.3, 0.03);
            // The pitch rises by 0.08 for each stone that has arrived in this cast.
            GearFx.sound(level, breast, ModSounds.of("act.gear.gather.shield"),
                    1.0F, 1.1F + arrived * 0.08F);
            GearFx.sound(level, breast, ModSounds.layer(SoundEvents.GLASS_PLACE), 0.7F, 1.3F);
        }
    }

    /** Drops the raised cap and clamps absorption to it. */
    private static void expire(ServerPlayer player, long castAt) {
        // Only for the last cast: a later casting owns its own expiry.
        if (!SHIELDS.remove(player.getUUID(), castAt)) return;
        // Execution only gets here if the map still held this exact `castAt` and the remove
        // succeeded; the expiry of an older, overwritten cast returns before this point and leaves
        // the modifier in place.
        AttributeInstance pool = player.getAttribute(Attributes.MAX_ABSORPTION);
        if (pool != null) pool.removeModifier(SHIELD);
        // Once the cap drops, absorption above the lowered max is cut down to it.
        if (player.getAbsorptionAmount() > player.getMaxAbsorption()) {
            player.setAbsorptionAmount(player.getMaxAbsorption());
        }
    }

    /** One stone: flies to its spot, hangs, then rolls back to the caster. */
    private static final class Stone {

        private final Harvest harvest;
        private final Vec3 from;
        private final Vec3 spot;
        private final int index;
        /**
         * Holds the UUIDs of foes this stone has already hit, so each foe is struck at most once
         * per stone.
         */
        private final Set<UUID> struck = new HashSet<>();
        private @Nullable BossFx fx;
        /**
         * The stone's current centre position, which is also where shatter effects appear.
         */
        private Vec3 at;
        private int age;
        /**
         * Counts the ticks spent rolling, used for the time limit and for the effect cadence.
         */
        private int rolled;
        /**
         * The accumulated spin angle in radians.
         */
        private double roll;
        /**
         * The last horizontal unit direction toward the caster; it is kept when the stone sits
         * right over them.
         */
        private Vec3 heading = Vec3.ZERO;
        /**
         * How many further foes the stone may pass; at the default of 0 it shatters on its first
         * hit.
         */
        private int pierce;

        private Stone(Harvest harvest, Vec3 from, Vec3 spot, int index) {
            this.harvest = harvest;
            this.from = from;
            this.spot = spot;
            this.index = index;
            this.at = from;
            this.pierce = harvest.cast.params().whole("pierce", 0);
        }

        private float size() {
            return Math.max(0.25F, harvest.cast.params().decimal("size", 0.6F));
        }

        private int flight() {
            return Math.max(4, harvest.cast.params().whole("throw", 9));
        }

        private void launch() {
            ServerLevel level = harvest.cast.level();
            BlockState material = GearFx.block(
                    harvest.cast.params().text("block", "minecraft:packed_ice"));
            // The stone spawns at 35% of full size. Position and rotation interpolation is set to
            // one tick, so each per-tick move is smoothed over exactly one tick.
            fx = BossFx.spawn(level, from, material, shape(0.35F, 0.0F, Vec3.ZERO), 2000);
            ((DisplayAccessor) fx).unbound$setPosRotInterpolationDuration(1);
            GearFx.burst(level, spot.add(0.0, 0.06, 0.0),
                    "rune", harvest.cast.color(0xBFF2FF), 1.2F, 1, 0.0, 0.0);
            GearTasks.later(level, 1, this::step);
        }

        /**
         * `grow` scales the configured size. `squash` is an angle about `axis`, applied on top of
         * a fixed yaw of `index` × 0.9 rad, so each stone keeps its own resting turn.
         */
        private Transformation shape(float grow, float squash, Vec3 axis) {
            float s = size() * grow;
            Quaternionf turn = new Quaternionf().rotateY(index * 0.9F);
            if (axis.lengthSqr() > 1.0E-6) {
                turn = new Quaternionf().rotateAxis(squash, (float) axis.x,
                        (float) axis.y, (float) axis.z).mul(turn);
            }
            // The block is a unit cube pivoting on the entity position: translate its
            // rotated centre back so the stone turns about its middle, not its corner.
            Vector3f front = new Vector3f(s / 2.0F, s / 2.0F, s / 2.0F)
                    .rotate(new Quaternionf(turn));
            // The scale never drops below 0.001.
            return new Transformation(front.negate(), turn,
                    new Vector3f(Math.max(0.001F, s)), null);
        }

        private void step() {
            ServerLevel level = harvest.cast.level();
            ServerPlayer player = harvest.cast.player();
            if (fx == null || fx.isRemoved()) {
                harvest.settle();
                return;
            }
            // Caster dead, gone or elsewhere: break the stone.
            if (!player.isAlive() || player.hasDisconnected() || player.level() != level) {
                shatter(false);
                return;
            }
            Params params = harvest.cast.params();
            age++;
            // Phases: ticks 1 through `flight` fly, the next `hang` ticks hover, and ticks after
            // that roll. The defaults are 9 and 10.
            int flight = flight();
            int hang = Math.max(0, params.whole("delay", 10));
            // Centre sits half a stone above the spot.
            double rest = size() * 0.5;
            Vec3 end = spot.add(0.0, rest, 0.0);
            if (age <= flight) {
                // The path is a straight line plus an arc that peaks at 2.2 at t = 0.5. For
                // example, with flight 9 at age 4, t is 0.444 and the lift is about 2.17. Over the
                // flight the stone grows from 0.35 to 1.0 and tumbles t × 6 rad.
                double t = (double) age / flight;
                at = from.add(end.subtract(from).scale(t))
                        .add(0.0, Math.sin(Math.PI * t) * 2.2, 0.0);
                fx.setPos(at.x, at.y, at.z);
                fx.move(shape(0.35F + 0.65F * (float) t, (float) (t * 6.0),
                        new Vec3(1.0, 0.0, 0.3).normalize()), 1);
                if (age == flight) land();
            } else if (age <= flight + hang) {
                // Wobbles during the last six ticks before it rolls.
                float bob = (age % 4 < 2 ? 0.06F : -0.06F) * (age > flight + hang - 6 ? 1.0F : 0.0F);
                // The wobble flips between +0.06 and -0.06 rad every two ticks, and only when age
                // is greater than flight + hang - 6; a hang shorter than 6 ticks wobbles the whole
                // time.
                fx.setPos(end.x, end.y, end.z);
                fx.move(shape(1.0F, bob, new Vec3(0.0, 0.0, 1.0)), 1);
                if ((age - flight) % 4 == 0) {
                    GearFx.burst(level, spot.add(0.0, 0.06, 0.0),
                            "rune", harvest.cast.color(0xBFF2FF), 1.0F, 1, 0.0, 0.0);
                }
            } else if (!roll()) {
                // Once `roll` reports the stone is spent, no further step is scheduled.
                return;
            }
            GearTasks.later(level, 1, this::step);
        }

        /** Touchdown effects at the spot. */
        private void land() {
            ServerLevel level = harvest.cast.level();
            int color = harvest.cast.color(0xBFF2FF);
            GearFx.burst(level, spot.add(0.0, 0.2, 0.0),
                    harvest.cast.particle("hail"), color, 1.0F, 6, 0.25, 0.1);
            GearFx.crumbs(level, spot, 8, 0.3);
            GearFx.sound(level, spot, ModSounds.layer(SoundEvents.GLASS_HIT), 1.0F, 0.7F);
            GearFx.sound(level, spot, ModSounds.layer(SoundEvents.AMETHYST_BLOCK_FALL), 1.0F, 0.8F);
        }

        /** Rolls one step toward the caster; false once the stone is spent. */
        private boolean roll() {
            ServerLevel level = harvest.cast.level();
            ServerPlayer player = harvest.cast.player();
            Params params = harvest.cast.params();
            double rest = size() * 0.5;
            double pace = Math.max(0.15, params.number("speed", 0.42));
            rolled++;
            // Time limit scales with the distance to cover at this pace.
            double reach = Math.max(2.0, params.number("radius", 6.0));
            // Example: radius 6 at pace 0.42 gives ceil(6 / 0.42 × 3) = 43, plus 40, for a limit
            // of 83 rolling ticks.
            if (rolled > (int) Math.ceil(reach / pace * 3.0) + 40) {
                shatter(true);
                return false;
            }
            Vec3 home = player.position();
            Vec3 ahead = new Vec3(home.x - at.x, 0.0, home.z - at.z);
            double gap = ahead.length();
            // The stone has arrived when its horizontal gap to the caster is within half the
            // caster's width + half a stone + 0.25 + one step, and its bottom is within 2.5 of the
            // caster's feet vertically. For a 0.6-wide caster and size 0.6, that gap is 0.3 + 0.3
            // + 0.25 + 0.42 = 1.27.
            if (gap <= player.getBbWidth() * 0.5 + rest + 0.25 + pace
                    && Math.abs(home.y - (at.y - rest)) < 2.5) {
                fx.discard();
                harvest.shield(at);
                harvest.settle();
                return false;
            }
            // A zero gap cannot be normalised, so the previous heading is kept in that case.
            heading = gap < 1.0E-4 ? heading : ahead.scale(1.0 / gap);
            Vec3 forward = at.add(heading.scale(pace));
            // Ground is searched from 0.6 above the stone's bottom. No ground, or a rise of more
            // than 1.05, shatters the stone, so it can climb one block but not a wall.
            Vec3 resting = harvest.cast.ground(forward.x, at.y - rest + 0.6, forward.z, 1, 3);
            if (resting == null || resting.y > at.y - rest + 1.05) {
                shatter(true);
                return false;
            }
            // Strike every foe along the step once; pierce limits how many it passes.
            Vec3 next = new Vec3(forward.x, resting.y + rest, forward.z);
            for (LivingEntity hit : Strike.foes(level, player,
                    new AABB(at, next).inflate(rest + 0.1))) {
                // `add` returns false for a foe this stone has already hit.
                if (!struck.add(hit.getUUID())) continue;
                hit(hit);
                // With pierce 0 the first hit takes it to -1 and shatters the stone at `next`;
                // with pierce 2 the stone passes two foes and shatters on the third.
                if (--pierce < 0) {
                    at = next;
                    shatter(true);
                    return false;
                }
            }
            // The spin grows by arc length over radius (pace / half-size), so the turning matches
            // the distance rolled.
            roll += pace / rest;
            at = next;
            // The spin about the axis perpendicular to travel.
            Vec3 axis = new Vec3(heading.z, 0.0, -heading.x);
            // The spin axis is `heading` turned -90 degrees horizontally, which makes the stone
            // roll forward along its travel.
            fx.setPos(at.x, at.y, at.z);
            fx.move(shape(1.0F, (float) roll, axis), 1);
            if (rolled % 3 == 0) {
                GearFx.burst(level, at.add(0.0, -rest + 0.05, 0.0),
                        harvest.cast.particle("hail"), harvest.cast.color(0xBFF2FF),
                        0.7F, 1, 0.1, 0.0);
            }
            if (rolled % 5 == 0) {
                GearFx.sound(level, at, ModSounds.layer(SoundEvents.GLASS_STEP), 0.6F, 0.8F);
            }
            return true;
        }

        /** A rolling stone striking a foe. */
        private void hit(LivingEntity target) {
            ServerLevel level = harvest.cast.level();
            Params params = harvest.cast.params();
            Cast cast = harvest.cast;
            cast.hurt(target, params.decimal("damage", 5.0F));
            // The knock source is one step behind the stone, so the foe is pushed along the
            // stone's direction of travel.
            Strike.knock(target, at.subtract(heading), 0.15, 0.25);
            cast.chill(target);
            cast.afflict(target);
            int color = cast.color(0xBFF2FF);
            Vec3 struck = target.getBoundingBox().getCenter();
            GearFx.burst(level, struck, cast.particle("hail"), color, 1.2F, 10, 0.3, 0.12);
            GearFx.burst(level, struck, "spark", color, 1.0F, 3, 0.2, 0.05);
            GearFx.sound(level, struck, ModSounds.of("act.gear.gather.hit"), 0.9F, 1.1F);
        }

        /**
         * `struck` only chooses whether the glass-break sound plays; when the caster is gone it is
         * false and the stone breaks silently.
         */
        private void shatter(boolean struck) {
            ServerLevel level = harvest.cast.level();
            if (fx != null && !fx.isRemoved()) fx.discard();
            int color = harvest.cast.color(0xBFF2FF);
            GearFx.burst(level, at, harvest.cast.particle("hail"), color, 1.1F, 8, 0.2, 0.1);
            if (struck) GearFx.sound(level, at, ModSounds.layer(SoundEvents.GLASS_BREAK), 0.8F, 1.3F);
            harvest.settle();
        }
    }
}
