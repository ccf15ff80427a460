/*
 * Void block that harms living entities standing in it and shows drifting particles around itself.
 * On the server, entityInside runs a timed hit on each block: magic damage, a Darkness effect and
 * a knock-back that reverses the entity's horizontal motion. Players get the new velocity through
 * a direct motion packet; other entities are flagged for the regular velocity sync. On the client,
 * animateTick only spawns particles. A solved SEW seam clears these blocks within three blocks of
 * itself.
 */
package me.welbevik.unbound.block.loom;

import me.welbevik.unbound.creature.boss.BossParticle;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.InsideBlockEffectApplier;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Void that hurts, darkens and pushes back living entities inside it.
 * A solved SEW seam clears it from around itself.
 */
public class VoidLeakBlock extends Block {
    public VoidLeakBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected void entityInside(BlockState state, Level level, BlockPos pos, Entity entity,
                                InsideBlockEffectApplier effects, boolean inside) {
        // Only server-side living entities are affected; spectators and creative-mode players are
        // skipped.
        if (!(level instanceof ServerLevel server) || !(entity instanceof LivingEntity living)
                || living.isSpectator() || entity instanceof Player player && player.isCreative()) {
            return;
        }
        // Staggered by position, so neighbouring blocks don't all strike on the same tick.
        if (server.getGameTime() % 10 == (pos.asLong() & 7)) {
            // The low three bits of the packed position range from 0 to 7, so remainders 8 and 9
            // never strike; a block whose bits are 5 hits at game times 5, 15, 25 and so on, once
            // every 10 ticks.
            living.hurtServer(server, server.damageSources().magic(), 2);
            living.addEffect(new MobEffectInstance(MobEffects.DARKNESS, 60, 0, false, false, true));
            // Reverse horizontal motion and cancel any upward motion.
            Vec3 fall = living instanceof Player p ? p.getKnownMovement() : living.getDeltaMovement();
            // For example, motion of 0.3 east becomes 0.18 west, and a y of 0.2 becomes 0 while a
            // falling y is kept.
            living.setDeltaMovement(fall.x * -0.6, Math.min(fall.y, 0.0), fall.z * -0.6);
            if (living instanceof ServerPlayer sp) {
                // A player's client drives its own movement, so it must be told the new velocity
                // directly.
                sp.connection.send(new ClientboundSetEntityMotionPacket(sp));
            } else {
                living.syncVelocity = true;
            }
        }
    }

    @Override
    public void animateTick(BlockState state, Level level, BlockPos pos, RandomSource random) {
        // Particles appear on about one tick in three.
        if (random.nextInt(3) != 0) {
            return;
        }
        double x = pos.getX() + random.nextDouble();
        double y = pos.getY() + random.nextDouble();
        double z = pos.getZ() + random.nextDouble();
        // Mostly fume, now and then a spark, sinking slowly.
        level.addParticle(
                new BossParticle(random.nextInt(4) == 0 ? BossParticle.Kind.SPARK : BossParticle.Kind.FUME,
                        random.nextInt(4) == 0 ? 0xB070FF : 0x1A0E2E, 0.7F + random.nextFloat() * 0.6F),
                x, y, z, (random.nextDouble() - 0.5) * 0.02, -0.01 - random.nextDouble() * 0.02,
                (random.nextDouble() - 0.5) * 0.02);
    }
}
