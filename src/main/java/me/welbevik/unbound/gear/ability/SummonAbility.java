/*
 * Places crystal shard clusters on the ground around the caster and runs each one's life on a
 * fixed timetable queued with GearTasks during cast. Rune warnings come first, then the shards
 * rise, then the volleys fire, then the cluster shatters. Each volley picks the nearest foe in
 * range that has a clear line from the shard tip, then hurts, knocks and afflicts it. The
 * scheduled tasks share only the Cast and the spot. Each volley checks again that the caster is
 * present, and the shatter checks before dealing damage.
 */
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
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

// Raises crystal shards around the caster that periodically fire at the nearest
// visible foe, then shatter when their time runs out, optionally hurting foes nearby
public final class SummonAbility implements Ability {

    // Ticks of warning before the shards rise
    private static final int RISE = 6;

    @Override
    public boolean cast(Cast c) {
        final Params p = c.params();
        final ServerLevel level = c.level();
        final ServerPlayer player = c.player();
        // At least one shard is requested; the spread radius is not clamped.
        final int count = Math.max(1, p.whole("count", 2));
        final double radius = p.number("spread", 2.2);
        // Facing angle in the horizontal plane, in radians from +x toward +z, matching the cos and
        // sin used below.
        final double heading = Math.atan2(c.facing().z, c.facing().x);
        final List<Vec3> spots = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            final double spread = Math.toRadians(55.0);
            // One shard sits 55 degrees to one side of the facing, two sit at -55 and +55, and
            // three add one straight behind. Four or more are spaced evenly, starting half a step
            // past the facing: for four, that gives +45, 135, 225 and 315 degrees.
            final double angle = switch (count) {
                case 1 -> heading + spread;
                case 2, 3 -> i == 2 ? heading + Math.PI : heading + (i == 0 ? -spread : spread);
                default -> heading + Math.PI / count + 2 * Math.PI * i / count;
            };
            final Vec3 spot = c.ground(
                    player.getX() + Math.cos(angle) * radius, player.getY(), player.getZ() + Math.sin(angle) * radius, 2, 4);
            // A spot with no ground found is dropped, so fewer shards than requested may rise; if
            // none remain, the cast fails and nothing is queued.
            if (spot != null) {
                spots.add(spot);
            }
        }
        if (spots.isEmpty()) {
            return false;
        }

        // Shards stand at least 40 ticks and fire at most every 4 ticks.
        final int ttl = Math.max(40, p.whole("stand", 160));
        final int volley = Math.max(4, p.whole("period", 20));
        final int color = c.color(0x9AE2FE);

        for (int i = 0; i < spots.size(); i++) {
            final Vec3 spot = spots.get(i);
            // Warning runes play at ticks 0, 2 and 4, before the rise at RISE.
            for (int warn = 0; warn < RISE; warn += 2) {
                GearTasks.later(level, warn, () -> {
                    GearFx.burst(level, spot.add(0, 0.08, 0), "rune", color, 0.9F, 1, 0.3, 0);
                    GearFx.crumbs(level, spot, 2, 0.3);
                });
            }
            GearTasks.later(level, RISE, () -> rise(c, spot, ttl));
            // The start of each shard's volleys is staggered by i*volley/size (integer division),
            // and firing stops 4 ticks before the shatter. With the defaults (two shards, period
            // 20, stand 160), shard 0 fires at 14, 34 and so on up to 154, eight shots. Shard 1
            // fires from 24 up to 144, seven shots. Both shatter at tick 166.
            for (int t = 14 + i * volley / spots.size(); t < RISE + ttl - 4; t += volley) {
                GearTasks.later(level, t, () -> fire(c, spot));
            }
            GearTasks.later(level, RISE + ttl, () -> shatter(c, spot));
        }

