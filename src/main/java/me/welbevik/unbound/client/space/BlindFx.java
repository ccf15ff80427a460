/*
 * Keeps the client's picture of the blind spot anomaly and renders it both in the world and on
 * screen. receive copies each server payload into static fields and stamps cue events with the
 * current game tick. feed reads those fields every frame to paint stars, rays, embers, shock rings
 * and lights into a Stage frame, and hud reads them to draw the node row, meters and hint line.
 * spot() chooses what is shown: the spot the server reported, or a spot predicted from the
 * player's progress. feed is only registered with Stage.source on the first call to draw, so
 * nothing is painted in the world until the GUI pass has run once.
 */
package me.welbevik.unbound.client.space;

import java.util.Arrays;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.client.Quality;
import me.welbevik.unbound.client.gui.Ui;
import me.welbevik.unbound.client.moment.Stage;
import me.welbevik.unbound.network.BlindSpotPayload;
import me.welbevik.unbound.progress.Progress;
import me.welbevik.unbound.space.ShipCatalog;
import me.welbevik.unbound.space.ShipEntity;
import me.welbevik.unbound.space.anomaly.BlindSpots;
import me.welbevik.unbound.space.combat.ShipGuns;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.util.Util;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/** Client side of the blind spot anomaly.
 *
 *  {@link #receive} keeps the state the server sends, {@link #feed} paints the spot into the
 *  frame through {@link Stage#source}, and {@link #draw} puts the screen dim and the HUD on top. */
public final class BlindFx {
        /**
         * Colours are plain 0xRRGGBB: COLD for dormant parts, WARM and CORE for lit nodes and hot
         * centres, and BREATH for the inhale, exhale and spit cues.
         */
        static final int COLD = 0x6F82FF;
        static final int WARM = 0xFFD070, CORE = 0xFFF6DC;
        static final int BREATH = 0x4A32A0;
    /**
     * Translation key prefix; the HUD appends a hint name such as "find" or "cleared".
     */
    private static final String KEY = "anomaly.unbound.blind_spot.hud.";
    /**
     * Base seed for the ember emitters; each emitter adds its own offset (node number, 9, 21, 22,
     * 30 + node) so emitters do not share a pattern.
     */
    private static final int SEED = 0x9CB5;

    // the spot as this client last heard of it from the server
    private static int realm = -1;
    /**
     * Together with realm, identifies the reported spot; the starting value of -1 matches no spot,
     * so counted() is false until the first payload arrives.
     */
    private static long index = -1L;
    /**
     * Per-node state from the server: 2 is lit, 1 is drawn as a flickering node with its glow, and
     * any other value is unlit.
     */
    private static final int[] NODE = new int[5];
    /**
     * Per-node fill taken from the payload; it is drawn as a growing warm star and as the HUD
     * meter for the aimed node.
     */
    private static final float[] GLOW = new float[5];
    /**
     * Game tick at which each node became lit, or -1; feed uses it for the 30-tick ignition flare.
     */
    private static final long[] LIT_AT = {-1, -1, -1, -1, -1};
    /**
     * The maw's charge in [0..1], decoded from a 0..255 byte.
     */
    private static float maw;
    private static boolean exposed, cleared, eaten, shielded, shining;
    /**
     * Cue timestamps are game ticks, and -1 means no cue; feed and hud compare them with the
     * current tick to run effects that last a fixed number of ticks.
     */
    private static long clearedAt = -1L;
    private static long exhaleAt = -1L;
    /**
     * Node the exhale beam points at, capped at 4 when it is set.
     */
    private static int exhaleNode;
    private static long spitAt = -1L;
    private static long inhaleAt = -1L;
    private static boolean dazed;
    // client-only: when the player came close without a weapon, and whether they are inside now
    private static long unarmedAt = -1L;
    private static boolean inside;
    /**
     * Number of game ticks the "unarmed" hint stays up after entering.
     */
    private static final long UNARMED_SHOWN = 300L;

    /**
     * Whether feed has been registered with the stage.
     */
    private static boolean ready;
    /**
     * Screen dim strength, eased toward a target on every draw.
     */
    private static float shown;
    /**
     * Wall-clock milliseconds at the previous draw, used to work out the easing step.
     */
    private static long last;

    private BlindFx() {}

