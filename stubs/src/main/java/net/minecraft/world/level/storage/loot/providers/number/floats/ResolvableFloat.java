// Stand-in for Minecraft's net.minecraft.world.level.storage.loot.providers.number.floats.ResolvableFloat: a float worked out for a loot context.
package net.minecraft.world.level.storage.loot.providers.number.floats;

import net.minecraft.world.level.storage.loot.LootContext;

@FunctionalInterface
public interface ResolvableFloat {
    float resolve(LootContext context);

    /** The value named by a context provider key. */
    static ResolvableFloat fromKey(ResolvableFloat provider) {
        return provider;
    }

    record Constant(float value) implements ResolvableFloat {
        @Override
        public float resolve(LootContext context) {
            return value;
        }
    }
}
