/*
 * Drives a one-shot block clearing: awaken lights the block, plays the wake moment and grants
 * loom/awake to players within 128 blocks, then each server tick advances age toward 150. Ages 0
 * to 83 are the wind-up read by kindled; from 84 through 149 unravel removes scanned darn blocks
 * top layer first, a share per tick, so the corridor is gone by age 148. Only awake and age are
 * saved and sent to clients, and scan rebuilds the darn list after any load. The client side only
 * spawns rising motes.
 */
package me.welbevik.unbound.block.loom;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import me.welbevik.unbound.block.dungeon.DungeonFx;
import me.welbevik.unbound.creature.boss.BossParticle;
import me.welbevik.unbound.moment.Moments;
import me.welbevik.unbound.progress.ProgressManager;
import me.welbevik.unbound.registry.ModLoom;
import me.welbevik.unbound.registry.ModSounds;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * The Heddle: once awakened it winds up, then removes the darn blocks
 * around it, top layer first, over a fixed number of ticks.
 *
 * <p>Awakening happens only once; an awake Heddle ignores further
 * awakening.</p>
 */
public class LoomHeddleBlockEntity extends BlockEntity {

    /** Gauge over {@link #kindled(float)} — the wind-up before the pull. */
    public static final int FIRE = 84;

    /** Ticks over which the corridor comes down once it starts. */
    public static final int UNRAVEL = 64;

    private static final int CINEMA = 200;

    /** Scan extent around the Heddle: horizontal radius, then depth below and height above. */
    private static final int SPAN = 30;
    /**
     * With SPAN these make the scan box 61 positions wide on each horizontal axis and 45 tall (26
     * below, the Heddle's own layer, 18 above), about 167,000 positions checked in one scan.
     */
    private static final int BELOW = 26;
    private static final int ABOVE = 18;

    /**
     * Compared against squared player distance, so players within 128 blocks count.
     */
    private static final double NEAR = 128.0;
    /**
     * Ticks between the server sweeps that grant loom/awake to nearby players who lack it.
     */
    private static final int WATCH = 40;

    private boolean awake;
    /**
     * Ticks since awakening, capped at FIRE + UNRAVEL + 2 = 150 by tick; it is saved, so a reload
     * resumes the same phase.
     */
    private int age;
    /**
     * Counter for the WATCH sweep; it is not saved, so it restarts at zero after a load.
     */
    private int watch;

    /** Measured darn, highest first. Not saved: after a reload it is
     * simply re-measured. */
    private final List<BlockPos> darn = new ArrayList<>();
    /**
     * False after construction, load and awaken, which forces a fresh scan the next time unravel
     * or the late-load branch runs.
     */
    private boolean scanned;
    /** Darn count at the last measure; the pull's quota scales from it. */
    private int total;

    public LoomHeddleBlockEntity(BlockPos pos, BlockState state) {
        super(ModLoom.HEDDLE_ENTITY.get(), pos, state);
    }

    public boolean awake() {
        return awake;
    }

    /** 0..1 charge over the wind-up. */
    public float kindled(float partialTick) {
        // Example: age 42 with partial tick 0.5 gives 42.5 / 84 ≈ 0.51. The charge reaches 1 at
        // age 84 and stays there, and it reads 0 while asleep.
        return awake ? Math.clamp((age + partialTick) / (float) FIRE, 0.0F, 1.0F) : 0.0F;
    }

    public Direction facing() {
        BlockState state = getBlockState();
        // Falls back to NORTH when the current state lacks the property.
        return state.hasProperty(LoomHeddleBlock.FACING) ? state.getValue(LoomHeddleBlock.FACING) : Direction.NORTH;
    }

    // ----- Sparking ------------------------------------------------------