    /**
     * Merges one payload into the static state. Node states and glows are always overwritten,
     * while cue timestamps survive between payloads unless the realm or index changes. The cue
     * switch runs after the node loop, so a lit cue (1 or 3) replaces the dated-back tick with now
     * and the full flare plays.
     */
    public static void receive(BlindSpotPayload payload) {
        ClientLevel level = Minecraft.getInstance().level;
        // Without a level, timestamps are taken against tick 0.
        long now = level == null ? 0L : level.getGameTime();
        if (payload.realm() != realm || payload.index() != index) {
            realm = payload.realm();
            index = payload.index();
            Arrays.fill(LIT_AT, -1L);
            // a different spot: drop the cues remembered from the previous one
            clearedAt = -1L;
            exhaleAt = -1L;
            spitAt = -1L;
            inhaleAt = -1L;
        }
        for (int node = 0; node < 5; node++) {
            int before = NODE[node];
            int state = payload.state(node);
            // a node that arrives already lit is dated back, so it shows without the ignition flare
            if (state == 2 && before != 2 && LIT_AT[node] < 0L) {
                // 200 ticks back is far past the 30-tick flare: born = 200/30 clamps to 1, so the
                // node appears settled.
                LIT_AT[node] = now - 200L;
            }
            if (state != 2) {
                // Forgetting the tick on any non-lit state means a later relight gets a fresh
                // timestamp.
                LIT_AT[node] = -1L;
            }
            NODE[node] = state;
            GLOW[node] = payload.glow(node);
        }
        // For example, 255 gives 1.0 and 128 gives about 0.5.
        maw = payload.maw() / 255f;
        // Single-bit flags packed into states(): 0x400 exposed, 0x800 cleared, 0x1000 eaten,
        // 0x2000 shining, 0x4000 shielded, 0x8000 dazed.
        exposed = (payload.states() & 0x400) != 0;
        boolean nowCleared = (payload.states() & 0x800) != 0;
        eaten = (payload.states() & 0x1000) != 0;
        shielded = (payload.states() & 0x4000) != 0;
        shining = (payload.states() & 0x2000) != 0;
        dazed = (payload.states() & 0x8000) != 0;
        // A clearing ends any running inhale, so its effects and its HUD bar stop.
        if (nowCleared) inhaleAt = -1L;
        // Cue kinds: 2 exhale (cancels the inhale), 1 node lit with a spit flash, 5 spit alone, 3
        // node lit (cancels the inhale), 6 inhale start, 4 cleared; other values leave the
        // timestamps unchanged.
        switch (payload.cueKind()) {
            case 2 -> {
                exhaleAt = now;
                inhaleAt = -1L;
                exhaleNode = Math.min(payload.cueNode(), 4);
            }
            case 1 -> { LIT_AT[Math.min(payload.cueNode(), 4)] = now; spitAt = now; }
            case 5 -> spitAt = now;
            case 3 -> { LIT_AT[Math.min(payload.cueNode(), 4)] = now; inhaleAt = -1L; }
            case 6 -> inhaleAt = now;
            case 4 -> clearedAt = now;
            default -> { }
        }
        // cleared without a cue: date the clearing back so its effects count as already over
        if (nowCleared && !cleared && clearedAt < 0L) clearedAt = now - 400L;
        // Stored only after the check above, because that check needs the previous value to spot
        // the transition to cleared.
        cleared = nowCleared;
    }

    /**
     * True only for the spot the last payload named, matched by realm ordinal and index.
     */
    private static boolean counted(BlindSpots.Spot spot) {
        return spot.realm().ordinal() == realm && spot.index() == index;
    }

    /** The spot this client sees right now: the one the server reported (until a while after it
     *  was cleared), else the predicted one while the player has beaten the Starless but not yet
     *  passed this spot; null otherwise. */
    static BlindSpots.@Nullable Spot spot(@Nullable ClientLevel level) {
        if (level == null) return null;
        BlindSpots.Spot spot = BlindSpots.current(level);
        if (spot == null) return null;
        if (counted(spot)) {
            // For example, if the spot was cleared at tick 1000, it is still returned through tick
            // 1140 and is null from 1141.
            return cleared && level.getGameTime() - clearedAt > 140L ? null : spot;
        }
        // Predicted branch: a spot the server has not reported, shown from the player's progress
        // alone.
        if (ModCommon.client() == null) return null;
        Progress progress = ModCommon.client().progress();
        return progress.has("boss/starless") && !progress.has(spot.passKey()) ? spot : null;
    }

