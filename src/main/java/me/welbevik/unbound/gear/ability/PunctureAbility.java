/*
 * Moves the player forward along the aim line, through walls where allowed, then cancels their
 * incoming damage for a set number of ticks. cast probes the line for the first solid block and
 * for unbreakable ones, asks destination for the farthest free landing spot and checks dungeon
 * wards at both ends. It then teleports the player and stores the absolute tick the lock ends in
 * SEWN. The damage hook reads that map; refuse shows denial feedback and returns false as the
 * cast's result.
 */
package me.welbevik.unbound.gear.ability;

import com.google.common.collect.MapMaker;

import java.util.Map;

import me.welbevik.unbound.block.dungeon.DungeonWard;
import me.welbevik.unbound.creature.boss.BossBeam;
import me.welbevik.unbound.gear.GearFx;
import me.welbevik.unbound.gear.GearTasks;
import me.welbevik.unbound.gear.Params;
import me.welbevik.unbound.gear.Strike;
import me.welbevik.unbound.notice.Notice;
import me.welbevik.unbound.registry.ModSounds;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/** Short blink along the aim line that leaves the player sewn (immune to damage) for a while. */
public final class PunctureAbility implements Ability {

    /** Game tick until which each player stays sewn; keys are weak. */
    private static final Map<ServerPlayer, Long> SEWN =
            new MapMaker().weakKeys().makeMap();

    /** Cancels incoming damage while the player is sewn; stale or overlong locks are dropped. */
    public static float sewn(ServerPlayer player, DamageSource source, float damage) {
        Long until = SEWN.get(player);
        if (until == null) return damage;
        long now = player.level().getGameTime();
        // For a lock of 60 set at tick 1000, hits from tick 1000 to 1059 return 0; at 1060 the
        // entry is removed and full damage passes.
        if (now < until && until - now <= 1200) return 0f;
        SEWN.remove(player); // expired or overlong
        return damage;
    }

    /** Whether the player is currently sewn. */
    public static boolean sewn(ServerPlayer player) {
        Long until = SEWN.get(player);
        // This check compares only the tick and leaves the entry in place, without the 1200-tick
        // limit the damage hook applies.
        return until != null && player.level().getGameTime() < until;
    }

