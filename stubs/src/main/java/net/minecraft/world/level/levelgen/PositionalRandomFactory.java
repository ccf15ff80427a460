// Stand-in for Minecraft's net.minecraft.world.level.levelgen.PositionalRandomFactory: makes random sources for names and positions.
package net.minecraft.world.level.levelgen;

import net.minecraft.resources.Identifier;
import net.minecraft.util.RandomSource;

public interface PositionalRandomFactory {
    RandomSource at(int x, int y, int z);

    RandomSource fromHashOf(String name);

    default RandomSource fromHashOf(Identifier id) {
        return fromHashOf(id.toString());
    }
}
