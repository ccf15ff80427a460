package me.welbevik.unbound.mc.data;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/** Base for block entities that persist through {@link DataIn} / {@link DataOut}. */
public abstract class ModBlockEntity extends BlockEntity {

    protected ModBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    protected void saveData(DataOut out) {}

    protected void loadData(DataIn in) {}

    /** Side effects to run before the block entity is removed. */
    public void preRemoveSideEffects(BlockPos pos, BlockState state) {}

    /** Removes from the saved data whatever is carried as item components instead. */
    protected void removeComponentsFromData(DataOut out) {}

    /**
     * Final, so subclasses persist only through saveData and loadData.
     */
    @Override
    protected final void saveAdditional(CompoundTag tag, HolderLookup.Provider lookup) {
        // Vanilla writes first, so a saveData key with the same name overwrites it.
        super.saveAdditional(tag, lookup);
        saveData(DataOut.of(tag, lookup));
    }

    @Override
    protected final void loadAdditional(CompoundTag tag, HolderLookup.Provider lookup) {
        super.loadAdditional(tag, lookup);
        loadData(DataIn.of(tag, lookup));
    }

    @Override
    public final void removeComponentsFromTag(CompoundTag tag) {
        super.removeComponentsFromTag(tag);
        // Before the block entity has a level there is no registry access, so RegistryAccess.EMPTY
        // is passed and registry-backed codecs have nothing to resolve against.
        removeComponentsFromData(DataOut.of(tag, level == null ? RegistryAccess.EMPTY : level.registryAccess()));
    }
}
