package me.welbevik.unbound.block.loom;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import me.welbevik.unbound.block.dungeon.DungeonFx;
import me.welbevik.unbound.block.dungeon.Puzzles;
import me.welbevik.unbound.creature.boss.BossBeam;
import me.welbevik.unbound.creature.boss.BossCreature;
import me.welbevik.unbound.creature.boss.BossParticle;
import me.welbevik.unbound.notice.Notice;
import me.welbevik.unbound.progress.ProgressManager;
import me.welbevik.unbound.registry.ModLoom;
import me.welbevik.unbound.registry.ModSounds;
import me.welbevik.unbound.util.Since;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * The state behind a {@link SeamBlock}: which segments of its {@link SeamShape}
 * have been traced, and what happens once all of them are.
 *
 * <p>Strokes are judged on the server against the seam's shape. Progress is
 * saved, so a half-traced seam survives a reload.</p>
 */
public class SeamBlockEntity extends BlockEntity {
    // Actions accepted by trace.
    public static final int TAKE = 0;
    /**
     * SLIP takes back the newest traced segment.
     */
    public static final int SEGMENT = 1;
    public static final int SLIP = 2;

    /** Minimum ticks between accepted segments per player, and between take sounds. */
    private static final int PACE = 3;

    /** Ticks between two strikes of a live rift. */
    private static final int PULSE = 70;

    /** How far a rift strike reaches. */
    private static final double DARK_REACH = 18;
    /** Damage a rift strike deals. */
    private static final float DARK_DAMAGE = 3;
    /** Puzzle group opened once every seam in it is solved. */
    private String group = "";
    /** The constellation figure the shape is built from, if any. */
    private String figure = "";
    /** Traced segments, one bit each. */
    private int mask;
    /** The segment a slip can take back: only the newest, only by whoever traced it. */
    private int last = -1;
    /**
     * Neither last nor lastBy is saved, so after a reload there is nothing to slip until a new
     * segment is traced.
     */
    private @Nullable UUID lastBy;
    /** Set once solved, so solving runs only once. */
    private boolean solved;

    /** The creature behind a rift or sky seam, and the game time a rift expires at. */
    private @Nullable UUID owner;
    /**
     * Saved only alongside an owner; without one it loads as 0, and tickRift removes the block
     * once game time passes it.
     */
    private long expires;
    /** Ticks since the rift last struck. */
    private int pulse;

    /** Stroke pacing: the last accepted segment, per player, in game time. */
    private final Map<UUID, Long> paced = new HashMap<>();
    /** Take pacing: the game time of the last take sound. */
    private long tookAt = Long.MIN_VALUE;

    public SeamBlockEntity(BlockPos pos, BlockState state) {
        super(ModLoom.SEAM_ENTITY.get(), pos, state);
    }

    /** The seam's mode from the blockstate, TEAR if it has none. */
    public SeamBlock.Mode mode() {
        BlockState state = getBlockState();
        return state.hasProperty(SeamBlock.MODE) ? state.getValue(SeamBlock.MODE) : SeamBlock.Mode.TEAR;
    }

    public Direction facing() {
        BlockState state = getBlockState();
        return state.hasProperty(SeamBlock.FACING) ? state.getValue(SeamBlock.FACING) : Direction.NORTH;
    }

    /** The shape for this seam, derived from its position, facing, mode and figure. */
    public SeamShape shape() {
        return SeamShape.of(worldPosition, facing(), mode(), figure);
    }

    public int mask() {
        return mask;
    }

    public boolean solved() {
        // Either the field or the SOLVED blockstate counts, so a seam whose block says solved
        // refuses strokes even if the field is false.
        return solved || getBlockState().hasProperty(SeamBlock.SOLVED) && getBlockState().getValue(SeamBlock.SOLVED);
    }

    public String group() {
        return group;
    }

    /** Binds this seam to the creature behind it and sets when a rift expires. */
    public void spun(UUID owner, long expires) {
        this.owner = owner;
        this.expires = expires;
        // Only saved, not synced: owner and expires are not in the update tag.
        setChanged();
    }

    /** {@link #spun} with the figure the shape is built from. */
    public void spun(UUID owner, long expires, String figure) {
        this.figure = figure;
        spun(owner, expires);
        sync(); // the update tag, so the client gets the figure too
    }

    public @Nullable UUID owner() {
        return owner;
    }

