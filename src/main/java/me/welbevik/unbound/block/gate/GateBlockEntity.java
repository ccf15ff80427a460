package me.welbevik.unbound.block.gate;

import java.util.List;

import me.welbevik.unbound.addon.GateHooks;
import me.welbevik.unbound.creature.boss.BossParticle;
import me.welbevik.unbound.gear.GearTasks;
import me.welbevik.unbound.moment.Moments;
import me.welbevik.unbound.registry.ModBlockEntities;
import me.welbevik.unbound.registry.ModSounds;
import me.welbevik.unbound.rocket.World;
import me.welbevik.unbound.rocket.Worlds;
import me.welbevik.unbound.space.epilogue.Epilogue;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * The gate's core. It remembers whether it is awake, how far through the
 * opening it is, and whether the frame is still whole.
 *
 * <p>The frame is rechecked every second server-side. If the frame breaks
 * while the gate is awake, the gate sleeps.
 */
public class GateBlockEntity extends BlockEntity {

    /** How long the opening lasts, in ticks. */
    public static final int OPENING = 80;

    /** How often the frame is rechecked, in ticks. */
    private static final int CHECK = 20;

    /**
     * Whether the gate is awake. It is set by awaken, cleared by sleep, and restored from saved
     * data and the update tag.
     */
    private boolean active;

    /** Ticks since the opening began, advanced on both server and client. */
    private int opening;

    /** Last known state of the frame, re-verified every {@link #CHECK} ticks. */
    private boolean complete;

    /** Counts ticks to throttle the frame check. */
    private int ticks;

    /** Length of the awakening cinematic, in ticks. */
    private static final int CINEMA = 104;

    /** How long the ring takes to kindle around the whole frame, centre to corner. */
    private static final int KINDLE = 30;

