package me.welbevik.unbound.client.space.depths;

import java.util.ArrayList;
import java.util.List;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.client.Quality;
import me.welbevik.unbound.client.event.EventSky;
import me.welbevik.unbound.client.moment.MomentScene;
import me.welbevik.unbound.client.sky.CelestialBody;
import me.welbevik.unbound.notice.Notice;
import me.welbevik.unbound.space.depths.LowSun;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;

import org.joml.Vector4f;

/**
 * The low sun over the depths: its layered sky bodies, the light and flash of its flare, and the
 * countdown warning before and during it.
 */
public final class LowSunSky {

    private static final Identifier CORE = ModCommon.id("depths_end/low_sun_core");
    private static final Identifier CORONA = ModCommon.id("depths_end/low_sun_corona");
    private static final Identifier HALO = ModCommon.id("depths_end/low_sun_halo");
    private static final Identifier RAYS = ModCommon.id("depths_end/low_sun_rays");
    private static final Identifier LAND = ModCommon.id("depths_end/low_sun_land");

    private static final String KEY = "message.unbound.low_sun.";

    // Nothing to draw outside the depths.
    private static final List<EventSky.Drawn> NONE = List.of();

    /** Memory for {@link #warn}: the countdown is shown once per second, not once per tick. */
    private static long warned = Long.MIN_VALUE;

    static {
        // Light the scene as the flare builds; flash and rumble as it breaks.
        MomentScene.source((mix, level, eye, partial) -> {
            if (!LowSun.is(level)) {
                return;
            }
            final long time = level.getGameTime();
            final float flare = LowSun.flare(time, partial);
            final float warning = LowSun.warning(time, partial);
            // Nothing is lit or flashed while warning is not positive, whatever flare is.
            if (warning <= 0.0f) {
                return;
            }
            // Uses the flare if it has begun, else 0.45 of the warning while the flare is still
            // ahead, capped at 1.
            mix.light(Math.min(1.0f, flare > 0.0f ? flare : LowSun.untilFlare(time) > 0 ? warning * 0.45f : 0.0f),
                    0xFFF4D8);
            // Ticks since the flare broke. This is negative beforehand, so the burst below waits
            // for the flare.
            final float since = -LowSun.untilFlare(time) + partial;
            final LocalPlayer player = Minecraft.getInstance().player;
            // Between 0.05 and 0.22 of the flare by exposure. With no player, it counts as fully
            // exposed.
            float flash = flare * (0.05f + 0.17f * (player == null ? 1.0f : LowSun.exposure(player)));
            // The first moments of the flare hit hardest.
            if (since > 0.0f && since < 16.0f) {
                // Falls linearly over 16 ticks: at since = 8 the flash is at least 0.3 and the
                // rumble 0.125.
                flash = Math.max(flash, 0.6f * (1.0f - since / 16.0f));
                mix.rumble(0.25f * (1.0f - since / 16.0f));
            }
            if (flash > 0.0f) {
                mix.flash(flash, 0xFFF8E0);
            }
        });
    }

    private LowSunSky() {
    }

