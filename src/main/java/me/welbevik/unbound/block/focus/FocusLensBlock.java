/*
 * Runs the per-road lens block: a server-side touch checks that the player holds the road's dock
 * key (creative exempt), lights the block once with effects, and grants the road's wing key that
 * FocusHeartBlock.missing looks for. LIT is shared by all players while the wing key is per
 * player, so a lit lens still credits each new eligible player. animateTick draws client-side
 * particles, a slow mote when unlit and inward-drifting gleams when lit.
 */
package me.welbevik.unbound.block.focus;

import me.welbevik.unbound.block.dungeon.DungeonFx;
import me.welbevik.unbound.creature.boss.BossParticle;
import me.welbevik.unbound.moment.Moments;
import me.welbevik.unbound.notice.Notice;
import me.welbevik.unbound.progress.ProgressManager;
import me.welbevik.unbound.registry.ModSounds;
import me.welbevik.unbound.space.focus.Focus;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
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
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * One of the three lenses of the Focus, one per road. A player who has reached that road's dock
 * lights it by touch, which credits them with the road's wing.
 */
public final class FocusLensBlock extends Block {
    /**
     * Picks which road's keys, colour and texts apply.
     */
    public static final EnumProperty<FocusRoad> ROAD = EnumProperty.create("road", FocusRoad.class);
    public static final BooleanProperty LIT = BooleanProperty.create("lit");

    public FocusLensBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // Starts on the STAR road and unlit.
        registerDefaultState(stateDefinition.any().setValue(ROAD, FocusRoad.STAR).setValue(LIT, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> b) {
        b.add(ROAD, LIT);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                               Player player, BlockHitResult hit) {
        // Logic runs only on the server; both sides return SUCCESS.
        if (level instanceof ServerLevel server && player instanceof ServerPlayer sp) {
            touch(server, pos, state, sp);
        }
        return InteractionResult.SUCCESS;
    }

    /** Touching with anything in hand works too, unless sneaking. */
    @Override
    protected InteractionResult useItemOn(ItemStack stack, BlockState state, Level level,
                                          BlockPos pos, Player player, InteractionHand hand,
                                          BlockHitResult hit) {
        // A sneaking player does not touch from here; the result passes the interaction on.
        if (player.isSecondaryUseActive()) return InteractionResult.TRY_WITH_EMPTY_HAND;
        if (level instanceof ServerLevel server && player instanceof ServerPlayer sp) {
            touch(server, pos, state, sp);
        }
        return InteractionResult.SUCCESS;
    }

    public static void touch(ServerLevel level, BlockPos pos, BlockState state, ServerPlayer player) {
        // The lower-case enum name, e.g. DARK gives "dark", builds the dock and wing keys and text
        // ids below.
        String road = state.getValue(ROAD).id();
        // A lens answers only those who reached its road's dock, or anyone in creative.
        if (!player.isCreative() && !ProgressManager.of(player).has(Focus.dockKey(road))) {
            Notice.send(player, Notice.Kind.DENY, Focus.text("lens.foreign", Focus.roadName(road)));
            level.playSound(null, pos, ModSounds.layer(SoundEvents.AMETHYST_BLOCK_HIT), SoundSource.BLOCKS, 1f, 0.5f);
            return;
        }
        // The first touch lights it with a burst of particles and sound. Once lit, it is simply lit.
        if (!state.getValue(LIT)) {
            // Sets LIT for everyone; the effects below run only on this first lighting.
            level.setBlock(pos, state.setValue(LIT, true), Block.UPDATE_ALL);
            int color = state.getValue(ROAD).color();
            Vec3 centre = Vec3.atCenterOf(pos);
            // Moment id built from the road, e.g. "focus/lens_fire".
            Moments.play(level, "focus/lens_" + road, centre, color, 0, null, player, 0);
            DungeonFx.emit(level, new BossParticle(BossParticle.Kind.RING, color, 3f), centre.x, centre.y, centre.z, 1, 0, 0, 0, 0);
            // Thirty gleam particles spread up to 1.2 blocks along each axis.
            DungeonFx.emit(level, new BossParticle(BossParticle.Kind.GLEAM, color, 1.4f), centre.x, centre.y, centre.z, 30, 1.2, 1.2, 1.2, 0.08);
            level.playSound(null, pos, ModSounds.layer(SoundEvents.BEACON_ACTIVATE), SoundSource.BLOCKS, 2f, 1.2f);
            level.playSound(null, pos, ModSounds.layer(SoundEvents.AMETHYST_BLOCK_RESONATE), SoundSource.BLOCKS, 2f, 0.7f);
        }
        // Credit does not depend on LIT, so each eligible player gets the wing key once, however
        // many have lit it before; repeat touches only get a hint.
        if (!ProgressManager.of(player).has(Focus.wingKey(road))) {
            ProgressManager.grant(player, Focus.wingKey(road));
            Notice.send(player, Notice.Kind.DONE, Focus.text("lens.lit." + road));
        } else {
            Notice.send(player, Notice.Kind.HINT, Focus.text("lens.done"));
        }
    }

    @Override
    public void animateTick(BlockState state, Level level, BlockPos pos, RandomSource random) {
        int color = state.getValue(ROAD).color();
        boolean lit = state.getValue(LIT);
        // nextInt(1) is always 0, so a lit lens spawns every tick and an unlit one on about 1 tick
        // in 4.
        if (random.nextInt(lit ? 1 : 4) != 0) return;
        double angle = random.nextDouble() * Math.PI * 2;
        // Lit particles start on a ring 2.6 to 4.1 blocks out; unlit ones on a fixed 0.7 ring.
        double radius = lit ? 2.6 + random.nextDouble() * 1.5 : 0.7;
        double x = pos.getX() + 0.5 + Math.cos(angle) * radius;
        // Vertical spread is ±1.5 when lit and ±0.4 when unlit, around the block centre.
        double y = pos.getY() + 0.5 + (random.nextDouble() - 0.5) * (lit ? 3.0 : 0.8);
        double z = pos.getZ() + 0.5 + Math.sin(angle) * radius;
        // Velocity is 0.09 of the offset toward the centre, e.g. a particle 3 blocks east moves
        // −0.27 in x; unlit particles stay still.
        double pull = lit ? 0.09 : 0.0;
        level.addParticle(new BossParticle(lit ? BossParticle.Kind.GLEAM : BossParticle.Kind.MOTE, color, lit ? 0.7f : 0.4f),
                x, y, z, (pos.getX() + 0.5 - x) * pull, (pos.getY() + 0.5 - y) * pull, (pos.getZ() + 0.5 - z) * pull);
    }
}
