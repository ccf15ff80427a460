/*
 * Loads plant and food definitions from flora.json in a static initializer into unmodifiable
 * PLANTS and FOODS lists, then turns them into game content. registerBlocks creates one block per
 * plant: a crop, tall or plain plant block. registerItems then creates block items for non-crop
 * plants and food items, including seed foods bound to a plant block, so it must run after
 * registerBlocks. Crop blocks read their produce item from ITEMS only when they call their
 * supplier, so the matching food must be registered by then. A parse failure is logged rather than
 * thrown, and the lists keep whatever entries were read before it.
 */
package me.welbevik.unbound.registry;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import me.welbevik.unbound.ModCommon;

import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.MapColor;

/**
 * The plants and foods, read from assets/unbound/flora.json and registered as
 * blocks and items.
 */
public final class ModFlora {

    /** The plants section of the worlds tab. */
    private static final int PLANT_SECTION = 5;
    /** The food section of the worlds tab. */
    private static final int FOOD_SECTION = 6;

    /** A plant read from the flora list. */
    public record Plant(
            String id,
            String world,
            String shape,
            List<String> soils,
            int[] light,
            int[] height,
            boolean hard,
            String sound,
            boolean replaceable,
            boolean offset,
            int mapColor,
            String produce
    ) {

        /**
         * Shared by all plants and keyed by plant id, this cache holds each plant's resolved soil
         * blocks.
         */
        private static final java.util.Map<String, java.util.Set<Block>> SOILS =
                new java.util.concurrent.ConcurrentHashMap<>();

        public boolean crop() {
            return shape.equals("crop");
        }

        public boolean tall() {
            return shape.equals("tall");
        }

        public boolean flat() {
            return shape.equals("flat");
        }

        /**
         * The age is clamped to the last entry; for example, height {4, 8} with age 3 gives index
         * min(3, 1) = 1, which is 8.
         */
        public int height(int age) {
            return height[Math.min(age, height.length - 1)];
        }

        /** Whether the plant can stand on a block: one of its soils, or hydroponics for crops. */
        public boolean soil(BlockState floor) {
            // Crops accept hydroponics whether or not it appears among their soils.
            if (crop() && floor.is(ModBlocks.HYDROPONICS.get())) {
                return true;
            }
            // The soil names are resolved through ModUses.block once per plant id, on the first
            // check, and reused afterwards, so every soil block must be resolvable by that first
            // call.
            return SOILS.computeIfAbsent(id, key -> {
                java.util.Set<Block> result = new java.util.HashSet<>();
                for (String block : soils) {
                    result.add(ModUses.block(block));
                }
                return result;
            }).contains(floor.getBlock());
        }
    }

    /** A food read from the flora list. */
    public record Food(
            String id,
            String world,
            int nutrition,
            float saturation,
            float eat,
            boolean bowl,
            boolean always,
            boolean drink,
            String plants,
            List<Effect> effects
    ) {
    }

    /** A status effect a food applies, with its chance. */
    public record Effect(String effect, int ticks, int amplifier, float chance) {
    }

    /**
     * Both lists are assigned exactly once, at the end of the static block, even when reading
     * fails.
     */
    public static final List<Plant> PLANTS;
    public static final List<Food> FOODS;

