/*
 * Declares a callback interface for effects applied to an entity inside a block, and all three
 * methods default to doing nothing. NONE keeps those no-op defaults. The of factory binds one
 * entity: apply runs the given type's effect on that entity, while runBefore and runAfter ignore
 * the type and hand the entity straight to the consumer.
 */
package me.welbevik.unbound.mc.block;

import java.util.function.Consumer;

import net.minecraft.world.entity.Entity;

public interface InsideBlockEffectApplier {
    default void apply(InsideBlockEffectType type) {
    }

    default void runBefore(InsideBlockEffectType type, Consumer<Entity> consumer) {
    }

    default void runAfter(InsideBlockEffectType type, Consumer<Entity> consumer) {
    }

    InsideBlockEffectApplier NONE = new InsideBlockEffectApplier() {
    };

    static InsideBlockEffectApplier of(Entity entity) {
        return new InsideBlockEffectApplier() {
            @Override
            public void apply(InsideBlockEffectType insideBlockEffectType) {
                insideBlockEffectType.effect().accept(entity);
            }

            @Override
            public void runBefore(InsideBlockEffectType insideBlockEffectType, Consumer<Entity> consumer) {
                consumer.accept(entity);
            }

            @Override
            public void runAfter(InsideBlockEffectType insideBlockEffectType, Consumer<Entity> consumer) {
                consumer.accept(entity);
            }
        };
    }
}
