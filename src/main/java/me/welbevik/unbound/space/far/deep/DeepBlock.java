package me.welbevik.unbound.space.far.deep;

import me.welbevik.unbound.client.Quality;
import me.welbevik.unbound.creature.boss.BossParticle;
import me.welbevik.unbound.registry.ModDeep;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;

/**
 * A block of the deeps. Breaking it by hand is reported to {@link DeepWork}, and each kind gives off a small ambient
 * effect: wet rock dripping and steaming, steam rising off a blister, ore showing a glint, the seam mineral shining
 * faintly, the crystal sparking once in a while.
 */
public class DeepBlock extends Block {

    /**
     * Picks which ambient effect animateTick shows; several blocks can share a kind, as CRYSTAL
     * does.
     */
    public enum Kind { WET, VEIN, BLISTER, SEAM, CRYSTAL }

    private final Kind kind;

    public DeepBlock(Kind kind, BlockBehaviour.Properties properties) {
        super(properties);
        this.kind = kind;
    }

    public Kind kind() {
        return kind;
    }

    @Override
    public void animateTick(BlockState state, Level level, BlockPos pos, RandomSource rng) {
        // Odds are per animate tick and per kind. Quality.particle comes last in each test, so it
        // is only consulted once the roll and any air check have passed.
        switch (kind) {
            case WET -> {
                // an occasional drop falling from a wet block, into the dark below
                if (rng.nextInt(14) == 0 && level.getBlockState(pos.below()).isAir() && Quality.particle(rng)) {
                    // The drop starts 0.02 below the bottom face, between 0.2 and 0.8 across it,
                    // so it never appears at an edge. It falls at 0.08 per tick and only forms
                    // when the block below is air.
                    level.addParticle(new BossParticle(BossParticle.Kind.DRIP, 0x9CD8FF),
                            pos.getX() + 0.2 + rng.nextDouble() * 0.6, pos.getY() - 0.02,
                            pos.getZ() + 0.2 + rng.nextDouble() * 0.6, 0.0, -0.08, 0.0);
                }
                // and very occasionally a whisper of steam off an open side
                if (rng.nextInt(40) == 0 && Quality.particle(rng)) {
                    // Only the four horizontal sides are picked. 0.55 puts the puff 0.05 outside
                    // that face. It drifts outward at 0.02 and rises at 0.04.
                    Direction side = Direction.Plane.HORIZONTAL.getRandomDirection(rng);
                    BlockPos beside = pos.relative(side);
                    if (level.getBlockState(beside).isAir()) {
                        level.addParticle(new BossParticle(BossParticle.Kind.STEAM, 0xCFE6FF),
                                pos.getX() + 0.5 + side.getStepX() * 0.55, pos.getY() + rng.nextDouble(),
                                pos.getZ() + 0.5 + side.getStepZ() * 0.55,
                                side.getStepX() * 0.02, 0.04, side.getStepZ() * 0.02);
                    }
                }
            }
            case VEIN -> {
                if (rng.nextInt(8) == 0 && Quality.particle(rng)) {
                    // Any of the six faces can be drawn. A covered face gives nothing, so a block
                    // with one open face glints at about 1/8 × 1/6 per tick, and a buried one
                    // never does.
                    Direction face = Direction.getRandom(rng);
                    BlockPos beside = pos.relative(face);
                    if (level.getBlockState(beside).isAir()) {
                        level.addParticle(new BossParticle(BossParticle.Kind.GLINT, 0x7CE0FF),
                                pos.getX() + 0.5 + face.getStepX() * 0.56, pos.getY() + 0.5 + face.getStepY() * 0.56,
                                pos.getZ() + 0.5 + face.getStepZ() * 0.56, 0.0, 0.0, 0.0);
                    }
                }
            }
            case BLISTER -> {
                // steam rising off the top face
                if (rng.nextInt(5) == 0 && level.getBlockState(pos.above()).isAir() && Quality.particle(rng)) {
                    // The steam starts 0.02 above the top face. It drifts at most ±0.01 sideways
                    // and rises at 0.06 to 0.10.
                    level.addParticle(new BossParticle(BossParticle.Kind.STEAM, 0xEAF6FF),
                            pos.getX() + rng.nextDouble(), pos.getY() + 1.02, pos.getZ() + rng.nextDouble(),
                            (rng.nextDouble() - 0.5) * 0.02, 0.06 + rng.nextDouble() * 0.04, (rng.nextDouble() - 0.5) * 0.02);
                }
            }
            case SEAM -> {
                // a trace of the mineral at an open face
                if (rng.nextInt(6) == 0 && Quality.particle(rng)) {
                    Direction face = Direction.getRandom(rng);
                    BlockPos beside = pos.relative(face);
                    if (level.getBlockState(beside).isAir()) {
                        // Same placement as the vein glint, 0.06 outside the face centre, but with
                        // a slight upward drift of 0.01.
                        level.addParticle(new BossParticle(BossParticle.Kind.GLEAM, 0xFFC860),
                                pos.getX() + 0.5 + face.getStepX() * 0.56, pos.getY() + 0.5 + face.getStepY() * 0.56,
                                pos.getZ() + 0.5 + face.getStepZ() * 0.56, 0.0, 0.01, 0.0);
                    }
                }
            }
            case CRYSTAL -> {
                // an occasional spark at an open face, warmer in colour for the bridgmanite crystal
                if (rng.nextInt(60) == 0 && Quality.particle(rng)) {
                    Direction face = Direction.getRandom(rng);
                    BlockPos beside = pos.relative(face);
                    if (level.getBlockState(beside).isAir()) {
                        // The colour follows the actual block, since more than one block uses the
                        // CRYSTAL kind.
                        int color = state.is(ModDeep.BRIDGMANITE_CRYSTAL.get()) ? 0xFFB050 : 0x8CC8FF;
                        level.addParticle(new BossParticle(BossParticle.Kind.SPARK, color),
                                pos.getX() + 0.5 + face.getStepX() * 0.56, pos.getY() + 0.5 + face.getStepY() * 0.56,
                                pos.getZ() + 0.5 + face.getStepZ() * 0.56, 0.0, 0.0, 0.0);
                    }
                }
            }
            default -> {
            }
        }
    }

    /** Hand-mined blocks are reported to {@link DeepWork} as well. */
    @Override
    public void playerDestroy(ServerLevel level, ServerPlayer player, BlockPos pos, BlockState state,
                              @Nullable BlockEntity blockEntity, ItemStack tool) {
        // A null ship marks this as a hand break.
        super.playerDestroy(level, player, pos, state, blockEntity, tool);
        DeepWork.broken(level, player, null, pos, state);
    }
}
