/*
 * Tracks the player's own convoy drone on the client and turns its state into a HUD objective
 * line, a marker colour, on-screen brackets or an edge arrow, and one-off radio posts with sound
 * chords. line() drives the tracking: it finds the drone through mine(), falls back to the last
 * point pushed by receive() while the drone isn't loaded, and otherwise calls watch(). watch()
 * compares the drone against the last-* fields so each event fires once per change. tone() and
 * draw() only read the droneId cached by mine(), so they see a loaded drone only after line() has
 * found it.
 */
package me.welbevik.unbound.client.space;

import java.util.List;

import me.welbevik.unbound.client.gui.Texts;
import me.welbevik.unbound.client.gui.Ui;
import me.welbevik.unbound.client.observe.SkyView;
import me.welbevik.unbound.client.space.combat.GunFx;
import me.welbevik.unbound.client.space.comet.CometClient;
import me.welbevik.unbound.network.ConvoyPointPayload;
import me.welbevik.unbound.registry.ModSounds;
import me.welbevik.unbound.space.ShipEntity;
import me.welbevik.unbound.space.station.order.ConvoyDrone;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;
import org.jspecify.annotations.Nullable;

/**
 * Client side of the convoy order: objective line, HUD marker and radio cues.
 * All state is local to this client.
 */
public final class ConvoyClient {

    private ConvoyClient() {
    }

    /**
     * Period of the alarm pulse in ticks: draw() maps game time modulo 14, plus the partial tick,
     * onto a full sine cycle.
     */
    private static final long PULSE = 14L;
    private static final String KEY = "station.unbound.convoy.";
    private static final int TEAL = 0xFF5CE8D8;

    /**
     * Entity id cached by mine(), or -1 when no drone is known; tone() and draw() read it without
     * scanning.
     */
    private static int droneId = -1;
    /**
     * Game time of the last full entity scan; starting at -1000 makes the first call to mine()
     * scan at once.
     */
    private static long scanned = -1_000L;
    /**
     * A value of -1 means no drone is being watched, and watch() treats the next drone it sees as
     * a first sighting.
     */
    private static int lastStage = -1;
    private static int lastRepelled;
    private static boolean warned;
    private static boolean lastWave;
    /**
     * Starts at full hull, so the loss branch in watch() cannot fire before a real hull value has
     * been seen.
     */
    private static float lastHull = 1f;
    private static @Nullable Vec3 lastSeen;

    /**
     * The inputs that produced lineText; the component is rebuilt only when this list changes,
     * including a change of selected language.
     */
    private static @Nullable Object lineKey;
    private static @Nullable Component lineText;

    /** Last position pushed by the server while the drone isn't loaded client-side. */
    private static @Nullable Vec3 farAt;
    /**
     * Stage and hull fraction (0 to 1) from the last payload, plus the game time it arrived; they
     * are used only while far() returns a point.
     */
    private static int farStage;
    private static float farHull;
    private static long farSeen = -1_000L;

    public static void receive(ConvoyPointPayload payload) {
        // The hull arrives as a percentage, so 73 becomes 0.73; with no level loaded the receipt
        // time is recorded as 0.
        farAt = new Vec3(payload.x(), payload.y(), payload.z());
        farStage = payload.stage();
        farHull = payload.hull() / 100f;
        var level = Minecraft.getInstance().level;
        farSeen = level == null ? 0L : level.getGameTime();
    }

    public static @Nullable Vec3 far() {
        var level = Minecraft.getInstance().level;
        if (farAt == null || level == null) {
            return null;
        }
        // The point expires after 45 ticks. For example, a payload received at tick 1000 is
        // returned up to tick 1044 and dropped at 1045; a negative age, from game time moving
        // backwards, also discards it.
        long age = level.getGameTime() - farSeen;
        return age < 0 || age >= 45 ? null : farAt;
    }

    public static int farStage() {
        return farStage;
    }

