/*
 * Static helpers that read and write item stack data components: generic get, set and remove,
 * custom data tags, container contents, lodestone targets and block state properties. Most methods
 * forward to one ItemStack call. Where a component may be missing, some helpers substitute an
 * empty default while others return null. Writers replace the whole component rather than merging
 * into it.
 */
package me.welbevik.unbound.mc.item;

import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

import net.minecraft.core.GlobalPos;
import net.minecraft.core.NonNullList;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Unit;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.BlockItemStateProperties;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ItemContainerContents;
import net.minecraft.world.item.component.LodestoneTracker;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

import org.jspecify.annotations.Nullable;

/** Item stack data component helpers. */
public final class Stacks {

    private Stacks() {}

    public static <T> DataComponentType.Builder<T> component(
            ResourceKey<DataComponentType<?>> key) {
        return DataComponentType.builder();
    }

    public static <T> @Nullable T get(ItemStack stack, DataComponentType<T> type) {
        // This returns null when the stack lacks the component.
        return stack.get(type);
    }

    public static <T> T getOr(ItemStack stack, DataComponentType<T> type, T fallback) {
        // The fallback is returned when the component is absent; it is not stored on the stack.
        return stack.getOrDefault(type, fallback);
    }

    public static boolean has(ItemStack stack, DataComponentType<?> type) {
        return stack.has(type);
    }

    public static <T> void set(ItemStack stack, DataComponentType<T> type, @Nullable T value) {
        stack.set(type, value);
    }

    public static void remove(ItemStack stack, DataComponentType<?> type) {
        stack.remove(type);
    }

    public static int hash(ItemStack stack) {
        // The hash covers the item and its components but not the count, so stacks differing only
        // in size hash the same.
        return ItemStack.hashItemAndComponents(stack);
    }

    public static boolean hasComponent(ItemStack stack, Identifier id) {
        // An unregistered id gives a null type and so false.
        final DataComponentType<?> type = BuiltInRegistries.DATA_COMPONENT_TYPE.getValue(id);
        return type != null && stack.has(type);
    }

    public static boolean hasMap(ItemStack stack) {
        return stack.has(DataComponents.MAP_ID);
    }

    public static void consume(
            ItemStack stack, int amount, @Nullable LivingEntity entity) {
        stack.consume(amount, entity);
    }

    public static ItemStack consumeAndReturn(ItemStack stack, int amount, @Nullable LivingEntity entity) {
        return stack.consumeAndReturn(amount, entity);
    }

    public static NonNullList<ItemStack> items(SimpleContainer container) {
        // This returns the container's own backing list, so edits to it change the container.
        return container.getItems();
    }

    /** A copy of the custom data tag, or null when the stack has none. */
    public static @Nullable CompoundTag customData(ItemStack stack) {
        final CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        // The copy means edits to the returned tag do not reach the stack until they are written
        // back with setCustomData.
        return (data == null) ? null : data.copyTag();
    }

    public static void setCustomData(ItemStack stack, CompoundTag tag) {
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
    }

    public static void removeCustomData(ItemStack stack) {
        stack.remove(DataComponents.CUSTOM_DATA);
    }

    /** Copies the stack's container contents into {@code sink}. */
    public static void readContents(ItemStack stack, NonNullList<ItemStack> sink) {
        // A stack without the component is read as empty contents.
        stack.getOrDefault(DataComponents.CONTAINER, ItemContainerContents.EMPTY).copyInto(sink);
    }

    public static void writeContents(ItemStack stack, List<ItemStack> slots) {
        stack.set(DataComponents.CONTAINER, ItemContainerContents.fromItems(slots));
    }

    /** The non-empty stacks of the stack's container contents. */
    public static Stream<ItemStack> contents(ItemStack stack) {
        // The stream yields copies of the non-empty stacks, so changing them leaves the stack's
        // contents untouched.
        return stack.getOrDefault(DataComponents.CONTAINER, ItemContainerContents.EMPTY)
                .nonEmptyItemCopyStream();
    }

    /** Gives the properties an empty container component. */
    public static Item.Properties withContents(Item.Properties properties) {
        // The component is set on the properties, so every stack of the item starts with empty
        // contents.
        return properties.component(DataComponents.CONTAINER, ItemContainerContents.EMPTY);
    }

    /** The custom name, or null when the stack has none. */
    public static @Nullable Component customName(ItemStack stack) {
        return stack.get(DataComponents.CUSTOM_NAME);
    }

    public static @Nullable GlobalPos lodestone(ItemStack stack) {
        final LodestoneTracker lodestone = stack.get(DataComponents.LODESTONE_TRACKER);
        // A tracker without a target also gives null; hasLodestone tells that case apart from
        // having no tracker.
        return (lodestone == null) ? null : lodestone.target().orElse(null);
    }

    public static boolean hasLodestone(ItemStack stack) {
        return stack.has(DataComponents.LODESTONE_TRACKER);
    }

    public static void setLodestone(ItemStack stack, GlobalPos target, boolean tracked) {
        // The stored tracker always carries a target.
        stack.set(DataComponents.LODESTONE_TRACKER, new LodestoneTracker(Optional.of(target), tracked));
    }

    public static void removeLodestone(ItemStack stack) {
        stack.remove(DataComponents.LODESTONE_TRACKER);
    }

    /** One property's value from the stack's block state component, or null. */
    public static <T extends Comparable<T>> @Nullable T blockState(
            ItemStack stack, Property<T> property) {
        // When the component is missing, EMPTY is used, so the result is null.
        return stack.getOrDefault(DataComponents.BLOCK_STATE, BlockItemStateProperties.EMPTY)
                .get(property);
    }

    /** A block state value by property name, or null. */
    public static @Nullable String blockStateValue(ItemStack stack, String name) {
        final BlockItemStateProperties properties = stack.get(DataComponents.BLOCK_STATE);
        // This reads the raw string stored under the name, without parsing it through a Property.
        return (properties == null) ? null : properties.properties().get(name);
    }

    public static <T extends Comparable<T>> void setBlockState(
            ItemStack stack, Property<T> property, T value) {
        // Starting from EMPTY replaces every other stored property, so only this one remains
        // afterwards.
        stack.set(DataComponents.BLOCK_STATE, BlockItemStateProperties.EMPTY.with(property, value));
    }

    /** Copies the given properties of {@code state} onto the stack. */
    public static void copyBlockState(ItemStack stack, BlockState state, Property<?>... properties) {
        // Properties not listed are dropped; with no properties the stack gets an empty block
        // state component.
        BlockItemStateProperties result = BlockItemStateProperties.EMPTY;
        for (final Property<?> property : properties) {
            result = with(result, property, state);
        }
        stack.set(DataComponents.BLOCK_STATE, result);
    }

    /**
     * This binds the wildcard Property to one type T so that the typed with call compiles.
     */
    private static <T extends Comparable<T>> BlockItemStateProperties with(
            BlockItemStateProperties result, Property<T> property, BlockState state) {
        return result.with(property, state);
    }

    /** Marks the stack as an intangible projectile. */
    public static ItemStack intangible(ItemStack stack) {
        // The stack is changed in place and the same instance is returned for chaining.
        stack.set(DataComponents.INTANGIBLE_PROJECTILE, Unit.INSTANCE);
        return stack;
    }
}
