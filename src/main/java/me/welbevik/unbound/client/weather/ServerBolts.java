/*
 * Replaces server lightning bolts in levels whose dimension namespace is "unbound" with strikes
 * drawn by `WeatherScene`. `take` returns false for bolts it leaves alone, and returns true for
 * bolts it draws or has already drawn. The highest bolt id drawn in the current level is
 * remembered, and the strike colour comes from an acting Flash event or else from the sky light
 * colour.
 */
package me.welbevik.unbound.client.weather;

import me.welbevik.unbound.event.WorldEvent;
import me.welbevik.unbound.weather.Weathers;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.attribute.EnvironmentAttributes;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3fc;
import org.jspecify.annotations.Nullable;

/** Redraws server lightning bolts in the mod's dimensions as client-side strikes, each bolt only once. */
public final class ServerBolts {
    private static final int COLOR = 0xE4D8FF;
    /**
     * The highest bolt id drawn so far, reset whenever the level changes.
     */
    private static int last = Integer.MIN_VALUE;
    private static @Nullable ClientLevel world;

    private ServerBolts() {
    }

    public static boolean take(LightningBolt bolt) {
        Minecraft client = Minecraft.getInstance();
        ClientLevel level = client.level;
        if (level == null || bolt.level() != level || !"unbound".equals(level.dimension().identifier().getNamespace())) {
            return false;
        }
        if (world != level) {
            world = level;
            last = Integer.MIN_VALUE;
        }
        // A bolt whose id is at or below `last` is treated as already drawn.
        if (bolt.getId() <= last) {
            return true;
        }
        last = bolt.getId();

        RandomSource random = level.getRandom();
        Vec3 strike = bolt.position();
        // The top sits 90 to 160 blocks above the strike, leaning 8% to 28% of that height in a
        // random direction.
        double altitude = 90.0D + random.nextDouble() * 70.0D;
        float angle = random.nextFloat() * Mth.TWO_PI;
        double lean = altitude * (0.08D + random.nextDouble() * 0.2D);
        Vec3 top = new Vec3(strike.x + Mth.cos(angle) * lean, strike.y + altitude, strike.z + Mth.sin(angle) * lean);
        float distance = (float) client.gameRenderer.mainCamera().position().distanceTo(strike);
        // Intensity falls with camera distance: 0 blocks gives 1.25, clamped to 1; 130 blocks
        // gives 0.75; and 195 blocks or more gives 0.5.
        WeatherScene.strike(level, top, strike, color(level, strike), Mth.clamp(1.25F - distance / 260.0F, 0.5F, 1.0F), random);
        return true;
    }

    private static int color(ClientLevel level, Vec3 at) {
        // The first acting Flash decides the colour.
        for (Weathers.Acting acting : Weathers.acting(level, WorldEvent.Flash.class)) {
            return ((WorldEvent.Flash) acting.effect()).color();
        }
        Vector3fc sky = level.environmentAttributes().getValue(EnvironmentAttributes.SKY_LIGHT_COLOR, at);
        // A nearly black sky falls back to `COLOR`.
        if (sky.x() + sky.y() + sky.z() < 0.05F) {
            return COLOR;
        }
        // Each channel maps 0 to 1 onto 128 to 255, keeping the bolt bright: 0 gives round(127.5)
        // = 128 and 1 gives 255.
        int r = Math.round((Mth.clamp(sky.x(), 0.0F, 1.0F) + 1.0F) * 127.5F);
        int g = Math.round((Mth.clamp(sky.y(), 0.0F, 1.0F) + 1.0F) * 127.5F);
        int b = Math.round((Mth.clamp(sky.z(), 0.0F, 1.0F) + 1.0F) * 127.5F);
        return r << 16 | g << 8 | b;
    }
}
