/*
 * Computes lightmap pixels as adjustments to a neutral pixel. capture records one frame's sky
 * factor, sky colour, block factor and darkness term, the setters let other code change them, and
 * pixel adds only the difference between current and captured values. With no setter called, every
 * difference term is zero, so pixel returns roughly the neutral colour, fully opaque. changed
 * tells whether any value moved past a 0.0001 tolerance.
 */
package me.welbevik.unbound.mc.render;

import me.welbevik.unbound.mc.env.Env;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.level.dimension.DimensionType;

import org.joml.Vector3f;
import org.joml.Vector3fc;

public final class LightLook {
    /**
     * WHITE and NONE are the identity values for tint and ambient: a white tint leaves the block
     * term as captured, and a zero ambient adds nothing.
     */
    private static final Vector3fc WHITE = new Vector3f(1, 1, 1);
    private static final Vector3fc NONE = new Vector3f();

    private final DimensionType dimension;
    private final boolean own;
    /**
     * When the level's effects force a bright lightmap, pixel ignores changes to sky factor and
     * sky colour.
     */
    private final boolean bright;
    private final float baseSky;
    private final Vector3fc baseSkyColor;
    private final float baseBlock;
    private final float baseDarkness;
    private float skyFactor;
    private Vector3fc skyLightColor;
    private float blockFactor;
    private Vector3fc blockLightTint = WHITE;
    private Vector3fc ambientColor = NONE;
    private float darknessEffectScale;

    private LightLook(ClientLevel level, float skyFactor, Vector3fc skyLightColor, float blockFactor, float darknessEffectScale) {
        this.dimension = level.dimensionType();
        this.own = Env.owns(level);
        this.bright = level.effects().forceBrightLightmap();
        this.skyFactor = skyFactor;
        baseSky = skyFactor;
        this.skyLightColor = skyLightColor;
        baseSkyColor = skyLightColor;
        this.blockFactor = blockFactor;
        baseBlock = blockFactor;
        this.darknessEffectScale = darknessEffectScale;
        baseDarkness = darknessEffectScale;
    }

    /**
     * blockFlicker is the lightmap's block-light flicker; the block factor is it plus 1.5.
     */
    public static LightLook capture(Minecraft minecraft, ClientLevel level, LocalPlayer player, float blockFlicker, float partialTick) {
        float sunBrightness = level.getSkyDarken(1);
        // A sky flash forces full sky brightness. Otherwise sun brightness 0..1 maps to 0.05..1,
        // so 0.5 gives 0.525.
        float skyBrightness = level.getSkyFlashTime() > 0 ? 1 : sunBrightness * 0.95F + 0.05F;
        // Sky colour is bluish at low sun and white at full sun: sun 0 gives (0,0,1), lerped 35%
        // toward white to (0.35,0.35,1).
        var skyColor = new Vector3f(sunBrightness, sunBrightness, 1).lerp(new Vector3f(1, 1, 1), 0.35F);
        float darknessEffectScale = (float) ((double) minecraft.options.darknessEffectScale().get());
        var darkness = player.getEffect(MobEffects.DARKNESS);
        float darknessScale = darkness != null ? darkness.getBlendFactor(player, partialTick) : 0.0F;
        // Builds a darkness pulse that swings with the player's tick age, is clamped at zero and
        // is multiplied by the option scale twice. With scale 1 and the full effect it peaks at
        // 0.45.
        float darkness2 = Math.max(0.0F, Mth.cos((player.tickCount - partialTick) * (float) Math.PI * 0.025F) * 0.45F * (darknessScale * darknessEffectScale)) * darknessEffectScale;
        return new LightLook(level, skyBrightness, skyColor, blockFlicker + 1.5F, darkness2);
    }

    public boolean needsUpdate() {
        return true;
    }

    public float skyFactor() {
        return skyFactor;
    }

    public void skyFactor(float factor) {
        skyFactor = factor;
    }

    public Vector3fc skyLightColor() {
        return skyLightColor;
    }

    public void skyLightColor(Vector3fc color) {
        skyLightColor = color;
    }

    public float blockFactor() {
        return blockFactor;
    }

    public void blockFactor(float factor) {
        blockFactor = factor;
    }

