/*
 * Draws the emitter overlays each frame: a lift effect while EmitterClient reports a ride,
 * letterbox bars under the cinematic camera, a channel card while a launch source is within 200
 * blocks, and a station-kit hint when no ride or cinematic is showing. draw times paint and
 * reports the cost to EmitterStage.cpu. paint decides which pieces show and wraps them between
 * Ui.begin and Ui.end. Readout text goes through text and own, which share one cache of
 * upper-cased components and their pixel widths. The cache is emptied whenever the level's game
 * time changes.
 */
package me.welbevik.unbound.client.space.emitter;

import java.util.Arrays;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Locale;
import java.util.Map;

import me.welbevik.unbound.client.ModKeys;
import me.welbevik.unbound.client.Quality;
import me.welbevik.unbound.client.gui.KeyHint;
import me.welbevik.unbound.client.gui.Ui;
import me.welbevik.unbound.client.hud.HudLayout;
import me.welbevik.unbound.space.SpaceMap;
import me.welbevik.unbound.space.emitter.EmitterLaunch;
import me.welbevik.unbound.space.emitter.EmitterRules;
import me.welbevik.unbound.space.station.own.OwnModules;
import me.welbevik.unbound.space.station.own.OwnStations;
import me.welbevik.unbound.space.station.own.StationKitItem;
import me.welbevik.unbound.space.station.own.StationSocketBlock;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * The emitter HUD: the lift overlay, the channel card during a launch and the station kit hint.
 */
public final class EmitterHud {

    /**
     * This prefix is prepended to every key passed to text.
     */
    private static final String KEY = "emitter.unbound.hud.";
    /** Block distance from the emitter within which the channel card is shown. */
    private static final double CHANNEL = 200;

    private EmitterHud() {}

    /**
     * The 0.05 channel threshold is above the 0.02 that paint uses to draw the card, so a card
     * fading near zero may still be drawn while this returns false.
     */
    public static boolean active() {
        return channel() > 0.05f || EmitterClient.ride() != null;
    }

    private static float channel() {
        Minecraft minecraft = Minecraft.getInstance();
        ClientLevel level = minecraft.level;
        EmitterClient.Launch launch = EmitterScene.source();
        if (level == null || launch == null) return 0;
        Vec3 camera = minecraft.gameRenderer.mainCamera().position();
        // Squared distances are compared, so the 200-block limit needs no square root.
        if (launch.pos().distToCenterSqr(camera) > CHANNEL * CHANNEL) return 0;
        float ticks = launch.ticks(level, minecraft.getDeltaTracker().getGameTimeDeltaPartialTick(false));
        // The card fades in over the first 16 ticks and out over ticks 600–640. At tick 8 the
        // value is 0.5, at 100 it is 1, at 620 it is 0.5, and from 640 on it is 0.
        return Mth.clamp(ticks / 16f, 0, 1) * Mth.clamp((640f - ticks) / 40f, 0, 1);
    }

    // == Component cache ==================================================
    //
    // draw() runs every frame; building its readouts with translatable() formats a fresh String +
    // Component each time (and upper() copies them again). The set is cached per game tick, keyed by
    // translation key + args, and cleared when the tick changes.

    private static final Map<String, Component> LINES = new HashMap<>();
    /** Pixel widths keyed by the cached component's identity — same instance, same string. */
    private static final Map<Component, Integer> WIDTHS = new IdentityHashMap<>();
    /**
     * Long.MIN_VALUE never equals a real game time or the 0 used without a level, so the first
     * lookup always starts with empty maps.
     */
    private static long linesTick = Long.MIN_VALUE;
    /** Whether the kit hint is aimed at a station socket. */
    private static boolean aimed;

    /** Upper-cased and cached for the current tick. */
    private static Component text(String key, Object... args) {
        ClientLevel level = Minecraft.getInstance().level;
        long now = level == null ? 0 : level.getGameTime();
        if (now != linesTick) {
            linesTick = now;
            LINES.clear();
            WIDTHS.clear();
        }
        // Arguments are part of the key, so "charge" at 40 and at 41 are separate entries. Without
        // arguments the bare key is used.
        String cacheKey = args.length == 0 ? key : key + Arrays.toString(args);
        // The upper-cased string is frozen into a literal, so repeat calls in the same tick return
        // the same instance. The identity-keyed width map relies on that.
        return LINES.computeIfAbsent(cacheKey, k -> Component.literal(
                Component.translatable(KEY + key, args).getString().toUpperCase(Locale.ROOT)));
    }

