// Stand-in for Curios' top.theillusivec4.curios.api.CuriosApi: gives each wearer its curios inventory.
package top.theillusivec4.curios.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;
import java.util.function.Predicate;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import top.theillusivec4.curios.api.type.capability.ICuriosItemHandler;
import top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler;

public final class CuriosApi {
    private static final Map<LivingEntity, ICuriosItemHandler> INVENTORIES = Collections.synchronizedMap(new WeakHashMap<>());

    public static Optional<ICuriosItemHandler> getCuriosInventory(LivingEntity entity) {
        // Present for any entity here; Curios gives empty when the entity has no curios inventory.
        return Optional.of(INVENTORIES.computeIfAbsent(entity, Inventory::new));
    }

    // A wearer's slots by identifier, each made when first asked for.
    private record Inventory(LivingEntity wearer, Map<String, ICurioStacksHandler> slots) implements ICuriosItemHandler {
        Inventory(LivingEntity wearer) {
            this(wearer, new LinkedHashMap<>());
        }

        @Override
        public Optional<ICurioStacksHandler> getStacksHandler(String identifier) {
            // Any identifier makes a one-slot handler here; Curios gives empty for unknown slot
            // types.
            return Optional.of(slots.computeIfAbsent(identifier, ICurioStacksHandler::new));
        }

        @Override
        public List<SlotResult> findCurios(Predicate<ItemStack> filter) {
            List<SlotResult> found = new ArrayList<>();
            slots.forEach((identifier, handler) -> {
                for (int i = 0; i < handler.getStacks().getSlots(); i++) {
                    ItemStack stack = handler.getStacks().getStackInSlot(i);
                    if (filter.test(stack)) found.add(new SlotResult(new SlotContext(identifier, wearer, i, false, true), stack));
                }
            });
            return found;
        }
    }
}
