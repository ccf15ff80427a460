// Stand-in for NeoForge's net.neoforged.neoforge.capabilities.ItemCapability: a capability of item stacks; keeps a provider per item.
package net.neoforged.neoforge.capabilities;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public final class ItemCapability<T, C> {
    private final Identifier name;
    private final Map<Item, ICapabilityProvider<ItemStack, C, T>> providers = new LinkedHashMap<>();

    private ItemCapability(Identifier name) {
        this.name = name;
    }

    public static <T, C> ItemCapability<T, C> create(Identifier name) {
        return new ItemCapability<>(name);
    }

    void register(Item item, ICapabilityProvider<ItemStack, C, T> provider) {
        // A second provider for the same item replaces the first; NeoForge keeps both and asks
        // them in order.
        providers.put(item, provider);
    }

    @Override
    public String toString() {
        return "ItemCapability[" + name + "]";
    }
}
