// Stand-in for Minecraft's net.minecraft.stats.Stats: the statistics the mod reads or awards.
package net.minecraft.stats;

import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.EntityType;

public final class Stats {
    public static final StatType<EntityType<?>> ENTITY_KILLED = new StatType<>();
    public static final Identifier POT_FLOWER = Identifier.withDefaultNamespace("pot_flower");
}
