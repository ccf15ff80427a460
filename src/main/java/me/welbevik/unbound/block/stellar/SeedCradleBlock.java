/*
 * A harvestable block that switches between a ripe and a spent state through its RIPE property.
 * Using a ripe cradle on the server marks it spent, drops a star seed from the clicked face, plays
 * two sounds and a burst of spark particles, and grants a progress key to a server player who
 * lacks it. Spent cradles take random ticks and ripen again with a one-in-24 chance per tick. Once
 * ripe, they stop random ticking.
 */
package me.welbevik.unbound.block.stellar;

import me.welbevik.unbound.creature.boss.BossParticle;
import me.welbevik.unbound.progress.ProgressManager;
import me.welbevik.unbound.registry.ModSounds;
import me.welbevik.unbound.registry.ModStellar;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.BlockHitResult;

public final class SeedCradleBlock extends Block {

    /**
     * True when a seed can be picked; false after a harvest until a random tick regrows it.
     */
    public static final BooleanProperty RIPE = BooleanProperty.create("ripe");

    /**
     * Progress key granted on the first harvest by each server player that does not already hold
     * it.
     */
    public static final String KEY = "interstellar/orion/seed";

    public SeedCradleBlock(BlockBehaviour.Properties props) {
        super(props);
        // New cradles start ripe, so one can be harvested as soon as it is placed.
        registerDefaultState(stateDefinition.any().setValue(RIPE, true));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<net.minecraft.world.level.block.Block, BlockState> builder) {
        builder.add(RIPE);
    }

    /** Glows brighter while ripe. */
    public static int light(BlockState state) {
        // Gives 15 for a ripe state and 5 for a spent one.
        return state.getValue(RIPE) ? 15 : 5;
    }

    @Override
    protected boolean isRandomlyTicking(BlockState state) {
        // Only spent cradles take random ticks, so ripe ones cost nothing per tick.
        return !state.getValue(RIPE);
    }

    @Override
    protected void randomTick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        // Guards against a tick that arrives for a state that is already ripe.
        if (state.getValue(RIPE)) return;
        // nextInt(24) returns 0 to 23, so each random tick ripens the cradle with probability
        // 1/24.
        if (random.nextInt(24) == 0) {
            level.setBlock(pos, state.setValue(RIPE, true), Block.UPDATE_ALL);
            level.playSound(null, pos, ModSounds.of("act.cradle.ripe"), SoundSource.BLOCKS, 1f, 1.6f);
        }
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                               Player player, BlockHitResult hit) {
        // A spent cradle returns PASS, so the interaction is left to other handlers.
        if (!state.getValue(RIPE)) return InteractionResult.PASS;
        // Changes happen only on the server. The client skips this block and still returns SUCCESS
        // at the end.
        if (level instanceof ServerLevel world) {
            // spend the harvest, shed the seed
            level.setBlock(pos, state.setValue(RIPE, false), Block.UPDATE_ALL);
            popResourceFromFace(level, pos, hit.getDirection(), new ItemStack(ModStellar.STAR_SEED.get()));

            level.playSound(null, pos, ModSounds.of("act.cradle.pick"), SoundSource.BLOCKS, 1.4f, 0.6f);
            level.playSound(null, pos, ModSounds.layer(SoundEvents.BEACON_DEACTIVATE), SoundSource.BLOCKS, 0.7f, 1.8f);
            world.sendParticles(new BossParticle(BossParticle.Kind.SPARK, 0xFFE8B0, 1f),
                    pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, 28, 0.4, 0.4, 0.4, 0.25);

            // The has check keeps the grant to players who do not yet hold the key.
            if (player instanceof ServerPlayer sp && !ProgressManager.of(sp).has(KEY)) {
                ProgressManager.grant(sp, KEY);
            }
        }
        return InteractionResult.SUCCESS;
    }
}
