/*
 * Sets up zero-g gear. The forge menu type is registered as soon as the class initializes, while
 * the crucible block and its item wait until registerBlocks is called. The menu factory reads its
 * own registered supplier through a shared AtomicReference, so that supplier must be stored before
 * any menu instance is built.
 */
package me.welbevik.unbound.registry;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import me.welbevik.unbound.platform.Services;
import me.welbevik.unbound.space.station.own.ForgeMenu;
import me.welbevik.unbound.space.station.own.ZeroGCrucibleBlock;

import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;

/** Zero-g gear: the crucible block and the forge menu. */
public final class ModStarGear {
  /**
   * Stays null until registerBlocks assigns it, so nothing may read it before that call.
   */
  public static Supplier<Block> CRUCIBLE;

  /**
   * The zero-g forge menu, created through the platform's menu factory. The
   * menu looks up its own type through the reference once it is registered.
   */
  public static final Supplier<MenuType<ForgeMenu>> FORGE_MENU = forgeMenu();

  private ModStarGear() {}

  private static Supplier<MenuType<ForgeMenu>> forgeMenu() {
    // The supplier exists only once register returns, so the factory cannot capture it directly;
    // it captures this holder and reads it only when a menu is actually constructed.
    final AtomicReference<Supplier<MenuType<ForgeMenu>>> ref = new AtomicReference<>();
    ref.set(ModMenus.MENUS.register(
            "zero_g_forge",
            key -> Services.MENUS.create((id, inv) -> new ForgeMenu(ref.get().get(), id, inv))));
    return ref.get();
  }

  static void registerBlocks() {
    // A destroy time of -1 makes the crucible unbreakable, and the very large blast resistance
    // keeps explosions from removing it.
    CRUCIBLE = ModBlocks.BLOCKS.register(
            "zero_g_crucible",
            k -> new ZeroGCrucibleBlock(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.COLOR_LIGHT_BLUE)
                    .strength(-1.0F, 3_600_000F)
                    .sound(SoundType.NETHERITE_BLOCK)
                    .pushReaction(PushReaction.IMMOVEABLE)
                    .noLootTable()
                    .noOcclusion()
                    .lightLevel(s -> 12)
                    .isValidSpawn((state, reader, pos, type) -> false)
                    .isRedstoneConductor((state, reader, pos) -> false)
                    .isSuffocating((state, reader, pos) -> false)
                    .isViewBlocking((state, reader, pos, v) -> false)
                    .setId(k)));
    ModItems.registerBlockItem("zero_g_crucible", CRUCIBLE, ModTab.FLIGHT, 3);
  }

  /**
   * Has an empty body, but calling it still makes the JVM initialize the class, which registers
   * FORGE_MENU.
   */
  static void registerItems() {}
}
