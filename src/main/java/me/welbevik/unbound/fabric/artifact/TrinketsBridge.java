package me.welbevik.unbound.fabric.artifact;

import eu.pb4.trinkets.api.TrinketAttachment;
import eu.pb4.trinkets.api.TrinketsApi;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

/** Reads worn stacks from Trinkets slots; only reached while Trinkets is loaded. */
public final class TrinketsBridge {

    private TrinketsBridge() {}

    /** The non-empty stacks in the wearer's non-cosmetic Trinkets slots, in slot order. */
    public static List<ItemStack> worn(LivingEntity wearer) {
        TrinketAttachment attachment = TrinketsApi.getAttachment(wearer);
        // An entity Trinkets gave no slots wears nothing.
        if (attachment == null) {
            return List.of();
        }
        List<ItemStack> out = new ArrayList<>();
        attachment.forEach((slot, stack) -> {
            // Cosmetic slots only change looks, so what sits there is not worn for its effects.
            if (!stack.isEmpty() && !slot.cosmetic()) {
                out.add(stack);
            }
        });
        return out;
    }
}