    /** The player's own drone in the level (cached; null = not spawned client-side). */
    private static @Nullable ConvoyDrone mine(ClientLevel level, LocalPlayer me) {
        // Fast path: the cached id must still resolve to a live drone whose owner id matches this
        // player's entity id.
        long now = level.getGameTime();
        var known = droneId >= 0 ? level.getEntity(droneId) : null;
        if (known instanceof ConvoyDrone drone && drone.isAlive() && drone.ownerId() == me.getId()) {
            return drone;
        }
        // A full rescan runs at most once every 10 ticks, or at once if game time went backwards;
        // between scans a newly loaded drone is not found and null is returned.
        if (now < scanned || now - scanned >= 10) {
            scanned = now;
            // Cleared before scanning, so a scan that finds nothing leaves the cache empty.
            droneId = -1;
            for (Entity entity : level.entitiesForRendering()) {
                if (entity instanceof ConvoyDrone drone && drone.isAlive() && drone.ownerId() == me.getId()) {
                    droneId = drone.getId();
                    return drone;
                }
            }
        }
        return null;
    }

    /** Objective line for the HUD, or null when there is no convoy to show. */
    public static @Nullable Component line(ShipEntity ship) {
        var mc = Minecraft.getInstance();
        if (ship.level() instanceof ClientLevel level && mc.player != null) {
            var drone = mine(level, mc.player);
            // A fresh far point is used only when no local drone exists. It returns the
            // hull-and-distance line early, without calling watch(), so the last-* state is kept
            // until the point goes stale.
            var far = drone == null ? far() : null;
            if (far != null) {
                return Component.translatable(KEY + "mark",
                        Math.round(farHull * 100), Texts.decimal(far.distanceTo(mc.player.position()), 0));
            }
            // Called before the null check so watch() can notice that the drone has disappeared.
            watch(level, drone);
            if (drone == null) {
                return null;
            }
            int stage = drone.stage();
            int hull = Math.round(drone.hullShare() * 100);
            var key = List.of(stage, hull, drone.left(), drone.wavesRepelled(), drone.waveOn(),
                    drone.awaySeconds(), mc.getLanguageManager().getSelected());
            if (!key.equals(lineKey)) {
                lineKey = key;
                String total = String.valueOf(drone.wavesTotal());
                // Stage 0 waits, 2 fights (the wave shown is repelled + 1), 3 holds, and 4 jumps;
                // any other stage, including 1, uses the running line.
                lineText = switch (stage) {
                    case 0 -> Component.translatable(KEY + "hud.wait", 160);
                    case 2 -> Component.translatable(KEY + "hud.fight",
                            drone.wavesRepelled() + 1, total, hull);
                    // The first argument switches between 400 and 160 depending on whether a wave
                    // is active.
                    case 3 -> Component.translatable(KEY + "hud.hold",
                            drone.waveOn() ? 400 : 160, drone.awaySeconds());
                    case 4 -> Component.translatable(KEY + "hud.jump");
                    default -> Component.translatable(KEY + "hud.run", hull,
                            Texts.decimal(drone.left(), 0), drone.wavesRepelled(), total);
                };
            }
            return lineText;
        }
        return null;
    }

    /** Marker tone for the convoy's current stage. */
    public static int tone() {
        var mc = Minecraft.getInstance();
        // This lookup has no ownership check and no scan; it relies on the id that mine() cached.
        var drone = mc.level != null && droneId >= 0 ? mc.level.getEntity(droneId) : null;
        if (drone instanceof ConvoyDrone live) {
            return switch (live.stage()) {
                case 0 -> 0xFFFFE060;
                case 2, 3 -> Ui.RED;
                case 4 -> Ui.GOLD;
                // For example, a running convoy at 0.40 hull is shown amber, and one at 0.50 is
                // cyan.
                default -> live.hullShare() < 0.45f ? 0xFFFFB050 : Ui.CYAN;
            };
        }
        // Not spawned client-side yet, but the server still reports the convoy.
        return far() != null ? Ui.RED : Ui.CYAN;
    }

    // ---- watching the drone: the moments worth a radio line --------------

