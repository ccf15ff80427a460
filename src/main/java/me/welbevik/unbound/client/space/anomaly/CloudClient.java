package me.welbevik.unbound.client.space.anomaly;

import me.welbevik.unbound.client.ClientProgress;
import me.welbevik.unbound.client.ModKeys;
import me.welbevik.unbound.client.flight.fx.FlightFx;
import me.welbevik.unbound.client.gui.Ui;
import me.welbevik.unbound.client.space.ScanMarks;
import me.welbevik.unbound.network.AnomalyActionPayload;
import me.welbevik.unbound.network.AnomalyCuePayload;
import me.welbevik.unbound.platform.Services;
import me.welbevik.unbound.registry.ModSounds;
import me.welbevik.unbound.space.ShipEntity;
import me.welbevik.unbound.space.anomaly.Anomaly;
import me.welbevik.unbound.space.anomaly.DarkCloud;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Client side of the dark cloud: slot visibility from the last scan ping and grain strikes,
 * the cloud cues, the HUD rows, and the cache-aim check that a pilot reports to the server.
 */
public final class CloudClient {
    /**
     * Sentinel for "never happened". Every read checks it before subtracting, because a long
     * subtraction from it would overflow.
     */
    private static final long NEVER = Long.MIN_VALUE;
    private static long pingAt = NEVER;
    private static Vec3 pingFrom = Vec3.ZERO;
    private static boolean pulsing;

    /** Grain strike times by slot. */
    private static final long[] FLASH = new long[46];

    static {
        java.util.Arrays.fill(FLASH, NEVER);
    }

    /** The local ship's last hit, for the alarm row. */
    private static long hitAt = NEVER;
    /** Cache-aim hold ticks and the last time a cache request was sent (throttles resends). */
    private static int aim;
    private static long sentAt;
    /** Time of the last cache cue; NEVER until one arrives. */
    private static long cacheAt = NEVER;

    private CloudClient() {}

    /** Visibility of a slot (0..1): the ping shell or a grain strike, whichever is stronger. */
    public static float shown(int slot, double now, Vec3 slotPosition) {
        float shell = pingAt == NEVER ? 0.0F
                : DarkCloud.shown(now - pingAt, slotPosition.distanceTo(pingFrom));
        // A strike fades linearly over 30 ticks: 15 ticks after the strike it shows 0.5.
        float struck = FLASH[slot] == NEVER ? 0.0F
                : (float) Math.max(0.0, 1.0 - (now - FLASH[slot]) / 30.0);
        return Math.max(shell, struck);
    }

    /** Fresh grain strike flash on a slot (0..1). */
    public static float struck(int slot, double now) {
        return FLASH[slot] == NEVER ? 0.0F
                : (float) Math.max(0.0, 1.0 - (now - FLASH[slot]) / 30.0);
    }

    /** Ticks since the last ping went out; negative means never pinged this session. */
    public static double pingAge(double now) {
        // -1 stands for no ping this session.
        return pingAt == NEVER ? -1.0 : now - pingAt;
    }

    /** Origin of the last ping. */
    public static Vec3 pingFrom() {
        return pingFrom;
    }

    /** Whether the dark cloud's cache deed is already held. */
    public static boolean cacheOpen() {
        return ClientProgress.get()
                .has(Anomaly.DARK_CLOUD.deedKey("cache"));
    }

    /** Ticks since the last cache cue; MAX when none yet. */
    public static double cacheAge(double now) {
        // Double.MAX_VALUE stands for no cache cue yet, so any "recent" test fails.
        return cacheAt == NEVER ? Double.MAX_VALUE : now - cacheAt;
    }

    /** Aim hold progress 0..1 toward the cache, for the crosshair arc. */
    public static float cacheAim() {
        // 40 held ticks fill the arc: 20 ticks gives 0.5. aim itself can exceed 40.
        return Math.min(1.0F, aim / 40.0F);
    }

    /* Shared cues and sim ticks. */

