/*
 * Client-side star gear effects. Network cues arrive through cue, which first offers each payload
 * to DeepGearFx and PalmStarFx and otherwise records it in static maps keyed by entity id or block
 * position. tick runs once per unpaused game tick: it spawns particles, plays sounds and expires
 * entries, and it wipes every map when the client level changes. submit reads the same maps every
 * frame and builds ribbons, billboards, blobs and plates into one Glows batch, which it flushes at
 * the end. All state is static and shared by these three entry points, so submit draws only what
 * cue stored and tick has not yet pruned.
 */
package me.welbevik.unbound.client.star;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.client.Quality;
import me.welbevik.unbound.client.RenderCompat;
import me.welbevik.unbound.client.life.ZeroGMotion;
import me.welbevik.unbound.gear.GearFx;
import me.welbevik.unbound.network.StarGearCuePayload;
import me.welbevik.unbound.registry.ModSounds;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.jspecify.annotations.Nullable;

/** Client-side effects for star gear: fed by {@link StarGearCuePayload}s, ticked for particles and
 *  sounds, and drawn each frame as glow geometry through a SubmitNodeCollector. */
public final class StarFx {
    /**
     * colors is never empty because cue adds a default, and drawing reads colors[0]. shown is the
     * item model resolved once when the cue arrives. seed feeds hash so that each orbiting drop
     * keeps a stable path from frame to frame.
     */
    private record Forge(Vec3 at, long start, int duration, int[] colors, ItemStack result,
                         ItemStackRenderState shown, long seed) {
        /**
         * Fraction of the duration that has elapsed: start 100, duration 40 and now 130 give 0.75.
         * It is negative before start and exceeds 1 after completion. Math.max keeps a zero
         * duration from dividing by zero.
         */
        float progress(float now) {
            return (now - start) / Math.max(1f, duration);
        }
    }

    /**
     * Trail of one projectile. points holds positions oldest first, with the newest added last.
     */
    private static final class Tail {
        final int arrow;
        final ArrayDeque<Vec3> points = new ArrayDeque<>();
        final float length;
        final int stand;
        final int color;
        final float width;
        final boolean shatter;
        /**
         * -1 while in flight, otherwise the game time when landing was detected. waited counts
         * ticks the entity was missing before it was ever seen, and last is the previous sampled
         * position.
         */
        long landed = -1;
        int waited;
        @Nullable Vec3 last;

        Tail(int arrow, float length, int stand, int color, float width, boolean shatter) {
            this.arrow = arrow;
            this.length = length;
            this.stand = stand;
            this.color = color;
            this.width = width;
            this.shatter = shatter;
        }
    }

    private record Field(float radius, long start, int duration, int color) {
    }

    /**
     * time is the client game time at arrival rather than the payload time. Only pulses with beat
     * set draw a ring, and streak enlarges it.
     */
    private record Pulse(long time, boolean beat, int streak, int color) {}

    /**
     * Keyed by the packed block position, so a second forge cue at the same block replaces the
     * first.
     */
    private static final Map<Long, Forge> FORGES = new HashMap<>();
    private static final Map<Integer, Tail> TAILS = new HashMap<>();
    /**
     * spawn suppresses particles within this distance of the camera. The 6.25 used elsewhere is
     * this value squared.
     */
    private static final double NEAR = 2.5;
    private static final Set<Integer> SAILS = new HashSet<>();
    /**
     * Tethered entity id mapped to the id at the other end of the rope.
     */
    private static final Map<Integer, Integer> TETHERS = new HashMap<>();
    private static final Map<Integer, Field> MAGNETS = new HashMap<>();
    private static final Map<Integer, Pulse> PULSES = new HashMap<>();

    /**
     * Level seen by the last tick. A mismatch triggers a full clear, and submit draws from this
     * level.
     */
    @Nullable private static ClientLevel world;
    private static final RandomSource RANDOM = RandomSource.create();

    private StarFx() {
    }

