/*
 * Runs a server-side timing puzzle whose state lives in the block entity: start (tick the ring
 * began, or -1 when idle), hits, struck (tick of the last wake, miss or counted hit), tunedUntil,
 * the beat spacing given by tempo() and group(). Clicks with either mouse button go to strike,
 * which wakes an idle anvil, counts a hit that lands near a beat, or resets it through burst on a
 * miss. The third counted hit calls tune. The ticker plays the beats the player must match, drops
 * a pattern that has run out and clears LIT once the tuned time ends. tune finds same-group anvils
 * in loaded chunks through kin and, when all of them are tuned, solves them and opens the group's
 * puzzle.
 */
package me.welbevik.unbound.block.crucible;

import java.util.ArrayList;
import java.util.List;

import me.welbevik.unbound.block.dungeon.DungeonFx;
import me.welbevik.unbound.block.dungeon.Puzzles;
import me.welbevik.unbound.creature.boss.BossParticle;
import me.welbevik.unbound.life.Climate;
import me.welbevik.unbound.notice.Notice;
import me.welbevik.unbound.progress.ProgressManager;
import me.welbevik.unbound.registry.ModSounds;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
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
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jspecify.annotations.Nullable;

/**
 * The Ringing Anvil — a rhythm puzzle. The first strike wakes it and it starts
 * ringing on a beat set by its tempo. Striking it on the beat {@link #NEED}
 * times tunes the anvil for {@link #TUNED} ticks. Once every anvil of the same
 * group nearby is tuned, the group's puzzle opens. A strike off the beat resets
 * the anvil and makes it burst, hurting and pushing away anyone close by.
 */
public final class RingingAnvilBlock extends Block implements EntityBlock, CrucibleProbe {
    /**
     * Shows the tuned state. tune sets it, tick clears it once tunedUntil has passed, and probe
     * reads it.
     */
    public static final BooleanProperty LIT = BlockStateProperties.LIT;
    public static final EnumProperty<Direction> FACING = BlockStateProperties.HORIZONTAL_FACING;

    /** Rings in a full pattern. */
    public static final int BEATS = 6;
    /** ± ticks a strike may be off the beat and still count. */
    public static final int WINDOW = 4;
    /** On-beat strikes needed to tune the anvil. */
    public static final int NEED = 3;
    /** How long the anvil stays tuned, in ticks (2 minutes). */
    public static final int TUNED = 2400;

    /** Horizontal search radius for anvils of the same group. */
    private static final int ROOM = 24;

    /**
     * Block.box works in sixteenths of a block, so the face spans the full 0 to 16 width on x and
     * overhangs the narrower foot and waist.
     */
    private static final VoxelShape SHAPE = Shapes.or(
        Block.box(1, 0, 3, 15, 4, 13),      // the heavy foot
        Block.box(4, 4, 5, 12, 9, 11),      // the waist
        Block.box(0, 9, 2, 16, 15, 14));    // the face

    /**
     * Starts unlit and facing north. getStateForPlacement replaces the facing when a player places
     * the block.
     */
    public RingingAnvilBlock(Properties properties) {
        super(properties);
        this.registerDefaultState(this.stateDefinition.any()
            .setValue(LIT, false)
            .setValue(FACING, Direction.NORTH));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(LIT, FACING);
    }

    @Override
    public @Nullable BlockState getStateForPlacement(BlockPlaceContext context) {
        // Uses the opposite of the placer's horizontal look direction, so the face points back
        // toward the player.
        return this.defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter getter, BlockPos pos, CollisionContext context) {
        return SHAPE;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new CruciblePuzzleBlockEntity(pos, state);
    }

    @Override
    public <T extends BlockEntity> @Nullable BlockEntityTicker<T> getTicker(
            Level level, BlockState state, BlockEntityType<T> type) {
        // No ticker on the client, so beats, expiry and the LIT clear all run only on the server.
        if (level.isClientSide()) return null;
        return (lvl, pos, st, be) -> {
            // The generic ticker type is not tied to this entity class, so both the entity and the
            // level are checked before use.
            if (be instanceof CruciblePuzzleBlockEntity anvil && lvl instanceof ServerLevel server) {
                tick(server, pos, st, anvil);
            }
        };
    }

