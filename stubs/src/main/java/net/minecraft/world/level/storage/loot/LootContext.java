// Stand-in for Minecraft's net.minecraft.world.level.storage.loot.LootContext: one loot roll's parameters and randomness.
package net.minecraft.world.level.storage.loot;

import java.util.Optional;

import net.minecraft.resources.Identifier;
import net.minecraft.util.RandomSource;

public class LootContext {
    private final LootParams params;
    private final RandomSource random;

    LootContext(LootParams params, RandomSource random) {
        this.params = params;
        this.random = random;
    }

    public RandomSource getRandom() {
        return random;
    }

    public static class Builder {
        private final LootParams params;
        private RandomSource random;

        public Builder(LootParams params) {
            this.params = params;
        }

        public LootContext create(Optional<Identifier> randomSequence) {
            // Ignores randomSequence and makes a fresh random, whereas Minecraft uses the level's
            // random or a named sequence.
            return new LootContext(params, random != null ? random : RandomSource.create());
        }
    }
}
