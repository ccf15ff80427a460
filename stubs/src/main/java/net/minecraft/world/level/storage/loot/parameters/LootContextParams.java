// Stand-in for Minecraft's net.minecraft.world.level.storage.loot.parameters.LootContextParams: the vanilla loot parameters.
package net.minecraft.world.level.storage.loot.parameters;

import net.minecraft.resources.Identifier;
import net.minecraft.util.Unit;
import net.minecraft.world.Container;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Holds only seven of Minecraft's loot parameters; others, such as the explosion radius, are
 * absent.
 */
public final class LootContextParams {
    public static final LootContextParam<Entity> THIS_ENTITY = create("this_entity");
    public static final LootContextParam<Vec3> ORIGIN = create("origin");
    public static final LootContextParam<BlockState> BLOCK_STATE = create("block_state");
    public static final LootContextParam<BlockEntity> BLOCK_ENTITY = create("block_entity");
    public static final LootContextParam<ItemStack> TOOL = create("tool");
    public static final LootContextParam<Container> CONTAINER = create("container");
    public static final LootContextParam<Unit> ADDITIONAL_COST_COMPONENT_ALLOWED = create("additional_cost_component_allowed");

    private static <T> LootContextParam<T> create(String name) {
        return new LootContextParam<>(Identifier.withDefaultNamespace(name));
    }
}
