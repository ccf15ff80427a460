// Stand-in for Minecraft's net.minecraft.world.item.ItemStack: an item, a count and data components.
package net.minecraft.world.item;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Stream;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.item.component.Tool;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import org.jspecify.annotations.Nullable;

public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack((Item) null, 0);

    /**
     * An unknown id reads as air here, where Minecraft's item codec fails.
     */
    private static final Codec<Item> ITEM_CODEC = Codec.STRING.xmap(
            s -> Objects.requireNonNullElse(BuiltInRegistries.ITEM.getValue(Identifier.parse(s)), Items.AIR),
            item -> String.valueOf(BuiltInRegistries.ITEM.getKey(item)));

    /// Item id and count; the data components stay with the stack in memory only.
    public static final Codec<ItemStack> CODEC = RecordCodecBuilder.create(i -> i.group(
            ITEM_CODEC.fieldOf("id").forGetter(ItemStack::getItem),
            Codec.INT.optionalFieldOf("count", 1).forGetter(ItemStack::getCount)
    ).apply(i, ItemStack::new));
    /**
     * Both are the plain codec here; Minecraft's strict codec checks the stack size, and its
     * optional codec reads an empty map as an empty stack.
     */
    public static final Codec<ItemStack> STRICT_CODEC = CODEC;
    public static final Codec<ItemStack> OPTIONAL_CODEC = CODEC;

    public static final StreamCodec<RegistryFriendlyByteBuf, ItemStack> OPTIONAL_STREAM_CODEC = StreamCodec.of(
            (buf, stack) -> {
                buf.writeVarInt(stack.getCount());
                if (!stack.isEmpty()) {
                    // Only the id string follows the count; Minecraft writes the item as a
                    // registry number and also sends the stack's component changes.
                    buf.writeUtf(String.valueOf(BuiltInRegistries.ITEM.getKey(stack.getItem())));
                }
            },
            buf -> {
                int count = buf.readVarInt();
                return count <= 0 ? EMPTY : new ItemStack(readItem(buf.readUtf()), count);
            });
    public static final StreamCodec<RegistryFriendlyByteBuf, ItemStack> STREAM_CODEC = OPTIONAL_STREAM_CODEC;

    private final @Nullable Item item;
    private int count;
    /**
     * Kept outside the component maps, while Minecraft stores damage as a component.
     */
    private int damage;
    private final Map<DataComponentType<?>, Object> components = new HashMap<>();
    private final Map<DataComponentType<?>, Boolean> removed = new HashMap<>();

    public ItemStack(ItemLike item) {
        this(item, 1);
    }

    public ItemStack(@Nullable ItemLike item, int count) {
        this.item = item == null ? null : item.asItem();
        this.count = count;
    }

    public ItemStack(Holder<Item> item) {
        this(item.value(), 1);
    }

    public ItemStack(Holder<Item> item, int count) {
        this(item.value(), count);
    }

    private static Item readItem(String id) {
        Item found = BuiltInRegistries.ITEM.getValue(Identifier.parse(id));
        return found != null ? found : Items.AIR;
    }

    public boolean isEmpty() {
        return item == null || item == Items.AIR || count <= 0;
    }

    public Item getItem() {
        return isEmpty() ? Items.AIR : item;
    }

    public Holder<Item> getItemHolder() {
        return BuiltInRegistries.ITEM.wrapAsHolder(getItem());
    }

    public Holder<Item> typeHolder() {
        return getItemHolder();
    }

    public boolean is(Item other) {
        return getItem() == other;
    }

    public boolean is(TagKey<Item> tag) {
        return getItemHolder().is(tag);
    }

    public Stream<TagKey<Item>> getTags() {
        return getItemHolder().tags();
    }

    public Stream<TagKey<Item>> tags() {
        return getTags();
    }

    public int getCount() {
        return isEmpty() ? 0 : count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void grow(int amount) {
        setCount(count + amount);
    }

    public void shrink(int amount) {
        grow(-amount);
    }

    public void limitSize(int max) {
        if (count > max) {
            setCount(max);
        }
    }

    public ItemStack copy() {
        if (isEmpty()) {
            return EMPTY;
        }
        ItemStack copy = new ItemStack(item, count);
        copy.damage = damage;
        copy.components.putAll(components);
        copy.removed.putAll(removed);
        return copy;
    }

    public ItemStack copyWithCount(int newCount) {
        if (isEmpty()) {
            return EMPTY;
        }
        ItemStack copy = copy();
        copy.setCount(newCount);
        return copy;
    }

    public ItemStack copyAndClear() {
        ItemStack copy = copy();
        setCount(0);
        return copy;
    }

    public ItemStack split(int amount) {
        int taken = Math.min(amount, getCount());
        ItemStack part = copyWithCount(taken);
        shrink(taken);
        return part;
    }

    public void consume(int amount, @Nullable LivingEntity entity) {
        if (!(entity instanceof Player player) || !player.hasInfiniteMaterials()) {
            shrink(amount);
        }
    }

    public ItemStack consumeAndReturn(int amount, @Nullable LivingEntity entity) {
        ItemStack part = copyWithCount(amount);
        consume(amount, entity);
        return part;
    }

    // Data components: the stack's own values over the item's defaults.

    @SuppressWarnings("unchecked")
    public <T> @Nullable T get(DataComponentType<? extends T> type) {
        if (removed.containsKey(type)) {
            return null;
        }
        Object own = components.get(type);
        if (own != null) {
            return (T) own;
        }
        return isEmpty() ? null : (T) item.defaultComponents().get(type);
    }

    public <T> T getOrDefault(DataComponentType<? extends T> type, T fallback) {
        T value = get(type);
        return value != null ? value : fallback;
    }

    public boolean has(DataComponentType<?> type) {
        return get(type) != null;
    }

    @SuppressWarnings("unchecked")
    public <T> @Nullable T set(DataComponentType<T> type, @Nullable T value) {
        T old = (T) get(type);
        if (value == null) {
            remove(type);
        } else {
            components.put(type, value);
            removed.remove(type);
        }
        return old;
    }

    @SuppressWarnings("unchecked")
    public <T> @Nullable T remove(DataComponentType<? extends T> type) {
        T old = (T) get(type);
        components.remove(type);
        removed.put(type, Boolean.TRUE);
        return old;
    }

    // Size, damage and names.

    public int getMaxStackSize() {
        return getItem().getDefaultMaxStackSize();
    }

    public boolean isStackable() {
        return getMaxStackSize() > 1 && !isDamageableItem();
    }

    public int getMaxDamage() {
        return getItem().getMaxDamage();
    }

    public boolean isDamageableItem() {
        return getMaxDamage() > 0;
    }

    public int getDamageValue() {
        return damage;
    }

    public void setDamageValue(int damage) {
        this.damage = Math.max(0, Math.min(damage, getMaxDamage()));
    }

    public boolean isDamaged() {
        return isDamageableItem() && damage > 0;
    }

    public boolean nextDamageWillBreak() {
        return isDamageableItem() && damage >= getMaxDamage() - 1;
    }

    /**
     * Takes the full amount with no enchantment reduction and no break sound, unlike Minecraft.
     * When one item breaks, damage here resets to zero: with a maximum of 10, damage 8 and amount
     * 3, next is 11, so one item is removed and damage becomes 0.
     */
    public void hurtAndBreak(int amount, LivingEntity entity, EquipmentSlot slot) {
        if (!isDamageableItem() || entity instanceof Player player && player.hasInfiniteMaterials()) {
            return;
        }
        int next = damage + amount;
        if (next >= getMaxDamage()) {
            shrink(1);
            this.damage = 0;
        } else {
            this.damage = next;
        }
    }

    public int getUseDuration(LivingEntity entity) {
        return getItem().getUseDuration(this, entity);
    }

    /// The use is done; an item that converts when used leaves its remainder: in the hand once the stack is used up,
    /// else in the player's inventory.
    public ItemStack finishUsingItem(Level level, LivingEntity entity) {
        Item item = getItem();
        int count = getCount();
        ItemStack used = item.finishUsingItem(this, level, entity);
        if (item.useRemainder == null || used.getCount() >= count) return used;
        ItemStack remainder = new ItemStack(item.useRemainder);
        if (used.isEmpty()) return remainder;
        if (entity instanceof Player player) player.getInventory().placeItemBackInInventory(remainder);
        return used;
    }

    public void releaseUsing(Level level, LivingEntity entity, int timeLeft) {
        getItem().releaseUsing(this, level, entity, timeLeft);
    }

    /// True when the block drops without a tool, or the stack's tool is correct for it.
    public boolean isCorrectToolForDrops(BlockState state) {
        Tool tool = get(DataComponents.TOOL);
        // Counts a block that needs no tool as a match; Minecraft's stack method asks only the
        // tool and leaves that check to the player.
        return !state.requiresCorrectToolForDrops() || tool != null && tool.isCorrectForDrops(state);
    }

    public Component getHoverName() {
        Component custom = get(DataComponents.CUSTOM_NAME);
        return custom != null ? custom : getItem().getName(this);
    }

    public Component getStyledHoverName() {
        // Unstyled here; Minecraft colours the name by rarity and italicises custom names.
        return getHoverName();
    }

    /** The lines of the item's tooltip: its name, then what the item adds. */
    public List<Component> getTooltipLines(Item.TooltipContext context, @Nullable Player player, TooltipFlag flag) {
        List<Component> lines = new ArrayList<>();
        lines.add(getStyledHoverName());
        // Only the item's own lines follow; Minecraft also adds lines for enchantments,
        // attributes, durability and other components.
        getItem().appendHoverText(this, context, TooltipDisplay.DEFAULT, lines::add, flag);
        return lines;
    }

    public Optional<Object> getTooltipImage() {
        return Optional.empty();
    }

    // Comparisons.

    public static boolean isSameItem(ItemStack a, ItemStack b) {
        return a.getItem() == b.getItem();
    }

    public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) {
        if (!isSameItem(a, b)) {
            return false;
        }
        if (a.isEmpty() && b.isEmpty()) {
            return true;
        }
        return a.damage == b.damage && a.components.equals(b.components) && a.removed.equals(b.removed);
    }

    public static boolean matches(ItemStack a, ItemStack b) {
        return a == b || a.getCount() == b.getCount() && isSameItemSameComponents(a, b);
    }

    public static int hashItemAndComponents(@Nullable ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return 0;
        }
        return 31 * stack.getItem().hashCode() + Objects.hash(stack.damage, stack.components);
    }

    @Override
    public String toString() {
        return getCount() + " " + getItem();
    }
}
