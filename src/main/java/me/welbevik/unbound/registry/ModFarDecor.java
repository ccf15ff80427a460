/*
 * Registers three stone families, a set of decorative blocks and one tapestry per world tag, each
 * with a block item, and records every block's supplier by path so block(...) can look it up
 * later. Lookups only succeed for paths that registerBlocks has already passed through add. The
 * world method turns a dimension key into a 1-based position in WORLDS. The two player methods
 * look up tapestry items by "tapestry_" + world and put them into the inventory, with reweave
 * first taking REWEAVE sheer gauze.
 */
package me.welbevik.unbound.registry;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import me.welbevik.unbound.block.decor.FamilyStairBlock;
import me.welbevik.unbound.block.decor.LarvaJarBlock;
import me.welbevik.unbound.block.decor.SheerGlassBlock;
import me.welbevik.unbound.block.decor.TapestryBlock;

import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CarpetBlock;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.WallBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;

/**
 * The family blocks, the far decor, and the tapestries.
 */
public final class ModFarDecor {

    /** The world tags, one tapestry each. */
    public static final List<String> WORLDS = List.of("end", "facet", "hive", "breath", "eye",
            "earth", "mars", "jupiter", "saturn", "venus", "forge", "ash", "mycelium",
            "lament");

    /** How much sheer gauze one reweave takes. */
    public static final int REWEAVE = 2;

    /**
     * Both section numbers go to ModItems.registerBlockItem as its section argument.
     */
    private static final int DECOR_SECTION = 91;
    private static final int FAMILY_SECTION = 2;

    /**
     * Keyed by registry path, filled only by add, and kept in insertion order.
     */
    private static final Map<String, Supplier<? extends Block>> BLOCKS = new LinkedHashMap<>();

    private ModFarDecor() {
    }

    /**
     * Map.get returns null for a path that add never saw, so an unknown id throws
     * NullPointerException here.
     */
    public static Block block(String id) {
        return BLOCKS.get(id).get();
    }

    private static void add(String path, ModTab tab, int section,
                            java.util.function.Function<BlockBehaviour.Properties, Block> make,
                            java.util.function.Supplier<BlockBehaviour.Properties> props) {
        // The Properties supplier is called inside the function passed to register, and setId
        // stamps the id that register hands in, so each block gets its own Properties instance.
        var block = ModBlocks.BLOCKS.register(path, id -> make.apply(props.get().setId(id)));
        BLOCKS.put(path, block);
        ModItems.registerBlockItem(path, block, tab, section);
    }

    /** A rock and its bricks, chiseled and polished forms, slabs, stairs and wall. */
    private static void family(String rock) {
        // Each family member copies every property of the base block, so a block must already be
        // registered under the rock name when this supplier runs.
        var props = (java.util.function.Supplier<BlockBehaviour.Properties>) () -> BlockBehaviour.Properties.ofFullCopy(ModBlocks.BLOCKS.get(rock));
        for (String block : List.of(rock + "_bricks", "chiseled_" + rock, "polished_" + rock)) {
            add(block, ModTab.WORLDS, FAMILY_SECTION, Block::new, props);
        }
        add(rock + "_slab", ModTab.WORLDS, FAMILY_SECTION, SlabBlock::new, props);
        add(rock + "_brick_slab", ModTab.WORLDS, FAMILY_SECTION, SlabBlock::new, props);
        // The bricks were registered in the loop above, so the brick stairs can take their base
        // state from them.
        String bricks = rock + "_bricks";
        // Plain stairs use the rock's default state, while brick stairs use the bricks' default
        // state.
        add(rock + "_stairs", ModTab.WORLDS, FAMILY_SECTION,
                properties -> new FamilyStairBlock(ModBlocks.BLOCKS.get(rock).defaultBlockState(), properties), props);
        add(rock + "_brick_stairs", ModTab.WORLDS, FAMILY_SECTION,
                properties -> new FamilyStairBlock(ModBlocks.BLOCKS.get(bricks).defaultBlockState(), properties), props);
        add(rock + "_brick_wall", ModTab.WORLDS, FAMILY_SECTION, WallBlock::new, props);
    }

