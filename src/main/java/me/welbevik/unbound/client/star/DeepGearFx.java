/*
 * Turns gear cue payloads into timed client effects and plays them out. cue() decodes each payload
 * into a small record and appends it to one of several static lists. tick(), called once per game
 * tick with the tick count and camera, removes records past their lifetime, moves embers and
 * spawns world particles. submit(), called each frame with a fractional time, stores the camera in
 * eye and then draws glow geometry through Glows, plus stone item models for mills. The static
 * lists, RANDOM and eye are shared by all three entry points; clear() empties the lists and
 * active() reports whether any remain.
 */
package me.welbevik.unbound.client.star;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.List;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.client.Quality;
import me.welbevik.unbound.gear.GearFx;
import me.welbevik.unbound.network.StarGearCuePayload;
import me.welbevik.unbound.util.Rgb;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/** Client-side visuals for deep gear cues: particles every tick and glow geometry every frame. */
public final class DeepGearFx {
    /**
     * When false, tick and submit return at once. cue still queues records, and since nothing
     * prunes them, they stay until clear() runs or effects are enabled again.
     */
    public static boolean enabled = true;

    // ECHO: ticks between the two rings of a mill; EMBERS_MOST: cap on live embers
    private static final int ECHO = 10, EMBERS_MOST = 240;

    /**
     * Only static state and methods; no instances are made.
     */
    private DeepGearFx() {}

    /**
     * Start and duration are in ticks. Tilt and turn are derived in cue from a hash of the start
     * time, so a given cue always gets the same vortex orientation. Evaporate adds a burst and a
     * flash once the duration ends.
     */
    private record Well(Vec3 at, float radius, long start, int duration, int color,
                        boolean evaporate, float tilt, float turn) {}

    /**
     * Pulsar is the number of ticks the beams last after the burst, and zero means no beams. Core
     * and filaments are colours.
     */
    private record Squeeze(Vec3 at, float radius, long start, int pulsar,
                           int core, int filaments) {}

    /**
     * Holds an entity id rather than a reference, so each tick and frame looks the entity up again
     * and skips the bubble while it is missing.
     */
    private record Bubble(int entity, float radius, long start, int duration, int color) {}

    /**
     * Linger is how many ticks the light column lasts. tick keeps the record for at least 20
     * ticks, so the 12-tick opening plays even when linger is zero.
     */
    private record Dawn(Vec3 at, float radius, long start, int linger, int color) {}

    /**
     * Unlike the records, a mill holds mutable state. Heights are updated by tick as the stones
     * follow the terrain and are read by drawMill, so both must index rings and stones the same
     * way.
     */
    private static final class Mill {
        private final Vec3 at;
        private final int count, rings;
        private final float radius, speed;
        private final long start;
        private final int color;
        /**
         * Indexed as [ring][stone]. Each entry carries over between ticks, so ground() starts its
         * search near the previous height.
         */
        private final double[][] heights;
        /**
         * Resolved once in cue, then submitted for every stone on every frame.
         */
        private final ItemStackRenderState stone = new ItemStackRenderState();

        /** Stones roll out to the radius and back; each stone's height starts at the centre's. */
        private Mill(Vec3 at, int count, int rings, float radius, float speed,
                     long start, int color) {
            this.at = at; this.count = count; this.rings = rings; this.radius = radius;
            this.speed = speed; this.start = start; this.color = color;
            heights = new double[rings][count];
            for (double[] row : heights) java.util.Arrays.fill(row, at.y);
        }

        /**
         * Ticks for one outward sweep. For example, radius 6 at speed 0.5 takes 12 ticks. cue
         * floors speed at 0.05, so this stays finite.
         */
        private float pass() { return radius / speed; }

        /** Ticks until the last ring has finished both passes. */
        private int length() {
            // Example: a 12-tick pass with two rings gives round(24) + 10 + 4 = 38 ticks. The
            // extra 4 ticks are margin before tick removes the mill.
            return java.lang.Math.round(pass() * 2) + (rings - 1) * ECHO + 4;
        }
    }

    /**
     * Facing is a horizontal unit vector built from a yaw. Near and far are the two posts where
     * frames are drawn.
     */
    private record Gate(Vec3 near, Vec3 far, Vec3 facing, long start, int stand, int color) {}
    /**
     * Start is the client's game time when the cue arrived, not a time carried by the payload.
     */
    private record Flash(Vec3 at, long start, int color) {}
    private record Rescue(int entity, Vec3 to, long start, int color) {}

    /**
     * Last and at are the positions before and after the latest tick, which drawEmber interpolates
     * between by frame. Age counts ticks and life is the tick limit.
     */
    private static final class Ember {
        private Vec3 at, last, motion;
        private final int color, life;
        private final float size, rise;
        private int age;

        private Ember(Vec3 at, Vec3 motion, int color, int life, float size, float rise) {
            this.at = at; this.last = at; this.motion = motion;
            this.color = color; this.life = life; this.size = size; this.rise = rise;
        }
    }

    /**
     * ember() keeps this list at or below EMBERS_MOST.
     */
    private static final List<Ember> EMBERS = new ArrayList<>();
    /**
     * The burst fires on the tick whose age equals this value, and drawSqueeze's flash window also
     * starts there.
     */
    private static final int SQUEEZE = 4;        // ticks of coiling before bursting
    private static final double NEAR = 2.5;      // camera clearance for squeeze particle paths

    /**
     * Each list is appended to by cue in arrival order, pruned by age in tick, and read in order
     * by submit.
     */
    private static final List<Well> WELLS = new ArrayList<>();
    private static final List<Squeeze> SQUEEZES = new ArrayList<>();
    private static final List<Bubble> BUBBLES = new ArrayList<>();
    private static final List<Dawn> DAWNS = new ArrayList<>();
    private static final List<Mill> MILLS = new ArrayList<>();
    private static final List<Gate> GATES = new ArrayList<>();
    private static final List<Flash> FLASHES = new ArrayList<>();
    private static final List<Rescue> RESCUES = new ArrayList<>();
    /**
     * Used for per-particle randomness. Values that must stay the same across frames come from
     * hash() instead.
     */
    private static final net.minecraft.util.RandomSource RANDOM =
            net.minecraft.util.RandomSource.create();

    /** The camera position of the current frame, noted when submitting starts; used to fade
     *  geometry close to the camera. */
    private static Vec3 eye = Vec3.ZERO;

