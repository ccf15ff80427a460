// Stand-in for Minecraft's net.minecraft.world.level.levelgen.SurfaceRules: conditions that choose surface blocks.
package net.minecraft.world.level.levelgen;

import java.util.function.Function;

import org.jspecify.annotations.Nullable;

public final class SurfaceRules {
    /** Where a surface rule is being evaluated. */
    public static final class Context {
        private int blockX;
        private int blockY;
        private int blockZ;
        private @Nullable RandomState randomState;
        private long lastUpdateY;
    }

    /** A compiled condition, asked at the context's current position. */
    @FunctionalInterface
    public interface Condition {
        boolean test();
    }

    /** Makes a condition for a context. */
    public interface ConditionSource extends Function<Context, Condition> {
    }
}