    @Override
    protected void attack(BlockState state, Level level, BlockPos pos, Player player) {
        // A left-click strike. It goes through the same strike path as a right click.
        if (level instanceof ServerLevel server && player instanceof ServerPlayer sp
                && level.getBlockEntity(pos) instanceof CruciblePuzzleBlockEntity anvil) {
            strike(server, pos, state, anvil, sp);
        }
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
                                               BlockHitResult hit) {
        if (level instanceof ServerLevel server && player instanceof ServerPlayer sp
                && level.getBlockEntity(pos) instanceof CruciblePuzzleBlockEntity anvil) {
            strike(server, pos, state, anvil, sp);
        }
        // Returns SUCCESS whatever happened, including on the client, where strike is never
        // called.
        return InteractionResult.SUCCESS;
    }

    private static Component text(String key, Object... args) {
        return Crucible.text("anvil." + key, args);
    }

    /** Base voice of the anvil, higher for shorter tempos. */
    private static float pitch(CruciblePuzzleBlockEntity anvil) {
        // Beat spacing maps to pitch. A tempo of 16 gives 0.5 + 1 × 0.55 = 1.05, and a tempo of 8
        // gives 0.5 + 2 × 0.55 = 1.6.
        return 0.5F + 16.0F / anvil.tempo() * 0.55F;
    }

    static void strike(ServerLevel level, BlockPos pos, BlockState state, CruciblePuzzleBlockEntity anvil,
                       ServerPlayer player) {
        long now = level.getGameTime();
        if (anvil.struck == now) return;            // at most one strike per tick
        // Effects start 0.6 above the block centre, near the face.
        Vec3 ring = Vec3.atCenterOf(pos).add(0, 0.6, 0);

        // 1) A tuned anvil stays tuned; further strikes are refused.
        if (anvil.tunedUntil > now) {
            level.playSound(null, pos, ModSounds.layer(SoundEvents.ANVIL_PLACE), SoundSource.BLOCKS,
                0.5F, pitch(anvil) * 1.5F);
            Notice.send(player, Notice.Kind.DENY, text("tuned"));
            return;
        }

        // 2) Waking it. The first hit only starts the ring.
        if (anvil.start < 0) {
            // start becomes the zero of the beat clock. Setting struck to the same tick blocks a
            // second strike this tick and still lies before beat 1's window, so beat 1 can count.
            anvil.start = now;
            anvil.hits = 0;
            anvil.struck = now;
            level.playSound(null, pos, ModSounds.of("act.crucible.anvil.wake"), SoundSource.BLOCKS,
                1.4F, pitch(anvil));
            DungeonFx.emit(level, new BossParticle(BossParticle.Kind.RING, 0xFFB040, 1.6F),
                ring.x, ring.y, ring.z, 1, 0, 0, 0, 0);
            DungeonFx.emit(level, new BossParticle(BossParticle.Kind.SLAG, 0xFFB040, 1.2F),
                ring.x, ring.y, ring.z, 8, 0.3, 0.1, 0.3, 0.15);
            Notice.send(player, Notice.Kind.HINT, text("woke"));
            // Granted on every wake, not only the first.
            ProgressManager.grant(player, "crucible/anvil");
            return;
        }

        // 3) Answering. The strike must fall within WINDOW ticks of one of the beats.
        long since = now - anvil.start;
        // Math.round picks the closest beat. With tempo 16, since = 35 gives nearest 2 and off 3,
        // which is within WINDOW. since = 40 gives 2.5, which rounds to 3 with off -8, a miss.
        long nearest = Math.round((double) since / anvil.tempo());
        long off = since - nearest * anvil.tempo();
        // Accepts beats 1 through BEATS + 1 only. A strike before the first beat's window or too
        // far from any beat resets the anvil.
        if (nearest < 1 || nearest > BEATS + 1 || Math.abs(off) > WINDOW) {
            // a miss resets the anvil and makes it burst
            anvil.start = -1;
            anvil.struck = now;
            burst(level, pos);
            Notice.send(player, Notice.Kind.DENY, text("miss"));
            return;
        }
        // each beat counts only once
        if (anvil.struck >= anvil.start + nearest * anvil.tempo() - WINDOW) return;
        anvil.struck = now;
        anvil.hits++;
        // Pitch climbs by 0.12 with each counted hit, and the spark count grows with it.
        float voice = pitch(anvil) + anvil.hits * 0.12F;
        level.playSound(null, pos, ModSounds.of("act.crucible.anvil.beat"), SoundSource.BLOCKS, 1.2F, voice);
        level.playSound(null, pos, ModSounds.layer(SoundEvents.NOTE_BLOCK_BELL), SoundSource.BLOCKS, 1.0F, voice);
        DungeonFx.emit(level, new BossParticle(BossParticle.Kind.SPARK, 0xFFE0A0, 1.4F),
            ring.x, ring.y, ring.z, 6 + anvil.hits * 4, 0.4, 0.3, 0.4, 0.08);
        Notice.progress(player, text("beat", anvil.hits, NEED), anvil.hits, NEED);

        // Reaching NEED hands off to tune in the same call, so the third hit both counts and
        // tunes.
        if (anvil.hits >= NEED) tune(level, pos, state, anvil, player);
    }

