/*
 * Declares stellar blocks and two items as static fields, so every register call runs in
 * declaration order when the class is first initialized. Haze blocks take their properties from
 * ModStellar.haze, some with emissive rendering added on top, while solid blocks build their own
 * properties. Once every field is set, the static block puts the two items at the front of the
 * WORLDS tab and bootstraps DeepBodies.
 */
package me.welbevik.unbound.registry;

import java.util.function.Supplier;

import me.welbevik.unbound.block.stellar.HazeBlock;
import me.welbevik.unbound.space.stellar.DeepBodies;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;

/** Stellar blocks and items. */
public final class ModStars {
  /**
   * HELIX_VEIL and HELIX_EMBER share the haze block type and differ only in map colour.
   */
  public static final Supplier<Block> HELIX_VEIL =
          ModBlocks.register("helix_veil", HazeBlock::new, ModStellar.haze(MapColor.COLOR_CYAN));
  public static final Supplier<Block> HELIX_EMBER =
          ModBlocks.register("helix_ember", HazeBlock::new, ModStellar.haze(MapColor.COLOR_ORANGE));

  /**
   * Strength takes destroy time and then blast resistance; at 1.0 and 2.0, knot dust is among the
   * softest solid blocks listed here.
   */
  public static final Supplier<Block> KNOT_DUST = ModBlocks.register(
          "knot_dust",
          Block::new,
          BlockBehaviour.Properties.of()
                  .mapColor(MapColor.COLOR_BROWN)
                  .strength(1.0F, 2.0F)
                  .sound(SoundType.SOUL_SOIL));
  /**
   * Light level 11 plus emissive rendering makes the block give off light and draw fully lit
   * whatever the light around it.
   */
  public static final Supplier<Block> KNOT_CUSP = ModBlocks.register(
          "knot_cusp",
          Block::new,
          BlockBehaviour.Properties.of()
                  .mapColor(MapColor.GOLD)
                  .strength(1.4F, 3.0F)
                  .sound(SoundType.BASALT)
                  .lightLevel(s -> 11)
                  .emissiveRendering(s -> true));

  /**
   * Because requiresCorrectToolForDrops is set, mining this block without the correct tool yields
   * no drop.
   */
  public static final Supplier<Block> DWARF_CRUST = ModBlocks.register(
          "dwarf_crust",
          Block::new,
          BlockBehaviour.Properties.of()
                  .mapColor(MapColor.SNOW)
                  .strength(7.0F, 14.0F)
                  .sound(SoundType.NETHERITE_BLOCK)
                  .requiresCorrectToolForDrops()
                  .lightLevel(s -> 15)
                  .emissiveRendering(s -> true));

  public static final Supplier<Block> DWARF_CRYSTAL = ModBlocks.register(
          "dwarf_crystal",
          Block::new,
          BlockBehaviour.Properties.of()
                  .mapColor(MapColor.DIAMOND)
                  .strength(4.5F, 9.0F)
                  .sound(SoundType.AMETHYST)
                  .requiresCorrectToolForDrops()
                  .lightLevel(s -> 13)
                  .emissiveRendering(s -> true));

  /**
   * ModStellar.haze returns a Properties builder, so emissiveRendering can be chained onto the
   * shared haze settings for this block alone.
   */
  public static final Supplier<Block> CRAB_FILAMENT =
          ModBlocks.register("crab_filament", HazeBlock::new, ModStellar.haze(MapColor.COLOR_ORANGE)
                  .emissiveRendering(s -> true));

  public static final Supplier<Block> SYNCHROTRON_HAZE = ModBlocks.register(
          "synchrotron_haze",
          HazeBlock::new,
          ModStellar.haze(MapColor.COLOR_LIGHT_BLUE).emissiveRendering(s -> true));

  /**
   * Unlike the other stellar solids, this block has a purple map colour and a lower light level of
   * 10, but it is still hard and needs the correct tool to drop anything.
   */
  public static final Supplier<Block> NEUTRON_KNOT = ModBlocks.register(
          "neutron_knot",
          Block::new,
          BlockBehaviour.Properties.of()
                  .mapColor(MapColor.COLOR_PURPLE)
                  .strength(5.0F, 12.0F)
                  .sound(SoundType.NETHERITE_BLOCK)
                  .requiresCorrectToolForDrops()
                  .lightLevel(s -> 10)
                  .emissiveRendering(s -> true));

  /** A pulsar's surface: unbreakable, immovable, drops nothing and allows no spawns. */
  public static final Supplier<Block> PULSAR_CRUST =
          ModBlocks.BLOCKS.register(
                  "pulsar_crust",
                  k -> new Block(BlockBehaviour.Properties.of()
                          .mapColor(MapColor.SNOW)
                          .strength(-1.0F, 3_600_000F)
                          .sound(SoundType.NETHERITE_BLOCK)
                          .lightLevel(s -> 15)
                          .emissiveRendering(s -> true)
                          .pushReaction(PushReaction.IMMOVEABLE)
                          .noLootTable()
                          .isValidSpawn((state, reader, pos, type) -> false)
                          .setId(k)));

  public static final Supplier<Block> STREAM_GAS =
          ModBlocks.register("stream_gas", HazeBlock::new, ModStellar.haze(MapColor.COLOR_BLUE)
                  .emissiveRendering(s -> true));

  public static final Supplier<Block> PLASMA_CLUMP =
          ModBlocks.register("plasma_clump", Block::new, BlockBehaviour.Properties.of()
                  .mapColor(MapColor.COLOR_ORANGE)
                  .strength(0.9F, 2.0F)
                  .sound(SoundType.SHROOMLIGHT)
                  .lightLevel(s -> 15)
                  .emissiveRendering(s -> true));

  /**
   * This is a plain item with no behaviour beyond uncommon rarity; setId receives the registry key
   * that the registrar passes in.
   */
  public static final Supplier<Item> WHITE_DWARF_CRYSTAL = ModItems.ITEMS.register(
          "white_dwarf_crystal", k -> new Item(new Item.Properties().setId(k).rarity(Rarity.UNCOMMON)));
  public static final Supplier<Item> NEUTRON_DUST = ModItems.ITEMS.register(
          "neutron_dust", k -> new Item(new Item.Properties().setId(k).rarity(Rarity.UNCOMMON)));

  static {
    // Each add at index 0 pushes the earlier entries back, so after both calls NEUTRON_DUST sits
    // first and WHITE_DWARF_CRYSTAL second.
    ModTab.WORLDS.add(0, WHITE_DWARF_CRYSTAL);
    ModTab.WORLDS.add(0, NEUTRON_DUST);
    // Static initializers run in textual order, so this call happens only after every block and
    // item field above has been assigned.
    DeepBodies.bootstrap();
  }

  private ModStars() {}

  /**
   * Has an empty body, but calling it still forces class initialization, which performs all of the
   * registrations above.
   */
  static void registerBlocks() {}
}