    static void registerBlocks() {
        add("core_iron_block", ModTab.WORLDS, FAMILY_SECTION, Block::new,
                () -> BlockBehaviour.Properties.of()
                        .mapColor(MapColor.METAL)
                        .strength(5.0F, 6.0F)
                        .requiresCorrectToolForDrops()
                        .sound(SoundType.NETHERITE_BLOCK));

        // The stone families.
        family("ringwoodite_rock");
        family("buried_rock");
        // core_iron_block is registered by the add at the top of this method, which is why that
        // add comes before this family call.
        family("core_iron_block");

        // The far decor.
        add("decayed_bridgmanite_block", ModTab.DECOR, DECOR_SECTION, Block::new,
                () -> BlockBehaviour.Properties.of()
                        .mapColor(MapColor.COLOR_BROWN)
                        .strength(0.6F)
                        .sound(SoundType.SAND));
        // The three carpets share identical properties and differ only by path.
        for (String carpet : List.of("sargasso_carpet", "scar_carpet", "sampler_carpet")) {
            add(carpet, ModTab.DECOR, DECOR_SECTION, CarpetBlock::new,
                    () -> BlockBehaviour.Properties.of()
                            .mapColor(MapColor.COLOR_ORANGE)
                            .strength(0.1F)
                            .sound(SoundType.WOOL)
                            .ignitedByLava());
        }

        // The tapestries, one per world.
        for (String world : WORLDS) {
            // The path "tapestry_" + world is the same id that the private tapestry(String) looks
            // up in the item registry.
            add("tapestry_" + world, ModTab.DECOR, DECOR_SECTION, TapestryBlock::new,
                    () -> BlockBehaviour.Properties.of()
                            .mapColor(MapColor.COLOR_PURPLE)
                            .strength(0.3F)
                            .sound(SoundType.WOOL)
                            .noCollision()
                            .noOcclusion()
                            .ignitedByLava());
        }

        // The glass gives light level 3 whenever its WORLD property is above 0, and no light when
        // it is 0.
        add("sheer_glass", ModTab.DECOR, DECOR_SECTION, SheerGlassBlock::new,
                () -> BlockBehaviour.Properties.ofFullCopy(Blocks.GLASS)
                        .lightLevel(state -> state.getValue(me.welbevik.unbound.block.decor.SheerGlassBlock.WORLD) > 0
                                ? 3
                                : 0));

        // The showcases.
        add("larva_jar", ModTab.DECOR, DECOR_SECTION, LarvaJarBlock::new,
                () -> BlockBehaviour.Properties.of()
                        .mapColor(MapColor.COLOR_LIGHT_BLUE)
                        .strength(0.3F)
                        .sound(SoundType.GLASS)
                        .noOcclusion()
                        .lightLevel(state -> 9));
        add("pressure_showcase", ModTab.DECOR, DECOR_SECTION, Block::new,
                () -> BlockBehaviour.Properties.of()
                        .mapColor(MapColor.METAL)
                        .strength(3.0F, 9.0F)
                        .requiresCorrectToolForDrops()
                        .sound(SoundType.GLASS)
                        .noOcclusion()
                        .lightLevel(state -> 7));
    }

    /** Which world a dimension is: its index in WORLDS plus one, or 0 if it is none of them. */
    public static int world(ResourceKey<Level> dimension) {
        // The overworld and the End are vanilla keys and are matched by identity; any other
        // dimension goes through Worlds.of.
        String id = dimension == Level.OVERWORLD
                ? "earth"
                : dimension == Level.END ? "end" : null;
        if (id == null) {
            var world = me.welbevik.unbound.rocket.Worlds.of(dimension);
            // An unknown dimension gets "", which is not in WORLDS, so indexOf yields -1 and the
            // result is 0. For example, END maps to "end" at index 0 and returns 1, and OVERWORLD
            // maps to "earth" at index 5 and returns 6.
            id = world == null ? "" : world.id();
        }
        return WORLDS.indexOf(id) + 1;
    }

    /**
     * Callers treat Items.AIR as meaning that no tapestry is registered for that world.
     */
    private static net.minecraft.world.item.Item tapestry(String world) {
        return net.minecraft.core.registries.BuiltInRegistries.ITEM.getValue(
                me.welbevik.unbound.ModCommon.id("tapestry_" + world));
    }

    /** Gives a player the tapestry of a world, if there is one. */
    public static void tapestry(net.minecraft.server.level.ServerPlayer player, String world) {
        var item = tapestry(world);
        if (item == net.minecraft.world.item.Items.AIR) {
            return;
        }
        // placeItemBackInInventory fills free room in the inventory and drops whatever does not
        // fit.
        player.getInventory().placeItemBackInInventory(
                new net.minecraft.world.item.ItemStack(item),
                net.minecraft.util.Prediction.SERVER_ONLY);
    }

    /** Trades REWEAVE sheer gauze for a world's tapestry. */
    public static void reweave(net.minecraft.server.level.ServerPlayer player, String world) {
        var tapestry = tapestry(world);
        var fiber = net.minecraft.core.registries.BuiltInRegistries.ITEM.getValue(
                me.welbevik.unbound.ModCommon.id("sheer_gauze"));
        if (tapestry == net.minecraft.world.item.Items.AIR || fiber == net.minecraft.world.item.Items.AIR) {
            return;
        }
        // The count is checked first so that a player with too little gauze loses nothing.
        if (player.getInventory().countItem(fiber) < REWEAVE) {
            return;
        }
        // With simulate false, up to REWEAVE matching items are removed, even when they are spread
        // over several stacks; for example, two stacks of 1 each are both emptied.
        net.minecraft.world.ContainerHelper.clearOrCountMatchingItems(
                player.getInventory(), stack -> stack.is(fiber), REWEAVE, false);
        var woven = new net.minecraft.world.item.ItemStack(tapestry);
        // A copy goes into the inventory because woven is used again below for its hover name, and
        // placing a stack can shrink it.
        player.getInventory().placeItemBackInInventory(woven.copy(),
                net.minecraft.util.Prediction.SERVER_ONLY);
        // The message gets the tapestry name, the amount taken and the gauze name, in that order.
        me.welbevik.unbound.notice.Notice.send(player, me.welbevik.unbound.notice.Notice.Kind.DONE,
                net.minecraft.network.chat.Component.translatable(
                        "message.unbound.far_decor.rewoven", woven.getHoverName(), REWEAVE,
                        new net.minecraft.world.item.ItemStack(fiber).getHoverName()));
        // With a null player, the sound plays for everyone nearby, the reweaving player included.
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                ModSounds.layer(SoundEvents.UI_LOOM_TAKE_RESULT),
                SoundSource.PLAYERS, 1.2F, 0.8F);
    }

}
