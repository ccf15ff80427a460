package me.welbevik.unbound.client.space;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.client.gui.Ui;
import me.welbevik.unbound.space.ShipEntity;
import me.welbevik.unbound.space.ShipTravel;
import me.welbevik.unbound.space.SpaceMap;
import me.welbevik.unbound.space.realm.RealmTravel;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.LevelLoadingScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.Mth;
import net.minecraft.util.Util;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * A shutter drawn over the screen while a ship crosses between dimensions. It
 * closes when a crossing is coming and opens once the new level is drawn, or
 * after a timeout.
 */
public final class ShipShutter {

    /** Seconds to close. */
    private static final float CLOSE = 0.35f;
    /** Seconds to open. */
    private static final float OPEN = 0.6f;
    /** Milliseconds to wait for a crossing before opening again. */
    private static final long PATIENCE = 2500;
    /** Milliseconds after which the shutter opens regardless, unless a level is loading. */
    private static final long GIVE_UP = 10_000;
    /** Longest wait, in milliseconds, for the ground to be drawn after arriving. */
    private static final long GROUND_WAIT = 6_000;

    private static long closedAt = -1;
    private static long openedAt = -1;
    private static @Nullable ResourceKey<Level> closedIn;
    /** Whether the shutter closed for a crossing seen coming, rather than through begin(). */
    private static boolean crossing;
    private static @Nullable Component caption;
    private static @Nullable Component route;

    private ShipShutter() {
    }

