package me.welbevik.unbound.mixin.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.util.UncheckedAutoCloseable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import me.welbevik.unbound.client.event.EventSky;
import me.welbevik.unbound.client.event.GasGiantsSky;
import me.welbevik.unbound.client.moment.MomentScene;
import me.welbevik.unbound.client.observe.Observation;
import me.welbevik.unbound.client.observe.SkyCanvas;
import me.welbevik.unbound.client.sky.CelestialBody;
import me.welbevik.unbound.client.sky.RingSky;
import me.welbevik.unbound.client.sky.Skies;
import me.welbevik.unbound.client.sky.Sky;
import me.welbevik.unbound.client.space.AnomalySky;
import me.welbevik.unbound.client.space.CometSky;
import me.welbevik.unbound.client.space.DeepSky;
import me.welbevik.unbound.client.space.EmitterSky;
import me.welbevik.unbound.client.space.MoonSky;
import me.welbevik.unbound.client.space.ShipSky;
import me.welbevik.unbound.client.space.SpaceSky;
import me.welbevik.unbound.client.space.StationSky;
import me.welbevik.unbound.client.space.StellarSky;
import me.welbevik.unbound.client.space.WeaveSky;
import me.welbevik.unbound.client.space.aboard.DeckSky;
import me.welbevik.unbound.client.space.depths.LowSunSky;
import me.welbevik.unbound.client.space.realm.RealmSky;
import me.welbevik.unbound.client.weather.SkyGlow;
import me.welbevik.unbound.client.weather.WeatherSky;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.SkyRenderer;
import net.minecraft.client.renderer.fog.FogRenderer;
import net.minecraft.client.renderer.state.level.SkyRenderState;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.level.MoonPhase;

import org.joml.Matrix4f;
import org.joml.Vector4f;
import org.jspecify.annotations.Nullable;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

// Replaces the stock sun, moon and stars with the current planet's sky when there is one,
// and layers the mod's own sky effects over the sky.
@Mixin(SkyRenderer.class)
public abstract class SkyRendererMixin {

    // Distance at which the celestial quads are placed.
    @Unique private static final float SKY_RADIUS = 100.0F;

    @Shadow @Final private TextureAtlas celestialsAtlas;
    @Shadow @Final private RenderSystem.AutoStorageIndexBuffer quadIndices;

    @Shadow protected abstract void renderStars(RenderPass renderPass, float brightness, PoseStack poseStack);
    @Shadow protected abstract void drawCelestialBody(Supplier<String> debugLabel, RenderPass renderPass, GpuBufferSlice transforms, GpuBuffer indices, GpuBuffer quad, int mode);
    @Shadow protected abstract Matrix4f applyCelestialBodyTransform(PoseStack poseStack, float radius, float scale);
    @Shadow private static GpuBuffer buildCelestialQuad(String name, TextureAtlasSprite sprite) { throw new AssertionError(); }

    // Interpolated overworld clock, captured each frame.
    @Unique private double unbound$time;

    // The planet sky for the current level, captured each frame; null when the stock sky applies.
    @Unique private @Nullable Sky unbound$sky;

    // The level, for sky state the render pass reads off the level itself.
    @Unique private @Nullable ClientLevel unbound$level;

    // One baked quad per celestials-atlas sprite, built on first use.
    @Unique private final Map<Identifier, GpuBuffer> unbound$quads = new HashMap<>();

    // Captures the sky, level and clock for this frame and lets the mod's skies adjust the render state.
    @Inject(method = "extractRenderState", at = @At("TAIL"))
    private void unbound$rememberSky(ClientLevel level, float partialTick, Camera camera, SkyRenderState state, CallbackInfo info) {
        // Captured during render-state extraction and read back by the render injections below.
        // Each frame overwrites it, so a level without a planet sky falls back to the stock sky on
        // the next frame.
        unbound$sky = Skies.of(DeckSky.skyOf(level));
        unbound$level = level;
        // Adding the partial tick keeps bodies moving smoothly between ticks. For example, clock
        // 1200 with partialTick 0.25 gives 1200.25.
        unbound$time = level.getOverworldClockTime() + partialTick;

        // These adjusters run in this order on the same state object, so each one sees whatever
        // the earlier ones left in it.
        ShipSky.adjust(level, camera, state);

        MomentScene.sky(level, camera, state);

        DeckSky.adjust(level, camera, state);

        MoonSky.adjust(level, camera, state);
    }

