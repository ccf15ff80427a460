package me.welbevik.unbound.gear.ability;

import com.mojang.math.Transformation;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import me.welbevik.unbound.creature.boss.BossFx;
import me.welbevik.unbound.gear.GearFx;
import me.welbevik.unbound.gear.GearTasks;
import me.welbevik.unbound.gear.Params;
import me.welbevik.unbound.gear.Strike;
import me.welbevik.unbound.registry.ModSounds;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Drops a barrage of anvils around a spot the caster targets or looks at.
 * Each anvil is marked on the ground first, then falls, damages and knocks
 * back the foes under it, and can leave a burning pool behind.
 *
 * <p>Params, all {@link Params}:
 * <ul>
 *   <li><b>range</b> (22) — how far off the caster the spot may be.</li>
 *   <li><b>count</b> (3) — how many anvils drop.</li>
 *   <li><b>spread</b> (5) — the area around the spot the anvils fall across.</li>
 *   <li><b>radius</b> (1.6) — each anvil's footprint.</li>
 *   <li><b>warn</b> (16, at least 6) — ticks from the first mark to the first landing.</li>
 *   <li><b>delay</b> (4) — ticks between successive landings.</li>
 *   <li><b>block</b> (<code>minecraft:anvil</code>) — the block shown falling.</li>
 *   <li><b>size</b> (1.0) — anvil width in blocks.</li>
 *   <li><b>stay</b> (30, at least 6) — ticks each anvil rests before sinking away.</li>
 *   <li><b>damage</b> (8) — damage per anvil.</li>
 *   <li><b>push</b> (0.25) / <b>lift</b> (0.45) — knockback off the impact.</li>
 *   <li><b>slow</b> (30), <b>slow_level</b> (2) — slowness after the hit.</li>
 *   <li><b>effect</b> / <b>effect2</b> (with <code>_ticks</code>, <code>_level</code>) — effects applied on hit.</li>
 *   <li><b>linger</b> (0) — ticks a burning pool stays where each anvil landed.</li>
 *   <li><b>fire</b> (60) — burn ticks the pool applies.</li>
 *   <li><b>particle</b>, <b>color</b> — the impact particle and tint.</li>
 *   <li><b>sound</b> — an extra sound played on cast.</li>
 * </ul>
 */
public final class AnvilsAbility implements Ability {

    /** Height above the landing spot the anvil starts its fall from. */
    private static final float HEIGHT = 7f;
    /** Ticks before the landing at which the anvil appears and begins descending. */
    private static final int DROP = 5;

    @Override
    public boolean cast(Cast cast) {
        Params p = cast.params();
        ServerLevel level = cast.level();
        ServerPlayer player = cast.player();

        // The spot the caster targets or looks at; nothing to drop on without one.
        Vec3 spot = aim(cast, p.number("range", 22));
        // With no spot, nothing is scheduled and the cast reports failure.
        if (spot == null) return false;

        // At least one anvil always falls.
        int count = Math.max(1, p.whole("count", 3));
        double radius = p.number("radius", 1.6);
        double spread = p.number("spread", 5.0);

        // Foes within the spread, nearest first, one anvil each.
        List<LivingEntity> hit = Strike.foes(level, player,
                new AABB(spot, spot).inflate(spread, 4, spread)).stream()
                .filter(e -> Math.hypot(e.getX() - spot.x, e.getZ() - spot.z) <= spread)
                .sorted(Comparator.comparingDouble(e -> e.position().distanceToSqr(spot)))
                .limit(count).toList();
        // Where each drop falls: at a foe's feet, else at the spot.
        List<Vec3> landings = new ArrayList<>();
        for (LivingEntity target : hit) {
            // Scans from half a block above the feet. A foe with no ground below in range is
            // struck at its own position.
            Vec3 at = cast.ground(target.getX(), target.getY() + 0.5, target.getZ(), 1, 6);
            landings.add(at != null ? at : target.position());
        }
        // With no foes, one anvil still falls on the spot.
        if (landings.isEmpty()) landings.add(spot);

        // The rest scatter around the spot, kept apart from each other.
        double clear = radius * 1.5;
        // Capped at count × 12 tries (36 for 3), so a crowded or gapped area can end up with fewer
        // than `count` anvils.
        for (int i = 0; landings.size() < count && i < count * 12; i++) {
            double angle = level.getRandom().nextDouble() * Math.PI * 2d;
            // Between 25% and 70% of the spread: 1.25 to 3.5 blocks for a spread of 5.
            double dist = spread * (0.25 + level.getRandom().nextDouble() * 0.45);
            Vec3 at = cast.ground(spot.x + Math.cos(angle) * dist, spot.y + 0.5,
                    spot.z + Math.sin(angle) * dist, 2, 4);
            // Kept 1.5 × radius (2.4 for 1.6) from every landing so far. Foe landings may still
            // overlap each other.
            if (at != null && landings.stream().allMatch(other -> other.distanceTo(at) > clear))
                landings.add(at);
        }

        // Warn is at least 6 so that lead - DROP is at least 1 and the drop is scheduled after the
        // cast.
        int warn = Math.max(6, p.whole("warn", 16));
        int step = Math.max(0, p.whole("delay", 4));
        for (int i = 0; i < landings.size(); i++) {
            Vec3 at = landings.get(i);
            // Worked example: warn 16 and delay 4 land anvils at ticks 16, 20 and 24.
            int lead = warn + i * step;
            // The warn-ring is re-drawn every two ticks until the anvil lands.
            for (int t = 0; t < lead; t += 2) {
                // `left` lets the last ticks before landing add the overhead particles.
                int left = lead - t;
                GearTasks.later(level, t, () -> mark(cast, at, left));
            }
            // The display appears DROP ticks early so its fall ends on the landing tick.
            GearTasks.later(level, lead - DROP, () -> drop(cast, at));
            GearTasks.later(level, lead, () -> land(cast, at));
        }

        // Cast flourish: particles rising ahead of the caster, and the forge sounds.
        int color = cast.color(0xFFB848);
        Vec3 look = player.getLookAngle();
        Vec3 flat = new Vec3(look.x, 0, look.z);
        // Straight up or down, the particles rise above the eye instead.
        Vec3 ahead = flat.lengthSqr() < 1.0E-4 ? Vec3.ZERO : flat.normalize();
        Vec3 rise = player.getEyePosition().add(ahead.scale(2.4)).add(0, 0.9, 0);
        for (int t = 0; t < 4; t++) {
            GearTasks.later(level, t, () -> level.sendParticles(
                    GearFx.particle(cast.particle("scale"), color, 1f),
                    rise.x, rise.y, rise.z, 4, 0.3, 0.1, 0.3, 0.25));
        }
        GearFx.sound(level, player.position(), ModSounds.of("act.gear.anvils"), 0.9f, 1.3f);
        GearFx.sound(level, player.position(), ModSounds.layer(SoundEvents.SMITHING_TABLE_USE), 1f, 0.8f);
        GearFx.sound(level, player.position(), p.text("sound", ""), 1f, 1f);
        return true;
    }

