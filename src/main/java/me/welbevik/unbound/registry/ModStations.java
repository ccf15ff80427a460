/*
 * Registers the station blocks, the station parcel, one key item per keyed station, and the
 * station core's block entity. Apart from building KEYED and the empty KEYS map, class loading
 * does nothing; the three register methods fill the public fields. registerEntities reads
 * CORE.get(), so it must run after registerBlocks. Key items go into KEYS in KEYED order and are
 * also added to the FLIGHT tab.
 */
package me.welbevik.unbound.registry;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import me.welbevik.unbound.block.station.StationBoardBlock;
import me.welbevik.unbound.block.station.StationCoreBlock;
import me.welbevik.unbound.block.station.StationCoreBlockEntity;
import me.welbevik.unbound.block.station.StationDockBlock;
import me.welbevik.unbound.block.station.StationFieldBlock;
import me.welbevik.unbound.block.station.StationVaultBlock;
import me.welbevik.unbound.item.LoreItem;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;

/** Station blocks, the station parcel and keys, and the core block entity. */
public final class ModStations {
  /** Stations entered with a key, by name; each gets a {@code station_key_<name>} item. */
  public static final List<String> KEYED = List.of(
          "stillwatch",
          "fears_nest",
          "ark_bubble",
          "io_mast",
          "crown_station",
          "triton_anchor",
          "seam_prism",
          "drifting_comb",
          "vigil_eye",
          "hanging_anvil",
          "wander_cap",
          "last_tear",
          "long_breath",
          "giants_palm");

  /**
   * These suppliers stay null until registerBlocks assigns them, and reading one earlier fails
   * with a NullPointerException.
   */
  public static Supplier<StationDockBlock> DOCK;
  public static Supplier<StationBoardBlock> BOARD;
  public static Supplier<StationVaultBlock> VAULT;
  public static Supplier<StationCoreBlock> CORE;
  public static Supplier<StationFieldBlock> FIELD;
  /**
   * Assigned only by registerEntities.
   */
  public static Supplier<BlockEntityType<StationCoreBlockEntity>> CORE_ENTITY;

  /**
   * Maps each station name from KEYED to its key item and is filled by registerItems; being a
   * LinkedHashMap, it iterates in KEYED order.
   */
  public static final Map<String, Supplier<Item>> KEYS = new LinkedHashMap<>();

  private ModStations() {}

  static void registerBlocks() {
    // Dock and board have a destroy time of 4 and need the correct tool to drop, while vault, core
    // and field use -1 and cannot be broken.
    DOCK = ModBlocks.BLOCKS.register(
            "station_dock",
            k -> new StationDockBlock(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.COLOR_CYAN)
                    .strength(4.0F, 1200.0F)
                    .sound(SoundType.NETHERITE_BLOCK)
                    .requiresCorrectToolForDrops()
                    .lightLevel(s -> 9)
                    .setId(k)));
    ModItems.registerBlockItem("station_dock", DOCK, ModTab.FLIGHT, 3);

    BOARD = ModBlocks.BLOCKS.register(
            "station_board",
            k -> new StationBoardBlock(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.COLOR_BROWN)
                    .strength(4.0F, 1200.0F)
                    .sound(SoundType.NETHERITE_BLOCK)
                    .requiresCorrectToolForDrops()
                    .lightLevel(s -> 7)
                    .setId(k)));
    ModItems.registerBlockItem("station_board", BOARD, ModTab.FLIGHT, 3);

    // The vault cannot be moved by pistons and drops no loot when removed.
    VAULT = ModBlocks.BLOCKS.register(
            "station_vault",
            k -> new StationVaultBlock(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.GOLD)
                    .strength(-1.0F, 3_600_000F)
                    .sound(SoundType.VAULT)
                    .pushReaction(PushReaction.IMMOVEABLE)
                    .lightLevel(s -> 11)
                    .noLootTable()
                    .setId(k)));
    ModItems.registerBlockItem("station_vault", VAULT, ModTab.FLIGHT, 3);

    CORE = ModBlocks.BLOCKS.register(
            "station_core",
            k -> new StationCoreBlock(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.SNOW)
                    .strength(-1.0F, 3_600_000F)
                    .sound(SoundType.AMETHYST)
                    .pushReaction(PushReaction.IMMOVEABLE)
                    .lightLevel(s -> 15)
                    .noLootTable()
                    .setId(k)));
    ModItems.registerBlockItem("station_core", CORE, ModTab.FLIGHT, 3);

    // With no collision and no occlusion, entities pass through the field and faces behind it
    // still render; spawning, suffocation, view blocking and redstone conduction are all switched
    // off.
    FIELD = ModBlocks.BLOCKS.register(
            "station_field",
            k -> new StationFieldBlock(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.COLOR_LIGHT_BLUE)
                    .strength(-1.0F, 3_600_000F)
                    .sound(SoundType.AMETHYST)
                    .noCollision()
                    .noOcclusion()
                    .pushReaction(PushReaction.IMMOVEABLE)
                    .lightLevel(s -> 8)
                    .isValidSpawn((state, reader, pos, type) -> false)
                    .isSuffocating((state, reader, pos) -> false)
                    .isViewBlocking((state, reader, pos, v) -> false)
                    .isRedstoneConductor((state, reader, pos) -> false)
                    .noLootTable()
                    .setId(k)));
    ModItems.registerBlockItem("station_field", FIELD, ModTab.FLIGHT, 3);
  }

  static void registerItems() {
    // LoreItem takes the translation key of its lore line, here item.unbound.station_parcel.lore,
    // and the parcel stacks to one.
    Supplier<Item> parcel = ModItems.ITEMS.register(
            "station_parcel",
            k -> new LoreItem(
                    new Item.Properties().setId(k).stacksTo(1).rarity(Rarity.UNCOMMON),
                    "item.unbound.station_parcel.lore"));
    // The parcel is inserted at index 3 before any key, and each key later inserted at index 3
    // pushes it back, so it ends up after all fourteen keys.
    ModTab.FLIGHT.add(3, parcel);

    // For "stillwatch", this builds the id station_key_stillwatch and the lore key
    // item.unbound.station_key_stillwatch.lore.
    for (var station : KEYED) {
      String id = "station_key_" + station;
      Supplier<Item> item = ModItems.ITEMS.register(
              id,
              k -> new LoreItem(
                      new Item.Properties().setId(k).stacksTo(1).rarity(Rarity.EPIC),
                      "item.unbound." + id + ".lore"));
      KEYS.put(station, item);
      // Because every key is inserted at the same index, their order in the tab is reversed:
      // giants_palm comes first and stillwatch comes last, just before the parcel.
      ModTab.FLIGHT.add(3, item);
    }
  }

  static void registerEntities() {
    // CORE.get() is called here, so CORE must already be assigned and its block available; the
    // resulting type accepts only the station core block.
    CORE_ENTITY = ModBlockEntities.BLOCK_ENTITIES.register(
            "station_core", k -> new BlockEntityType<>(StationCoreBlockEntity::new, Set.of(CORE.get())));
  }
}
