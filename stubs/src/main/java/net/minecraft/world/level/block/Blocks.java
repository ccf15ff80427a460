// Stand-in for Minecraft's net.minecraft.world.level.block.Blocks: the vanilla blocks the mod names, as plain blocks.
package net.minecraft.world.level.block;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.state.BlockBehaviour.Properties;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.material.MapColor;

public final class Blocks {
    /**
     * Air, void air and cave air are plain Block objects marked air here, where Minecraft makes
     * them AirBlock.
     */
    public static final Block AIR = register("air", new Block(Properties.of().setId(key("air")).air().noCollision().noLootTable().replaceable()));
    public static final Block AMETHYST_BLOCK = register("amethyst_block", new Block(Properties.of().setId(key("amethyst_block")).mapColor(MapColor.COLOR_PURPLE).strength(1.5F).sound(SoundType.AMETHYST)));
    public static final BarrelBlock BARREL = register("barrel", new BarrelBlock(Properties.of().setId(key("barrel")).mapColor(MapColor.WOOD).strength(2.5F).sound(SoundType.WOOD)));
    public static final Block BEDROCK = register("bedrock", new Block(Properties.of().setId(key("bedrock")).mapColor(MapColor.STONE).strength(-1.0F, 3600000.0F).noLootTable()));
    /**
     * Stone and metal blocks here lack Minecraft's requiresCorrectToolForDrops, and several take a
     * shared 1.5 and 6.0 strength instead of their own, among them gravel, gold, iron, end stone
     * and sandstone.
     */
    public static final Block BLACKSTONE = register("blackstone", new Block(Properties.of().setId(key("blackstone")).mapColor(MapColor.COLOR_BLACK).strength(1.5F, 6.0F).sound(SoundType.STONE)));
    public static final HalfTransparentBlock BLUE_ICE = register("blue_ice", new HalfTransparentBlock(Properties.of().setId(key("blue_ice")).mapColor(MapColor.ICE).strength(2.8F).friction(0.989F).sound(SoundType.GLASS)));
    /**
     * A plain Block, so unlike Minecraft's CactusBlock it has no age, never grows and hurts
     * nothing that touches it.
     */
    public static final Block CACTUS = register("cactus", new Block(Properties.of().setId(key("cactus")).randomTicks().strength(0.4F).sound(SoundType.WOOL)));
    public static final Block COARSE_DIRT = register("coarse_dirt", new Block(Properties.of().setId(key("coarse_dirt")).mapColor(MapColor.DIRT).strength(1.5F, 6.0F).sound(SoundType.GRAVEL)));
    public static final Block COBBLESTONE = register("cobblestone", new Block(Properties.of().setId(key("cobblestone")).mapColor(MapColor.STONE).strength(1.5F, 6.0F).sound(SoundType.STONE)));
    public static final Block COBWEB = register("cobweb", new Block(Properties.of().setId(key("cobweb")).noCollision().strength(4.0F)));
    public static final Block CRYING_OBSIDIAN = register("crying_obsidian", new Block(Properties.of().setId(key("crying_obsidian")).mapColor(MapColor.COLOR_BLACK).strength(1.5F, 6.0F).sound(SoundType.STONE)));
    public static final Block DIRT = register("dirt", new Block(Properties.of().setId(key("dirt")).mapColor(MapColor.DIRT).strength(0.5F).sound(SoundType.GRAVEL)));
    /**
     * End gateway and end portal are plain blocks here, with no block entity and no teleport on
     * entry as in Minecraft.
     */
    public static final Block END_GATEWAY = register("end_gateway", new Block(Properties.of().setId(key("end_gateway")).noCollision().strength(-1.0F, 3600000.0F).noLootTable().lightLevel(state -> 15)));
    public static final Block END_PORTAL = register("end_portal", new Block(Properties.of().setId(key("end_portal")).noCollision().strength(-1.0F, 3600000.0F).noLootTable().lightLevel(state -> 15)));
    public static final Block END_ROD = register("end_rod", new Block(Properties.of().setId(key("end_rod")).instabreak().lightLevel(state -> 14).sound(SoundType.WOOD).noOcclusion()));
    public static final Block END_STONE = register("end_stone", new Block(Properties.of().setId(key("end_stone")).mapColor(MapColor.SAND).strength(1.5F, 6.0F).sound(SoundType.STONE)));
    public static final FireBlock FIRE = register("fire", new FireBlock(Properties.of().setId(key("fire")).mapColor(MapColor.FIRE).replaceable().noCollision().instabreak().lightLevel(state -> 15)));
    public static final TransparentBlock GLASS = register("glass", new TransparentBlock(Properties.of().setId(key("glass")).strength(0.3F).sound(SoundType.GLASS).noOcclusion()));
    public static final Block GOLD_BLOCK = register("gold_block", new Block(Properties.of().setId(key("gold_block")).mapColor(MapColor.GOLD).strength(1.5F, 6.0F).sound(SoundType.METAL)));
    /**
     * Lacks Minecraft's snowy property and its spreading onto dirt.
     */
    public static final Block GRASS_BLOCK = register("grass_block", new Block(Properties.of().setId(key("grass_block")).strength(0.6F).sound(SoundType.GRASS)));
    /**
     * A plain Block, so it does not fall as Minecraft's gravel does.
     */
    public static final Block GRAVEL = register("gravel", new Block(Properties.of().setId(key("gravel")).mapColor(MapColor.STONE).strength(1.5F, 6.0F).sound(SoundType.GRAVEL)));
    public static final Block HONEYCOMB_BLOCK = register("honeycomb_block", new Block(Properties.of().setId(key("honeycomb_block")).mapColor(MapColor.COLOR_ORANGE).strength(1.5F, 6.0F).sound(SoundType.STONE)));
    public static final HalfTransparentBlock ICE = register("ice", new HalfTransparentBlock(Properties.of().setId(key("ice")).mapColor(MapColor.ICE).friction(0.98F).randomTicks().strength(0.5F).sound(SoundType.GLASS).noOcclusion()));
    public static final IronBarsBlock IRON_BARS = register("iron_bars", new IronBarsBlock(Properties.of().setId(key("iron_bars")).strength(5.0F, 6.0F).sound(SoundType.METAL).noOcclusion()));
    public static final Block IRON_BLOCK = register("iron_block", new Block(Properties.of().setId(key("iron_block")).mapColor(MapColor.METAL).strength(1.5F, 6.0F).sound(SoundType.METAL)));
    /**
     * Light is fixed at 15 with no level property, where Minecraft's light block takes its level
     * from a LEVEL property.
     */
    public static final Block LIGHT = register("light", new Block(Properties.of().setId(key("light")).replaceable().noCollision().noLootTable().noOcclusion().lightLevel(state -> 15)));
    public static final MagmaBlock MAGMA_BLOCK = register("magma_block", new MagmaBlock(Properties.of().setId(key("magma_block")).mapColor(MapColor.NETHER).strength(0.5F).lightLevel(state -> 3)));
    public static final Block MOSS_BLOCK = register("moss_block", new Block(Properties.of().setId(key("moss_block")).mapColor(MapColor.COLOR_GREEN).strength(1.5F, 6.0F).sound(SoundType.MOSS)));
    /**
     * No axis property and no travel between dimensions, unlike Minecraft's portal block.
     */
    public static final Block NETHER_PORTAL = register("nether_portal", new Block(Properties.of().setId(key("nether_portal")).noCollision().strength(-1.0F).noLootTable().lightLevel(state -> 11)));
    public static final Block PACKED_ICE = register("packed_ice", new Block(Properties.of().setId(key("packed_ice")).mapColor(MapColor.ICE).friction(0.98F).strength(0.5F).sound(SoundType.GLASS)));
    public static final Block POWDER_SNOW = register("powder_snow", new Block(Properties.of().setId(key("powder_snow")).mapColor(MapColor.SNOW).strength(0.25F).sound(SoundType.POWDER_SNOW).dynamicShape()));
    public static final Block PURPUR_BLOCK = register("purpur_block", new Block(Properties.of().setId(key("purpur_block")).mapColor(MapColor.COLOR_MAGENTA).strength(1.5F, 6.0F).sound(SoundType.STONE)));
    public static final RotatedPillarBlock PURPUR_PILLAR = register("purpur_pillar", new RotatedPillarBlock(Properties.of().setId(key("purpur_pillar")).mapColor(MapColor.COLOR_MAGENTA).strength(1.5F, 6.0F)));
    public static final Block ROOTED_DIRT = register("rooted_dirt", new Block(Properties.of().setId(key("rooted_dirt")).mapColor(MapColor.COLOR_BROWN).strength(1.5F, 6.0F).sound(SoundType.ROOTED_DIRT)));
    public static final Block SANDSTONE = register("sandstone", new Block(Properties.of().setId(key("sandstone")).mapColor(MapColor.SAND).strength(1.5F, 6.0F).sound(SoundType.STONE)));
    public static final Block SMOOTH_BASALT = register("smooth_basalt", new Block(Properties.of().setId(key("smooth_basalt")).mapColor(MapColor.COLOR_BLACK).strength(1.5F, 6.0F).sound(SoundType.BASALT)));
    public static final FireBlock SOUL_FIRE = register("soul_fire", new FireBlock(Properties.of().setId(key("soul_fire")).mapColor(MapColor.COLOR_LIGHT_BLUE).replaceable().noCollision().instabreak().lightLevel(state -> 10)));
    public static final Block STONE = register("stone", new Block(Properties.of().setId(key("stone")).mapColor(MapColor.STONE).strength(1.5F, 6.0F).sound(SoundType.STONE)));
    /**
     * A BushBlock, so it lacks the age, berries and damage to passing entities of Minecraft's
     * SweetBerryBushBlock.
     */
    public static final BushBlock SWEET_BERRY_BUSH = register("sweet_berry_bush", new BushBlock(Properties.of().setId(key("sweet_berry_bush")).randomTicks().noCollision().sound(SoundType.SWEET_BERRY_BUSH)));
    public static final TintedGlassBlock TINTED_GLASS = register("tinted_glass", new TintedGlassBlock(Properties.of().setId(key("tinted_glass")).strength(0.3F).sound(SoundType.GLASS).noOcclusion()));
    public static final Block TUFF = register("tuff", new Block(Properties.of().setId(key("tuff")).mapColor(MapColor.TERRACOTTA_GRAY).strength(1.5F, 6.0F).sound(SoundType.TUFF)));
    public static final LiquidBlock WATER = register("water", new LiquidBlock(Fluids.WATER, Properties.of().setId(key("water")).mapColor(MapColor.WATER).replaceable().noCollision().liquid().noLootTable()));
    public static final LiquidBlock LAVA = register("lava", new LiquidBlock(Fluids.LAVA, Properties.of().setId(key("lava")).mapColor(MapColor.FIRE).replaceable().noCollision().liquid().noLootTable().lightLevel(state -> 15)));
    /**
     * Gives no wither effect on touch, unlike Minecraft's WitherRoseBlock.
     */
    public static final BushBlock WITHER_ROSE = register("wither_rose", new BushBlock(Properties.of().setId(key("wither_rose")).noCollision().instabreak().sound(SoundType.GRASS)));
    public static final Dyed WOOL = new Dyed(register("white_wool", new Block(Properties.of().setId(key("white_wool")).mapColor(MapColor.SNOW).strength(1.5F, 6.0F).sound(SoundType.WOOL))));
    public static final Block FARMLAND = register("farmland", new Block(Properties.of().setId(key("farmland")).mapColor(MapColor.DIRT).strength(1.5F, 6.0F).sound(SoundType.GRAVEL)));
    public static final Block SOUL_SOIL = register("soul_soil", new Block(Properties.of().setId(key("soul_soil")).mapColor(MapColor.COLOR_BROWN).strength(1.5F, 6.0F).sound(SoundType.SOUL_SOIL)));
    /**
     * Lacks Minecraft's 0.4 speed factor, so it does not slow walkers.
     */
    public static final Block SOUL_SAND = register("soul_sand", new Block(Properties.of().setId(key("soul_sand")).mapColor(MapColor.COLOR_BROWN).strength(1.5F, 6.0F).sound(SoundType.SOUL_SAND)));
    public static final Block STRUCTURE_BLOCK = register("structure_block", new Block(Properties.of().setId(key("structure_block")).mapColor(MapColor.COLOR_LIGHT_GRAY).strength(-1.0F, 3600000.0F).noLootTable()));
    public static final Block VOID_AIR = register("void_air", new Block(Properties.of().setId(key("void_air")).air().noCollision().noLootTable().replaceable()));
    public static final Block CAVE_AIR = register("cave_air", new Block(Properties.of().setId(key("cave_air")).air().noCollision().noLootTable().replaceable()));

