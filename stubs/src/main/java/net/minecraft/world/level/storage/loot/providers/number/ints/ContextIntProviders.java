// Stand-in for Minecraft's net.minecraft.world.level.storage.loot.providers.number.ints.ContextIntProviders: named int values.
package net.minecraft.world.level.storage.loot.providers.number.ints;

public final class ContextIntProviders {
    /** A lava bucket burns for a thousand seconds of furnace time. */
    public static final ResolvableInt COOKING_TIME_LAVA_BUCKET = new ResolvableInt.Constant(20000);
}