    private static void watch(ClientLevel level, @Nullable ConvoyDrone drone) {
        if (drone == null) {
            // Counted as destroyed only if a drone was being watched, had not reached stage 4, and
            // was last seen at or below 2% hull; otherwise its disappearance is silent. At 100
            // blocks the flashes are 7.0 and 16.0 wide, and close up the minimums of 4 and 9
            // apply.
            if (lastStage >= 0 && lastSeen != null
                    && lastStage != 4 && lastHull <= 0.02f) {
                // Destroyed rather than jumped: a white and an orange burst, sized by distance.
                var player = Minecraft.getInstance().player;
                float span = player == null ? 0f : (float) lastSeen.distanceTo(player.getEyePosition());
                GunFx.flash(lastSeen, 0x00FFFFFF, Math.max(4.0f, span * 0.07f),
                        level.getGameTime(), 8.0);
                GunFx.flash(lastSeen, 0x00FF8A3C, Math.max(9.0f, span * 0.16f),
                        level.getGameTime(), 18.0);
            }
            if (lastStage >= 0 && lastStage != 4 && lastHull <= 0.02f) {
                CometClient.post(Component.translatable(KEY + "lost"),
                        Component.translatable(KEY + "lost.line"), 0xFFFF7A6A, 4200L);
                // Loss alarm: voice, a low bass, then a shield crack.
                chord(new SoundEvent[]{
                                ModSounds.of("act.convoy.lost"),
                                ModSounds.layer(SoundEvents.NOTE_BLOCK_BASS),
                                ModSounds.layer(SoundEvents.SHIELD_BREAK)},
                        new float[]{0.7f, 0.5f, 0.7f}, new int[]{0, 5, 10}, 0.9f);
            }
            // Resetting here makes the next drone a first sighting and forces line() to rebuild
            // its text.
            lastStage = -1;
            lastSeen = null;
            lineKey = null;
            return;
        }
        int stage = drone.stage();
        float hull = drone.hullShare();
        lastSeen = drone.position();
        // On first sighting the comparison fields are seeded from the drone, so waves already
        // repelled or a hull already under half do not trigger posts.
        if (lastStage < 0) {
            lastRepelled = drone.wavesRepelled();
            warned = hull < 0.5f;
            lastWave = drone.waveOn();
        }
        // A wave just started: alarm chord.
        if (drone.waveOn() && !lastWave) {
            chord(new SoundEvent[]{
                            ModSounds.of("act.convoy.raid"),
                            ModSounds.layer(SoundEvents.NOTE_BLOCK_BASS),
                            ModSounds.layer(SoundEvents.NOTE_BLOCK_BASS)},
                    new float[]{0.8f, 0.6f, 0.6f}, new int[]{0, 0, 6}, 0.55f);
        }
        lastWave = drone.waveOn();
        if (stage != lastStage) {
            // The meet post fires only when the first sighting is already in stage 0; the go post
            // fires on a change from stage 0, or on a first sighting in stage 1.
            if (stage == 0 && lastStage < 0) {
                CometClient.post(Component.translatable(KEY + "meet"),
                        Component.translatable(KEY + "meet.line", 160), 0xFF8CF0FF, 3200L);
            } else if (stage == 1 && (lastStage == 0 || lastStage < 0)) {
                CometClient.post(Component.translatable(KEY + "go"),
                        Component.translatable(KEY + "go.line", drone.wavesTotal()), 0xFF8CF0FF, 3200L);
                // Departure chime.
                chord(new SoundEvent[]{
                        ModSounds.of("act.convoy.depart"),
                        ModSounds.layer(SoundEvents.NOTE_BLOCK_CHIME),
                        ModSounds.layer(SoundEvents.NOTE_BLOCK_CHIME)
                }, new float[]{1.3f, 1.0f, 1.5f}, new int[]{0, 2, 6}, 0.7f);
            } else if (stage == 4) {
                CometClient.post(Component.translatable(KEY + "done"),
                        Component.translatable(KEY + "done.line"), 0xFFFFD75E, 5200L);
                // Delivered: a rising, staggered chord.
                chord(new SoundEvent[]{
                        ModSounds.of("act.convoy.delivered"),
                        ModSounds.layer(SoundEvents.NOTE_BLOCK_CHIME),
                        ModSounds.layer(SoundEvents.NOTE_BLOCK_CHIME),
                        ModSounds.layer(SoundEvents.PLAYER_LEVELUP)
                }, new float[]{1.0f, 1.26f, 1.5f, 1.2f}, new int[]{0, 3, 6, 9}, 0.8f);
            } else if (stage == 3) {
                CometClient.post(Component.translatable(KEY + "hold"),
                        Component.translatable(KEY + "hold.line", drone.waveOn() ? 400 : 160), 0xFFFF7A6A, 3000L);
            }
        }
        // For example, with 5 waves in total and 3 repelled, the post says 2 are left; at 0 left
        // the final-wave line is used.
        if (drone.wavesRepelled() > lastRepelled) {
            int left = drone.wavesTotal() - drone.wavesRepelled();
            CometClient.post(Component.translatable(KEY + "repelled"),
                    left > 0 ? Component.translatable(KEY + "repelled.line", left)
                            : Component.translatable(KEY + "repelled.last"),
                    0xFFFFD75E, 3600L);
            // Wave repelled: bell chord.
            chord(new SoundEvent[]{
                    ModSounds.of("act.convoy.wave"),
                    ModSounds.layer(SoundEvents.NOTE_BLOCK_BELL),
                    ModSounds.layer(SoundEvents.NOTE_BLOCK_BELL)
            }, new float[]{1.4f, 1.0f, 1.33f}, new int[]{0, 3, 7}, 0.6f);
        }
        // Fires once per watched drone, because warned is reset only on a first sighting; a hull
        // of exactly 0 is excluded.
        if (!warned && hull < 0.5f && hull > 0f) {
            warned = true;
            CometClient.post(Component.translatable(KEY + "hit"),
                    Component.translatable(KEY + "hit.line", Math.round(hull * 100)),
                    0xFFFF7A6A, 3000L);
            // Hull below half: a low warning chord.
            chord(new SoundEvent[]{
                            ModSounds.of("act.convoy.hull"),
                            ModSounds.layer(SoundEvents.NOTE_BLOCK_DIDGERIDOO),
                            ModSounds.layer(SoundEvents.NOTE_BLOCK_DIDGERIDOO)
                    },
                    new float[]{0.9f, 0.9f, 0.9f}, new int[]{0, 4, 8}, 0.7f);
        }
        // Updated only after every comparison above, so each check compares against the previous
        // call's values.
        lastStage = stage;
        lastRepelled = drone.wavesRepelled();
        lastHull = hull;
    }