    // Where the mod's respawn rules hook in (RespawnBedMixin, RespawnSleepMixin, RespawnAnchorMixin).
    public static final BedBlock RED_BED = register("red_bed", new BedBlock(Properties.of().setId(key("red_bed")).mapColor(MapColor.COLOR_RED).strength(0.2F).sound(SoundType.WOOD).noOcclusion()));
    public static final RespawnAnchorBlock RESPAWN_ANCHOR = register("respawn_anchor", new RespawnAnchorBlock(Properties.of().setId(key("respawn_anchor")).mapColor(MapColor.COLOR_BLACK).strength(50.0F, 1200.0F)));
    // The crafter the mod's gates hook (SpectralCrafterMixin), and the redstone block that powers it.
    public static final CrafterBlock CRAFTER = register("crafter", new CrafterBlock(Properties.of().setId(key("crafter")).mapColor(MapColor.STONE).strength(1.5F, 3.5F)));
    public static final PoweredBlock REDSTONE_BLOCK = register("redstone_block", new PoweredBlock(Properties.of().setId(key("redstone_block")).mapColor(MapColor.FIRE).strength(5.0F, 6.0F).sound(SoundType.METAL)));

    // Named by id in the mod's code (gear abilities, deep hull pieces, boss floors, probe, raiders).
    public static final Block ANVIL = register("anvil", new Block(Properties.of().setId(key("anvil")).mapColor(MapColor.METAL).strength(5.0F, 1200.0F).sound(SoundType.METAL)));
    public static final Block COAL_BLOCK = register("coal_block", new Block(Properties.of().setId(key("coal_block")).mapColor(MapColor.COLOR_BLACK).strength(5.0F, 6.0F).sound(SoundType.STONE)));
    public static final Block RAW_IRON_BLOCK = register("raw_iron_block", new Block(Properties.of().setId(key("raw_iron_block")).mapColor(MapColor.COLOR_BROWN).strength(5.0F, 6.0F).sound(SoundType.STONE)));
    public static final Block SEA_LANTERN = register("sea_lantern", new Block(Properties.of().setId(key("sea_lantern")).mapColor(MapColor.QUARTZ).strength(0.3F).sound(SoundType.GLASS).lightLevel(state -> 15)));
    public static final StairBlock STONE_BRICK_STAIRS = register("stone_brick_stairs", new StairBlock(STONE.defaultBlockState(), Properties.of().setId(key("stone_brick_stairs")).mapColor(MapColor.STONE).strength(1.5F, 6.0F).sound(SoundType.STONE)));
    public static final WallBlock STONE_BRICK_WALL = register("stone_brick_wall", new WallBlock(Properties.of().setId(key("stone_brick_wall")).mapColor(MapColor.STONE).strength(1.5F, 6.0F).sound(SoundType.STONE)));
    public static final TransparentBlock LIGHT_BLUE_STAINED_GLASS = register("light_blue_stained_glass", new TransparentBlock(Properties.of().setId(key("light_blue_stained_glass")).mapColor(MapColor.COLOR_LIGHT_BLUE).strength(0.3F).sound(SoundType.GLASS).noOcclusion()));
    public static final Block WHITE_CONCRETE = register("white_concrete", concrete("white_concrete", MapColor.SNOW));
    public static final Block ORANGE_CONCRETE = register("orange_concrete", concrete("orange_concrete", MapColor.COLOR_ORANGE));
    public static final Block LIGHT_BLUE_CONCRETE = register("light_blue_concrete", concrete("light_blue_concrete", MapColor.COLOR_LIGHT_BLUE));
    public static final Block BLACK_CONCRETE = register("black_concrete", concrete("black_concrete", MapColor.COLOR_BLACK));

    /** A family of blocks in the dye colours; the mod names the white one. */
    public record Dyed(Block white) {
    }

    private static ResourceKey<Block> key(String name) {
        return ResourceKey.create(Registries.BLOCK, Identifier.withDefaultNamespace(name));
    }

    private static Block concrete(String name, MapColor color) {
        return new Block(Properties.of().setId(key(name)).mapColor(color).strength(1.8F).sound(SoundType.STONE));
    }

    private static <B extends Block> B register(String name, B block) {
        Registry.register(BuiltInRegistries.BLOCK, key(name), block);
        return block;
    }
}