    /**
     * Returns false only for a kind not matched below. Every matched kind returns true, including
     * a gate whose text fails to parse and so adds nothing.
     */
    static boolean cue(StarGearCuePayload payload, ClientLevel level) {
        Vec3 at = new Vec3(payload.x(), payload.y(), payload.z());
        switch (payload.kind()) {
            // The tilt falls in [0.32, 0.52) radians because hash() returns values in [0, 1). The
            // turn covers a full circle.
            case 70 -> WELLS.add(new Well(at, payload.a(), payload.time(),
                    Math.round(payload.b()), payload.color(), payload.other() != 0,
                    0.32f + 0.2f * hash(payload.time(), 3), hash(payload.time(), 7) * Mth.TWO_PI));
            // other() carries the filaments colour here, and the rounded b() gives the pulsar
            // length in ticks.
            case 80 -> SQUEEZES.add(new Squeeze(at, payload.a(),
                    payload.time(), Math.round(payload.b()), payload.color(), payload.other()));
            case 90 -> BUBBLES.add(new Bubble(payload.entity(), payload.a(),
                    payload.time(), Math.round(payload.b()), payload.color()));
            case 100 -> DAWNS.add(new Dawn(at, payload.a(), payload.time(),
                    Math.round(payload.b()), payload.color()));
            // The stone count is at least 3 and the speed at least 0.05. For example, other() =
            // 0x10008 gives 8 stones on two rings.
            case 110 -> {
                // other() packs the stone count in the low 16 bits and a second ring in bit 16
                Mill mill = new Mill(at, java.lang.Math.max(3, payload.other() & 0xFFFF),
                        (payload.other() >> 16 & 1) != 0 ? 2 : 1, payload.a(),
                        java.lang.Math.max(0.05f, payload.b()), payload.time(), payload.color());
                // If the item looked up by id yields an empty stack, cobbled deepslate is used
                // instead.
                net.minecraft.world.item.ItemStack stack = new net.minecraft.world.item.ItemStack(
                        net.minecraft.core.registries.BuiltInRegistries.ITEM
                                .getValue(ModCommon.id("pallasite")));
                if (stack.isEmpty()) stack = new net.minecraft.world.item.ItemStack(
                        net.minecraft.world.item.Items.COBBLED_DEEPSLATE);
                // The model is resolved once, in the fixed display context, with the payload time
                // as seed. drawMill reuses it for every stone.
                Minecraft.getInstance().getItemModelResolver().updateForTopItem(
                        mill.stone, stack, net.minecraft.world.item.ItemDisplayContext.FIXED,
                        level, null, (int) payload.time());
                MILLS.add(mill);
            }
            // The text must be exactly three comma-separated numbers, such as "10.5,64,-3". Any
            // other text adds no gate.
            case 120 -> {                               // the far end rides in text
                String[] parts = payload.text().split(",");
                if (parts.length == 3) try {
                    Vec3 end = new Vec3(Double.parseDouble(parts[0]),
                            Double.parseDouble(parts[1]), Double.parseDouble(parts[2]));
                    // a() is a yaw in degrees. The vector (-sin, 0, cos) maps 0° to (0, 0, 1) and
                    // 90° to (-1, 0, 0).
                    float facing = payload.a() * Mth.DEG_TO_RAD;
                    GATES.add(new Gate(at, end, new Vec3(-Mth.sin(facing), 0, Mth.cos(facing)),
                            payload.time(), java.lang.Math.round(payload.b()), payload.color()));
                } catch (NumberFormatException ignored) {}
            }
            // Flash and rescue use the level's current game time as their start.
            case 121 ->
                    FLASHES.add(new Flash(at, level.getGameTime(), payload.color()));
            case 130 -> RESCUES.add(new Rescue(payload.entity(), at,
                    level.getGameTime(), payload.color()));
            default -> { return false; }
        }
        return true;
    }

    /**
     * Empties every effect list, embers included.
     */
    static void clear() {
        WELLS.clear(); SQUEEZES.clear(); BUBBLES.clear(); DAWNS.clear();
        MILLS.clear(); GATES.clear(); FLASHES.clear(); RESCUES.clear();
        EMBERS.clear();
    }

    /**
     * True while any effect or ember remains in any list.
     */
    static boolean active() {
        return !WELLS.isEmpty() || !SQUEEZES.isEmpty() || !BUBBLES.isEmpty()
                || !DAWNS.isEmpty() || !MILLS.isEmpty() || !GATES.isEmpty()
                || !FLASHES.isEmpty() || !RESCUES.isEmpty() || !EMBERS.isEmpty();
    }

    /**
     * Runs in order: remove expired records, advance embers, then spawn particles per effect.
     * Particles come only from effects within far of the camera.
     */
    static void tick(ClientLevel level, long now, Vec3 camera) {
        if (!enabled) return;
        // Particle cutoff distance, which Quality derives from a base of 64 blocks.
        double far = Quality.far(64);

        // Each limit adds a margin past the visible life, so fade-outs can finish. A well with
        // duration 40 is kept until age 56, which covers drawWell's 12-tick evaporation flash.
        WELLS.removeIf(e -> now - e.start() > e.duration() + 16L);
        // With pulsar 0 this keeps a squeeze for 4 + 14 + 4 = 22 ticks, which covers the flash
        // window from age 4 to 18.
        SQUEEZES.removeIf(e -> now - e.start() > SQUEEZE + Math.max(14, e.pulsar()) + 4L);
        BUBBLES.removeIf(e -> now - e.start() > e.duration() + 12L);
        DAWNS.removeIf(e -> now - e.start() > Math.max(14, e.linger()) + 6L);
        MILLS.removeIf(e -> now - e.start > e.length());
        GATES.removeIf(e -> now - e.start() > e.stand() + 12L);
        FLASHES.removeIf(e -> now - e.start() > 12L);
        RESCUES.removeIf(e -> now - e.start() > 30L);

        // embers age out, then move with drag and their own rise or fall
        EMBERS.removeIf(e -> ++e.age > e.life);
        for (Ember e : EMBERS) {
            // The previous position is kept for drawEmber's interpolation.
            e.last = e.at;
            e.at = e.at.add(e.motion);
            // Drag of 0.84 per tick plus a constant rise or fall. A speed of 0.1 drops to 0.084,
            // then the rise is added.
            e.motion = e.motion.scale(0.84).add(0, e.rise, 0);
        }

        // evaporation bursts once, on the tick the well ends
        for (Well well : WELLS) {
            // The equality holds on one tick only, so the burst fires once per well.
            if (well.evaporate() && now - well.start() == well.duration()
                    && well.at().distanceTo(camera) <= far) {
                burst(level, camera, well.at(), well.radius(), 0xFFE2A8, 18);
            }
            // motes spiral inward toward the well's centre
            if (well.at().distanceTo(camera) > far || now - well.start() > well.duration()) continue;
            for (int n = Quality.particles(3); n > 0; n--) {
                // Spawns on a shell between 70% and 100% of the radius.
                Vec3 at = well.at().add(sphere(well.radius() * (0.7 + RANDOM.nextDouble() * 0.3)));
                // Inward speed is 0.05. The perpendicular horizontal part, at 0.8 of that, makes
                // the motes swirl. For a vertical offset that part is zero.
                Vec3 toward = well.at().subtract(at).normalize().scale(0.05);
                Vec3 turn = new Vec3(-toward.z, 0, toward.x).scale(0.8);
                // n counts down, so every third particle is a spark and the rest are motes.
                spawn(level, camera, n % 3 == 0 ? "spark" : "mote",
                        Rgb.mix(well.color(), 0xFFF2CC, RANDOM.nextFloat() * 0.5f), 0.6f,
                        at, toward.add(turn));
            }
        }

        // motes fill the bubble around its entity
        for (Bubble bubble : BUBBLES) {
            Entity entity = level.getEntity(bubble.entity());
            if (entity == null || entity.position().distanceTo(camera) > far
                    || now - bubble.start() > bubble.duration()) continue;
            // a ripple of embers on the first tick
            if (now - bubble.start() == 1)
                ripple(level, camera, entity.position().add(0, 1, 0), bubble.radius(), bubble.color(), 14);
            for (int n = Quality.particles(2); n > 0; n--) {
                // The square root pushes points outward. The median is about 0.71 of the radius,
                // against 0.5 for a linear pick.
                Vec3 at = entity.position().add(0, 1, 0)
                        .add(sphere(bubble.radius() * Math.sqrt(RANDOM.nextDouble())));
                spawn(level, camera, "mote",
                        Rgb.mix(bubble.color(), 0xFFFFFF, 0.4f), 0.5f, at, Vec3.ZERO);
            }
        }

        // grit and sparks draw inward, then burst above the centre
        for (Squeeze squeeze : SQUEEZES) {
            // Before age SQUEEZE particles are drawn in. On that exact tick the burst fires.
            // Afterwards tick adds nothing for this squeeze.
            long age = now - squeeze.start();
            if (squeeze.at().distanceTo(camera) > far) continue;
            if (age < SQUEEZE) {
                Vec3 crown = squeeze.at().add(0, 1, 0);
                for (int n = Quality.particles(6); n > 0; n--) {
                    double angle = RANDOM.nextDouble() * java.lang.Math.PI * 2;
                    double spread = squeeze.radius() * (0.4 + RANDOM.nextDouble() * 0.6);
                    Vec3 from = squeeze.at().add(Math.cos(angle) * spread,
                            0.2 + RANDOM.nextDouble() * 1.8, Math.sin(angle) * spread);
                    if (passes(from, crown, camera, NEAR)) continue;           // path crosses the camera
                    // Velocity is 22% of the remaining offset toward a point one block above the
                    // centre.
                    Vec3 inward = crown.subtract(from).scale(0.22);
                    // Even n gives grit in the filaments colour, and odd n gives sparks in the
                    // core colour.
                    spawn(level, camera, n % 2 == 0 ? "grit" : "spark",
                            n % 2 == 0 ? squeeze.filaments() : squeeze.core(),
                            0.7f, from, inward);
                }
            } else if (age == SQUEEZE) {
                burst(level, camera, squeeze.at().add(0, 1, 0), squeeze.radius() * 0.8f,
                        squeeze.core(), 14);
            }
        }

        // a burst of rising embers, then a slow trickle while it lingers
        for (Dawn dawn : DAWNS) {
            long age = now - dawn.start();
            if (dawn.at().distanceTo(camera) > far) continue;
            // Example with linger 20: 8 scaled particles a tick for ticks 0–5, then 2 a tick until
            // tick 19, then none. With linger 0 only the opening burst plays.
            int count = age < 6 ? Quality.particles(8)
                    : age < dawn.linger() ? Quality.particles(2) : 0;
            for (int n = 0; n < count; n++) {
                // The horizontal spread is 70% of the radius during the opening and then narrows
                // to one block. The vertical spread stays at ±1.
                double spread = age < 6 ? dawn.radius() * 0.7 : 1;
                Vec3 at = dawn.at().add((RANDOM.nextDouble() - 0.5) * spread * 2,
                        (RANDOM.nextDouble() - 0.5) * 2, (RANDOM.nextDouble() - 0.5) * spread * 2);
                // Rising speeds are between 0.03 and 0.07 a tick. Every third particle is a
                // flicker.
                spawn(level, camera, n % 3 == 0 ? "flicker" : "ember",
                        Rgb.mix(dawn.color(), 0xFFFFFF, RANDOM.nextFloat() * 0.6f), 0.7f,
                        at, new Vec3(0, 0.03 + RANDOM.nextDouble() * 0.04, 0));
            }
        }

        // stones follow the ground as each ring sweeps out and back, kicking up grit
        for (Mill mill : MILLS) {
            if (mill.at.distanceTo(camera) > far) continue;
            for (int i = 0; i < mill.rings; i++) {
                // Ring i runs i × ECHO ticks behind ring zero, so a second ring follows 10 ticks
                // later.
                float t = now - mill.start - i * ECHO;
                if (t < 0 || t > mill.pass() * 2) continue;
                float reach = reach(mill, t);
                for (int k = 0; k < mill.count; k++) {
                    double angle = angle(mill, i, k);
                    double x = mill.at.x + Math.cos(angle) * reach;
                    double z = mill.at.z + Math.sin(angle) * reach;
                    // The stored height carries into the next tick's search and into drawMill.
                    mill.heights[i][k] = ground(level, x, mill.heights[i][k], z);
                    // Whether grit spawns is left to Quality per stone. Grit drifts back toward
                    // the centre and slightly up.
                    if (Quality.particle(RANDOM))
                        spawn(level, camera, "grit", 0x8F7557, 0.9f,
                                new Vec3(x, mill.heights[i][k] + 0.15, z),
                                new Vec3(-Math.cos(angle) * 0.03, 0.04, -Math.sin(angle) * 0.03));
                }
            }
        }

        // sparkles drift through both ends of the gate
        for (Gate gate : GATES) {
            // Sparkles stop when the gate's stand time ends. Only the near end decides the range
            // check.
            if (now - gate.start() > gate.stand()
                    || (gate.near().distanceTo(camera) > far)) continue;
            Vec3 across = new Vec3(-gate.facing().z, 0, gate.facing().x);
            for (Vec3 post : new Vec3[]{gate.near(), gate.far()}) {
                for (int n = Quality.particles(2); n > 0; n--) {
                    // ±0.7 across and 0–2.2 up, close to the 0.75 half-width and 2.3 height of
                    // drawGate's frame.
                    Vec3 at = post.add(across.scale((RANDOM.nextDouble() - 0.5) * 1.4))
                            .add(0, RANDOM.nextDouble() * 2.2, 0);
                    spawn(level, camera, "starlet",
                            Rgb.mix(gate.color(), 0xFFFFFF, RANDOM.nextFloat() * 0.5f), 0.6f,
                            at, gate.facing().scale((RANDOM.nextBoolean() ? 1 : -1) * 0.02));
                }
            }
        }
    }