    public Vector3fc blockLightTint() {
        return blockLightTint;
    }

    public void blockLightTint(Vector3fc color) {
        blockLightTint = color;
    }

    public Vector3fc ambientColor() {
        return ambientColor;
    }

    public void ambientColor(Vector3fc color) {
        ambientColor = color;
    }

    public float darknessEffectScale() {
        return darknessEffectScale;
    }

    public void darknessEffectScale(float scale) {
        darknessEffectScale = scale;
    }

    /**
     * Compares each adjustable value with its captured base or identity value. Any difference
     * above 0.0001 means pixel can differ from the neutral colour.
     */
    public boolean changed() {
        return Math.abs(skyFactor - baseSky) > 0.0001F
            || Math.abs(blockFactor - baseBlock) > 0.0001F
            || Math.abs(darknessEffectScale - baseDarkness) > 0.0001F
            || !skyLightColor.equals(baseSkyColor, 0.0001F)
            || !blockLightTint.equals(WHITE, 0.0001F)
            || !ambientColor.equals(NONE, 0.0001F);
    }

    public int pixel(int blockLight, int skyLight, int neutral) {
        float sky = brightness(dimension, skyLight, own);
        float block = brightness(dimension, blockLight, own);
        // neutral is read with red in the low byte and blue in bits 16-23. The result is packed
        // the same way, with alpha forced to 255.
        float red = (neutral & 255) / 255F;
        float green = (neutral >> 8 & 255) / 255F;
        float blue = (neutral >> 16 & 255) / 255F;
        if (!bright) {
            red += (skyLightColor.x() * skyFactor - baseSkyColor.x() * baseSky) * sky;
            green += (skyLightColor.y() * skyFactor - baseSkyColor.y() * baseSky) * sky;
            blue += (skyLightColor.z() * skyFactor - baseSkyColor.z() * baseSky) * sky;
        }
        // falloff is 1 at block light 0 and 15 and near 0 in the middle. At 15, (2*1-1)^2 = 1, so
        // the tint is lerped 90% toward white. At 7 it is about 0.004, so almost the full tint
        // applies.
        float blockLevel = blockLight / 15F;
        float falloff = (2 * blockLevel - 1) * (2 * blockLevel - 1);
        float baseBlockLight = block * baseBlock;
        float blockLightValue = block * blockFactor;
        red += Mth.lerp(0.9F * falloff, blockLightTint.x(), 1) * blockLightValue - baseBlockLight;
        // Green and blue reshape block light with a curve. Both sides of the subtraction use the
        // same curve, so the difference is zero when nothing changed.
        green += Mth.lerp(0.9F * falloff, blockLightTint.y(), 1) * (blockLightValue * ((blockLightValue * 0.6F + 0.4F) * 0.6F + 0.4F)) - (baseBlockLight * ((baseBlockLight * 0.6F + 0.4F) * 0.6F + 0.4F));
        blue += Mth.lerp(0.9F * falloff, blockLightTint.z(), 1) * (blockLightValue * (blockLightValue * blockLightValue * 0.6F + 0.4F)) - (baseBlockLight * (baseBlockLight * baseBlockLight * 0.6F + 0.4F));
        // Raising darknessEffectScale above its captured value darkens all three channels equally
        // by the difference, and the ambient colour is added on top.
        red += ambientColor.x() - (darknessEffectScale - baseDarkness);
        green += ambientColor.y() - (darknessEffectScale - baseDarkness);
        blue += ambientColor.z() - (darknessEffectScale - baseDarkness);
        return 0xFF000000 | channel(blue) << 16 | channel(green) << 8 | channel(red);
    }

    /**
     * Outside owned levels the vanilla per-dimension curve applies. Otherwise light/15 goes
     * through v/(4-3v), so 0 gives 0, 15 gives 1, and 7.5 gives 0.5/2.5 = 0.2.
     */
    public static float brightness(DimensionType dimension, int light, boolean own) {
        if (!own) return LightTexture.getBrightness(dimension, light);
        float value = light / 15F;
        return value / (4 - 3 * value);
    }

    private static int channel(float value) {
        // Clamps to 0..1, then truncates to 0..255, so 0.999 becomes 254.
        return (int) (Mth.clamp(value, 0, 1) * 255);
    }
}
