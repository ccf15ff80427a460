package me.welbevik.unbound.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import me.welbevik.unbound.mc.worldgen.CustomDensity;
import me.welbevik.unbound.mc.worldgen.NoiseWiring;

import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.NoiseRouter;
import net.minecraft.world.level.levelgen.PositionalRandomFactory;
import net.minecraft.world.level.levelgen.RandomState;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Wires seeded custom density functions when the {@code RandomState} is built, and wires
 * further density functions later on request through {@link NoiseWiring}, caching each
 * result. Later wiring is synchronized so only one runs at a time.
 */
@Mixin(RandomState.class)
public abstract class RandomStateMixin implements NoiseWiring {

    @Shadow @Final private PositionalRandomFactory random;

    /**
     * Set once in the constructor and reused by every later unbound$wire call.
     */
    @Unique private DensityFunction.Visitor unbound$wiring;
    @Unique private long unbound$seed;
    /**
     * One wired result per density function. Two keys share an entry only when they are equal by
     * equals.
     */
    @Unique private final Map<DensityFunction, DensityFunction> unbound$wired = new ConcurrentHashMap<>();

    /* Remembers the visitor and seed, and maps the router inside the seeded wiring scope. */
    @WrapOperation(method = "<init>",
        at = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/level/levelgen/NoiseRouter;mapAll(Lnet/minecraft/world/level/levelgen/DensityFunction$Visitor;)Lnet/minecraft/world/level/levelgen/NoiseRouter;"))
    private NoiseRouter unbound$seedWorld(NoiseRouter router, DensityFunction.Visitor visitor,
                                          Operation<NoiseRouter> original,
                                          @Local(argsOnly = true) long seed) {
        // Stored before the router is mapped, so later wiring uses the same visitor and seed as
        // the constructor.
        unbound$wiring = visitor;
        unbound$seed = seed;
        // Vanilla's mapAll runs inside the seeded wiring scope.
        return CustomDensity.Seeded.wiring(random, seed, () -> original.call(router, visitor));
    }

    @Override
    public DensityFunction unbound$wire(DensityFunction density) {
        // A null result is not cached. Wiring must not call unbound$wire on this instance again,
        // because ConcurrentHashMap does not allow the map to be updated from inside
        // computeIfAbsent.
        return unbound$wired.computeIfAbsent(density, d -> {
            // The lock serialises wiring across different keys, which computeIfAbsent alone does
            // not do.
            synchronized (unbound$wired) {
                return NoiseWiring.unwrap(CustomDensity.Seeded.wiring(
                    random, unbound$seed, () -> d.mapAll(unbound$wiring)));
            }
        });
    }
}