    @Override
    public boolean cast(Cast cast) {
        Params params = cast.params();
        ServerLevel level = cast.level();
        ServerPlayer player = cast.player();
        // Riding or sleeping players are refused without any notice or effects.
        if (player.isPassenger() || player.isSleeping()) return false;
        // Walk the aim line: the first solid block marks the wall, an unbreakable one seals the path.
        double range = Math.max(2.0, params.number("range", 8.0));
        Vec3 eye = player.getEyePosition(), look = player.getLookAngle(), from = player.position();
        double wall = range;
        boolean blocked = false;
        BlockPos seal = null;
        BlockPos.MutableBlockPos cell = new BlockPos.MutableBlockPos();
        BlockPos last = null;
        // The line is probed every quarter block at eye height and one block below; the search
        // stops at the first unbreakable block.
        for (double d = 0.25; d <= range && seal == null; d += 0.25) {
            for (int y = 0; y < 2; y++) {
                Vec3 probe = eye.add(look.scale(d)).subtract(0, y, 0);
                cell.set(probe.x, probe.y, probe.z);
                // A probe that lands in the cell just checked is skipped.
                if (cell.equals(last)) continue;
                last = cell.immutable();
                BlockState state = level.getBlockState(cell);
                if (state.getCollisionShape(level, cell).isEmpty()) continue;
                // wall keeps the distance of the first solid cell only; later solid cells just
                // confirm blocked.
                if (!blocked) wall = d;
                blocked = true;
                // A negative destroy speed marks a block that cannot be broken.
                if (state.getDestroySpeed(level, cell) < 0) {
                    seal = cell.immutable();
                    break;
                }
            }
        }
        if (seal != null) return refuse(cast, "sealed", Vec3.atCenterOf(seal));
        // The landing spot must lie past the first wall, so a wall at 3.0 makes the search run
        // from range down to 3.5. With an open path the minimum is 2.0.
        double safe = blocked ? wall + 0.5 : 2.0;
        Vec3 to = destination(cast, range, safe);
        if (to == null) return refuse(cast, "no_room", eye.add(look.scale(Math.min(range, 2.5))));
        // Passing through a wall is refused when either end lies in a warded area.
        if (blocked && (DungeonWard.guarded(level, player.blockPosition())
                || DungeonWard.guarded(level, BlockPos.containing(to))))
            return refuse(cast, "ward", eye.add(look.scale(1.6)));
        // Clearing velocity and fall distance stops the blink from carrying momentum or fall
        // damage to the new spot.
        player.teleportTo(to.x, to.y, to.z);
        player.setDeltaMovement(Vec3.ZERO);
        player.syncVelocity = true;
        player.resetFallDistance();
        int lock = Math.max(0, params.whole("lock", 60));
        // A lock of 0 writes no entry, so the player gains no immunity.
        if (lock > 0) SEWN.put(player, level.getGameTime() + lock);

        int core = cast.color(0xDCE8F8);
        int plot = params.color("color2", 0xFFC24A);
        String seam = cast.particle("silk");
        Vec3 origin = from.add(0, 1.0, 0);
        Vec3 arrive = to.add(0, 1.0, 0);
        // Thread line from the old position to the new one.
        BossBeam.strike(level, origin, arrive, "plain", plot, 0.30f, 16, 16);
        Vec3 path = arrive.subtract(origin);
        // The 0.01 floor avoids dividing by zero when the two points coincide.
        double pathLength = Math.max(0.01, path.length());
        Vec3 pathDir = path.scale(1 / pathLength);
        // The second stitch is pulled back from the arrival by half the path length, but by no
        // more than 1.4 blocks.
        Vec3 end = to.subtract(pathDir.scale(Math.min(1.4, pathLength * 0.5)));

        // Vertical stitches at the departure point and just short of the arrival.
        BossBeam.strike(level, from.add(0, 7, 0), from.add(0, 0.05, 0), "plain", core, 0.22f, 9, 18);
        BossBeam.strike(level, end.add(0, 7, 0), end.add(0, 0.05, 0), "plain", core, 0.22f, 9, 18);

        GearFx.burst(level, from.add(0, 0.1, 0), "ring", plot, 1.8f, 1, 0, 0);
        GearFx.burst(level, from.add(0, 0.1, 0), "rune", core, 1.4f, 3, 0.4, 0);
        GearFx.burst(level, origin, "spark", core, 1.0f, 14, 0.3, 0.16);
        GearFx.burst(level, origin, seam, plot, 0.9f, 8, 0.3, 0.05);
        GearFx.burst(level, end.add(0, 0.1, 0), "ring", plot, 1.6f, 1, 0, 0);
        GearFx.burst(level, end.add(0, 1.0, 0), "spark", core, 1.0f, 12, 0.3, 0.16);
        GearFx.ring(level, to.add(0, 0.1, 0), 1.1, "mote", plot, 0.9f, 14);

        // Motes run along the line one after another, so the bursts read as movement.
        for (double d = 1.0; d < pathLength - 1.2; d += 1.0) {
            Vec3 mark = origin.add(pathDir.scale(d));
            GearTasks.later(level, (int) (d * 0.5),
                    () -> GearFx.burst(level, mark, "mote", plot, 0.8f, 1, 0, 0));
        }
        GearFx.sound(level, origin, ModSounds.of("act.gear.puncture"), 0.9f, 1.5f);
        GearFx.sound(level, origin, ModSounds.layer(SoundEvents.WOOL_BREAK), 1.0f, 0.7f);
        GearFx.sound(level, arrive, ModSounds.layer(SoundEvents.AMETHYST_BLOCK_CHIME), 1.0f, 1.6f);
        GearFx.sound(level, arrive, ModSounds.layer(SoundEvents.WOOL_PLACE), 1.0f, 1.3f);
        GearFx.sound(level, arrive, params.text("sound", ""), 1.0f, 1.0f);
        float burst = params.decimal("burst", 0f);
        if (burst > 0) {
            double bleed = params.number("radius", 2.5);
            int drag = params.whole("slow", 0);
            for (LivingEntity foe : Strike.foes(level, player,
                    new AABB(to, to).inflate(bleed, 2.0, bleed))) {
                // The box query returns a cuboid, and this trims it to a sphere of the burst
                // radius plus half the foe's width.
                if (foe.position().distanceTo(to) > bleed + foe.getBbWidth() * 0.5) continue;
                // The lock is lifted while dealing the hit and restored afterwards.
                Long saved = SEWN.remove(player);
                cast.hurt(foe, burst);
                // The old end tick is put back as it was, so the burst neither extends nor clears
                // the lock.
                if (saved != null) SEWN.put(player, saved);
                // Amplifier 1 applies Slowness II for drag ticks.
                if (drag > 0) foe.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, drag, 1), player);
                GearFx.line(level, arrive, foe.position().add(0, foe.getBbHeight() * 0.6, 0), seam, core, 0.8f, 0.4);
            }
        }
        // Silk trails the player while the lock holds; a snip marks its end.
        for (int tick = 6; tick < lock; tick += 6) {
            GearTasks.later(level, tick, () -> {
                if (player.isAlive() && player.level() == level && sewn(player))
                    GearFx.burst(level, player.position().add(0, 0.5, 0), seam, plot, 0.7f, 2, 0.25, 0.01);
            });
        }
        // The snip checks only that the player is alive and in the same level, not whether they
        // are still sewn.
        if (lock > 0) GearTasks.later(level, lock, () -> {
            if (player.isAlive() && player.level() == level) {
                GearFx.sound(level, player.position(), ModSounds.layer(SoundEvents.SHEEP_SHEAR), 0.5f, 1.9f);
                GearFx.ring(level, player.position().add(0, 0.1, 0), 0.7, "mote", plot, 0.7f, 8);
            }
        });
        return true;
    }

    /**
     * Sends a translated denial notice, shows spark and silk bursts with a chain sound at the
     * given point, and returns false as the cast's result.
     */
    private static boolean refuse(Cast cast, String kind, Vec3 at) {
        ServerLevel level = cast.level();
        Notice.send(cast.player(), Notice.Kind.DENY,
                Component.translatable("message.unbound.puncture." + kind));
        GearFx.burst(level, at, "spark", cast.color(0xDCE8F8), 0.9f, 6, 0.2, 0.08);
        GearFx.burst(level, at, cast.particle("silk"), cast.params().color("color2", 0xFFC24A),
                0.8f, 4, 0.2, 0.03);
        GearFx.sound(level, at, ModSounds.layer(SoundEvents.CHAIN_BREAK), 0.7f, 1.6f);
        return false;
    }

    /** Farthest free spot along the aim line, from {@code far} back to {@code near}; null if none fits. */
    private static @Nullable Vec3 destination(Cast cast, double far, double near) {
        ServerPlayer player = cast.player();
        ServerLevel level = cast.level();
        Vec3 eye = player.getEyePosition(), look = player.getLookAngle();
        // Steps back half a block at a time from the far end, so the first spot that fits is the
        // farthest one.
        for (double d = far; d >= near; d -= 0.5) {
            Vec3 aim = eye.add(look.scale(d));
            Vec3 ground = cast.ground(aim.x, aim.y, aim.z, 1, 3);
            // When no ground is found, the feet are placed 60% of the eye height below the aim
            // point.
            Vec3 foot = ground != null ? ground : aim.subtract(0, player.getEyeHeight() * 0.6, 0);
            // Each distance tries the spot and up to two blocks above it, which lets the player
            // land on a step.
            for (int rise = 0; rise <= 2; rise++) {
                Vec3 at = foot.add(0, rise, 0);
                // The player's current box is shifted by the offset to the candidate position, so
                // the collision test uses the player's real size.
                AABB box = player.getBoundingBox().move(at.subtract(player.position()));
                // Shrinking by 0.1 ignores liquid that only touches the box edges. The 1.5-block
                // minimum stops the blink from resolving to almost no movement.
                if (level.noCollision(player, box) && !level.containsAnyLiquid(box.deflate(0.1))
                        && at.distanceTo(player.position()) >= 1.5)
                    return at;
            }
        }
        return null;
    }
}
