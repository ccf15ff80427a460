/*
 * Exposes the items a living entity wears in trinket slots through TrinketsBridge, reporting
 * itself under the name Trinkets and keyed on the trinkets_updated mod id.
 */
package me.welbevik.unbound.fabric.platform;

import java.util.List;

import me.welbevik.unbound.fabric.artifact.TrinketsBridge;
import me.welbevik.unbound.platform.Artifacts;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

/** Fabric's trinket bridge; without the mod every query reads empty. */
public final class FabricArtifacts implements Artifacts {
    public static final String MOD = "trinkets_updated";
    /**
     * Read once when the class initialises; the bridge is only called from worn while this is
     * true.
     */
    private static final boolean PRESENT = FabricLoader.getInstance().isModLoaded(MOD);

    @Override
    public boolean present() {
        return PRESENT;
    }

    @Override
    public String name() {
        return "Trinkets";
    }

    @Override
    public List<ItemStack> worn(final LivingEntity entity) {
        return PRESENT ? TrinketsBridge.worn(entity) : List.of();
    }
}
