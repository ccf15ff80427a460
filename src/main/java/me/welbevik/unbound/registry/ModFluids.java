package me.welbevik.unbound.registry;

import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.Supplier;

import me.welbevik.unbound.item.LiquidBucketItem;
import me.welbevik.unbound.liquid.Liquid;
import me.welbevik.unbound.liquid.LiquidFluid;
import me.welbevik.unbound.liquid.PoolBlock;
import me.welbevik.unbound.machine.air.Pipes;
import me.welbevik.unbound.machine.fluid.PipedFluid;
import me.welbevik.unbound.mixin.FireBlockAccessor;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DispenserBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.level.storage.loot.providers.number.ints.ContextIntProviders;

import org.jspecify.annotations.Nullable;

/**
 * Everything about {@link Liquid}: its source and flowing fluids, its pool block and its bucket
 * register here, through {@link ModBlocks}, {@link ModItems} and {@link ModTab}. The piped oxygen
 * fluid registers here too.
 */
public final class ModFluids {
   /** The fluid registrar. */
   public static final Registrar<Fluid> FLUIDS = new Registrar<>(Registries.FLUID);

   public static final long DROPLETS = 81L;

   /** Units in one bucket. */
   public static final int BUCKET = 1000;

   private static final Supplier<PipedFluid> OXYGEN = FLUIDS.register("oxygen",
         key -> new PipedFluid(0xFFB8E8FF, true));

   private static final Map<Liquid, Supplier<LiquidFluid>> SOURCES = new EnumMap<>(Liquid.class);
   private static final Map<Liquid, Supplier<LiquidFluid>> FLOWING = new EnumMap<>(Liquid.class);
   private static final Map<Liquid, Supplier<PoolBlock>> BLOCKS = new EnumMap<>(Liquid.class);
   private static final Map<Liquid, Supplier<LiquidBucketItem>> BUCKETS = new EnumMap<>(Liquid.class);

   static {
      for (Liquid liquid : Liquid.values()) {
         SOURCES.put(liquid, FLUIDS.register(liquid.id(), key -> new LiquidFluid.Source(liquid)));
         FLOWING.put(liquid, FLUIDS.register("flowing_" + liquid.id(), key -> new LiquidFluid.Flowing(liquid)));
      }
   }

   private ModFluids() {}

   /** Registers one pool block per liquid. */
   static void registerBlocks() {
      for (Liquid liquid : Liquid.values()) {
         BLOCKS.put(liquid, ModBlocks.BLOCKS.register(liquid.blockName(),
               key -> new PoolBlock(liquid, SOURCES.get(liquid).get(), properties(liquid).setId(key))));
      }
   }

   /** Registers one bucket per liquid and places it in the creative tabs. */
   static void registerItems() {
      for (Liquid liquid : Liquid.values()) {
         var bucket = ModItems.ITEMS.register(liquid.bucketName(), key -> {
            var properties = new Item.Properties().setId(key).craftRemainder(Items.BUCKET).stacksTo(1);

            if (liquid == Liquid.ROCKET_FUEL) {
               properties.cookingFuel(ContextIntProviders.COOKING_TIME_LAVA_BUCKET);
            }

            return new LiquidBucketItem(liquid, SOURCES.get(liquid).get(), properties);
         });
         BUCKETS.put(liquid, bucket);

         if (liquid.pipe() == null) {
            ModTab.WORLDS.add(1, bucket);
         } else {
            ModTab.FLIGHT.add(5, bucket);
         }
      }
   }

   /** Late wiring into vanilla tables: flammability and dispenser behavior. */
   public static void bind() {
      // Rocket fuel catches fire
      ((FireBlockAccessor)Blocks.FIRE).unbound$setFlammable(block(Liquid.ROCKET_FUEL), 100, 60);

      // Dispensers pour the liquid buckets the way they pour a water bucket
      var water = DispenserBlock.DISPENSER_REGISTRY.get(Items.WATER_BUCKET);
      if (water != null) {
         for (Liquid liquid : Liquid.values()) {
            DispenserBlock.registerBehavior(bucket(liquid), water);
         }
      }
   }

   /// The pool block's properties: one block per liquid, with its map color and light level.
   private static BlockBehaviour.Properties properties(Liquid liquid) {
      MapColor color = switch (liquid) {
         case MOLTEN_IRON -> MapColor.COLOR_ORANGE;
         case MOLTEN_GOLD -> MapColor.GOLD;
         case PEARL, TEARS -> MapColor.COLOR_PURPLE;
         case ROCKET_FUEL -> MapColor.COLOR_ORANGE;
         case HELIUM -> MapColor.ICE;
         case COOLANT -> MapColor.COLOR_CYAN;
         case ACID -> MapColor.COLOR_LIGHT_GREEN;
         case METHANE -> MapColor.TERRACOTTA_CYAN;
      };

      var properties = BlockBehaviour.Properties.of()
            .mapColor(color)
            .replaceable()
            .noCollision()
            .strength(100F)
            .pushReaction(PushReaction.POPPED)
            .noLootTable()
            .liquid()
            .sound(SoundType.EMPTY)
            .lightLevel(state -> liquid.light());

      if (liquid == Liquid.ROCKET_FUEL) properties.ignitedByLava();

      return properties;
   }

   /** The source fluid. */
   public static LiquidFluid source(Liquid liquid) {
      return SOURCES.get(liquid).get();
   }

   /** The flowing fluid. */
   public static LiquidFluid flowing(Liquid liquid) {
      return FLOWING.get(liquid).get();
   }

   public static PoolBlock block(Liquid liquid) {
      return BLOCKS.get(liquid).get();
   }

   public static LiquidBucketItem bucket(Liquid liquid) {
      return BUCKETS.get(liquid).get();
   }

   /// The pipe-side fluid as a game fluid: a {@link Liquid}'s source, or oxygen when no liquid
   /// matches.
   public static Fluid of(Pipes.Fluid fluid) {
      var liquid = Liquid.of(fluid);
      return liquid != null ? source(liquid) : OXYGEN.get();
   }

   public static int color(Pipes.Fluid fluid) {
      var liquid = Liquid.of(fluid);
      return liquid != null ? liquid.color() : OXYGEN.get().color();
   }

   public static boolean gas(Pipes.Fluid fluid) {
      return Liquid.of(fluid) == null && OXYGEN.get().gas();
   }

   /** Which piped fluid this game fluid is, or null if none. */
   public static Pipes.@Nullable Fluid kind(Fluid fluid) {
      if (fluid == OXYGEN.get())
         return Pipes.Fluid.OXYGEN;
      else {
         var liquid = Liquid.of(fluid);
         return liquid != null ? liquid.pipe() : null;
      }
   }

   public static String nameKey(Pipes.Fluid fluid) {
      return "fluid.unbound." + fluid.name().toLowerCase(Locale.ROOT);
   }
}
