/*
 * Opens a pair of linked doorways, one just ahead of the caster and one where their look ray
 * lands, and keeps them open for a set number of ticks. `cast` checks that both spots have ground
 * and room, schedules one sweep of both doorways per tick, schedules the closing sounds and sends
 * a single client cue. Each `pass` sweep moves any living entity standing inside one doorway's
 * thin slab out the far side of the other doorway. Both sweep directions share one map of last
 * crossing times, so an entity sent through either way is ignored by both for ten ticks.
 */
package me.welbevik.unbound.gear.ability;

import java.util.HashMap;
import java.util.Map;

import me.welbevik.unbound.gear.GearFx;
import me.welbevik.unbound.gear.GearTasks;
import me.welbevik.unbound.gear.Params;
import me.welbevik.unbound.gear.Strike;
import me.welbevik.unbound.gear.TimeWells;
import me.welbevik.unbound.network.StarGearCuePayload;
import me.welbevik.unbound.registry.ModSounds;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/** Opens two linked doorways; anything stepping through one comes out of the other. */
public final class GateAbility implements Ability {

    /**
     * Together these define each doorway's slab: 1.5 wide across the facing, 2.3 tall, and 0.35
     * deep on either side of the doorway plane.
     */
    private static final double HALF_WIDTH = 0.75;
    private static final double HEIGHT = 2.3;
    private static final double DEPTH = 0.35;

