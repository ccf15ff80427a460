package me.welbevik.unbound.neoforge.artifact;

import eu.pb4.trinkets.api.TrinketAttachment;
import eu.pb4.trinkets.api.TrinketsApi;

import java.util.List;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

/** Reads worn stacks from Trinkets slots. */
public final class TrinketsBridge {

    private TrinketsBridge() {}

    /** Adds the non-empty stacks in the wearer's non-cosmetic Trinkets slots to the list. */
    public static void worn(LivingEntity wearer, List<ItemStack> out) {
        TrinketAttachment attachment = TrinketsApi.getAttachment(wearer);
        // With no attachment, the list is left as it was.
        if (attachment == null) {
            return;
        }
        // The list is not cleared first, so entries already in it are kept and stacks are appended
        // after them.
        attachment.forEach((slot, stack) -> {
            // Cosmetic slots are skipped.
            if (!stack.isEmpty() && !slot.cosmetic()) {
                out.add(stack);
            }
        });
    }
}