    /** The ground under the targeted or looked-at foe, else the ground just before
     *  the block the look ray hits. Null when the ray hits nothing or there is no ground. */
    private static Vec3 aim(Cast cast, double range) {
        // An explicit target takes priority over whatever is looked at.
        LivingEntity foe = cast.target() != null ? cast.target() : cast.aimed(range);
        if (foe != null) {
            Vec3 at = cast.ground(foe.getX(), foe.getY() + 0.5, foe.getZ(), 1, 8);
            return at != null ? at : foe.position();
        }
        ServerPlayer player = cast.player();
        Vec3 eye = player.getEyePosition();
        BlockHitResult struck = cast.level().clip(new ClipContext(eye,
                eye.add(player.getLookAngle().scale(range)),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        // A look that hits nothing within range gives no spot.
        if (struck.getType() == HitResult.Type.MISS) return null;
        // Stepping 0.2 back off the struck face starts the ground scan in the open, not inside the
        // wall.
        Vec3 at = struck.getLocation().subtract(player.getLookAngle().scale(0.2));
        return cast.ground(at.x, at.y + 0.5, at.z, 1, 6);
    }

    /** The warn-ring on the floor for one anvil; `left` is the ticks until it lands. */
    private static void mark(Cast cast, Vec3 at, int left) {
        ServerLevel level = cast.level();
        Params p = cast.params();
        int color = cast.color(0xFFB848);
        double radius = p.number("radius", 1.6);
        // A ring at the footprint, a rune at the centre, and particles overhead in the last ticks.
        GearFx.ring(level, at, radius, "mote", color, 1f, Math.max(10, (int) (radius * 9)));
        GearFx.burst(level, at.add(0, 0.06, 0), "rune", color, 1f, 1, 0, 0);
        // Marks come every 2 ticks, so this adds the overhead particles to about the last four
        // marks.
        if (left <= 8) {
            GearFx.burst(level, at.add(0, 6.0, 0), cast.particle("scale"), color, 0.9f, 2, 0.3, 0);
        }
    }

    /** The falling anvil: a block display that drops from {@link #HEIGHT}, rests for
     *  `stay` ticks, then sinks into the floor. Display only; no blocks are changed. */
    private static void drop(Cast cast, Vec3 at) {
        ServerLevel level = cast.level();
        Params p = cast.params();
        BlockState anvil = GearFx.block(p.text("block", "minecraft:anvil"));
        float size = p.decimal("size", 1f);
        float facing = level.getRandom().nextFloat() * 360f;
        // Lifetime covers fall, rest and the 8-tick sink. With defaults: 5 + 30 + 12 = 47, and the
        // sink ends at 43.
        int fallTicks = DROP + Math.max(6, p.whole("stay", 30)) + 12;
        BossFx.spawn(level, at, anvil, pose(size, facing, HEIGHT, 1f), fallTicks)
                .then(1, pose(size, facing, 0, 1f), DROP - 1)             // fall to the ground
                .then(DROP + Math.max(6, p.whole("stay", 30)),
                        pose(size * 0.9f, facing, -0.5f * size, 0.05f), 8); // sink into the floor
    }

    /** Display transform: spun about Y around the block's centre, raised by `levitate`,
     *  with its height scaled by `squash`. */
    private static Transformation pose(float size, float spin, float levitate, float squash) {
        Quaternionf left = new Quaternionf().rotateY((float) Math.toRadians(spin));
        // Offsetting by half the size before rotating spins the block about its centre, not its
        // corner.
        Vector3f origin = new Vector3f(-size / 2f, 0, -size / 2f).rotate(left).add(0, levitate, 0);
        // Squash scales height only, and width stays `size`.
        return new Transformation(origin, left, new Vector3f(size, size * squash, size), null);
    }

    /** The impact: particles and sounds, then damage, knockback, slowness and effects
     *  on foes in the footprint, and an optional burning pool. */
    private static void land(Cast cast, Vec3 at) {
        ServerLevel level = cast.level();
        ServerPlayer player = cast.player();
        Params p = cast.params();
        int color = cast.color(0xFFB848);
        String shard = cast.particle("scale");
        double radius = p.number("radius", 1.6);

        GearFx.burst(level, at.add(0, 0.3, 0), shard, color, 1.2f, 18, radius * 0.3, 0.18);
        GearFx.burst(level, at.add(0, 0.15, 0), "ring", color, (float) radius * 0.8f, 1, 0, 0);
        GearFx.burst(level, at.add(0, 0.5, 0), "spark", color, 1.2f, 8, radius * 0.3, 0.12);
        GearFx.crumbs(level, at, 30, radius * 0.5);
        GearFx.sound(level, at, ModSounds.of("act.gear.anvils.land"),
                1.1f, 0.75f + level.getRandom().nextFloat() * 0.2f);
        GearFx.sound(level, at, ModSounds.layer(SoundEvents.MACE_SMASH_GROUND), 0.8f, 0.8f);

        // Impact effects always play. Damage needs the caster alive and in this level, because
        // foes are judged against him.
        if (!player.isAlive() || player.level() != level) return;
        int slowTicks = p.whole("slow", 30);
        // The box is padded by 0.5 and then narrowed to the footprint below.
        for (LivingEntity target : Strike.foes(level, player, new AABB(at, at).inflate(radius + 0.5, 3, radius + 0.5))) {
            // Only foes within the footprint (plus half their width) and in the column above it.
            if (Math.hypot(target.getX() - at.x, target.getZ() - at.z) > radius + target.getBbWidth() * 0.5
                    || target.getY() < at.y - 1.5 || target.getY() > at.y + 3) continue;
            cast.hurt(target, p.decimal("damage", 8f));
            Strike.knock(target, at, p.number("push", 0.25), p.number("lift", 0.45));
            // `slow_level` is the amplifier, so the default 2 gives Slowness III.
            if (slowTicks > 0) target.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, slowTicks, p.whole("slow_level", 2)), player);
            cast.afflict(target);
            GearFx.burst(level, target.position().add(0, target.getBbHeight() * 0.6, 0),
                    "spark", color, 1.1f, 6, 0.25, 0.08);
        }

        // The burning pool: one pulse every 10 ticks while `linger` lasts.
        int linger = p.whole("linger", 0);
        if (linger > 0) {
            // Pulses fall on ticks 1, 11, 21 and so on: a linger of 30 gives three.
            for (int t = 0; t < linger; t += 10) {
                boolean first = t == 0;
                // The pool is 20% wider than the footprint, 1.92 for a radius of 1.6.
                GearTasks.later(level, t + 1, () -> pool(cast, at, radius * 1.2, first));
            }
        }
    }