    /** The current spot of that realm, for a map marker. */
    private static BlindSpots.@Nullable Spot standing(BlindSpots.Realm realm) {
        ClientLevel level = Minecraft.getInstance().level;
        // Null without a level or client state, which also lets the callers below use
        // ModCommon.client() without a further check.
        return level == null || ModCommon.client() == null
                ? null : BlindSpots.current(realm, BlindSpots.time(level));
    }

    /** Whether the marker shows: the Starless is beaten and this spot is not yet passed. */
    public static boolean signShown(BlindSpots.Realm realm) {
        BlindSpots.Spot spot = standing(realm);
        if (spot == null) return false;
        Progress progress = ModCommon.client().progress();
        return progress.has("boss/starless") && !progress.has(spot.passKey());
    }

    /** Whether the current spot of that realm is already tracked. */
    public static boolean signFound(BlindSpots.Realm realm) {
        BlindSpots.Spot spot = standing(realm);
        return spot != null && ModCommon.client().progress().has(spot.trackedKey());
    }

    /** The current spot's index in that realm; 0 when there is none. */
    public static long signIndex(BlindSpots.Realm realm) {
        BlindSpots.Spot spot = standing(realm);
        return spot == null ? 0L : spot.index();
    }

    static int state(BlindSpots.Spot spot, int node) {
        // Any spot other than the reported one reads as all nodes unlit.
        return counted(spot) ? NODE[node] : 0;
    }

    /** How present the spot is right now: rises over its start, falls after clearing ([0..1]). */
    static float hold(BlindSpots.Spot spot, ClientLevel level, float partial) {
        // Fades in over 1200 ticks from the spot's start; for example, 600 ticks after the start
        // hold is 0.5.
        float hold = (float) Mth.clamp(
                ((double) (BlindSpots.time(level) + partial) - spot.start()) / 1200.0, 0.0, 1.0);
        if (!(counted(spot) && cleared && clearedAt >= 0L)) return hold;
        // After clearing, hold is scaled down over 100 ticks: 50 ticks after clearing, a hold of 1
        // becomes 0.5.
        float dying = Mth.clamp(1.0F - (level.getGameTime() - clearedAt + partial)
                / 100.0F, 0f, 1f);
        return hold * dying;
    }

    private static int lit(BlindSpots.Spot spot) {
        // Number of nodes in state 2; it is 0 for any spot other than the reported one.
        int count = 0;
        for (int node = 0; node < 5; node++) {
            if (state(spot, node) == 2) count++;
        }
        return count;
    }

    private static Vec3 lamp(LocalPlayer player, float partial) {
        // In a ship the beam comes from the middle of the craft's height rather than from the
        // player's eyes.
        if (player.getVehicle() instanceof ShipEntity craft) {
            return craft.getPosition(partial).add(0.0, craft.getBbHeight() * 0.5, 0.0);
        }
        return player.getEyePosition(partial);
    }

    /** What the player is looking at: the centre (5) while the maw is open, otherwise an unlit
     *  node; -1 when nothing is in range and inside the cone. */
    private static int aimed(BlindSpots.Spot spot, LocalPlayer player, float partial) {
        Vec3 eye = lamp(player, partial);
        Vec3 look = player.getViewVector(partial);
        // The reach is 28 blocks from a ship and 18 on foot.
        double range = player.getVehicle() instanceof ShipEntity ? 28.0 : 18.0;
        // While the maw is exposed only the centre (5) can be aimed at; otherwise only the unlit
        // nodes 0..4 are tried.
        boolean eyeOpen = counted(spot) && exposed;
        int best = -1;
        // Cosine threshold: a target must lie within about 16° of the view direction.
        double bestDot = 0.96;
        for (int node = eyeOpen ? 5 : 0; node <= (eyeOpen ? 5 : 4); node++) {
            if (node < 5 && state(spot, node) == 2) continue;
            Vec3 to = (node == 5 ? spot.centre() : spot.node(node)).subtract(eye);
            double distSqr = to.lengthSqr();
            if (distSqr > range * range) continue;
            // Within 3 blocks (9 squared), a target counts as dead ahead whatever the view
            // direction.
            double dot = distSqr < 9.0 ? 1.0 : to.dot(look) / Math.sqrt(distSqr);
            // Because the test uses >=, a later target whose cosine equals the best so far takes
            // over.
            if (dot >= bestDot) {
                bestDot = dot;
                best = node;
            }
        }
        return best;
    }