    /**
     * Dispatches a cue by kind. Kind 1 carries text of the form "colors|item id", with
     * comma-separated hex colors where a leading '#' is optional. For example "FF0000, #00FF00"
     * yields two colors. Entries that fail to parse are skipped.
     */
    public static void cue(StarGearCuePayload c) {
        ClientLevel lv = Minecraft.getInstance().level;
        if (lv == null) return;
        // Either delegate may consume the cue, and then it is not handled here.
        if (DeepGearFx.cue(c, lv)) return;
        if (PalmStarFx.cue(c)) return;
        switch (c.kind()) {
            case 1 -> {
                Vec3 at = new Vec3(c.x(), c.y(), c.z());
                // A limit of 2 keeps any further '|' inside the identifier part.
                String[] parts = c.text().split("\\|", 2);
                List<Integer> colors = new ArrayList<>();
                for (String s : parts[0].split(",")) {
                    try {
                        colors.add(Integer.parseInt(s.trim().replace("#", ""), 16));
                    } catch (NumberFormatException ignored) {
                    }
                }
                // Fallback so the palette is never empty.
                if (colors.isEmpty()) colors.add(0xFFB060);
                ItemStack result = ItemStack.EMPTY;
                if (parts.length > 1) {
                    Identifier id = Identifier.tryParse(parts[1]);
                    // An unparsable id leaves result EMPTY, so the shown state stays empty and
                    // drawForge draws no item.
                    if (id != null) result = new ItemStack(BuiltInRegistries.ITEM.getValue(id));
                }
                ItemStackRenderState state = new ItemStackRenderState();
                // The model is resolved once here rather than every frame. Its seed argument is
                // the packed block position truncated to int.
                Minecraft.getInstance().getItemModelResolver().updateForTopItem(
                        state, result, ItemDisplayContext.FIXED, lv, null, (int) BlockPos.containing(at).asLong());
                // XOR of time and position gives a different seed for forges at other blocks or
                // later times.
                FORGES.put(BlockPos.containing(at).asLong(), new Forge(at, c.time(),
                        Math.round(c.a()), colors.stream().mapToInt(Integer::intValue).toArray(),
                        result, state, c.time() ^ BlockPos.containing(at).asLong()));
            }
            case 10 -> {
                // other packs two values: the width in hundredths in the low 16 bits, and the
                // shatter flag in bit 16. For example, 0x10032 gives width 0.5 with shatter on.
                Tail tail = new Tail(c.entity(), c.a(), Math.round(c.b()), c.color(),
                        (c.other() & 0xFFFF) / 100f, (c.other() & 0x10000) != 0);
                // The cue position seeds the trail, so it has a point even before the entity is
                // seen.
                tail.points.addLast(new Vec3(c.x(), c.y(), c.z()));
                TAILS.put(c.entity(), tail);
            }
            case 20 -> {
                // 1 raises the sail; any other value lowers it.
                if (c.other() == 1) SAILS.add(c.entity());
                else SAILS.remove(c.entity());
            }
            case 21 -> ZeroGMotion.fold(Math.round(c.a()));
            case 30 -> {
                // A negative other clears the tether. For the local player the raw value,
                // including a negative one, is also passed to ZeroGMotion.
                if (c.other() < 0) TETHERS.remove(c.entity());
                else TETHERS.put(c.entity(), c.other());
                Player me = Minecraft.getInstance().player;
                if (me != null && me.getId() == c.entity()) ZeroGMotion.tether(c.other());
            }
            case 40 -> StarHud.bearing(new Vec3(c.x(), c.y(), c.z()),
                    c.time(), c.text(), c.other());
            case 50 -> {
                // Stamped with local game time, so the 20-tick expiry in tick and the 8-tick ring
                // in submit are measured on this client.
                PULSES.put(c.entity(), new Pulse(lv.getGameTime(), c.other() == 1,
                        Math.round(c.a()), c.color()));
                Player me = Minecraft.getInstance().player;
                if (me != null && me.getId() == c.entity())
                    StarHud.pulse(lv.getGameTime(), c.other() == 1, Math.round(c.a()));
            }
            // A new magnet cue for the same entity replaces the old field.
            case 60 -> MAGNETS.put(c.entity(),
                    new Field(c.a(), c.time(), Math.round(c.b()), c.color()));
            default -> {}
        }
    }

    /** Whether an entity should render with a sail: the local player follows its own glide state,
     *  everyone else the last sail cue. */
    public static boolean sailing(int entity) {
        Player me = Minecraft.getInstance().player;
        // The local player's glide state is known locally, so sail cues are consulted only for
        // other players.
        if (me != null && me.getId() == entity) return ZeroGMotion.gliding();
        return SAILS.contains(entity);
    }

    /**
     * Once per game tick. The level-change clear runs before the null and pause checks, so leaving
     * a world (level becomes null) still wipes all state. While paused nothing advances.
     */
    public static void tick() {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel lv = mc.level;
        if (lv != world) {
            FORGES.clear();
            TAILS.clear();
            SAILS.clear();
            TETHERS.clear();
            MAGNETS.clear();
            PULSES.clear();
            DeepGearFx.clear();
            PalmStarFx.clear();
            world = lv;
        }
        if (lv == null || mc.isPaused()) return;
        long now = lv.getGameTime();
        Vec3 cam = mc.gameRenderer.mainCamera().position();
        tails(lv, now, cam);
        forges(lv, now, cam);
        magnets(lv, now, cam);
        DeepGearFx.tick(lv, now, cam);
        PalmStarFx.tick(lv, now, cam);
        // Pulses are kept for 20 ticks, longer than the 8-tick ring they draw.
        PULSES.values().removeIf(p -> now - p.time() > 20);
        // every 40 ticks drop tethers whose entity is no longer loaded
        if (now % 40 == 0) {
            TETHERS.keySet().removeIf(id -> lv.getEntity(id) == null);
        }
    }