    // Prepares the mod's sky layers before the sky draws.
    @Inject(method = "render", at = @At("HEAD"))
    private void unbound$prepareTelescopeSky(GpuBufferSlice fogBuffer, SkyRenderState state, CallbackInfo info) {
        SkyCanvas.prepare();
        // The level is whatever the last extraction stored, so it is null until extraction has run
        // once.
        SpaceSky.prepare(unbound$level);
        RealmSky.prepare(unbound$level);
        StellarSky.prepare(unbound$level);
        WeaveSky.prepare(unbound$level);
        DeepSky.prepare(unbound$level);
        AnomalySky.prepare(unbound$level);
        StationSky.prepare(unbound$level);
        // Comets and the glow also get the stock sun angle and brightness values from this frame's
        // state.
        CometSky.prepare(unbound$level, state.sunAngle, state.starBrightness, state.rainBrightness);
        EmitterSky.prepare(unbound$level);
        SkyGlow.prepare(unbound$level, state.sunAngle, state.starBrightness);
    }

    // With a planet sky, the stock sun, moon and stars are replaced by the sky's own bodies.
    @Inject(method = "renderSunMoonAndStars", at = @At("HEAD"), cancellable = true)
    private void unbound$renderPlanetSky(RenderPass renderPass, PoseStack poseStack, float sunAngle, float moonAngle, float starAngle, MoonPhase moonPhase, float rainBrightness, float starBrightness, CallbackInfo info) {
        Sky sky = unbound$sky;
        if (sky == null) return;

        info.cancel();
        poseStack.pushPose();
        // Turned -90° about Y. The no-planet path at the end of the stock method uses the same
        // turn, so both sets of bodies share one frame.
        poseStack.rotateDegrees(Axis.YP, -90F);

        // Stars are skipped entirely at zero brightness. starAngle is in radians, since it goes
        // through rotate rather than rotateDegrees.
        if (starBrightness > 0F) {
            poseStack.pushPose();
            poseStack.rotate(Axis.XP, starAngle);
            renderStars(renderPass, starBrightness, poseStack);
            poseStack.popPose();
        }

        // Rings draw first, behind the bodies.
        if (sky.rings() != null) RingSky.draw(renderPass, poseStack, sky.rings(), sunAngle, Mth.clamp(starBrightness * 2F, 0F, 1F), rainBrightness, celestialsAtlas, quadIndices);
        // sunAngle is in radians, and spriteFor takes degrees. For example, π/2 becomes 90.
        float systemSpin = sunAngle * Mth.RAD_TO_DEG;

        // Each body follows its own angle on the interpolated clock.
        for (CelestialBody body : sky.bodies()) {
            // body.angle gives degrees, and drawBody rotates in radians. For example, 180 becomes
            // π.
            float heading = body.angle(unbound$time);
            unbound$drawBody(renderPass, poseStack, body, body.spriteFor(systemSpin, heading), heading * Mth.DEG_TO_RAD, rainBrightness);
        }

        // The sun follows the stock sun angle.
        if (sky.sun() != null) unbound$drawBody(renderPass, poseStack, sky.sun(), sky.sun().sprite(), sunAngle, rainBrightness);

        // Weather and event bodies, each at its own angle and colour.
        if (unbound$level != null) {
            for (EventSky.Drawn drawn : WeatherSky.drawn(unbound$level, sunAngle, starBrightness)) {
                unbound$drawBody(renderPass, poseStack, drawn.body(), drawn.sprite(), drawn.angle(), drawn.color());
            }

            for (EventSky.Drawn drawn : GasGiantsSky.drawn(unbound$level, sunAngle, starBrightness)) {
                unbound$drawBody(renderPass, poseStack, drawn.body(), drawn.sprite(), drawn.angle(), drawn.color());
            }

            for (EventSky.Drawn drawn : LowSunSky.drawn(unbound$level)) {
                unbound$drawBody(renderPass, poseStack, drawn.body(), drawn.sprite(), drawn.angle(), drawn.color());
            }
        }

        // The pose is popped before the layers, so the -90° turn applies only to the bodies.
        poseStack.popPose();

        // The glow draws before the layers, so every layer sits over it.
        SkyGlow.draw(renderPass, quadIndices);

        // The mod's sky layers draw over the bodies.
        SpaceSky.draw(renderPass, unbound$level, quadIndices);
        RealmSky.draw(renderPass, unbound$level, quadIndices);
        StellarSky.draw(renderPass, unbound$level, quadIndices);
        WeaveSky.draw(renderPass, unbound$level, quadIndices);
        DeepSky.draw(renderPass, unbound$level, quadIndices);
        AnomalySky.draw(renderPass, unbound$level, quadIndices);
        StationSky.draw(renderPass, unbound$level, quadIndices);
        CometSky.draw(renderPass, unbound$level, quadIndices);
        EmitterSky.draw(renderPass, unbound$level, quadIndices);
        // The canvas draws last, over every other layer.
        SkyCanvas.draw(renderPass, celestialsAtlas, quadIndices);
    }

