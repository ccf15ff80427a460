package me.welbevik.unbound.mc.data;

import java.util.function.Consumer;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BaseSpawner;

/**
 * Whole-entity and whole-spawner NBT snapshots.
 */
public final class Snapshots {

    private Snapshots() {}

    /** The entity's full tag, without its type id. */
    public static CompoundTag save(Entity entity) {
        return entity.saveWithoutId(new CompoundTag());
    }

    /** The entity's tag as vanilla writes it for a passenger. */
    public static CompoundTag saveAsPassenger(Entity entity) {
        CompoundTag tag = new CompoundTag();
        // The boolean result is ignored; when vanilla writes nothing, the returned tag is empty.
        entity.saveAsPassenger(tag);
        return tag;
    }

    /** Loads a full tag into the entity. */
    public static void load(Entity entity, CompoundTag tag) {
        entity.load(tag);
    }

    /** An edit of an entity's raw tag, in place and at the caller's risk. */
    public static void edit(Entity entity, Consumer<CompoundTag> edit) {
        // A full save and reload: the entity is reloaded from the whole tag, not just the edited
        // keys.
        CompoundTag tag = save(entity);
        edit.accept(tag);
        load(entity, tag);
    }

    /** The spawner's full tag. */
    public static CompoundTag save(BaseSpawner spawner, HolderLookup.Provider lookup) {
        return spawner.save(new CompoundTag());
    }
}
