/*
 * Stores, for one part block, the console position it belongs to and the block state it replaced,
 * and saves both. When the part is removed, it asks the console at that position to disassemble,
 * passing its own position along.
 */
package me.welbevik.unbound.space.yard;

import me.welbevik.unbound.registry.ModYard;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.jspecify.annotations.Nullable;

/**
 * The record of one piece of the console that is not the console: which console, and what was standing there before.
 */
public class ShipyardPartBlockEntity extends BlockEntity {

    /**
     * Null until attach runs; a part without a console does nothing on removal and passes on use.
     */
    private @Nullable BlockPos core;
    /**
     * Defaults to air, so an unattached part drops nothing.
     */
    private BlockState original = Blocks.AIR.defaultBlockState();

    public ShipyardPartBlockEntity(BlockPos pos, BlockState state) {
        super(ModYard.PART_ENTITY.get(), pos, state);
    }

    public void attach(BlockPos core, BlockState original) {
        this.core = core;
        this.original = original;
        // Marks the entity dirty so both values get saved.
        setChanged();
    }

    public @Nullable BlockPos core() {
        return core;
    }

    public BlockState original() {
        return original;
    }

    @Override
    public void preRemoveSideEffects(BlockPos pos, BlockState state) {
        if (level == null || core == null) {
            return;
        }


        // Disassembly happens only while a console still stands at the recorded position.
        if (level.getBlockState(core).getBlock() instanceof ShipyardBlock block) {
            block.disassemble(level, core, pos);
        }
    }


    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        output.storeNullable("core", BlockPos.CODEC, core);
        output.store("original", BlockState.CODEC, original);
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        // Missing keys fall back to no console and air, the same values a fresh part has.
        core = input.read("core", BlockPos.CODEC).orElse(null);
        original = input.read("original", BlockState.CODEC).orElse(Blocks.AIR.defaultBlockState());
    }
}
