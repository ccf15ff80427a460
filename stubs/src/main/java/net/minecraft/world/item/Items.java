// Stand-in for Minecraft's net.minecraft.world.item.Items: the vanilla items the mod names, registered under minecraft ids.
package net.minecraft.world.item;

import java.util.List;
import java.util.Optional;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.component.Tool;
import net.minecraft.world.level.storage.loot.providers.number.ints.ResolvableInt;

public final class Items {
    public static final Item AIR = register("air", 64);
    public static final Item AMETHYST_BLOCK = register("amethyst_block", 64);
    public static final Item ARROW = register("arrow", new ArrowItem(properties("arrow").stacksTo(64)));
    public static final Item BAKED_POTATO = register("baked_potato", 64);
    public static final Item BLUE_ICE = register("blue_ice", 64);
    public static final Item BOOK = register("book", 64);
    public static final Item BOWL = register("bowl", 64);
    public static final Item BREAD = register("bread", 64);
    public static final Item BUCKET = register("bucket", 16);
    public static final Item BUDDING_AMETHYST = register("budding_amethyst", 64);
    public static final Item CARROT = register("carrot", 64);
    public static final Item CHARCOAL = fuel("charcoal", 1600);
    public static final Item COAL = fuel("coal", 1600);
    public static final Item COAL_BLOCK = fuel("coal_block", 16000);
    public static final Item COBBLED_DEEPSLATE = register("cobbled_deepslate", 64);
    public static final Item COPPER_INGOT = register("copper_ingot", 64);
    public static final Item CRYING_OBSIDIAN = register("crying_obsidian", 64);
    public static final Item DIAMOND = register("diamond", 64);
    public static final Item DIAMOND_PICKAXE = register("diamond_pickaxe", pickaxe("diamond_pickaxe", 8.0F, "diamond"));
    public static final Item DRAGON_BREATH = register("dragon_breath", 64);
    public static final Item DRIED_KELP = register("dried_kelp", 64);
    public static final Item DRIED_KELP_BLOCK = register("dried_kelp_block", 64);
    public static final Item EMERALD = register("emerald", 64);
    public static final Item ENDER_EYE = register("ender_eye", 64);
    public static final Item ENDER_PEARL = register("ender_pearl", 16);
    public static final Item FILLED_MAP = register("filled_map", 64);
    public static final Item GLASS_BOTTLE = register("glass_bottle", 64);
    public static final Item GOLD_NUGGET = register("gold_nugget", 64);
    public static final Item HONEYCOMB = register("honeycomb", 64);
    public static final Item ICE = register("ice", 64);
    public static final Item IRON_BARS = register("iron_bars", 64);
    public static final Item IRON_BLOCK = register("iron_block", 64);
    public static final Item IRON_CHESTPLATE = register("iron_chestplate", 1);
    public static final Item IRON_INGOT = register("iron_ingot", 64);
    public static final Item IRON_PICKAXE = register("iron_pickaxe", pickaxe("iron_pickaxe", 6.0F, "iron"));
    /**
     * A plain item of stack size one here, with no durability, weapon component or attack
     * modifiers as Minecraft's iron sword has.
     */
    public static final Item IRON_SWORD = register("iron_sword", 1);
    public static final Item KELP = register("kelp", 64);
    public static final Item LAVA_BUCKET = register("lava_bucket", 1);
    public static final Item MAGMA_CREAM = register("magma_cream", 64);
    public static final Item MAP = register("map", 64);
    public static final Item NAME_TAG = register("name_tag", 64);
    public static final Item NETHERITE_PICKAXE = register("netherite_pickaxe", pickaxe("netherite_pickaxe", 9.0F, "netherite"));
    public static final Item OAK_SAPLING = register("oak_sapling", 64);
    public static final Item OBSIDIAN = register("obsidian", 64);
    public static final Item PACKED_ICE = register("packed_ice", 64);
    public static final Item POLISHED_DEEPSLATE = register("polished_deepslate", 64);
    public static final Item RAW_COPPER = register("raw_copper", 64);
    public static final Item RAW_COPPER_BLOCK = register("raw_copper_block", 64);
    public static final Item REDSTONE = register("redstone", 64);
    public static final Item SEAGRASS = register("seagrass", 64);
    public static final Item SHIELD = register("shield", 1);
    public static final Item STRING = register("string", 64);
    public static final Item WATER_BUCKET = register("water_bucket", 1);
    public static final Dyed WOOL = new Dyed(register("white_wool", 64));
    // Named by id in the mod's code (event drops and falls, the resonator's first focus).
    public static final Item BONE = register("bone", 64);
    public static final Item BONE_MEAL = register("bone_meal", 64);
    public static final Item QUARTZ = register("quartz", 64);

    /// A family of items in the dye colours; the stand-in holds the white one.
    public record Dyed(Item white) {
        public List<Item> asList() {
            return List.of(white);
        }
    }

    /**
     * Every item made here is a plain Item, so block items such as amethyst_block place no block,
     * and the bucket, ender pearl and ender eye do nothing on use. In Minecraft these are
     * BlockItem, BucketItem, EnderpearlItem and EnderEyeItem, which have that behaviour.
     */
    private static Item register(String name, int maxStack) {
        return register(name, new Item(properties(name).stacksTo(maxStack)));
    }

    /// An item that burns for the given ticks of cooking time (the mod's coal generator reads its cooking fuel).
    private static Item fuel(String name, int burnTime) {
        return register(name, new Item(properties(name).stacksTo(64).cookingFuel(new ResolvableInt.Constant(burnTime))));
    }

    /// A pickaxe of a tier: no drops from the blocks its tier is too low for (incorrect_for_<tier>_tool), drops from the
    /// blocks pickaxes mine, which it mines at its speed.
    private static Item pickaxe(String name, float speed, String tier) {
        // Only the tool component and a stack size of one are set, while Minecraft's pickaxes also
        // carry durability and attack damage and speed modifiers.
        return new Item(properties(name).stacksTo(1).component(DataComponents.TOOL, new Tool(List.of(
                new Tool.Rule(TagKey.create(Registries.BLOCK, Identifier.withDefaultNamespace("incorrect_for_" + tier + "_tool")), Optional.empty(), Optional.of(false)),
                new Tool.Rule(TagKey.create(Registries.BLOCK, Identifier.withDefaultNamespace("mineable/pickaxe")), Optional.of(speed), Optional.of(true))),
                1.0F, 1, true)));
    }

    private static Item.Properties properties(String name) {
        return new Item.Properties().setId(ResourceKey.create(Registries.ITEM, Identifier.withDefaultNamespace(name)));
    }

    private static Item register(String name, Item item) {
        return Registry.register(BuiltInRegistries.ITEM, Identifier.withDefaultNamespace(name), item);
    }
}