        GearFx.sound(level, player.position(), ModSounds.of("act.gear.summon"), 1.4F, 0.5F);
        GearFx.sound(level, player.position(), p.text("sound", ""), 1.0F, 1.0F);
        GearFx.burst(level, player.position().add(0, 0.15, 0), "ring", color, (float) radius, 1, 0, 0);
        return true;
    }

    // Point near the top of a shard that its shots start from
    private static Vec3 tip(Cast c, Vec3 spot) {
        // Reads the same height key as rise, so shots leave at 80% of the centre shard's height.
        return spot.add(0, c.params().number("height", 2.2) * 0.8, 0);
    }

    // A cluster of leaning shards: the centre shard plus three smaller ones
    // set around it, each at its own lean and spin
    private static void rise(Cast c, Vec3 spot, int ttl) {
        final ServerLevel level = c.level();
        final Params p = c.params();
        final BlockState stuff = GearFx.block(p.text("block", "minecraft:amethyst_block"));
        final float width = p.decimal("width", 0.7F);
        final float height = p.decimal("height", 2.2F);
        final float twist = level.getRandom().nextFloat() * 360.0F;
        shard(level, spot, stuff, width, height, twist, 3.0F, 45.0F, ttl);
        for (int i = 0; i < 3; i++) {
            final double rad = Math.toRadians(twist + i * 120.0F);
            // Three companion shards sit 0.6 width out at 120-degree steps from the random twist.
            // Each is half as wide and 0.35, 0.45 or 0.55 of the full height. They lean 24, 30 or
            // 36 degrees across the radial direction and live 2 ticks less than the centre shard.
            shard(level, spot.add(Math.cos(rad) * width * 0.6, 0, Math.sin(rad) * width * 0.6), stuff,
                    width * 0.5F, height * (0.35F + i * 0.1F), (float) Math.toDegrees(rad) + 90.0F,
                    24.0F + i * 6.0F, 20.0F + i * 35.0F, ttl - 2);
        }
        final int color = c.color(0x9AE2FE);
        GearFx.burst(level, spot.add(0, 0.8, 0), c.particle("shard"), color, 1.0F, 10, 0.3, 0.12);
        GearFx.burst(level, spot.add(0, 0.2, 0), "ring", color, 0.9F, 1, 0, 0);
        GearFx.crumbs(level, spot, 14, 0.35);
        GearFx.sound(level, spot, ModSounds.of("act.gear.summon.rise"), 1.2F, 0.6F);
        GearFx.sound(level, spot, ModSounds.layer(SoundEvents.POINTED_DRIPSTONE_LAND), 0.8F, 0.6F);
    }

    // A block shard that grows from a flat footprint into its full shaft, then
    // shrinks flat again near the end of its life; all stages share the lean and spin
    private static void shard(ServerLevel level, Vec3 base, BlockState stuff, float width, float height,
                              float leanYaw, float leanDeg, float spinDeg, int ttl) {
        final Transformation foot = BossFx.shape(width * 0.6F, 0.02F, width * 0.6F, leanYaw, leanDeg, spinDeg);
        final Transformation shaft = BossFx.shape(width, height, width, leanYaw, leanDeg, spinDeg);
        final Transformation cap = BossFx.shape(width * 0.4F, 0.02F, width * 0.4F, leanYaw, leanDeg, spinDeg);
        // The spawn lifetime of ttl+12 runs past the ttl+2 at which the final shrink stage is
        // queued.
        BossFx.spawn(level, base.add(0, -0.05, 0), stuff, foot, ttl + 12)
                .then(2, shaft, 4)
                .then(ttl + 2, cap, 8);
    }

    private static void fire(Cast c, Vec3 spot) {
        final ServerPlayer player = c.player();
        final ServerLevel level = c.level();
        // Volleys are queued long in advance, so each one checks the caster again; a skipped
        // volley is not made up.
        if (!player.isAlive() || player.hasDisconnected() || player.level() != level) {
            return;
        }
        final Params p = c.params();
        final Vec3 tip = tip(c, spot);
        final double range = p.number("range", 10.0);
        // The search box is centred on the tip, but the distance filter and the nearest-foe
        // ordering both measure from the shard base. Only foes that the tip can see are kept.
        final LivingEntity victim = Strike.foes(level, player, new AABB(tip, tip).inflate(range)).stream()
                .filter(entity -> entity.position().distanceTo(spot) <= range && seen(level, tip, entity))
                .min(Comparator.comparingDouble(entity -> entity.distanceToSqr(spot)))
                .orElse(null);
        if (victim == null) {
            return;
        }

        final int color = c.color(0x9AE2FE);
        final String brand = c.particle("shard");
        final Vec3 mark = victim.position().add(0, victim.getBbHeight() * 0.55, 0);
        GearFx.burst(level, tip, "spark", color, 1.3F, 3, 0.1, 0.02);
        GearFx.line(level, tip, mark, brand, color, 1.1F, 0.3);
        GearFx.burst(level, mark, brand, color, 1.0F, 5, 0.2, 0.08);
        c.hurt(victim, p.decimal("damage", 3.0F));
        // The push is directed away from the shard's base.
        Strike.knock(victim, spot, 0.25, 0.1);
        c.afflict(victim);
        GearFx.sound(level, tip, ModSounds.of("act.gear.summon.fire"), 1.3F, 1.2F + level.getRandom().nextFloat() * 0.4F);
        GearFx.sound(level, mark, ModSounds.layer(SoundEvents.AMETHYST_CLUSTER_HIT), 0.8F, 1.0F);
    }

    private static boolean seen(ServerLevel level, Vec3 tip, LivingEntity entity) {
        final Vec3 mark = entity.position().add(0, entity.getBbHeight() * 0.55, 0);
        // The ray runs from the tip to the foe's mid-body at 0.55 of its height; colliding blocks
        // stop it and fluids are ignored.
        final BlockHitResult hit =
                level.clip(new ClipContext(tip, mark, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, entity));
        return hit.getType() == HitResult.Type.MISS;
    }

    // With a positive shatter radius the shard bursts and hurts foes nearby
    private static void shatter(Cast c, Vec3 spot) {
        final ServerLevel level = c.level();
        final Params p = c.params();
        final int color = c.color(0x9AE2FE);
        final String shard = c.particle("shard");
        GearFx.crumbs(level, spot, 10, 0.3);
        // With the default radius of 0, the shard only crumbles with a small burst and deals no
        // damage.
        final double burst = p.number("shatter", 0.0);
        if (burst <= 0) {
            GearFx.burst(level, spot.add(0, 0.6, 0), shard, color, 0.9F, 6, 0.25, 0.06);
            return;
        }
        GearFx.burst(level, spot.add(0, 1.0, 0), shard, color, 1.2F, 24, 0.4, 0.25);
        GearFx.burst(level, spot.add(0, 0.2, 0), "ring", color, (float) burst * 0.6F, 1, 0, 0);
        GearFx.sound(level, spot, ModSounds.of("act.gear.summon.shatter"), 1.4F, 0.6F);
        GearFx.sound(level, spot, ModSounds.layer(SoundEvents.GLASS_BREAK), 0.8F, 0.8F);
        final ServerPlayer player = c.player();
        // The shatter effects play even when the caster has gone; damage is dealt only while the
        // caster is alive, connected and in this level.
        if (!player.isAlive() || player.hasDisconnected() || player.level() != level) {
            return;
        }
        for (final LivingEntity entity :
                Strike.foes(level, player, new AABB(spot, spot).inflate(burst, 2.0, burst))) {
            if (entity.position().distanceTo(spot) > burst) {
                continue;
            }
            c.hurt(entity, p.decimal("shatter_damage", 5.0F));
            Strike.knock(entity, spot, 0.6, 0.3);
            c.afflict(entity);
        }
    }
}
