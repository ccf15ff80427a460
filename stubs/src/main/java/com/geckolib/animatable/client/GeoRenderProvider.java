// Stand-in for GeckoLib's com.geckolib.animatable.client.GeoRenderProvider: supplies an item's armor or item renderer.
package com.geckolib.animatable.client;

import com.geckolib.renderer.GeoArmorRenderer;
import com.geckolib.renderer.GeoItemRenderer;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

public interface GeoRenderProvider {
    default @Nullable GeoArmorRenderer<?, ?> getGeoArmorRenderer(ItemStack stack, EquipmentSlot slot) {
        return null;
    }

    default @Nullable GeoItemRenderer<?> getGeoItemRenderer() {
        return null;
    }
}
