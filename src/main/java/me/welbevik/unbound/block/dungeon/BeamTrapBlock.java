/*
 * Runs a directional beam trap: the block faces the side it was clicked on, and a TrapBlockEntity
 * gives a phase and an age for the current game time. One ticker is installed for the TRAP entity
 * type on both sides and branches by level type. In phase 2 the server measures the open run in
 * front of the block with length and hurts living entities along it. The client, for the nearest
 * player within 40 blocks, plays a wind-up in phase 1, draws the beam in phase 2 and shows an
 * occasional gleam otherwise. Both sides measure the length again each time, so a solid block
 * placed in the path shortens the beam at the next measurement.
 */
package me.welbevik.unbound.block.dungeon;

import me.welbevik.unbound.creature.boss.BossParticle;
import me.welbevik.unbound.registry.ModBlockEntities;
import me.welbevik.unbound.registry.ModSounds;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.AABB;

import org.jspecify.annotations.Nullable;

public final class BeamTrapBlock extends Block implements EntityBlock {

    public static final EnumProperty<Direction> FACING = BlockStateProperties.FACING;

    /**
     * Maximum beam length in blocks, used as the scan limit in length.
     */
    public static final int RANGE = 12;

    public BeamTrapBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The beam points out of the clicked face; clicking the top of a block gives FACING UP.
        return defaultBlockState().setValue(FACING, context.getClickedFace());
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        // Mirroring is expressed as the rotation the mirror applies to the current facing, which
        // reuses rotate.
        return state.rotate(mirror.getRotation(state.getValue(FACING)));
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new TrapBlockEntity(pos, state);
    }

    @Override
    public <T extends BlockEntity> @Nullable BlockEntityTicker<T> getTicker(
            Level level, BlockState state, BlockEntityType<T> type
    ) {
        // Unlike the ambush core, the ticker runs on both sides, and the lambda splits the work by
        // level type.
        if (type != ModBlockEntities.TRAP.get()) {
            return null;
        }
        return (lvl, pos, st, be) -> {
            if (!(be instanceof TrapBlockEntity trap)) {
                return;
            }
            if (lvl instanceof ServerLevel server) {
                serverTick(server, pos, st, trap);
            } else {
                clientTick(lvl, pos, st, trap);
            }
        };
    }

    /**
     * Counts the free cells in front of the block, up to RANGE. It returns i-1 at the first cell
     * with a non-empty collision shape, so a wall right in front gives 0 and a solid block three
     * cells out gives 2. Blocks without collision, such as air, let the beam through.
     */
    static int length(BlockGetter level, BlockPos pos, Direction facing) {
        BlockPos.MutableBlockPos cursor = pos.mutable();
        for (int i = 1; i <= RANGE; i++) {
            cursor.move(facing);
            BlockState state = level.getBlockState(cursor);
            if (!state.getCollisionShape(level, cursor).isEmpty()) {
                return i - 1;
            }
        }
        return RANGE;
    }

    private static void serverTick(ServerLevel level, BlockPos pos, BlockState state, TrapBlockEntity trap) {
        long now = level.getGameTime();
        // Damage is checked only in phase 2 and only one tick in five. Adding pos.asLong staggers
        // traps so neighbours don't all fire on the same tick, and floorMod keeps the remainder
        // non-negative for negative packed positions.
        if (trap.phase(now) != 2 || Math.floorMod(now + pos.asLong(), 5) != 0) {
            return;
        }
        Direction facing = state.getValue(FACING);
        int length = length(level, pos, facing);
        // A wall directly in front means no beam area and no damage.
        if (length <= 0) {
            return;
        }
        // The start is the centre of the emitting face. For example, facing EAST at x=10 gives
        // sx=11.0, and with length 4 the end is ex=15.0.
        double sx = pos.getX() + 0.5 + facing.getStepX() * 0.5;
        double sy = pos.getY() + 0.5 + facing.getStepY() * 0.5;
        double sz = pos.getZ() + 0.5 + facing.getStepZ() * 0.5;
        double ex = sx + facing.getStepX() * length;
        double ey = sy + facing.getStepY() * length;
        double ez = sz + facing.getStepZ() * length;
        // Min/max orders the corners for negative directions. Inflating by 0.3 turns the line into
        // a box 0.6 across that also reaches 0.3 past each end.
        AABB area = new AABB(Math.min(sx, ex), Math.min(sy, ey), Math.min(sz, ez),
                Math.max(sx, ex), Math.max(sy, ey), Math.max(sz, ez)).inflate(0.3);
        for (LivingEntity living
                : level.getEntitiesOfClass(LivingEntity.class, area,
                e -> e.isAlive() && (!(e instanceof Player p) || !(p.isCreative() || p.isSpectator())))) {
            // This deals 2.5 magic damage once per 5 ticks while the beam is firing.
            living.hurtServer(level, level.damageSources().magic(), 2.5f);
        }
    }

    private static void clientTick(Level level, BlockPos pos, BlockState state, TrapBlockEntity trap) {
        double cx = pos.getX() + 0.5;
        double cy = pos.getY() + 0.5;
        double cz = pos.getZ() + 0.5;
        // With no player within 40 blocks, or with ambience disabled, no sound or particle is
        // produced.
        Player player = level.getNearestPlayer(cx, cy, cz, 40, false);
        if (player == null || !AmbienceBlock.enabled) {
            return;
        }
        // Beyond 20 blocks the effects thin out: beam particles are spaced wider and the idle
        // gleam is skipped.
        boolean far = player.distanceToSqr(cx, cy, cz) > 20 * 20;

        long now = level.getGameTime();
        int phase = trap.phase(now);
        int age = trap.age(now);
        Direction facing = state.getValue(FACING);
        RandomSource random = level.getRandom();
        int accent = DungeonFx.accent(level);

        // The particle origin sits 0.6 from the centre along FACING, just outside the emitting
        // face.
        double ox = cx + facing.getStepX() * 0.6;
        double oy = cy + facing.getStepY() * 0.6;
        double oz = cz + facing.getStepZ() * 0.6;

        // Phase 1 is the wind-up. It plays the warning sound at age 0, sends converging motes on
        // even ages and, from age warn()-10 on, draws a dotted preview of the path every third
        // tick.
        if (phase == 1) {
            if (age == 0) {
                level.playLocalSound(cx, cy, cz, ModSounds.of("act.dungeon.trap.beam.warn"),
                        SoundSource.BLOCKS, 0.9f, 0.7f, false);
            }
            if (age % 2 == 0) {
                double angle = random.nextDouble() * (Math.PI * 2);
                double r = 0.9;
                // across maps the circle onto the plane perpendicular to the facing axis. Each
                // mote starts at radius 0.9, half a block ahead of the origin, and its velocity is
                // 11% of its offset pointed back toward the origin.
                double[] off = across(facing, Math.cos(angle) * r, Math.sin(angle) * r);
                double px = ox + off[0] + facing.getStepX() * 0.5;
                double py = oy + off[1] + facing.getStepY() * 0.5;
                double pz = oz + off[2] + facing.getStepZ() * 0.5;
                level.addParticle(
                        new BossParticle(BossParticle.Kind.MOTE, accent, 0.9f),
                        false, false, px, py, pz,
                        (ox - px) * 0.11, (oy - py) * 0.11, (oz - pz) * 0.11);
            }
            if (age >= trap.warn() - 10 && age % 3 == 0) {
                int length = length(level, pos, facing);
                // Dots run from 0.8 up to the free length, every 0.75 blocks when near and 1.5
                // when far; a length of 1 or less draws none.
                for (double d = 0.8; d < length; d += far ? 1.5 : 0.75) {
                    level.addParticle(
                            new BossParticle(BossParticle.Kind.SPECK, accent, 1.4f),
                            false, false,
                            ox + facing.getStepX() * d, oy + facing.getStepY() * d, oz + facing.getStepZ() * d,
                            0.0, 0.0, 0.0
                    );
                }
            }
            return;
        }

        // Phase 2 is the firing beam, drawn on every client tick.
        if (phase == 2) {
            int length = length(level, pos, facing);
            if (age == 0) {
                level.playLocalSound(cx, cy, cz, ModSounds.of("act.dungeon.trap.beam"),
                        SoundSource.BLOCKS, 1.0f, 1.9f, false);
            }
            double step = far ? 1.0 : 0.45;
            // The loop runs 0.4 past length so the beam reaches the blocking surface. With length
            // 3 and a near player, d goes 0.2, 0.65, 1.1 and on up to 3.35; the first two
            // particles (d < 1.0) are white and the rest use the accent, each slightly jittered.
            for (double d = 0.2; d < length + 0.4; d += step) {
                level.addParticle(
                        new BossParticle(BossParticle.Kind.WAVE, d < 1.0 ? 0xFFFFFF : accent, 1.5f),
                        false, false,
                        ox + facing.getStepX() * d + (random.nextDouble() - 0.5) * 0.05,
                        oy + facing.getStepY() * d + (random.nextDouble() - 0.5) * 0.05,
                        oz + facing.getStepZ() * d + (random.nextDouble() - 0.5) * 0.05,
                        0.0, 0.0, 0.0
                );
            }
            // On even ages a spark and a cinder burst mark the point where the beam stops.
            if (age % 2 == 0) {
                double px = ox + facing.getStepX() * length;
                double py = oy + facing.getStepY() * length;
                double pz = oz + facing.getStepZ() * length;
                level.addParticle(
                        new BossParticle(BossParticle.Kind.SPARK, 0xFFFFFF, 1.0f),
                        false, false, px, py, pz, 0.0, 0.0, 0.0
                );
                level.addParticle(
                        new BossParticle(BossParticle.Kind.CINDER, accent, 1.0f),
                        false, false, px, py, pz,
                        (random.nextDouble() - 0.5) * 0.15, random.nextDouble() * 0.12, (random.nextDouble() - 0.5) * 0.15
                );
            }
            return;
        }

        // When idle and near, a gleam appears at the origin on about one tick in 25.
        if (!far && random.nextInt(25) == 0) {
            level.addParticle(
                    new BossParticle(BossParticle.Kind.GLEAM, accent, 0.6f),
                    false, false, ox, oy, oz, 0.0, 0.0, 0.0
            );
        }
    }

    /**
     * Returns an offset in the plane perpendicular to the facing axis: a and b fill the two
     * remaining coordinates in x, y, z order, and the facing axis gets 0.
     */
    private static double[] across(Direction facing, double a, double b) {
        return switch (facing.getAxis()) {
            case X -> new double[]{0.0, a, b};
            case Y -> new double[]{a, 0.0, b};
            case Z -> new double[]{a, b, 0.0};
        };
    }
}
