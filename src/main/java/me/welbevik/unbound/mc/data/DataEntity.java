package me.welbevik.unbound.mc.data;

import me.welbevik.unbound.mc.entity.ModEntity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/**
 * Convenience base for {@link ModEntity} subclasses that persist data. Implement {@link SavesData}
 * and work with {@link DataIn} / {@link DataOut}.
 */
public abstract class DataEntity extends ModEntity implements SavesData {

    protected DataEntity(EntityType<?> type, Level level) {
        super(type, level);
    }

    // Persistence goes through SavesData, so the vanilla save hooks are sealed and do nothing.
    @Override
    protected final void addAdditionalSaveData(CompoundTag tag) {}

    /**
     * Sealed too: EntitySaves.load calls loadData on any SavesData entity, so extra reads belong
     * in loadData rather than here.
     */
    @Override
    protected final void readAdditionalSaveData(CompoundTag tag) {}
}