    static {
        List<Plant> plants = new ArrayList<>();
        List<Food> foods = new ArrayList<>();
        String resource = "assets/unbound/flora.json";
        try (var stream = ModFlora.class.getClassLoader().getResourceAsStream(resource)) {
            // A missing resource throws, and the catch below turns that into a logged error with
            // empty lists.
            if (stream == null) {
                throw new IllegalStateException("no " + resource);
            }
            JsonObject root = JsonParser.parseReader(
                    new InputStreamReader(stream, StandardCharsets.UTF_8)).getAsJsonObject();
            for (JsonElement element : root.getAsJsonArray("plants")) {
                JsonObject plant = element.getAsJsonObject();
                List<String> soils = new ArrayList<>();
                // Any required key that is absent throws, which stops parsing of all later plants
                // and foods.
                plant.getAsJsonArray("soils").forEach(soil -> soils.add(soil.getAsString()));
                // A JSON null for produce becomes a Java null; light and height may each be a
                // single number or an array.
                plants.add(new Plant(
                        plant.get("id").getAsString(),
                        plant.get("world").getAsString(),
                        plant.get("shape").getAsString(),
                        List.copyOf(soils),
                        ints(plant.get("light")),
                        ints(plant.get("height")),
                        plant.get("hard").getAsBoolean(),
                        plant.get("sound").getAsString(),
                        plant.get("replaceable").getAsBoolean(),
                        plant.get("offset").getAsBoolean(),
                        plant.get("map_color").getAsInt(),
                        plant.get("produce").isJsonNull() ? null : plant.get("produce").getAsString()));
            }
            for (JsonElement element : root.getAsJsonArray("foods")) {
                JsonObject food = element.getAsJsonObject();
                List<Effect> effects = new ArrayList<>();
                // Every food needs an effects array, even if it is empty.
                for (JsonElement entry : food.getAsJsonArray("effects")) {
                    JsonObject effect = entry.getAsJsonObject();
                    effects.add(new Effect(
                            effect.get("effect").getAsString(),
                            effect.get("ticks").getAsInt(),
                            effect.get("amplifier").getAsInt(),
                            effect.get("chance").getAsFloat()));
                }
                foods.add(new Food(
                        food.get("id").getAsString(),
                        food.get("world").getAsString(),
                        food.get("nutrition").getAsInt(),
                        food.get("saturation").getAsFloat(),
                        food.get("eat").getAsFloat(),
                        food.get("bowl").getAsBoolean(),
                        food.get("always").getAsBoolean(),
                        food.get("drink").getAsBoolean(),
                        food.get("plants").isJsonNull() ? null : food.get("plants").getAsString(),
                        List.copyOf(effects)));
            }
        } catch (Exception error) {
            // The load is not retried; plants and foods added before the failure stay in the
            // lists.
            ModCommon.LOGGER.error("Cannot read the flora list", error);
        }
        PLANTS = java.util.Collections.unmodifiableList(plants);
        FOODS = java.util.Collections.unmodifiableList(foods);
    }

    private ModFlora() {
    }

    /** Reads a single number or an array of numbers. */
    private static int[] ints(JsonElement element) {
        // A single number becomes a one-element array: 7 gives {7}, and [0, 3, 5] gives {0, 3, 5}.
        if (!element.isJsonArray()) {
            return new int[]{element.getAsInt()};
        }
        JsonArray array = element.getAsJsonArray();
        int[] result = new int[array.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = array.get(i).getAsInt();
        }
        return result;
    }

    /**
     * Keyed by plant id, this map holds every plant block, crops included.
     */
    private static final java.util.Map<String, Supplier<Block>> BLOCKS = new java.util.LinkedHashMap<>();
    /**
     * Only food items are stored here, keyed by food id; plant block items are not.
     */
    private static final java.util.Map<String, Supplier<Item>> ITEMS = new java.util.LinkedHashMap<>();

    static void registerBlocks() {
        for (Plant plant : PLANTS) {
            // One Properties object per plant is built here and captured by the lambdas below,
            // which call setId on it.
            BlockBehaviour.Properties props =
                    BlockBehaviour.Properties.of()
                            .mapColor(MapColor.byId(plant.mapColor()))
                            .noCollision()
                            .sound(sound(plant.sound()))
                            .pushReaction(net.minecraft.world.level.material.PushReaction.POPPED);
            // Hard plants take strength 0.5 to break, while the rest break instantly.
            if (plant.hard()) {
                props.strength(0.5F);
            } else {
                props.instabreak();
            }
            if (plant.replaceable()) {
                props.replaceable();
            }
            if (plant.offset()) {
                props.offsetType(BlockBehaviour.OffsetType.XZ);
            }
            int[] light = plant.light();
            if (plant.crop()) {
                // Crops need random ticks and take their light from their age, clamped like
                // height; for example, light {0, 0, 6} at age 5 gives min(5, 2) = 2, which is 6.
                props.randomTicks();
                props.lightLevel(state -> light[Math.min(state.getValue(
                        me.welbevik.unbound.block.flora.FloraCropBlock.AGE), light.length - 1)]);
                // The produce supplier looks up ITEMS only when it is called, which lets crops be
                // registered before the foods they yield.
                BLOCKS.put(plant.id(), ModBlocks.BLOCKS.register(plant.id(),
                        id -> new me.welbevik.unbound.block.flora.FloraCropBlock(
                                plant, () -> ITEMS.get(plant.produce()).get(), props.setId(id))));
                // Skipping here keeps the single-value light rule below from also being applied to
                // crops.
                continue;
            }
            // Non-crop plants use only the first light entry, and a value of 0 leaves the default
            // light untouched.
            if (light[0] > 0) {
                props.lightLevel(state -> light[0]);
            }
            // Any shape other than "tall" becomes a plain plant block, "flat" included.
            BLOCKS.put(plant.id(), ModBlocks.BLOCKS.register(plant.id(),
                    id -> plant.tall()
                            ? new me.welbevik.unbound.block.flora.FloraTallBlock(plant, props.setId(id))
                            : new me.welbevik.unbound.block.flora.FloraPlantBlock(plant, props.setId(id))));
        }
    }

