/*
 * Builds menu types from the mod's own factory and enables them under the vanilla feature flag
 * set.
 */
package me.welbevik.unbound.neoforge.platform;

import me.welbevik.unbound.platform.Menus;

import net.minecraft.world.flag.FeatureFlags;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;

public final class NeoForgeMenus implements Menus {

    @Override
    public <T extends AbstractContainerMenu> MenuType<T> create(final Factory<T> factory) {
        // The method reference adapts Factory to MenuType's constructor.
        return new MenuType<>(factory::create, FeatureFlags.VANILLA_SET);
    }
}
