package me.welbevik.unbound.block.telescope;

import me.welbevik.unbound.registry.ModBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.jspecify.annotations.Nullable;

/**
 * Marks one of the parts an assembled multiblock occupies, and points at its core.
 *
 * <p>It stores the block that was there before, because that is what the part must become when
 * the core disassembles.
 */
public class TelescopePartBlockEntity extends BlockEntity {

    private @Nullable BlockPos core;
    /**
     * Stays air until attach; air leaves no drops and restores to nothing.
     */
    private BlockState original = Blocks.AIR.defaultBlockState();

    public TelescopePartBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.TELESCOPE_PART.get(), pos, state);
    }

    public void attach(BlockPos core, BlockState original) {
        this.core = core;
        this.original = original;
        setChanged();
    }

    public @Nullable BlockPos core() {
        return core;
    }

    public BlockState original() {
        return original;
    }

    /** Removing a part disassembles the rest of the core's structure. */
    @Override
    public void preRemoveSideEffects(BlockPos pos, BlockState state) {
        // Only acts while the core position still holds a TelescopeBlock. This part's own position
        // is passed so disassembly skips it.
        if (level != null && core != null
                && level.getBlockState(core).getBlock() instanceof TelescopeBlock tube) {
            tube.disassemble(level, core, pos);
        }
    }

    @Override
    protected void saveAdditional(ValueOutput out) {
        super.saveAdditional(out);
        // A null core is not written, and loading reads a missing entry back as null.
        out.storeNullable("core", BlockPos.CODEC, core);
        out.store("original", BlockState.CODEC, original);
    }

    @Override
    protected void loadAdditional(ValueInput in) {
        super.loadAdditional(in);
        core = in.read("core", BlockPos.CODEC).orElse(null);
        // A missing or unreadable original loads as air.
        original = in.read("original", BlockState.CODEC).orElse(Blocks.AIR.defaultBlockState());
    }
}