    private static float sized(Stage.Frame frame, Vec3 at, float min, float perBlock) {
        // The size grows with camera distance so far objects stay visible: min 3.2 and 0.03 per
        // block give 6.0 at 200 blocks.
        return Math.max(min, (float) frame.camera.distanceTo(at) * perBlock);
    }

    /** The painter for the stage. */
    private static void feed(Stage.Frame frame) {
        BlindSpots.Spot spot = spot(frame.level);
        // Nothing is drawn for no spot, or when the camera is farther from the centre than the
        // quality-scaled 640 blocks.
        if (spot == null) return;
        Vec3 centre = spot.centre();
        double dist = frame.camera.distanceTo(centre);
        if (dist > Quality.far(640.0)) return;

        // Wrapping the time keeps the float small enough for smooth sine animation.
        float time = (float) (frame.time % 100000.0);
        long now = frame.level.getGameTime();
        float hold = hold(spot, frame.level, frame.partial);
        boolean counted = counted(spot);
        int lit = lit(spot);
        boolean openMaw = counted && exposed && !cleared;

        // the core
        float pulse = 0.5F + 0.5F * Mth.sin(time * 0.11F);
        // The core disappears once the reported spot is cleared; a predicted spot always has zero
        // charge.
        if (hold > 0.02F && !(counted && cleared)) {
            float charge = counted ? maw : 0f;
            frame.star(new Stage.Star(centre,
                    openMaw ? MomentPale.mix(COLD, CORE, 0.35F + 0.6F * charge) : COLD,
                    sized(frame, centre, (openMaw ? 5.0F : 3.2F) + pulse * 1.4F + charge * 5.0F,
                            openMaw ? 0.05F : 0.03F),
                    hold * (openMaw ? 0.95F : 0.55F + 0.25F * pulse)));
            if (dist < 220.0) {
                frame.embers(new Stage.Embers(centre, "mote", COLD, 0x34275C,
                        Quality.particles(openMaw ? 54 : 36), 10.0F, 10.0F, -0.015F, 0.32F, 0.7F * hold, SEED));
            }
        }

        Minecraft mc = Minecraft.getInstance();
        for (int node = 0; node < 5; node++) {
            Vec3 point = spot.node(node);
            int state = state(spot, node);
            float breathe = 0.5F + 0.5F * Mth.sin(time * 0.37F + node * 2.1F);
            if (state == 2) {
                // a freshly lit node flares large and settles over 30 ticks
                float born = LIT_AT[node] < 0L ? 1.0F
                        : Mth.clamp((now - LIT_AT[node] + frame.partial) / 30.0F, 0.0F, 1.0F);
                float lit_ = 1.0F - born;
                frame.star(new Stage.Star(point, WARM,
                        sized(frame, point, 7.0F + 1.2F * breathe, 0.07F) + lit_ * 16.0F, 1.0F));
                frame.star(new Stage.Star(point, CORE, sized(frame, point, 2.6F, 0.026F) + lit_ * 6.0F, 1.0F));
                if (dist < 260.0) {
                    frame.embers(new Stage.Embers(point, "mote", WARM, CORE,
                            Quality.particles(18), 3.4F + lit_ * 5.0F, 3.4F, 0.03F, 0.22F, 0.9F, SEED + node));
                }
                // link to the next node when it is lit too
                int nextNode = (node + 1) % 5;
                if (state(spot, nextNode) == 2 && Quality.glow()) {
                    frame.ray(new Stage.Ray(point, spot.node(nextNode), WARM, 0.22F, 0.22F, 0.34F * born));
                }
                if (openMaw || counted && cleared) {
                    // After clearing the rays fade out over 80 ticks; while the maw is open they
                    // pulse and brighten with its charge.
                    float glow = counted && cleared
                            ? Mth.clamp(1.0F - (now - clearedAt + frame.partial) / 80.0F, 0f, 1f)
                            : 0.55F + 0.25F * pulse + 0.2F * maw;
                    // rays from the node into the centre
                    frame.ray(new Stage.Ray(point, centre, WARM, 0.7F, 1.1F + 1.6F * (counted ? maw : 0f), glow * 0.7F));
                    frame.ray(new Stage.Ray(point, centre, CORE, 0.16F, 0.3F + 0.5F * (counted ? maw : 0f), glow));
                }
            } else if (state == 1) {
                // A state-1 node flickers orange, with a warm star that grows with its glow.
                frame.star(new Stage.Star(point, 0xFF8A4A,
                        sized(frame, point, 2.2F + 1.6F * breathe, 0.03F), 0.55F + 0.35F * breathe));
                frame.star(new Stage.Star(point, WARM, 1.0F + 6.0F * GLOW[node], GLOW[node]));
            } else {
                // Only the reported spot has a meaningful glow; a predicted spot shows none.
                float fill = counted ? GLOW[node] : 0f;
                frame.star(new Stage.Star(point, COLD,
                        sized(frame, point, 1.8F + 0.5F * breathe, 0.022F), hold * (0.5F + 0.2F * breathe)));
                if (frame.camera.distanceToSqr(point) < 140.0 * 140.0) {
                    // three small motes circling an unlit node, only up close
                    for (int ssat = 0; ssat < 3; ssat++) {
                        float angle = time * 0.06F + ssat * Mth.TWO_PI / 3 + node;
                        Vec3 mote = point.add(Mth.cos(angle) * 2.2, Mth.sin(angle * 1.7F) * 0.7,
                                Mth.sin(angle) * 2.2);
                        frame.star(new Stage.Star(mote, WARM, sized(frame, mote, 0.5F, 0.006F), hold * 0.75F));
                    }
                }
                if (fill > 0.01F) {
                    frame.star(new Stage.Star(point, WARM, 1.2F + 6.5F * fill, 0.25F + 0.75F * fill));
                }
            }
        }

        // the inhale: embers and shock ring contract toward the centre
        if (counted && !cleared && inhaleAt >= 0L && now - inhaleAt < 120L) {
            // The pull reaches 1 after 100 ticks, while the effect runs for 120.
            float pull = Mth.clamp((now - inhaleAt + frame.partial) / 100.0F, 0f, 1f);
            float gasp = 0.5F + 0.5F * Mth.sin(time * 1.9F);
            frame.star(new Stage.Star(centre, BREATH,
                    sized(frame, centre, 6.0F + 12.0F * pull + 2.0F * gasp, 0.06F + 0.05F * pull),
                    0.55F + 0.45F * pull));
            frame.star(new Stage.Star(centre, COLD, sized(frame, centre, 2.4F + 3.0F * pull, 0.03F), 0.8F));
            // The ring closes in from 116 blocks at pull 0 to 6 blocks at pull 1.
            float spread = 110.0F * (1.0F - pull) + 6.0F;
            // Math.max keeps at least 24 embers at any quality setting.
            frame.embers(new Stage.Embers(centre, "mote", BREATH, COLD,
                    Math.max(24, Quality.particles(110)), spread, 26.0F, -0.02F, 0.5F, 0.5F + 0.4F * pull, SEED + 21));
            frame.shock(new Stage.Shock(centre, spread, 0.25F + 0.35F * pull, BREATH));
            // lit nodes swell while it lasts
            for (int node = 0; node < 5; node++) {
                if (state(spot, node) != 2) continue;
                Vec3 point = spot.node(node);
                float pulse2 = 0.6F + 0.4F * Mth.sin(time * 0.9F + node);
                frame.star(new Stage.Star(point, WARM, sized(frame, point, 11.0F + 5.0F * pulse2, 0.1F), 0.85F));
                frame.embers(new Stage.Embers(point, "mote", WARM, CORE,
                        Math.max(12, Quality.particles(40)), 18.0F, 5.0F, 0.02F, 0.3F, 0.75F + 0.25F * pulse2, SEED + 30 + node));
            }
        }

        // the exhale: a beam from the centre to the named node, with a flash and an expanding ring
        if (counted && exhaleAt >= 0L && now - exhaleAt < 30L) {
            // The exhale lasts 30 ticks, and age runs from 0 to 1 over that time.
            float age = (now - exhaleAt + frame.partial) / 30.0F;
            float fade = 1.0F - age;
            frame.ray(new Stage.Ray(centre, spot.node(exhaleNode), BREATH,
                    2.6F, 0.8F, 0.85F * fade));
            frame.star(new Stage.Star(centre, BREATH, 9.0F * fade + 3.0F, fade));
            // The square root makes the ring expand fastest at first: at age 0.25 it has already
            // reached 55 blocks.
            float spread = 110.0F * Mth.sqrt(age);
            frame.shock(new Stage.Shock(centre, spread, 0.9F * fade, BREATH));
            frame.embers(new Stage.Embers(centre, "mote", BREATH, 0x14102A,
                    Math.max(30, Quality.particles(140)), spread, 30.0F, 0.0F, 0.7F, fade, SEED + 22));
        }
        // the spit: a short flash at the centre
        if (counted && spitAt >= 0L && now - spitAt < 14L) {
            // The spit flash lasts 14 ticks.
            float age = (now - spitAt + frame.partial) / 14.0F;
            float fade = 1.0F - age;
            frame.star(new Stage.Star(centre, BREATH, 8.0F * fade + 3.0F, fade));
        }

        // ── the player's beam ──
        LocalPlayer player = mc.player;
        // The beam is drawn only while the server reports the player shining, and only within 190
        // blocks of the centre.
        if (player != null && counted && shining && !cleared && dist < 190.0) {
            int node = aimed(spot, player, frame.partial);
            if (node >= 0) {
                Vec3 point = node == 5 ? centre : spot.node(node);
                Vec3 lampPos = lamp(player, frame.partial);
                // The muzzle is moved toward the target by 0.6 of the ship's width (0.8 on foot),
                // so the beam starts outside the craft.
                Vec3 muzzle = lampPos.add(point.subtract(lampPos).normalize()
                        .scale(player.getVehicle() instanceof ShipEntity craft ? craft.getBbWidth() * 0.6 : 0.8));
                // warm normally, cold and faint while the light is eaten
                frame.ray(new Stage.Ray(muzzle, point, eaten ? COLD : WARM,
                        0.35F, 1.5F, eaten ? 0.22F : 0.6F));
                if (!eaten && Quality.glow()) {
                    frame.ray(new Stage.Ray(muzzle, point, CORE, 0.1F, 0.4F, 0.7F));
                }
            }
        }

        // ── the clearing burst ──
        if (counted && cleared && clearedAt >= 0L && now - clearedAt < 100L) {
            float age = (now - clearedAt + frame.partial) / 100.0F;
            // The fade is squared so it drops quickly: at age 0.5 it is already 0.25, while the
            // star and ring keep widening.
            float fade = (1.0F - age) * (1.0F - age);
            frame.star(new Stage.Star(centre, CORE, 14.0F + 70.0F * age, fade));
            frame.star(new Stage.Star(centre, WARM, 30.0F + 120.0F * age, fade * 0.8F));
            frame.shock(new Stage.Shock(centre, 6.0F + 150.0F * age, fade, WARM));
            frame.embers(new Stage.Embers(centre, "mote", WARM, CORE,
                    Quality.particles(90), 12.0F + 70.0F * age, 30.0F, 0.05F, 0.3F, fade, SEED + 9));
        }

        // lit nodes also cast light
        if (lit > 0 && dist < 210.0 && Quality.glow() && !(counted && cleared)) {
            for (int node = 0; node < 5; node++) {
                if (state(spot, node) == 2) {
                    // One light with radius 16 per lit node, only within 210 blocks and when glow
                    // quality is on.
                    frame.light(new Stage.Light(spot.node(node), 16.0F, WARM, 0.5F));
                }
            }
        }
    }

