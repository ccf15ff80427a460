/*
 * Registers deep-mantle rock and crystal blocks, plus four items, as static fields that are
 * created during class initialization. Most rock blocks take the stone defaults from the rock
 * helper, and some replace the sound afterwards. Crystals, seams and the steam blister set their
 * own properties instead. The static block runs after every field above, so the items it adds to
 * the worlds tab already exist.
 */
package me.welbevik.unbound.registry;

import java.util.function.Function;
import java.util.function.Supplier;

import me.welbevik.unbound.item.DescribedItem;
import me.welbevik.unbound.space.far.deep.BridgmaniteItem;
import me.welbevik.unbound.space.far.deep.DeepBlock;
import me.welbevik.unbound.space.far.deep.PressureCapsuleItem;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;

public final class ModDeep {
    private ModDeep() {
    }

    public static final Supplier<Block> RINGWOODITE_ROCK = ModBlocks.register("ringwoodite_rock",
            Block::new, rock(MapColor.COLOR_BLUE, 3, 0));

    public static final Supplier<Block> HYDROUS_RINGWOODITE = ModBlocks.register("hydrous_ringwoodite",
            p -> new DeepBlock(DeepBlock.Kind.WET, p), rock(MapColor.COLOR_LIGHT_BLUE, 2.5F, 0));

    /**
     * With rock, this block gets strength 2.5, resistance 5 and light level 6.
     */
    public static final Supplier<Block> RINGWOODITE_VEIN = ModBlocks.register("ringwoodite_vein",
            p -> new DeepBlock(DeepBlock.Kind.VEIN, p), rock(MapColor.COLOR_CYAN, 2.5F, 6));

    public static final Supplier<Block> RINGWOODITE_CRYSTAL = ModBlocks.register("ringwoodite_crystal",
            p -> new DeepBlock(DeepBlock.Kind.CRYSTAL, p),
            BlockBehaviour.Properties.of().mapColor(MapColor.LAPIS).strength(4, 8)
                    .sound(SoundType.AMETHYST).requiresCorrectToolForDrops().lightLevel(b -> 11));

    /**
     * The only block in this class that drops without the correct tool. Emissive rendering draws
     * it fully lit whatever the light around it.
     */
    public static final Supplier<Block> STEAM_BLISTER = ModBlocks.register("steam_blister",
            p -> new DeepBlock(DeepBlock.Kind.BLISTER, p),
            BlockBehaviour.Properties.of().mapColor(MapColor.SNOW).strength(0.6F, 0.6F)
                    .sound(SoundType.CALCITE).lightLevel(b -> 9).emissiveRendering(b -> true));

    public static final Supplier<Block> INCLUSION_DIAMOND_ORE = ModBlocks.register("inclusion_diamond_ore",
            Block::new, rock(MapColor.COLOR_BLUE, 5, 3));

    public static final Supplier<Block> LOWER_MANTLE_ROCK = ModBlocks.register("lower_mantle_rock",
            Block::new, rock(MapColor.TERRACOTTA_BROWN, 4, 0).sound(SoundType.DEEPSLATE));

    public static final Supplier<Block> FERROPERICLASE = ModBlocks.register("ferropericlase",
            Block::new, rock(MapColor.COLOR_BLACK, 4.5F, 0).sound(SoundType.DEEPSLATE));

    /**
     * Hardest block in this class, with strength 6 and resistance 12.
     */
    public static final Supplier<Block> BRIDGMANITE_CRYSTAL = ModBlocks.register("bridgmanite_crystal",
            p -> new DeepBlock(DeepBlock.Kind.CRYSTAL, p),
            BlockBehaviour.Properties.of().mapColor(MapColor.TERRACOTTA_ORANGE).strength(6, 12)
                    .sound(SoundType.AMETHYST).requiresCorrectToolForDrops().lightLevel(b -> 7));

    public static final Supplier<Block> BRIDGMANITE_SEAM = ModBlocks.register("bridgmanite_seam",
            p -> new DeepBlock(DeepBlock.Kind.SEAM, p),
            BlockBehaviour.Properties.of().mapColor(MapColor.GOLD).strength(3, 6)
                    .sound(SoundType.AMETHYST).requiresCorrectToolForDrops().lightLevel(b -> 12));

    /**
     * Stack sizes differ: pressure capsules stack to 1, bridgmanite to 16, and the others to 64.
     */
    public static final Supplier<Item> INCLUSION_DIAMOND = item("inclusion_diamond", DescribedItem::new, 64, Rarity.RARE);
    public static final Supplier<Item> BRIDGMANITE = item("bridgmanite", BridgmaniteItem::new, 16, Rarity.EPIC);
    public static final Supplier<Item> BRIDGMANITE_DUST = item("bridgmanite_dust", DescribedItem::new, 64, Rarity.COMMON);
    public static final Supplier<Item> PRESSURE_CAPSULE = item("pressure_capsule", PressureCapsuleItem::new, 1, Rarity.RARE);

    /**
     * Calling this still has an effect: any static method call initializes the class, which runs
     * every field initializer and the static block, and that is what registers these blocks and
     * items.
     */
    static void registerBlocks() {
    }

    /**
     * Shared stone properties with tool-gated drops and a constant light level, where 0 means no
     * light. Resistance is twice the strength, so a strength of 4.5 gives a resistance of 9.
     */
    static BlockBehaviour.Properties rock(MapColor color, float strength, int light) {
        return BlockBehaviour.Properties.of().mapColor(color).strength(strength, strength * 2)
                .sound(SoundType.STONE).requiresCorrectToolForDrops().lightLevel(b -> light);
    }

    /**
     * Registers an item whose properties carry its registry key, stack limit and rarity, and
     * passes them to the given constructor.
     */
    private static Supplier<Item> item(String id, Function<Item.Properties, Item> make, int stack, Rarity rarity) {
        return ModItems.ITEMS.register(id, key -> make.apply(new Item.Properties().setId(key).stacksTo(stack).rarity(rarity)));
    }

    static {
        // Puts all four items into section 0 of the worlds tab. They are non-null here because
        // static fields are initialized in text order, before this block runs.
        ModTab.WORLDS.add(0, INCLUSION_DIAMOND);
        ModTab.WORLDS.add(0, BRIDGMANITE);
        ModTab.WORLDS.add(0, BRIDGMANITE_DUST);
        ModTab.WORLDS.add(0, PRESSURE_CAPSULE);
    }
}
