// Stand-in for Minecraft's net.minecraft.world.level.block.DispenserBlock: a dispenser and its behaviours per item.
package net.minecraft.world.level.block;

import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.world.item.Item;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.state.BlockBehaviour;

/** The behaviours are kept untyped: the host's dispenser behaviour type has no stand-in yet. */
public class DispenserBlock extends Block {
    public static final Map<Item, Object> DISPENSER_REGISTRY = new IdentityHashMap<>();

    public DispenserBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    public static void registerBehavior(ItemLike item, Object behavior) {
        DISPENSER_REGISTRY.put(item.asItem(), behavior);
    }
}
