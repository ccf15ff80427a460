// Stand-in for JEI's mezz.jei.api.registration.ISubtypeRegistration: keeps the subtype interpreters registered per item.
package mezz.jei.api.registration;

import java.util.LinkedHashMap;
import java.util.Map;

import mezz.jei.api.ingredients.subtypes.ISubtypeInterpreter;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class ISubtypeRegistration {
    private final Map<Item, ISubtypeInterpreter<ItemStack>> interpreters = new LinkedHashMap<>();

    public void registerSubtypeInterpreter(Item item, ISubtypeInterpreter<ItemStack> interpreter) {
        interpreters.put(item, interpreter);
    }
}
