package me.welbevik.unbound.block.radio;

import me.welbevik.unbound.radio.RadioSky;
import me.welbevik.unbound.registry.ModRadio;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/**
 * Block entity of the receiver core: where the dish is aimed and its slew, the listening flag,
 * the signal buffer, and the assembly and pulse stamps. See {@link RadioSky}.
 */
public class RadioReceiverBlockEntity extends BlockEntity {

    // — pointing —
    private float aimL, aimB;
    /**
     * Origin of the current slew and the game time it started. Both are needed by pointing and
     * settledAt.
     */
    private float fromL, fromB;
    private long aimedAt;

    // — reception —
    /** Whether the receiver is currently listening. */
    private boolean active;
    /** Game time at which the stack was assembled. */
    private long assembledAt;
    /** Signal buffer. */
    private long buffer;
    /** Listening counter. */
    private long listened;
    /** Game time and colour of the last pulse, synced to the client. */
    private long pulseAt;
    /**
     * White until a pulse sets another colour. It is also the fallback when loading.
     */
    private int pulseColor = 0xFFFFFF;

    /** Client-side display state of the dish. */
    public float shownAltitude = 90f;
    public float shownAzimuth = 0f;
    public long shownAt = Long.MIN_VALUE;

    public RadioReceiverBlockEntity(BlockPos pos, BlockState state) {
        super(ModRadio.RECEIVER_ENTITY.get(), pos, state);
    }

    public float aimL() { return aimL; }
    public float aimB() { return aimB; }
    /** Where the dish was when it started turning. */
    public float fromL() { return fromL; }
    public float fromB() { return fromB; }
    public long aimedAt() { return aimedAt; }

    public boolean active() { return active; }
    public long assembledAt() { return assembledAt; }
    public long buffer() { return buffer; }
    public long listened() { return listened; }
    public void listened(long listened) { this.listened = listened; }
    public void buffer(long buffer) { this.buffer = buffer; }
    public long pulseAt() { return pulseAt; }
    public int pulseColor() { return pulseColor; }

    /** Sets the pulse colour and start time and syncs them to the client. */
    public void pulse(int color, long pulseAt) {
        this.pulseColor = color;
        this.pulseAt = pulseAt;
        sync();
    }

    /** Records when the stack was assembled. */
    public void assembled(long now) {
        this.assembledAt = now;
        sync();
    }

    /**
     * Where the dish points at game time {@code now}: the longitude travels the short way round,
     * once, and lands exactly on the aim when {@link #settledAt} passes (because the distance was
     * measured the same way). Past the end it holds; before the start it holds at the origin;
     * a nudge mid-slew restarts from wherever the dish already was. The latitude crosses straight.
     */
    public float[] pointing(long now) {
        double reach = RadioSky.separation(fromL, fromB, aimL, aimB);
        // The dish moves one unit of separation per tick. With a reach of 45, t is 1/3 after 15
        // ticks. A reach below 1e-3 counts as already arrived, avoiding a near-zero divisor.
        double t = reach < 1.0e-3 ? 1.0 : Math.min(1.0, Math.max(0.0, (now - aimedAt) * 1.0 / reach));
        // The longitude delta is wrapped before scaling, so the turn takes the short way round.
        double dl = RadioSky.wrap(aimL - fromL) * t;
        return new float[] {
                (float) RadioSky.wrap(fromL + dl),
                (float) (fromB + (aimB - fromB) * t)
        };
    }

    /** When the dish arrives at its aim. */
    public long settledAt() {
        // Rounded up so settledAt is never before t reaches 1. A separation of 12.3 settles 13
        // ticks after aimedAt.
        return aimedAt + (long) Math.ceil(RadioSky.separation(fromL, fromB, aimL, aimB) / 1.0);
    }

    /** Points at a node, continuing from wherever the slew had carried the dish at game time {@code now}. */
    public void aim(float longitude, float latitude, long now) {
        // Read before the fields change. Otherwise a mid-slew nudge would jump back to the old
        // origin.
        float[] from = pointing(now);
        this.fromL = from[0];
        this.fromB = from[1];
        this.aimL = (float) RadioSky.wrap(longitude);
        // Latitude is clamped to -90..90, while longitude wraps.
        this.aimB = Math.max(-90, Math.min(90, latitude));
        this.aimedAt = now;
        sync();
    }

    public void active(boolean active) {
        // Syncs only on a real change, so repeated calls send no block updates.
        if (this.active != active) {
            this.active = active;
            sync();
        }
    }

    private void sync() {
        setChanged();
        if (level != null) {
            // The state is unchanged. This exists to push the block entity packet to clients.
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_ALL);
        }
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        output.putFloat("aim_l", aimL);
        output.putFloat("aim_b", aimB);
        output.putFloat("from_l", fromL);
        output.putFloat("from_b", fromB);
        output.putLong("aimed_at", aimedAt);
        output.putLong("assembled_at", assembledAt);
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        // Missing keys load as zero, false or white.
        aimL = input.getFloatOr("aim_l", 0f);
        aimB = input.getFloatOr("aim_b", 0f);
        fromL = input.getFloatOr("from_l", 0f);
        fromB = input.getFloatOr("from_b", 0f);
        aimedAt = input.getLongOr("aimed_at", 0L);
        assembledAt = input.getLongOr("assembled_at", 0L);
        active = input.getBooleanOr("active", false);
        pulseAt = input.getLongOr("pulse_at", 0L);
        pulseColor = input.getIntOr("pulse_color", 0xFFFFFF);
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // Built fresh rather than from the save data, and includes active and the pulse. Buffer
        // and listened are not sent.
        CompoundTag tag = new CompoundTag();
        tag.putFloat("aim_l", aimL);
        tag.putFloat("aim_b", aimB);
        tag.putFloat("from_l", fromL);
        tag.putFloat("from_b", fromB);
        tag.putLong("aimed_at", aimedAt);
        tag.putLong("assembled_at", assembledAt);
        tag.putBoolean("active", active);
        tag.putLong("pulse_at", pulseAt);
        tag.putInt("pulse_color", pulseColor);
        return tag;
    }

    @Override
    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    /** Disassembles the stack when an assembled core is removed on the server. */
    @Override
    public void preRemoveSideEffects(BlockPos pos, BlockState state) {
        // Client removals and unassembled cores fold nothing.
        if (level != null && !level.isClientSide()
                && state.getBlock() instanceof RadioReceiverBlock core
                && state.getValue(RadioReceiverBlock.ASSEMBLED)) {
            // A null reason leaves the core's state alone, since the core itself is going away.
            core.disassemble(level, pos, null);
        }
        super.preRemoveSideEffects(pos, state);
    }
}
