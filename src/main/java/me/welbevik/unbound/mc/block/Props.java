package me.welbevik.unbound.mc.block;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;

// Block and item property factories that take a registry key. The key is not
// applied here; the properties are returned unchanged.
public final class Props {
    private Props() {
    }

    public static BlockBehaviour.Properties block(ResourceKey<Block> key) {
        return id(BlockBehaviour.Properties.of(), key);
    }

    public static Item.Properties item(ResourceKey<Item> key) {
        return id(new Item.Properties(), key);
    }

    /**
     * Identical to item(key); nothing block-specific is set.
     */
    public static Item.Properties blockItem(ResourceKey<Item> key) {
        return item(key);
    }

    /**
     * Identical to item(key); nothing name-specific is set.
     */
    public static Item.Properties namedItem(ResourceKey<Item> key) {
        return item(key);
    }

    /**
     * The key is ignored and the same object comes back, so callers can keep chaining on it.
     */
    public static BlockBehaviour.Properties id(BlockBehaviour.Properties properties, ResourceKey<Block> key) {
        return properties;
    }

    public static Item.Properties id(Item.Properties properties, ResourceKey<Item> key) {
        return properties;
    }
}