    /** Walks down from two blocks above the last height to the first empty block standing on a
     *  solid one; keeps the last height if none is found within six steps. */
    private static double ground(ClientLevel level, double x, double last, double z) {
        // Example: with last = 64.0 the search starts at y 66 and tests feet positions 66 down to
        // 61.
        BlockPos.MutableBlockPos pos =
                BlockPos.containing(x, last + 2, z).mutable();
        for (int climb = 0; climb < 6; climb++) {
            BlockPos below = pos.below();
            // A hit needs a non-empty collision shape below and an empty one at the spot. The
            // returned value is the block's integer y.
            if (!level.getBlockState(below).getCollisionShape(level, below).isEmpty()
                    && level.getBlockState(pos).getCollisionShape(level, pos).isEmpty())
                return pos.getY();
            pos.move(0, -1, 0);
        }
        return last;
    }

    /**
     * eye must be set before any drawing, because near(), drawEmber and flash read it for camera
     * fades.
     */
    static void submit(Glows glows, PoseStack pose, SubmitNodeCollector collector,
                       ClientLevel level, Vec3 eye, float time, float frame) {
        if (!enabled) return;
        DeepGearFx.eye = eye;
        double far = Quality.far(64);
        for (Well well : WELLS)
            if (well.at().distanceTo(eye) < far) drawWell(glows, level, well, time, eye);
        for (Squeeze s : SQUEEZES)
            if (s.at().distanceTo(eye) < far) drawSqueeze(glows, level, s, time);
        for (Bubble bubble : BUBBLES) {
            Entity entity = level.getEntity(bubble.entity());
            if (entity == null || entity.position().distanceTo(eye) >= far) continue;
            // The distance check uses the tick position, while drawing uses the frame-interpolated
            // position one block up.
            drawBubble(glows, level, bubble, entity.getPosition(frame).add(0, 1, 0), time);
        }
        for (Dawn dawn : DAWNS)
            if (dawn.at().distanceTo(eye) < far) drawDawn(glows, level, dawn, time, eye);
        for (Mill mill : MILLS)
            if (mill.at.distanceTo(eye) < far) drawMill(glows, mill, time, pose, collector, eye);
        // Either end within range is enough, unlike tick, which checks only the near end.
        for (Gate gate : GATES)
            if (gate.near().distanceTo(eye) < far || gate.far().distanceTo(eye) < far)
                drawGate(glows, gate, time);
        for (Flash f : FLASHES) {
            // Fades over 10 ticks from full strength. The record is kept for 12.
            float k = Mth.clamp((time - f.start()) / 10f, 0, 1);
            Vec3 at = f.at().add(0, 1, 0);
            // A fixed radius of 2.3 blocks, raised one block above the cue point.
            flash(glows, at, floor(level, at, 2.3f), 2.3f, f.color(), 1 - k);
        }
        // Rescues and embers are drawn at any distance.
        for (Rescue r : RESCUES) drawRescue(glows, r, time);
        for (Ember ember : EMBERS) drawEmber(glows, ember, frame);
    }

    /** A glowing point with a short streak behind it. */
    private static void drawEmber(Glows glows, Ember ember, float frame) {
        Vec3 at = ember.last.lerp(ember.at, frame);
        // Fraction of life left. For example, life 20, age 5 and frame 0.5 give 0.725.
        float k = 1 - (ember.age + frame) / ember.life;
        // fades with age and close to the camera
        float fade = k * (float) Mth.clamp((at.distanceTo(eye) - 1.0) / 1.5, 0, 1);
        if (fade <= 0.02f) return;
        // Shrinks to 55% of its size as life runs out.
        float scale = ember.size * (0.55f + 0.45f * k);
        // A wide coloured glow under a smaller, whitened core.
        glows.billboard(StarFx.GLOW, at, scale * 2.2f, 0, ember.color, 0.55f * fade);
        glows.billboard(StarFx.GLOW, at, scale * 0.8f, 0,
                Rgb.mix(ember.color, 0xFFFFFF, 0.7f), 0.95f * fade);
        // a short tail against the motion
        Vec3 tail = at.subtract(ember.motion.scale(2.5));
        // Skipped when the tail is shorter than 0.05 blocks.
        if (Quality.glow() && tail.distanceToSqr(at) > 0.0025)
            glows.ribbon(StarFx.STREAK, List.of(tail, at), new float[]{0, scale * 0.9f},
                    new float[]{0, 0.7f * fade}, ember.color, true, 0);
    }

