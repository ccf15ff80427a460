/*
 * Sits between the NoiseChunk constructor and the rest of iterateNoiseColumn. The new chunk is
 * probed, through the NoiseColumnProbe interface that NoiseChunkMixin implements, before the
 * method goes on to use it. The same instance is always handed back.
 */
package me.welbevik.unbound.mixin;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.llamalad7.mixinextras.sugar.Local;

import me.welbevik.unbound.mc.worldgen.NoiseColumnProbe;

import net.minecraft.core.Holder;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseChunk;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Arms the {@code NoiseChunk} built by {@code iterateNoiseColumn} as a one-column probe at
 * the method's x/z, but only for noise settings in the mod's namespace.
 */
@Mixin(NoiseBasedChunkGenerator.class)
public abstract class NoiseColumnMixin {

    @Shadow @Final private Holder<NoiseGeneratorSettings> settings;

    @ModifyExpressionValue(method = "iterateNoiseColumn",
        at = @At(value = "NEW", target = "net/minecraft/world/level/levelgen/NoiseChunk"))
    private NoiseChunk unbound$probe(NoiseChunk created,
                                     @Local(argsOnly = true, ordinal = 0) int quartX,
                                     @Local(argsOnly = true, ordinal = 1) int quartZ) {
        // Settings held directly, with no registry key, have no namespace to test, so
        // orElse(false) leaves their chunks unprobed.
        boolean ours = settings.unwrapKey().map(k -> k.identifier().getNamespace().equals("unbound")).orElse(false);
        // The cast holds because NoiseChunkMixin makes every NoiseChunk implement
        // NoiseColumnProbe.
        if (ours) ((NoiseColumnProbe)created).unbound$probe(quartX, quartZ);
        return created;
    }
}
