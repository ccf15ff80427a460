/*
 * Registers the radio structure's blocks, their block items, four described items and the
 * receiver's block entity, filling the public supplier fields as it goes. The package-level
 * methods must run in order. registerBlocks sets RECEIVER, and registerEntities reads RECEIVER to
 * build the entity type, so calling registerEntities first registers no entity at all. Every block
 * shares the see-through, non-conducting property set built by open.
 */
package me.welbevik.unbound.registry;

import java.util.function.Supplier;

import me.welbevik.unbound.block.radio.RadioFrameBlock;
import me.welbevik.unbound.block.radio.RadioPartBlock;
import me.welbevik.unbound.block.radio.RadioReceiverBlock;
import me.welbevik.unbound.block.radio.RadioReceiverBlockEntity;
import me.welbevik.unbound.item.DescribedItem;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;

public final class ModRadio {

    private ModRadio() {
    }

    /**
     * Each supplier stays null until its register method runs, so calling get() on one before
     * registration throws a NullPointerException.
     */
    public static Supplier<RadioReceiverBlock> RECEIVER;
    public static Supplier<RadioFrameBlock> DISH;
    public static Supplier<RadioFrameBlock> MAST;
    public static Supplier<RadioPartBlock> PART;
    public static Supplier<BlockEntityType<RadioReceiverBlockEntity>> RECEIVER_ENTITY;

    public static Supplier<Item> BLUEPRINT;
    public static Supplier<Item> PRINTOUT;
    public static Supplier<Item> NAVIGATOR;
    public static Supplier<Item> REFERENCE;

    /**
     * Makes a block let light and rendering through, never conduct redstone, never suffocate,
     * never block view and never allow mob spawns. It returns the same builder it was given, so
     * setId can still be chained after it.
     */
    private static BlockBehaviour.Properties open(BlockBehaviour.Properties properties) {
        return properties.noOcclusion().isRedstoneConductor((s, l, p) -> false)
                .isSuffocating((s, l, p) -> false).isViewBlocking((s, l, p, c) -> false)
                .isValidSpawn((s, l, p, type) -> false);
    }

    static void registerBlocks() {
        // The receiver's light depends on its state: with SIGNAL true it gives 10 whatever
        // ASSEMBLED is, otherwise 5 when assembled and 2 when not. Its blast resistance of 1200
        // against a hardness of 4 makes it far harder to blow up than to mine.
        RECEIVER = ModBlocks.BLOCKS.register("radio_receiver",
                id -> new RadioReceiverBlock(open(BlockBehaviour.Properties.of()
                        .mapColor(MapColor.COLOR_CYAN).strength(4.0F, 1200.0F)
                        .sound(SoundType.NETHERITE_BLOCK).requiresCorrectToolForDrops()
                        .pushReaction(PushReaction.IMMOVEABLE)
                        .lightLevel(state -> state.getValue(RadioReceiverBlock.SIGNAL) ? 10
                                : state.getValue(RadioReceiverBlock.ASSEMBLED) ? 5 : 2))
                        .setId(id)));
        ModItems.registerBlockItem("radio_receiver", RECEIVER, ModTab.FLIGHT, 2);

        // The dish and the mast share one block class and differ only in the boolean passed first,
        // false here and true for the mast.
        DISH = ModBlocks.BLOCKS.register("radio_dish",
                id -> new RadioFrameBlock(false, open(BlockBehaviour.Properties.of()
                        .mapColor(MapColor.QUARTZ).strength(3.0F, 6.0F).sound(SoundType.COPPER)
                        .requiresCorrectToolForDrops()).setId(id)));
        ModItems.registerBlockItem("radio_dish", DISH, ModTab.FLIGHT, 2);

        MAST = ModBlocks.BLOCKS.register("radio_mast",
                id -> new RadioFrameBlock(true, open(BlockBehaviour.Properties.of()
                        .mapColor(MapColor.COLOR_GRAY).strength(3.0F, 6.0F)
                        .sound(SoundType.NETHERITE_BLOCK).requiresCorrectToolForDrops()).setId(id)));
        ModItems.registerBlockItem("radio_mast", MAST, ModTab.FLIGHT, 2);

        // The part block gets no block item here, so this class gives it no inventory form or tab
        // entry.
        PART = ModBlocks.BLOCKS.register("radio_part",
                id -> new RadioPartBlock(open(BlockBehaviour.Properties.of()
                        .mapColor(MapColor.COLOR_GRAY).strength(3.0F, 6.0F)
                        .sound(SoundType.NETHERITE_BLOCK).requiresCorrectToolForDrops()
                        .pushReaction(PushReaction.IMMOVEABLE)).setId(id)));
    }

    /**
     * Each item stacks to 16 and goes into the flight tab with the same value 2 used for the radio
     * block items.
     */
    static void registerItems() {
        BLUEPRINT = ModItems.ITEMS.register("radio_blueprint", id ->
                new DescribedItem(new Item.Properties().setId(id).stacksTo(16).rarity(Rarity.RARE)));
        ModTab.FLIGHT.add(2, BLUEPRINT);

        PRINTOUT = ModItems.ITEMS.register("wow_printout", id ->
                new DescribedItem(new Item.Properties().setId(id).stacksTo(16).rarity(Rarity.EPIC)));
        ModTab.FLIGHT.add(2, PRINTOUT);

        NAVIGATOR = ModItems.ITEMS.register("pulsar_navigator", id ->
                new DescribedItem(new Item.Properties().setId(id).stacksTo(16).rarity(Rarity.EPIC)));
        ModTab.FLIGHT.add(2, NAVIGATOR);

        REFERENCE = ModItems.ITEMS.register("quasar_reference", id ->
                new DescribedItem(new Item.Properties().setId(id).stacksTo(16).rarity(Rarity.EPIC)));
        ModTab.FLIGHT.add(2, REFERENCE);
    }

    static void registerEntities() {
        // Without the receiver block there is nothing to bind the entity type to, so registration
        // is skipped and RECEIVER_ENTITY stays null.
        if (RECEIVER == null) return;
        RECEIVER_ENTITY = ModBlockEntities.BLOCK_ENTITIES.register("radio_receiver",
                id -> new BlockEntityType<>(RadioReceiverBlockEntity::new, java.util.Set.of(RECEIVER.get())));
    }
}
