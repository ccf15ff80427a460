/*
 * Holds the registrar for item data component types and registers the mod's per-stack components
 * through it. Each component pairs a persistent codec, used when stacks are saved, with a stream
 * codec, used when they are sent to clients. COMPONENTS is declared before every component field,
 * so it already exists when their initializers call register. Other classes, such as ModComfort
 * for ROUTE, register through it as well.
 */
package me.welbevik.unbound.registry;

import com.mojang.serialization.Codec;

import java.util.function.Supplier;

import me.welbevik.unbound.gear.Mastery;
import me.welbevik.unbound.machine.assembly.RecipeCard;
import me.welbevik.unbound.machine.storage.Stored;

import net.minecraft.core.GlobalPos;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.util.ExtraCodecs;

/**
 * The data components: per-stack state attached to an ItemStack, both saved
 * and synced to clients.
 */
public final class ModComponents {

    private ModComponents() {
    }

    /**
     * Has to stay above the component fields: static initializers run in textual order, so with
     * this field moved below them, their register calls would find it still null.
     */
    public static final Registrar<DataComponentType<?>> COMPONENTS =
            new Registrar<>(Registries.DATA_COMPONENT_TYPE);

    /** Remaining oxygen or charge, stored per stack. */
    public static final Supplier<DataComponentType<Integer>> OXYGEN = COMPONENTS.register("oxygen",
            key -> DataComponentType.<Integer>builder()
                    .persistent(ExtraCodecs.NON_NEGATIVE_INT).networkSynchronized(ByteBufCodecs.VAR_INT).build());

    /**
     * Uses the same codecs as OXYGEN but is a separate type, so a stack can carry both values at
     * once. NON_NEGATIVE_INT rejects negative values when decoding saved data; VAR_INT on the
     * network doesn't check the sign.
     */
    public static final Supplier<DataComponentType<Integer>> CHARGE = COMPONENTS.register("charge",
            key -> DataComponentType.<Integer>builder()
                    .persistent(ExtraCodecs.NON_NEGATIVE_INT).networkSynchronized(ByteBufCodecs.VAR_INT).build());

    /** Gear mastery, stored per stack; changes don't replay the swap animation. */
    public static final Supplier<DataComponentType<Mastery>> MASTERY = COMPONENTS.register("mastery",
            key -> DataComponentType.<Mastery>builder()
                    .persistent(Mastery.CODEC)
                    .networkSynchronized(Mastery.STREAM_CODEC)
                    .ignoreSwapAnimation()
                    .build());

    /**
     * The plain string components share one pattern: Codec.STRING for saving and STRING_UTF8,
     * capped at 32767 characters, for syncing. SHIP_FORM, SHIP_LINK and TABLET follow it too.
     */
    public static final Supplier<DataComponentType<String>> SCAN_REF = COMPONENTS.register("scan_ref",
            key -> DataComponentType.<String>builder()
                    .persistent(Codec.STRING).networkSynchronized(ByteBufCodecs.STRING_UTF8).build());

    public static final Supplier<DataComponentType<String>> SHIP_FORM = COMPONENTS.register("ship_form",
            key -> DataComponentType.<String>builder()
                    .persistent(Codec.STRING).networkSynchronized(ByteBufCodecs.STRING_UTF8).build());

    public static final Supplier<DataComponentType<String>> SHIP_LINK = COMPONENTS.register("ship_link",
            key -> DataComponentType.<String>builder()
                    .persistent(Codec.STRING).networkSynchronized(ByteBufCodecs.STRING_UTF8).build());

    /**
     * GlobalPos pairs a dimension key with a block position, so the stored target keeps its
     * dimension as well as its coordinates.
     */
    public static final Supplier<DataComponentType<GlobalPos>> TUNING = COMPONENTS.register("tuning",
            key -> DataComponentType.<GlobalPos>builder()
                    .persistent(GlobalPos.CODEC)
                    .networkSynchronized(GlobalPos.STREAM_CODEC)
                    .build());

    /**
     * RecipeCard supplies both codecs, so a change to either one in that class changes this
     * component's saved form or its sync format.
     */
    public static final Supplier<DataComponentType<RecipeCard>> RECIPE = COMPONENTS.register("recipe",
            key -> DataComponentType.<RecipeCard>builder()
                    .persistent(RecipeCard.CODEC)
                    .networkSynchronized(RecipeCard.STREAM_CODEC)
                    .build());

    /**
     * Stored supplies its own codec pair as well; both its saved form and its network form are
     * defined there.
     */
    public static final Supplier<DataComponentType<Stored>> STORED = COMPONENTS.register("stored",
            key -> DataComponentType.<Stored>builder()
                    .persistent(Stored.CODEC)
                    .networkSynchronized(Stored.STREAM_CODEC)
                    .build());

    /**
     * Follows the same string pattern as SCAN_REF.
     */
    public static final Supplier<DataComponentType<String>> TABLET = COMPONENTS.register("tablet",
            key -> DataComponentType.<String>builder()
                    .persistent(Codec.STRING).networkSynchronized(ByteBufCodecs.STRING_UTF8).build());
}
