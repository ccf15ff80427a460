package me.welbevik.unbound.block.dungeon;

import me.welbevik.unbound.registry.ModBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/**
 * A phase clock. The phase (idle, warn, fire) is decided by the world time plus the trap's own
 * offset, taken modulo its period, so a trap stays in step with its neighbours across restarts
 * and unloads.
 */
public class TrapBlockEntity extends BlockEntity {
    public static final int IDLE = 0;
    public static final int WARN = 1;
    public static final int FIRE = 2;

    private int period = 120;
    private int warn = 30;
    private int fire = 40;
    /**
     * Shifts this trap's clock against the world time. It defaults to 0 when absent.
     */
    private int offset;

    public TrapBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.TRAP.get(), pos, state);
    }

    /**
     * floorMod keeps the clock within 0 to period - 1 even for negative offsets.
     */
    private int clock(long gameTime) {
        long t = gameTime + this.offset;
        return (int) Math.floorMod(t, (long) Math.max(1, this.period));
    }

    /**
     * With the defaults (period 120, warn 30, fire 40), strike is 80. The clock is idle for 0 to
     * 49, warn for 50 to 79 and fire for 80 to 119.
     */
    public int phase(long gameTime) {
        int clock = clock(gameTime);
        int strike = this.period - this.fire;
        if (clock >= strike) {
            return FIRE;
        }
        if (clock >= strike - this.warn) {
            return WARN;
        }
        return IDLE;
    }

    /** How many ticks the current phase has been running, for animation curves. */
    public int age(long gameTime) {
        int clock = clock(gameTime);
        int strike = this.period - this.fire;
        if (clock >= strike) {
            return clock - strike;
        }
        if (clock >= strike - this.warn) {
            return clock - (strike - this.warn);
        }
        return clock;
    }

    public int warn() {
        return this.warn;
    }

    public int fire() {
        return this.fire;
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        output.putInt("period", this.period);
        output.putInt("warn", this.warn);
        output.putInt("fire", this.fire);
        output.putInt("offset", this.offset);
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        // Bad saved values are clamped. If warn plus fire won't fit, the period grows so idle
        // still gets 10 ticks. For example, warn 30 and fire 100 give a period of 140.
        this.period = Math.max(20, input.getIntOr("period", 120));
        this.warn = Math.max(0, input.getIntOr("warn", 30));
        this.fire = Math.max(1, input.getIntOr("fire", 40));
        this.offset = input.getIntOr("offset", 0);
        if (this.warn + this.fire > this.period) {
            this.period = this.warn + this.fire + 10;
        }
    }

    // The client gets the timings and offset so it can compute the same phase from the world time.
    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // Sends the same fields that saveAdditional writes.
        return this.saveCustomOnly(registries);
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }
}
