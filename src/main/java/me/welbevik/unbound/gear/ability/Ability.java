package me.welbevik.unbound.gear.ability;

import java.util.List;

import me.welbevik.unbound.block.CloudBlock;
import me.welbevik.unbound.gear.Params;
import me.welbevik.unbound.gear.Strike;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * One effect a weapon can cast. The {@link Cast} bundles what an effect needs:
 * the level, the caster, the weapon, the resolved params, and an optional target.
 */
public interface Ability {

    /** @return whether the ability took effect. */
    boolean cast(Cast cast);

    /**
     * Everything an ability reads for one cast. The params resolve each setting to a default when
     * it is absent.
     */
    record Cast(ServerLevel level, ServerPlayer player, ItemStack weapon,
                Params params, @Nullable LivingEntity target) {

        /**
         * The tint comes from the `color` param, else the caller's fallback.
         */
        public int color(int fallback) { return params.color("color", fallback); }

        public String particle(String fallback) { return params.text("particle", fallback); }

        public boolean hurt(LivingEntity target, float amount) {
            return Strike.hurt(level, player, target, amount);
        }

        /** Applies the `effect`/`effect2` params (`<p>_ticks`, `<p>_level`). */
        public void effect(LivingEntity target, String prefix) {
            // An empty id means no effect is set for this prefix. An id with no registered effect
            // is skipped silently.
            String id = params.text(prefix, "");
            if (id.isEmpty()) return;
            BuiltInRegistries.MOB_EFFECT.get(Identifier.parse(id)).ifPresent(effect -> target.addEffect(
                    new MobEffectInstance(effect, params.whole(prefix + "_ticks", 60), params.whole(prefix + "_level", 0)), player));
        }

        /**
         * `effect` is applied before `effect2`.
         */
        public void afflict(LivingEntity target) {
            effect(target, "effect");
            effect(target, "effect2");
        }

        /** Sets the target alight for the `fire` param's ticks, unless it is fire immune. */
        public void burn(LivingEntity target) {
            int ticks = params.whole("fire", 0);
            // Zero or negative `fire` does nothing.
            if (ticks > 0 && !target.fireImmune()) target.igniteForTicks(ticks);
        }

        /** Puts out fire and freezes for the `freeze` param's ticks, never below what's already frozen. */
        public void chill(LivingEntity target) {
            int ticks = params.whole("freeze", 0);
            if (ticks > 0 && target.canFreeze()) {
                target.clearFire();
                // Max keeps a longer freeze already running from being cut short.
                target.setTicksFrozen(Math.max(target.getTicksFrozen(), ticks));
            }
        }

        /**
         * The foe the caster looks at: the nearest one the look ray (stopped by
         * blocks) passes through, else the nearest within 12 degrees of the look
         * and in line of sight.
         */
        public @Nullable LivingEntity aimed(double range) {
            Vec3 eye = player.getEyePosition();
            Vec3 look = player.getLookAngle();
            // The ray stops at the first block collider and ignores fluids, so foes behind walls
            // are never picked.
            Vec3 end = level.clip(new ClipContext(eye, eye.add(look.scale(range)),
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player)).getLocation();
            // The box is padded by 2 so foes beside the ray are candidates. The cone pass reuses
            // this list, so it only sees foes near the ray too.
            List<LivingEntity> near = Strike.foes(level, player, new AABB(eye, end).inflate(2));
            LivingEntity hit = null;
            double nearest = Double.MAX_VALUE;
            for (LivingEntity e : near) {
                // The 0.3 slack makes thin or small foes easier to hit with the ray.
                var clip = e.getBoundingBox().inflate(0.3).clip(eye, end);
                if (clip.isPresent() && clip.get().distanceToSqr(eye) < nearest) {
                    nearest = clip.get().distanceToSqr(eye); hit = e;
                }
            }
            if (hit != null) return hit;
            // cos 12° ≈ 0.978. A direction whose dot with the look is lower lies more than 12°
            // off.
            double cosLimit = Math.cos(Math.toRadians(12));
            for (LivingEntity e : near) {
                // Aims at the middle of the body, not the feet.
                Vec3 to = e.position().add(0, e.getBbHeight() * 0.5, 0).subtract(eye);
                double dist = to.length();
                // Guards the division below against a foe centred on the eye.
                if (dist > range || dist < 0.001) continue;
                Vec3 dir = to.scale(1 / dist);
                if (dir.dot(look) < cosLimit || !player.hasLineOfSight(e)) continue;
                // `nearest` is still MAX_VALUE here, because the first pass found no hit.
                if (dist < nearest) { nearest = dist; hit = e; }
            }
            return hit;
        }

        /** Horizontal unit vector the caster is facing. */
        public Vec3 facing() {
            Vec3 f = player.getLookAngle();
            Vec3 flat = new Vec3(f.x, 0, f.z);
            // Looking straight up or down leaves almost no horizontal part (length under 0.01).
            // The yaw gives the heading instead.
            return flat.lengthSqr() < 1.0E-4 ? Vec3.directionFromRotation(0, player.getYRot()) : flat.normalize();
        }

        /** Surface to put something on: the top of the first solid block with open space above it,
         *  scanning down from `up` above `y` through at most `up + down` blocks. Clouds count as solid. */
        public @Nullable Vec3 ground(double x, double y, double z, int up, int down) {
            var pos = BlockPos.containing(x, y + up, z).mutable();
            // Checks up + down + 1 blocks. With up 1 and down 6 it starts one above `y` and ends
            // six below.
            for (int i = 0; i <= up + down; i++) {
                BlockState state = level.getBlockState(pos);
                BlockState above = level.getBlockState(pos.above());
                // A cloud is stood on at its top; nothing may be placed inside one.
                boolean cloud = state.getBlock() instanceof CloudBlock;
                if ((cloud || !state.getCollisionShape(level, pos).isEmpty())
                        && !(above.getBlock() instanceof CloudBlock)
                        && above.getCollisionShape(level, pos.above()).isEmpty())
                    return new Vec3(x, pos.getY() + (cloud ? 1.0 : state.getCollisionShape(level, pos).max(Direction.Axis.Y)), z);
                pos.move(0, -1, 0);
            }
            // No surface in range.
            return null;
        }
    }
}
