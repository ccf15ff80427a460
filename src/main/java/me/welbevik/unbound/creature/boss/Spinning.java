/*
 * Runs a boss attack that places loom rifts in open air around nearby players, and reacts while
 * the boss itself is stunned by rifts. warn marks each eligible player with falling motes, cast
 * places up to count rifts around them, tick plays a reel effect when a stun begins and strands
 * while it lasts, and release clears the boss's rifts. warn, cast and tick each store the level
 * they are given, so release, which takes no level, can reach it.
 */
package me.welbevik.unbound.creature.boss;

import java.util.ArrayList;
import java.util.List;

import me.welbevik.unbound.block.loom.LoomRifts;
import me.welbevik.unbound.registry.ModSounds;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

public final class Spinning {

    private final BossCreature boss;
    /**
     * Last level seen by warn, cast or tick; release does nothing until one has been stored.
     */
    private @Nullable ServerLevel level;
    /**
     * Stun state from the previous tick, used to react only as a stun begins.
     */
    private boolean reeling;

    public Spinning(BossCreature boss) {
        this.boss = boss;
    }

    public boolean stunned() {
        return LoomRifts.stunned(boss);
    }

    public void warn(ServerLevel level, BossAttack attack, @Nullable LivingEntity target, int step) {
        this.level = level;
        if (step % 3 != 0) return;
        int color = boss.phaseColor();
        for (ServerPlayer player : targets(level, attack)) {
            Vec3 high = player.position().add(0, 2.2, 0);
            Sprays.burst(level, new BossParticle(BossParticle.Kind.MOTE, color, 1.1F),
                    high.x, high.y, high.z, 3, 2.0, 0.8, 2.0, -0.05);
        }
    }

    /**
     * Players strictly inside range that are alive and are neither spectators nor in creative
     * mode.
     */
    private List<ServerPlayer> targets(ServerLevel level, BossAttack attack) {
        List<ServerPlayer> out = new ArrayList<>();
        for (ServerPlayer player : level.players()) {
            if (player.isAlive() && !player.isSpectator()
                    && !player.isCreative()
                    && player.distanceToSqr(boss) < attack.range() * attack.range()) out.add(player);
        }
        return out;
    }

    public void cast(ServerLevel level, BossAttack attack, @Nullable LivingEntity target) {
        this.level = level;
        List<ServerPlayer> targets = targets(level, attack);
        // With nobody in range, falls back to the given target if it is a player, skipping the
        // range and mode checks.
        if (targets.isEmpty() && target instanceof ServerPlayer player) targets.add(player);
        if (targets.isEmpty()) return;
        int spun = 0;
        // Makes at most three tries per wanted rift and stops once max(1, count) are placed,
        // taking the players in turn; count 2 with one player allows up to 6 tries.
        for (int i = 0; i < Math.max(1, attack.count()) * 3
                && spun < Math.max(1, attack.count()); i++) {
            ServerPlayer victim = targets.get(i % targets.size());
            double angle = boss.getRandom().nextDouble() * Math.PI * 2;
            double range = 4.0 + boss.getRandom().nextDouble() * 3.0;
            Vec3 high = victim.position().add(Math.cos(angle) * range,
                    1.6 + boss.getRandom().nextDouble() * 1.2, Math.sin(angle) * range);
            BlockPos pos = BlockPos.containing(high);
            // The chosen block and the blocks directly above and below it must all be air.
            if (!level.getBlockState(pos).isAir()
                    || !level.getBlockState(pos.above()).isAir()
                    || !level.getBlockState(pos.below()).isAir()) continue;
            Vec3 facing = victim.position().subtract(high);
            // Faces the rift horizontally toward its victim, falling back to NORTH if the nearest
            // direction is not horizontal.
            Direction face = Direction.getApproximateNearest(facing.x, 0, facing.z);
            if (LoomRifts.spin(level, boss, pos,
                    face.getAxis().isHorizontal() ? face : Direction.NORTH,
                    Math.max(100, attack.duration()))) spun++;
        }
        if (spun > 0) {
            boss.playSound(ModSounds.of("act.boss.rifts"), 1.2F, 1.6F);
            boss.playSound(ModSounds.layer(SoundEvents.SPIDER_AMBIENT), 2.0F, 0.4F);
        }
    }

    public void tick(ServerLevel level) {
        this.level = level;
        boolean caught = stunned();
        // The animation and sound fire only on the tick the stun starts.
        if (caught && !reeling) {
            boss.triggerAnim("boss", "reel");
            boss.playSound(ModSounds.of("act.boss.reel"), 2.0F, 0.6F);
        }
        reeling = caught;
        if (caught && boss.tickCount % 4 == 0) {
            Sprays.burst(level, new BossParticle(BossParticle.Kind.STRAND, boss.phaseColor(), 1.0F),
                    boss.getX(), boss.getY() + boss.getBbHeight() * 0.6, boss.getZ(),
                    3, boss.getBbWidth() * 0.4, boss.getBbHeight() * 0.3, boss.getBbWidth() * 0.4, 0.02);
        }
    }

    public void release() {
        if (level != null) LoomRifts.clear(level, boss.getUUID(), boss.blockPosition());
    }
}
