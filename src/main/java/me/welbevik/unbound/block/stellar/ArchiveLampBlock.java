package me.welbevik.unbound.block.stellar;

import me.welbevik.unbound.creature.boss.BossParticle;
import me.welbevik.unbound.registry.ModSounds;
import me.welbevik.unbound.space.stellar.HungerLight;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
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

/** An archive lamp that starts lit. A doused lamp can be relit by the player with {@link #relight}. */
public final class ArchiveLampBlock extends Block {
    /**
     * A property of its own, named "lit" like the vanilla one, so blockstate files use the same
     * key.
     */
    public static final BooleanProperty LIT = BooleanProperty.create("lit");

    /**
     * Shared by the relight particles and the idle motes.
     */
    private static final int GOLD = 0xFFD070;

    public ArchiveLampBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // Placed lamps start lit.
        registerDefaultState(stateDefinition.any().setValue(LIT, true));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) { builder.add(LIT); }

    /** Relight only — a lit lamp does nothing on use; players cannot douse it. */
    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // PASS on a lit lamp lets the game try other handling.
        if (state.getValue(LIT)) return InteractionResult.PASS;
        // The client still returns SUCCESS. The state change happens on the server and reaches
        // clients through UPDATE_ALL.
        if (level instanceof ServerLevel serverLevel) relight(serverLevel, pos, state);
        return InteractionResult.SUCCESS;
    }

    /** Relight with an item in hand. Sneaking defers to the item so you can build against a lamp. */
    @Override
    protected InteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        // A lit lamp never reacts to an item. TRY_WITH_EMPTY_HAND lets the game fall back to the
        // empty-hand path.
        if (state.getValue(LIT) || player.isSecondaryUseActive()) return InteractionResult.TRY_WITH_EMPTY_HAND;
        if (level instanceof ServerLevel serverLevel) relight(serverLevel, pos, state);
        return InteractionResult.SUCCESS;
    }

    /** Sets the lamp lit, plays the light-up sounds and particles, and bursts a {@link HungerLight} from it. */
    public static void relight(ServerLevel level, BlockPos pos, BlockState state) {
        // The state is set first, so anything reading the block during the effects or the burst
        // sees it lit. relight does not check LIT, so calling it on a lit lamp replays everything,
        // including the burst.
        level.setBlock(pos, state.setValue(LIT, true), Block.UPDATE_ALL);
        level.playSound(null, pos, ModSounds.of("act.lamp.lit"), SoundSource.BLOCKS, 1.2f, 1.4f);
        level.playSound(null, pos, ModSounds.layer(SoundEvents.BEACON_ACTIVATE), SoundSource.BLOCKS, 0.5f, 1.8f);
        // One ring at the block centre, then 14 sparks spread 0.4 in each axis.
        level.sendParticles(new BossParticle(BossParticle.Kind.RING, GOLD, 1.4f), pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, 1, 0, 0, 0, 0);
        level.sendParticles(new BossParticle(BossParticle.Kind.SPARK, GOLD, 1.0f), pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, 14, 0.4, 0.4, 0.4, 0.08);

        // The HungerLight burst happens on every relight, whether it comes from a player or from
        // other code.
        HungerLight.burst(level, pos);
    }

    /** Puts the lamp out with a sound and a puff of motes. */
    public static void douse(ServerLevel level, BlockPos pos, BlockState state) {
        // No player path leads here. Like relight, this does not check the current state.
        level.setBlock(pos, state.setValue(LIT, false), Block.UPDATE_ALL);
        level.playSound(null, pos, ModSounds.of("act.lamp.doused"), SoundSource.BLOCKS, 1f, 0.5f);
        level.sendParticles(new BossParticle(BossParticle.Kind.MOTE, 0x6F82FF, 0.8f), pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, 8, 0.3, 0.3, 0.3, 0.02);
    }

    @Override
    public void animateTick(BlockState state, Level level, BlockPos pos, RandomSource random) {
        // Client-side only, on roughly one animate tick in three, and only while lit.
        if (!state.getValue(LIT) || random.nextInt(3) != 0) return;
        // a slow rising mote, not a flame
        level.addParticle(new BossParticle(BossParticle.Kind.MOTE, GOLD, 0.5f + random.nextFloat() * 0.4f),
                pos.getX() + 0.2 + random.nextDouble() * 0.6, pos.getY() + 0.3 + random.nextDouble() * 0.5, pos.getZ() + 0.2 + random.nextDouble() * 0.6,
                0, 0.012, 0);
    }
}
