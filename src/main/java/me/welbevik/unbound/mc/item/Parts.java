/*
 * Builder-style helpers record values that the properties object cannot hold in the weak EXTRA
 * table, keyed by that properties object. The item constructor then calls claim, which removes the
 * entry and copies positive fuel and blocking-disable values into the static per-item maps FUELS
 * and DISABLES. Those maps answer isFuel, burnTime, fuels and disableBlocking, so items that were
 * never claimed have no fuel or blocking value there. The setters must run before claim, and eggOf
 * must be read before claim removes the entry, as ModSpawnEggItem does in its constructor.
 */
package me.welbevik.unbound.mc.item;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;
import java.util.function.Supplier;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.Container;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.Tool;
import net.minecraft.world.level.block.entity.AbstractFurnaceBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.jspecify.annotations.Nullable;

/**
 * Item property helpers: food settings, enchantability, repair items, equipment, weapons, fuel
 * and spawn eggs. Values that {@code Item.Properties} cannot hold are kept in a side table keyed
 * by the properties until {@link #claim} moves them onto the item.
 */
public final class Parts {

    public static final int LAVA_BUCKET_TICKS = 20000;

    private Parts() {}

    /** A food effect together with its chance of being applied. */
    public record Shown(MobEffectInstance effect, float chance) {}

    /** The effects of a food stack with their chances; empty when the stack has no food component. */
    public static List<Shown> foodEffects(ItemStack stack) {
        // Builds a fresh mutable list in the food component's own effect order, so callers may
        // edit it freely.
        final List<Shown> shown = new ArrayList<>();
        final FoodProperties food = stack.get(DataComponents.FOOD);
        if (food != null) {
            for (final FoodProperties.PossibleEffect chance : food.effects()) {
                shown.add(new Shown(chance.effect(), chance.probability()));
            }
        }
        return shown;
    }

    /** Eating settings passed to {@link #food(Item.Properties, FoodProperties, Eat)}. */
    public static final class Eat {

        /**
         * Each field is read only by food(Item.Properties, FoodProperties, Eat).
         */
        final boolean drink;
        /**
         * Unless seconds() overrides it, this is the eat time passed into the food component.
         */
        float seconds = 1.6F;
        /**
         * The effects and chances lists are parallel: index i of each forms one pair, and effect()
         * keeps them the same length.
         */
        final List<MobEffectInstance> effects = new ArrayList<>();
        final List<Float> chances = new ArrayList<>();
        final List<Holder<MobEffect>> removes = new ArrayList<>();
        @Nullable
        Item convertsTo;

        /**
         * Instances come only from food() or drink(), which fix the drink flag.
         */
        private Eat(boolean drink) {
            this.drink = drink;
        }

        public Eat seconds(float eatSeconds) {
            this.seconds = eatSeconds;
            return this;
        }

        public Eat effect(MobEffectInstance effect, float chance) {
            this.effects.add(effect);
            this.chances.add(chance);
            return this;
        }

        /**
         * Duplicates are kept, and the list is copied as is into Extra.removes.
         */
        public Eat remove(Holder<MobEffect> effect) {
            this.removes.add(effect);
            return this;
        }

        /**
         * The last call wins; left null, the food gets no remainder stack.
         */
        public Eat convertsTo(Item remainder) {
            this.convertsTo = remainder;
            return this;
        }
    }

    public static Eat food() {
        return new Eat(false);
    }

    public static Eat drink() {
        return new Eat(true);
    }

    /** Sets the finished food component and records the drink flag and removed effects. */
    public static Item.Properties food(
            Item.Properties properties, FoodProperties base, Eat settings) {
        // The builder only turns each effect and chance pair into PossibleEffect objects; its
        // other values are discarded.
        final FoodProperties.Builder stats = new FoodProperties.Builder();
        for (int i = 0; i < settings.effects.size(); i++) {
            stats.effect(settings.effects.get(i), settings.chances.get(i));
        }

        final List<FoodProperties.PossibleEffect> effects = stats.build().effects();
        // This replaces any earlier food component. Nutrition, saturation and canAlwaysEat come
        // from base, while eat time, remainder and effects come from settings, so base's own
        // effects and eat time are dropped. For example, default settings give an eat time of 1.6
        // seconds whatever base holds.
        properties.food(
                new FoodProperties(
                        base.nutrition(),
                        base.saturation(),
                        base.canAlwaysEat(),
                        settings.seconds,
                        (settings.convertsTo == null)
                                ? Optional.empty()
                                : Optional.of(new ItemStack(settings.convertsTo)),
                        effects));

        final Extra extra = extra(properties);
        extra.drink = settings.drink;
        // The list is copied, so later calls on the same Eat do not change what was recorded.
        extra.removes = List.copyOf(settings.removes);
        return properties;
    }

