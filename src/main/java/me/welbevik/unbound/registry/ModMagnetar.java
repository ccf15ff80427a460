/*
 * Registers the magnetar's crust, shell and ore blocks and the scale item through static field
 * initializers, so they register as soon as the class is initialized. Calling registerBlocks
 * triggers that initialization first, and then hands on to Magnetar.bootstrap.
 */
package me.welbevik.unbound.registry;

import java.util.function.Supplier;

import me.welbevik.unbound.item.DescribedItem;
import me.welbevik.unbound.space.stellar.Magnetar;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;

/**
 * Блоки и предметы магнетара: кора, оболочка, руда и чешуя.
 */
public final class ModMagnetar {
    /** Кора магнетара — неразрушимая, светящаяся, неподвижная, без дропа и без спавна мобов. */
    public static final Supplier<Block> MAGNETAR_CRUST = ModBlocks.BLOCKS.register("magnetar_crust",
            k -> new Block(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.COLOR_MAGENTA)
                    .strength(-1.0F, 3.6E6F)
                    .sound(SoundType.NETHERITE_BLOCK)
                    .lightLevel(s -> 15)
                    .emissiveRendering(s -> true)
                    .pushReaction(PushReaction.IMMOVEABLE)
                    .noLootTable()
                    .isValidSpawn((s, g, p, e) -> false)
                    .setId(k)));

    /**
     * These three go through the helper ModBlocks.register with a constructor and properties,
     * while the crust is built directly. All three need the proper tool to drop.
     */
    public static final Supplier<Block> SHELL_SLAG = ModBlocks.register("shell_slag", Block::new,
            BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_BLACK).strength(4.0F, 9.0F)
                    .sound(SoundType.NETHERITE_BLOCK).requiresCorrectToolForDrops());
    public static final Supplier<Block> MAGNETAR_SCALE_ORE = ModBlocks.register("magnetar_scale_ore", Block::new,
            BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_PINK).strength(6.0F, 12.0F)
                    .sound(SoundType.NETHERITE_BLOCK).requiresCorrectToolForDrops().lightLevel(s -> 6));
    public static final Supplier<Block> SHELL_GLASS = ModBlocks.register("shell_glass", Block::new,
            BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_PURPLE).strength(2.5F, 6.0F)
                    .sound(SoundType.GLASS).requiresCorrectToolForDrops().lightLevel(s -> 8));

    public static final Supplier<Item> MAGNETAR_SCALE = ModItems.ITEMS.register("magnetar_scale",
            k -> new DescribedItem(new Item.Properties().setId(k).rarity(Rarity.RARE)));

    static {
        // This runs after MAGNETAR_SCALE is initialized, because static initializers execute in
        // source order, so the tab receives a set supplier.
        ModTab.WORLDS.add(0, MAGNETAR_SCALE);
    }

    private ModMagnetar() {}

    static void registerBlocks() {
        // By the time this body runs, the fields above are already registered as part of
        // initializing this class.
        Magnetar.bootstrap();
    }
}
