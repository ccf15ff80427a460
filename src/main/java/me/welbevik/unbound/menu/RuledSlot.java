package me.welbevik.unbound.menu;

import java.util.List;

import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/// A slot whose placement rule can explain itself: [#refusal] says why a stack is refused, and
/// [#help] describes what the slot is for.
public interface RuledSlot {

    /// Why `stack` is refused, or null when the slot accepts it.
    @Nullable Component refusal(ItemStack stack);

    /// The hint line for a hovered slot, or null from a slot with nothing to say.
    default @Nullable Component help() { return null; }

    /// The first key that has a translation; the last key is the fallback and is returned unchecked.
    static String first(String... keys) {
        Language language = Language.getInstance();
        // The loop stops before the last key, which is returned even when it has no translation.
        // With no keys at all, the final index is -1 and the access throws.
        for (int i = 0; i < keys.length - 1; i++)
            if (language.has(keys[i])) return keys[i];
        return keys[keys.length - 1];
    }

    /// Shift-move: first merge into matching stacks, then put the rest into the first empty slot.
    /// Both passes only use slots whose [Slot#mayPlace] accepts `carried`.
    static boolean move(List<Slot> slots, ItemStack carried, int from, int to, boolean backward) {
        boolean moved = false;
        // Unstackable items skip the merge pass and go straight to the first empty slot.
        if (carried.isStackable()) {
            // The loop walks the range in the chosen direction and stops as soon as nothing is
            // left to carry.
            for (int i = backward ? to - 1 : from; !carried.isEmpty() && (backward ? i >= from : i < to); i += backward ? -1 : 1) {
                Slot slot = slots.get(i);
                ItemStack here = slot.getItem();
                // The target must hold the same item with the same components, and the slot must
                // still accept `carried`.
                if (!here.isEmpty() && ItemStack.isSameItemSameComponents(carried, here) && slot.mayPlace(carried)) {
                    // For example, with `here` at 40, `carried` at 30 and a cap of 64, the total
                    // of 70 does not fit. `carried` shrinks by 24 to 6 and `here` is topped up to
                    // 64.
                    int cap = slot.getMaxStackSize(here);
                    int total = here.getCount() + carried.getCount();
                    if (total <= cap) {
                        carried.setCount(0);
                        here.setCount(total);
                        slot.setChanged();
                        moved = true;
                    } else if (here.getCount() < cap) {
                        carried.shrink(cap - here.getCount());
                        here.setCount(cap);
                        slot.setChanged();
                        moved = true;
                    }
                }
            }
        }
        if (!carried.isEmpty()) {
            for (int i = backward ? to - 1 : from; backward ? i >= from : i < to; i += backward ? -1 : 1) {
                Slot slot = slots.get(i);
                // Only the first empty accepting slot is filled, with at most `cap` items. The
                // method then returns true even if some of `carried` remains.
                if (slot.getItem().isEmpty() && slot.mayPlace(carried)) {
                    int cap = slot.getMaxStackSize(carried);
                    slot.setByPlayer(carried.split(Math.min(carried.getCount(), cap)));
                    slot.setChanged();
                    return true;
                }
            }
            // When no empty slot accepts the rest, the result is whether the merge pass moved
            // anything.
            return moved;
        }
        return moved;
    }
}