    /** A flash: a rising halo, a flare, a ring and glints, plus a pool on the ground below when
     *  the ground is within the radius. */
    private static void flash(Glows glows, Vec3 at, float above, float radius, int color, float k) {
        // k is strength, falling from 1 to 0. freshness rises as it falls and drives the
        // expansion.
        if (k <= 0) return;
        float freshness = 1 - k;
        // Falls faster than k: at k = 0.5, bloom is 0.25.
        float bloom = k * k;
        if (Quality.high()) {
            Vec3 center = at.add(0, radius * 0.18f * freshness, 0);
            float bloomRadius = radius * (0.75f + 0.4f * freshness);
            // skipped when the camera is inside the halo
            if (center.distanceTo(eye) > bloomRadius * 1.5f)
                glows.halo(center, bloomRadius, Rgb.mix(color, 0xFF7A30, 0.35f),
                        0.2f * Mth.sqrt(k), above + radius * 0.18f * freshness);
        }
        float flareRadius = radius * (0.6f + 0.4f * freshness);
        double distance = at.distanceTo(eye);
        // up close the flare shrinks, down to 70% of its size
        double swell = distance / (2 * flareRadius);
        // Example: a flare radius of 2 seen from 2 blocks gives swell 0.5. That is clamped to 0.7,
        // so the size becomes 1.4.
        float flareSize = flareRadius * (float) Mth.clamp(swell, 0.7, 1);
        // The inner core ratio is capped at 0.9 of the flare size.
        glows.flare(at, flareSize, color, 0.5f * k,
                java.lang.Math.min(0.9f, radius * (0.22f + 0.14f * freshness) / flareSize),
                Rgb.mix(color, 0xFFFFFF, 0.75f), 0.95f * bloom, above);
        // The ring grows from 20% to 100% of the radius while thinning as k falls.
        glows.ring(at, radius * (0.2f + 0.8f * freshness),
                radius * (0.05f + 0.09f * k), Rgb.mix(color, 0xFFFFFF, 0.35f),
                0.85f * k, above);
        // Glints need glow quality. The second is smaller, fainter and turned by a fixed angle.
        if (Quality.glow()) {
            glows.glint(at, radius * (0.9f + 0.6f * freshness), radius * 0.045f, 0,
                    Rgb.mix(color, 0xFFFFFF, 0.6f), 0.9f * bloom, above);
            glows.glint(at, radius * (0.4f + 0.3f * freshness), radius * 0.03f,
                    0.7853982f, Rgb.mix(color, 0xFFFFFF, 0.4f), 0.5f * bloom, above);
        }
        // a pool of light on the ground, weaker the higher the flash stands
        if (above < radius) {
            // Example: radius 2.3 and above 1.0 give a weight of about 0.57. When above is at
            // least the radius, there is no pool.
            float ground = 1 - above / radius;
            // at.y minus above is the surface. The pool sits 0.06 over it.
            Vec3 pool = at.add(0, 0.06 - above, 0);
            float poolBase = radius * (0.5f + 0.7f * freshness);
            // Shrinks toward the camera, down to 60% of its base size.
            float poolRadius = poolBase * (float) Mth.clamp(
                    pool.distanceTo(eye) / (2 * poolBase), 0.6, 1);
            glows.pool(pool, poolRadius, color, 0.55f * k * ground,
                    java.lang.Math.min(0.9f, radius * (0.18f + 0.22f * freshness) / poolRadius),
                    Rgb.mix(color, 0xFFFFFF, 0.6f), 0.5f * bloom * ground);
        }
    }

    /** Height of {@code at} above the first collision surface below it within reach, at least
     *  0.05, or {@link Float#MAX_VALUE} when there is none. */
    private static float floor(ClientLevel level, Vec3 at, float reach) {
        // Starts in the block containing at and steps down ceil(reach) + 2 blocks. For example,
        // reach 2.3 checks 5 blocks. The result is not capped at reach.
        BlockPos.MutableBlockPos column = BlockPos.containing(at).mutable();
        for (int y = 0; y <= Mth.ceil(reach) + 1; y++) {
            VoxelShape shape = level.getBlockState(column).getCollisionShape(level, column);
            if (!shape.isEmpty()) {
                // Uses the top of the shape, so a slab counts at its real height.
                double top = column.getY() + shape.max(Direction.Axis.Y);
                // The 0.05 floor covers a point inside or just under a shape's top.
                return (float) Math.max(0.05, at.y - top);
            }
            column.move(0, -1, 0);
        }
        return Float.MAX_VALUE;
    }

    private static void burst(ClientLevel level, Vec3 camera, Vec3 at, float radius, int color, int count) {
        // through points from the burst to the camera and depth is its length, both used to cull
        // embers aimed at the camera.
        Vec3 through = camera.subtract(at);
        double depth = through.length();
        for (int n = Quality.particles(count); n > 0; n--) {
            Vec3 direction = sphere(1);
            // Steep downward directions are folded to shallow upward ones. For example, y -0.5
            // becomes 0.2.
            if (direction.y < -0.2) direction = new Vec3(direction.x, -direction.y * 0.4, direction.z);
            // with the camera close, skip embers flying toward it
            if (depth < radius * 3 && direction.dot(through) > depth * 0.55) continue;
            // Speed is 7% to 15% of the radius per tick.
            double speed = radius * (0.07 + RANDOM.nextDouble() * 0.08);
            // Starts 15% out from the centre, lives 12 to 23 ticks, and is 0.06 to 0.11 in size.
            ember(at.add(direction.scale(radius * 0.15)), direction.scale(speed),
                    Rgb.mix(color, 0xFFF0C8, RANDOM.nextFloat() * 0.5f),
                    12 + RANDOM.nextInt(12), 0.06f + RANDOM.nextFloat() * 0.05f,
                    // a third drift upward, the rest sink
                    n % 3 == 0 ? 0.006f : -0.004f);
        }
    }

    /** A flat ring of embers pushed outward. */
    private static void ripple(ClientLevel level, Vec3 camera, Vec3 at, float radius, int color, int count) {
        // Starts 35% to 55% of the radius out with ±0.3 vertical jitter. It moves outward at 0.18
        // to 0.28, and with zero rise only drag slows it.
        for (int n = Quality.particles(count); n > 0; n--) {
            double angle = RANDOM.nextDouble() * java.lang.Math.PI * 2;
            Vec3 out = new Vec3(Math.cos(angle), 0, Math.sin(angle));
            ember(at.add(out.scale(radius * (0.35 + RANDOM.nextDouble() * 0.2)))
                            .add(0, (RANDOM.nextDouble() - 0.5) * 0.6, 0),
                    out.scale(0.18 + RANDOM.nextDouble() * 0.1),
                    Rgb.mix(color, 0xFFFFFF, 0.2f + RANDOM.nextFloat() * 0.5f),
                    14 + RANDOM.nextInt(10), 0.05f + RANDOM.nextFloat() * 0.04f, 0);
        }
    }

    /** Adds an ember unless the cap is reached. */
    private static void ember(Vec3 at, Vec3 motion, int color, int life, float size, float rise) {
        // Once at the cap, new embers are dropped without notice.
        if (EMBERS.size() < EMBERS_MOST)
            EMBERS.add(new Ember(at, motion, color, life, size, rise));
    }