    /**
     * Per tail, this samples the entity while in flight, detects landing, expires the tail after
     * stand ticks and spawns frost particles along it.
     */
    private static void tails(ClientLevel lv, long now, Vec3 cam) {
        Iterator<Tail> it = TAILS.values().iterator();
        while (it.hasNext()) {
            Tail t = it.next();
            Entity e = lv.getEntity(t.arrow);
            if (t.landed < 0) {
                if (e == null) {
                    // entity gone: landed if it was ever seen, or after waiting 40 ticks
                    if (++t.waited > 40 || t.last != null) t.landed = now;
                } else {
                    Vec3 pos = e.position();
                    // stopped moving = landed
                    if (t.last != null && pos.distanceToSqr(t.last) < 1.0e-4) t.landed = now;
                    else {
                        // Points are added only while the entity moves. trim then caps the trail
                        // at its arc length.
                        t.points.addLast(pos);
                        trim(t);
                    }
                    // Updated even on the landing tick, so the stopped position is remembered.
                    t.last = pos;
                }
            }
            // Removal comes stand ticks after landing: with landing at 100 and stand 20, the tail
            // is removed on tick 121. A shattering tail first bursts shards at every recorded
            // point.
            if (t.landed >= 0 && now - t.landed > t.stand) {
                if (t.shatter) {
                    for (Vec3 p : t.points)
                        spawn(lv, "shard", t.color, 0.8f, p, 0.12, Quality.cues(3));
                }
                it.remove();
                continue;
            }
            // Tails whose newest point lies beyond the quality far distance get no particles but
            // stay stored.
            if (t.points.isEmpty() || t.points.getLast().distanceTo(cam) > Quality.far(96)) continue;
            // Base count is three particles in flight and one after landing, scaled by quality.
            int n = Quality.particles(t.landed < 0 ? 3 : 1);
            // Copied to a list for random index access, which ArrayDeque lacks.
            List<Vec3> pts = new ArrayList<>(t.points);
            for (int i = 0; i < n; i++) {
                Vec3 p = pts.get(RANDOM.nextInt(pts.size()));
                // Keeps particles out of the 2.5-block zone around the camera. The spread scales
                // with the tail width.
                if (p.distanceToSqr(cam) > 6.25d)
                    spawn(lv, "frost", t.color, 0.7f, p, 0.25d * t.width, 1);
            }
        }
    }

    /**
     * Walks from the newest point back, summing segment lengths. At the first index i where the
     * sum exceeds length, it keeps the newest size - i points. With points at x = 0..4 and length
     * 2.5: i=3 gives 1, i=2 gives 2, i=1 gives 3, so keepFrom is 4 and only x=0 is dropped. The
     * kept trail therefore reaches at least length.
     */
    private static void trim(Tail t) {
        double len = 0;
        Vec3 prev = null;
        List<Vec3> pts = new ArrayList<>(t.points);
        // walk back from the tip, drop anything beyond the wanted length
        int keepFrom = pts.size();
        for (int i = pts.size() - 1; i >= 0; i--) {
            Vec3 p = pts.get(i);
            if (prev != null) len += prev.distanceTo(p);
            prev = p;
            if (len > t.length) {
                keepFrom = pts.size() - i;
                break;
            }
        }
        while (t.points.size() > keepFrom) t.points.removeFirst();
    }

    /**
     * Per tick, this expires forges, plays the completion burst and runs the hum, pops and embers
     * while the forge is in progress.
     */
    private static void forges(ClientLevel lv, long now, Vec3 cam) {
        Iterator<Forge> it = FORGES.values().iterator();
        while (it.hasNext()) {
            Forge f = it.next();
            float p = f.progress(now);
            // Kept until 1.6 because drawForge's settle phase runs from progress 1.0 to 1.6.
            if (p > 1.6f) {
                it.remove();
                continue;
            }
            // Beyond 48 blocks no sounds or particles are produced, including the completion burst
            // on its tick.
            if (f.at().distanceTo(cam) > 48) continue;
            long age = now - f.start();
            // Integer age equals the duration on a single tick, so the burst plays once.
            if (age == f.duration()) {
                lv.playLocalSound(f.at().x, f.at().y, f.at().z, ModSounds.of("act.star.forge.done"),
                        SoundSource.BLOCKS, 0.8f, 1.4f, false);
                lv.playLocalSound(f.at().x, f.at().y, f.at().z, ModSounds.layer(
                        net.minecraft.sounds.SoundEvents.AMETHYST_BLOCK_RESONATE), SoundSource.BLOCKS, 1f, 1.2f, false);
                lv.playLocalSound(f.at().x, f.at().y, f.at().z, ModSounds.layer(
                        net.minecraft.sounds.SoundEvents.FIRE_EXTINGUISH), SoundSource.BLOCKS, 0.6f, 1.6f, false);
                spawn(lv, "spark", 0xFFFFFF, 1.2f, f.at(), 0.2, Quality.cues(24));
                spawn(lv, "ring", f.colors()[0], 2.0f, f.at(), 0, 1);
            }
            // Ambient hum, pops and embers run only while progress is in [0, 1).
            if (p < 0 || p >= 1) continue;
            // a hum rising in pitch with progress plus irregular pops
            if (age % 20 == 0) lv.playLocalSound(f.at().x, f.at().y, f.at().z,
                    ModSounds.of("act.star.forge.hum"), SoundSource.BLOCKS,
                    0.5f, 1.4f + p * 0.5f, false);
            // Pops land on ages 3, 10, 17 and so on, offset from the hum at multiples of 20.
            if (age % 7 == 3) lv.playLocalSound(f.at().x, f.at().y, f.at().z,
                    ModSounds.layer(net.minecraft.sounds.SoundEvents.LAVA_POP), SoundSource.BLOCKS,
                    0.3f, 1.2f + RANDOM.nextFloat() * 0.6f, false);
            // embers around the forge
            int n = Quality.particles(2);
            for (int i = 0; i < n; i++) {
                // Embers start within a 1.6-block cube centred on the forge, colored from the
                // palette at random.
                spawn(lv, "ember", f.colors()[RANDOM.nextInt(f.colors().length)], 0.5f,
                        f.at().add((RANDOM.nextDouble() - 0.5) * 1.6, (RANDOM.nextDouble() - 0.5) * 1.6, (RANDOM.nextDouble() - 0.5) * 1.6), 0.02, 1);
            }
        }
    }