    public static List<EventSky.Drawn> drawn(final ClientLevel level) {
        if (!LowSun.is(level)) {
            return NONE;
        }

        final float partial = Minecraft.getInstance().getDeltaTracker().getGameTimeDeltaPartialTick(false);
        final long time = level.getGameTime();
        // Seconds into a 72000-tick cycle, for the slow animation.
        final float seconds = (Math.floorMod(time, 72000L) + partial) / 20.0f;
        final float flare = LowSun.flare(time, partial);
        final float warning = LowSun.warning(time, partial);
        // The warning glow while the flare builds, the flare itself once it has broken.
        final float falling = LowSun.untilFlare(time) > 0 ? warning * 0.5f : flare;

        // A slow swell shared by the rays and the corona.
        final float breath = 1.0f + 0.04f * Mth.sin(seconds * 0.9f);
        // Spin, only when sky motion is enabled.
        final float turn = Quality.skyMotion() ? seconds : 0.0f;

        // warn is called on every draw and throttles itself.
        warn(level, time);

        final List<EventSky.Drawn> drawn = new ArrayList<>(9);

        // The land, dimming as the flare builds.
        drawn.add(body(LAND, 168.0f, 0.0f, 0.62f - 0.20f * falling));

        // Wide halos only while the flare builds or burns.
        if (falling > 0.0f) {
            drawn.add(body(HALO, 330.0f, 0.0f, 0.85f * falling));
            drawn.add(body(HALO, 170.0f, 0.0f, 0.70f * falling));
        }

        // A soft glow, if enabled.
        if (Quality.glow()) {
            drawn.add(body(HALO, 96.0f * (1.0f + 0.5f * falling), 0.0f, 0.55f + 0.40f * falling));
        }

        // Up to two counter-turning ray layers, by quality.
        final int layers = Quality.layers(2);
        if (layers >= 1) {
            drawn.add(body(RAYS, 58.0f * breath * (1.0f + 0.9f * falling), 1.6f * turn, 0.40f + 0.50f * falling));
        }
        if (layers >= 2) {
            // Offset by 23 and turning opposite to the first layer at 1.1 times the rate.
            drawn.add(body(RAYS, 84.0f * (1.0f + 1.1f * falling), 23.0f - 1.1f * turn, 0.22f + 0.50f * falling));
        }

        // The corona and the core on top.
        drawn.add(body(CORONA, 30.0f * breath * (1.0f + 0.7f * falling), 0.4f * turn, 0.95f));
        drawn.add(body(CORE, 9.5f * (1.0f + 0.35f * falling), 0.0f, 1.0f));

        return drawn;
    }

    private static EventSky.Drawn body(
            final Identifier texture, final float scale, final float spin, final float alpha
    ) {
        // Alphas are clamped to 0..1 whatever the sums above give.
        return new EventSky.Drawn(
                new CelestialBody(texture, scale, 0.0f, 0.0f, 0.0f, spin, 1.0f, 0),
                texture,
                0.0f,
                new Vector4f(1.0f, 1.0f, 1.0f, Mth.clamp(alpha, 0.0f, 1.0f))
        );
    }

    /**
     * Show the flare countdown, at most once per second: before the flare and while it lasts,
     * with a shade variant when the player is not exposed.
     */
    private static void warn(final ClientLevel level, final long time) {
        // warned starts at Long.MIN_VALUE, so the first call always passes. It is set before the
        // player check, so a second with no player is skipped, not retried.
        final long second = Math.floorDiv(time, 20L);
        if (second == warned) {
            return;
        }
        warned = second;

        final Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null) {
            return;
        }
        final int remaining = LowSun.untilFlare(time);
        // Any exposure above zero picks the exposed wording and, during the flare, red instead of
        // yellow.
        final boolean under = LowSun.exposure(minecraft.player) > 0.0f;

        final MutableComponent line;
        // Up to 240 ticks ahead. (remaining + 19) / 20 rounds up, so 240 shows 12 and 1 shows 1.
        if (remaining > 0 && remaining <= 240) {
            line = Component.translatable(
                    KEY + (under ? "warning" : "warning.shade"),
                    (remaining + 19) / 20
            ).withStyle(ChatFormatting.GOLD);
        } else if (remaining <= 0 && remaining > -360) {
            // Counts down the flare's 360 ticks: remaining 0 shows 18, and -359 shows 1.
            line = Component.translatable(
                    KEY + (under ? "flare" : "flare.shade"),
                    (360 + remaining + 19) / 20
            ).withStyle(under ? ChatFormatting.RED : ChatFormatting.YELLOW);
        } else {
            return;
        }
        Notice.showHeld(Notice.Kind.WARN, line);
    }
}