    static void registerItems() {
        for (Plant plant : PLANTS) {
            // Crops get no block item of their own; a seed food whose plants field names the crop
            // is what binds an item to that block.
            if (plant.crop()) {
                continue;
            }
            // block(plant.id()) runs inside the registration function and throws if registerBlocks
            // did not add that plant.
            Supplier<Item> item = ModItems.ITEMS.register(plant.id(), id -> plant.tall()
                    ? new me.welbevik.unbound.item.TallPlantItem(block(plant.id()),
                    new Item.Properties().setId(id).useBlockDescriptionPrefix())
                    : new me.welbevik.unbound.item.DescribedBlockItem(block(plant.id()),
                    new Item.Properties().setId(id).useBlockDescriptionPrefix()));
            ModTab.WORLDS.add(PLANT_SECTION, item);
        }
        for (Food food : FOODS) {
            Supplier<Item> item;
            // A food with a plants id becomes a seed food tied to that plant's block; other foods
            // get a lore key of the form "item.unbound.<id>.lore".
            if (food.plants() != null) {
                item = ModItems.ITEMS.register(food.id(), id ->
                        new me.welbevik.unbound.item.SeedFoodItem(block(food.plants()),
                                edible(food, new Item.Properties().setId(id).useItemDescriptionPrefix())));
            } else {
                item = ModItems.ITEMS.register(food.id(), id -> new me.welbevik.unbound.item.FoodItem(
                        edible(food, new Item.Properties().setId(id)),
                        "item.unbound." + food.id() + ".lore"));
            }
            // Storing the food here is what item(...) and the crops' produce suppliers read.
            ITEMS.put(food.id(), item);
            ModTab.WORLDS.add(FOOD_SECTION, item);
        }
    }

    /**
     * Builds the nutrition and saturation values, then the eating or drinking action with its
     * duration in seconds, and adds one chance-based status effect for each entry in the food's
     * list.
     */
    private static Item.Properties edible(Food food, Item.Properties properties) {
        FoodProperties.Builder eating = new FoodProperties.Builder()
                .nutrition(food.nutrition()).saturationModifier(food.saturation());
        if (food.always()) {
            eating.alwaysEdible();
        }
        net.minecraft.world.item.component.Consumable.Builder consume =
                (food.drink()
                        ? net.minecraft.world.item.component.Consumables.defaultDrink()
                        : net.minecraft.world.item.component.Consumables.defaultFood())
                        .consumeSeconds(food.eat());
        for (Effect effect : food.effects()) {
            // The three flags are ambient false, visible particles false and show icon true.
            consume.onConsume(new net.minecraft.world.item.consume_effects.ApplyStatusEffectsConsumeEffect(
                    new net.minecraft.world.effect.MobEffectInstance(
                            effect(effect.effect()), effect.ticks(), effect.amplifier(),
                            false, false, true), effect.chance()));
        }
        properties.food(eating.build(), consume.build());
        // Bowl foods stack to one and leave a bowl behind once consumed.
        if (food.bowl()) {
            properties.stacksTo(1).usingConvertsTo(net.minecraft.world.item.Items.BOWL);
        }
        return properties;
    }

    /**
     * An id without a namespace is read in the minecraft namespace, and an unknown effect throws
     * during item setup.
     */
    private static net.minecraft.core.Holder<net.minecraft.world.effect.MobEffect> effect(String id) {
        return net.minecraft.core.registries.BuiltInRegistries.MOB_EFFECT.get(
                net.minecraft.resources.Identifier.parse(id))
                .orElseThrow(() -> new IllegalStateException("no effect " + id));
    }

