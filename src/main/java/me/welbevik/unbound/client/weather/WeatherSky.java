package me.welbevik.unbound.client.weather;

import java.util.ArrayList;
import java.util.List;

import me.welbevik.unbound.client.event.EventSky;
import me.welbevik.unbound.event.WorldEvent;
import me.welbevik.unbound.weather.Weathers;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.level.biome.Biome;

/**
 * Client-side sky painters for weathers acting as a {@link WorldEvent.SkyShow}, and the
 * player's slowly eased biome coldness.
 */
public final class WeatherSky {

    /**
     * -1 means not yet set, so the first reading takes the target directly instead of easing up
     * from nothing.
     */
    private static float cold = -1.0F;

    private WeatherSky() {
    }

    /**
     * The drawn elements of every active sky show.
     */
    public static List<EventSky.Drawn> drawn(ClientLevel level, float time,
            float partialTick) {
        var shows = Weathers.acting(level, WorldEvent.SkyShow.class);
        if (shows.isEmpty()) return List.of();
        List<EventSky.Drawn> drawn = new ArrayList<>();
        for (Weathers.Acting show : shows) {
            // Painter names other than ice_halo add nothing.
            switch (((WorldEvent.SkyShow) show.effect()).painter()) {
                case "ice_halo" -> GiantsWeatherFx.halo(drawn, show.strength(), time);
                default -> {
                }
            }
        }
        return drawn;
    }

    /**
     * Coldness of the player's biome from its base temperature (1 for cold biomes down to
     * 0 for hot ones), eased slowly toward the current biome's value; 0 without a player.
     */
    static float coldness(ClientLevel level) {
        Minecraft minecraft = Minecraft.getInstance();
        // Without a player the eased value is left untouched, not reset.
        if (minecraft.player == null) return 0.0F;
        float temperature = level.getBiome(minecraft.player.blockPosition()).value()
                .getBaseTemperature();
        // Base temperature up to 0.3 gives 1, up to 0.95 gives 0.55, up to 1.5 gives 0.2, and
        // anything hotter gives 0.
        float target = temperature <= 0.3F ? 1.0F : temperature <= 0.95F ? 0.55F
                : temperature <= 1.5F ? 0.2F : 0.0F;
        // Each call moves 0.2% of the remaining gap, so about 350 calls cover half of a jump. The
        // value is static, so it carries across levels.
        cold = cold < 0.0F ? target : Mth.lerp(0.002F, cold, target);
        return cold;
    }
}