    static boolean cue(
            AnomalyCuePayload pkt,
            ClientLevel level,
            LocalPlayer player,
            boolean mine
    ) {
        long t = level.getGameTime();
        Vec3 at = new Vec3(pkt.x(), pkt.y(), pkt.z());
        switch (pkt.kind()) {
            /* Grain strike on this slot. */
            case CLOUD_HIT -> {
                // The slot comes from the payload value, so it is bounds-checked before indexing.
                int slot = Math.round(pkt.value());
                if (slot >= 0 && slot < FLASH.length) {
                    FLASH[slot] = t;
                }
                level.playLocalSound(at.x, at.y, at.z, ModSounds.of("act.cloud.hit"),
                        SoundSource.NEUTRAL, 1.0F, 0.5F, false);
                AnomalyParticles.burst(level, at, 0xFF9A7CFF, 22, 0.9F);
                if (mine) {
                    hitAt = t;
                    AnomalyEffects.flash(0.45F, 0xFF5A3CA8);
                    FlightFx.jolt(0.9F);
                }
                return true;
            }
            /* Grain at a point: flashes the slot it lands on. */
            case CLOUD_GRAIN -> {
                // Negative means the point hit no slot.
                int slot = DarkCloud.hit(at, 3.0);
                if (slot >= 0) {
                    FLASH[slot] = t;
                }
                // A negative value still flashes the slot but plays no particles or sound.
                if (pkt.value() >= 0.0F) {
                    AnomalyParticles.burst(level, at, 0xFFB49CFF, 14, 0.5F);
                    level.playLocalSound(at.x, at.y, at.z, ModSounds.of("act.cloud.grain"),
                            SoundSource.NEUTRAL, 0.9F, 0.6F, false);
                }
                return true;
            }
            /* Sensors blinded. */
            case CLOUD_BLIND -> {
                AnomalyHud.toast(caps(Component.translatable("anomaly.unbound.toast.blind")),
                        Component.translatable("anomaly.unbound.toast.blind_line"),
                        0xFF9A7CFF);
                AnomalySounds.codex(true);
                return true;
            }
            /* Cache opened: burst and sound, plus flash and toast when within 200 blocks. */
            case CLOUD_CACHE -> {
                // Recorded at any distance. Only the flash and toast need the 200-block range.
                cacheAt = t;
                AnomalyParticles.burst(level, at, 0xFFFFD27A, 40, 1.2F);
                level.playLocalSound(at.x, at.y, at.z, ModSounds.of("act.cloud.cache"),
                        SoundSource.NEUTRAL, 1.0F, 1.3F, false);
                if (player.position().distanceTo(at) < 200.0) {
                    AnomalyEffects.flash(0.5F, 0xFFFFD27A);
                    AnomalyHud.toast(caps(Component.translatable("anomaly.unbound.toast.cloud_cache")),
                            Component.translatable("anomaly.unbound.toast.cloud_cache_line"),
                            0xFFFFD27A);
                }
                return true;
            }
            default -> {
                // False for kinds this class does not handle.
                return false;
            }
        }
    }

    static void tick(
            ClientLevel level,
            LocalPlayer player,
            @Nullable ShipEntity ship,
            Vec3 ship3,
            long gameTime
    ) {
        /* Outside the cloud's reach nothing is tracked. */
        if (!DarkCloud.inside(ship3, 900.0)) {
            // Clearing pulsing here means a pulse still running on re-entry counts as a new ping.
            aim = 0;
            pulsing = false;
            return;
        }
        /* A new scan pulse records the ping time and origin. */
        boolean now = ScanMarks.pulse() >= 0.0F;
        // The ping is recorded only on the rising edge of a pulse, not on every pulsing tick.
        if (now && !pulsing) {
            pingAt = gameTime;
            pingFrom = ship3;
        }
        pulsing = now;

        /* Cache discovery: pilot holding aim on the core for 40 ticks. */
        boolean piloting = ship != null && ship.pilot() == player;
        Vec3 toCore = DarkCloud.CENTER.subtract(player.getEyePosition());
        double d = toCore.length();
        // The cone half-angle is 4°, a dot product above about 0.99756. The d > 1 bound keeps the
        // normalising divide off near-zero lengths.
        boolean aimed = piloting && !cacheOpen() && d < 90.0 && d > 1.0
                && toCore.scale(1.0 / d).dot(player.getViewVector(1.0F))
                > Math.cos(Math.toRadians(4.0));
        // Aim builds 1 per tick and decays 2 per tick, so a full 40 drains in 20 ticks.
        aim = aimed ? aim + 1 : Math.max(0, aim - 2);
        if (aimed && aim >= 40
                && (gameTime - sentAt >= 10L || gameTime < sentAt)) {
            sentAt = gameTime;
            Services.NETWORK.sendToServer(new AnomalyActionPayload(
                    AnomalyActionPayload.Kind.CLOUD_CACHE, Anomaly.DARK_CLOUD.id()));
        }
    }

