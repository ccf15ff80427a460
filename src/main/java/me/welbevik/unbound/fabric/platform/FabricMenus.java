/*
 * Builds MenuType instances from the shared Factory, enabled under the vanilla feature flag set so
 * they need no experimental features.
 */
package me.welbevik.unbound.fabric.platform;

import me.welbevik.unbound.platform.Menus;

import net.minecraft.world.flag.FeatureFlags;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;

/** Menu types built with the vanilla feature set. */
public final class FabricMenus implements Menus {
    @Override
    public <T extends AbstractContainerMenu> MenuType<T> create(final Factory<T> factory) {
        return new MenuType<>(factory::create, FeatureFlags.VANILLA_SET);
    }
}