    static void tick(ShipEntity ship) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        var current = mc.level.dimension();
        if (closedAt >= 0) {
            long held = Util.getMillis() - closedAt;
            // After begin() with no level, closedIn is null and never equals the current
            // dimension, so this branch opens the shutter once loading ends.
            if (!current.equals(closedIn)) {
                // Open only once loading is over and the ground below is drawn.
                if (loading()) return;
                // Space has no ground to wait for. Elsewhere, the wait is capped at GROUND_WAIT,
                // so the shutter opens after 6 s even if the ground is still undrawn.
                if (!SpaceMap.isSpace(mc.level) && held < GROUND_WAIT
                    && !groundDrawn(mc, ship.getX(), ship.getZ(), ship.getYRot(), ship.getXRot())) return;
                ModCommon.LOGGER.debug("Ship shutter: {} -> {} in {} ms",
                    closedIn == null ? "-" : closedIn.identifier(), current.identifier(), held);
                open();
            } else if (held > PATIENCE) {
                ModCommon.LOGGER.debug("Ship shutter: no crossing in {} ms", held);
                open();
            }
            return;
        }
        // Close as soon as a crossing is coming.
        var crossing = upcoming(ship);
        if (crossing != null) {
            closedAt = Util.getMillis();
            closedIn = current;
            ShipShutter.crossing = true;
            caption = crossing;
            route = route(ship);
        }
    }

    /**
     * Whether the ground below the given point, and some distance ahead along
     * the view, is loaded and drawn.
     */
    private static boolean groundDrawn(Minecraft mc, double x, double z, float yaw, float pitch) {
        var level = mc.level;
        if (level == null) return true;
        // How far ahead the ground shows at this pitch, capped by the render distance.
        double drop = Math.min(110 / Math.tan(Math.toRadians(Math.max(pitch, 20))),
            mc.options.getEffectiveRenderDistance() * 16.0 - 24);
        var look = Vec3.directionFromRotation(0, yaw);
        // Checks the column under the point and the one ahead. The max keeps the look-ahead from
        // going negative at very small render distances, such as 1·16 − 24 = −8.
        for (double ahead : new double[]{0, Math.max(0, drop)}) {
            int bx = Mth.floor(x + look.x * ahead);
            int bz = Mth.floor(z + look.z * ahead);
            if (!level.getChunkSource().hasChunk(bx >> 4, bz >> 4)) return false;
            // The column's top block.
            int top = level.getHeight(Heightmap.Types.WORLD_SURFACE, bx, bz) - 1;
            if (top < level.getMinY()) continue; // an empty column has nothing to draw
            if (!mc.levelRenderer.isSectionCompiledAndVisible(new BlockPos(bx, top, bz), 0)) return false;
        }
        return true;
    }

    private static @Nullable Component upcoming(ShipEntity ship) {
        if (RealmTravel.handles(ship.level())) return RealmTravel.upcoming(ship);
        Vec3 motion = ship.getDeltaMovement();
        var prefix = "ship.unbound.shutter.";
        if (!SpaceMap.isSpace(ship.level())) {
            // Out only when climbing and due to reach the exit height within ten ticks. For
            // example, y 300 rising by 2 a tick is projected to 320.
            if (!ShipTravel.leadsToSpace(ship.level()) || motion.y <= 0
                || ship.getY() + motion.y * 10 < ShipTravel.exitHeight(ship.level())) return null;
            return Component.translatable(prefix + "out");
        }
        for (var body : SpaceMap.bodies(ship.level().dimension())) {
            var toBody = body.center().subtract(ship.position());
            double distance = toBody.length();
            // Only landable bodies that the ship is closing on count; a non-positive dot means
            // moving away.
            if (!SpaceMap.landable(body, ship.pilot())
                || motion.dot(toBody) <= 0) continue; // flying past is not arriving
            // Crossing the body's entry within the next ten ticks.
            if (distance - motion.dot(toBody) / distance * 10 < body.entry()) {
                return Component.translatable(prefix + "in",
                    Component.translatable("space.unbound.body." + body.id()));
            }
        }
        return null;
    }

    private static Component route(ShipEntity ship) {
        var space = "space.unbound.";
        var body = SpaceMap.isSpace(ship.level()) ? SpaceMap.nearest(ship.level().dimension(), ship.position())
            : SpaceMap.bodyOf(ship.level().dimension());
        var spaceName = Component.translatable(space + (SpaceMap.isSpace(ship.level())
            ? ship.level().dimension() : body != null ? SpaceMap.spaceOf(body) : SpaceMap.SOLAR_SYSTEM)
            .identifier().getPath());
        var bodyName = body == null ? Component.literal("—") : Component.translatable(space + "body." + body.id());
        var prefix = "ship.unbound.shutter.route";
        // Leaving space, the route reads system then body; leaving a body, it reads body then
        // system.
        return SpaceMap.isSpace(ship.level())
            ? Component.translatable(prefix, spaceName, bodyName) // system → body
            : Component.translatable(prefix, bodyName, spaceName);
    }

    /** How far the shutter is closed, from 0 to 1. */
    public static float amount() {
        long now = Util.getMillis();
        if (closedAt >= 0) {
            // Give up on a crossing that never arrives, unless a level is still loading.
            if (now - closedAt > GIVE_UP && !loading()) {
                ModCommon.LOGGER.warn("Ship shutter: no ship after {} ms, opening", now - closedAt);
                open();
                return 1;
            }
            return Ui.easeInOut(Mth.clamp((now - closedAt) / 1000f / CLOSE, 0, 1));
        }
        if (openedAt >= 0) {
            float t = (now - openedAt) / 1000f / OPEN;
            // The opening finishes after OPEN seconds, and the state returns to idle.
            if (t >= 1) {
                openedAt = -1;
                return 0;
            }
            return 1 - Ui.easeInOut(t);
        }
        return 0;
    }

    public static boolean active() {
        // Counts as closed until GIVE_UP, and for as long as a level is loading after that.
        return closedAt >= 0 && (Util.getMillis() - closedAt < GIVE_UP || loading());
    }

    /** Whether the level loading screen is showing. */
    private static boolean loading() {
        return Minecraft.getInstance().gui.screen() instanceof LevelLoadingScreen;
    }

    private static void open() {
        closedAt = -1;
        openedAt = Util.getMillis();
    }

    /**
     * Closes the shutter without a crossing seen coming, showing the given
     * caption and route.
     */
    public static void begin(Component caption, Component route) {
        Minecraft mc = Minecraft.getInstance();
        closedAt = Util.getMillis();
        openedAt = -1;
        closedIn = mc.level == null ? null : mc.level.dimension();
        crossing = false;
        ShipShutter.caption = caption;
        ShipShutter.route = route;
    }

    /**
     * Opens the shutter if it is closed.
     */
    public static void release() {
        if (closedAt >= 0) open();
    }

    /**
     * Opening checks for when there is no ship under the player.
     */
    public static void tickAlone() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || closedAt < 0) return;
        var current = mc.level.dimension();
        long held = Util.getMillis() - closedAt;
        if (!current.equals(closedIn)) {
            if (loading()) return;
            // Wait, for a while, until the player's own section is drawn.
            if (mc.player != null && held < 4000
                && !mc.levelRenderer.isSectionCompiledAndVisible(mc.player.blockPosition(), 0)) return;
            // After a crossing out of space, also wait, for a while, for the ground below.
            if (crossing && mc.player != null && !SpaceMap.isSpace(mc.level) && held < GROUND_WAIT
                && !groundDrawn(mc, mc.player.getX(), mc.player.getZ(), mc.player.getYRot(),
                    Math.max(mc.player.getXRot(), 35))) return;
            ModCommon.LOGGER.debug("Ship shutter: {} -> {} in {} ms (no ship under the player)",
                closedIn == null ? "-" : closedIn.identifier(), current.identifier(), held);
            open();
        } else if (held > PATIENCE) open();
    }

    public static void draw(GuiGraphicsExtractor ctx, Ui.View view) {
        float shut = amount();
        if (shut <= 0) return;
        // Each bar reaches one pixel past half the height, so the two meet with no gap when fully
        // shut.
        int bar = java.lang.Math.round(Mth.lerp(shut, 0.0F, view.height() / 2f + 1));
        ctx.fill(0, 0, view.width(), bar, 0xFF05060C);
        ctx.fill(0, view.height() - bar, view.width(), view.height(), 0xFF05060C);
        // A faint edge line on each half, fading out as the shutter shuts.
        int seam = Ui.alpha(Ui.CYAN, 0.45F * (1f - Mth.clamp((shut - 0.7f) / 0.3f, 0, 1)));
        ctx.fill(0, bar, view.width(), bar + 1, seam);
        ctx.fill(0, view.height() - bar - 1, view.width(), view.height() - bar, seam);
        // Captions appear only once the shutter is nearly shut.
        if (shut > 0.92f) captions(ctx, view.width(), view.height());
    }

    /** Header, caption and route, with lines fading out to either side. */
    private static void captions(GuiGraphicsExtractor ctx, int w, int h) {
        if (caption == null) return;
        int mid = h / 2;
        var word = ShipHud.caps(caption);
        Ui.textCentered(ctx, Component.translatable("ship.unbound.shutter.header"), w / 2, mid - 22, Ui.alpha(Ui.CYAN, 0.85f), 1);
        Ui.textCentered(ctx, word, w / 2, mid - 8, Ui.TEXT, 2);
        if (route != null) Ui.textCentered(ctx, ShipHud.caps(route), w / 2, mid + 14, Ui.TEXT_DIM, 1);
        // Lines either side of the caption, dimmer further out.
        int start = Ui.width(word, 2) / 2 + 12, end = Math.min(w / 2 - 24, start + 180);
        for (int s = 0; s < 6; s++) {
            // Six segments fade in alpha from 0.55 down to 0.55·1/6 at the outermost.
            int a = start + (end - start) * s / 6, b = start + (end - start) * (s + 1) / 6;
            int color = Ui.alpha(Ui.CYAN, 0.55F * (1 - s / 6f));
            ctx.fill(w / 2 + a, mid - 1, w / 2 + b, mid, color);
            ctx.fill(w / 2 - b, mid - 1, w / 2 - a, mid, color);
        }
    }

    /**
     * Draws a fully closed shutter over the whole screen, with its captions.
     */
    public static void cover(GuiGraphicsExtractor ctx) {
        Ui.View view = Ui.begin(ctx, 0, 0);
        ctx.fill(0, 0, view.width(), view.height(), 0xFF05060C);
        captions(ctx, view.width(), view.height());
        Ui.end(ctx);
    }
}
