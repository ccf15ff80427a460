// Stand-in for Minecraft's net.minecraft.world.entity.InsideBlockEffectApplier: collects what the blocks an entity is inside do to it.
package net.minecraft.world.entity;

import java.util.function.Consumer;

public interface InsideBlockEffectApplier {
    void apply(InsideBlockEffectType type);

    void runAfter(InsideBlockEffectType type, Consumer<Entity> effect);
}