    private static final class MomentPale {
        /**
         * Interpolates each 8-bit channel of two 0xRRGGBB colours, with the amount clamped to
         * [0..1]. For example, 0x000000 and 0xFFFFFF at 0.5 give round(127.5) = 128 per channel,
         * which is 0x808080.
         */
        static int mix(int from, int to, float amount) {
            float t = Mth.clamp(amount, 0f, 1f);
            int red = Math.round(Mth.lerp(t, (from >> 16) & 0xff, (to >> 16) & 0xff));
            int green = Math.round(Mth.lerp(t, (from >> 8) & 0xff, (to >> 8) & 0xff));
            int blue = Math.round(Mth.lerp(t, from & 0xff, to & 0xff));
            return red << 16 | green << 8 | blue;
        }
    }


    /** The GUI pass: the screen dim near the spot, the node row, the meters and the hint line.
     *  Returns whether it drew anything. */
    public static boolean draw(GuiGraphicsExtractor g) {
        if (!ready) {
            // feed is registered lazily and only once, on the first GUI pass.
            ready = true;
            Stage.source(BlindFx::feed);
        }

        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        BlindSpots.Spot spot = player == null ? null : spot(mc.level);
        long now = Util.getMillis();
        // The step is capped at 0.1 s so a long pause cannot snap the dim; on the first call last
        // is 0, so the step is 0.1.
        float delta = Math.min(0.1F, (now - last) / 1000.0F);
        last = now;

        if (spot == null) {
            // With no spot, the dim resets instantly instead of easing out, and the entry state is
            // forgotten.
            shown = 0f;
            inside = false;
            return false;
        }
        float partial = mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        Vec3 eye = player.getEyePosition(partial);
        double toCentre = eye.distanceTo(spot.centre());
        // on entering, remember whether the player came in without a weapon
        if (counted(spot) && !cleared && toCentre <= 210.0) {
            // Hysteresis: the player counts as inside below 180 blocks and stops only past 210 or
            // once the spot is cleared, so unarmedAt is set once per entry.
            if (!inside && toCentre < 180.0) {
                inside = true;
                unarmedAt = armed(player) ? -1L : mc.level.getGameTime();
            }
        } else {
            inside = false;
        }

        float hold = hold(spot, mc.level, partial);
        int lit = lit(spot);
        // the dim grows from 210 blocks inward and weakens with every lit node
        float near = (float) Mth.clamp((210.0 - toCentre) / 115.50000000000001, 0.0, 1.0);
        // Each lit node removes 15%: with 2 lit and full hold, the target is 0.7 × near.
        float target = near * (1.0F - 0.15F * lit) * hold;
        for (int node = 0; node < 5; node++) {
            if (state(spot, node) != 2) continue;
            // Standing near a lit node lightens the dim further, down to a factor of 0.3 within
            // about 10 blocks of it.
            target *= (float) Mth.clamp(eye.distanceTo(spot.node(node)) / 34.0, 0.3, 1.0);
        }
        // While the player is dazed, the screen goes at least 92% dark.
        if (dazed && counted(spot) && !cleared) target = Math.max(target, 0.92F);
        // For example, at a 0.1 s step the dim moves 15% of the way per frame normally and 60%
        // while dazed.
        shown = Mth.lerp(Math.min(1.0F, delta * (dazed ? 6.0F : 1.5F)), shown, target);

        int width = mc.getWindow().getGuiScaledWidth();
        int height = mc.getWindow().getGuiScaledHeight();
        boolean did = false;

        if (shown >= 0.01F) {
            did = true;
            // the dim: a dark tint over the screen plus layered edge vignettes
            int dim = 0xFF030208;
            g.fill(0, 0, width, height, Ui.alpha(dim, 0.40F * shown));
            int rings = Quality.layers(3);
            int longest = Math.min(width, height);
            for (int ring = 0; ring < rings; ring++) {
                // With a single ring, depth is set to 1 to avoid dividing by zero.
                float depth = rings == 1 ? 1f : ring / (rings - 1f);
                Ui.edgeVignette(g, width, height, Math.round(longest * (0.5F - 0.22F * depth)),
                        dim, 0.70F * shown * (0.75F + 0.5F * depth) / rings);
            }
        }

        // With the HUD hidden, the dim is still drawn but no text or meters.
        if (mc.gui.hud.isHidden()) return did;
        if (toCentre < 180.0 && counted(spot) && !cleared) {
            did = true;
            hud(g, spot, player, partial, width, height, lit);
        } else if (counted(spot) && cleared && clearedAt >= 0L && mc.level.getGameTime() - clearedAt < 120L) {
            did = true;
            // The "cleared" text stays fully opaque while dying is above 1/3 (the first 80 ticks),
            // then fades out.
            float dying = Mth.clamp(1.0F - (mc.level.getGameTime() - clearedAt + partial) / 120.0F, 0f, 1f);
            Ui.textCentered(g, Component.translatable(KEY + "cleared"),
                    width / 2, height / 2 + 26, Ui.alpha(0xFFFFF6DC, Math.min(1.0F, dying * 3.0F)), 2);
        }
        return did;
    }

