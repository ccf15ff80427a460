/*
 * Registers the woven blocks and thread items during class initialization, since every public
 * field is assigned in its own initializer. A block and its block item are registered in field
 * declaration order, then the items, and then the static block adds the plain items to the worlds
 * tab. `registerBlocks` has an empty body. Calling it still triggers class initialization, which
 * runs every one of these registrations. Block properties come from `wool` for breakable blocks
 * and `fixed` for unbreakable ones.
 */
package me.welbevik.unbound.registry;

import java.util.function.Supplier;

import me.welbevik.unbound.item.DescribedItem;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;

/**
 * The woven blocks and thread items, all kept in the worlds tab.
 */
public final class ModWeave {
    /**
     * The arguments are map color, hardness and light level. Blast resistance becomes 1.6 here,
     * twice the 0.8 hardness.
     */
    public static final Supplier<Block> SARGASSO_TANGLE = block("sargasso_tangle",
            wool(MapColor.COLOR_PURPLE, 0.8F, 0));
    public static final Supplier<Block> SARGASSO_SNARL = block("sargasso_snarl",
            wool(MapColor.COLOR_BLUE, 1.6F, 0));
    public static final Supplier<Block> SARGASSO_FLOSS = block("sargasso_floss",
            wool(MapColor.COLOR_LIGHT_BLUE, 0.4F, 11));
    public static final Supplier<Block> SARGASSO_SKEIN = block("sargasso_skein",
            wool(MapColor.GOLD, 1.2F, 4));
    public static final Supplier<Block> SCAR_TISSUE = block("scar_tissue", wool(MapColor.TERRACOTTA_PINK, 2.5F, 0));
    /**
     * With hardness 4.0, this is the toughest wool block here, and its resistance works out to
     * 8.0.
     */
    public static final Supplier<Block> SCAR_STITCH = block("scar_stitch", wool(MapColor.COLOR_PURPLE, 4.0F, 0));
    public static final Supplier<Block> SCAR_KNOT = block("scar_knot", wool(MapColor.COLOR_MAGENTA, 2.0F, 5));
    public static final Supplier<Block> SCAR_PUCKER = block("scar_pucker", wool(MapColor.COLOR_PURPLE, 0.8F, 0));
    public static final Supplier<Block> SCAR_FRAY = block("scar_fray", wool(MapColor.COLOR_ORANGE, 0.4F, 7));
    /**
     * Emissive rendering is enabled for every state, so the block renders lit regardless of its
     * surroundings, on top of emitting light level 4.
     */
    public static final Supplier<Block> SHEER_THREAD = block("sheer_thread",
            wool(MapColor.COLOR_LIGHT_BLUE, 0.5F, 4).emissiveRendering(state -> true));
    public static final Supplier<Block> SHEER_HEM = block("sheer_hem", wool(MapColor.COLOR_GRAY, 3.0F, 0));
    public static final Supplier<Block> SHEER_FRAY = block("sheer_fray", wool(MapColor.COLOR_LIGHT_BLUE, 0.3F, 8));
    /**
     * Built with `fixed`, so it cannot be broken, and it emits no light.
     */
    public static final Supplier<Block> SAMPLER_HOOP = block("sampler_hoop", fixed(MapColor.WOOD, 0));
    public static final Supplier<Block> SAMPLER_WARP = block("sampler_warp", wool(MapColor.SAND, 0.8F, 0));
    public static final Supplier<Block> SAMPLER_PLAIN = block("sampler_plain", wool(MapColor.COLOR_BROWN, 0.8F, 0));
    public static final Supplier<Block> SAMPLER_TWILL = block("sampler_twill", wool(MapColor.COLOR_BLUE, 0.8F, 0));
    public static final Supplier<Block> SAMPLER_SATIN = block("sampler_satin",
            wool(MapColor.SNOW, 0.8F, 5).emissiveRendering(state -> true));
    public static final Supplier<Block> SAMPLER_BASKET = block("sampler_basket", wool(MapColor.GOLD, 0.8F, 0));
    public static final Supplier<Block> SAMPLER_SEAM = block("sampler_seam", wool(MapColor.CRIMSON_STEM, 2.0F, 0));
    public static final Supplier<Block> SAMPLER_SWATCH = block("sampler_swatch", wool(MapColor.GOLD, 0.6F, 6));
    public static final Supplier<Block> LOOM_FRAME = block("loom_frame", fixed(MapColor.COLOR_BROWN, 0));
    public static final Supplier<Block> LOOM_CARD = block("loom_card", wool(MapColor.SAND, 0.3F, 0));
    /**
     * Unbreakable, light level 13, and emissive in every state.
     */
    public static final Supplier<Block> LOOM_PATTERN = block("loom_pattern",
            fixed(MapColor.GOLD, 13).emissiveRendering(state -> true));
    public static final Supplier<Block> LOOM_CORDS = block("loom_cords", fixed(MapColor.GOLD, 10));
    /**
     * Level 15 is the maximum light level, making this the brightest woven block.
     */
    public static final Supplier<Block> STRING_CORE = block("string_core",
            fixed(MapColor.GOLD, 15).emissiveRendering(state -> true));
    public static final Supplier<Block> STRING_ANCHOR = block("string_anchor", fixed(MapColor.COLOR_PURPLE, 3));
    public static final Supplier<Block> STRING_FRAY = block("string_fray", wool(MapColor.COLOR_RED, 0.6F, 9));
    public static final Supplier<Block> STRING_BEAD = block("string_bead", wool(MapColor.COLOR_LIGHT_BLUE, 1.5F, 5));