    /** Whether the camera lies within {@code width} of the segment from {@code strike} to
     *  {@code ground}. */
    private static boolean passes(Vec3 strike, Vec3 ground, Vec3 camera, double width) {
        Vec3 span = ground.subtract(strike);
        // A near-zero segment uses its start point. Otherwise the camera is projected onto the
        // segment and clamped to its ends.
        double along = span.lengthSqr() < 1e-6 ? 0
                : Mth.clamp(camera.subtract(strike).dot(span) / span.lengthSqr(), 0, 1);
        return strike.add(span.scale(along)).distanceToSqr(camera) < width * width;
    }

    /** A tilted vortex of rings around a bright throat, with a faint shell, and a flash when
     *  the well evaporates. */
    private static void drawWell(Glows glows, ClientLevel level,
                                 Well well, float time, Vec3 eye) {
        float age = time - well.start();
        // Ramps in over 6 ticks and fades over the last 10. For example, duration 40 at age 35
        // gives 0.5.
        float life = Mth.clamp(age / 6f, 0, 1) * Mth.clamp((well.duration() - age) / 10f, 0, 1);
        Vec3 center = well.at();
        float r = well.radius();

        if (life > 0) {
            // the vortex plane, tilted from vertical by tilt and turned by turn
            Vec3 axis = new Vec3(Mth.sin(well.tilt()) * Mth.cos(well.turn()),
                    Mth.cos(well.tilt()),
                    Mth.sin(well.tilt()) * Mth.sin(well.turn()));
            // round and other span the ring plane. cos(tilt) is positive for the tilts cue makes,
            // so the axis is never parallel to z and this cross product is non-zero.
            Vec3 round = axis.cross(new Vec3(0, 0, 1)).normalize();
            Vec3 other = axis.cross(round).normalize();
            // concentric rings, hot inside and darker outside
            int sheets = Quality.layers(4);
            for (int sheet = 0; sheet < sheets; sheet++) {
                float t = sheets == 1 ? 0.5f : (float) sheet / (sheets - 1);
                // Ring radii run from 34% to 84% of the well radius.
                float rim = r * (0.34f + 0.5f * t);
                int color = t < 0.5f ? Rgb.mix(0xFFF2CC, 0xFF7020, t * 2)
                        : Rgb.mix(0xFF7020, 0xA83418, (t - 0.5f) * 2);
                List<Vec3> loop = new ArrayList<>();
                // 41 points, with the last repeating the first so the loop closes.
                for (int i = 0; i <= 40; i++) {
                    float angle = i * Mth.TWO_PI / 40;
                    loop.add(center.add(round.scale(Mth.cos(angle) * rim))
                            .add(other.scale(Mth.sin(angle) * rim)));
                }
                // The last argument scrolls the texture. Inner sheets scroll faster, and against
                // the lip arcs.
                glows.ribbon(StarFx.ARC, loop, fill(loop.size(), 0.42f + 0.3f * t),
                        near(loop, life * (1 - 0.3f * t)), color, true,
                        -age * (0.12f - 0.06f * t));
                // A wider, fainter copy of each sheet, for glow quality only.
                if (Quality.glow()) glows.ribbon(StarFx.ARC, loop,
                        fill(loop.size(), 0.9f + 0.4f * t), near(loop, life * 0.35f),
                        color, true, -age * 0.05f);
            }

            // two half-circle arcs framing the throat, facing the camera
            Vec3 facing = center.subtract(eye).normalize();
            Vec3 sideways = facing.cross(new Vec3(0, 1, 0));
            // Falls back to x when the camera looks almost straight up or down.
            sideways = sideways.lengthSqr() < 1e-4 ? new Vec3(1, 0, 0) : sideways.normalize();
            Vec3 deep = sideways.cross(facing).normalize();
            // Edge 0 is a full half circle. Edge 1 is a flatter, dimmer half on the opposite side.
            for (int edge = 0; edge < 2; edge++) {
                List<Vec3> lip = new ArrayList<>();
                for (int i = 0; i <= 16; i++) {
                    float side = i * Mth.PI / 16;
                    lip.add(center.add(sideways.scale(Mth.cos(side) * r * 0.36f))
                            .add(deep.scale(Mth.sin(side) * r * (edge == 0 ? 0.36f : -0.3f))));
                }
                glows.ribbon(StarFx.ARC, lip, fill(lip.size(), edge == 0 ? 0.32f : 0.16f),
                        near(lip, life * (edge == 0 ? 1f : 0.6f)),
                        0xFFE0A8, true, age * 0.05f);
            }
            // a dark core with bright, breathing rims
            glows.shadow(center, r * 0.33f, life);
            // breath swings the rim size by ±3% as age advances, so the bright edges around the
            // dark core pulse.
            float breath = 1 + 0.03f * Mth.sin(age * 0.35f);
            glows.ring(center, r * 0.345f * breath, r * 0.11f, 0xFF9A38, life * 0.55f);
            glows.ring(center, r * 0.335f * breath, r * 0.035f, 0xFFF4D8, life);
            if (Quality.glow()) glows.halo(center, r * 1.25f, well.color(), life * 0.2f);

            // a ring just below the centre and a slowly turning vertical ring
            List<Vec3> shadow = new ArrayList<>(), offShadow = new ArrayList<>();
            for (int i = 0; i <= 48; i++) {
                float angle = i * Mth.TWO_PI / 48;
                // A horizontal ring 0.2 below the centre.
                shadow.add(center.add(Mth.cos(angle) * r, -0.2, Mth.sin(angle) * r));
                float leaning = age * 0.01f;
                // A vertical ring that swings about the y axis at 0.01 radians per tick.
                offShadow.add(center.add(Mth.cos(angle) * r * Mth.cos(leaning),
                                Mth.sin(angle) * r,
                                Mth.cos(angle) * r * Mth.sin(leaning)));
            }
            glows.ribbon(StarFx.ARC, shadow, fill(shadow.size(), 0.12f),
                    near(shadow, life * 0.45f), well.color(), true, age * 0.03f);
            glows.ribbon(StarFx.ARC, offShadow, fill(offShadow.size(), 0.08f),
                    near(offShadow, life * 0.25f), well.color(), true, age * 0.03f);
        }

        // Plays for 12 ticks after the duration. tick keeps the well for 16.
        if (well.evaporate() && age >= well.duration() && age < well.duration() + 12) {
            // Falls from 1 to 0 over those 12 ticks.
            float k = 1 - (age - well.duration()) / 12;
            flash(glows, center, floor(level, center, r * 1.7f), r * 1.7f, 0xFFE2A8, k);
        }
    }

