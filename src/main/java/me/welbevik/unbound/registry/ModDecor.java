/*
 * Builds the decorative blocks and their items from a JSON list bundled on the classpath. Class
 * initialization parses each block entry into an immutable ModDecor record and each pot entry into
 * a Pot. registerBlocks registers one block per entry and keeps a supplier for each id in a shared
 * map, and registerItems registers the matching items by reading that same map. An entry's kind
 * picks the block class and its property changes in create, while its sound and color strings are
 * mapped to vanilla constants. Entries with a base look that base up through the shared map, so
 * registerBlocks has to run before any block or item supplier is resolved.
 */
package me.welbevik.unbound.registry;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.block.TranslucentBlock;
import me.welbevik.unbound.block.decor.BeamBlock;
import me.welbevik.unbound.block.decor.ColumnBlock;
import me.welbevik.unbound.block.decor.CurtainBlock;
import me.welbevik.unbound.block.decor.DecorBarsBlock;
import me.welbevik.unbound.block.decor.DecorCandleBlock;
import me.welbevik.unbound.block.decor.DruseBlock;
import me.welbevik.unbound.block.decor.FacingDecorBlock;
import me.welbevik.unbound.block.decor.FamilyStairBlock;
import me.welbevik.unbound.block.decor.MuralBlock;
import me.welbevik.unbound.block.decor.Patina;
import me.welbevik.unbound.block.decor.PatinaBlocks;
import me.welbevik.unbound.block.decor.ReliefBlock;
import me.welbevik.unbound.block.decor.SconceBlock;
import me.welbevik.unbound.block.decor.StatueBlock;
import me.welbevik.unbound.block.decor.VaseBlock;
import me.welbevik.unbound.item.PatinaBlockItem;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.CandleBlock;
import net.minecraft.world.level.block.FenceBlock;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;

/**
 * One decor entry. kind picks the block type in create, and section is the decor tab section its
 * item goes into. light is a constant light level, applied only above zero. lower and upper hold
 * six-number boxes. size is a count read by murals, beams and patina blocks. base names the id of
 * another entry that this block is built from.
 */
