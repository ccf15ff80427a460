// Stand-in for Minecraft's net.minecraft.world.level.storage.loot.providers.number.floats.ContextFloatProviders: named float values.
package net.minecraft.world.level.storage.loot.providers.number.floats;

public final class ContextFloatProviders {
    public static final ResolvableFloat COOKING_DEFAULT_SPEED_MULTIPLIER = new ResolvableFloat.Constant(1.0F);
}
