// Stand-in for Minecraft's net.minecraft.world.inventory.MenuType: a menu kind that creates its menus.
package net.minecraft.world.inventory;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.flag.FeatureFlags;

public class MenuType<T extends AbstractContainerMenu> {
    /**
     * Built without entering any registry, unlike Minecraft, which registers GENERIC_9x6 in the
     * menu registry.
     */
    public static final MenuType<ChestMenu> GENERIC_9x6 = new MenuType<>(
            (id, inventory) -> new ChestMenu(MenuType.GENERIC_9x6, id, inventory, new SimpleContainer(54), 6),
            FeatureFlags.VANILLA_SET);

    private final MenuSupplier<T> constructor;
    private final FeatureFlagSet requiredFeatures;

    public MenuType(MenuSupplier<T> constructor, FeatureFlagSet requiredFeatures) {
        this.constructor = constructor;
        this.requiredFeatures = requiredFeatures;
    }

    public T create(int containerId, Inventory inventory) {
        return constructor.create(containerId, inventory);
    }

    @FunctionalInterface
    public interface MenuSupplier<T extends AbstractContainerMenu> {
        T create(int containerId, Inventory inventory);
    }
}