    // Without a planet sky, an event can hide the stock sun.
    @Inject(method = "renderSun", at = @At("HEAD"), cancellable = true)
    private void unbound$hideSun(RenderPass renderPass, float breakOpacity, PoseStack poseStack, CallbackInfo info) {
        // unbound$sky is checked first, so the event is only consulted when the stock sky applies.
        if (unbound$sky == null && unbound$level != null && EventSky.hideSun(unbound$level)) info.cancel();
    }

    // Without a planet sky, an event can hide the stock moon.
    @Inject(method = "renderMoon", at = @At("HEAD"), cancellable = true)
    private void unbound$hideMoon(RenderPass renderPass, MoonPhase phase, float alpha, PoseStack poseStack, CallbackInfo info) {
        if (unbound$sky == null && unbound$level != null && EventSky.hideMoon(unbound$level)) info.cancel();
    }

    // Without a planet sky, event and weather bodies draw over the stock sky.
    @Inject(method = "renderSunMoonAndStars", at = @At("RETURN"))
    private void unbound$renderTelescopeSky(RenderPass renderPass, PoseStack poseStack, float sunAngle, float moonAngle, float starAngle, MoonPhase moonPhase, float rainBrightness, float starBrightness, CallbackInfo info) {
        if (unbound$sky == null && unbound$level != null) {
            // The event list is copied so weather bodies can be appended without touching the list
            // EventSky returned.
            List<EventSky.Drawn> drawn = new ArrayList<>(EventSky.drawn(unbound$level, sunAngle, moonAngle, starAngle, starBrightness));
            drawn.addAll(WeatherSky.drawn(unbound$level, sunAngle, starBrightness));
            // The pose is only pushed and turned when there is something to draw.
            if (!drawn.isEmpty()) {
                poseStack.pushPose();
                poseStack.rotateDegrees(Axis.YP, -90F);
                for (EventSky.Drawn body : drawn) {
                    // The colour is copied so scaling alpha leaves the body's own vector
                    // unchanged. For example, alpha 0.8 under rain 0.5 becomes 0.4.
                    Vector4f color = new Vector4f(body.color());
                    color.w *= rainBrightness; // dim with rain, as the stock bodies do
                    unbound$drawBody(renderPass, poseStack, body.body(), body.sprite(), body.angle(), color);
                }
                poseStack.popPose();
            }

            SkyGlow.draw(renderPass, quadIndices);

            CometSky.draw(renderPass, unbound$level, quadIndices);
            EmitterSky.draw(renderPass, unbound$level, quadIndices);
        }

        // The observation canvas draws whether or not a planet sky was in place.
        SkyCanvas.draw(renderPass, celestialsAtlas, quadIndices);
    }

