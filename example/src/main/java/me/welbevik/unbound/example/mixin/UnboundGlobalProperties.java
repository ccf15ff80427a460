/*
 * Keeps Mixin's global properties in one concurrent map. Keys are records over their name, so two
 * keys resolved from the same name are equal and reach the same value.
 */
package me.welbevik.unbound.example.mixin;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.spongepowered.asm.service.IGlobalPropertyService;
import org.spongepowered.asm.service.IPropertyKey;

/// Mixin's global properties, kept in a map.
public final class UnboundGlobalProperties implements IGlobalPropertyService {
    private record Key(String name) implements IPropertyKey {}
    private final Map<IPropertyKey, Object> values = new ConcurrentHashMap<>();

    /**
     * A new key on each call is fine: record equality by name makes it match any earlier key of
     * that name.
     */
    @Override public IPropertyKey resolveKey(String name) { return new Key(name); }
    @SuppressWarnings("unchecked") @Override public <T> T getProperty(IPropertyKey key) { return (T) values.get(key); }
    /**
     * ConcurrentHashMap rejects a null value with a NullPointerException.
     */
    @Override public void setProperty(IPropertyKey key, Object value) { values.put(key, value); }
    @SuppressWarnings("unchecked") @Override public <T> T getProperty(IPropertyKey key, T fallback) { return (T) values.getOrDefault(key, fallback); }
    /**
     * Any stored value is turned into text through toString; an absent key gives the fallback.
     */
    @Override public String getPropertyString(IPropertyKey key, String fallback) { Object v = values.get(key); return v != null ? v.toString() : fallback; }
}