    /**
     * One stroke, judged against the seam's shape.
     *
     * <p>A segment is accepted only when the player's view ray passes near
     * enough to one of its endpoints; a miss simply does nothing.</p>
     */
    public void trace(ServerLevel level, ServerPlayer player, int action, int index) {
        // 64 is a squared distance, so strokes count only within 8 blocks of the seam's centre.
        if (solved() || player.isSpectator() || player.distanceToSqr(Vec3.atCenterOf(worldPosition)) > 64) {
            return;
        }
        SeamShape shape = shape();
        long game = level.getGameTime();
        switch (action) {
            case TAKE -> {
                // Taking the handle only plays a sound, paced.
                if (!Since.passed(game, tookAt, PACE)) {
                    return;
                }
                tookAt = game;
                level.playSound(null, worldPosition, ModSounds.of("act.loom.seam.take"),
                        SoundSource.BLOCKS, 0.6F, mode() == SeamBlock.Mode.TEAR ? 0.7F : 1.1F);
            }
            case SEGMENT -> {
                // The mask is an int, so it holds segment indices 0 to 31. The shift binds before
                // the &.
                if (index < 0 || index >= shape.segments() || (mask & 1 << index) != 0) {
                    return; // no such segment, or one already traced
                }
                Long paced = this.paced.get(player.getUUID());
                // Example: a segment accepted at tick 100 blocks this player's next one until tick
                // 103.
                if (paced != null && game - paced < PACE) {
                    return;
                }
                // A null aim means the view gives no usable point on the shape, and the stroke is
                // dropped.
                float[] ray = shape.aim(player.getEyePosition(), player.getViewVector(1));
                if (ray == null) {
                    return;
                }
                // Either endpoint passing near enough counts for the segment.
                float gap = Math.min(shape.distanceTo(index, ray[0], ray[1]),
                        shape.distanceTo(index + 1, ray[0], ray[1]));
                // Example: if the tolerance came out as 0.5, an endpoint within 0.5 * 2.2 + 0.4 =
                // 1.5 would count.
                if (gap > SeamShape.tolerance(ray[2]) * 2.2F + 0.4F) {
                    return; // off the segment
                }
                // Pacing starts only on an accepted segment; misses never delay the next stroke.
                this.paced.put(player.getUUID(), game);
                mask |= 1 << index;
                last = index;
                lastBy = player.getUUID();
                // Segment i runs from point i to point i + 1.
                Vec3 mid = shape.point(index).add(shape.point(index + 1)).scale(0.5);
                boolean tearing = mode() == SeamBlock.Mode.TEAR;
                DungeonFx.emit(level, new BossParticle(
                        tearing ? BossParticle.Kind.STRAND : BossParticle.Kind.SPARK,
                        tearing ? 0xB070FF : mode() == SeamBlock.Mode.STARS ? 0xFFE6A8 : 0x8CFFD8, 1.2F),
                        mid.x, mid.y, mid.z, 5, 0.25, 0.25, 0.25, 0.05);
                int done = Integer.bitCount(mask);
                level.playSound(null, worldPosition,
                        tearing ? ModSounds.of("act.loom.seam.rip")
                                : ModSounds.of("act.loom.seam.stitch"),
                        SoundSource.BLOCKS, 1, 0.6F + 0.12F * done);
                // Solved once every bit of full() is set; bits outside it don't matter.
                if ((mask & shape.full()) == shape.full()) {
                    solve(level, player);
                } else {
                    // solve syncs on its own, so a sync happens here only when the seam is still
                    // open.
                    sync(); // the client redraws the traced segments
                }
            }
            case SLIP -> {
                // Only the newest segment, and only by the player who traced it.
                if (last < 0 || !player.getUUID().equals(lastBy) || (mask & 1 << last) == 0) {
                    return;
                }
                mask &= ~(1 << last);
                Vec3 mid = shape.point(last).add(shape.point(last + 1)).scale(0.5);
                DungeonFx.emit(level, new BossParticle(BossParticle.Kind.FUME, 0x1A0E2E, 0.9F),
                        mid.x, mid.y, mid.z, 3, 0.2, 0.2, 0.2, 0.01);
                level.playSound(null, worldPosition, ModSounds.of("act.loom.seam.slip"),
                        SoundSource.BLOCKS, 0.8F, 0.5F);
                // Clearing last means one slip undoes one segment; a second slip does nothing
                // until another segment is traced.
                last = -1;
                sync();
                if (mode() == SeamBlock.Mode.STARS || mode() == SeamBlock.Mode.SKY) {
                    Notice.send(player, Notice.Kind.DENY,
                            Component.translatable("loom.unbound.seam.slip.stars"));
                }
            }
            default -> {
            }
        }
    }

