/*
 * Blends screen-wide effect strengths from registered sources and applies them to fog, sky,
 * lightmap, cloud colour and camera shake. Every source feeds one shared Mix, and mix() rebuilds
 * it only when the level, game tick or partial tick changes. Because of this, all getters and
 * hooks called within one frame read the same values. Each hook first delegates to WeatherScene
 * (light also to SmallWorldFx) and then blends the mix over that result. It skips the work when
 * the relevant strengths are at or below a small threshold.
 */
package me.welbevik.unbound.client.moment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import me.welbevik.unbound.client.Quality;
import me.welbevik.unbound.client.RenderCompat;
import me.welbevik.unbound.client.space.SmallWorldFx;
import me.welbevik.unbound.client.weather.WeatherScene;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.fog.FogData;
import net.minecraft.client.renderer.state.LightmapRenderState;
import net.minecraft.client.renderer.state.level.SkyRenderState;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;
import org.jspecify.annotations.Nullable;

public final class MomentScene {

    private MomentScene() {
    }

    /**
     * The copy-on-write list lets a source register while mix() is iterating, without disturbing
     * the pass in progress.
     */
    public static void source(Source source) {
        SOURCES.add(source);
    }

    /**
     * With no level the mix is cleared and the stamp dropped, so every strength reads zero and the
     * next level forces a rebuild. Otherwise each source feeds the cleared MIX in registration
     * order. Since Mix keeps maxima, order only decides which colour wins a tie.
     */
    private static Mix mix() {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null) {
            MIX.clear();
            stampLevel = null;
            return MIX;
        }
        float partial = mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        // Reuse the mix while level, tick and partial tick are unchanged
        if (level == stampLevel && level.getGameTime() == stamp && partial == partialStamp) {
            return MIX;
        }
        stampLevel = level;
        stamp = level.getGameTime();
        partialStamp = partial;
        MIX.clear();
        Vec3 camera = mc.gameRenderer.mainCamera().position();
        for (Source s : SOURCES) {
            s.feed(MIX, level, camera, partial);
        }
        return MIX;
    }

    public static float dark() {
        return mix().dark;
    }

    public static float tint() {
        return mix().tint;
    }

    public static float vignette() {
        return mix().vignette;
    }

    public static float flash() {
        return mix().flash;
    }

    public static int flashColour() {
        return mix().flashColour;
    }

    public static int colour() {
        return mix().colour;
    }

    /**
     * Unpacks one 0xRRGGBB channel of the graded colour into 0..1; for 0xFF8000, red gives 1.0,
     * green 128/255 ≈ 0.5 and blue 0.
     */
    private static float red(Mix mix) {
        return ((mix.colour >> 16) & 0xff) / 255.0f;
    }

    private static float green(Mix mix) {
        return ((mix.colour >> 8) & 0xff) / 255.0f;
    }

    private static float blue(Mix mix) {
        return (mix.colour & 0xff) / 255.0f;
    }

    public static void fog(ClientLevel level, Camera camera, FogData fog) {
        WeatherScene.fog(level, camera, fog);
        Mix mix = mix();
        // Darkness counts for 80% here. Example: tint 0.5 and dark 0.2 give weight 0.5 and amount
        // min(0.94, 0.65) = 0.65. With no flash the target is the graded colour scaled by 0.15, so
        // fog moves 65% of the way toward a dim version of it.
        float weight = Math.max(mix.tint, mix.dark * 0.8f);
        if (weight <= 0.003f) {
            return;
        }
        float amount = Math.min(0.94f, weight * 1.3f);
        float wash = 0.15f + 0.55f * mix.flash;
        fog.color.set(
            Mth.lerp(amount, fog.color.x(), red(mix) * wash),
            Mth.lerp(amount, fog.color.y(), green(mix) * wash),
            Mth.lerp(amount, fog.color.z(), blue(mix) * wash),
            fog.color.w());

        // With a shader pack, near is 0 and fog distances are untouched. Otherwise tint pulls
        // start toward at most 10 and end toward at most 220, by up to 60%. Math.min leaves
        // distances that are already shorter unchanged.
        float near = RenderCompat.shaderPack() ? 0 : mix.tint * 0.6f;
        fog.environmentalStart = Mth.lerp(near, fog.environmentalStart, Math.min(fog.environmentalStart, 10));
        fog.environmentalEnd = Mth.lerp(near, fog.environmentalEnd, Math.min(fog.environmentalEnd, 220));
    }

    public static void sky(ClientLevel level, Camera camera, SkyRenderState state) {
        WeatherScene.sky(level, camera, state);
        Mix mix = mix();
        // Sky reacts to full darkness and a steeper slope than fog: weight 0.5 gives amount 0.75,
        // capped at 0.97. The colour is changed in a new vector and stored back instead of
        // mutating state.skyColor.
        float weight = Math.max(mix.tint, mix.dark);
        if (weight <= 0.003f || state.skyColor == null) {
            return;
        }
        float amount = Math.min(0.97f, weight * 1.5f);
        float wash = 0.14f + 0.5f * mix.flash;
        Vector3f color = new Vector3f(state.skyColor);
        color.set(
            Mth.lerp(amount, color.x, red(mix) * wash),
            Mth.lerp(amount, color.y, green(mix) * wash),
            Mth.lerp(amount, color.z, blue(mix) * wash));
        state.skyColor = color;
        // Stars are raised to at least 85% of the weight and never lowered.
        state.starBrightness = Math.max(state.starBrightness, weight * 0.85f);
    }

    public static void light(LightmapRenderState light) {
        WeatherScene.light(light);
        SmallWorldFx.light(light);
        Mix mix = mix();
        // Nothing changes unless the lightmap is flagged for update and at least one strength is
        // above the threshold.
        if (!light.needsUpdate
            || Math.max(Math.max(mix.dark, mix.tint), Math.max(mix.flash, mix.light)) <= 0.003f) {
            return;
        }
        // Source light pulls sky light toward lightColour by up to 85%. It also raises skyFactor
        // by 0.75 per unit of light, capped at 1 and never below its old value.
        if (mix.light > 0.003f) {
            Vector3f skyLight = new Vector3f(light.skyLightColor);
            float glow = Math.min(0.85f, mix.light);
            skyLight.set(
                Mth.lerp(glow, skyLight.x, ((mix.lightColour >> 16) & 0xff) / 255.0f),
                Mth.lerp(glow, skyLight.y, ((mix.lightColour >> 8) & 0xff) / 255.0f),
                Mth.lerp(glow, skyLight.z, (mix.lightColour & 0xff) / 255.0f));
            light.skyLightColor = skyLight;
            light.skyFactor = Math.max(light.skyFactor, Math.min(1, light.skyFactor + 0.75f * mix.light));
        }

        // Tint moves sky and block light toward the graded colour lifted by a grey floor (0.22 for
        // sky, 0.4 for block), so even a black colour at full tint keeps some light.
        float amount = Math.min(0.9f, mix.tint);
        Vector3f skyLight = new Vector3f(light.skyLightColor);
        skyLight.set(
            Mth.lerp(amount, skyLight.x, 0.22f + red(mix) * 0.6f),
            Mth.lerp(amount, skyLight.y, 0.22f + green(mix) * 0.6f),
            Mth.lerp(amount, skyLight.z, 0.22f + blue(mix) * 0.6f));
        light.skyLightColor = skyLight;
        // Darkness cuts skyFactor by up to 80% and flash adds 0.6 per unit. This runs after the
        // source-light boost, so that boost is scaled as well.
        light.skyFactor = light.skyFactor * (1.0f - 0.8f * mix.dark) + mix.flash * 0.6f;

        Vector3f blockLight = new Vector3f(light.blockLightTint);
        blockLight.set(
            Mth.lerp(amount, blockLight.x, 0.4f + red(mix) * 0.6f),
            Mth.lerp(amount, blockLight.y, 0.4f + green(mix) * 0.6f),
            Mth.lerp(amount, blockLight.z, 0.4f + blue(mix) * 0.6f));
        light.blockLightTint = blockLight;
        light.blockFactor += mix.flash * 0.8f;

        // Flash cancels darkness. Dark 1 with no flash gives dim 0.42, so ambient gains 0.46 ×
        // 0.42 ≈ 0.19 of the graded colour plus 0.10 × tint, and darknessEffectScale is raised to
        // at least 0.42. Flash 1 makes dim 0.
        float dim = 0.42f * mix.dark * (1.0f - mix.flash);
        Vector3f ambient = new Vector3f(light.ambientColor);
        float add = 0.10f * mix.tint + 0.46f * dim;
        float flashAdd = 0.14f * mix.flash;
        ambient.add(
            red(mix) * add + ((mix.flashColour >> 16) & 0xff) / 255.0f * flashAdd,
            green(mix) * add + ((mix.flashColour >> 8) & 0xff) / 255.0f * flashAdd,
            blue(mix) * add + (mix.flashColour & 0xff) / 255.0f * flashAdd);
        light.ambientColor = ambient;
        light.darknessEffectScale = Math.max(light.darknessEffectScale, dim);
    }

    public static int clouds(int packed) {
        int weather = WeatherScene.clouds(packed);
        Mix mix = mix();
        float weight = Math.max(mix.tint, mix.dark);
        if (weight <= 0.003f) {
            return weather;
        }
        // Same blend as fog and sky, but on packed clouds in 0..255 units with a 0.20 base wash;
        // the weather result's top byte is kept. Weight 0.5 gives amount 0.7.
        float amount = Math.min(0.94f, weight * 1.4f);
        float wash = 0.20f + 0.5f * mix.flash;
        int r = Math.round(Mth.lerp(amount, (weather >> 16) & 0xff, red(mix) * wash * 255));
        int g = Math.round(Mth.lerp(amount, (weather >> 8) & 0xff, green(mix) * wash * 255));
        int b = Math.round(Mth.lerp(amount, weather & 0xff, blue(mix) * wash * 255));
        return (weather & 0xff000000) | (r << 16) | (g << 8) | b;
    }

    public static @Nullable Vec2 shake(float partial) {
        Mix mix = mix();
        Minecraft mc = Minecraft.getInstance();
        if (mix.rumble <= 0.004f || mc.level == null) {
            return null;
        }
        // Phase in ticks drives two sines per axis at different rates, so yaw and pitch move out
        // of step with each other.
        double phase = (double) mc.level.getGameTime() + partial;
        // Example: rumble 0.5 on low quality with screen effect scale 1 gives amount 0.5 × 0.5 ×
        // 1.9 = 0.475. Yaw then spans at most ±1.6 × 0.475 × 0.5 = ±0.38. A null result means no
        // shake.
        float quality = Quality.low() ? 0.5f : 1.0f;
        float amount = mix.rumble * quality * 1.9f
            * mc.options.screenEffectScale().get().floatValue();
        if (amount <= 0.004f) {
            return null;
        }
        float yaw = Mth.sin(phase * 2.9f) + Mth.sin(phase * 4.7f + 1.3f) * 0.6f;
        float pitch = Mth.sin(phase * 3.7f + 0.6f) + Mth.sin(phase * 5.9f) * 0.5f;
        return new Vec2(yaw * amount * 0.5f, pitch * amount * 0.45f);
    }

    /**
     * Called once per rebuild with the cleared mix; implementations contribute only through the
     * public Mix methods.
     */
    public interface Source {

        void feed(Mix mix, ClientLevel level, Vec3 camera, float partial);
    }

    /**
     * Each channel keeps the largest value any source offered in the current pass. clear resets
     * the strengths and the colour weight but leaves the three colours as they were, so the next
     * larger contribution replaces them.
     */
    public static final class Mix {

        float dark;
        float tint;
        float flash;
        float rumble;
        float vignette;
        float light;

        int lightColour = 0xFFFFFF;
        int colour = 0x5CE0E8;
        int flashColour = 0xFFFFFF;
        private float weight;

        /**
         * The colour follows the strongest push, max(darkness, tint), and the first call wins
         * ties. Example: grade(0.3, 0.6, A) then grade(0.7, 0.1, B) gives colour B, dark 0.7, tint
         * 0.6 and vignette 0.56.
         */
        public void grade(float darkness, float tintAmount, int rgb) {
            float push = Math.max(darkness, tintAmount);
            if (push > weight) {
                weight = push;
                colour = rgb & 0xFFFFFF;
            }
            dark = Math.max(dark, darkness);
            tint = Math.max(tint, tintAmount);
            vignette = Math.max(vignette, darkness * 0.8f);
        }

        /**
         * Like light, keeps the colour of the strongest call, the first on ties; rgb is masked to
         * 24 bits.
         */
        public void flash(float amount, int rgb) {
            if (amount > flash) {
                flash = amount;
                flashColour = rgb & 0xFFFFFF;
            }
        }

        public void rumble(float amount) {
            rumble = Math.max(rumble, amount);
        }

        public void light(float amount, int rgb) {
            if (amount > light) {
                light = amount;
                lightColour = rgb & 0xFFFFFF;
            }
        }

        void clear() {
            dark = 0;
            tint = 0;
            flash = 0;
            rumble = 0;
            vignette = 0;
            light = 0;
            weight = 0;
        }
    }

    private static final List<Source> SOURCES = new CopyOnWriteArrayList<>();
    private static final Mix MIX = new Mix();
    /**
     * Stamps of the last rebuild; stampLevel starting null makes the first call always rebuild.
     */
    private static long stamp = Long.MIN_VALUE;
    private static float partialStamp = -1;
    @Nullable
    private static ClientLevel stampLevel;
}
