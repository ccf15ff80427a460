/*
 * Declares the anomaly ore blocks, uranium glass and the uraninite item as static final suppliers,
 * so all of them are registered when this class is first initialized rather than by an explicit
 * call. The slag and the three remnant ores share one tool-gated stone template with deepslate
 * sounds that varies only map colour and hardness, and each block sets its own constant light
 * level.
 */
package me.welbevik.unbound.registry;

import java.util.function.Supplier;

import me.welbevik.unbound.block.TranslucentBlock;
import me.welbevik.unbound.space.anomaly.RemnantOreBlock;

import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;

/**
 * The anomaly ore line and its minerals.
 */
public final class ModAnomalyBlocks {

    private ModAnomalyBlocks() {}

    public static final Supplier<Block> NEUTRON_SLAG = ModBlocks.register("neutron_slag", Block::new,
            stone(MapColor.COLOR_PURPLE, 4f).lightLevel(s -> 2));
    public static final Supplier<Block> R_GOLD_ORE = ModBlocks.register("r_gold_ore",
            RemnantOreBlock::new, stone(MapColor.GOLD, 4.5f).lightLevel(s -> 3));
    public static final Supplier<Block> R_PLATINUM_ORE = ModBlocks.register("r_platinum_ore",
            RemnantOreBlock::new, stone(MapColor.METAL, 5f).lightLevel(s -> 3));
    /** The uranium ore glows and renders emissive. */
    public static final Supplier<Block> R_URANIUM_ORE = ModBlocks.register("r_uranium_ore",
            RemnantOreBlock::new, stone(MapColor.COLOR_LIGHT_GREEN, 5f).lightLevel(s -> 6)
                    .emissiveRendering(s -> true));

    /** A lit, see-through panel of uranium glass that nothing can spawn on. */
    public static final Supplier<Block> URANIUM_GLASS = ModBlocks.register("uranium_glass",
            TranslucentBlock::new, BlockBehaviour.Properties.of()
                    .mapColor(MapColor.COLOR_LIGHT_GREEN).strength(0.3f)
                    .sound(SoundType.GLASS).noOcclusion()
                    .lightLevel(s -> 7)
                    .isValidSpawn((s, g, p, e) -> false)
                    .isRedstoneConductor((s, g, p) -> false)
                    .isSuffocating((s, g, p) -> false)
                    .isViewBlocking((s, g, p, v) -> false));

    public static final Supplier<Item> URANINITE = ModItems.ITEMS.register("uraninite", k ->
            new Item(new Item.Properties().setId(k)));

    static {
        // This static block follows the field in source order, so URANINITE is already assigned
        // when it is added at position 0 of the worlds tab.
        ModTab.WORLDS.add(0, URANINITE);
    }

    /**
     * The empty body still matters: invoking it forces class initialization, which runs every
     * field initializer and the tab registration above.
     */
    static void registerBlocks() {}

    /**
     * Each call builds a fresh Properties with blast resistance fixed at 12 and only the hardness
     * varying, for example 4 for the slag and 5 for platinum and uranium ore.
     */
    private static BlockBehaviour.Properties stone(MapColor color, float hardness) {
        return BlockBehaviour.Properties.of().mapColor(color).strength(hardness, 12f)
                .sound(SoundType.DEEPSLATE).requiresCorrectToolForDrops();
    }
}