    /** The anvil is tuned; if its whole group is tuned too, the puzzle opens. */
    private static void tune(ServerLevel level, BlockPos pos, BlockState state,
                             CruciblePuzzleBlockEntity anvil, ServerPlayer player) {
        long now = level.getGameTime();
        // Resetting start makes the ticker stop ringing and makes later strikes go through the
        // tuned refusal until tunedUntil passes.
        anvil.start = -1;
        anvil.tunedUntil = now + TUNED;
        // Marks the entity dirty so the new tunedUntil is saved. The LIT state change follows as a
        // full block update.
        anvil.setChanged();
        level.setBlock(pos, state.setValue(LIT, true), Block.UPDATE_ALL);

        Vec3 ring = Vec3.atCenterOf(pos).add(0, 0.6, 0);
        DungeonFx.emit(level, new BossParticle(BossParticle.Kind.RING, 0xFFE8A0, 2.4F),
            ring.x, ring.y, ring.z, 1, 0, 0, 0, 0);
        DungeonFx.emit(level, new BossParticle(BossParticle.Kind.RUNE, 0xFFB040, 1.6F),
            ring.x, ring.y + 0.3, ring.z, 4, 0.3, 0.2, 0.3, 0.02);
        level.playSound(null, pos, ModSounds.of("act.crucible.anvil.tuned"), SoundSource.BLOCKS,
            1.4F, pitch(anvil));
        Notice.send(player, Notice.Kind.DONE, text("tune"));

        String gate = anvil.group();
        // An anvil with an empty group is tuned alone and opens nothing.
        if (gate.isEmpty()) return;
        // The list includes this anvil itself, since it matches its own group at distance zero.
        List<CruciblePuzzleBlockEntity> kin = kin(level, pos, gate);
        if (!kin.stream().allMatch(a -> a.tunedUntil > now)) {
            // Only anvils still inside their tuned time count. One whose two minutes ran out
            // before the others were done brings the count back down.
            int held = (int) kin.stream().filter(a -> a.tunedUntil > now).count();
            Notice.progress(player, text("tune.some", held, kin.size()), held, kin.size());
            return;
        }
        // the whole group is tuned: solve them all at once
        for (CruciblePuzzleBlockEntity done : kin) done.solve();
        Puzzles.open(level, pos, gate);
        level.playSound(null, pos, ModSounds.of("act.crucible.anvil.all"), SoundSource.BLOCKS, 2.0F, 0.6F);
        level.playSound(null, pos, ModSounds.layer(SoundEvents.RESPAWN_ANCHOR_CHARGE), SoundSource.BLOCKS,
            1.6F, 0.8F);
        Notice.send(player, Notice.Kind.DONE, text("tune.all"));
        ProgressManager.grant(player, "crucible/anvils");
    }

    /** Every ringing anvil sharing this group, nearby. */
    private static List<CruciblePuzzleBlockEntity> kin(ServerLevel level, BlockPos pos, String gate) {
        List<CruciblePuzzleBlockEntity> kin = new ArrayList<>();
        // Shifting by 4 floors to chunk coordinates, also for negative values. For x = 10, (10 -
        // 24) >> 4 = -1 and (10 + 24) >> 4 = 2, so chunks -1 to 2 are scanned.
        for (int cx = (pos.getX() - ROOM) >> 4; cx <= (pos.getX() + ROOM) >> 4; cx++) {
            for (int cz = (pos.getZ() - ROOM) >> 4; cz <= (pos.getZ() + ROOM) >> 4; cz++) {
                LevelChunk chunk = level.getChunkSource().getChunkNow(cx, cz);
                // getChunkNow returns null for chunks not loaded. Anvils in those chunks count
                // neither toward nor against the group.
                if (chunk == null) continue;
                for (BlockEntity entry : chunk.getBlockEntities().values()) {
                    // The entity must still sit under a RingingAnvilBlock, lie strictly within
                    // ROOM blocks and be no more than 6 blocks above or below.
                    if (entry instanceof CruciblePuzzleBlockEntity anvil
                            && gate.equals(anvil.group())
                            && anvil.getBlockState().getBlock() instanceof RingingAnvilBlock
                            && anvil.getBlockPos().closerThan(pos, ROOM)
                            && Math.abs(anvil.getBlockPos().getY() - pos.getY()) <= 6) {
                        kin.add(anvil);
                    }
                }
            }
        }
        return kin;
    }