    /** Plays a sound chord: events i at offsets[i] ticks, pitches[i]. */
    private static void chord(SoundEvent[] sounds, float[] pitches, int[] offsets, float volume) {
        SoundManager soundManager = Minecraft.getInstance().getSoundManager();
        // The arrays are parallel and indexed up to sounds.length, so pitches and offsets must be
        // at least that long.
        for (int i = 0; i < sounds.length; i++) {
            var snd = SimpleSoundInstance.forUI(sounds[i], pitches[i], volume);
            // An offset of zero or less plays at once; a positive offset is passed to the sound
            // manager as a delay in ticks.
            if (offsets[i] <= 0) {
                soundManager.play(snd);
            } else {
                soundManager.playDelayed(snd, offsets[i]);
            }
        }
    }

    /** Brackets and a hull bar around the convoy, or an edge arrow toward it when off-screen. */
    public static void draw(GuiGraphicsExtractor gui, Ui.View v, SkyView sky, ShipEntity ship) {
        var mc = Minecraft.getInstance();
        // Drawn only while the player is piloting the ship.
        if (!ShipHud.piloting(ship) || mc.level == null) {
            return;
        }
        // Unlike mine(), this lookup does no owner check and no scan.
        var alive = droneId < 0 ? null : mc.level.getEntity(droneId);
        var drone = alive instanceof ConvoyDrone d && d.isAlive() ? d : null;
        // No drone loaded client-side: fall back to the server-pushed position.
        var cephem = drone == null ? far() : null;
        if (drone == null && cephem == null) {
            return;
        }
        float pt = mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        var cam = mc.gameRenderer.mainCamera().position();
        int cstage = drone != null ? drone.stage() : farStage;
        float chull = drone != null ? drone.hullShare() : farHull;
        // A loaded drone is interpolated with the partial tick for smooth motion; the far point is
        // a fixed position.
        var d = (drone != null ? drone.getPosition(pt) : cephem).subtract(cam);
        double dist = d.length();
        if (dist < 2.0) {
            return;
        }
        // The phase runs from 0 to 2π every 14 ticks, so the alarm alpha swings from 0.2 to 1.0;
        // at phase π the sine is 0 and the pulse is 0.6.
        float phase = ((mc.level.getGameTime() % PULSE) + pt) * Mth.TWO_PI / PULSE;
        boolean alarm = cstage == 2 || cstage == 3;
        float pulse = alarm ? 0.6f + 0.4f * Mth.sin(phase) : 0.9f;
        int col = alarm ? Ui.RED : TEAL;
        float[] scr = new float[2];
        // Projects the unit direction to the convoy; the result tells whether it lies in front of
        // the view.
        boolean front = sky.project(new Vector3f((float) (d.x / dist), (float) (d.y / dist), (float) (d.z / dist)), scr);
        if (!front || !sky.onScreen(scr[0], scr[1], -14f)) {
            // Off-screen: an arrow at the screen edge pointing toward the convoy.
            float ex = sky.centerX();
            float ey = sky.centerY();
            // When the convoy is behind the camera, the projected offset is mirrored so the arrow
            // still points toward it.
            float dx = front ? scr[0] - ex : -(scr[0] - ex);
            float dy = front ? scr[1] - ey : -(scr[1] - ey);
            float len = Mth.sqrt(dx * dx + dy * dy);
            // A zero-length direction would divide by zero, so the arrow points straight down
            // instead.
            if (len < 0.001f) {
                dx = 0;
                dy = 1;
                len = 1;
            }
            dx /= len;
            dy /= len;
            // Scales the direction until it meets a box inset 40 px from the sides and 66 px from
            // the top and bottom. For example, with the centre at (320, 180) and a direction of
            // (1, 0), k = min(280, 114 / 0.001) = 280, which puts the arrow at x = 600.
            float k = Math.min((ex - 40f) / Math.max(0.001f, Math.abs(dx)),
                    (ey - 66f) / Math.max(0.001f, Math.abs(dy)));
            float ax = ex + dx * k, ay = ey + dy * k;
            int c = Ui.alpha(col, pulse);
            // The perpendicular gives the two wings: the tip sits 7 px ahead, and each wing ends 3
            // px back and 5 px to the side.
            float px = -dy, py = dx;
            Ui.line(gui, ax + dx * 7f, ay + dy * 7f, ax - dx * 3f + px * 5f, ay - dy * 3f + py * 5f, 2f, c);
            Ui.line(gui, ax + dx * 7f, ay + dy * 7f, ax - dx * 3f - px * 5f, ay - dy * 3f - py * 5f, 2f, c);
            return;
        }
        // Bracket half-size shrinks with distance: 100 blocks gives 13, while 10 blocks (130) is
        // clamped to 60 and 500 blocks (2.6) is clamped to 9.
        float size = (float) Mth.clamp(1300.0 / dist, 9.0, 60.0);
        int c = Ui.alpha(col, pulse);
        float arm = Math.max(3f, size * 0.4f);
        // The sign pairs (-1,-1), (-1,1), (1,-1) and (1,1) give the four corners, each with arms
        // pointing inward.
        for (int sx = -1; sx <= 1; sx += 2) {
            for (int sy = -1; sy <= 1; sy += 2) {
                float x = scr[0] + sx * size;
                float y = scr[1] + sy * size;
                Ui.line(gui, x, y, x - sx * arm, y, 1.5f, c);
                Ui.line(gui, x, y, x, y - sy * arm, 1.5f, c);
            }
        }
        // A 2 px hull bar sits 4 px below the brackets, as wide as the brackets, and is filled in
        // proportion to the hull share.
        int bx = Math.round(scr[0] - size);
        int by = Math.round(scr[1] + size + 4f);
        int w = Math.round(size * 2f);
        gui.fill(bx, by, bx + w, by + 2, Ui.alpha(0xFF050814, 0.6f));
        gui.fill(bx, by, bx + Math.round(w * chull), by + 2, Ui.alpha(
                chull < 0.45f ? 0xFFFFB050 : TEAL, 0.95f));
        // The label sits under the bar and shows the hull percentage and the rounded distance.
        Ui.textCentered(gui, ShipHud.caps(Component.translatable(KEY + "mark",
                        Math.round(chull * 100), Texts.decimal(dist, 0))),
                Math.round(scr[0]), by + 5, Ui.alpha(col, 0.9f), 1);
    }
}
