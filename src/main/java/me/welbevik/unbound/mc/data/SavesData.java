package me.welbevik.unbound.mc.data;

/**
 * Opt-in host for persisted data on an entity, written and read through {@link DataOut} and
 * {@link DataIn}.
 */
public interface SavesData {

    /** Persists this entity. */
    default void saveData(DataOut out) {}

    /** The counterpart of {@link #saveData}. */
    default void loadData(DataIn in) {}
}
