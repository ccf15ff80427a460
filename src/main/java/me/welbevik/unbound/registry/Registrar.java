package me.welbevik.unbound.registry;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;

import me.welbevik.unbound.ModCommon;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;

/**
 * Holds entries for one registry and hands them out as {@link Supplier}s; the values are created
 * when {@link #registerAll} is driven from the loader's registry event.
 */
public final class Registrar<T> {
    private final ResourceKey<? extends Registry<T>> registry;
    private final List<Entry<T, ?>> entries = new ArrayList<>();
    /**
     * Kept apart from entries so that registerAll can create these only after every normal entry
     * exists.
     */
    private final List<Entry<T, ?>> late = new ArrayList<>();

    public Registrar(ResourceKey<? extends Registry<T>> registry) {
        this.registry = registry;
    }

    public ResourceKey<? extends Registry<T>> registryKey() {
        return this.registry;
    }

    /**
     * There is no check for a repeated path. A duplicate gets its own entry, and get(path) only
     * ever returns the first one.
     */
    public <V extends T> Supplier<V> register(final String path, final Function<ResourceKey<T>, V> factory) {
        var entry = new Entry<>(ResourceKey.create(this.registry, ModCommon.id(path)), factory);
        this.entries.add(entry);
        return entry;
    }

    /**
     * Same as {@link #register}, but created after everything else in the registry, so its
     * factory may read entries registered the normal way.
     */
    public <V extends T> Supplier<V> registerLate(final String path, final Function<ResourceKey<T>, V> factory) {
        var entry = new Entry<>(ResourceKey.create(this.registry, ModCommon.id(path)), factory);
        this.late.add(entry);
        return entry;
    }

    /**
     * Normal entries go first so that late factories can call get() on them. Each value is stored
     * before the consumer sees it, and running this twice calls every factory again.
     */
    public void registerAll(final BiConsumer<ResourceKey<T>, T> consumer) {
        for (var entry : this.entries) {
            consumer.accept(entry.key, entry.create());
        }

        for (var entry : this.late) {
            consumer.accept(entry.key, entry.create());
        }
    }

    /** By path, within this mod's own entries. */
    public T get(final String path) {
        // This matches on the path alone, ignoring the namespace, and checks normal entries before
        // late ones. A match before registerAll throws IllegalStateException; no match throws
        // IllegalArgumentException.
        for (var entry : this.entries) {
            if (entry.key.identifier().getPath().equals(path)) {
                return entry.get();
            }
        }

        for (var entry : this.late) {
            if (entry.key.identifier().getPath().equals(path)) {
                return entry.get();
            }
        }

        throw new IllegalArgumentException("no " + path + " in " + this.registry.identifier());
    }

    /** Every entry, in registration order, late ones last. */
    public List<Supplier<? extends T>> entries() {
        // This builds a fresh list on each call, and its suppliers throw until registerAll has
        // run.
        var all = new ArrayList<Supplier<? extends T>>(this.entries.size() + this.late.size());
        for (var entry : this.entries) {
            all.add(entry);
        }
        for (var entry : this.late) {
            all.add(entry);
        }
        return all;
    }

    /** Filled in once the registry event has created it. */
    private static final class Entry<T, V extends T> implements Supplier<V> {
        private final ResourceKey<T> key;
        private final Function<ResourceKey<T>, V> factory;
        private V value;

        private Entry(final ResourceKey<T> key, final Function<ResourceKey<T>, V> factory) {
            this.key = key;
            this.factory = factory;
        }

        /**
         * This overwrites any earlier value. A factory that returns null leaves the entry reading
         * as unregistered.
         */
        private V create() {
            this.value = this.factory.apply(this.key);
            return this.value;
        }

        @Override
        public V get() {
            if (this.value == null) {
                throw new IllegalStateException(this.key + " is not registered yet");
            }

            return this.value;
        }
    }
}
