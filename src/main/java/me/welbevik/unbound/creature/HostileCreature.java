package me.welbevik.unbound.creature;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.level.Level;

/** A {@link Creature} that counts as an {@link Enemy}. */
public class HostileCreature extends Creature implements Enemy {

    /**
     * Adds nothing to Creature. The only difference is the Enemy marker, which game checks for
     * enemies see.
     */
    public HostileCreature(EntityType<? extends Creature> type, Level world) {
        super(type, world);
    }
}