    public void awaken(ServerLevel level, @Nullable ServerPlayer sparker) {
        // The early return makes awakening one-time. Resetting scanned means darn is measured when
        // the pull starts at age 84, not at waking.
        if (awake) return;
        awake = true;
        age = 0;
        scanned = false;
        level.setBlock(worldPosition, getBlockState().setValue(LoomHeddleBlock.LIT, true), Block.UPDATE_ALL);

        Vec3 at = Vec3.atBottomCenterOf(worldPosition.above());
        Moments.play(level, "loom/wake", at, 9240536, facing().toYRot(), null, sparker, CINEMA);
        // Grants to everyone near at the moment of waking; the WATCH sweep in tick picks up
        // players who arrive later.
        for (ServerPlayer player : level.players()) {
            if (player.distanceToSqr(at) < NEAR * NEAR) {
                ProgressManager.grant(player, "loom/awake");
            }
        }
        level.playSound(null, worldPosition, ModSounds.layer(SoundEvents.BEACON_ACTIVATE),
                SoundSource.BLOCKS, 2.0F, 0.6F);
        // Pushes the new awake and age to clients, so kindled and the motes start there too.
        sync();
    }

    // ----- The pull --------------------------------------------------------

    /** Collects every loaded darn block in the scan box around the Heddle. */
    private void scan(ServerLevel level) {
        scanned = true;
        darn.clear();
        BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
        for (int dy = -BELOW; dy <= ABOVE; dy++) {
            for (int dx = -SPAN; dx <= SPAN; dx++) {
                for (int dz = -SPAN; dz <= SPAN; dz++) {
                    at.set(worldPosition.getX() + dx, worldPosition.getY() + dy, worldPosition.getZ() + dz);
                    // Positions in unloaded chunks are skipped, so darn there is not collected and
                    // stays standing.
                    if (!level.isLoaded(at)) continue;
                    if (level.getBlockState(at).getBlock() instanceof LoomDarnBlock) darn.add(at.immutable());
                }
            }
        }
        // total is taken before sorting and is the base for every later quota, even as darn
        // shrinks. The hash key below is floorMod(31x + 17z, 7), a bucket from 0 to 6 that stays
        // nonnegative for negative coordinates; for example x = -1, z = 0 gives 4. Blocks with
        // equal Y and bucket keep scan order, since List.sort is stable.
        total = darn.size();
        // Top-down, with a position hash scattering the order within each layer.
        darn.sort(Comparator.<BlockPos>comparingInt(p -> -p.getY())
                .thenComparingInt(p -> Math.floorMod(p.getX() * 31 + p.getZ() * 17, 7)));
    }

