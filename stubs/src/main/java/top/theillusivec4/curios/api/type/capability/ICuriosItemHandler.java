// Stand-in for Curios' top.theillusivec4.curios.api.type.capability.ICuriosItemHandler: a wearer's curio slots.
package top.theillusivec4.curios.api.type.capability;

import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;
import net.minecraft.world.item.ItemStack;
import top.theillusivec4.curios.api.SlotResult;
import top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler;

public interface ICuriosItemHandler {
    Optional<ICurioStacksHandler> getStacksHandler(String identifier);

    List<SlotResult> findCurios(Predicate<ItemStack> filter);
}
