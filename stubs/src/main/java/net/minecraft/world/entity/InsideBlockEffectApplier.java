// Stand-in for Minecraft's net.minecraft.world.entity.InsideBlockEffectApplier: collects what the blocks an entity is inside do to it.
package net.minecraft.world.entity;

import java.util.function.Consumer;

public interface InsideBlockEffectApplier {
    void apply(InsideBlockEffectType type);

    void runBefore(InsideBlockEffectType type, Consumer<Entity> effect);

    void runAfter(InsideBlockEffectType type, Consumer<Entity> effect);

    /// Runs every effect on the entity right away.
    static InsideBlockEffectApplier immediate(Entity entity) {
        return new InsideBlockEffectApplier() {
            @Override
            public void apply(InsideBlockEffectType type) {
                type.effect().accept(entity);
            }

            @Override
            public void runBefore(InsideBlockEffectType type, Consumer<Entity> effect) {
                effect.accept(entity);
            }

            @Override
            public void runAfter(InsideBlockEffectType type, Consumer<Entity> effect) {
                effect.accept(entity);
            }
        };
    }
}