    private void unravel(ServerLevel level) {
        if (!scanned) scan(level);
        // Nothing happens when no darn was found, and this also ends every later call once the
        // list is drained.
        if (darn.isEmpty()) return;

        // Linear progress through the unravel window; the rest is left standing.
        float eased = Math.clamp((age - FIRE) / (float) UNRAVEL, 0.0F, 1.0F);
        // Example with total 100: age 84 gives remaining 100, so nothing comes down on the first
        // pull tick; age 116 gives 50; age 148 gives 0 and the list is emptied.
        int remaining = Math.round(total * (1.0F - eased));

        RandomSource random = level.getRandom();
        // Takes from the top of the sorted list until only the quota is left, so each tick removes
        // just enough blocks to catch up with the linear curve.
        while (darn.size() > remaining) {
            BlockPos at = darn.removeFirst();
            // An entry whose block is no longer darn is dropped without effects but still counts
            // toward the quota.
            if (!(level.getBlockState(at).getBlock() instanceof LoomDarnBlock)) continue;

            level.setBlock(at, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            DungeonFx.emit(level, new BossParticle(BossParticle.Kind.STRAND, 9240536, 1.4F),
                    at.getX() + 0.5, at.getY() + 0.5, at.getZ() + 0.5, 2, 0.3, 0.3, 0.3, 0.04);
            // About one removed block in three adds sparks and one in four plays the unravel
            // sound, which keeps effects sparse when many blocks drop in one tick.
            if (random.nextInt(3) == 0) {
                DungeonFx.emit(level, new BossParticle(BossParticle.Kind.SPARK,
                                random.nextBoolean() ? 9240536 : 11563263, 1.2F),
                        at.getX() + 0.5, at.getY() + 0.5, at.getZ() + 0.5, 3, 0.2, 0.2, 0.2, 0.08);
            }
            if (random.nextInt(4) == 0) {
                level.playSound(null, at, ModSounds.of("act.loom.unravel"),
                        SoundSource.BLOCKS, 0.9F, 0.6F + random.nextFloat() * 0.3F);
            }
        }
    }

    void tick(Level level) {
        if (!awake) return;
        // age stops at 150, one past the pull window, so the window test below fails for good once
        // the pull is over.
        if (age < FIRE + UNRAVEL + 2) age++;

        if (level instanceof ServerLevel server) {
            // The window is ages 84 to 149. age is bumped before this test, so the first tick
            // after awaken already sees age 1.
            if (age >= FIRE && age <= FIRE + UNRAVEL + 1) {
                if (age == FIRE) {
                    server.playSound(null, worldPosition, ModSounds.layer(SoundEvents.WARDEN_SONIC_BOOM),
                            SoundSource.BLOCKS, 2.5F, 0.5F);
                }
                unravel(server);
            } else if (!scanned && age > FIRE + UNRAVEL + 1) {
                // Loaded after the pull's window: measure what is left and
                // take all of it down, so the way is never left half-open.
                scan(server);
                // Setting age to 148 makes eased 1 and the quota 0, so unravel removes every entry
                // scan just found; age is then put back to 150.
                age = FIRE + UNRAVEL;
                unravel(server);
                age = FIRE + UNRAVEL + 2;
            }

            // Runs every 40 server ticks. Distance here is measured from the block's bottom
            // center, not from the wake point above it.
            if (++watch >= WATCH) {
                watch = 0;
                // Grant loom/awake to nearby players who do not have it yet.
                for (ServerPlayer player : server.players()) {
                    double d = player.distanceToSqr(worldPosition.getX() + 0.5,
                            worldPosition.getY(), worldPosition.getZ() + 0.5);
                    if (d < NEAR * NEAR && !ProgressManager.of(player).has("loom/awake")) {
                        ProgressManager.grant(player, "loom/awake");
                    }
                }
            }
            // Returning here means the mote code below only runs on the client.
            return;
        }

        // Client: motes rising above the Heddle.
        RandomSource random = level.getRandom();
        // About one tick in three spawns a mote over the middle 0.6 of the top face, drifting
        // upward at 0.03 to 0.06 per tick.
        if (random.nextInt(3) == 0) {
            double x = worldPosition.getX() + 0.2 + random.nextDouble() * 0.6;
            double z = worldPosition.getZ() + 0.2 + random.nextDouble() * 0.6;
            double y = worldPosition.getY() + 1.1;
            level.addParticle(new BossParticle(BossParticle.Kind.MOTE,
                            random.nextInt(3) == 0 ? 11563263 : 9240536,
                            1.0F + random.nextFloat()),
                    x, y, z, 0.0, 0.03 + random.nextDouble() * 0.03, 0.0);
        }
    }

    private void sync() {
        setChanged();
        // Flag 3 is the same as Block.UPDATE_ALL; with getUpdatePacket this sends awake and age to
        // watching clients.
        if (level != null) level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 3);
    }

    // ----- Synching ---------------------------------------------------------

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        // Only awake and age are written; darn, scanned, total and watch are rebuilt or restarted
        // after loading.
        output.putBoolean("awake", awake);
        output.putInt("age", age);
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        // Missing keys fall back to asleep and age 0.
        awake = input.getBooleanOr("awake", false);
        age = input.getIntOr("age", 0);
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // Carries the same two values as the save, so a client that starts watching mid-pull sees
        // the right kindled charge.
        CompoundTag tag = new CompoundTag();
        tag.putBoolean("awake", awake);
        tag.putInt("age", age);
        return tag;
    }

    @Override
    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        // create(this) builds the packet from getUpdateTag.
        return ClientboundBlockEntityDataPacket.create(this);
    }
}