    // While observing in the End, draw the canvas without fog, then restore the previous fog.
    @Inject(method = "renderEndSky", at = @At("RETURN"))
    private void unbound$renderTelescopeSkyInEnd(RenderPass renderPass, CallbackInfo info) {
        // Outside an observation, the End sky is left as drawn.
        if (!Observation.active()) return;

        // The current fog is saved so it can be put back after the unfogged draw.
        GpuBufferSlice fog = RenderSystem.getShaderFog();
        RenderSystem.setShaderFog(((GameRendererAccessor) Minecraft.getInstance().gameRenderer).unbound$fogRenderer().getBuffer(FogRenderer.FogMode.NONE));

        SkyCanvas.draw(renderPass, celestialsAtlas, quadIndices);

        // A null saved fog leaves the no-fog buffer in place.
        if (fog != null) RenderSystem.setShaderFog(fog);
    }

    /**
     * Draws the body in white, with alpha set to the body's brightness times the given alpha. For
     * example, brightness 0.8 and rain 0.5 give 0.4.
     */
    @Unique
    private void unbound$drawBody(RenderPass renderPass, PoseStack poseStack, CelestialBody body, Identifier sprite, float angle, float alpha) {
        unbound$drawBody(renderPass, poseStack, body, sprite, angle, new Vector4f(1F, 1F, 1F, body.brightness() * alpha));
    }

    // Places the body's quad by its heading, tilt and angle, then draws it with the given colour.
    @Unique
    private void unbound$drawBody(RenderPass renderPass, PoseStack poseStack, CelestialBody body, Identifier sprite, float angle, Vector4f modulate) {
        // One quad is built per sprite id and reused on every later frame until close releases it.
        GpuBuffer quad = unbound$quads.computeIfAbsent(sprite, name -> buildCelestialQuad("Celestial body " + name, celestialsAtlas.getSprite(name)));

        poseStack.pushPose();
        // The order matters. Heading turns about Y, tilt then leans the body's orbit plane, and
        // the angle sweeps the body along that leaned plane.
        poseStack.rotateDegrees(Axis.YP, body.heading());
        poseStack.rotateDegrees(Axis.ZP, body.tilt());
        poseStack.rotate(Axis.XP, angle);

        // The transform is taken before the pop, and the pop returns the stack to its state for
        // the next body.
        Matrix4f transform = applyCelestialBodyTransform(poseStack, SKY_RADIUS, body.size());
        poseStack.popPose();

        GpuBufferSlice transforms = RenderSystem.getDynamicUniforms().writeTransform(transform, modulate);
        // Six indices make one quad of two triangles.
        drawCelestialBody(() -> "Celestial body", renderPass, transforms, quadIndices.getBuffer(6), quad, 0);
    }

    /**
     * Releases every layer's buffers and the cached quads. The map is cleared so a later draw
     * builds fresh quads instead of reusing closed ones.
     */
    @Inject(method = "close", at = @At("TAIL"))
    private void unbound$closeBuffers(CallbackInfo info) {
        SkyCanvas.close();
        SpaceSky.close();
        RealmSky.close();
        StellarSky.close();
        WeaveSky.close();
        DeepSky.close();
        AnomalySky.close();
        StationSky.close();
        CometSky.close();
        EmitterSky.close();
        SkyGlow.close();
        unbound$quads.values().forEach(UncheckedAutoCloseable::close);
        unbound$quads.clear();
        RingSky.close();
    }
}