    @Override
    public boolean cast(Cast cast) {
        Params params = cast.params();
        ServerLevel level = cast.level();
        ServerPlayer player = cast.player();
        Vec3 facing = cast.facing();
        // The near doorway sits 1.6 blocks ahead of the caster's feet and is snapped to ground by
        // `stand`; if there is no footing with room, the cast fails.
        Vec3 near = stand(cast, player.position().add(facing.scale(1.6)));
        if (near == null) return false;
        double reach = params.number("distance", 10.0);
        Vec3 eye = player.getEyePosition();
        Vec3 look = player.getLookAngle();
        BlockHitResult hit = level.clip(new ClipContext(eye, eye.add(look.scale(reach)),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        // Pull the far doorway back off whatever the look ray hit, far enough that the exit
        // 0.9 past it leaves room for a body as wide as the doorway.
        Vec3 far = stand(cast, hit.getLocation().subtract(facing.scale(0.9 + HALF_WIDTH)));
        // The cast also fails when the two doorways end up less than 3 blocks apart.
        if (far == null || far.distanceTo(near) < 3.0) return false;
        // The doorways stay open for at least 20 ticks; the default is 120.
        int frames = Math.max(20, params.whole("stand", 120));
        int color = cast.color(0x9FE0FF);
        // The yaw is read once at cast time, so the client cue draws both doorways in that fixed
        // orientation.
        float standYaw = player.getYRot();

        // Last crossing time per entity id, so nobody is sent straight back.
        Map<Integer, Long> mark = new HashMap<>();
        // One task is scheduled per tick from 1 to `frames`, and each sweeps near to far and then
        // far to near. Because `mark` is shared, an entity moved by the first sweep is already
        // marked when the second sweep runs in the same tick.
        for (int tick = 1; tick <= frames; tick++) {
            GearTasks.later(level, tick, () -> {
                pass(cast, near, far, facing, mark, color);
                pass(cast, far, near, facing, mark, color);
            });
        }
        // The closing sounds land on the same tick as the last sweep.
        GearTasks.later(level, frames, () -> {
            GearFx.sound(level, near, ModSounds.layer(SoundEvents.BEACON_DEACTIVATE), 0.7F, 1.8F);
            GearFx.sound(level, far, ModSounds.layer(SoundEvents.BEACON_DEACTIVATE), 0.7F, 1.8F);
        });
        TimeWells.cue(level, near, StarGearCuePayload.gate(near, far, standYaw, frames,
                level.getGameTime(), color));
        for (Vec3 mouth : new Vec3[]{near, far}) {
            GearFx.sound(level, mouth, ModSounds.of("act.gear.gate"), 0.8F, 1.5F);
            GearFx.sound(level, mouth, ModSounds.layer(SoundEvents.AMETHYST_CLUSTER_PLACE), 1.0F, 1.2F);
        }
        // This is an optional extra sound taken from the params, with an empty default.
        GearFx.sound(level, player.position(), params.text("sound", ""), 1.0F, 1.0F);
        return true;
    }

    /** Ground near the point, with the feet and head blocks free of collision. */
    private static @Nullable Vec3 stand(Cast cast, Vec3 free) {
        Vec3 floor = cast.ground(free.x, free.y + 0.5, free.z, 2, 4);
        if (floor == null) return null;
        // The 0.01 lift puts the checked cell inside the block the feet occupy rather than the
        // floor block below; that cell and the one above it must both have empty collision shapes.
        BlockPos at = BlockPos.containing(floor.x, floor.y + 0.01, floor.z);
        ServerLevel level = cast.level();
        return level.getBlockState(at).getCollisionShape(level, at).isEmpty()
                && level.getBlockState(at.above()).getCollisionShape(level, at.above()).isEmpty()
                ? floor : null;
    }

    /** One sweep of a mouth: everyone inside its slab emerges from the other mouth. */
    private static void pass(Cast cast, Vec3 mouth, Vec3 outlet, Vec3 facing,
                             Map<Integer, Long> mark, int color) {
        ServerLevel level = cast.level();
        long now = level.getGameTime();
        // `across` is `facing` turned 90 degrees in the horizontal plane, so (x, z) becomes (-z,
        // x).
        Vec3 across = new Vec3(-facing.z, 0.0, facing.x);
        // This 2 by 2 box is only a coarse search; the exact slab test below projects each
        // entity's offset onto `across` and `facing`.
        AABB hunt = new AABB(mouth.x - 1.0, mouth.y, mouth.z - 1.0,
                mouth.x + 1.0, mouth.y + HEIGHT, mouth.z + 1.0);
        for (LivingEntity in : level.getEntitiesOfClass(LivingEntity.class, hunt,
                e -> e.isAlive() && !e.isSpectator())) {
            Long reentry = mark.get(in.getId());
            // An entity that crossed less than 10 ticks ago is skipped, which stops it bouncing
            // straight back out of the exit.
            if (reentry != null && now - reentry < 10) continue;
            Vec3 offset = in.position().subtract(mouth);
            double side = offset.x * across.x + offset.z * across.z;
            double depth = offset.x * facing.x + offset.z * facing.z;
            // Example: with facing (1, 0, 0), `across` is (0, 0, 1). An offset of (0.2, 0, 0.5)
            // gives depth 0.2 and side 0.5, which is inside the slab; an offset of (0.5, 0, 0)
            // gives depth 0.5, which is over 0.35 and is skipped.
            if (Math.abs(side) > HALF_WIDTH || Math.abs(depth) > DEPTH) continue;
            Vec3 motion = in.getDeltaMovement();
            // Which way they crossed: from the previous position, else from motion,
            // else from the side of the plane they stand on.
            double last = (in.xo - mouth.x) * facing.x + (in.zo - mouth.z) * facing.z;
            double step = motion.x * facing.x + motion.z * facing.z;
            // Example: depth 0.2 with a previous depth of -0.1 gives a way of +1, so the exit lies
            // 0.9 past the outlet along `facing`. An entity standing still exactly on the plane
            // (depth 0) also gets +1.
            double way = Math.abs(depth - last) > 1.0E-3 ? Math.signum(depth - last)
                    : Math.abs(step) > 0.01 ? Math.signum(step) : depth <= 0.0 ? 1.0 : -1.0;
            // The sideways offset is carried over, so the entity emerges at the same lateral
            // position across the doorway.
            Vec3 out = outlet.add(facing.scale(way * 0.9)).add(across.scale(side));
            // The entity is marked before the teleport so that the reverse sweep in this same tick
            // skips it.
            mark.put(in.getId(), now);
            GearFx.burst(level, in.position().add(0.0, 1.0, 0.0),
                    "starlet", color, 1.0F, 10, 0.4, 0.06);
            in.teleportTo(out.x, out.y, out.z);
            // Keep their momentum through the crossing.
            in.setDeltaMovement(motion);
            // Falling distance is cleared so a crossing does not carry fall damage along with it.
            in.resetFallDistance();
            // A mob's current path is dropped, because it was planned from the position the mob
            // just left.
            if (in instanceof Mob mob) mob.getNavigation().stop();
            // These two flags push the new position and the kept velocity to clients.
            in.syncVelocity = true;
            in.needsSync = true;
            TimeWells.cue(level, out, StarGearCuePayload.gatePass(out, color));
            GearFx.sound(level, mouth, ModSounds.of("act.gear.gate.pass"), 0.6F, 1.7F);
            GearFx.sound(level, out, ModSounds.layer(SoundEvents.AMETHYST_BLOCK_CHIME), 1.0F, 1.4F);
            // The caster crossing sets off a burst against foes at the exit.
            if (in == cast.player() && cast.params().whole("burst", 0) > 0) {
                float power = cast.params().decimal("burst_damage", 6.0F);
                for (LivingEntity foe : Strike.foes(level, cast.player(), new AABB(out, out).inflate(3.0))) {
                    if (foe.position().distanceTo(out) > 3.0) continue;
                    cast.hurt(foe, power);
                    Strike.knock(foe, out, 0.6, 0.25);
                }
                GearFx.burst(level, out.add(0.0, 1.0, 0.0), "ring", color, 2.0F, 1, 0.0, 0.0);
            }
        }
    }
}