public record ModDecor(String id, String kind, int section, int light, String sound, String color,
                       float strength, String base, List<double[]> lower, List<double[]> upper, int size,
                       boolean patina) {

    /**
     * load() fills this list as a side effect, so it must be declared and initialized above ALL,
     * because static initializers run in text order. If it were still null, the add would throw
     * inside load's catch and the pots would be lost.
     */
    private static final List<Pot> LOADED_POTS = new ArrayList<>();

    public static final List<ModDecor> ALL = load();
    /**
     * Read-only view of LOADED_POTS, created after load() has filled it.
     */
    public static final List<Pot> POTS = Collections.unmodifiableList(LOADED_POTS);
    /**
     * Maps each entry id to its registered block supplier, in registration order. Only
     * registerBlocks fills it, so lookups before that return null.
     */
    private static final Map<String, Supplier<Block>> BLOCKS = new LinkedHashMap<>();

    /**
     * The blocks array is required and the pots array is optional. In a block entry, id, kind,
     * section, light, sound, color and strength must all be present. A missing base becomes null,
     * a missing size becomes 0 and a missing patina becomes false.
     */
    private static List<ModDecor> load() {
        List<ModDecor> out = new ArrayList<>();
        String path = "assets/unbound/decor.json";
        try (InputStream stream = ModDecor.class.getClassLoader().getResourceAsStream(path)) {
            // A missing resource throws here and is handled by the catch below, which leaves ALL
            // empty.
            if (stream == null) throw new IllegalStateException("no " + path);
            JsonObject root = JsonParser.parseReader(
                    new InputStreamReader(stream, StandardCharsets.UTF_8)).getAsJsonObject();

            for (JsonElement e : root.getAsJsonArray("blocks")) {
                JsonObject o = e.getAsJsonObject();
                out.add(new ModDecor(o.get("id").getAsString(), o.get("kind").getAsString(),
                        o.get("section").getAsInt(), o.get("light").getAsInt(), o.get("sound").getAsString(),
                        o.get("color").getAsString(), o.get("strength").getAsFloat(),
                        o.has("base") ? o.get("base").getAsString() : null,
                        boxes(o, "lower"), boxes(o, "upper"),
                        o.has("size") ? o.get("size").getAsInt() : 0,
                        o.has("patina") && o.get("patina").getAsBoolean()));
            }
            if (root.has("pots")) {
                for (JsonElement e : root.getAsJsonArray("pots")) {
                    JsonObject o = e.getAsJsonObject();
                    LOADED_POTS.add(new Pot(o.get("plant").getAsString(),
                            o.get("item").getAsString(), o.get("light").getAsInt()));
                }
            }
        } catch (Exception ex) {
            // Any failure, such as a missing field or a short box, is only logged. ALL keeps the
            // entries parsed before the failing one, and POTS keeps the pots read so far.
            ModCommon.LOGGER.error("Cannot read the decor list", ex);
        }
        return Collections.unmodifiableList(out);
    }

    /**
     * Reads each array under key as a box of six numbers, taking the first six and ignoring any
     * extras. A shorter array throws, and load's catch handles it. A missing key gives an empty
     * list, which width and height replace with a default.
     */
    private static List<double[]> boxes(JsonObject o, String key) {
        List<double[]> boxes = new ArrayList<>();
        if (o.has(key)) {
            for (JsonElement e : o.getAsJsonArray(key)) {
                JsonArray a = e.getAsJsonArray();
                double[] b = new double[6];
                for (int i = 0; i < 6; ++i) b[i] = a.get(i).getAsDouble();
                boxes.add(b);
            }
        }
        return boxes;
    }

    /**
     * Resolves the supplier for id. An id that is not in BLOCKS, including any lookup made before
     * registerBlocks, throws a NullPointerException.
     */
    public static Block block(String id) {
        return BLOCKS.get(id).get();
    }

    static ItemLike icon() {
        // Falls back to moonstone when no entry with the id saturn_statue was registered, for
        // example when the decor list failed to load.
        Supplier<Block> statue = BLOCKS.get("saturn_statue");
        return statue != null ? statue.get() : ModBlocks.MOONSTONE.get();
    }

    static void registerBlocks() {
        // Entries whose base block is not registered yet are deferred to a second pass
        List<ModDecor> patinas = new ArrayList<>();
        for (ModDecor d : ALL) {
            // An entry is registered in the first pass when it has no base or when its base was
            // already put into BLOCKS earlier in this loop. Example: if x_stairs (base x) is
            // listed before x, x_stairs is deferred and registered after x.
            if (d.base == null || BLOCKS.containsKey(d.base)) {
                BLOCKS.put(d.id, ModBlocks.BLOCKS.register(d.id, d::create));
            } else {
                patinas.add(d);
            }
        }
        // Registers the deferred entries in list order, after every first-pass entry, without
        // checking their bases again.
        for (ModDecor p : patinas) {
            BLOCKS.put(p.id, ModBlocks.BLOCKS.register(p.id, p::create));
        }
    }

    /**
     * Item suppliers look up their block by id only when they run. This works for entries from
     * either registration pass, but registerBlocks must have run first.
     */
    static void registerItems() {
        for (ModDecor d : ALL) {
            String id = d.id;
            // Patina entries get a PatinaBlockItem and pass Patina::stages to the decor tab as an
            // extra argument. All other entries use the shared block-item helper.
            if (d.patina) {
                ModTab.DECOR.add(d.section, ModItems.ITEMS.register(id, key ->
                        new PatinaBlockItem(BLOCKS.get(id).get(),
                                new Item.Properties().setId(key).useBlockDescriptionPrefix())), Patina::stages);
            } else {
                ModItems.registerBlockItem(id, () -> BLOCKS.get(id).get(), ModTab.DECOR, d.section);
            }
        }
    }

    /**
     * Builds the block for one entry once its registry key is known. Patina entries only get
     * kind-specific properties here, and PatinaBlocks builds them with the base looked up lazily.
     * Every other kind picks a concrete class below, and an unrecognized kind gives a plain Block.
     */
    private Block create(ResourceKey<Block> key) {
        BlockBehaviour.Properties properties = properties().setId(key);
        if (patina) {
            BlockBehaviour.Properties full = switch (kind) {
                // VaseBlock::light replaces any constant light level that properties() set for
                // this entry.
                case "vase" -> seeThrough(properties).pushReaction(PushReaction.POPPED)
                        .lightLevel(VaseBlock::light);
                case "lantern" -> seeThrough(properties).pushReaction(PushReaction.POPPED);
                case "beam", "column" -> properties.noOcclusion();
                default -> properties;
            };
            return PatinaBlocks.create(kind, full, lower, size, () -> BLOCKS.get(base).get());
        }
        return switch (kind) {
            // Pistons cannot push statues, while vases, druses, candles, sconces, lanterns and
            // curtains pop off when pushed.
            case "statue", "tall" -> new StatueBlock(seeThrough(properties).pushReaction(PushReaction.IMMOVEABLE), lower, upper);
            case "relief" -> new ReliefBlock(properties);
            case "vase" -> new VaseBlock(seeThrough(properties).pushReaction(PushReaction.POPPED)
                    .lightLevel(VaseBlock::light), lower);
            // A druse is sized from its first lower box. Without one, it is 12 by 12.
            case "druse" -> new DruseBlock(seeThrough(properties).pushReaction(PushReaction.POPPED),
                    width(lower), height(lower));
            case "mural" -> MuralBlock.of(size, properties);
            case "louver" -> new FacingDecorBlock(seeThrough(properties), lower);
            case "candles" -> new DecorCandleBlock(seeThrough(properties).pushReaction(PushReaction.POPPED)
                    .lightLevel(CandleBlock.LIGHT_EMISSION), lower);
            case "sconce" -> new SconceBlock(seeThrough(properties).pushReaction(PushReaction.POPPED));
            case "lantern" -> new LanternBlock(seeThrough(properties).pushReaction(PushReaction.POPPED));
            // Unlike the patina path, stairs and cornices resolve their base block at once, so the
            // base id must already be in BLOCKS when this runs or it throws.
            case "stairs", "cornice" -> new FamilyStairBlock(BLOCKS.get(base).get().defaultBlockState(), properties);
            case "slab" -> new SlabBlock(properties);
            case "column" -> new ColumnBlock(properties.noOcclusion());
            // A size of zero, which is the default when the entry has none, uses BeamBlock's
            // constructor that takes no size.
            case "beam" -> size > 0 ? new BeamBlock(properties.noOcclusion(), size) : new BeamBlock(properties.noOcclusion());
            // Only trusses are see-through; plain pillars keep full occlusion.
            case "pillar", "truss" -> new RotatedPillarBlock(kind.equals("truss") ? seeThrough(properties) : properties);
            case "railing" -> new FenceBlock(properties);
            case "bars", "pane" -> new DecorBarsBlock(seeThrough(properties));
            case "glass" -> new TranslucentBlock(seeThrough(properties));
            case "curtain" -> new CurtainBlock(seeThrough(properties).noCollision().pushReaction(PushReaction.POPPED));
            default -> new Block(properties);
        };
    }

    /**
     * Width is element 3 minus element 0, and height is element 4 minus element 1, of the first
     * lower box. For the box 2,0,2,14,10,14 that gives a width of 12 and a height of 10. With no
     * boxes, both default to 12.
     */
    private static double width(List<double[]> lower) {
        return lower.isEmpty() ? 12 : lower.getFirst()[3] - lower.getFirst()[0];
    }

    private static double height(List<double[]> lower) {
        return lower.isEmpty() ? 12 : lower.getFirst()[4] - lower.getFirst()[1];
    }

    /**
     * Turns off occlusion and rules out mob spawning on the block, redstone conduction through it,
     * suffocation inside it and view blocking.
     */
    private static BlockBehaviour.Properties seeThrough(BlockBehaviour.Properties properties) {
        return properties.noOcclusion()
                .isValidSpawn((s, g, p, e) -> false)
                .isRedstoneConductor((s, g, p) -> false)
                .isSuffocating((s, g, p) -> false)
                .isViewBlocking((s, g, p, h) -> false);
    }

    /**
     * Properties shared by every entry, before create applies the kind-specific changes.
     */
    private BlockBehaviour.Properties properties() {
        BlockBehaviour.Properties p = BlockBehaviour.Properties.of()
                .mapColor(mapColor())
                .strength(strength, Math.max(strength, 6))
                .sound(soundType());
        // Glass, panes, candles and curtains drop without the correct tool, while every other kind
        // requires it.
        if (!kind.equals("glass") && !kind.equals("pane") && !kind.equals("candles")
                && !kind.equals("curtain")) {
            p.requiresCorrectToolForDrops();
        }
        // A light of zero or below leaves the default light level unchanged.
        if (light > 0) {
            int l = light;
            p.lightLevel(s -> l);
        }
        return p;
    }

    /**
     * Matches the sound name exactly, including case. Any other name, a typo included, falls back
     * to copper.
     */
    private SoundType soundType() {
        return switch (sound) {
            case "stone" -> SoundType.STONE;
            case "calcite" -> SoundType.CALCITE;
            case "deepslate" -> SoundType.DEEPSLATE;
            case "tuff" -> SoundType.TUFF;
            case "metal" -> SoundType.METAL;
            case "lantern" -> SoundType.LANTERN;
            case "glass" -> SoundType.GLASS;
            case "chain" -> SoundType.CHAIN;
            case "wool" -> SoundType.WOOL;
            case "decorated_pot" -> SoundType.DECORATED_POT;
            case "amethyst" -> SoundType.AMETHYST;
            case "amethyst_cluster" -> SoundType.AMETHYST_CLUSTER;
            case "basalt" -> SoundType.BASALT;
            case "nether_bricks" -> SoundType.NETHER_BRICKS;
            case "bone_block" -> SoundType.BONE_BLOCK;
            case "mud_bricks" -> SoundType.MUD_BRICKS;
            case "fungus" -> SoundType.FUNGUS;
            case "candle" -> SoundType.CANDLE;
            default -> SoundType.COPPER;
        };
    }

    /**
     * Matches the color name exactly against the listed MapColor constant names. Any name not
     * listed falls back to COLOR_BLUE.
     */
    private MapColor mapColor() {
        return switch (color) {
            case "SNOW" -> MapColor.SNOW;
            case "COLOR_BLACK" -> MapColor.COLOR_BLACK;
            case "TERRACOTTA_BROWN" -> MapColor.TERRACOTTA_BROWN;
            case "GOLD" -> MapColor.GOLD;
            case "EMERALD" -> MapColor.EMERALD;
            case "QUARTZ" -> MapColor.QUARTZ;
            case "COLOR_LIGHT_GRAY" -> MapColor.COLOR_LIGHT_GRAY;
            case "COLOR_PINK" -> MapColor.COLOR_PINK;
            case "COLOR_RED" -> MapColor.COLOR_RED;
            case "TERRACOTTA_RED" -> MapColor.TERRACOTTA_RED;
            case "LAPIS" -> MapColor.LAPIS;
            case "NONE" -> MapColor.NONE;
            case "COLOR_CYAN" -> MapColor.COLOR_CYAN;
            case "COLOR_PURPLE" -> MapColor.COLOR_PURPLE;
            case "DIAMOND" -> MapColor.DIAMOND;
            case "COLOR_YELLOW" -> MapColor.COLOR_YELLOW;
            case "COLOR_MAGENTA" -> MapColor.COLOR_MAGENTA;
            case "COLOR_LIGHT_BLUE" -> MapColor.COLOR_LIGHT_BLUE;
            case "METAL" -> MapColor.METAL;
            case "COLOR_ORANGE" -> MapColor.COLOR_ORANGE;
            case "SAND" -> MapColor.SAND;
            case "TERRACOTTA_ORANGE" -> MapColor.TERRACOTTA_ORANGE;
            case "TERRACOTTA_PINK" -> MapColor.TERRACOTTA_PINK;
            case "STONE" -> MapColor.STONE;
            case "COLOR_GRAY" -> MapColor.COLOR_GRAY;
            case "COLOR_GREEN" -> MapColor.COLOR_GREEN;
            case "COLOR_LIGHT_GREEN" -> MapColor.COLOR_LIGHT_GREEN;
            case "DEEPSLATE" -> MapColor.DEEPSLATE;
            case "FIRE" -> MapColor.FIRE;
            case "NETHER" -> MapColor.NETHER;
            case "TERRACOTTA_GRAY" -> MapColor.TERRACOTTA_GRAY;
            case "TERRACOTTA_YELLOW" -> MapColor.TERRACOTTA_YELLOW;
            case "TERRACOTTA_WHITE" -> MapColor.TERRACOTTA_WHITE;
            case "TERRACOTTA_PURPLE" -> MapColor.TERRACOTTA_PURPLE;
            case "TERRACOTTA_BLUE" -> MapColor.TERRACOTTA_BLUE;
            case "TERRACOTTA_BLACK" -> MapColor.TERRACOTTA_BLACK;
            case "COLOR_BROWN" -> MapColor.COLOR_BROWN;
            default -> MapColor.COLOR_BLUE;
        };
    }

    /**
     * Holds the three required fields of each pots entry exactly as read, with no check on the
     * names.
     */
    public record Pot(String plant, String item, int light) {
    }
}