    /** Shrinking rings and inward strands, then a flash and, for a pulsar, a glint with two
     *  sweeping beams. */
    private static void drawSqueeze(Glows glows, ClientLevel level,
                                    Squeeze squeeze, float time) {
        float age = time - squeeze.start();
        Vec3 center = squeeze.at();
        float radius = squeeze.radius();

        // Each coil starts 0.8 ticks after the previous one and closes over SQUEEZE + 1 = 5 ticks.
        // For example, coil 2 at age 3 gives k = 0.28, so its radius is 72%.
        if (age < 6) {
            int coils = Quality.layers(3);
            for (int coil = 0; coil < coils; coil++) {
                float k = Mth.clamp((age - coil * 0.8f) / (SQUEEZE + 1), 0, 1);
                if (k >= 1) continue;
                float rim = radius * (1 - k);
                // Coils sit at heights 0.2, 0.8 and 1.4.
                double height = 0.2 + coil * 0.6;
                List<Vec3> loop = new ArrayList<>();
                for (int i = 0; i <= 36; i++) {
                    float angle = i * Mth.TWO_PI / 36;
                    loop.add(center.add(Mth.cos(angle) * rim, height, Mth.sin(angle) * rim));
                }
                glows.ribbon(StarFx.ARC, loop, fill(loop.size(), 0.18f),
                        near(loop, (1 - k) * 0.85f), squeeze.core(), true, age * 0.2f);
            }
            // strands at varied angles and heights, drawn inward as the coil closes
            int strands = Quality.high() ? 14 : Quality.low() ? 6 : 10;
            // Closes over 5 ticks. Strand tips shrink to 10% of the radius and the inner ends to
            // 45% of that.
            float coil = Mth.clamp(age / 5f, 0, 1);
            for (int i = 0; i < strands; i++) {
                // The hash jitter is fixed by start time and index, so strands hold still from
                // frame to frame.
                float angle = i * Mth.TWO_PI / strands + hash(squeeze.start(), i) * 0.5f;
                float height = 0.3f + hash(squeeze.start(), i + 40) * 1.8f;
                float outer = radius * (1 - coil * 0.9f);
                float inner = outer * 0.45f;
                Vec3 high = center.add(Mth.cos(angle) * outer, height, Mth.sin(angle) * outer);
                Vec3 low = center.add(Mth.cos(angle + 0.25f) * inner,
                        height * 0.6f + 0.4f, Mth.sin(angle + 0.25f) * inner);
                glows.ribbon(StarFx.STREAK, List.of(high, low), new float[]{0.05f, 0.14f},
                        new float[]{0.2f * (1 - coil), 0.9f * (1 - coil * 0.6f)},
                        squeeze.filaments(), true, 0);
            }
        }

        // The flash window runs from age 4 to 18, beside the burst that tick spawns.
        if (age >= SQUEEZE && age < SQUEEZE + 14) {
            float k = 1 - (age - SQUEEZE) / 14;
            Vec3 shoulder = center.add(0, 1, 0);
            flash(glows, shoulder, floor(level, shoulder, 0.4f + radius * 0.8f),
                    0.4f + radius * 0.8f, squeeze.core(), k);
        }

        if (squeeze.pulsar() > 0) {
            // Beams run from the burst until pulsar ticks later.
            if (age < SQUEEZE || age > SQUEEZE + squeeze.pulsar()) return;
            float pop = age - SQUEEZE;
            // Ramps in over 3 ticks and fades over the last 6.
            float life = Mth.clamp(pop / 3f, 0, 1)
                    * Mth.clamp((squeeze.pulsar() - pop) / 6f, 0, 1);
            Vec3 guardian = center.add(0, 1, 0);
            float reach = floor(level, guardian, 1.5f);
            glows.halo(guardian, 1.5f, squeeze.core(), life * 0.5f, reach);
            glows.halo(guardian, 0.55f, 0xFFFFFF, life, reach);
            glows.glint(guardian, 1.6f, 0.09f, pop * Mth.TWO_PI / 16 + 0.7853982f,
                    Rgb.mix(squeeze.core(), 0xFFFFFF, 0.6f), life * 0.8f);
            // The beams turn once every 16 ticks. There are two, opposite each other, each 6
            // blocks long.
            float spin = pop * Mth.TWO_PI / 16;
            for (int i = 0; i < 2; i++) {
                float angle = spin + i * Mth.PI;
                Vec3 tip = guardian.add(Mth.cos(angle) * 6.0, 0, Mth.sin(angle) * 6.0);
                // a beam tapering toward its tip
                List<Vec3> thread = List.of(guardian, guardian.lerp(tip, 0.25),
                        guardian.lerp(tip, 0.5), guardian.lerp(tip, 0.75), tip);
                // The camera fade times a taper that reaches zero at the tip.
                float[] weight = near(thread, life);
                float[] taper = {0.95f, 0.78f, 0.6f, 0.3f, 0f};
                for (int point = 0; point < weight.length; point++) weight[point] *= taper[point];
                glows.ribbon(StarFx.STREAK, thread, new float[]{0.4f, 0.31f, 0.22f, 0.14f, 0.06f},
                        weight, Rgb.mix(squeeze.core(), 0xFFFFFF, 0.4f), true, 0);
            }
        }
    }

    /** A bubble around its entity: an opening flash, a turning rim with ticks, two hands,
     *  a half meridian and horizontal rungs. */
    private static void drawBubble(Glows glows, ClientLevel level, Bubble bubble,
                                   Vec3 at, float time) {
        float age = time - bubble.start();
        // Ramps in over 5 ticks and fades over the last 8 of the duration.
        float life = Mth.clamp(age / 5f, 0, 1)
                * Mth.clamp((bubble.duration() - age) / 8f, 0, 1);
        // Also returns on the exact start, when age is 0.
        if (life <= 0) return;
        float radius = bubble.radius();
        // The opening flash fades over 9 ticks.
        if (age < 9) flash(glows, at, floor(level, at, radius * 0.8f),
                radius * 0.8f, bubble.color(), 1 - age / 9);

        // the rim at the bubble's base
        Vec3 base = at.add(0, -0.7, 0);
        List<Vec3> equator = new ArrayList<>();
        for (int i = 0; i <= 48; i++) {
            float angle = i * Mth.TWO_PI / 48;
            equator.add(base.add(Mth.cos(angle) * radius, 0, Mth.sin(angle) * radius));
        }
        glows.ribbon(StarFx.ARC, equator, fill(equator.size(), 0.24f),
                near(equator, life * 0.9f), bubble.color(), true, -age * 0.05f);
        if (Quality.glow()) glows.ribbon(StarFx.ARC, equator, fill(equator.size(), 0.6f),
                near(equator, life * 0.3f), bubble.color(), true, age * 0.02f);
        // twelve slowly turning ticks across the rim, every third one longer and wider
        for (int i = 0; i < 12; i++) {
            float angle = i * Mth.TWO_PI / 12 - age * 0.01f;
            // Every third tick starts further in and is drawn wider.
            float rim = i % 3 == 0 ? 0.82f : 0.9f;
            Vec3 inside = base.add(Mth.cos(angle) * radius * rim, 0,
                    Mth.sin(angle) * radius * rim);
            Vec3 outside = base.add(Mth.cos(angle) * radius * 1.04f, 0,
                    Mth.sin(angle) * radius * 1.04f);
            glows.ribbon(StarFx.STREAK, List.of(inside, outside),
                    new float[]{i % 3 == 0 ? 0.3f : 0.18f, i % 3 == 0 ? 0.3f : 0.18f},
                    new float[]{life, life}, Rgb.mix(bubble.color(), 0xFFFFFF, 0.5f),
                    true, 0);
        }

        // two hands turning at different speeds
        float[] grasp = {-age * 0.09f, -age * 0.012f};
        // The faster hand reaches 85% of the radius, the slower one 62%.
        float[] reach = {0.85f, 0.62f};
        for (int i = 0; i < 2; i++) {
            Vec3 a = base.add(Mth.cos(grasp[i]) * radius * 0.3f, 0.02,
                    Mth.sin(grasp[i]) * radius * 0.3f);
            Vec3 b = base.add(Mth.cos(grasp[i]) * radius * reach[i], 0.02,
                    Mth.sin(grasp[i]) * radius * reach[i]);
            glows.ribbon(StarFx.STREAK, List.of(a, b), new float[]{0.16f, 0.08f},
                    new float[]{life * 0.9f, life * 0.9f}, 0xFFF2CC, true, 0);
        }

        // a slowly turning half meridian over the top
        List<Vec3> inlet = new ArrayList<>();
        // Turns the meridian about the vertical at 0.02 radians per tick.
        float preen = age * 0.02f;
        for (int i = 0; i <= 40; i++) {
            float angle = i * Mth.PI / 40;
            // Sweeps from angle 0 to π over the top, with the height scaled to 90%.
            inlet.add(at.add(Mth.cos(angle) * radius * Mth.cos(preen), Mth.sin(angle) * radius * 0.9f - 0.7f,
                    Mth.cos(angle) * radius * Mth.sin(preen)));
        }
        glows.ribbon(StarFx.ARC, inlet, fill(inlet.size(), 0.1f),
                near(inlet, life * 0.35f), bubble.color(), true, age * 0.02f);

        // horizontal rungs of the sphere above the rim
        for (int i = 1; i <= Quality.layers(2); i++) {
            // Rungs sit at 30% steps above the rim height. For example, radius 3 and i = 1 give h
            // = 0.9 and a rung radius of about 2.86. The max guards against h exceeding the
            // radius.
            float h = i * radius * 0.3f;
            float r = Mth.sqrt(Math.max(0, radius * radius - h * h));
            List<Vec3> rung = new ArrayList<>();
            for (int s = 0; s <= 36; s++) {
                float angle = s * Mth.TWO_PI / 36;
                rung.add(at.add(Mth.cos(angle) * r, h - 0.7, Mth.sin(angle) * r));
            }
            glows.ribbon(StarFx.ARC, rung, fill(rung.size(), 0.08f), near(rung, life * 0.25f),
                    bubble.color(), true, -age * 0.03f);
        }
    }

