/*
 * Registers the shipyard blocks and the block entity types for the console and its parts.
 * `registerBlocks` adds the slip and crane with ordinary block items in the flight tab. It also
 * adds the console with its own `ShipyardItem`, and part blocks that get no item.
 * `registerEntities` builds factories that read `CONSOLE` and `PART`. Those stay null until
 * `registerBlocks` has run, so that method must be called first.
 */
package me.welbevik.unbound.registry;

import java.util.Set;
import java.util.function.Supplier;

import me.welbevik.unbound.space.yard.ShipyardBlock;
import me.welbevik.unbound.space.yard.ShipyardBlockEntity;
import me.welbevik.unbound.space.yard.ShipyardItem;
import me.welbevik.unbound.space.yard.ShipyardPartBlock;
import me.welbevik.unbound.space.yard.ShipyardPartBlockEntity;

import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;

/**
 * The shipyard: slip and crane blocks, the console with its item and block entity, and the part blocks with
 * theirs.
 */
public final class ModYard {
    public static Supplier<Block> SLIP;
    public static Supplier<Block> CRANE;
    /**
     * Typed as `ShipyardBlock` rather than `Block`, so callers reach its `ASSEMBLED` property and
     * the item factory gets the concrete block.
     */
    public static Supplier<ShipyardBlock> CONSOLE;
    public static Supplier<ShipyardPartBlock> PART;
    public static Supplier<BlockEntityType<ShipyardBlockEntity>> CONSOLE_ENTITY;
    public static Supplier<BlockEntityType<ShipyardPartBlockEntity>> PART_ENTITY;

    private ModYard() {
    }

    static void registerBlocks() {
        // Hardness 3 and blast resistance 8. Drops only with the correct tool.
        SLIP = ModBlocks.BLOCKS.register("shipyard_slip", key -> new Block(BlockBehaviour.Properties.of()
                .mapColor(MapColor.COLOR_GRAY).strength(3.0F, 8.0F).sound(SoundType.NETHERITE_BLOCK)
                .requiresCorrectToolForDrops().setId(key)));
        ModItems.registerBlockItem("shipyard_slip", SLIP, ModTab.FLIGHT, 3);
        // `noOcclusion` keeps faces next to the crane from being culled against it.
        CRANE = ModBlocks.BLOCKS.register("shipyard_crane", key -> new Block(BlockBehaviour.Properties.of()
                .mapColor(MapColor.COLOR_YELLOW).strength(3.0F, 8.0F).sound(SoundType.COPPER)
                .requiresCorrectToolForDrops().noOcclusion().setId(key)));
        ModItems.registerBlockItem("shipyard_crane", CRANE, ModTab.FLIGHT, 3);
        // The console cannot be pushed and glows brighter once assembled.
        CONSOLE = ModBlocks.BLOCKS.register("shipyard_console", key -> new ShipyardBlock(
                BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_BLUE).strength(3.0F, 8.0F)
                        .sound(SoundType.NETHERITE_BLOCK).requiresCorrectToolForDrops().noOcclusion()
                        .pushReaction(PushReaction.IMMOVEABLE)
                        .lightLevel(state -> state.getValue(ShipyardBlock.ASSEMBLED) ? 10 : 4).setId(key)));
        // Registered by hand instead of through `registerBlockItem` so it can be a `ShipyardItem`.
        // It reads `CONSOLE` for its block, and `useBlockDescriptionPrefix` takes its name from
        // the block's translation.
        ModTab.FLIGHT.add(3, ModItems.ITEMS.register("shipyard_console", key -> new ShipyardItem(CONSOLE.get(),
                new Item.Properties().setId(key).useBlockDescriptionPrefix())));
        // Parts never allow spawns, suffocate or block the view, drop nothing and have no item.
        PART = ModBlocks.BLOCKS.register("shipyard_part", key -> new ShipyardPartBlock(
                BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_GRAY).strength(3.0F, 8.0F)
                        .sound(SoundType.NETHERITE_BLOCK).requiresCorrectToolForDrops().noOcclusion()
                        .pushReaction(PushReaction.IMMOVEABLE).isValidSpawn((state, world, pos, type) -> false)
                        .isSuffocating((state, world, pos) -> false)
                        .isViewBlocking((state, world, pos, v) -> false)
                        .noLootTable().setId(key)));
    }

    static void registerEntities() {
        // The console block entity type is valid only on the console block and is created through
        // the `ShipyardBlockEntity` constructor.
        CONSOLE_ENTITY = ModBlockEntities.BLOCK_ENTITIES.register("shipyard",
                key -> new BlockEntityType<>(ShipyardBlockEntity::new, Set.of(CONSOLE.get())));
        // The part block entity type is valid only on part blocks, which have no item of their
        // own.
        PART_ENTITY = ModBlockEntities.BLOCK_ENTITIES.register("shipyard_part",
                key -> new BlockEntityType<>(ShipyardPartBlockEntity::new, Set.of(PART.get())));
    }
}
