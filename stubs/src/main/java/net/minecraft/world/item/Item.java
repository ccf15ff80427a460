// Stand-in for Minecraft's net.minecraft.world.item.Item: an item kind with its properties and the hooks the mod overrides.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.component.Consumable;
import net.minecraft.world.item.component.CookingFuel;
import net.minecraft.world.level.storage.loot.providers.number.floats.ContextFloatProviders;
import net.minecraft.world.level.storage.loot.providers.number.floats.ResolvableFloat;
import net.minecraft.world.level.storage.loot.providers.number.ints.ResolvableInt;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ClickAction;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.entity.SlotAccess;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.Level;
import org.jspecify.annotations.Nullable;

public class Item implements ItemLike {
    /// The item of each block, filled as block items are made.
    public static final Map<Block, Item> BY_BLOCK = new HashMap<>();
    public static final Identifier BASE_ATTACK_DAMAGE_ID = Identifier.withDefaultNamespace("base_attack_damage");
    public static final Identifier BASE_ATTACK_SPEED_ID = Identifier.withDefaultNamespace("base_attack_speed");

    private final @Nullable ResourceKey<Item> id;
    private final String descriptionId;
    private final int maxStackSize;
    private final int maxDamage;
    private final Rarity rarity;
    private final @Nullable Item craftingRemainingItem;
    /// What is left in the hand once a use finishes (a bowl food's bowl).
    final @Nullable Item useRemainder;
    private final int enchantability;
    private final @Nullable Item repairItem;
    private final ItemAttributeModifiers attributeModifiers;
    private final Map<DataComponentType<?>, Object> components;

    public Item(Properties properties) {
        this.id = properties.id;
        this.descriptionId = properties.descriptionId();
        // A damageable item stacks to one even if stacksTo asked for more; Minecraft rejects that
        // pairing with an exception instead.
        this.maxStackSize = properties.maxDamage > 0 ? 1 : properties.maxStackSize;
        this.maxDamage = properties.maxDamage;
        this.rarity = properties.rarity;
        this.craftingRemainingItem = properties.craftRemainder;
        this.useRemainder = properties.useRemainder;
        this.enchantability = properties.enchantable;
        this.repairItem = properties.repairItem;
        this.attributeModifiers = properties.attributes;
        this.components = Map.copyOf(properties.components);
    }

    public static Item byBlock(Block block) {
        return BY_BLOCK.getOrDefault(block, Items.AIR);
    }

    @Override
    public Item asItem() {
        return this;
    }

    public String getDescriptionId() {
        return descriptionId;
    }

    public Component getName() {
        return Component.translatable(getDescriptionId());
    }

    public Component getName(ItemStack stack) {
        return getName();
    }

    public int getDefaultMaxStackSize() {
        return maxStackSize;
    }

    public int getMaxDamage() {
        return maxDamage;
    }

    public @Nullable ItemStackTemplate getCraftingRemainder() {
        return craftingRemainingItem == null ? null : new ItemStackTemplate(craftingRemainingItem);
    }

    /// The components every stack of this item starts with (set through `Properties.component`).
    public Map<DataComponentType<?>, Object> defaultComponents() {
        // Holds only what component, food and cookingFuel put here; rarity, durability, stack
        // size, enchantability, repair item and attributes stay in fields, whereas Minecraft keeps
        // them all as components.
        return components;
    }

    /// What the player looks at within reach, as the level's clip reports it.
    protected static BlockHitResult getPlayerPOVHitResult(Level level, Player player, ClipContext.Fluid fluid) {
        Vec3 eye = player.getEyePosition();
        // Fixed reach of 5 blocks, where Minecraft uses the player's block interaction range.
        Vec3 end = eye.add(player.getLookAngle().scale(5.0));
        return level.clip(new ClipContext(eye, end, ClipContext.Block.OUTLINE, fluid, player));
    }

    // Hooks the mod overrides; the plain bodies do what an item without behaviour does.

