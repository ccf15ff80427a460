// Stand-in for Fabric API's net.fabricmc.fabric.api.transfer.v1.fluid.FluidVariantAttributeHandler: what a fluid reports about itself.
package net.fabricmc.fabric.api.transfer.v1.fluid;

import java.util.Optional;

import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.level.Level;

import org.jspecify.annotations.Nullable;

public interface FluidVariantAttributeHandler {
    /**
     * This method has no body here, where Fabric API gives it a default that names the fluid after
     * its block.
     */
    Component getName(FluidVariant variant);

    default int getAssociatedColor(FluidVariant variant) {
        return -1;
    }

    default Optional<SoundEvent> getFillSound(FluidVariant variant) {
        return Optional.empty();
    }

    default Optional<SoundEvent> getEmptySound(FluidVariant variant) {
        return Optional.empty();
    }

    default int getTemperature(FluidVariant variant) {
        return 300;
    }

    default int getViscosity(FluidVariant variant, @Nullable Level level) {
        return 1000;
    }

    default boolean isLighterThanAir(FluidVariant variant) {
        return false;
    }
}