    /**
     * The opening (halos, ring, heat ring and rays) plays for 12 ticks. A column with a halo stays
     * for linger ticks. Both are dimmed near the camera.
     */
    private static void drawDawn(Glows glows, ClientLevel level, Dawn dawn, float time, Vec3 eye) {
        float age = time - dawn.start();
        Vec3 at = dawn.at();
        float r = dawn.radius();
        // dimmed when the camera is close
        float dusk = at.distanceTo(eye) < 2.5 ? 0.35f : 1f;

        if (age < 12) {
            // k grows over 9 ticks. fade holds at 1 for 3 ticks, then reaches 0 at age 12.
            float k = Mth.clamp(age / 9f, 0, 1);
            float fade = 1 - Mth.clamp((age - 3) / 9f, 0, 1);
            // Halo size is capped at 2.2.
            float lift = java.lang.Math.min(2.2f, 1f + r * 0.25f * k);
            float surface = floor(level, at, lift * 1.25f);
            glows.halo(at, lift * 1.25f, Rgb.mix(dawn.color(), 0xFFFFFF, 0.5f),
                    fade * 0.7f * dusk, surface);
            glows.halo(at, lift * 0.5f, 0xFFFFFF, fade * 0.8f * dusk, surface);
            glows.ring(at, 0.5f + r * 0.6f * k, 0.2f + r * 0.05f, dawn.color(), fade * 0.7f);
            List<Vec3> heat = new ArrayList<>();
            for (int i = 0; i <= 48; i++) {
                float angle = i * Mth.TWO_PI / 48;
                // Expands to the full radius 0.9 below the centre.
                heat.add(at.add(Mth.cos(angle) * r * k, -0.9, Mth.sin(angle) * r * k));
            }
            glows.ribbon(StarFx.ARC, heat, fill(heat.size(), 0.3f), near(heat, fade * 0.8f),
                    dawn.color(), true, age * 0.1f);

            // rays bursting outward, mostly upward
            int shafts = Quality.high() ? 16 : Quality.low() ? 6 : 11;
            for (int i = 0; i < shafts; i++) {
                float angle = hash(dawn.start(), i) * Mth.TWO_PI;
                // hash gives [0, 1), so the elevation runs from -0.36 to 0.84 radians.
                float rise = (hash(dawn.start(), i + 50) - 0.3f) * 1.2f;
                Vec3 dir = new Vec3(Mth.cos(angle) * Mth.cos(rise), Mth.sin(rise),
                        Mth.sin(angle) * Mth.cos(rise));
                Vec3 near = at.add(dir.scale(1.2));
                // Rays start 1.2 out and lengthen by radius times k.
                Vec3 far = at.add(dir.scale(1.2 + r * k));
                glows.ribbon(StarFx.STREAK, List.of(near, far), new float[]{0.3f, 0.03f},
                        new float[]{fade * 0.7f, 0f}, 0xFFF6D0, true, 0);
            }
        }

        // a lingering column of light with a halo at its foot
        if (dawn.linger() > 0 && age < dawn.linger()) {
            // Ramps in over 6 ticks and fades over the last 10 of linger.
            float k = Mth.clamp(age / 6f, 0, 1) * Mth.clamp((dawn.linger() - age) / 10f, 0, 1);
            float flicker = 0.85f + 0.15f * Mth.sin(age * 0.3f);
            Vec3 foot = at.add(0, -1, 0);
            // 8 blocks tall, narrowing to a quarter of its base width at the top.
            glows.ribbon(StarFx.STREAK, List.of(foot, foot.add(0, 4, 0), foot.add(0, 8, 0)),
                    new float[]{r * 0.25f, r * 0.2f, r * 0.05f},
                    new float[]{k * 0.45f * flicker, k * 0.3f * flicker, 0},
                    dawn.color(), true, age * 0.04f);
            // The halo radius is at most 2.5 × 1.2 = 3.
            glows.halo(foot.add(0, 0.3, 0), java.lang.Math.min(2.5f, r * 0.3f) * 1.2f, dawn.color(),
                    k * 0.4f * dusk);
        }
    }

    /** Stones roll out and back on each ring, with a glowing front line. */
    private static void drawMill(Glows glows, Mill mill, float time,
                                 PoseStack pose, SubmitNodeCollector collector, Vec3 eye) {
        for (int i = 0; i < mill.rings; i++) {
            float age = time - mill.start - i * ECHO;
            if (age < 0 || age > mill.pass() * 2) continue;
            float reach = reach(mill, age);
            // spin is the distance rolled. At the turn it jumps from +radius to -radius, and the
            // sign flip below negates it back to +radius, so the roll carries on smoothly and then
            // unwinds toward zero.
            float spin = age > mill.pass() ? age * mill.speed - 2 * mill.radius : age * mill.speed;
            // on the way back the stones roll the other way
            int away = age > mill.pass() ? 1 : 0;
            // The front line is drawn only once the ring is more than 0.6 out.
            if (reach > 0.6f) {
                List<Vec3> front = new ArrayList<>();
                for (int i2 = 0; i2 <= 40; i2++) {
                    float angle = i2 * Mth.TWO_PI / 40;
                    front.add(mill.at.add(Mth.cos(angle) * reach, 0.08, Mth.sin(angle) * reach));
                }
                glows.ribbon(StarFx.ARC, front, fill(front.size(), 0.22f),
                        near(front, 0.45f), mill.color, true, time * 0.1f);
            }
            for (int k = 0; k < mill.count; k++) {
                double angle = angle(mill, i, k);
                Vec3 at = new Vec3(mill.at.x + Math.cos(angle) * reach,
                        mill.heights[i][k] + 0.45,
                        mill.at.z + Math.sin(angle) * reach);
                pose.pushPose();
                // The pose is camera-relative, so the stone is placed at its offset from eye.
                pose.translate(at.x - eye.x, at.y - eye.y, at.z - eye.z);
                // roll about the tangent of the ring
                Vector3f axis = new Vector3f((float) -Math.sin(angle), 0, (float) Math.cos(angle));
                // Dividing by 0.45 rolls each stone like a wheel of that radius. k × 1.3 staggers
                // the stones.
                pose.mulPose(new Matrix4f().rotate((away != 0 ? -1f : 1f) * spin / 0.45f + k * 1.3f, axis));
                // the stone is an item model, enlarged
                pose.rotate(Axis.YP, k * 0.9f);
                pose.scale(1.7f, 1.7f, 1.7f);
                // Submits with a fixed light value and no overlay.
                mill.stone.submit(pose, collector, 15728880,
                        OverlayTexture.NO_OVERLAY, 0);
                pose.popPose();
                // A soft glow just under each stone.
                glows.billboard(StarFx.GLOW, at.add(0, -0.3, 0), 0.7f, 0, mill.color, 0.3f);
            }
        }
    }

