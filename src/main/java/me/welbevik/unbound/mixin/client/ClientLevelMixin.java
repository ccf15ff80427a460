/*
 * Attaches many client-side space and weather effects to the client level. Each animate tick calls
 * every effect ticker in a fixed order, and some of them get the player-centred origin. Underwater
 * ambient particles are dropped in small worlds. Space code may replace the cardinal lighting and
 * the biome used for uncached noise lookups, and vanilla behaviour stays whenever these return
 * null.
 */
package me.welbevik.unbound.mixin.client;

import me.welbevik.unbound.client.event.EventParticles;
import me.welbevik.unbound.client.event.GasGiantsEffects;
import me.welbevik.unbound.client.event.OuterMoonsClient;
import me.welbevik.unbound.client.flight.fx.FlightFx;
import me.welbevik.unbound.client.space.BeltDebris;
import me.welbevik.unbound.client.space.CloudOreFx;
import me.welbevik.unbound.client.space.IceMoonFx;
import me.welbevik.unbound.client.space.IoFx;
import me.welbevik.unbound.client.space.SmallWorldFx;
import me.welbevik.unbound.client.space.SpaceLight;
import me.welbevik.unbound.client.space.TitanFx;
import me.welbevik.unbound.client.space.mystery.ArkGlow;
import me.welbevik.unbound.client.space.realm.CurrentMotes;
import me.welbevik.unbound.client.weather.ClientWeather;
import me.welbevik.unbound.client.weather.WeatherEffects;
import me.welbevik.unbound.space.small.SmallWorlds;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.world.level.CardinalLighting;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ClientLevel.class)
public abstract class ClientLevelMixin {

    @Inject(method = "animateTick", at = @At("TAIL"))
    private void unbound$animateWeather(int originX, int originY, int originZ, CallbackInfo ci) {
        // These run after vanilla's own ambient particles for the tick. Later effects in this list
        // see any state that earlier ones changed that tick.
        WeatherEffects.tick((ClientLevel) (Object) this, originX, originY, originZ);
        EventParticles.tick((ClientLevel) (Object) this, originX, originY, originZ);
        ClientWeather.tick((ClientLevel) (Object) this);
        GasGiantsEffects.tick((ClientLevel) (Object) this);
        BeltDebris.tick((ClientLevel) (Object) this);
        CurrentMotes.tick((ClientLevel) (Object) this);
        SmallWorldFx.tick((ClientLevel) (Object) this, originX, originY, originZ);
        ArkGlow.tick((ClientLevel) (Object) this, originX, originY, originZ);
        IoFx.tick((ClientLevel) (Object) this, originX, originY, originZ);
        TitanFx.tick((ClientLevel) (Object) this, originX, originY, originZ);
        IceMoonFx.tick((ClientLevel) (Object) this, originX, originY, originZ);
        OuterMoonsClient.tick((ClientLevel) (Object) this);
        CloudOreFx.tick((ClientLevel) (Object) this, originX, originY, originZ);
    }

    /**
     * Suppresses underwater ambient particles in small worlds.
     */
    @Inject(method = "doAddParticle", at = @At("HEAD"), cancellable = true, require = 0)
    private void unbound$quietDeepWater(ParticleOptions effect, boolean force, boolean ignoreFrustum,
                                        double x, double y, double z,
                                        double dx, double dy, double dz, CallbackInfo ci) {
        // Only the UNDERWATER type is filtered, and only in levels SmallWorlds.is accepts. Other
        // particles and other levels pass through.
        if (effect.getType() == ParticleTypes.UNDERWATER
                && SmallWorlds.is((Level) (Object) this)) {
            ci.cancel();
        }
    }

    /**
     * Lets space levels supply their own cardinal lighting.
     */
    @Inject(method = "cardinalLighting", at = @At("HEAD"), cancellable = true)
    private void unbound$spaceLighting(CallbackInfoReturnable<CardinalLighting> cir) {
        CardinalLighting lighting = SpaceLight.of((ClientLevel) (Object) this);
        // A null result leaves vanilla's cardinal lighting in place.
        if (lighting != null) {
            cir.setReturnValue(lighting);
        }
    }

    /**
     * Lets flight effects supply the biome for uncached noise lookups.
     */
    @Inject(method = "getUncachedNoiseBiome", at = @At("HEAD"), cancellable = true)
    private void unbound$biomeBeyondChunks(int x, int y, int z,
                                           CallbackInfoReturnable<Holder<Biome>> cir) {
        // The x, y and z arguments are not used, so a non-null result becomes the biome for every
        // uncached lookup in the level.
        Holder<Biome> biome = FlightFx.biomeBeyondChunks((ClientLevel) (Object) this);
        if (biome != null) {
            cir.setReturnValue(biome);
        }
    }
}