    /* Panel rows: alarm state, directive, aim arc. */

    static void draw(GuiGraphicsExtractor g, Ui.View ui, ShipEntity ship, Vec3 ship3) {
        // Drawn only strictly inside the cloud, a tighter test than tick()'s 900 margin.
        if (!DarkCloud.inside(ship3, 0.0)) {
            return;
        }
        long now = ship.level().getGameTime();
        boolean piloting = ship.pilot() == Minecraft.getInstance().player;
        double d = ship3.distanceTo(DarkCloud.CENTER);
        // Pull is scaled by 400 for display. It is shown as 0.0 while HoleClient.ballast() holds.
        double pull = DarkCloud.pull(ship3).length() * 400.0;

        /* Alarm row: a recent hit, the core, or distance and pull. */
        if (hitAt != NEVER && now - hitAt < 60L) {
            AnomalyHud.alarm(g, ui, Component.translatable("anomaly.unbound.hud.cloud_hit"),
                    Ui.RED);
        } else if (d < 62.0) {
            AnomalyHud.alarm(g, ui, Component.translatable("anomaly.unbound.hud.cloud_core"),
                    Ui.GOLD);
        } else {
            AnomalyHud.alarm(g, ui, Component.translatable("anomaly.unbound.hud.cloud",
                    Math.round(d), String.format(java.util.Locale.ROOT, "%.1f",
                            HoleClient.ballast() ? 0.0 : pull)), 0xFFB49CFF);
        }
        if (!piloting) {
            return;
        }
        /* Directive: cache aim near the core while closed, else scan, beam, or wait. */
        if (d < 90.0 && !cacheOpen()) {
            AnomalyHud.prompt(g, ui, Component.translatable("anomaly.unbound.hud.cloud_cache"),
                    Ui.GOLD);
            float aim = cacheAim();
            if (aim > 0.0F) {
                // The arc starts at -π/2 and sweeps 2π × aim: aim 0.5 is a half circle.
                Ui.arc(g, ui.width() / 2.0F, ui.height() / 2.0F, 16.0F,
                        -1.5708F, -1.5708F + 6.2832F * aim, 2.5F, 0xFFFFE8B0);
            }
        } else if (ScanMarks.cooldown() <= 0.0F) {
            AnomalyHud.prompt(g, ui, Component.translatable("anomaly.unbound.hud.cloud_scan",
                    ModKeys.name(ModKeys.SHIP_SCAN)), 0xFFB49CFF);
        } else if (ship.form().extras().beamRange() > 0) {
            AnomalyHud.prompt(g, ui, Component.translatable("anomaly.unbound.hud.cloud_beam",
                    ModKeys.name(ModKeys.SHIP_BEAM)), Ui.TEXT_DIM);
        } else {
            AnomalyHud.prompt(g, ui, Component.translatable("anomaly.unbound.hud.cloud_wait"),
                    Ui.TEXT_DIM);
        }
    }

    private static Component caps(Component text) {
        // The root locale keeps the uppercasing independent of the player's default locale.
        return Component.literal(text.getString().toUpperCase(java.util.Locale.ROOT));
    }

    static void reset() {
        pingAt = NEVER;
        hitAt = NEVER;
        cacheAt = NEVER;
        aim = 0;
        pulsing = false;
        java.util.Arrays.fill(FLASH, NEVER);
    }
}
