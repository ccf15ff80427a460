/*
 * Drives Titan's client-side atmosphere. tick returns at once off Titan, then runs rainfall, murk,
 * wing trails and glints in that order, all drawing from the level's one random source. fog and
 * light are render hooks that return true whenever the level is Titan, whether or not they changed
 * anything. light keeps the only state, deep, an eased underwater factor that carries across
 * frames.
 */
package me.welbevik.unbound.client.space;

import me.welbevik.unbound.client.Quality;
import me.welbevik.unbound.client.event.ClientEvents;
import me.welbevik.unbound.client.weather.ClientWeather;
import me.welbevik.unbound.creature.boss.BossParticle;
import me.welbevik.unbound.item.TitanWingsItem;
import me.welbevik.unbound.registry.ModSounds;
import me.welbevik.unbound.rocket.Worlds;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.fog.FogData;
import net.minecraft.client.renderer.state.LightmapRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;
import org.jspecify.annotations.Nullable;

/**
 * Client-side effects on Titan: methane rain, underwater murk, wing trails,
 * sea glints, underwater fog and lightmap lift.
 */
public final class TitanFx {

    private static final int DROP = 0xF2D6A8;
    private static final int SNOW = 0xE8B46A;
    private static final int TRAIL = 0xF0C080;
    private static final int GLINT = 0xFFE2B0;

    private TitanFx() { }

    /**
     * True only for a loaded level whose dimension key equals Titan's; a null level gives false.
     */
    public static boolean here(@Nullable ClientLevel level) {
        return level != null && level.dimension().equals(Worlds.TITAN.dimension());
    }

    /** Rainfall strength; flash floods push it higher. */
    public static float rain() {
        // Flash floods count one and a half times their strength, so a flood at 0.4 yields 0.6 and
        // outweighs rain at 0.5.
        return Math.max(ClientWeather.strength("methane_rain"),
                1.5F * ClientEvents.strength("flash_flood"));
    }

    public static void tick(ClientLevel level, int px, int py, int pz) {
        if (!here(level)) return;
        RandomSource r = level.getRandom();
        rainfall(level, px, py, pz, r);
        murk(level, r);
        wings(level, r);
        glints(level, px, py, pz, r);
    }

