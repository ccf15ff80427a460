/*
 * Registers the Blind Spots blocks and items as static final suppliers, so loading the class
 * performs every registration in source order. The lamp and tiles are solid, tool-gated blocks
 * with fixed light levels, and the glass is see-through and inert. The draught is a zero-nutrition
 * drink whose consume effects are built once around the shared duration constant.
 */
package me.welbevik.unbound.registry;

import java.util.List;
import java.util.function.Supplier;

import me.welbevik.unbound.block.TranslucentBlock;
import me.welbevik.unbound.item.DescribedItem;

import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.component.Consumables;
import net.minecraft.world.item.consume_effects.ApplyStatusEffectsConsumeEffect;
import net.minecraft.world.item.consume_effects.RemoveStatusEffectsConsumeEffect;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;

/**
 * The Blind Spots blocks and items: a lamp, glass and tiles, and a draught
 * that lifts darkness and blindness and grants glowing and night vision.
 */
public final class ModBlindSpots {

    private ModBlindSpots() {}

    /**
     * Light level 15 is the game's maximum, and spawning is refused on it regardless of that
     * light.
     */
    public static final Supplier<Block> RETURNED_LAMP = ModBlocks.register("returned_lamp", Block::new,
            BlockBehaviour.Properties.of().mapColor(MapColor.GOLD).strength(2f, 6f)
                    .sound(SoundType.LANTERN).requiresCorrectToolForDrops()
                    .lightLevel(s -> 15).isValidSpawn((s, g, p, e) -> false));

    /**
     * Besides not occluding, every predicate answers false, so the panel neither conducts
     * redstone, suffocates entities inside it, blocks view nor allows spawns.
     */
    public static final Supplier<Block> STARLIT_GLASS = ModBlocks.register("starlit_glass",
            TranslucentBlock::new, BlockBehaviour.Properties.of()
                    .mapColor(MapColor.COLOR_BLUE).strength(0.6f)
                    .sound(SoundType.GLASS).noOcclusion()
                    .lightLevel(s -> 6).isValidSpawn((s, g, p, e) -> false)
                    .isRedstoneConductor((s, g, p) -> false)
                    .isSuffocating((s, g, p) -> false)
                    .isViewBlocking((s, g, p, v) -> false));

    public static final Supplier<Block> DAWN_TILE = ModBlocks.register("dawn_tile", Block::new,
            BlockBehaviour.Properties.of().mapColor(MapColor.SAND).strength(2f, 6f)
                    .sound(SoundType.CALCITE).requiresCorrectToolForDrops()
                    .lightLevel(s -> 4));

    public static final Supplier<Block> UMBRAL_TILE = ModBlocks.register("umbral_tile", Block::new,
            BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_BLACK).strength(2.5f, 6f)
                    .sound(SoundType.DEEPSLATE_TILES).requiresCorrectToolForDrops());

    public static final Supplier<Item> RETURNED_LIGHT = ModItems.ITEMS.register("returned_light", k ->
            new DescribedItem(
                    new Item.Properties().setId(k).rarity(Rarity.RARE)));

    /** Duration of the draught's effects, in ticks. */
    public static final int DRAUGHT_TICKS = 20 * 60;

    /**
     * It is always edible with zero nutrition and saturation, so it can be drunk at full hunger
     * without feeding, and the used item becomes a glass bottle. Drinking removes darkness and
     * blindness and applies glowing and night vision at amplifier 0 for DRAUGHT_TICKS, not
     * ambient, with particles hidden but the icon shown.
     */
    public static final Supplier<Item> LIGHT_DRAUGHT = ModItems.ITEMS.register("light_draught", k ->
            new DescribedItem(new Item.Properties().setId(k)
                    .stacksTo(16).rarity(Rarity.UNCOMMON)
                    .usingConvertsTo(Items.GLASS_BOTTLE)
                    .food(new FoodProperties.Builder().nutrition(0)
                            .saturationModifier(0f).alwaysEdible().build(),
                            Consumables.defaultDrink()
                            .onConsume(new RemoveStatusEffectsConsumeEffect(MobEffects.DARKNESS))
                            .onConsume(new RemoveStatusEffectsConsumeEffect(MobEffects.BLINDNESS))
                            .onConsume(new ApplyStatusEffectsConsumeEffect(
                                    List.of(new MobEffectInstance(MobEffects.GLOWING,
                                                    DRAUGHT_TICKS, 0, false, false, true),
                                            new MobEffectInstance(MobEffects.NIGHT_VISION,
                                                    DRAUGHT_TICKS, 0, false, false, true))))
                            .build())));

    static {
        // Runs after both item fields above are assigned, since static code executes in source
        // order; each item is added at position 0 of the worlds tab, light draught after returned
        // light.
        ModTab.WORLDS.add(0, RETURNED_LIGHT);
        ModTab.WORLDS.add(0, LIGHT_DRAUGHT);
    }

    /**
     * The body is empty, yet calling it initializes the class and so triggers all the
     * registrations above.
     */
    static void registerBlocks() {}
}
