/*
 * Keeps whether the forge is awake and when it woke, and saves both. awaken runs only the first
 * time: it lights the block, plays the wake moment and grants progress near the well. It also
 * schedules three spark beats and the well's opening 96 ticks later, then syncs to clients. While
 * awake, the server ticks grant the same progress to players who arrive later, and client ticks
 * draw embers. The client learns the awake flag only through the update tag.
 */
package me.welbevik.unbound.block.crucible;

import me.welbevik.unbound.block.dungeon.DungeonFx;
import me.welbevik.unbound.block.dungeon.Puzzles;
import me.welbevik.unbound.creature.boss.BossParticle;
import me.welbevik.unbound.gear.GearTasks;
import me.welbevik.unbound.moment.Moments;
import me.welbevik.unbound.progress.ProgressManager;
import me.welbevik.unbound.registry.ModCrucible;
import me.welbevik.unbound.registry.ModSounds;
import me.welbevik.unbound.space.depths.DepthsPlaces;

import net.minecraft.core.BlockPos;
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
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/** Holds whether the crucible forge has been woken, and runs the one-time wake sequence. */
public class CrucibleAnvilBlockEntity extends BlockEntity {

    /**
     * The shown code sets this true only in awaken and restores it on load; nothing here sets it
     * back to false.
     */
    private boolean awake;
    /**
     * Game time of waking; Long.MIN_VALUE means never woken. It is saved but not part of the
     * update tag.
     */
    private long woke = Long.MIN_VALUE;
    /**
     * Tick counter for the progress sweep; it is not saved, so counting restarts from zero after a
     * reload.
     */
    private int watch;

    /** Ticks after waking before the well opens. */
    public static final int FIRE = 96;
    // Length of the wake moment, in ticks.
    private static final int CINEMA = FIRE + 114;
    /**
     * Radius in blocks around the well; comparisons use its square, 14400, against squared
     * distances.
     */
    private static final double NEAR = 120.0;
    /**
     * Ticks between progress sweeps, two seconds at the normal 20 ticks per second.
     */
    private static final int WATCH = 40;

    public CrucibleAnvilBlockEntity(BlockPos pos, BlockState state) {
        super(ModCrucible.ANVIL_ENTITY.get(), pos, state);
    }

    public boolean awake() {
        return awake;
    }

    /**
     * Flooring x and z and adding 0.5 centres the point on the block column, so an x of 12.7 gives
     * 12.5; y is one block above the threshold.
     */
    public static Vec3 well() {
        return new Vec3(Math.floor(DepthsPlaces.THRESHOLD.x) + 0.5, DepthsPlaces.THRESHOLD.y + 1,
                Math.floor(DepthsPlaces.THRESHOLD.z) + 0.5);
    }