    /** Completes the seam and applies its mode's effect; runs only once. */
    void solve(ServerLevel level, @Nullable ServerPlayer player) {
        // Checks the field, not solved(), since this is what the field guards.
        if (solved) {
            return;
        }
        solved = true;
        // Set before the effects so the sync at the end sends the whole figure.
        mask = shape().full(); // the form is whole: draw it whole
        Vec3 core = Vec3.atCenterOf(worldPosition);
        SeamBlock.Mode mode = mode();
        switch (mode) {
            case TEAR -> {
                // Clears the warp cloth around the seam, then the seam itself.
                open(level, WarpClothBlock.class, 2);
                DungeonFx.emit(level, new BossParticle(BossParticle.Kind.RING, 0xB070FF, 3.2F),
                        core.x, core.y, core.z, 1, 0, 0, 0, 0);
                DungeonFx.emit(level, new BossParticle(BossParticle.Kind.STRAND, 0x8CFFD8, 1.6F),
                        core.x, core.y, core.z, 24, 1, 1.3, 1, 0.08);
                level.playSound(null, worldPosition, ModSounds.of("act.loom.seam.torn"),
                        SoundSource.BLOCKS, 0.7F, 1.4F);
                level.playSound(null, worldPosition, ModSounds.layer(SoundEvents.WOOL_BREAK),
                        SoundSource.BLOCKS, 1.4F, 0.5F);
                // Flag 3 updates neighbours and sends the change to clients. Removing the block
                // drops this entity, but its fields stay readable for the rest of solve.
                level.setBlock(worldPosition, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            }
            case SEW -> {
                // Clears the void leaks around the seam; the seam stays, marked solved.
                open(level, VoidLeakBlock.class, 3);
                DungeonFx.emit(level, new BossParticle(BossParticle.Kind.RING, 0x8CFFD8, 2.6F),
                        core.x, core.y, core.z, 1, 0, 0, 0, 0);
                DungeonFx.emit(level, new BossParticle(BossParticle.Kind.SPARK, 0x8CFFD8, 1.3F),
                        core.x, core.y, core.z, 18, 0.6, 1.2, 0.6, 0.06);
                level.playSound(null, worldPosition, ModSounds.of("act.loom.seam.sewn"),
                        SoundSource.BLOCKS, 1.2F, 1.4F);
                level.playSound(null, worldPosition, ModSounds.layer(SoundEvents.AMETHYST_BLOCK_RESONATE),
                        SoundSource.BLOCKS, 1.6F, 0.8F);
                // Sets the SOLVED property, so solved() stays true from the blockstate as well.
                level.setBlock(worldPosition, getBlockState().setValue(SeamBlock.SOLVED, true), Block.UPDATE_ALL);
            }
            case STARS -> {
                DungeonFx.emit(level, new BossParticle(BossParticle.Kind.RING, 0xFFE6A8, 3.2F),
                        core.x, core.y, core.z, 1, 0, 0, 0, 0);
                DungeonFx.emit(level, new BossParticle(BossParticle.Kind.GLEAM, 0xFFE6A8, 1.3F),
                        core.x, core.y, core.z, 28, 1.6, 1.2, 0.4, 0.05);
                level.playSound(null, worldPosition, ModSounds.of("act.loom.seam"),
                        SoundSource.BLOCKS, 1.6F, 1.2F);
                level.playSound(null, worldPosition, ModSounds.layer(SoundEvents.BELL_RESONATE),
                        SoundSource.BLOCKS, 1, 1.6F);
                level.setBlock(worldPosition, getBlockState().setValue(SeamBlock.SOLVED, true), Block.UPDATE_ALL);
            }
            case RIFT -> {
                // Tell the owning creature its rift was sewn shut.
                if (owner != null && level.getEntity(owner) instanceof LivingEntity creature && creature.isAlive()) {
                    LoomRifts.sewn(level, creature, worldPosition, player);
                }
                DungeonFx.emit(level, new BossParticle(BossParticle.Kind.RING, 0x8CFFD8, 2.4F),
                        core.x, core.y, core.z, 1, 0, 0, 0, 0);
                level.playSound(null, worldPosition, ModSounds.of("act.loom.rift.closed"),
                        SoundSource.BLOCKS, 1.6F, 0.7F);
                level.setBlock(worldPosition, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            }
            default -> {
            }
        }
        // A sky seam frees its owning creature and ends here.
        if (mode == SeamBlock.Mode.SKY) {
            level.setBlock(worldPosition, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            if (owner != null && level.getEntity(owner) instanceof BossCreature leader && leader.isAlive()) {
                leader.skyFreed(level, worldPosition, player);
            }
            return;
        } else if (!group.isEmpty() && !pending(level)) {
            Puzzles.open(level, worldPosition, group);
        }
        // Only TEAR and SEW grant progress, and only when a player solved them.
        if (player != null && (mode == SeamBlock.Mode.TEAR || mode == SeamBlock.Mode.SEW)) {
            ProgressManager.grant(player, "loom/seam/" + mode.getSerializedName());
        }
        sync();
    }

    /** Whether another unsolved seam of the same group lies within 24 blocks
     *  in a loaded chunk. */
    private boolean pending(ServerLevel level) {
        // Example: at x = 100, blocks 76 to 124 span chunk columns 4 to 7. The shift floors, so -1
        // >> 4 is -1.
        int reach = 24;
        for (int cx = (worldPosition.getX() - reach) >> 4; cx <= (worldPosition.getX() + reach) >> 4; cx++) {
            for (int cz = (worldPosition.getZ() - reach) >> 4; cz <= (worldPosition.getZ() + reach) >> 4; cz++) {
                // getChunkNow does not load chunks; unloaded ones come back null and are skipped.
                LevelChunk chunk = level.getChunkSource().getChunkNow(cx, cz);
                if (chunk == null) {
                    continue;
                }
                for (BlockEntity blockEntity : chunk.getBlockEntities().values()) {
                    if (blockEntity != this && blockEntity instanceof SeamBlockEntity other
                            && group.equals(other.group) && !other.solved()
                            && other.worldPosition.distSqr(worldPosition) <= reach * reach) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /** The figure's title, or empty when the shape has no figure. */
    public Component figureName() {
        // The name comes from the shape, not straight from the figure field.
        String name = shape().figure();
        return name.isEmpty() ? Component.empty()
                : Component.translatable("guide.unbound.node.constellation." + name + ".title");
    }

    /** Removes every block of the given kind in the slab around the seam:
     *  reach blocks to each side and up/down, one block front and back. */
    private void open(ServerLevel level, Class<?> kind, int reach) {
        Direction facing = facing();
        Direction side = facing.getClockWise();
        BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
        // reach 2 covers 5 × 5 × 3 = 75 positions; reach 3 covers 7 × 7 × 3 = 147.
        for (int s = -reach; s <= reach; s++) {
            for (int up = -reach; up <= reach; up++) {
                for (int d = -1; d <= 1; d++) {
                    at.set(worldPosition.getX() + side.getStepX() * s + facing.getStepX() * d,
                            worldPosition.getY() + up,
                            worldPosition.getZ() + side.getStepZ() * s + facing.getStepZ() * d);
                    // isInstance also matches subclasses of the given block class.
                    if (kind.isInstance(level.getBlockState(at).getBlock())) {
                        level.setBlock(at, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
                        DungeonFx.emit(level, new BossParticle(BossParticle.Kind.STRAND,
                                        0xB070FF, 1), at.getX() + 0.5, at.getY() + 0.5, at.getZ() + 0.5,
                                2, 0.3, 0.3, 0.3, 0.03);
                    }
                }
            }
        }
    }

    /**
     * A rift's server tick.
     *
     * <p>The rift vanishes once expired, or once its owner is gone or dead.
     * Otherwise, unless it is a sky seam or its owner keeps rifts quiet, it
     * charges and every {@link #PULSE} ticks strikes the nearest visible
     * survival player in range with a {@link BossBeam}.</p>
     */
    void tickRift(ServerLevel level) {
        if (solved) {
            return;
        }
        Entity actor = owner == null ? null : level.getEntity(owner);
        boolean alive = actor != null && actor.isAlive();
        // Strictly later, so the rift still stands on the expiry tick itself. An owner that is not
        // loaded counts as gone; a rift without an owner lasts until it expires.
        if (level.getGameTime() > expires || owner != null && !alive) {
            Vec3 core = Vec3.atCenterOf(worldPosition);
            DungeonFx.emit(level, new BossParticle(BossParticle.Kind.FUME, 0x1A0E2E, 1),
                    core.x, core.y, core.z, 6, 0.4, 0.8, 0.4, 0.02);
            level.setBlock(worldPosition, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            return;
        }
        // Quiet rifts don't advance pulse, so charging resumes where it stopped.
        if (mode() == SeamBlock.Mode.SKY || actor instanceof BossCreature quiet && quiet.quietRifts()) {
            return;
        }
        // pulse is not saved, so charging restarts from 0 after a reload. With PULSE 70, the
        // warning comes at 58 and the strike at 70.
        if (++pulse < PULSE) {
            // Warning shortly before the strike.
            if (pulse == PULSE - 12) {
                Vec3 at = Vec3.atCenterOf(worldPosition);
                DungeonFx.emit(level, new BossParticle(BossParticle.Kind.MOTE, 0xB070FF, 1.2F),
                        at.x, at.y, at.z, 10, 1.4, 1.4, 1.4, -0.06);
                level.playSound(null, worldPosition, ModSounds.of("act.loom.rift.charge"),
                        SoundSource.HOSTILE, 0.8F, 1.6F);
            }
            return;
        }
        pulse = 0;
        Vec3 at = Vec3.atCenterOf(worldPosition);
        // The nearest survival player in range with a clear line from the rift.
        ServerPlayer stray = null;
        // Starting at 18² = 324 limits candidates to players strictly closer than 18 blocks.
        double best = DARK_REACH * DARK_REACH;
        for (ServerPlayer candidate : level.players()) {
            double d = candidate.distanceToSqr(at);
            // The distance test comes first, so the ray is cast only for players closer than the
            // best so far.
            if (d < best && !candidate.isSpectator() && !candidate.isCreative()
                    && level.clip(new ClipContext(at, candidate.getEyePosition(),
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, candidate))
                    .getType() == HitResult.Type.MISS) {
                best = d;
                stray = candidate;
            }
        }
        if (stray == null) {
            return;
        }
        BossBeam.strike(level, at, stray.position().add(0, 0.4, 0),
                "gaze", 0xB070FF, 1.4F, 14, 0);
        // Damage is credited to the owner when it is loaded and living, otherwise plain magic.
        stray.hurtServer(level,
                owner != null && level.getEntity(owner) instanceof LivingEntity leader
                        ? level.damageSources().indirectMagic(leader, leader)
                        : level.damageSources().magic(),
                DARK_DAMAGE);
        // 50 ticks of Darkness, not ambient, no particles, icon shown.
        stray.addEffect(new MobEffectInstance(MobEffects.DARKNESS, 50, 0, false, false, true));
        level.playSound(null, worldPosition, ModSounds.of("act.loom.rift.strike"),
                SoundSource.HOSTILE, 0.6F, 1.8F);
    }

    /** Marks the entity changed and sends the update to clients; pacing stays server-only. */
    private void sync() {
        setChanged();
        if (level != null) {
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 3);
        }
    }

    public int done() {
        return Integer.bitCount(mask);
    }

    /** Traced segments over all segments, from 0 to 1. */
    public float progress() {
        int needed = shape().segments();
        // No segments gives 0 instead of a division by zero. Example: 3 of 4 traced is 0.75.
        return needed == 0 ? 0 : Mth.clamp(done() / (float) needed, 0, 1);
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        output.putString("group", group);
        output.putString("figure", figure);
        output.putInt("mask", mask);
        output.putBoolean("solved", solved);
        // owner and expires are written together and only when there is an owner.
        if (owner != null) {
            output.putString("owner", owner.toString());
            output.putLong("expires", expires);
        }
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        group = input.getStringOr("group", "");
        figure = input.getStringOr("figure", "");
        mask = input.getIntOr("mask", 0);
        solved = input.getBooleanOr("solved", false);
        String who = input.getStringOr("owner", "");
        // A missing or empty owner loads as null.
        owner = who.isEmpty() ? null : UUID.fromString(who);
        expires = input.getLongOr("expires", 0L);
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider lookup) {
        // Owner, expires, last and pacing stay off the client; a client loading this tag sees no
        // owner.
        CompoundTag tag = new CompoundTag();
        tag.putInt("mask", mask);
        tag.putBoolean("solved", solved);
        tag.putString("group", group);
        tag.putString("figure", figure);
        return tag;
    }

    @Override
    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        // The packet carries getUpdateTag.
        return ClientboundBlockEntityDataPacket.create(this);
    }
}