    private static boolean armed(LocalPlayer player) {
        // On foot this is always false; in a ship it is true if any non-empty module id maps to a
        // weapon.
        if (!(player.getVehicle() instanceof ShipEntity craft)) return false;
        for (String id : craft.kit().moduleIds()) {
            if (!id.isEmpty() && ShipGuns.weapon(ShipCatalog.module(id))) return true;
        }
        return false;
    }

    private static void hud(GuiGraphicsExtractor g, BlindSpots.Spot spot, LocalPlayer player,
                            float partial, int width, int height, int lit) {
        int cx = width / 2;
        int y = height / 2 + 22;

        // the five nodes in a row; the aimed one gets an underline
        int pitch = 11;
        // pitch * 5 / 2 is 27 in integer maths, which centres five 11-pixel slots on cx.
        int start = cx - pitch * 5 / 2;
        int aimed = aimed(spot, player, partial);
        float time = Util.getMillis() / 1000.0F;
        for (int node = 0; node < 5; node++) {
            int px = start + node * pitch + 2;
            int state = NODE[node];
            int color = state == 2 ? 0xFFFFD070
                    : state == 1 ? Ui.alpha(0xFFFF8A4A, 0.6F + 0.4F * Mth.sin(time * 7.0F))
                    : 0xFF2A2440;
            // a small diamond over a slightly larger dark one
            for (int row = -3; row <= 3; row++) {
                // Row widths form a diamond: half is 3 at the middle row and 0 at the tips.
                int half = 3 - Math.abs(row);
                g.fill(px + 3 - half - 1, y + 3 + row, px + 3 + half + 2, y + 3 + row + 1, 0xC0050310);
            }
            for (int row = -2; row <= 2; row++) {
                int half = 2 - Math.abs(row);
                g.fill(px + 3 - half, y + 3 + row, px + 3 + half + 1, y + 3 + row + 1, color);
            }
            // Only nodes 0..4 can be underlined; aiming at the centre (5) marks none.
            if (node == aimed) g.fill(px, y + 9, px + 7, y + 10, 0xFFFFF6DC);
        }

        y += 13;
        ClientLevel level = Minecraft.getInstance().level;
        boolean breathing = inhaleAt >= 0L && level != null
                && level.getGameTime() - inhaleAt < 120L;
        // The second test rejects a timestamp that lies ahead of the current tick.
        boolean unattended = unarmedAt >= 0L && level != null
                && level.getGameTime() - unarmedAt < UNARMED_SHOWN && level.getGameTime() >= unarmedAt;
        // the hint line, most urgent first
        String key = dazed ? "dazed"
                : breathing ? "inhale"
                : unattended ? "unarmed"
                : exposed ? "maw"
                : aimed >= 0 && eaten ? shielded ? "shield" : "eaten"
                : aimed >= 0 ? "shine" : lit == 0 ? "find" : "next";

        // the meter: the maw's charge for the centre, the aimed node's glow otherwise
        float fillRatio = aimed == 5 ? maw
                : aimed >= 0 ? GLOW[aimed]
                : exposed ? maw : 0f;
        if (aimed >= 0 || exposed) {
            int barW = 56;
            g.fill(cx - barW / 2 - 1, y - 1, cx + barW / 2 + 1, y + 3, 0xC0050310);
            g.fill(cx - barW / 2, y, cx - barW / 2 + Math.round(barW * Mth.clamp(fillRatio, 0f, 1f)), y + 2,
                    eaten && shining ? 0xFF6F82FF : 0xFFFFD070);
            y += 6;
        }
        // the second bar: time left in the inhale
        if (breathing && !dazed) {
            int barW = 56;
            float age = Mth.clamp((level.getGameTime() - inhaleAt + partial) / 100.0F, 0f, 1f);
            g.fill(cx - barW / 2 - 1, y - 1, cx + barW / 2 + 1, y + 3, 0xC0050310);
            g.fill(cx - barW / 2, y, cx - barW / 2 + Math.round(barW * (1.0F - age)), y + 2, 0xFF4A32A0);
            y += 6;
        }
        // The text colour follows the same priority as the hint key.
        int keyColor = dazed ? 0xFFC0A0FF
                : breathing ? Ui.alpha(0xFFFFD070, 0.75F + 0.25F * Mth.sin(time * 9.0F))
                : unattended ? Ui.alpha(0xFFFFB060, 0.8F + 0.2F * Mth.sin(time * 5.0F))
                : eaten && aimed >= 0 ? 0xFF9AA8FF : Ui.alpha(0xFFE8E0D0, 0.9F);
        Ui.textCentered(g, Component.translatable(KEY + key), cx, y, keyColor, 1);
    }
}