    /** Methane rain falling around the player, with an occasional rain sound. */
    private static void rainfall(ClientLevel level, int px, int py, int pz, RandomSource r) {
        float s = rain();
        // Below 0.03, round(16 * s) gives 0 drops anyway; returning here also skips the rain sound
        // roll.
        if (s < 0.03F) return;
        // At s = 0.5 this asks for 8 drops before the quality setting scales the count.
        int bursts = Quality.particles(Math.round(16 * s));
        for (int i = 0; i < bursts; i++) {
            // Every third drop (i = 0, 3, 6, ...) lands within 7 blocks of the player; the rest
            // spread out to 20.
            int rad = (i % 3 == 0) ? 7 : 20;
            int x = px + r.nextInt(rad * 2 + 1) - rad;
            int z = pz + r.nextInt(rad * 2 + 1) - rad;
            int top = level.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z);
            double y = py + 2 + r.nextDouble() * 9;
            // Drops start 2 to 11 blocks above the player. A start below the motion-blocking top
            // plus half a block would be under cover, and one more than 22 above that top is also
            // skipped.
            if (y < top + 0.5 || y - top > 22) continue;
            // Near drops get size 0.8 to 1.5 and far ones 1.2 to 1.9. Each falls straight down at
            // 0.06 to 0.11.
            add(level, BossParticle.Kind.TEAR, DROP, (i % 3 == 0 ? 0.8F : 1.2F) + r.nextFloat() * 0.7F,
                    x + r.nextDouble(), y, z + r.nextDouble(),
                    0, -0.06 - r.nextDouble() * 0.05, 0);
        }
        // About one tick in 18 plays a rain sound within 6 blocks, at volume 0.5 * s and pitch
        // 0.45 to 0.70.
        if (r.nextInt(18) == 0) {
            level.playLocalSound(px + spread(r, 6), py, pz + spread(r, 6), ModSounds.of("act.titan.rain"),
                    SoundSource.WEATHER, 0.5F * s, 0.45F + r.nextFloat() * 0.25F, false);
        }
    }

    /** Sinking sea snow around the camera while it is underwater. */
    private static void murk(ClientLevel level, RandomSource r) {
        Camera cam = Minecraft.getInstance().gameRenderer.mainCamera();
        // Keys on the camera's fluid, not the player's: standing in water with the eye above gives
        // no snow.
        if (cam.getFluidInCamera() != FogType.WATER) return;
        Vec3 eye = cam.position();
        // Three flakes per tick before quality scaling, placed within 12 blocks sideways and 7
        // vertically of the eye, drifting up to 0.004 sideways and sinking 0.004 to 0.010.
        for (int i = 0, n = Quality.particles(3); i < n; i++) {
            add(level, BossParticle.Kind.SEA_SNOW, SNOW, 1 + r.nextFloat() * 1.4F,
                    eye.x + spread(r, 12), eye.y + spread(r, 7), eye.z + spread(r, 12),
                    spread(r, 0.004), -0.004 - r.nextDouble() * 0.006, spread(r, 0.004));
        }
    }

    /** Gust trails off both sides of players gliding with Titan wings. */
    private static void wings(ClientLevel level, RandomSource r) {
        for (Player p : level.players()) {
            if (!p.isFallFlying() || !TitanWingsItem.worn(p)) continue;
            Vec3 v = p.getDeltaMovement();
            double speed = v.length();
            // Gliders with total motion under 0.25 leave no trail.
            if (speed < 0.25) continue;
            // The quality cue and a coin flip together gate the trail, so at most about half of
            // eligible ticks emit.
            if (!Quality.cue(r) || r.nextBoolean()) continue;
            Vec3 look = p.getLookAngle();
            // Turning the look vector a quarter turn in the horizontal plane gives a sideways unit
            // vector. The loop's s = -1 and 1 then place one trail 1.3 blocks to each side.
            Vec3 side = new Vec3(-look.z, 0, look.x).normalize();
            for (int s = -1; s <= 1; s += 2) {
                double x = p.getX() + side.x * s * 1.3;
                double z = p.getZ() + side.z * s * 1.3;
                // Gusts drift backward at a fifth of the glider's motion. Size is 0.4 plus 0.3 per
                // unit of speed, capped at 0.85, so speed 1.0 gives 0.7.
                add(level, BossParticle.Kind.GUST, TRAIL, 0.4F + (float) Math.min(0.45, speed * 0.3),
                        x, p.getY() + 0.5, z, -v.x * 0.2, -v.y * 0.2, -v.z * 0.2);
                // Each side adds a still mote about one time in three.
                if (r.nextInt(3) == 0) {
                    add(level, BossParticle.Kind.MOTE, TRAIL, 0.7F,
                            x + spread(r, 0.2), p.getY() + 0.5 + spread(r, 0.2),
                            z + spread(r, 0.2), 0, 0, 0);
                }
            }
        }
    }

    /** Glints on the open sea surface under the sky, while near sea level. */
    private static void glints(ClientLevel level, int px, int py, int pz, RandomSource r) {
        int sea = level.getSeaLevel();
        // Glints need the player within 30 blocks of sea level and the glow setting on.
        if (Math.abs(py - sea) > 30 || !Quality.glow()) return;
        // Only one tick in three tries a sample.
        if (r.nextInt(3) != 0) return;
        // Samples one block just under sea level, within 32 blocks of the player on each
        // horizontal axis.
        BlockPos sp = new BlockPos(px + r.nextInt(65) - 32, sea - 1, pz + r.nextInt(65) - 32);
        // The sample must hold fluid, have air above and full sky light 15 there, which means open
        // water under the sky; otherwise nothing spawns this tick.
        if (level.getFluidState(sp).isEmpty() || !level.getBlockState(sp.above()).isAir()
                || level.getBrightness(LightLayer.SKY, sp.above()) < 15) return;
        // Sits 0.02 above sea level with no motion, so it stays on the surface.
        add(level, BossParticle.Kind.MOLTEN_GLINT, GLINT, 1.1F + r.nextFloat() * 0.8F,
                sp.getX() + r.nextDouble(), sea + 0.02, sp.getZ() + r.nextDouble(), 0, 0, 0);
    }

    /**
     * Tints and shortens the underwater fog on Titan, brighter where the sky
     * reaches. Returns whether this world styled the fog at all.
     */
    public static boolean fog(@Nullable ClientLevel level, Camera cam, FogData data) {
        // Off Titan the fog is untouched and false is returned; on Titan the result is true even
        // above water.
        if (!here(level)) return false;
        if (cam.getFluidInCamera() == FogType.WATER) {
            // Sky light is scaled by 1.2 and clamped, so light 12.5 or more counts as full; light
            // 10 gives 0.8.
            float sky = Mth.clamp(level.getBrightness(LightLayer.SKY, cam.blockPosition()) / 15F * 1.2F, 0, 1);
            // Each channel blends from its dark value at sky 0 to its lit value at sky 1; the
            // existing alpha is kept.
            data.color.set(Mth.lerp(sky, 0.035F, 0.20F), Mth.lerp(sky, 0.13F, 0.19F),
                    Mth.lerp(sky, 0.12F, 0.10F), data.color.w());
            // Taking the minimum only shortens the fog distances, never lengthens them.
            data.environmentalEnd = Math.min(data.environmentalEnd, 46F);
            data.environmentalStart = Math.min(data.environmentalStart, 2F);
        }
        return true;
    }

    /**
     * Underwater factor shared between light calls: it nears 1 below water and 0 above, and is
     * reset to 0 off Titan so a return starts dry.
     */
    private static float deep;

    /**
     * Lifts the ambient light while the camera is underwater, easing in and
     * out over a few frames.
     */
    public static boolean light(LightmapRenderState s, ClientLevel level) {
        if (!here(level)) {
            deep = 0F;
            return false;
        }
        boolean inside = Minecraft.getInstance().gameRenderer.mainCamera().getFluidInCamera() == FogType.WATER;
        // Moves a fifth of the way toward its target each call; from 0 underwater it reads 0.2,
        // then 0.36, then 0.488.
        deep += ((inside ? 1F : 0F) - deep) * 0.2F;
        if (deep > 0.01F) {
            // Works on a new vector and raises each channel only up to its floor scaled by deep. A
            // brighter ambient colour is never lowered, and the result is stored back.
            Vector3f a = new Vector3f(s.ambientColor);
            a.set(Math.max(a.x, 0.20F * deep), Math.max(a.y, 0.32F * deep), Math.max(a.z, 0.27F * deep));
            s.ambientColor = a;
        }
        return true;
    }

    private static void add(ClientLevel level, BossParticle.Kind kind, int color, float size,
                            double x, double y, double z, double vx, double vy, double vz) {
        level.addParticle(new BossParticle(kind, color, size), true, true, x, y, z, vx, vy, vz);
    }

    /**
     * Uniform offset in [-n, n).
     */
    private static double spread(RandomSource r, double n) {
        return (r.nextDouble() - 0.5) * 2 * n;
    }
}