    /** Resolves a plant's sound by name; unknown names fall back to grass. */
    private static net.minecraft.world.level.block.SoundType sound(String name) {
        // The case names are the values the "sound" field of flora.json may take.
        return switch (name) {
            case "crop" -> net.minecraft.world.level.block.SoundType.CROP;
            case "sweet_berry_bush" -> net.minecraft.world.level.block.SoundType.SWEET_BERRY_BUSH;
            case "nether_sprouts" -> net.minecraft.world.level.block.SoundType.NETHER_SPROUTS;
            case "roots" -> net.minecraft.world.level.block.SoundType.ROOTS;
            case "hanging_roots" -> net.minecraft.world.level.block.SoundType.HANGING_ROOTS;
            case "glow_lichen" -> net.minecraft.world.level.block.SoundType.GLOW_LICHEN;
            case "moss_carpet" -> net.minecraft.world.level.block.SoundType.MOSS_CARPET;
            case "leaf_litter" -> net.minecraft.world.level.block.SoundType.LEAF_LITTER;
            case "lily_pad" -> net.minecraft.world.level.block.SoundType.LILY_PAD;
            case "big_dripleaf" -> net.minecraft.world.level.block.SoundType.BIG_DRIPLEAF;
            case "spore_blossom" -> net.minecraft.world.level.block.SoundType.SPORE_BLOSSOM;
            case "cave_vines" -> net.minecraft.world.level.block.SoundType.CAVE_VINES;
            case "azalea" -> net.minecraft.world.level.block.SoundType.AZALEA;
            case "fungus" -> net.minecraft.world.level.block.SoundType.FUNGUS;
            case "shroomlight" -> net.minecraft.world.level.block.SoundType.SHROOMLIGHT;
            case "stone" -> net.minecraft.world.level.block.SoundType.STONE;
            case "calcite" -> net.minecraft.world.level.block.SoundType.CALCITE;
            case "basalt" -> net.minecraft.world.level.block.SoundType.BASALT;
            case "tuff" -> net.minecraft.world.level.block.SoundType.TUFF;
            case "deepslate" -> net.minecraft.world.level.block.SoundType.DEEPSLATE;
            case "dripstone" -> net.minecraft.world.level.block.SoundType.DRIPSTONE_BLOCK;
            case "pointed_dripstone" -> net.minecraft.world.level.block.SoundType.POINTED_DRIPSTONE;
            case "amethyst_cluster" -> net.minecraft.world.level.block.SoundType.AMETHYST_CLUSTER;
            case "small_amethyst_bud" -> net.minecraft.world.level.block.SoundType.SMALL_AMETHYST_BUD;
            case "large_amethyst_bud" -> net.minecraft.world.level.block.SoundType.LARGE_AMETHYST_BUD;
            case "glass" -> net.minecraft.world.level.block.SoundType.GLASS;
            case "bone_block" -> net.minecraft.world.level.block.SoundType.BONE_BLOCK;
            case "sulfur" -> net.minecraft.world.level.block.SoundType.SULFUR;
            case "cinnabar" -> net.minecraft.world.level.block.SoundType.CINNABAR;
            case "chain" -> net.minecraft.world.level.block.SoundType.CHAIN;
            case "snow" -> net.minecraft.world.level.block.SoundType.SNOW;
            case "sand" -> net.minecraft.world.level.block.SoundType.SAND;
            case "wart_block" -> net.minecraft.world.level.block.SoundType.WART_BLOCK;
            case "twisting_vines" -> net.minecraft.world.level.block.SoundType.TWISTING_VINES;
            case "weeping_vines" -> net.minecraft.world.level.block.SoundType.WEEPING_VINES;
            case "vine" -> net.minecraft.world.level.block.SoundType.VINE;
            default -> net.minecraft.world.level.block.SoundType.GRASS;
        };
    }

    /**
     * Unlike item, an unknown id here fails with a named IllegalStateException.
     */
    public static Block block(String id) {
        Supplier<Block> block = BLOCKS.get(id);
        if (block == null) {
            throw new IllegalStateException("no flora block " + id);
        }
        return block.get();
    }

    /**
     * Only food ids are known here; any other id makes ITEMS.get return null and throws
     * NullPointerException.
     */
    public static Item item(String id) {
        return ITEMS.get(id).get();
    }
}