    /**
     * Every item is a `DescribedItem`. The arguments are stack size and rarity, here 64 and
     * uncommon.
     */
    public static final Supplier<Item> SARGASSO_YARN = item("sargasso_yarn", 64, Rarity.UNCOMMON);
    public static final Supplier<Item> SCAR_THREAD = item("scar_thread", 64, Rarity.UNCOMMON);
    public static final Supplier<Item> GLASS_LARVA_JAR = item("glass_larva_jar", 16, Rarity.RARE);
    public static final Supplier<Item> SHEER_GAUZE = item("sheer_gauze", 64, Rarity.UNCOMMON);
    public static final Supplier<Item> SWATCH = item("swatch", 64, Rarity.UNCOMMON);
    public static final Supplier<Item> PATTERN_CARD = item("pattern_card", 16, Rarity.RARE);
    public static final Supplier<Item> STRING_SINEW = item("string_sinew", 64, Rarity.RARE);

    static {
        // The plain items go into the worlds tab.
        ModTab.WORLDS.add(0, SARGASSO_YARN);
        // These run after the field initializers above, so every supplier passed here is already
        // assigned.
        ModTab.WORLDS.add(0, SCAR_THREAD);
        ModTab.WORLDS.add(0, GLASS_LARVA_JAR);
        ModTab.WORLDS.add(0, SHEER_GAUZE);
        ModTab.WORLDS.add(0, SWATCH);
        ModTab.WORLDS.add(0, PATTERN_CARD);
        ModTab.WORLDS.add(0, STRING_SINEW);
    }

    private ModWeave() {
    }

    /**
     * An empty body on purpose. Invoking any static method initializes the class, which performs
     * all the registrations in the field initializers.
     */
    static void registerBlocks() {
    }

    /** Breakable wool-sounding properties; blast resistance is twice the hardness. */
    private static BlockBehaviour.Properties wool(MapColor color, float hardness, int light) {
        // Each call builds a new `Properties`, so no two blocks share one. For example, hardness
        // 2.5 gives resistance 5.0.
        return BlockBehaviour.Properties.of().mapColor(color).strength(hardness, hardness * 2.0F)
                .sound(SoundType.WOOL).lightLevel(state -> light);
    }

    /** Unbreakable wool-sounding properties. */
    private static BlockBehaviour.Properties fixed(MapColor color, int light) {
        // A hardness of -1 keeps the block from being mined, and the 3,600,000 resistance stops
        // explosions from destroying it.
        return BlockBehaviour.Properties.of().mapColor(color).strength(-1.0F, 3_600_000.0F)
                .sound(SoundType.WOOL).lightLevel(state -> light);
    }

    private static Supplier<Block> block(String name, BlockBehaviour.Properties properties) {
        // The id is set on the properties from the key handed to the factory, just before the
        // block is constructed.
        Supplier<Block> block = ModBlocks.BLOCKS.register(name, key -> new Block(properties.setId(key)));
        // The block item takes the same name and goes into the worlds tab.
        ModItems.registerBlockItem(name, block, ModTab.WORLDS, 0);
        return block;
    }

    /** A described item with the given stack size and rarity. */
    private static Supplier<Item> item(String name, int stack, Rarity rarity) {
        // `stack` caps the stack size, such as 16 for the larva jar and pattern card.
        return ModItems.ITEMS.register(name, key -> new DescribedItem(
                new Item.Properties().setId(key).stacksTo(stack).rarity(rarity)));
    }
}