    private static int width(Component component) {
        // Widths are found by instance, not by text. They stay valid only because both maps are
        // cleared together when the tick changes.
        return WIDTHS.computeIfAbsent(component, cached -> Ui.width(cached, 1));
    }

    public static boolean draw(GuiGraphicsExtractor gui) {
        // The whole paint pass, including the early-out when nothing shows, is timed and reported
        // under slot 2.
        long t0 = System.nanoTime();
        boolean drew = paint(gui);
        EmitterStage.cpu(2, t0);
        return drew;
    }

    /** The hint shown while holding a station kit; {@code null} when there is nothing to say. */
    private static @Nullable Component kitHint(Minecraft minecraft, ClientLevel level) {
        // No hint shows without a player, with the HUD hidden, with a screen open, or unless the
        // main hand holds a station kit.
        if (minecraft.player == null || minecraft.gui.hud.isHidden() || minecraft.gui.screen() != null
                || !(minecraft.player.getMainHandItem().getItem() instanceof StationKitItem item)) return null;
        // aimed is reset only once a kit is held. When null is returned earlier, kit is null and
        // paint never reads aimed.
        aimed = false;
        if (minecraft.hitResult instanceof BlockHitResult hit && hit.getType() == HitResult.Type.BLOCK
                && level.getBlockState(hit.getBlockPos()).getBlock().getClass() == StationSocketBlock.class) {
            aimed = true;
            // A tier kit uses its own line with an empty module argument, before any shaft check.
            if (item.module().equals("tier")) return keyed("kit_aim_tier", "", minecraft);
            // A socket that OwnModules.shaft reports as a shaft gets the shaft hint. Any other
            // socket names the kit's translated module alongside the use key.
            return OwnModules.shaft(level, hit.getBlockPos()) ? own("shaft_hint")
                    : keyed("kit_aim", Component.translatable("station.unbound.module." + item.module()).getString(),
                            minecraft);
        }
        // Aiming elsewhere shows the seek hint only within 8 blocks of an own station, and nothing
        // otherwise.
        return OwnStations.at(level.dimension(), minecraft.player.position(), 8.0) == null ? null : own("kit_seek");
    }

    /** A station line naming the use key. */
    private static Component keyed(String key, String arg, Minecraft minecraft) {
        // Unlike text and own, this line is built on every call and is not cached.
        return KeyHint.upper(Component.translatable("station.unbound.own." + key,
                arg, ModKeys.name(minecraft.options.keyUse)));
    }

    /** Upper-cased station line, cached for the current tick like {@link #text}. */
    private static Component own(String key, Object... args) {
        ClientLevel level = Minecraft.getInstance().level;
        long now = level == null ? 0 : level.getGameTime();
        if (now != linesTick) {
            linesTick = now;
            LINES.clear();
            WIDTHS.clear();
        }
        // The "own." prefix and the always-appended argument list keep these entries apart from
        // plain text keys in the shared map.
        String cacheKey = "own." + key + Arrays.toString(args);
        return LINES.computeIfAbsent(cacheKey, k -> Component.literal(
                Component.translatable("station.unbound.own." + key, args).getString().toUpperCase(Locale.ROOT)));
    }

    private static boolean paint(GuiGraphicsExtractor gui) {
        Minecraft minecraft = Minecraft.getInstance();
        ClientLevel level = minecraft.level;
        if (level == null) return false;
        EmitterClient.Ride ride = EmitterClient.ride();
        EmitterClient.Launch launch = EmitterScene.source();
        // The cinematic amount is consulted only while a launch source exists. Without one, no
        // letterbox is drawn.
        float cine = launch == null ? 0 : EmitterCamera.amount();
        float channel = launch == null || minecraft.gui.hud.isHidden() ? 0 : channel();
        // The kit hint is suppressed during a ride and under the cinematic camera, so it never
        // overlaps the lift or the letterbox.
        Component kit = ride == null && cine <= 0.01f ? kitHint(minecraft, level) : null;
        // Returning before Ui.begin leaves nothing opened that would need a matching Ui.end.
        if (ride == null && cine <= 0.01f && channel <= 0.02f && kit == null) return false;

        Ui.View view = Ui.begin(gui, 0, 0);
        int width = view.width(), height = view.height();

        if (kit != null) {
            HudLayout.line(gui, HudLayout.Zone.BELOW, "emitter kit", 30, width / 2, height / 2 + 22, kit,
                    Ui.alpha(aimed ? Ui.CYAN : Ui.TEXT, 0.85f));
        }

        if (ride != null) lift(gui, level, ride, width, height, minecraft.getDeltaTracker().getGameTimeDeltaPartialTick(false));

        if (cine > 0.01f) {
            // Letterbox bars.
            int bar = Math.round(46 * cine);
            // Each bar is 46 × cine pixels tall, e.g. 23 px at half cinematic. One bar hangs from
            // the top edge and the other rises from the bottom.
            gui.fill(0, 0, width, bar, 0xFF05060C);
            gui.fill(0, height - bar, width, height, 0xFF05060C);
            // Ui.layer is called after fill groups, here so the card drawn next sits above the
            // bars.
            Ui.layer(gui);
        }
        // A flash of 0.4 scales the card alpha by 0.4. Any flash of about 0.67 or more hides the
        // card completely.
        if (launch != null && channel > 0.02f) {
            // The scene colour is forced opaque so the Ui.alpha calls that follow control its
            // transparency.
            int tint = 0xFF000000 | EmitterScene.colour();
            // Fade the card out under the flash.
            channel(gui, level, launch, width, height, tint, channel * (1 - Math.min(1, EmitterScene.flash() * 1.5f)));
        }

        Ui.end(gui);
        return true;
    }

