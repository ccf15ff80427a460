// Stand-in for Minecraft's net.minecraft.network.syncher.SynchedEntityData: an entity's synced values, kept by accessor id.
package net.minecraft.network.syncher;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class SynchedEntityData {
    private static final Map<Class<?>, Integer> LAST_IDS = new HashMap<>();

    private final SyncedDataHolder owner;
    private final Object[] values;

    private SynchedEntityData(SyncedDataHolder owner, Object[] values) {
        this.owner = owner;
        this.values = values;
    }

    /**
     * Unlike Minecraft, which throws once an id would pass 254, this stub hands out ids with no
     * upper bound.
     */
    public static synchronized <T> EntityDataAccessor<T> defineId(Class<? extends SyncedDataHolder> type, EntityDataSerializer<T> serializer) {
        int id = lastId(type) + 1;
        LAST_IDS.put(type, id);
        return new EntityDataAccessor<>(id, serializer);
    }

    private static int lastId(Class<?> type) {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            Integer last = LAST_IDS.get(c);
            if (last != null) return last;
        }
        return -1;
    }

    @SuppressWarnings("unchecked")
    public <T> T get(EntityDataAccessor<T> accessor) {
        if (accessor.id() >= values.length || values[accessor.id()] == null) {
            throw new IllegalArgumentException("Data value id not defined: " + accessor.id());
        }
        return (T) values[accessor.id()];
    }

    public <T> void set(EntityDataAccessor<T> accessor, T value) {
        set(accessor, value, false);
    }

    /**
     * Unlike Minecraft, this stub marks nothing dirty on a change: it only stores the value and
     * tells the owner.
     */
    public <T> void set(EntityDataAccessor<T> accessor, T value, boolean force) {
        Object old = get(accessor);
        if (force || !Objects.equals(old, value)) {
            values[accessor.id()] = value;
            owner.onSyncedDataUpdated(accessor);
        }
    }

    public static class Builder {
        private final SyncedDataHolder owner;
        private final Map<Integer, Object> values = new HashMap<>();

        public Builder(SyncedDataHolder owner) {
            this.owner = owner;
        }

        public <T> Builder define(EntityDataAccessor<T> accessor, T value) {
            if (values.containsKey(accessor.id())) throw new IllegalArgumentException("Duplicate id value for " + accessor.id() + "!");
            values.put(accessor.id(), value);
            return this;
        }

        /**
         * Unlike Minecraft, which throws when an id of the owner's class was left undefined, this
         * stub leaves such gaps null, so get on them throws instead.
         */
        public SynchedEntityData build() {
            int size = values.keySet().stream().mapToInt(Integer::intValue).max().orElse(-1) + 1;
            Object[] array = new Object[size];
            values.forEach((id, value) -> array[id] = value);
            return new SynchedEntityData(owner, array);
        }
    }
}