    public static MutableComponent effectName(MobEffectInstance effect) {
        final MutableComponent base =
                Component.translatable(effect.getEffect().value().getDescriptionId());
        // With amplifier 0 the name is returned bare; with amplifier 2 it is wrapped as
        // potion.withAmplifier with the key potion.potency.2.
        return (effect.getAmplifier() > 0)
                ? Component.translatable(
                        "potion.withAmplifier",
                        base,
                        Component.translatable("potion.potency." + effect.getAmplifier()))
                : base;
    }

    public static Item.Properties enchantable(Item.Properties properties, int value) {
        // The value lives only in the side table until claim returns it in Extra.
        extra(properties).enchantability = value;
        return properties;
    }

    public static Item.Properties repairable(Item.Properties properties, Item item) {
        extra(properties).repair = item;
        return properties;
    }

    /** Records the slot and equip sound; the model location is not used. */
    public static Item.Properties equip(
            Item.Properties properties,
            EquipmentSlot slot,
            Holder<SoundEvent> sound,
            ResourceLocation model) {
        final Extra extra = extra(properties);
        extra.slot = slot;
        extra.sound = sound;
        return properties;
    }

    public static Item.Properties weapon(
            Item.Properties properties, float disableBlockingSeconds) {
        extra(properties).disableBlocking = disableBlockingSeconds;
        // The tool component has no rules, a default mining speed of 1.0 and 1 damage per block.
        return properties.component(
                DataComponents.TOOL, new Tool(List.of(), 1.0F, 1));
    }

    public static float disableBlocking(ItemStack stack) {
        // This reads the per-item map that claim fills, so it returns 0 for unclaimed items and
        // for items whose value was not positive.
        final Float seconds = DISABLES.get(stack.getItem());
        return seconds != null ? seconds : 0.0F;
    }

    public static Item.Properties fuel(Item.Properties properties, int burnTicks) {
        extra(properties).fuel = burnTicks;
        return properties;
    }

    public static boolean isFuel(ItemStack stack) {
        // The vanilla fuel table is checked first, then the items that claim recorded.
        return AbstractFurnaceBlockEntity.isFuel(stack) || FUELS.containsKey(stack.getItem());
    }

    public static Item.Properties spawnEgg(
            Item.Properties properties, Supplier<? extends EntityType<?>> type) {
        extra(properties).egg = type;
        return properties;
    }

    public static Map<Item, Integer> fuels() {
        // This is a read-only live view, in the order items were claimed.
        return Collections.unmodifiableMap(FUELS);
    }

    /**
     * LinkedHashMap keeps the claim order for fuels(); only positive burn times are stored.
     */
    private static final Map<Item, Integer> FUELS = new LinkedHashMap<>();
    private static final Map<Item, Float> DISABLES = new HashMap<>();

    /** Takes the pending extras of these properties and keeps their fuel and blocking values per item. */
    public static @Nullable Extra claim(Item item, Item.Properties properties) {
        // Removing the entry means a second claim with the same properties returns null. It is
        // also null when no helper was ever called on these properties.
        final Extra extra = EXTRA.remove(properties);
        if (extra != null && extra.fuel > 0) {
            FUELS.put(item, extra.fuel);
        }
        if (extra != null && extra.disableBlocking > 0.0F) {
            DISABLES.put(item, extra.disableBlocking);
        }
        return extra;
    }

    public static final class Extra {

        public int enchantability;
        public @Nullable Item repair;
        public @Nullable EquipmentSlot slot;
        public @Nullable Holder<SoundEvent> sound;
        public boolean drink;
        public List<Holder<MobEffect>> removes = List.of();
        public int fuel;
        public @Nullable Supplier<? extends EntityType<?>> egg;
        public float disableBlocking;
        // never written by Parts
        public float seconds;
        public @Nullable Item convertsTo;
    }

    /**
     * Weak keys let properties that are never claimed be collected; lookups go by the properties'
     * equals and hashCode.
     */
    private static final Map<Item.Properties, Extra> EXTRA = new WeakHashMap<>();

    private static Extra extra(Item.Properties properties) {
        // Creates the entry on the first helper call, so later helpers on the same properties
        // share one Extra.
        return EXTRA.computeIfAbsent(properties, k -> new Extra());
    }

    static Supplier<? extends EntityType<?>> eggOf(Item.Properties properties) {
        // This reads without removing, so it works only before claim and throws when spawnEgg was
        // never called.
        final Extra extra = EXTRA.get(properties);
        if (extra == null || extra.egg == null) {
            throw new IllegalStateException("spawn egg properties without Parts.spawnEgg");
        }
        return extra.egg;
    }

    public static int burnTime(
            ServerLevel level, BlockEntity block, Container recipeInput, ItemStack stack) {
        // An empty stack burns for 0 ticks; otherwise the result depends only on the stack's item.
        if (stack.isEmpty()) {
            return 0;
        }
        // A claimed value takes precedence over the vanilla table: an item claimed with 400
        // returns 400 even if vanilla lists it. An item in neither map gives 0.
        final Integer fuel = FUELS.get(stack.getItem());
        return (fuel != null)
                ? fuel
                : AbstractFurnaceBlockEntity.getFuel().getOrDefault(stack.getItem(), 0);
    }
}