    /** Corner brackets: 1px elbows {@code len} long, {@code inset} from each screen corner. */
    private static void corners(GuiGraphicsExtractor gui, int w, int h, int inset, int len, int color) {
        // r and b are the inner right and bottom edges. Each corner gets two 1px fills, one
        // horizontal and one vertical, meeting at the elbow.
        int r = w - inset, b = h - inset;
        gui.fill(inset, inset, inset + len, inset + 1, color);
        gui.fill(inset, inset, inset + 1, inset + len, color);
        gui.fill(r - len, inset, r, inset + 1, color);
        gui.fill(r - 1, inset, r, inset + len, color);
        gui.fill(inset, b - 1, inset + len, b, color);
        gui.fill(inset, b - len, inset + 1, b, color);
        gui.fill(r - len, b - 1, r, b, color);
        gui.fill(r - 1, b - len, r, b, color);
    }
    private static void lift(GuiGraphicsExtractor gui, ClientLevel level, EmitterClient.Ride ride, int width, int height, float pt) {
        // Adding the partial tick keeps the lift smooth between game ticks. A ride whose start
        // lies ahead of the clock draws nothing.
        float age = (level.getGameTime() - ride.start()) + pt;
        if (age < 0) return;
        // The lift holds full until age 40 and fades to nothing by 50. Past that point the method
        // returns before drawing.
        float fadeOut = Mth.clamp((50 - age) / 10f, 0, 1);
        if (fadeOut <= 0) return;
        // The lift ramps in over 26 ticks and is multiplied by the fade. At age 45 it is 1 × 0.5 =
        // 0.5.
        float amount = Mth.clamp(age / 26f, 0, 1) * fadeOut;
        int color = 0xFF000000 | ride.tint();
        int pale = Ui.mix(color, 0xFFFFFFFF, 0.6f);

        // With post-processing on, the wash is lighter and there are only 18 streaks instead of
        // 64.
        boolean postOn = Quality.post();

        // A tinted wash that deepens as the lift progresses.
        gui.fill(0, 0, width, height, Ui.alpha(Ui.mix(color, 0xFFFFFFFF, amount * amount * 0.7f),
                postOn ? (0.05f + 0.12f * amount * amount) : (0.08f + 0.42f * amount * amount)));

        // Edge bars that widen with the lift, then streaks falling past.
        for (int i = 0; i < 5; i++) {
            // At full lift the five bar pairs span 5%, 8.5%, 12%, 15.5% and 19% of the width. They
            // overlap, so their 7% alphas stack toward each edge.
            int bar = Math.round(width * (0.05f + 0.035f * i) * (0.4f + 0.6f * amount));
            int shade = Ui.alpha(pale, 0.07f * amount);
            gui.fill(0, 0, bar, height, shade);
            gui.fill(width - bar, 0, width, height, shade);
        }
        Ui.layer(gui);

        int rows = postOn ? 18 : 64;
        float direction = ride.up() ? 1 : -1;
        for (int i = 0; i < rows; i++) {
            float lane = hash(i, 1), speed = 0.035f + 0.06f * hash(i, 2), phase = hash(i, 3);
            // Each streak's position cycles through [0,1). A downward ride runs it backwards, and
            // the next line wraps the negative remainder back into range.
            float fall = (phase + age * speed * (0.5f + 1.6f * amount) * direction) % 1;
            if (fall < 0) fall += 1;
            float length = (0.07f + 0.42f * amount * hash(i, 4)) * height;
            // Weighted toward the edges.
            float shape = Math.abs(lane - 0.5f) * 2;
            float strength = Math.min(1, amount * 1.4f) * (0.3f + 0.65f * hash(i, 5)) * (0.3f + 0.7f * shape);
            int x = Math.round(lane * width);
            // y runs from −length to the bottom edge, so each streak enters fully above the screen
            // and leaves fully below it.
            int y = Math.round(fall * (height + length) - length);
            // The hash value picks the stroke width: above 0.8 gives 3 px, above 0.45 gives 2 px,
            // and the rest 1 px.
            int w = hash(i, 6) > 0.8f ? 3 : hash(i, 6) > 0.45f ? 2 : 1;
            gui.fill(x, y, x + w, Math.round(y + length), Ui.alpha(hash(i, 7) > 0.5f ? pale : 0xFFFFFFFF, strength));
            // White leading head.
            gui.fill(x, Math.round(y + length * (ride.up() ? 0.82f : 0)), x + w,
                    Math.round(y + length * (ride.up() ? 1 : 0.18f)), Ui.alpha(0xFFFFFFFF, Math.min(1, strength * 1.6f)));
        }
        Ui.layer(gui);

        // Corner brackets.
        int border = Ui.alpha(Ui.mix(color, 0xFFFFFFFF, 0.5f), 0.95f * Math.min(1, age / 6f) * fadeOut);
        // The corner brackets use a lighter 35% white mix at 55% alpha. The stronger border colour
        // is kept for the first text line.
        corners(gui, width, height, 12, 30, Ui.alpha(Ui.mix(color, 0xFFFFFFFF, 0.35f), 0.55f * Math.min(1, age / 6f) * fadeOut));

        // Altitude readout, eased along a cubic curve.
        float f = ride.up() ? amount * amount * amount : 1 - amount * amount * amount;
        // The padded format keeps the readout's width constant. For example, f = 0.5 gives 206 and
        // prints as 0206.0, while a descent counts 412 down to 0.
        String cord = String.format(Locale.ROOT, "%06.1f", f * 412f);
        // The readout reuses the channel card's "emitter channel" slot in the top-left zone.
        HudLayout.lines(gui, HudLayout.Zone.TOP_LEFT, "emitter channel", 1, 26, 20, new Component[]{
                text(ride.up() ? "lift_up" : "lift_down",
                        Component.translatable("emitter.unbound.orbit." + ride.body()).getString()),
                text("altitude", cord),
        }, new int[]{border, Ui.alpha(Ui.TEXT_DIM, 0.9f * fadeOut)});
    }

