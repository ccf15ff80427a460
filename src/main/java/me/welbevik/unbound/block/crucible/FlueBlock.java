package me.welbevik.unbound.block.crucible;

import java.util.Set;

import me.welbevik.unbound.block.dungeon.DungeonFx;
import me.welbevik.unbound.block.dungeon.DungeonWard;
import me.welbevik.unbound.creature.boss.BossParticle;
import me.welbevik.unbound.gear.GearTasks;
import me.welbevik.unbound.moment.Moments;
import me.welbevik.unbound.notice.Notice;
import me.welbevik.unbound.registry.ModSounds;
import me.welbevik.unbound.space.depths.DepthsPlaces;
import me.welbevik.unbound.space.realm.RealmSpaces;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * The flue: inside the {@link Crucible#inside crucible} in the Depths, using it lifts the player
 * with levitation and, once the lift is over, sets them down near the
 * {@link DepthsPlaces#THRESHOLD threshold} with slow falling. Anywhere else, or where the spot is
 * guarded, it stays cold.
 */
public class FlueBlock extends Block {

    /** Ticks the flue lifts for before the player is carried. */
    private static final int LIFT = 26;

    /** Offset of the landing column from the threshold on both horizontal axes. */
    private static final int ASIDE = 5;

    /**
     * Stays cold unless the player stands in the crucible in the Depths on an unguarded spot.
     */
    public FlueBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // The client only reports success so the hand swings; all work happens server-side, and
        // anyone but a server player gets nothing.
        if (!(level instanceof ServerLevel server) || !(player instanceof ServerPlayer sp)) {
            return InteractionResult.SUCCESS;
        }
        // Already being lifted.
        if (sp.hasEffect(MobEffects.LEVITATION)) {
            // A lift is already running, so a second use must not stack another carry on top of
            // it.
            return InteractionResult.CONSUME;
        }

        // Bottom centre of the block above the flue: a flue at (10, 64, -3) gives feet at (10.5,
        // 65.0, -2.5). The crucible check uses these feet, not the flue block.
        var feet = Vec3.atBottomCenterOf(pos.above());
        if (!server.dimension().equals(RealmSpaces.DEPTHS) || !Crucible.inside(feet.x, feet.y, feet.z)
                || DungeonWard.guarded(server, pos)) {
            Notice.send(sp, Notice.Kind.DENY, Crucible.text("flue.cold"));
            server.playSound(null, pos, ModSounds.layer(SoundEvents.FIRE_EXTINGUISH), SoundSource.BLOCKS, 0.5f, 0.6f);
            return InteractionResult.CONSUME;
        }

        // Centres the player on the flue column before the lift so every lift starts from the same
        // spot.
        sp.teleportTo(server, feet.x, feet.y, feet.z, Set.of(), sp.getYRot(), sp.getXRot(), false);
        // Lasts LIFT + 8 = 34 ticks, so levitation is still on when the carry comes due at tick
        // 26; carry treats its absence as a cancelled lift. Amplifier 9 is level 10, ambient, with
        // no particles and no icon.
        sp.addEffect(new MobEffectInstance(MobEffects.LEVITATION, LIFT + 8, 9, true, false, false));

        Moments.play(server, "wake/depths", feet, 0xFFB040, 0f, null, null, 0);
        DungeonFx.emit(server, new BossParticle(BossParticle.Kind.SPARK, 0xFFB040, 1.2f),
                feet.x, feet.y + 0.4, feet.z, 24, 0.25, 0.9, 0.25, 0.12);
        DungeonFx.emit(server, new BossParticle(BossParticle.Kind.MOTE, 0xFFB040, 1.0f),
                feet.x, feet.y + 1.6, feet.z, 16, 0.2, 1.6, 0.2, 0.05);
        server.playSound(null, pos, ModSounds.of("act.crucible.flue"), SoundSource.BLOCKS, 2.0f, 0.6f);
        server.playSound(null, pos, ModSounds.layer(SoundEvents.FIRECHARGE_USE), SoundSource.BLOCKS, 1.6f, 0.5f);
        server.playSound(null, pos, ModSounds.layer(SoundEvents.BLASTFURNACE_FIRE_CRACKLE), SoundSource.BLOCKS, 1.8f, 0.7f);

        // The carry checks the player again when it comes due; a logout or death mid-lift carries nobody.
        GearTasks.later(server, LIFT, () -> carry(server, sp));
        return InteractionResult.SUCCESS;
    }

    /** End of the lift: land the player near the threshold. */
    private static void carry(ServerLevel server, ServerPlayer sp) {
        // Skips the carry if the player left, died, changed dimension or lost levitation early,
        // for example by drinking milk.
        if (sp.isRemoved() || !sp.isAlive() || sp.level() != server || !sp.hasEffect(MobEffects.LEVITATION)) {
            return;
        }
        var landing = landing(server);
        // Levitation must go before the teleport, or the player would keep rising at the landing.
        sp.removeEffect(MobEffects.LEVITATION);
        sp.teleportTo(server, landing.x, landing.y, landing.z, Set.of(), sp.getYRot(), 0f, false);
        // Clears the upward momentum left from levitation and the fall distance built up on the
        // way, so the landing does no fall damage.
        sp.setDeltaMovement(net.minecraft.world.phys.Vec3.ZERO);
        sp.resetFallDistance();
        // 60 ticks (3 s) of slow falling covers the fallback drop of 3 blocks above the threshold.
        sp.addEffect(new MobEffectInstance(MobEffects.SLOW_FALLING, 60, 0, true, false, false));

        // Centred on the threshold column at landing height, not on the landing cell itself.
        Moments.play(server, "wake/depths",
                new Vec3(DepthsPlaces.THRESHOLD.x, landing.y, DepthsPlaces.THRESHOLD.z), 0xFFB040, 0f, null, null, 0);
        DungeonFx.emit(server, new BossParticle(BossParticle.Kind.RING, 0xFFB040, 1.4f),
                landing.x, landing.y + 0.1, landing.z, 1, 0d, 0d, 0d, 0d);
        DungeonFx.emit(server, new BossParticle(BossParticle.Kind.SPARK, 0xFFB040, 1.1f),
                landing.x, landing.y + 1.0, landing.z, 14, 0.4, 0.6, 0.4, 0.08);

        BlockPos lb = BlockPos.containing(landing);
        server.playSound(null, lb, ModSounds.layer(SoundEvents.FIRECHARGE_USE), SoundSource.BLOCKS, 1.6f, 0.8f);
        server.playSound(null, lb, ModSounds.layer(SoundEvents.LAVA_EXTINGUISH), SoundSource.BLOCKS, 1.0f, 0.7f);
        Notice.send(sp, Notice.Kind.DONE, Crucible.text("flue.carried"));
    }

    /**
     * A standable cell in the column {@value #ASIDE} blocks off the threshold on both horizontal
     * axes: solid below, two free blocks above. Falls back to a spot above the threshold height.
     */
    private static Vec3 landing(ServerLevel server) {
        // Floors, then steps ASIDE back: a threshold x of 100.7 gives 100 - 5 = 95, and a landing
        // x of 95.5.
        int x0 = (int) Math.floor(DepthsPlaces.THRESHOLD.x) - ASIDE;
        int z0 = (int) Math.floor(DepthsPlaces.THRESHOLD.z) - ASIDE;
        // The cast drops the fraction: a threshold y of 64.9 gives 64.
        int y0 = (int) DepthsPlaces.THRESHOLD.y;

        var cell = new BlockPos.MutableBlockPos();
        // Scans ten heights from y0 - 1 to y0 + 8, lowest first, so the lowest standable cell
        // wins.
        for (int y = y0 - 1; y <= y0 + 8; y++) {
            // The one mutable position is reset before each check; solid reads it at once, so
            // reusing it is fine.
            if (solid(server, cell.set(x0, y - 1, z0)) && !solid(server, cell.set(x0, y, z0)) && !solid(server, cell.set(x0, y + 1, z0))) {
                return new Vec3(x0 + 0.5, y, z0 + 0.5);
            }
        }
        // No standable cell found: drop in from above and let the slow fall do the landing.
        return new Vec3(x0 + 0.5, DepthsPlaces.THRESHOLD.y + 3.0, z0 + 0.5);
    }

    /**
     * Solid means a non-empty collision shape, so fluids and walk-through plants count as free
     * space.
     */
    private static boolean solid(ServerLevel server, BlockPos pos) {
        return !server.getBlockState(pos).getCollisionShape(server, pos).isEmpty();
    }
}