    /// An item with a consumable component starts being eaten or drunk, a food only by a player who can eat it;
    /// anything else does nothing.
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (stack.get(DataComponents.CONSUMABLE) == null) return InteractionResult.PASS;
        FoodProperties food = stack.get(DataComponents.FOOD);
        if (food != null && !player.canEat(food.canAlwaysEat())) return InteractionResult.FAIL;
        // Starts using even when the consumable has zero ticks, where Minecraft consumes it at
        // once; Minecraft's use also swaps equippable items into their slot, which is not done
        // here.
        player.startUsingItem(hand);
        return InteractionResult.CONSUME;
    }

    /// The use is done (its duration ran out): a consumable is consumed.
    public ItemStack finishUsingItem(ItemStack stack, Level level, LivingEntity entity) {
        Consumable consumable = stack.get(DataComponents.CONSUMABLE);
        return consumable == null ? stack : consumable.onConsume(level, entity, stack);
    }

    public InteractionResult useOn(UseOnContext context) {
        return InteractionResult.PASS;
    }

    public boolean releaseUsing(ItemStack stack, Level level, LivingEntity entity, int timeLeft) {
        return false;
    }

    public int getUseDuration(ItemStack stack, LivingEntity entity) {
        Consumable consumable = stack.get(DataComponents.CONSUMABLE);
        return consumable == null ? 0 : consumable.consumeTicks();
    }

    public ItemUseAnimation getUseAnimation(ItemStack stack) {
        // Always NONE, where Minecraft answers with a consumable's animation, such as eating or
        // drinking.
        return ItemUseAnimation.NONE;
    }

    public void inventoryTick(ItemStack stack, ServerLevel level, Entity entity, @Nullable EquipmentSlot slot) {
    }

    public void hurtEnemy(ItemStack stack, LivingEntity target, LivingEntity attacker) {
    }

    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display,
            Consumer<Component> builder, TooltipFlag flag) {
    }

    public boolean isFoil(ItemStack stack) {
        // Always false, where Minecraft gives enchanted stacks the glint.
        return false;
    }

    public boolean isBarVisible(ItemStack stack) {
        return stack.isDamaged();
    }

    public int getBarWidth(ItemStack stack) {
        return stack.getMaxDamage() == 0 ? 13
                : Math.round(13.0F - stack.getDamageValue() * 13.0F / stack.getMaxDamage());
    }

    public int getBarColor(ItemStack stack) {
        // Fixed green, where Minecraft shades the bar from green toward red as damage grows.
        return 0x00FF00;
    }

    public boolean canFitInsideContainerItems() {
        return true;
    }

    public boolean overrideStackedOnOther(ItemStack stack, Slot slot, ClickAction action, Player player) {
        return false;
    }

    public boolean overrideOtherStackedOnMe(ItemStack stack, ItemStack other, Slot slot, ClickAction action,
            Player player, SlotAccess access) {
        return false;
    }

    @Override
    public String toString() {
        return id == null ? "item" : id.identifier().toString();
    }

    public interface TooltipContext {
        default float tickRate() {
            return 20.0F;
        }
    }

    public static class Properties {
        private @Nullable ResourceKey<Item> id;
        private int maxStackSize = 64;
        private int maxDamage;
        private Rarity rarity = Rarity.COMMON;
        private @Nullable Item craftRemainder;
        private @Nullable Item useRemainder;
        private boolean blockPrefix;
        @Nullable EntityType<?> spawnEggType;
        private int enchantable;
        private @Nullable Item repairItem;
        private ItemAttributeModifiers attributes = ItemAttributeModifiers.EMPTY;
        private final Map<DataComponentType<?>, Object> components = new HashMap<>();

        public Properties setId(ResourceKey<Item> id) {
            this.id = id;
            return this;
        }

        public Properties stacksTo(int max) {
            this.maxStackSize = max;
            return this;
        }

        public Properties durability(int max) {
            this.maxDamage = max;
            this.maxStackSize = 1;
            return this;
        }

        public Properties rarity(Rarity rarity) {
            this.rarity = rarity;
            return this;
        }

        public Properties craftRemainder(Item item) {
            this.craftRemainder = item;
            return this;
        }

        public Properties enchantable(int enchantability) {
            this.enchantable = enchantability;
            return this;
        }

        public Properties repairable(Item item) {
            this.repairItem = item;
            return this;
        }

        public Properties attributes(ItemAttributeModifiers modifiers) {
            this.attributes = modifiers;
            return this;
        }

        /**
         * Sets nothing here; Minecraft gives the item a component that makes it resist fire
         * damage.
         */
        public Properties fireResistant() {
            return this;
        }

        public Properties usingConvertsTo(Item item) {
            this.useRemainder = item;
            return this;
        }

        public Properties food(FoodProperties food, Consumable consumable) {
            return component(DataComponents.FOOD, food).component(DataComponents.CONSUMABLE, consumable);
        }

        public Properties cookingFuel(ResolvableInt burnTime) {
            return component(DataComponents.COOKING_FUEL, new CookingFuel(burnTime,
                    ResolvableFloat.fromKey(ContextFloatProviders.COOKING_DEFAULT_SPEED_MULTIPLIER)));
        }

        public Properties spawnEgg(EntityType<?> type) {
            this.spawnEggType = type;
            return this;
        }

        public Properties useBlockDescriptionPrefix() {
            this.blockPrefix = true;
            return this;
        }

        public Properties useItemDescriptionPrefix() {
            this.blockPrefix = false;
            return this;
        }

        public <T> Properties component(DataComponentType<T> type, T value) {
            components.put(type, value);
            return this;
        }

        String descriptionId() {
            if (id == null) {
                // Minecraft throws when no id is set; this stub falls back to a fixed key.
                return "item.unregistered";
            }
            Identifier location = id.identifier();
            return (blockPrefix ? "block." : "item.") + location.getNamespace() + "."
                    + location.getPath().replace('/', '.');
        }
    }
}