    /** A stable per-column constant in [0,1] from an index and a lane, so each column has its own life. */
    private static float hash(int i, int lane) {
        // The value comes from multiply-xor mixing of the index and lane. The low 16 bits are then
        // scaled to [0,1]. It is deterministic, so a streak keeps its lane, speed and width from
        // frame to frame.
        int x = i * 73856093 ^ lane * 19349663;
        x = (x ^ (x >>> 13)) * 1274126177;
        return ((x ^ (x >>> 16)) & 0xFFFF) / 65535f;
    }

    private static void channel(GuiGraphicsExtractor gui, ClientLevel level, EmitterClient.Launch launch, int width, int height, int tint, float alpha) {
        float dt = Minecraft.getInstance().getDeltaTracker().getGameTimeDeltaPartialTick(false);
        float age = launch.ticks(level, dt);
        int light = Ui.alpha(Ui.mix(tint, 0xFFFFFFFF, 0.35f), 0.55f * alpha);
        int strong = Ui.alpha(Ui.mix(tint, 0xFFFFFFFF, 0.5f), 0.95f * alpha);

        // Corner brackets pinning the readout to the screen.
        int bracket = 26;
        corners(gui, width, height, 12, 30, light);

        HudLayout.Zone corner = HudLayout.Zone.TOP_LEFT;
        int x = bracket, y = bracket - 6;

        // delta is negative before the fire tick at 200 and counts up after it. For example, age
        // 150 gives −50, which prints as countdown 02.50.
        int delta = Mth.floor(age) - 200;
        String seconds = String.format(Locale.ROOT, "%05.2f", Math.abs(delta / 20f));
        HudLayout.lines(gui, corner, "emitter channel", 1, x, y, new Component[]{
                text("uplink", Component.translatable("emitter.unbound.orbit." + launch.body()).getString()),
                text(delta < 0 ? "countdown" : "elapsed", seconds),
        }, new int[]{strong, Ui.alpha(Ui.TEXT_DIM, alpha)});

        // Charge bar on a rail with quarter ticks.
        float charge = EmitterLaunch.charge(age);
        // The rail sits 27 px under the text origin and is 170 px wide, filled in proportion to
        // the charge.
        int bar = y + 27, barX = x, barWidth = 170;
        gui.fill(barX, bar, barX + barWidth, bar + 2, Ui.alpha(0xFF1A2038, alpha));
        gui.fill(barX, bar, barX + Math.round(barWidth * charge), bar + 2,
                charge >= 1 ? Ui.alpha(0xFFFFFFFF, alpha) : strong);
        // The quarter ticks fall at 42, 85 and 127 px, each 1 px wide and 4 px tall, straddling
        // the 2 px rail.
        for (int t = 1; t < 4; t++) gui.fill(barX + barWidth * t / 4, bar - 1, barX + barWidth * t / 4 + 1, bar + 3, Ui.alpha(Ui.SPACE, alpha));

        // Phase strip: each phase slides in from the right once its moment is reached.
        int line = 0;
        // A full charge shows 100 directly rather than through rounding.
        line = status(gui, width, line, charge >= 1 ? text("charge", 100)
                        : text("charge", Math.round(charge * 100)), age, 0, strong, alpha);
        // The focus, fire and seed rows appear at ages 100, 200 and 214. Each claims a row only
        // once shown.
        line = status(gui, width, line, text("focus"), age, 100, Ui.alpha(Ui.TEXT_DIM, alpha), alpha);
        line = status(gui, width, line, text("fire"), age, 200, Ui.alpha(0xFFFFFFFF, alpha), alpha);
        line = status(gui, width, line, text("seed"), age, 214, Ui.alpha(Ui.TEXT_DIM, alpha), alpha);
        // The condense row is kept free for the harbour lines below.
        float settle = EmitterLaunch.condense(age);
        // The condense or done row's return value is dropped, so line stays put, and the harbour
        // lines start at line + 1 to step past it.
        if (settle >= 1) status(gui, width, line, text("done"), age, 240,
                Ui.alpha(Ui.GOLD, alpha), alpha);
        else status(gui, width, line, text("condense", Math.round(settle * 100)), age,
                240, strong, alpha);
        // The harbour lines always pass 0 as their moment, so they appear as soon as EmitterClient
        // reports a harbour for this body and slot.
        EmitterClient.Harbour harbour = EmitterClient.harbour(launch.body(), launch.slot(), level.getGameTime());
        if (harbour != null) {
            line = status(gui, width, line + 1, text(harbour.done() ? "harbour_done" : "harbour", harbour.islands()),
                    age, 0, Ui.alpha(harbour.done() ? Ui.GOLD : 0xFFFFFFFF, alpha), alpha);
            if (harbour.spared() > 0) line = status(gui, width, line, text("harbour_spared", harbour.spared()),
                    age, 0, Ui.alpha(Ui.TEXT_DIM, alpha), alpha);
        }

        // Slot readout, bottom right.
        Component shape = text("slot", launch.slot() + 1, EmitterRules.slots(SpaceMap.byId(launch.body())));
        // The slot is shown 1-based, beside the body's slot count from EmitterRules.
        HudLayout.line(gui, HudLayout.Zone.BOTTOM_RIGHT, "emitter slot", 1, width - bracket, height - 20 - 12,
                shape, Ui.alpha(Ui.TEXT_FAINT, alpha));
    }

    /** One phase line, drawn once its moment is reached and slid in from the right. Returns the next row. */
    private static int status(GuiGraphicsExtractor gui, int width, int line, Component name,
                              float age, float at, int lit, float alpha) {
        // A phase slides in over 10 ticks. Five ticks past its moment, in is 0.5, which gives a 7
        // px inset and half alpha.
        float in = Mth.clamp((age - at) / 10f, 0, 1);
        if (in <= 0) return line; // not reached yet: absence is the information
        // Rows start 20 px from the top and stack 12 px apart.
        int y = 20 + line * 12;
        int inset = Math.round(14 * (1 - in)); // slides in from the right
        // Text is right-aligned 26 px from the screen edge using the cached width, and the inset
        // pushes it right while sliding.
        Ui.text(gui, name, width - 26 - width(name) + inset, y, Ui.alpha(lit, in), 1);
        return line + 1;
    }
}
