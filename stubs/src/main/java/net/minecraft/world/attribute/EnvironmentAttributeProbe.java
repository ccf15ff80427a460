// Stand-in for Minecraft's net.minecraft.world.attribute.EnvironmentAttributeProbe: environment values as seen from the camera.
package net.minecraft.world.attribute;

import org.jspecify.annotations.Nullable;

public class EnvironmentAttributeProbe {
    private @Nullable EnvironmentAttributeSystem system;

    public <V> V getValue(EnvironmentAttribute<V> attribute, float partialTick) {
        return system != null ? system.getDimensionValue(attribute) : attribute.defaultValue();
    }
}
