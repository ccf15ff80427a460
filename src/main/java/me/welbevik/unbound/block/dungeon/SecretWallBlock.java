/*
 * Removes a hidden wall in one use. A breadth-first walk from the used block collects connected
 * blocks of this same type, limited by count and by Manhattan distance from the start. Each
 * collected block is set to air with crumble and dust effects, and two sounds play at the used
 * position. On the client, animateTick sprinkles particles from faces that border air, so the wall
 * can be spotted.
 */
package me.welbevik.unbound.block.dungeon;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import me.welbevik.unbound.creature.boss.BossParticle;
import me.welbevik.unbound.registry.ModSounds;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/**
 * A hidden wall. Using any part of it crumbles the connected wall, up to {@code MOST} blocks
 * within {@code REACH} of the block used.
 */
public class SecretWallBlock extends Block {
    /**
     * Manhattan bound measured from the used block: an offset of (2, 2, 0) is 4 and is taken,
     * while (3, 2, 0) is 5 and is not.
     */
    private static final int REACH = 4;
    /**
     * Cap on blocks removed per use, counting the used block itself.
     */
    private static final int MOST = 24;

    public SecretWallBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
                                               BlockHitResult hit) {
        // On the client the use succeeds without touching the world.
        if (!(level instanceof ServerLevel server)) {
            return InteractionResult.SUCCESS;
        }

        for (BlockPos part : connected(server, pos)) {
            server.setBlock(part, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            DungeonFx.crumble(server, part);
            DungeonFx.emit(server, new BossParticle(BossParticle.Kind.DUST, 0xA8A4A0, 0.9F),
                    part.getX() + 0.5D, part.getY() + 0.5D, part.getZ() + 0.5D,
                    1, 0.2D, 0.2D, 0.2D, 0.01D);
        }
        server.playSound(null, pos, ModSounds.of("act.dungeon.secret"), SoundSource.BLOCKS, 1.0F, 0.7F);
        server.playSound(null, pos, ModSounds.layer(SoundEvents.GRAVEL_BREAK), SoundSource.BLOCKS, 0.8F, 0.6F);
        return InteractionResult.SUCCESS;
    }

    /**
     * Walks breadth-first over the six face neighbours. A position goes into seen before it is
     * tested, so each one is checked at most once, whether it passes or not. The start is always
     * the first entry, and the loop stops as soon as MOST positions are collected, leaving
     * anything still queued.
     */
    private List<BlockPos> connected(ServerLevel level, BlockPos start) {
        List<BlockPos> result = new ArrayList<>();
        Set<BlockPos> seen = new HashSet<>();
        ArrayDeque<BlockPos> queue = new ArrayDeque<>();
        queue.add(start);
        seen.add(start);
        while (!queue.isEmpty() && result.size() < MOST) {
            BlockPos current = queue.poll();
            result.add(current);
            for (Direction direction : Direction.values()) {
                BlockPos next = current.relative(direction);
                if (seen.add(next) && next.distManhattan(start) <= REACH && level.getBlockState(next).is(this)) {
                    queue.add(next);
                }
            }
        }
        return result;
    }

    /**
     * Dust leaking out of the exposed sides of the stone so the wall can be found by eye.
     */
    @Override
    public void animateTick(BlockState state, Level level, BlockPos pos, RandomSource random) {
        // The effect runs only while AmbienceBlock.enabled is set, and then on about one call in
        // three.
        if (!AmbienceBlock.enabled || random.nextInt(3) != 0) {
            return;
        }
        Direction side = Direction.getRandom(random);
        // Top and bottom faces, and sides covered by a non-air block, emit nothing.
        if (side.getAxis().isVertical() || !level.getBlockState(pos.relative(side)).isAir()) {
            return;
        }
        // The point sits 0.52 out from the centre along the face's axis and is spread at random
        // across the face: for an east face, x is pos.x + 1.02 and z falls anywhere from pos.z to
        // pos.z + 1.
        double x = pos.getX() + 0.5D + side.getStepX() * 0.52D
                + (side.getStepX() == 0 ? random.nextDouble() - 0.5D : 0.0D);
        // Height runs from 0.10 to 0.90 of the block.
        double y = pos.getY() + 0.10D + random.nextDouble() * 0.8D;
        double z = pos.getZ() + 0.5D + side.getStepZ() * 0.52D
                + (side.getStepZ() == 0 ? random.nextDouble() - 0.5D : 0.0D);
        double push = 0.006D;
        // Each of the three particle kinds has an equal chance and drifts outward along the face
        // at speed 0.006, 0.012 or 0.01.
        switch (random.nextInt(3)) {
            case 0 -> level.addParticle(DungeonFx.particle(level, BossParticle.Kind.FLICKER, 2.4F),
                    false, false, x, y, z, side.getStepX() * push, 0.004D, side.getStepZ() * push);
            case 1 -> level.addParticle(new BossParticle(BossParticle.Kind.SPECK, 0xE8E2D4, 1.3F),
                    false, false, x, y, z, side.getStepX() * 2 * push, 0.003D, side.getStepZ() * 2 * push);
            default -> level.addParticle(new BossParticle(BossParticle.Kind.SILT, 0xBEB8AE, 1.0F),
                    false, false, x, y, z, side.getStepX() * 0.01D, 0.0D, side.getStepZ() * 0.01D);
        }
    }
}