    /** One pulse of the burning pool: embers, glints and steam, and fire for foes standing
     *  in it. The first pulse runs even if the caster is gone. */
    private static void pool(Cast cast, Vec3 at, double radius, boolean first) {
        ServerLevel level = cast.level();
        ServerPlayer player = cast.player();
        // Later pulses stop once the caster dies or leaves the level.
        if (!first && (!player.isAlive() || player.level() != level)) return;
        int color = 0xFFC040;
        GearFx.ring(level, at, radius * 0.9, "ember", color, 0.9f, Math.max(10, (int) (radius * 8)));
        GearFx.burst(level, at.add(0, 0.08, 0), "molten_glint", color, 1f, Math.max(3, (int) (radius * 3)), radius * 0.45, 0);
        GearFx.burst(level, at.add(0, 0.25, 0), "steam", 0xFFE0A0, 0.7f, 1, radius * 0.3, 0.01);
        if (first) GearFx.sound(level, at, ModSounds.of("act.gear.anvils.pool"), 1f, 0.8f);

        int fire = cast.params().whole("fire", 60);
        // Also checks height (within 1.5 of the landing) and skips fire-immune foes.
        for (LivingEntity target : Strike.foes(level, player, new AABB(at, at).inflate(radius, 1.5, radius))) {
            if (Math.hypot(target.getX() - at.x, target.getZ() - at.z) > radius
                    || Math.abs(target.getY() - at.y) > 1.5 || target.fireImmune()) continue;
            target.igniteForTicks(fire);
        }
    }
}