    /** Wakes the forge once: lights it, plays the wake and opens the well afterwards. */
    public void awaken(ServerLevel level, @Nullable ServerPlayer waker) {
        // This guard makes waking happen once; later calls return before any effect, sound or
        // scheduling.
        if (awake) return;
        awake = true;
        woke = level.getGameTime();
        BlockState block = getBlockState();
        // The hasProperty check tolerates another block at this position, and the block is only
        // set when not already lit.
        if (block.hasProperty(CrucibleAnvilBlock.LIT) && !block.getValue(CrucibleAnvilBlock.LIT)) {
            level.setBlock(worldPosition, block.setValue(CrucibleAnvilBlock.LIT, true), Block.UPDATE_ALL);
        }
        // Computed once and captured by the delayed well task below.
        Vec3 at = well();

        // The wake moment at the well, and progress for everyone nearby.
        Moments.play(level, "crucible/wake", at, 0xFFB040, 0.0f,
                null, waker, CINEMA);
        // Distance is measured to the well, not to the forge itself.
        for (ServerPlayer nearby : level.players()) {
            if (nearby.distanceToSqr(at) < NEAR * NEAR) {
                ProgressManager.grant(nearby, "crucible/awake");
            }
        }

        // Three beats of rising pitch, each with a burst of sparks over the forge.
        for (int beat = 0; beat < 3; beat++) {
            // Beats land at ticks 1, 15 and 29 after waking, with pitch 0.6, 0.72 and 0.84.
            int delay = beat * 14;
            float pitch = 0.6f + beat * 0.12f;
            GearTasks.later(level, delay + 1, () -> {
                level.playSound(null, worldPosition, ModSounds.of("act.crucible.wake.beat"),
                        SoundSource.BLOCKS, 2.0f, pitch);
                DungeonFx.emit(level, new BossParticle(BossParticle.Kind.SPARK, 0xFFB040, 1.6f),
                        worldPosition.getX() + 0.5, worldPosition.getY() + 1.1, worldPosition.getZ() + 0.5,
                        14, 0.4, 0.2, 0.4, 0.12);
            });
        }

        // Once the wake is over, open the well with a blast.
        GearTasks.later(level, FIRE, () -> {
            // Ninety-six ticks pass before this runs, so it rechecks that the entity still exists
            // and is awake; a removed forge never opens the well.
            if (isRemoved() || !awake) return;
            // The group name matches the one CruciblePuzzles gives the well hint for.
            Puzzles.open(level, worldPosition, "crucible_well");
            level.playSound(null, at.x, at.y, at.z, ModSounds.layer(SoundEvents.GENERIC_EXPLODE),
                    SoundSource.BLOCKS, 3.0f, 0.5f);
            level.playSound(null, at.x, at.y, at.z, ModSounds.layer(SoundEvents.RESPAWN_ANCHOR_CHARGE),
                    SoundSource.BLOCKS, 3.0f, 0.5f);
        });
        // Saves the change and pushes the new awake flag to clients so their ticks start drawing
        // embers.
        sync();
    }

    private void sync() {
        setChanged();
        // Passing the same old and new state just asks for the update packet to be sent; an entity
        // with no level yet is only marked changed.
        if (level != null) level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_ALL);
    }

    // While awake: the server periodically grants the progress to players near the well,
    // the client draws embers rising around it.
    void tick(Level level) {
        // An asleep forge does nothing on either side.
        if (!awake) {
            return;
        }
        if (level instanceof ServerLevel server) {
            // With the pre-increment and a limit of 40, a sweep runs on every fortieth awake tick.
            if (++watch >= WATCH) {
                watch = 0;
                Vec3 at = well();
                for (ServerPlayer nearby : server.players()) {
                    // Players who already have the progress are skipped, so each is granted at
                    // most once per sweep.
                    if (nearby.distanceToSqr(at) < NEAR * NEAR
                            && !ProgressManager.of(nearby).has("crucible/awake")) {
                        ProgressManager.grant(nearby, "crucible/awake");
                    }
                }
            }
            // The server never reaches the particle code below.
            return;
        }
        RandomSource random = level.getRandom();
        // Particles spawn on about one tick in three.
        if (random.nextInt(3) != 0) return;
        Vec3 at = well();
        // A random angle and radius up to 2.6 pick a point in a disc around the well, half a block
        // below it; the uniform radius crowds points toward the centre.
        double ang = random.nextDouble() * Math.PI * 2;
        double dist = random.nextDouble() * 2.6;
        // About one particle in four is a spark, the rest embers, sized 1.2 to 2.2 and rising at
        // 0.06 to 0.12 per tick.
        level.addParticle(new BossParticle(random.nextInt(4) == 0
                        ? BossParticle.Kind.SPARK : BossParticle.Kind.EMBER, 0xFFB040,
                        1.2f + random.nextFloat()),
                at.x + Math.cos(ang) * dist, at.y - 0.5, at.z + Math.sin(ang) * dist,
                0, 0.06 + random.nextDouble() * 0.06, 0);
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        output.putBoolean("awake", awake);
        output.putLong("woke", woke);
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        // Missing keys leave the forge asleep with no wake time.
        awake = input.getBooleanOr("awake", false);
        woke = input.getLongOr("woke", Long.MIN_VALUE);
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider provider) {
        // Only the awake flag is sent to clients; the wake time stays on the server.
        CompoundTag tag = new CompoundTag();
        tag.putBoolean("awake", awake);
        return tag;
    }

    @Override
    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        // The packet is built from getUpdateTag, so it carries only the awake flag.
        return ClientboundBlockEntityDataPacket.create(this);
    }
}
