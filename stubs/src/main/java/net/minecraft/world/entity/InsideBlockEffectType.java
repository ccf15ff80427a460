// Stand-in for Minecraft's net.minecraft.world.entity.InsideBlockEffectType: what standing inside a block does to an entity.
package net.minecraft.world.entity;

import java.util.function.Consumer;

public enum InsideBlockEffectType {
    FREEZE(entity -> entity.isInPowderSnow = true),
    CLEAR_FREEZE(entity -> entity.isInPowderSnow = false),
    FIRE_IGNITE(entity -> entity.igniteForSeconds(8.0F)),
    LAVA_IGNITE(entity -> entity.igniteForSeconds(15.0F)),
    EXTINGUISH(Entity::clearFire);

    private final Consumer<Entity> effect;

    InsideBlockEffectType(Consumer<Entity> effect) {
        this.effect = effect;
    }
}
