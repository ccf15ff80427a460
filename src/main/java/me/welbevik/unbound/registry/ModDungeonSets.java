/*
 * Loads the dungeon block sets from a bundled JSON resource into the immutable list ALL when the
 * class initializes, then registers nine blocks and one block item per set. The load step builds
 * ALL. The registerBlocks step fills BLOCKS with registry suppliers keyed by block id. Both block
 * and registerItems read BLOCKS, so registerBlocks has to run before either of them. The of method
 * finds a set by world name.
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
import java.util.Optional;
import java.util.function.Supplier;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.block.TranslucentBlock;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RotatedPillarBlock;

/**
 * Наборы блоков подземелий из dungeon_sets.json, по одному на мир.
 */
public record ModDungeonSets(
        String id, String world, String sound, int accent,
        String bricks, String cracked, String carved, String tiles, String pillar,
        String lamp, String lattice, String fragile, String loose) {

    /**
     * Built once during class initialization. If the resource is missing or any entry is
     * malformed, the error is logged and ALL keeps only the sets parsed before the failure, which
     * may be none.
     */
    public static final List<ModDungeonSets> ALL = load();

    private static List<ModDungeonSets> load() {
        List<ModDungeonSets> out = new ArrayList<>();

        String path = "assets/unbound/dungeon_sets.json";
        try (InputStream in = ModDungeonSets.class.getClassLoader().getResourceAsStream(path)) {
            if (in == null) throw new IllegalStateException("no " + path);
            // The root must be an object holding a "sets" array. Every entry needs all keys except
            // fragile_tiles and loose_bricks, because a missing key makes get return null and the
            // following call throws.
            JsonArray arr = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8))
                    .getAsJsonObject().getAsJsonArray("sets");
            for (JsonElement el : arr) {
                JsonObject o = el.getAsJsonObject();
                // The accent drops its first character and parses the rest as base 16, so
                // "#FF8A3C" becomes 16747068. When fragile_tiles or loose_bricks is absent, the id
                // gets a suffix, so id "ruins" yields "ruins_fragile_tiles".
                out.add(new ModDungeonSets(
                        o.get("id").getAsString(), o.get("world").getAsString(), o.get("sound").getAsString(),
                        Integer.parseInt(o.get("accent").getAsString().substring(1), 16),
                        o.get("bricks").getAsString(), o.get("cracked_bricks").getAsString(),
                        o.get("carved_bricks").getAsString(), o.get("tiles").getAsString(),
                        o.get("pillar").getAsString(), o.get("lamp").getAsString(),
                        o.get("lattice").getAsString(),
                        o.has("fragile_tiles") ? o.get("fragile_tiles").getAsString() : o.get("id").getAsString() + "_fragile_tiles",
                        o.has("loose_bricks") ? o.get("loose_bricks").getAsString() : o.get("id").getAsString() + "_loose_bricks"));
            }
        } catch (Exception e) {
            // One catch covers I/O, JSON syntax, missing keys and bad hex, so a single bad entry
            // stops all later sets from loading.
            ModCommon.LOGGER.error("Cannot read the dungeon block sets", e);
        }
        return Collections.unmodifiableList(out);
    }

    /** Все девять блоков набора. */
    public List<String> blocks() {
        // The order is fixed, and registerItems relies on it to register items in this order.
        return List.of(bricks, cracked, carved, tiles, pillar, lamp, lattice, fragile, loose);
    }

    public static Optional<ModDungeonSets> of(String world) {
        // A linear scan where the first set whose world matches wins if several share a world.
        for (ModDungeonSets s : ALL) if (s.world.equals(world)) return Optional.of(s);
        return Optional.empty();
    }

    /**
     * Keyed by block id in registration order. A duplicate id across sets replaces the earlier
     * supplier in this map. Only registerBlocks fills it.
     */
    private static final Map<String, Supplier<Block>> BLOCKS = new LinkedHashMap<>();

    /**
     * Throws NullPointerException when the id was never put by registerBlocks.
     */
    public static Block block(String id) { return BLOCKS.get(id).get(); }

    static void registerBlocks() {
        for (ModDungeonSets set : ALL) {
            // The sound is resolved once per set and shared by all nine blocks.
            var sound = sound(set.sound);
            // Four plain cubes use identical stone properties.
            for (String id : List.of(set.bricks(), set.cracked(), set.carved(), set.tiles()))
                BLOCKS.put(id, ModBlocks.BLOCKS.register(id, key -> new Block(stone(sound).setId(key))));
            // The pillar is a RotatedPillarBlock, so it can be placed along any axis.
            BLOCKS.put(set.pillar(),
                    ModBlocks.BLOCKS.register(set.pillar(), key -> new RotatedPillarBlock(stone(sound).setId(key))));
            // The lamp emits light level 15 in every state.
            BLOCKS.put(set.lamp(), ModBlocks.BLOCKS.register(set.lamp(),
                    key -> new Block(stone(sound).lightLevel(s -> 15).setId(key))));
            // Решётка: прозрачная, без спавна, удушья, проводимости и не закрывает обзор.
            BLOCKS.put(set.lattice(),
                    ModBlocks.BLOCKS.register(set.lattice(), key -> new TranslucentBlock(
                            stone(sound).noOcclusion()
                                    .isValidSpawn((s, g, p, t) -> false)
                                    .isRedstoneConductor((s, g, p) -> false)
                                    .isSuffocating((s, g, p) -> false)
                                    .isViewBlocking((s, g, p, q) -> false)
                                    .setId(key))));
            // The fragile floor skips occlusion so that faces next to it still render.
            BLOCKS.put(set.fragile(),
                    ModBlocks.BLOCKS.register(set.fragile(),
                            key -> new me.welbevik.unbound.block.dungeon.FragileFloorBlock(
                                    stone(sound).noOcclusion().setId(key))));
            // The loose bricks keep full occlusion, so they render like ordinary masonry.
            BLOCKS.put(set.loose(),
                    ModBlocks.BLOCKS.register(set.loose(),
                            key -> new me.welbevik.unbound.block.dungeon.SecretWallBlock(
                                    stone(sound).setId(key))));
        }
    }

    /** Общие свойства кладки подземелий. */
    private static net.minecraft.world.level.block.state.BlockBehaviour.Properties stone(
            net.minecraft.world.level.block.SoundType sound) {
        // Returns a new Properties object on each call, so later per-block changes such as light
        // or noOcclusion do not leak between blocks. Hardness is 3.5 and blast resistance is 12.
        // Drops require the correct tool, and pistons cannot move these blocks.
        return net.minecraft.world.level.block.state.BlockBehaviour.Properties.of()
                .mapColor(net.minecraft.world.level.material.MapColor.COLOR_GRAY).strength(3.5f, 12f).sound(sound)
                .requiresCorrectToolForDrops()
                .pushReaction(net.minecraft.world.level.material.PushReaction.IMMOVEABLE);
    }

    private static net.minecraft.world.level.block.SoundType sound(String s) {
        // Any name not listed here, including a misspelling, falls back to DEEPSLATE without an
        // error.
        return switch (s) {
            case "tuff" -> net.minecraft.world.level.block.SoundType.TUFF;
            case "amethyst" -> net.minecraft.world.level.block.SoundType.AMETHYST;
            case "calcite" -> net.minecraft.world.level.block.SoundType.CALCITE;
            case "basalt" -> net.minecraft.world.level.block.SoundType.BASALT;
            case "copper" -> net.minecraft.world.level.block.SoundType.COPPER;
            default -> net.minecraft.world.level.block.SoundType.DEEPSLATE;
        };
    }

    static void registerItems() {
        // The item supplier looks up BLOCKS only when it is called, so items can be declared in
        // any order relative to the block suppliers being resolved.
        for (ModDungeonSets set : ALL)
            for (String id : set.blocks())
                ModItems.registerBlockItem(id, () -> BLOCKS.get(id).get(), ModTab.WORLDS, 3);
    }
}