    public GateBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.GATE.get(), pos, state);
    }

    public boolean active() {
        return active;
    }

    public boolean complete() {
        return complete;
    }

    /** The direction the core block faces, defaulting to north when the state has no facing. */
    public Direction facing() {
        return getBlockState().hasProperty(BlockStateProperties.HORIZONTAL_FACING)
                ? getBlockState().getValue(BlockStateProperties.HORIZONTAL_FACING) : Direction.NORTH;
    }

    /** How awake the gate is, from 0 (dormant) to 1 (fully open). */
    public float opening(float partial) {
        // For example, opening 40 with partial 0.5 gives 40.5 / 80, about 0.51. It clamps at 1
        // once opening reaches 80, and it is always 0 while dormant, whatever opening holds.
        return active ? Math.min(1.0f, (opening + partial) / OPENING) : 0.0f;
    }

    // --- Lifetime ----------------------------------------------------------

    /** Awaken the gate without a player. */
    public void awaken(ServerLevel level) {
        awaken(level, null);
    }

    /**
     * Awaken the gate, register it in the gate network and play its cinematic,
     * optionally on behalf of {@code lighter}.
     */
    public void awaken(ServerLevel level, @Nullable ServerPlayer lighter) {
        // Re-awakening an awake gate would register it again, replay the cinematic and restart the
        // opening, so it does nothing instead.
        if (active) return;
        active = true;
        opening = 0;
        // The frame is assumed whole here. The next frame check corrects this and puts the gate to
        // sleep if a block is missing.
        complete = true;
        kindle(level);
        GateNetwork.of(level.getServer()).register(new GateNetwork.Entry(level.dimension(), worldPosition, facing()));
        var world = Worlds.of(level.dimension());
        // A dimension unknown to Worlds plays the "gate/earth" moment.
        Moments.play(level, "gate/" + (world == null ? "earth" : world.id()),
                new Vec3(worldPosition.getX() + 0.5, worldPosition.getY(), worldPosition.getZ() + 0.5),
                GateRules.colour(world), facing().toYRot(), null, lighter, CINEMA);
        sync();
        GateHooks.awakened(level, worldPosition, lighter);
    }

    /**
     * Light the core at once, then the ring around it as a wave out from the
     * centre: each frame lights a little later the further it sits from the
     * centre, paced so the far corner lands within {@link #KINDLE}. A frame is
     * only lit while the gate is still awake and not removed.
     */
    private void kindle(ServerLevel level) {
        BlockState core = getBlockState();
        if (core.hasProperty(GateCoreBlock.LIT) && !core.getValue(GateCoreBlock.LIT))
            level.setBlock(worldPosition, core.setValue(GateCoreBlock.LIT, true), Block.UPDATE_ALL);

        BlockPos heart = worldPosition;
        int span = 0;
        List<BlockPos> frames = GateStructure.frames(heart, facing());
        // The span is the largest distance in the frame. It scales every delay so the furthest
        // frame fires at KINDLE.
        for (BlockPos pos : frames) span = Math.max(span, around(heart, pos));
        for (BlockPos pos : frames) {
            // For example, with a span of 16, a frame at distance 8 waits 30 * 8 / 16 = 15 ticks.
            // The division floors. Math.max keeps it from dividing by zero when the span is 0, for
            // example when there are no frames.
            int delay = KINDLE * around(heart, pos) / Math.max(1, span);
            GearTasks.later(level, delay, () -> {
                // This runs ticks later, so the gate may have slept or been broken in between.
                if (!active || isRemoved()) return;
                BlockState frame = level.getBlockState(pos);
                // The state is re-read when the task fires, because the block may have been
                // replaced since kindle was scheduled.
                if (frame.getBlock() instanceof GateFrameBlock && !frame.getValue(GateFrameBlock.LIT))
                    level.setBlock(pos, frame.setValue(GateFrameBlock.LIT, true), Block.UPDATE_ALL);
            });
        }
    }

    /** Distance from the centre, rising up the arms so the top corners ignite last. */
    private static int around(BlockPos heart, BlockPos pos) {
        int across = Math.abs(pos.getX() - heart.getX()) + Math.abs(pos.getZ() - heart.getZ());
        int rise = pos.getY() - heart.getY();
        int radius = 4;
        // With radius 4, a frame 4 across and 3 up gives 7. From 8 up, the value counts inward
        // along the top: 4 across gives 12, and 0 across gives 16.
        return rise >= 2 * radius ? 3 * radius + (radius - across) : across + rise;
    }

    /** Close the gate and remove it from the gate network. */
    public void sleep(ServerLevel level) {
        // The unlighting and the sound happen only on a real awake-to-asleep change. Unregister
        // and sync always run, so a dormant core being broken still leaves the network.
        if (active) {
            active = false;
            light(level, false);
            level.playSound(null, worldPosition, ModSounds.of("act.gate.sleep"), SoundSource.BLOCKS, 1.0f, 0.7f);
        }
        GateNetwork.of(level.getServer()).unregister(level.dimension(), worldPosition);
        sync();
    }

    /** Set every block of the gate lit or unlit at once — used for the abrupt case (sleep), not the kindling. */
    private void light(ServerLevel level, boolean lit) {
        for (BlockPos pos : GateStructure.frames(worldPosition, facing())) {
            BlockState state = level.getBlockState(pos);
            if (state.getBlock() instanceof GateFrameBlock && state.getValue(GateFrameBlock.LIT) != lit)
                level.setBlock(pos, state.setValue(GateFrameBlock.LIT, lit), Block.UPDATE_ALL);
        }
        BlockState core = getBlockState();
        if (core.hasProperty(GateCoreBlock.LIT) && core.getValue(GateCoreBlock.LIT) != lit)
            level.setBlock(worldPosition, core.setValue(GateCoreBlock.LIT, lit), Block.UPDATE_ALL);
    }

    private void sync() {
        // setChanged marks the entity for saving. sendBlockUpdated pushes getUpdateTag to watching
        // clients.
        setChanged();
        if (level != null) level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_ALL);
    }

    // --- Tick --------------------------------------------------------------

    /** Server half: advance the opening and keep re-proving the frame. */
    public static void serverTick(Level level, BlockPos pos, BlockState state, GateBlockEntity gate) {
        if (!(level instanceof ServerLevel server)) return;
        // The opening stops at OPENING, so opening(partial) reaches exactly 1.
        if (gate.active && gate.opening < OPENING) gate.opening++;

        // ticks is not saved, so the check cadence restarts from zero after a load.
        if (++gate.ticks % CHECK == 0) {
            // Keep the ring tuned to where it stands — the frame and the core alike.
            attune(server, pos, gate.facing());
            Epilogue.gate(server, pos);
            // Zero missing blocks is the only state that counts as whole.
            boolean still = GateStructure.missing(level, pos, gate.facing()) == 0;
            if (still != gate.complete) {
                gate.complete = still;
                gate.sync();
            }
            // A broken frame puts an awake gate to sleep.
            if (gate.active && !still) gate.sleep(server);
        }
    }

    /**
     * Writes the world the gate stands in into each frame block and the core
     * block, so their appearance tracks it. Runs on the same throttle as the
     * frame check.
     */
    private static void attune(ServerLevel level, BlockPos pos, Direction facing) {
        GateWorld world = GateWorld.of(level);
        for (BlockPos framePos : GateStructure.frames(pos, facing)) {
            BlockState state = level.getBlockState(framePos);
            // UPDATE_CLIENTS only resends the look, with no neighbour updates, since WORLD changes
            // appearance alone.
            if (state.getBlock() instanceof GateFrameBlock && state.getValue(GateFrameBlock.WORLD) != world)
                level.setBlock(framePos, state.setValue(GateFrameBlock.WORLD, world), Block.UPDATE_CLIENTS);
        }
        BlockState core = level.getBlockState(pos);
        if (core.hasProperty(GateCoreBlock.WORLD) && core.getValue(GateCoreBlock.WORLD) != world)
            level.setBlock(pos, core.setValue(GateCoreBlock.WORLD, world), Block.UPDATE_CLIENTS);
    }

    /**
     * Client half: advance the opening and drift coloured particles from the
     * open heart. Only while awake.
     */
    public static void clientTick(Level level, BlockPos pos, BlockState state, GateBlockEntity gate) {
        // The client advances its own copy of opening. Server values arrive through the update tag
        // on each sync.
        if (!gate.active) return;
        if (gate.opening < OPENING) gate.opening++;

        RandomSource random = level.getRandom();
        // Particles spawn on about two ticks in three.
        if (random.nextInt(3) == 0) return;

        Direction facing = gate.facing();
        Direction across = facing.getClockWise();
        BlockPos centre = GateStructure.centre(pos);
        // Spread is uniform within ±3.5 blocks of the centre, both along the face and vertically.
        double along = (random.nextDouble() - 0.5) * 7.0;
        double rise = (random.nextDouble() - 0.5) * 7.0;
        // This picks the front or back face. The velocity below uses the same sign, so particles
        // drift away from the plane.
        double depth = (random.nextBoolean() ? 1.0 : -1.0);

        double x = centre.getX() + 0.5 + across.getStepX() * along + facing.getStepX() * depth * random.nextDouble() * 0.3;
        double y = centre.getY() + 0.5 + rise;
        double z = centre.getZ() + 0.5 + across.getStepZ() * along + facing.getStepZ() * depth * random.nextDouble() * 0.3;

        // The mask drops the alpha byte and keeps only RGB.
        int colour = GateRules.colour(Worlds.of(level.dimension())) & 0x00FFFFFF;
        if (random.nextInt(3) == 0) colour = whiter(colour);

        double speed = 0.02 + random.nextDouble() * 0.025;
        level.addParticle(new BossParticle(BossParticle.Kind.GLEAM, colour, 1.4f + random.nextFloat() * 0.8f),
                x, y, z,
                facing.getStepX() * depth * speed, 0.004, facing.getStepZ() * depth * speed);
    }

    private static int whiter(int colour) {
        // Addition binds tighter than the shift, so each channel is averaged with 255. For
        // example, 0x40 gives (64 + 255) >> 1 = 159.
        int r = ((colour >> 16) & 0xFF) + 0xFF >> 1;
        int g = ((colour >> 8) & 0xFF) + 0xFF >> 1;
        int b = (colour & 0xFF) + 0xFF >> 1;
        return (r << 16) | (g << 8) | b;
    }

    @Override
    public void preRemoveSideEffects(BlockPos pos, BlockState state) {
        super.preRemoveSideEffects(pos, state);
        // Breaking the gate puts it to sleep. (A broken *frame* is caught by the check.)
        if (level instanceof ServerLevel server) sleep(server);
    }

    // --- Saving & sync -----------------------------------------------------

    @Override
    protected void saveAdditional(ValueOutput output) {
        // Only active and opening persist. complete and ticks start fresh on load.
        super.saveAdditional(output);
        output.putBoolean("active", active);
        output.putInt("opening", opening);
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        // Missing keys load as a dormant gate at opening 0. complete arrives only in the update
        // tag. Saved data lacks it, so it stays false until the first server frame check.
        active = input.getBooleanOr("active", false);
        opening = input.getIntOr("opening", 0);
        complete = input.getBooleanOr("complete", false);
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // Carry `complete` to the client as well.
        var tag = new CompoundTag();
        tag.putBoolean("active", active);
        tag.putInt("opening", opening);
        tag.putBoolean("complete", complete);
        return tag;
    }

    @Override
    public net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket getUpdatePacket() {
        // The packet is built from getUpdateTag.
        return net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket.create(this);
    }
}
