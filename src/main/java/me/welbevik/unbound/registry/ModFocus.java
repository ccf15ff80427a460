package me.welbevik.unbound.registry;

import java.util.function.Supplier;

import me.welbevik.unbound.block.TranslucentBlock;
import me.welbevik.unbound.block.focus.FocusCoreBlock;
import me.welbevik.unbound.block.focus.FocusDockBlock;
import me.welbevik.unbound.block.focus.FocusHeartBlock;
import me.welbevik.unbound.block.focus.FocusLensBlock;
import me.welbevik.unbound.block.focus.FocusPortBlock;
import me.welbevik.unbound.block.focus.GreatLensGlassBlock;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;

/**
 * The blocks of the focus structure: the masonry and glass that build it, and the fixed blocks
 * of the device itself.
 */
public final class ModFocus {
   public static final Supplier<Block> FOCUS_STONE = ModBlocks.register("focus_stone", Block::new, masonry());

   public static final Supplier<Block> FOCUS_TILES = ModBlocks.register("focus_tiles", Block::new, masonry());

   public static final Supplier<Block> FOCUS_FRAME = ModBlocks.register("focus_frame", Block::new, masonry()
         .mapColor(MapColor.GOLD)
         .sound(SoundType.COPPER));

   /// The glass wall: it glows faintly, spawns nothing and conducts no redstone.
   public static final Supplier<Block> FOCUS_GLASS = ModBlocks.register("focus_glass", TranslucentBlock::new,
         BlockBehaviour.Properties.of()
               .mapColor(MapColor.COLOR_YELLOW)
               .strength(50F, 1200F)
               .sound(SoundType.GLASS)
               .requiresCorrectToolForDrops()
               .noOcclusion()
               .lightLevel(state -> 6)
               .isValidSpawn((state, level, pos, type) -> false)
               .isRedstoneConductor((state, level, pos) -> false));

   /// Brighter from shade 2 on.
   public static final Supplier<Block> GREAT_LENS_GLASS = ModBlocks.register("great_lens_glass",
         GreatLensGlassBlock::new,
         BlockBehaviour.Properties.of()
               .mapColor(MapColor.COLOR_YELLOW)
               .strength(50F, 1200F)
               .sound(SoundType.GLASS)
               .requiresCorrectToolForDrops()
               .noOcclusion()
               .lightLevel(state -> state.getValue(GreatLensGlassBlock.SHADE) >= 2 ? 11 : 4)
               .isValidSpawn((state, level, pos, type) -> false)
               .isRedstoneConductor((state, level, pos) -> false));

   public static final Supplier<Block> FOCUS_VAULT = ModBlocks.register("focus_vault", Block::new,
         masonry().mapColor(MapColor.COLOR_BLUE).lightLevel(state -> 3));

   // Each fixed piece sets its own map color

   /// Lit while {@code LIT}, dim otherwise.
   public static final Supplier<Block> FOCUS_LENS = ModBlocks.register("focus_lens", FocusLensBlock::new,
         fixed().mapColor(MapColor.COLOR_YELLOW)
               .sound(SoundType.AMETHYST)
               .noOcclusion()
               .lightLevel(state -> state.getValue(FocusLensBlock.LIT) ? 15 : 4));

   /// Brighter while {@code OPEN}.
   public static final Supplier<Block> FOCUS_DOCK = ModBlocks.register("focus_dock", FocusDockBlock::new,
         fixed().mapColor(MapColor.GOLD)
               .sound(SoundType.COPPER)
               .noOcclusion()
               .lightLevel(state -> state.getValue(FocusDockBlock.OPEN) ? 12 : 7));

   /// Brighter while {@code AWAKE}.
   public static final Supplier<Block> FOCUS_HEART = ModBlocks.register("focus_heart", FocusHeartBlock::new,
         fixed().mapColor(MapColor.GOLD)
               .sound(SoundType.COPPER)
               .noOcclusion()
               .lightLevel(state -> state.getValue(FocusHeartBlock.AWAKE) ? 13 : 6));

   /// Dark while asleep, blazing while {@code AWAKE}.
   public static final Supplier<Block> FOCUS_CORE = ModBlocks.register("focus_core", FocusCoreBlock::new,
         fixed().mapColor(MapColor.COLOR_BLACK)
               .sound(SoundType.AMETHYST)
               .lightLevel(state -> state.getValue(FocusCoreBlock.AWAKE) ? 15 : 2));

   public static final Supplier<Block> FOCUS_PORT = ModBlocks.register("focus_port", FocusPortBlock::new,
         fixed().mapColor(MapColor.GOLD)
               .sound(SoundType.AMETHYST)
               .noOcclusion()
               .lightLevel(state -> 14));

   /// The field: see-through, conducts no redstone and suffocates nothing.
   public static final Supplier<Block> FOCUS_FIELD = ModBlocks.register("focus_field", TranslucentBlock::new,
         fixed().mapColor(MapColor.COLOR_YELLOW)
               .sound(SoundType.AMETHYST)
               .noOcclusion()
               .lightLevel(state -> 7)
               .isRedstoneConductor((state, level, pos) -> false)
               .isSuffocating((state, level, pos) -> false));

   private ModFocus() {}

   /// Nothing to do: calling it loads the class, and the static fields register the blocks.
   static void registerBlocks() {}

   /// Hard stone that drops only to the correct tool.
   private static BlockBehaviour.Properties masonry() {
      return BlockBehaviour.Properties.of()
            .mapColor(MapColor.TERRACOTTA_WHITE)
            .strength(50F, 1200F)
            .sound(SoundType.DEEPSLATE_TILES)
            .requiresCorrectToolForDrops();
   }

   /// The device's own blocks: unbreakable, immovable, lootless, and no spawning on them.
   private static BlockBehaviour.Properties fixed() {
      return BlockBehaviour.Properties.of()
            .strength(-1F, 3_600_000F)
            .noLootTable()
            .pushReaction(PushReaction.IMMOVEABLE)
            .isValidSpawn((state, level, pos, type) -> false);
   }
}
