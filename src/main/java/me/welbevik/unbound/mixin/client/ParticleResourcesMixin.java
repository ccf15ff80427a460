/*
 * Registers the mod's particle providers after vanilla's own, through the shadowed register
 * method. Dust and diamond shards use WeatherParticle providers over fixed sprite id lists.
 * Spectral lines wrap one shared WeatherParticle provider behind a quality check, and the boss
 * particle gets its own provider.
 */
package me.welbevik.unbound.mixin.client;

import java.util.List;
import java.util.stream.IntStream;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.client.Quality;
import me.welbevik.unbound.client.render.BossParticleSprite;
import me.welbevik.unbound.client.weather.WeatherParticle;
import me.welbevik.unbound.registry.ModParticles;

import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.ParticleResources;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ParticleResources.class)
public abstract class ParticleResourcesMixin {

    /**
     * Shadowed so the injection can call ParticleResources' own register, which pairs each type
     * with its provider.
     */
    @Shadow
    protected abstract <T extends ParticleOptions> void register(ParticleType<T> type,
                                                                 ParticleProvider<T> provider);

    @Inject(method = "registerProviders", at = @At("TAIL"))
    private void unbound$registerProviders(CallbackInfo ci) {
        register(ModParticles.DUST.get(), new WeatherParticle.Provider(
                List.of(ModCommon.id("dust_0"), ModCommon.id("dust_1"), ModCommon.id("dust_2")),
                0.14F, 50, 0, 0.75F, false, false));
        // The fourth id repeats diamond_shard_1, so this list has four entries over three sprites.
        register(ModParticles.DIAMOND_SHARD.get(), new WeatherParticle.Provider(
                List.of(ModCommon.id("diamond_shard_0"), ModCommon.id("diamond_shard_1"),
                        ModCommon.id("diamond_shard_2"), ModCommon.id("diamond_shard_1")),
                0.11F, 70, 4, 0.95F, true, true));
        // Built once outside the lambda, so every accepted spawn reuses this provider instead of
        // building a new one. The range 0 to 6, end excluded, yields spectral/line_0 through
        // spectral/line_5.
        WeatherParticle.Provider spectral = new WeatherParticle.Provider(
                IntStream.range(0, 6)
                        .mapToObj(index -> ModCommon.id("spectral/line_" + index))
                        .toList(),
                0.13F, 24, 0, 1F, true, false);
        // Spectral lines only spawn when the quality setting lets this cue through.
        register(ModParticles.SPECTRAL_LINE.get(),
                (options, level, x, y, z, dx, dy, dz, random) -> Quality.cue(random)
                        ? spectral.createParticle(options, level, x, y, z, dx, dy, dz, random)
                        : null);
        register(ModParticles.BOSS.get(), new BossParticleSprite.Provider());
    }
}