    /**
     * Per tick, this emits particles that are pulled in and swirled toward each magnetised entity.
     */
    private static void magnets(ClientLevel lv, long now, Vec3 cam) {
        Iterator<Map.Entry<Integer, Field>> it = MAGNETS.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Integer, Field> entry = it.next();
            Field f = entry.getValue();
            // Kept 10 ticks past the duration.
            if (now - f.start() > f.duration() + 10) {
                it.remove();
                continue;
            }
            Entity e = lv.getEntity(entry.getKey());
            if (e == null || e.position().distanceTo(cam) > Quality.far(64)) continue;
            int n = Quality.particles(4);
            for (int i = 0; i < n; i++) {
                double ang = RANDOM.nextDouble() * Math.PI * 2;
                // Each particle starts at 60 to 100 percent of the field radius, between 0.3 and
                // 2.3 above the feet.
                double r = f.radius() * (0.6 + RANDOM.nextDouble() * 0.4);
                Vec3 at = e.position().add(Math.cos(ang) * r, 0.3 + RANDOM.nextDouble() * 2.0, Math.sin(ang) * r);
                // Velocity points toward 1.1 blocks above the feet at speed 0.35. A horizontal
                // component perpendicular to the radius, of size 0.12, adds the swirl.
                Vec3 pull = e.position().add(0, 1.1, 0).subtract(at).normalize().scale(0.35);
                Vec3 swirl = new Vec3(-Math.sin(ang), 0, Math.cos(ang)).scale(0.12);
                // Every third particle is a colored spark; the rest are grey motes.
                ParticleOptions part = i % 3 == 0
                        ? GearFx.particle("spark", f.color(), 0.6f)
                        : GearFx.particle("mote", 0x8A94A1, 0.6f);
                lv.addParticle(part, at.x, at.y, at.z, pull.x + swirl.x, pull.y, pull.z + swirl.z);
            }
        }
    }

    /**
     * Builds one particle option and emits n copies. Each copy is jittered within plus or minus
     * spread on every axis and given a random velocity of at most 0.02 per axis. The whole batch
     * is skipped when its origin is within NEAR of the current camera.
     */
    private static void spawn(ClientLevel lv, String shape, int color, float scale, Vec3 at, double spread, int n) {
        if (at.distanceToSqr(Minecraft.getInstance().gameRenderer.mainCamera().position()) < NEAR * NEAR) return;
        ParticleOptions part = GearFx.particle(shape, color, scale);
        for (int i = 0; i < n; i++) {
            lv.addParticle(part, at.x + (RANDOM.nextDouble() - 0.5) * spread * 2,
                    at.y + (RANDOM.nextDouble() - 0.5) * spread * 2,
                    at.z + (RANDOM.nextDouble() - 0.5) * spread * 2,
                    (RANDOM.nextDouble() - 0.5) * 0.04, (RANDOM.nextDouble() - 0.5) * 0.04,
                    (RANDOM.nextDouble() - 0.5) * 0.04);
        }
    }

    // draw
    static final Identifier GLOW = ModCommon.id("textures/entity/star_gear/glow.png");
    static final Identifier DROP = ModCommon.id("textures/entity/star_gear/drop.png");
    static final Identifier RING = ModCommon.id("textures/entity/star_gear/ring.png");
    static final Identifier STREAK = ModCommon.id("textures/entity/star_gear/streak.png");
    static final Identifier ROPE = ModCommon.id("textures/entity/star_gear/rope.png");
    static final Identifier SAIL = ModCommon.id("textures/entity/star_gear/sail.png");
    static final Identifier ARC = ModCommon.id("textures/entity/star_gear/arc.png");

    /**
     * Runs every frame. It draws from world, the level last seen by tick, and skips the shadow
     * pass. It returns before allocating anything when no map or delegate has work.
     */
    public static void submit(SubmitNodeCollector col, PoseStack pose, CameraRenderState cam) {
        ClientLevel lv = world;
        if (lv == null || RenderCompat.shadowPass()) return;
        if (FORGES.isEmpty() && TAILS.isEmpty() && SAILS.isEmpty() && TETHERS.isEmpty()
                && MAGNETS.isEmpty() && PULSES.isEmpty() && !ZeroGMotion.gliding()
                && !DeepGearFx.active() && !PalmStarFx.active()) return;
        float pt = Minecraft.getInstance().getDeltaTracker().getGameTimeDeltaPartialTick(false);
        // The partial tick gives a fractional time, so motion is smooth between ticks.
        float now = lv.getGameTime() + pt;
        // A single batch collects the geometry from this class and both delegates, and it is
        // emitted once by flush at the end.
        Glows glows = new Glows(cam.pos, new Quaternionf(cam.orientation));

        for (Tail t : TAILS.values()) drawTail(lv, glows, t, now, pt, cam.pos);
        for (Forge f : FORGES.values()) drawForge(glows, f, now, pose, col, cam.pos);
        for (Map.Entry<Integer, Field> mag : MAGNETS.entrySet()) {
            Entity e = lv.getEntity(mag.getKey());
            // A field is drawn only while its entity is loaded.
            if (e != null) drawField(glows, e.getPosition(pt), mag.getValue(), now);
        }
        // tethers: a rope between the tethered entity and the other end
        for (Map.Entry<Integer, Integer> tie : TETHERS.entrySet()) {
            Entity engine = lv.getEntity(tie.getKey());
            Entity other = lv.getEntity(tie.getValue());
            if (engine == null || other == null) continue;
            drawTether(glows, engine.getPosition(pt), other, pt, now);
        }
        for (Player pl : lv.players()) {
            // Goes through sailing, so the local player follows its glide state and others follow
            // sail cues.
            if (!sailing(pl.getId())) continue;
            drawSail(glows, pl, pt, now);
        }
        // beat pulse: an expanding ring around the entity for 8 ticks
        for (Map.Entry<Integer, Pulse> pulse : PULSES.entrySet()) {
            Entity pl = lv.getEntity(pulse.getKey());
            Pulse p = pulse.getValue();
            if (pl == null || !p.beat()) continue;
            // step runs from 0 to 1 over 8 ticks. With streak 4 at step 0.5, the ring size is 0.6
            // + 0.5 × (2.2 + 1.2) = 2.3 and its alpha is 0.4.
            float step = (now - p.time()) / 8f;
            if (step >= 1) continue;
            Vec3 at = pl.getPosition(pt).add(0, 1.2, 0);
            glows.billboard(RING, at, 0.6f + step * (2.2f + p.streak() * 0.3f), 0,
                    p.color(), (1 - step) * 0.8f);
            glows.billboard(GLOW, at, 0.9f, 0, 0xFFFFFF, (1 - step) * 0.35f);
        }

        DeepGearFx.submit(glows, pose, col, lv, cam.pos, now, pt);
        PalmStarFx.submit(glows, lv, cam.pos, now, pt);
        // Must come last so the geometry added by the delegates is included.
        glows.flush(pose, col);
    }

    private static void drawTail(ClientLevel lv, Glows glows, Tail t, float now, float pt, Vec3 cam) {
        List<Vec3> pts = new ArrayList<>(t.points);
        Entity live = lv.getEntity(t.arrow);
        // In flight, the interpolated live position becomes the tip, so the ribbon reaches the
        // projectile between ticks.
        if (t.landed < 0 && live != null) pts.add(live.getPosition(pt));
        // cut away the part of the tail within 2.5 blocks of the camera
        while (pts.size() >= 2 && pts.getFirst().distanceToSqr(cam) < 6.25d) {
            Vec3 head = pts.getFirst();
            // step along the first segment to the first point outside the cutoff
            Vec3 next = pts.get(1);
            // If the next point is also inside the cutoff, the head is dropped and the loop
            // repeats.
            if (next.distanceToSqr(cam) < 6.25d) {
                pts.removeFirst();
                continue;
            }
            Vec3 mid = next.subtract(head);
            double len = mid.length();
            Vec3 cut = head;
            // Moves the head toward the next point in 0.25-block steps until it leaves the cutoff.
            // A segment shorter than one step leaves the head where it is.
            for (double s = 0.25; s < len; s += 0.25) {
                cut = head.add(mid.scale(s / len));
                if (cut.distanceToSqr(cam) >= 6.25d) break;
            }
            pts.set(0, cut);
            break;
        }
        // A ribbon needs at least two points.
        if (pts.size() < 2) return;
        // once landed, the tail fades out over its stand time
        float fade = t.landed < 0 ? 1f :
                Mth.clamp(1f - (now - t.landed) / Math.max(1f, t.stand), 0f, 1f);
        int n = pts.size();
        float[] widths = new float[n];
        float[] alphas = new float[n];
        for (int i = 0; i < n; i++) {
            // k runs from 0 at the oldest point to 1 at the tip. Width grows from 0.35 to 1.25
            // times the tail width, and alpha from 0.15 to 0.9 times fade. With width 0.5 the tip
            // is 0.625 wide.
            float k = i / (float) (n - 1);
            widths[i] = t.width * (0.35f + 0.9f * k);
            alphas[i] = fade * (0.15f + 0.75f * k);
        }
        // Each quality layer adds a pass: one streak, then a wide faint glow, then a thin white
        // core.
        int layers = Quality.layers(3);
        // The negative, time-based offset scrolls the streak texture along the ribbon.
        glows.ribbon(STREAK, pts, widths, alphas, t.color, true, -now * 0.08f);
        if (layers >= 2) {
            float[] wide = widths.clone(), wa = alphas.clone();
            for (int i = 0; i < n; i++) {
                wide[i] *= 2.2f;
                wa[i] *= 0.35f;
            }
            glows.ribbon(GLOW, pts, wide, wa, t.color, true, 0);
        }
        if (layers >= 3) {
            float[] thin = widths.clone();
            for (int i = 0; i < n; i++) thin[i] *= 0.3f;
            glows.ribbon(STREAK, pts, thin, alphas, 0xFFFFFF, true, -now * 0.15f);
        }
        // the bright drop rides the tip in flight; once landed only a fading glow stays
        Vec3 tip = pts.get(pts.size() - 1);
        if (t.landed < 0) {
            glows.billboard(GLOW, tip, 0.7f, 0, t.color, 0.8f);
            glows.billboard(DROP, tip, 0.22f, now * 0.3f, 0xFFFFFF, 0.95f);
        } else {
            glows.billboard(GLOW, tip, 0.9f, 0, t.color, 0.5f * fade);
        }
    }

    private static void drawForge(Glows glows, Forge f, float now, PoseStack pose,
                                  SubmitNodeCollector col, Vec3 cam) {
        float p = f.progress(now);
        // Negative progress means the forge has not started yet.
        if (p < 0 || f.at().distanceTo(cam) > Quality.far(64)) return;
        Vec3 at = f.at();
        // Drop count by quality: 9, 7 or 5.
        int count = Quality.high() ? 9 : Quality.low() ? 5 : 7;

        // gathering: orbiting drops spiral in and merge into one breathing body
        if (p < 1) {
            // Sums how far each drop has merged. Each drop goes from 0 to 1 over 0.06 of progress
            // after its merge threshold.
            float merged = 0;
            for (int i = 0; i < count; i++)
                merged += Mth.clamp((p - merge(i, count)) / 0.06f, 0, 1);
            // The cube root makes the body's size track merged volume. Radius runs from 0.18 with
            // nothing merged to 0.58 with everything merged. For 4 of 7 drops, cbrt(0.571) ≈ 0.83,
            // giving about 0.51.
            float blob = 0.18f + 0.4f * (float) Math.cbrt(merged / count);
            // The body color blends from the first palette color to white as progress goes from
            // 0.55 to 0.95.
            int body = mix(f.colors()[0], 0xFFFFFF, Mth.clamp((p - 0.55f) / 0.4f, 0, 1));
            // Width and height use opposite signs of squash, so the body stretches one way while
            // it shrinks the other.
            float squash = Mth.sin(now * 0.9f) * 0.06f;
            glows.blob(DROP, at, blob * (1 + squash), blob * (1 - squash), now * 0.05f, body, 1f);
            glows.billboard(GLOW, at, blob * 4f, 0, body, 0.55f);
            if (Quality.glow())
                glows.billboard(GLOW, at, blob * 9f, 0, f.colors()[f.colors().length - 1], 0.18f);

            for (int i = 0; i < count; i++) {
                float join = merge(i, count);
                float fly = Mth.clamp((p - join) / 0.06f, 0, 1);
                if (fly >= 1) continue;
                // Per-drop values come from the forge seed and the drop index, with fixed index
                // offsets, so each drop keeps its orbit, speed, tilt and size across frames.
                float seed = hash(f.seed(), i) * Mth.TWO_PI;
                float speed = 0.04f + 0.03f * hash(f.seed(), i + 31);
                float tilt = (hash(f.seed(), i + 57) - 0.5f) * 1.6f;
                // The orbit shrinks from 1.5 to 0.7 as progress approaches the drop's merge
                // threshold, then collapses to zero as fly reaches 1.
                float radius = Mth.lerp(Mth.clamp(p / Math.max(0.05f, join), 0, 1), 1.5f, 0.7f) * (1 - fly);
                float a = seed + now * speed;
                Vec3 pos = at.add(Mth.cos(a) * radius, Mth.sin(a * 0.7f + tilt) * radius * 0.55f, Mth.sin(a) * radius);
                int c = f.colors()[i % f.colors().length];
                float s = (0.13f + 0.09f * hash(f.seed(), i + 91)) * (1 - fly * 0.6f);
                float breathe = Mth.sin(now * (0.5f + 0.4f * hash(f.seed(), i + 13)) + seed);
                glows.blob(DROP, pos, s * (1 + 0.25f * breathe), s * (1 - 0.2f * breathe), a, mix(c, 0xFFFFFF, 0.25f), 1f);
                glows.billboard(GLOW, pos, s * 3.5f, 0, c, 0.45f);
                if (fly > 0) // a streak of matter being drawn in
                    glows.ribbon(STREAK, List.of(pos, at), new float[]{s * 1.2f, blob * 0.6f},
                            new float[]{0.8f, 0.9f}, c, true, 0);
            }

            // short jagged arcs flickering from points around the forge into its center
            int arcs = Quality.layers(4);
            // Six steps give seven points, which matches the seven entries of bw and ba.
            int steps = 6;
            for (int a = 0; a < arcs; a++) {
                float base = (float) a * Mth.TWO_PI / arcs + now * 0.02f;
                Vec3 anchor = at.add(Mth.cos(base) * 2.4f, (a % 2 == 0 ? 1 : -1) * 1.6f, Mth.sin(base) * 2.4f);
                // An arc shows only while its sine exceeds 0.3. Different phases per arc make them
                // flicker independently.
                float flick = Mth.clamp(Mth.sin(now * 0.37f + a * 1.9f) * 2f - 0.6f, 0f, 1f);
                if (flick <= 0) continue;
                List<Vec3> bolt = new ArrayList<>();
                for (int k = 0; k <= steps; k++) {
                    Vec3 tip = anchor.lerp(at, k / (float) steps);
                    float jitter = (k == 0 || k == steps) ? 0f : 0.18f;
                    // Seeded from the integer tick, so the jitter changes once per tick rather
                    // than every frame. Both endpoints stay unjittered.
                    bolt.add(tip.add((hash((long) now + a * 7L, k) - 0.5f) * jitter,
                            (hash((long) now + a * 11L, k) - 0.5f) * jitter,
                            (hash((long) now + a * 13L, k) - 0.5f) * jitter));
                }
                float[] bw = {0.05f, 0.07f, 0.08f, 0.08f, 0.07f, 0.06f, 0.05f};
                float[] ba = {flick, flick, flick, flick, flick, flick, flick};
                glows.ribbon(ARC, bolt, bw, ba, 0x9FE4FF, true, now * 0.2f);
            }
        }

        // the result item appears, spinning and scaling up
        if (p > 0.8f && !f.shown().isEmpty()) {
            // rise covers progress 0.8 to 1.0 and settle covers 1.0 to 1.6, fading the glow from
            // orange toward blue.
            float rise = Mth.clamp((p - 0.8f) / 0.2f, 0, 1);
            float settle = Mth.clamp((p - 1.0f) / 0.6f, 0, 1);
            pose.pushPose();
            // Positions are relative to the camera, as the rest of the geometry is.
            pose.translate(at.x - cam.x, at.y - cam.y, at.z - cam.z);
            pose.rotateDegrees(com.mojang.math.Axis.YP, now * 3.0f);
            // smoothstep scale-in
            float squeeze = rise * rise * (3 - 2 * rise);
            float s = 0.85f * squeeze;
            pose.scale(s, s, s);
            // The packed light value is full block and sky light, so the item renders fully lit.
            f.shown().submit(pose, col, 0xF000F0, OverlayTexture.NO_OVERLAY, 0);
            pose.popPose();
            glows.billboard(GLOW, at, 1.2f, 0, mix(0xFFB060, 0x9FE4FF, settle), 0.6f * (1 - settle));
        }

        // the flash when the forge completes
        if (p >= 1.0f && p < 1.15f) {
            // boom falls from 1 to 0 as progress goes from 1.0 to 1.15. The ring grows as the
            // flash fades.
            float boom = 1 - (p - 1) / 0.15f;
            glows.billboard(GLOW, at, 3.5f, 0, 0xFFFFFF, boom * 0.8f);
            glows.billboard(RING, at, 0.5f + (1 - boom) * 3f, 0, f.colors()[0], boom);
        }
    }

    /**
     * Merge thresholds spread from 0.18 for the first drop to 0.73 for the last. With count 7,
     * drop 3 merges at 0.18 + 0.55 × 3/6 = 0.455. Math.max keeps a count of 1 from dividing by
     * zero.
     */
    private static float merge(int i, int count) {
        return 0.18f + 0.55f * i / Math.max(1, count - 1);
    }

    private static void drawField(Glows glows, Vec3 at, Field f, float now) {
        float age = now - f.start();
        // Fades in over the first 6 ticks and out over the last 8 ticks of the duration.
        float fade = Mth.clamp(age / 6f, 0, 1) * Mth.clamp((f.duration() - age) / 8f, 0, 1);
        if (fade <= 0) return;
        Vec3 c = at.add(0, 1.0, 0);
        int rings = Quality.layers(3);
        for (int r = 0; r < rings; r++) {
            // Each ring's phase cycles every 20 ticks, offset by r/rings. As the phase grows, the
            // radius shrinks to 30 percent while the alpha rises.
            float phase = (age * 0.05f + r / (float) rings) % 1f;
            float rad = f.radius() * (1 - phase * 0.7f);
            List<Vec3> ring = new ArrayList<>();
            int segs = 24;
            for (int i = 0; i <= segs; i++) {
                // Even rings turn one way and odd rings the other. segs + 1 points repeat the
                // start, closing the loop.
                float ang = Mth.TWO_PI * i / segs + age * 0.03f * (r % 2 == 0 ? 1 : -1);
                // Rings are stacked 0.5 apart, starting 0.6 below the centre.
                ring.add(c.add(Mth.cos(ang) * rad, -0.6f + r * 0.5f, Mth.sin(ang) * rad));
            }
            float[] w = new float[ring.size()], a = new float[ring.size()];
            Arrays.fill(w, 0.12f);
            Arrays.fill(a, fade * (0.25f + 0.5f * phase));
            glows.ribbon(ARC, ring, w, a, f.color(), true, age * 0.1f);
        }
        int ribs = Quality.high() ? 6 : Quality.low() ? 2 : 4;
        for (int i = 0; i < ribs; i++) { // shell ribs top-to-bottom
            float a = Mth.TWO_PI * i / ribs + age * 0.04f;
            List<Vec3> rib = new ArrayList<>();
            for (int j = 0; j <= 12; j++) {
                // Latitude runs from 0 to π, so each rib goes from 1.6 above the centre to 1.6
                // below. It is widest, at 0.45 times the radius, at the middle.
                float lat = Mth.PI * j / 12;
                float rr = Mth.sin(lat) * f.radius() * 0.45f;
                rib.add(c.add(Mth.cos(a) * rr, Mth.cos(lat) * 1.6f, Mth.sin(a) * rr));
            }
            float[] w = new float[rib.size()], al = new float[rib.size()];
            Arrays.fill(w, 0.07f);
            Arrays.fill(al, fade * 0.55f);
            glows.ribbon(ARC, rib, w, al, f.color(), true, age * 0.15f);
        }
        glows.billboard(GLOW, c, 1.4f, 0, f.color(), fade * 0.4f);
    }

    /** A rope from chest height at {@code from} to the middle of {@code to}; it sags and sways
     *  while short and is taut from 32 blocks on. */
    private static void drawTether(Glows glows, Vec3 from, Entity to, float pt, float now) {
        Vec3 start = from.add(0, 0.9, 0);
        Vec3 end = to.getPosition(pt).add(0, to.getBbHeight() * 0.5, 0);
        Vec3 span = end.subtract(start);
        double len = span.length();
        if (len < 0.5) return;
        // Slack goes from 1 at length 0 to 0 at 32 and beyond. At length 16, slack is 0.5 and the
        // mid-span droop is at most 0.5 × 16 × 0.18 = 1.44.
        double slack = Math.max(0, 32 - len) / 32;
        Vec3 dir = span.scale(1 / len);
        // two axes transverse to the rope for the sag
        Vec3 side = dir.cross(new Vec3(0, 1, 0));
        // A vertical rope makes the cross product vanish, so the x axis stands in as the side
        // direction.
        if (side.lengthSqr() < 1.0e-4) side = new Vec3(1, 0, 0);
        else side = side.normalize();
        Vec3 lift = side.cross(dir).normalize();
        // About one segment per 1.5 blocks, kept between 8 and 40; a 30-block rope gets 20.
        int segs = Math.max(8, Math.min(40, (int) (len / 1.5)));
        List<Vec3> rope = new ArrayList<>(segs + 1);
        for (int i = 0; i <= segs; i++) {
            double t = i / (double) segs;
            double droop = Math.sin(t * Math.PI) * slack * len * 0.18;
            // a travelling wave along the slack rope
            double whip = Math.sin(t * Math.PI * 3 + now * 0.05) * slack * 0.6 * Math.sin(t * Math.PI);
            // The droop swings slowly between the lift and side axes, and the whip adds sideways
            // motion.
            rope.add(start.add(span.scale(t))
                    .add(lift.scale(droop * Math.cos(now * 0.01)))
                    .add(side.scale(droop * Math.sin(now * 0.013) + whip)));
        }
        float[] w = new float[rope.size()], a = new float[rope.size()];
        Arrays.fill(w, 0.09f);
        Arrays.fill(a, 1f);
        glows.ribbon(ROPE, rope, w, a, 0xF0F0F0, false, 0);
        // a taut rope gets a glowing streak
        if (slack <= 0 && Quality.glow()) {
            float[] gw = w.clone(), ga = a.clone();
            Arrays.fill(gw, 0.25f);
            Arrays.fill(ga, 0.35f);
            glows.ribbon(STREAK, rope, gw, ga, 0xFFC060, true, now * 0.3f);
        }
    }

    /** A three-panel sail above the player, roped down to the body. */
    private static void drawSail(Glows glows, Player pl, float pt, float now) {
        Vec3 ppos = pl.getPosition(pt);
        // Interpolated body yaw in radians. fwd and right are the horizontal facing and side
        // vectors derived from it.
        float yaw = Mth.lerp(pt, pl.yBodyRotO, pl.yBodyRot) * Mth.DEG_TO_RAD;
        Vec3 fwd = new Vec3(-Mth.sin(yaw), 0, Mth.cos(yaw));
        Vec3 right = new Vec3(Mth.cos(yaw), 0, Mth.sin(yaw));
        // The sail's centre line sits 3 blocks above the feet and 0.4 behind.
        Vec3 top = ppos.add(0, 3.0, 0)
                .add(fwd.scale(-0.4));
        float flap = Mth.sin(now * 0.3f) * 0.08f;
        // the outer corners hang lower than the inner ones; alternating corners flap
        Vec3[] corner = new Vec3[4];
        // Corners at ±0.7 and ±2.0 along the right axis divide the span into three panels. The
        // outer corners hang 0.55 lower than the inner ones.
        float[] along = {-2.0f, -0.7f, 0.7f, 2.0f};
        float[] under = {-0.55f, 0f, 0f, -0.55f};
        for (int i = 0; i < 4; i++)
            corner[i] = top.add(right.scale(along[i])).add(0, under[i] + flap * (i % 2 == 0 ? 1 : -1), 0);
        // one panel between each pair of neighbouring corners
        int runs = 3;
        for (int i = 0; i < runs; i++) {
            Vec3 a0 = corner[i].add(fwd.scale(-0.9));
            Vec3 a1 = corner[i + 1].add(fwd.scale(-0.9));
            Vec3 a2 = corner[i + 1].add(fwd.scale(0.9));
            Vec3 a3 = corner[i].add(fwd.scale(0.9));
            // The u range i/3 to (i+1)/3 gives each panel its own third of the sail texture.
            glows.plate(SAIL, a0, a1, a2, a3, 0xFFFFFF, 0.92f, false, i / (float) runs, 0f, (i + 1) / (float) runs, 1f);
            // a soft pulsing glow over each panel
            if (Quality.glow()) glows.plate(GLOW, a0, a1, a2, a3, 0xFFB48C,
                    0.18f + 0.12f * Mth.sin(now * 0.2f + i), true, 0f, 0f, 1f, 1f);
        }
        // ropes from each corner down to the player's body
        Vec3 hand = ppos.add(0, 1.0, 0)
                .add(fwd.scale(-0.2));
        // All four corners run to one point 1 block up and 0.2 behind the feet.
        for (Vec3 co : new Vec3[]{corner[0], corner[1], corner[2], corner[3]})
            glows.ribbon(ROPE, List.of(co, hand), new float[]{0.04f, 0.04f}, new float[]{0.9f, 0.9f}, 0xE8DCC8, false, 0);
    }

    /**
     * Mixes both inputs with multiplies and xor-shifts, then keeps the top 24 bits and divides by
     * 2^24, giving a float in [0, 1). Equal inputs always give equal outputs.
     */
    private static float hash(long a, int b) {
        long h = a * 0x9E3779B97F4A7C15L + b * 0xC2B2AE3D27D4EB4FL;
        h = (h ^ (h >>> 31)) * 0xBF58476D1CE4E5B9L;
        return ((h ^ (h >>> 29)) >>> 40) / (float) (1 << 24);
    }

    /**
     * Linear per-channel RGB blend. Alpha is not carried into the result. mix(0xFF0000, 0x0000FF,
     * 0.5) gives 0x800080.
     */
    private static int mix(int a, int b, float t) {
        int r = Math.round(Mth.lerp(t, a >> 16 & 255, b >> 16 & 255));
        int g = Math.round(Mth.lerp(t, a >> 8 & 255, b >> 8 & 255));
        int bl = Math.round(Mth.lerp(t, a & 255, b & 255));
        return (r << 16) | (g << 8) | bl;
    }
}
