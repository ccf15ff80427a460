package me.welbevik.unbound.neoforge.artifact;

import java.util.List;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.SlotResult;

/** Reads worn stacks from Curios slots; only reached while Curios is loaded. */
public final class CuriosBridge {

    private CuriosBridge() {}

    /** Adds the non-empty stacks in the wearer's non-cosmetic Curios slots to the list. */
    public static void worn(LivingEntity wearer, List<ItemStack> out) {
        // An entity without a curios inventory leaves the list as it was. As with Trinkets, the
        // list is not cleared, so stacks are appended after what it holds.
        CuriosApi.getCuriosInventory(wearer).ifPresent(handler -> {
            for (SlotResult result : handler.findCurios(stack -> !stack.isEmpty())) {
                // Cosmetic slots only change looks, so what sits there is not worn for its effects.
                if (!result.slotContext().cosmetic()) {
                    out.add(result.stack());
                }
            }
        });
    }
}