    /** The miss: the anvil bursts, hurting and pushing back everything close by. */
    private static void burst(ServerLevel level, BlockPos pos) {
        Vec3 at = Vec3.atCenterOf(pos);
        DungeonFx.emit(level, new BossParticle(BossParticle.Kind.RING, 0xFF5A1A, 3.0F),
            at.x, at.y + 0.4, at.z, 1, 0, 0, 0, 0);
        DungeonFx.emit(level, new BossParticle(BossParticle.Kind.SLAG, 0xFF7A2A, 1.4F),
            at.x, at.y + 0.6, at.z, 20, 0.6, 0.3, 0.6, 0.25);
        level.playSound(null, pos, ModSounds.of("act.crucible.anvil.burst"), SoundSource.BLOCKS, 1.6F, 0.4F);
        level.playSound(null, pos, ModSounds.layer(SoundEvents.FIRECHARGE_USE), SoundSource.BLOCKS, 1.4F, 0.7F);
        // Inflating the block's box by 3.5 on every side gives an 8-block cube centred on the
        // anvil.
        for (LivingEntity near : level.getEntitiesOfClass(LivingEntity.class, new AABB(pos).inflate(3.5))) {
            Vec3 away = near.position().subtract(at);
            // Clamping the horizontal distance to at least 0.5 keeps the push finite for an entity
            // standing straight above the centre.
            double dist = Math.max(0.5, away.horizontalDistance());
            near.hurtServer(level, level.damageSources().hotFloor(), 3.0F);
            // Pushes sideways at 0.7 along the horizontal direction away from the anvil, less when
            // the distance was clamped, and always 0.35 upward.
            near.push(away.x / dist * 0.7, 0.35, away.z / dist * 0.7);
            // Both flags ask for the changed velocity to be sent to clients. Players need
            // syncVelocity for the knockback to show on their side.
            near.needsSync = true;
            if (near instanceof ServerPlayer p) {
                p.syncVelocity = true;
                Climate.strike(p, 0.25F);
            }
        }
    }

    private static void tick(ServerLevel level, BlockPos pos, BlockState state, CruciblePuzzleBlockEntity anvil) {
        long now = level.getGameTime();
        // Turns the light off on the first tick after tunedUntil.
        if (state.getValue(LIT) && anvil.tunedUntil <= now) {
            level.setBlock(pos, state.setValue(LIT, false), Block.UPDATE_ALL);
            level.playSound(null, pos, ModSounds.layer(SoundEvents.FIRE_EXTINGUISH), SoundSource.BLOCKS, 0.6F, 1.2F);
        }
        if (anvil.start < 0) return;
        long since = now - anvil.start;
        // A pattern ends WINDOW ticks after beat BEATS + 1. With tempo 16 that is since > 16 × 7 +
        // 4 = 116, after which the anvil goes idle without a burst.
        if (since > anvil.tempo() * (BEATS + 1) + WINDOW) { // the pattern is over — it forgets
            anvil.start = -1;
            return;
        }
        // Rings on exact multiples of tempo from beat 1 to BEATS. With tempo 16 that is since =
        // 16, 32, …, 96. The wake tick itself (since 0) is skipped.
        if (since > 0 && since % anvil.tempo() == 0 && since / anvil.tempo() <= BEATS) {
            Vec3 ring = Vec3.atCenterOf(pos).add(0, 0.6, 0);
            level.playSound(null, pos, ModSounds.of("act.crucible.anvil.ring"), SoundSource.BLOCKS,
                0.7F, pitch(anvil));
            DungeonFx.emit(level, new BossParticle(BossParticle.Kind.RING, 0xFFB040, 1.3F),
                ring.x, ring.y, ring.z, 1, 0, 0, 0, 0);
            DungeonFx.emit(level, new BossParticle(BossParticle.Kind.SPARK, 0xFFB040, 1),
                ring.x, ring.y, ring.z, 5, 0.25, 0.15, 0.25, 0.08);
        }
    }

    /** Probes reveal the state, never the rhythm. */
    @Override
    public java.util.List<Component> probe(BlockState state) {
        // Reports only LIT, so a probe says whether the anvil is tuned but gives no tempo or beat
        // timing.
        return java.util.List.of(text(state.getValue(LIT) ? "probe.tuned" : "probe.silent"));
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        // Mirroring is turned into the rotation that the mirror applies to the current facing.
        return state.rotate(mirror.getRotation(state.getValue(FACING)));
    }
}
