/*
 * Resolves attribute names to built-in registry entries and exposes a few attribute modifier
 * accessors as static helpers.
 */
package me.welbevik.unbound.mc.entity;

import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;

import org.jspecify.annotations.Nullable;

public final class Attrs {
    private Attrs() {
    }

    /**
     * Keeps the parsed namespace and tries the path bare, then prefixed with "generic.", "player."
     * and "zombie.", and returns the first registered match or null; "max_health" is tried as
     * "max_health" before "generic.max_health".
     */
    public static @Nullable Holder<Attribute> byName(String name) {
        Identifier location = Identifier.parse(name);
        for (String prefix : new String[]{"", "generic.", "player.", "zombie."}) {
            Optional<Holder.Reference<Attribute>> holder = BuiltInRegistries.ATTRIBUTE.get(
                    location.withPath(prefix + location.getPath()));
            if (holder.isPresent()) return holder.get();
        }
        return null;
    }

    public static Identifier id(AttributeModifier modifier) {
        return modifier.id();
    }

    public static double amount(AttributeModifier modifier) {
        return modifier.amount();
    }

    /**
     * Plain equals, so a null other gives false.
     */
    public static boolean same(AttributeModifier modifier, @Nullable AttributeModifier other) {
        return modifier.equals(other);
    }
}