    /** A glowing frame at each end of the gate, joined by an arc overhead. */
    private static void drawGate(Glows glows, Gate gate, float time) {
        float age = time - gate.start();
        // Grows over 6 ticks and fades over the last 10 of stand.
        float grow = Mth.clamp(age / 6f, 0, 1);
        float fade = Mth.clamp((gate.stand() - age) / 10f, 0, 1);
        if (grow * fade <= 0) return;
        // Horizontal, perpendicular to facing.
        Vec3 width = new Vec3(-gate.facing().z, 0, gate.facing().x);
        float span = 0.75f * grow;
        float rise = 2.3f * grow;
        for (Vec3 post : new Vec3[] {gate.near(), gate.far()}) {
            // a and b are the bottom corners and c and d the top ones. The order a, b, d, c, a
            // closes the rectangle.
            Vec3 a = post.add(width.scale(-span)).add(0, 0.05, 0);
            Vec3 b = post.add(width.scale(span)).add(0, 0.05, 0);
            Vec3 c = a.add(0, rise, 0), d = b.add(0, rise, 0);
            List<Vec3> thread = List.of(a, b, d, c, a);
            glows.ribbon(StarFx.ARC, thread, fill(5, 0.26f), near(thread, fade), gate.color(),
                    true, age * 0.2f);
            // A wider, fainter pass, scrolled the other way.
            glows.ribbon(StarFx.ARC, thread, fill(5, 0.5f), near(thread, fade * 0.3f),
                    gate.color(), true, -age * 0.1f);
            // a thin white frame just inside the outer one
            Vec3 inset = width.scale(0.12);
            // Inset 0.12 on every side.
            List<Vec3> inner = List.of(a.add(inset).add(0, 0.12, 0), b.subtract(inset).add(0, 0.12, 0),
                    d.subtract(inset).add(0, -0.12, 0), c.add(inset).add(0, -0.12, 0),
                    a.add(inset).add(0, 0.12, 0));
            glows.ribbon(StarFx.ARC, inner, fill(5, 0.06f), near(inner, fade * 0.6f), 0xFFFFFF,
                    true, -age * 0.3f);
            // A brightness pulse of ±0.1.
            float k = 0.32f + 0.1f * Mth.sin(age * 0.35f);
            glows.plate(StarFx.GLOW, a, b, d, c, gate.color(), fade * grow * k, true, 0, 0, 1, 1);
            // a texture scrolling up through the frame
            float climb = age * 0.03f % 1;
            glows.plate(StarFx.ARC, a, b, d, c, 0xE6F8FF, fade * grow * 0.25f, true,
                    0, climb, 1, climb + 1);
            for (Vec3 nail : new Vec3[] {a, b, d, c})
                glows.billboard(StarFx.GLOW, nail, 0.14f, 0, 0xE6F8FF, fade * 0.9f);
        }
        // a curved arc from one end to the other, above both frames
        Vec3 under = gate.near().add(0, 2.6, 0), over = gate.far().add(0, 2.6, 0);
        // The control point is the midpoint raised 1.2 blocks.
        Vec3 top = under.lerp(over, 0.5).add(0, 1.2, 0);
        List<Vec3> pencil = new ArrayList<>();
        for (int i2 = 0; i2 <= 12; i2++) {
            float k2 = i2 / 12f;
            // Interpolating between two lerps gives a quadratic Bezier through the ends.
            pencil.add(under.lerp(top, k2).lerp(top.lerp(over, k2), k2));
        }
        glows.ribbon(StarFx.ARC, pencil, fill(pencil.size(), 0.06f),
                near(pencil, fade * grow * 0.3f), gate.color(), true, age * 0.3f);
    }

    /** Threads spiralling up from far below to the rescue point, three rising spirals around
     *  it and a halo. */
    private static void drawRescue(Glows glows, Rescue rescue, float time) {
        float age = time - rescue.start();
        // Fades linearly over 30 ticks, matching tick's removal.
        float life = 1 - Mth.clamp(age / 30f, 0, 1);
        int weave = Quality.layers(5);
        for (int w = 0; w < weave; w++) {
            float base = w * Mth.TWO_PI / weave;
            List<Vec3> thread = new ArrayList<>();
            for (int i = 0; i <= 12; i++) {
                float k = i / 12f;
                // Each thread winds 3 radians along its length and turns 0.1 radians a tick.
                float angle = base + k * 3f + age * 0.1f;
                // The spiral radius narrows from 2 at the bottom to 0.5 at the top.
                float lace = 0.5f + (1 - k) * 1.5f;
                // Rises from 18 blocks below to 1.6 above the rescue point.
                thread.add(rescue.to().add(Mth.cos(angle) * lace, -18 * (1 - k) + k * 1.6f,
                        Mth.sin(angle) * lace));
            }
            float[] grow = new float[thread.size()];
            // Alpha rises from zero at the bottom to life × 0.9 at the top.
            for (int i = 0; i < grow.length; i++) grow[i] = life * 0.9f * i / (grow.length - 1);
            glows.ribbon(StarFx.ARC, thread, fill(thread.size(), 0.08f), grow, rescue.color(),
                    true, age * 0.4f);
        }

        for (int s = 0; s < 3; s++) {
            List<Vec3> spiral = new ArrayList<>();
            for (int i = 0; i <= 20; i++) {
                float k = i / 20f;
                // Three spirals, 120° apart, each winding 9 radians and turning against the
                // threads.
                float angle = s * Mth.TWO_PI / 3 + k * 9 - age * 0.25f;
                float wind = 0.8f + 0.3f * Mth.sin(k * Mth.PI);
                // Grows to full height 2.4 over 8 ticks.
                spiral.add(rescue.to().add(Mth.cos(angle) * wind, k * 2.4f * Math.min(1, age / 8),
                        Mth.sin(angle) * wind));
            }
            glows.ribbon(StarFx.ARC, spiral, fill(spiral.size(), 0.09f),
                    near(spiral, life * 0.95f), rescue.color(), true, age * 0.3f);
        }
        glows.halo(rescue.to().add(0, 0.2, 0), 1.4f, rescue.color(), life * 0.6f, 0.2f);
    }

    /** Distance of a ring from the centre: outward on the first pass, back on the second. */
    private static float reach(Mill mill, float age) {
        // Clamped at zero, so the ring never passes the centre.
        return age <= mill.pass() ? age * mill.speed
                : Math.max(0, mill.radius - (age - mill.pass()) * mill.speed);
    }

    /** Stones are evenly spaced; ring one is offset by half a step from ring zero. */
    private static double angle(Mill mill, int ring, int slot) {
        // For example, 8 stones are 45° apart, and ring one is shifted 22.5°.
        return (ring == 1 ? java.lang.Math.PI / mill.count : 0)
                + slot * java.lang.Math.PI * 2 / mill.count;
    }

    /** A uniformly random point on a sphere of the given radius. */
    private static Vec3 sphere(double radius) {
        // A uniform z and a uniform angle give uniform coverage of the sphere.
        double z = RANDOM.nextDouble() * 2 - 1;
        double angle = RANDOM.nextDouble() * java.lang.Math.PI * 2;
        double edge = Math.sqrt(1 - z * z);
        return new Vec3(Math.cos(angle) * edge * radius, z * radius, Math.sin(angle) * edge * radius);
    }

    /** Spawns a gear particle, skipping ones very close to the camera. */
    private static void spawn(ClientLevel level, Vec3 camera, String kind, int color, float scale,
                              Vec3 at, Vec3 motion) {
        double distance = at.distanceTo(camera);
        // Within 2.5 blocks nothing spawns. At 3 blocks the scale is halved.
        if (distance < 2.5) return;
        // nearby particles are drawn smaller, down to 40%
        scale *= (float) Mth.clamp(distance / 6.0, 0.4, 1.0);
        level.addParticle(GearFx.particle(kind, color, scale),
                at.x, at.y, at.z, motion.x, motion.y, motion.z);
    }

    /** Per-point alphas, faded out for points close to the camera. */
    private static float[] near(List<Vec3> points, float alpha) {
        // Zero within 0.8 blocks of eye, reaching full strength 2.5 blocks out.
        float[] weights = new float[points.size()];
        for (int i = 0; i < weights.length; i++)
            weights[i] = alpha * (float) Mth.clamp((points.get(i).distanceTo(eye) - 0.8) / 1.7, 0, 1);
        return weights;
    }

    /**
     * Builds an array of count copies of value, such as the even ribbon widths passed to
     * Glows.ribbon.
     */
    private static float[] fill(int count, float value) {
        float[] values = new float[count];
        java.util.Arrays.fill(values, value);
        return values;
    }

    private static float hash(long time, int salt) {
        // Mixes time and salt so the same pair always gives the same result.
        long value = time * 0x9E3779B97F4A7C15L + salt * 0xC2B2AE3D27D4EB4FL;
        value = (value ^ value >>> 31) * 0xBF58476D1CE4E5B9L;
        // Keeps the top 24 bits, so the result is in [0, 1).
        return ((value ^ value >>> 29) >>> 40) / (float) (1 << 24);
    }
}
