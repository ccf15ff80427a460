package me.welbevik.unbound.client.moment;

import java.util.ArrayList;
import java.util.List;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.client.Quality;
import me.welbevik.unbound.client.gui.TabletScreen;
import me.welbevik.unbound.client.sound.OwnSounds;
import me.welbevik.unbound.network.MomentPayload;
import me.welbevik.unbound.registry.ModSounds;
import me.welbevik.unbound.util.Num;
import me.welbevik.unbound.util.Rgb;
import me.welbevik.unbound.worldgen.Hashing;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Everything currently in flight. A moment is one origin point, one span of
 * ticks, and whatever staging its def asks for; the stage and the scene sum
 * what is here.
 */
public final class ActiveMoments {
    /** One occurrence. Immutable identity, mutable clock. */
    public static final class Playing {
        public final MomentDefs.Def def;
        public final Vec3 at;
        public final int colour;
        public final int accent;
        public final int subject;
        public final long start;
        public final boolean lead;
        public final float facing;

        /** Stable per-occurrence seed, so a beam cue keeps its jags. */
        final int seed;
        final ClientLevel level;

        private int ticks;
        private int sounded;
        private boolean said;
        /**
         * NaN means not yet computed. POSITIVE_INFINITY means computed and nothing was found.
         */
        private double ceiling = Double.NaN;
        private double upper = Double.NaN;

        Playing(MomentDefs.Def def, MomentPayload p, ClientLevel level) {
            this.def = def;
            this.at = new Vec3(p.x(), p.y(), p.z());
            // The payload colour wins over the def's, which wins over the default.
            this.colour = MomentDefs.vivid(
                p.colour() != 0 ? p.colour() & 0xFFFFFF : def.colour() != 0 ? def.colour() : 0x5CE0E8, 0.42f);
            this.accent = def.accent() != 0 ? def.accent() : MomentDefs.pale(colour, 0.6f);
            this.subject = p.subject();
            this.start = p.start();
            this.lead = p.lead();
            this.facing = p.facing();
            // Mixes the start tick with the packed block position, so the same occurrence at the
            // same block gets the same seed on every client and after a rejoin. Overflow just
            // wraps in the int cast.
            this.seed = (int) (p.start() * 31 + BlockPos.containing(at).asLong() * 7);
            this.level = level;
            // Example: start 100, game time 130, duration 80 gives ticks 30; game time 200 gives
            // age 100, which is past the span, so ticks 0.
            long age = level.getGameTime() - p.start();
            // Inside the span, join where it would be; outside it, start from the beginning.
            this.ticks = age < 0 || age > def.duration() ? 0 : (int) age;
        }

        public float age(float partial) {
            return ticks + partial;
        }

        /**
         * Attenuation by distance from the epicentre: full force within 45% of
         * the screen distance, fading to nothing at the screen distance.
         */
        float reach(Vec3 camera) {
            double d = camera.distanceTo(at);
            // With a screen distance of 40, full force runs out to 18 blocks.
            float r = def.screen();
            return 1 - Num.rise(r * 0.45f, r, (float) d);
        }
    }

    /**
     * Callers of playing() get this live list, not a copy.
     */
    private static final List<Playing> PLAYING = new ArrayList<>();

    static {
        // Registration runs once, when this class first loads.
        Stage.source(ActiveMoments::feed);
        MomentScene.source(ActiveMoments::scene);
    }

    private ActiveMoments() {
    }

    /* ── Intake ──────────────────────────────────────────────────────────── */

    public static void play(MomentPayload payload) {
        ClientLevel level = Minecraft.getInstance().level;
        MomentDefs.Def def = MomentDefs.of(payload.id());
        // Without a level, nothing is queued, even a known moment.
        if (level == null) return;
        if (def == null) {
            // An unknown moment is logged and skipped.
            ModCommon.LOGGER.warn("Unknown moment {}", payload.id());
            return;
        }
        // The lead truth epilogue closes an open tablet.
        if (payload.lead() && "epilogue/truth".equals(payload.id())
            && Minecraft.getInstance().gui.screen() instanceof TabletScreen) {
            Minecraft.getInstance().gui.setScreen(null);
        }
        // A repeat at the same spot replaces the one already playing.
        PLAYING.removeIf(p -> p.def == def && p.at.distanceToSqr(payload.x(), payload.y(), payload.z()) < 1.0);
        PLAYING.add(new Playing(def, payload, level));
    }

    public static List<Playing> playing() {
        return PLAYING;
    }

    /* ── Tick ────────────────────────────────────────────────────────────── */

    public static void tick() {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null) {
            if (!PLAYING.isEmpty()) {
                PLAYING.clear();
                Stage.forget();
            }
            return;
        }
        if (PLAYING.isEmpty()) return;

        // Entries stay ten ticks past their duration before removal. Removal also runs while
        // paused.
        PLAYING.removeIf(p -> p.level != level || p.age(0) > p.def.duration() + 10);
        // While paused, clocks stop and no cues fire.
        if (mc.isPaused()) return;

        for (Playing p : PLAYING) {
            p.ticks++;
            float age = p.age(0);
            List<MomentDefs.Sound> snd = p.def.sounds();
            // Cues are consumed in list order. A cue whose time is later than the next one's holds
            // the rest back until it is due.
            while (p.sounded < snd.size() && snd.get(p.sounded).at() <= age) {
                MomentDefs.Sound s = snd.get(p.sounded++);
                // A skipped cue is still consumed: it is not played later.
                if (s.own() != 0 && (s.own() > 0) != OwnSounds.on()) continue;
                // More than six ticks late is dropped. A client joining mid-span skips the earlier
                // cues this way.
                if (age - s.at() >= 6) continue;

                // A vanilla sound is replaced by the moment's own registered
                // voice the first time, and layered otherwise.
                SoundEvent event = SoundEvent.createVariableRangeEvent(s.id());
                if ("minecraft".equals(s.id().getNamespace())) {
                    SoundEvent voice = ModSounds.find(
                        "moment." + p.def.id().replace('/', '.'));
                    if (voiced(p.def)) {
                        // A real speaker is on the cue: the vanilla bed is
                        // only layered under it.
                        event = ModSounds.layer(event);
                    } else if (voice != null) {
                        // The first vanilla cue takes the voice, and every later one is layered.
                        event = p.said ? ModSounds.layer(event) : voice;
                        p.said = true;
                    }
                }
                mc.getSoundManager().play(new SimpleSoundInstance(event,
                    SoundSource.BLOCKS, s.volume(), s.pitch(), SoundInstance.createUnseededRandom(),
                    p.at.x, p.at.y, p.at.z));
            }
        }
    }

    /** Whether the def has a non-vanilla sound that ignores the own-sounds toggle. */
    private static boolean voiced(MomentDefs.Def def) {
        for (MomentDefs.Sound s : def.sounds()) {
            if (s.own() == 0 && !"minecraft".equals(s.id().getNamespace())) return true;
        }
        return false;
    }

    /** Drops every moment and forgets the stage. */
    public static void clear() {
        PLAYING.clear();
        Stage.forget();
    }

    /* ── Staging ─────────────────────────────────────────────────────────── */

    /** Stages every moment playing in the frame's level. */
    private static void feed(Stage.Frame frame) {
        for (Playing p : PLAYING) {
            if (p.level != frame.level) continue;
            float age = p.age(frame.partial);
            MomentDefs.Def def = p.def;
            // The ten trailing ticks in the list stage nothing.
            if (age < 0 || age > def.duration()) continue;

            beams(frame, p, age);

            // The ground pattern, spreading out from the origin.
            MomentDefs.Ground g = def.ground();
            if (g != null && age >= g.env().at()) {
                // Grows at the ground's speed and fades in over the first three ticks.
                float t = age - g.env().at();
                // Example: radius 10, band 2. r stops at 14. fade is 1 up to r 10, falls to 0 at r
                // 12, and stays 0 out to 14.
                float r = Math.min(g.radius() + g.band() * 2, t * g.speed());
                float a = g.env().value(age);
                float fade = Mth.clamp((g.radius() + g.band() - r)
                    / Math.max(0.5f, g.band()), 0, 1) * Math.min(1, t / 3f);
                float striking = 0;
                // The strongest single flash, not the sum, brightens the ground.
                for (MomentDefs.Pulse pu : def.flashes()) striking = Math.max(striking, pu.value(age));

                // The 0.01 drop puts an origin lying on a block top into the block below.
                frame.ground(new Stage.Ground(
                    BlockPos.containing(p.at.x, p.at.y - 0.01, p.at.z), g.pattern(),
                    p.colour, p.accent, g.radius(), r, g.band(),
                    a, fade, a * (0.55f + 0.45f * striking) + striking * 1.1f,
                    g.light() * (1 + 0.8f * striking), g.sigil(), g.sigilSize(), a, p.seed));
            }

            // Shock rings expanding from the origin, weakening as they travel.
            for (MomentDefs.Shock s : def.shocks()) {
                float t = age - s.at();
                float r = t * s.speed();
                // Example: at half reach the strength is a quarter, because fade is squared.
                if (t < 0 || r >= s.reach()) continue;
                float fade = 1 - r / s.reach();
                frame.shock(new Stage.Shock(p.at, r, s.strength() * fade * fade, p.colour));
            }

            sky(frame, p, age);

            MomentDefs.Embers em = def.embers();
            if (em != null) {
                frame.embers(new Stage.Embers(p.at, em.sprite(), p.colour, p.accent,
                    em.count(), em.radius(), em.height(), em.rise(), em.size(),
                    em.env().value(age), p.seed));
            }
        }
    }

    private static void beams(Stage.Frame frame, Playing p, float age) {
        List<MomentDefs.Beam> beams = p.def.beams();
        // A rising camera into a room above narrows the beams.
        MomentDefs.Camera cam = p.def.camera();
        // 0.55 applies only with a rise camera and a room found above.
        float clamp = cam == null || !"rise".equals(cam.kind())
            || upper(p) == Double.POSITIVE_INFINITY ? 1f : 0.55f;
        for (int i = 0; i < beams.size(); i++) {
            MomentDefs.Beam b = beams.get(i);
            float t = age - b.env().at();
            // Charging covers the charge ticks just before the beam's envelope starts.
            boolean charging = t < 0 && b.charge() > 0 && t >= -b.charge();
            // Faded beams are skipped unless charging.
            float light = b.env().value(age);
            if (!charging && light <= 0.004f) continue;

            // Rotates the side and ahead offsets by the facing, in degrees.
            float off = p.facing * Mth.DEG_TO_RAD;
            Vec3 from = p.at.add(
                Mth.cos(off) * b.side() - Mth.sin(off) * b.ahead(),
                b.base(),
                Mth.sin(off) * b.side() + Mth.cos(off) * b.ahead());
            int color = b.colour() != 0 ? MomentDefs.vivid(b.colour(), 0.42f) : p.colour;
            Vec3 hi = from.add(0, b.height(), 0);

            // Example: charge 10 at t -5 gives 6, running 0 to 12 across the window.
            float charge = charging ? (t + b.charge()) / b.charge() * 12f : 0;
            float width = b.width() * clamp * (clamp < 1 && "column_veil".equals(b.look()) ? 0.7f : 1);
            // A down beam runs from its top to its base and is the only kind not marked open.
            frame.beam(new Stage.Beam(b.down() ? hi : from, b.down() ? from : hi,
                b.look(), color, width, charging ? 1f : light, Math.max(0, t),
                charging, charge, !b.down(),
                p.seed + i * 977));

            // A centred first beam marks the ceiling it hits.
            if (i == 0 && !charging && b.side() == 0 && b.ahead() == 0) {
                // The first call fixes the cached ceiling. Later calls with a different reach,
                // including upper and roof, get that same value.
                double cap = ceiling(p, b.height());
                if (cap < Double.POSITIVE_INFINITY) {
                    // The ceiling value is the lower face of the hit block, so the mark sits just
                    // below it.
                    Vec3 under = new Vec3(p.at.x, cap - 0.06, p.at.z);
                    boolean tight = clamp < 1;
                    float span = tight ? Math.max(7, b.width() * clamp * 3.4f) : Math.max(9, b.width() * 7);
                    float sa = tight ? 0.6f : 1f;
                    frame.sign(new Stage.Sign(under, "soft", p.colour,
                        span, light * 0.85f * sa, 0, true));
                    frame.sign(new Stage.Sign(under, "soft", MomentDefs.pale(p.colour, 0.6f),
                        span * 0.45f, light * sa, 0, true));
                    double floor = upper(p);
                    if (floor < Double.POSITIVE_INFINITY) {
                        // …and the floor of the room above.
                        Vec3 over = new Vec3(p.at.x, floor + 0.06, p.at.z);
                        frame.sign(new Stage.Sign(over, "soft", p.colour,
                            span * 1.6f, light * 0.85f * sa, 0, true));
                        frame.sign(new Stage.Sign(over, "soft", MomentDefs.pale(p.colour, 0.6f),
                            span * 0.7f, light * sa, 0, true));
                        frame.light(new Stage.Light(over.add(0, 1, 0), tight ? 7 : 9,
                            p.colour, light * 0.8f * sa));
                    }
                }
            }
        }
    }

    /**
     * First solid-render block above the epicentre, scanning from three
     * blocks up for at most the given reach (capped at 64). Memoised per
     * moment.
     */
    private static double ceiling(Playing p, float reach) {
        if (Double.isNaN(p.ceiling)) {
            p.ceiling = Double.POSITIVE_INFINITY;
            BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
            int x = Mth.floor(p.at.x), z = Mth.floor(p.at.z);
            int y0 = Mth.floor(p.at.y) + 3;
            // Both ends are inclusive. Starting three up skips blocks right at the origin.
            int y1 = Math.min(p.level.getMaxY(), y0 + Math.round(Math.min(reach, 64f)));
            for (int y = y0; y <= y1; y++) {
                if (p.level.getBlockState(m.set(x, y, z)).isSolidRender()) {
                    p.ceiling = y;
                    break;
                }
            }
        }
        return p.ceiling;
    }

    /**
     * Floor of a room above the ceiling, if any: the ceiling must be within
     * 16.5 blocks of the origin, less than five blocks thick, and topped by
     * twelve blocks without collision. Memoised per moment.
     */
    static double upper(Playing p) {
        if (Double.isNaN(p.upper)) {
            p.upper = Double.POSITIVE_INFINITY;
            double cap = ceiling(p, 64f);
            // An infinite ceiling fails this test, so no room is found.
            if (cap < p.at.y + 16.5) {
                BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
                int x = Mth.floor(p.at.x), z = Mth.floor(p.at.z), y = (int) cap;
                int slab = 0;
                // Climb through the ceiling's colliding blocks.
                while (slab < 5 && !p.level.getBlockState(m.set(x, y, z)).getCollisionShape(p.level, m).isEmpty()) {
                    y++; slab++;
                }
                int gap = 0;
                while (slab < 5 && gap < 12 && p.level.getBlockState(m.set(x, y + gap, z)).getCollisionShape(p.level, m).isEmpty()) gap++;
                // Example: blocks at 70 and 71 collide and 72 to 83 are empty, giving upper 72.
                if (slab < 5 && gap >= 12) p.upper = y;
            }
        }
        return p.upper;
    }

    /** The ceiling above the epicentre, scanned up to 64 blocks. */
    static double roof(Playing p) {
        return ceiling(p, 64f);
    }

    /**
     * The sky: a sign above and beyond the origin as seen from the camera,
     * ringed by stars that can drop rays towards the ground.
     */
    private static void sky(Stage.Frame frame, Playing p, float age) {
        MomentDefs.Sky sky = p.def.sky();
        if (sky == null) return;
        float light = sky.env().value(age);
        if (light <= 0.004f) return;
        float t = age - sky.env().at();

        double dx = p.at.x - frame.camera.x, dz = p.at.z - frame.camera.z;
        double len = Math.sqrt(dx * dx + dz * dz);
        Vec3 dir;
        // Within three blocks horizontally the camera-to-origin direction is unreliable, so the
        // facing is used instead.
        if (len < 3) {
            float off = p.facing * Mth.DEG_TO_RAD;
            dir = new Vec3(Mth.sin(off), 0, -Mth.cos(off));
        } else {
            dir = new Vec3(dx / len, 0, dz / len);
        }
        Vec3 side = new Vec3(-dir.z, 0, dir.x);
        // The crown sits height × 1.35 beyond the origin, away from the camera, and height up.
        Vec3 crown = p.at.add(dir.scale(sky.height() * 1.35)).add(0, sky.height(), 0);

        if (sky.sign() != null) {
            // Grows from 80% to full size over the first 14 ticks.
            float grow = 0.8f + 0.2f * Math.min(1, t / 14f);
            frame.sign(new Stage.Sign(crown, sky.sign(),
                Rgb.mix(p.colour, p.accent, 0.7f), sky.size() * grow, light, 0, false));
        }

        // Angles still divide by the full star count, so low quality shows only part of the ring.
        int stars = Quality.low() ? Math.min(sky.stars(), 5) : sky.stars();
        for (int i = 0; i < stars; i++) {
            float off = (i + Hashing.unit(p.seed, i, 1) * 0.6f) * Mth.TWO_PI / Math.max(1, sky.stars());
            float r = sky.spread() * (0.62f + 0.38f * Hashing.unit(p.seed, i, 2));
            Vec3 at = crown.add(side.scale(Mth.cos(off) * r))
                .add(0, Mth.sin(off) * r * 0.62, 0);
            // Example: star 2 fades in from t 5 to 10, and its pulse peaks at 1.8× at t 10.
            float glow = Mth.clamp((t - i * 2.5f) / 5f, 0, 1);
            float pulse = 1 + 0.8f * Math.max(0, 1 - Math.abs(t - i * 2.5f - 5f) / 5f);
            float tw = 0.86f + 0.14f * Mth.sin((float) frame.time * 0.5f + i * 2.1f);
            frame.star(new Stage.Star(at, MomentDefs.pale(p.accent, 0.4f),
                sky.spread() * 0.3f * (0.7f + 0.6f * Hashing.unit(p.seed, i, 4)) * pulse, light * glow * tw));
            if (sky.rays()) {
                // Ray targets fan across 3.6 radians, centred on dir, 13 blocks from the origin.
                float ob = ((i + 0.5f) / Math.max(1, sky.stars()) - 0.5f) * 3.6f;
                Vec3 down = p.at.add(dir.scale(Mth.cos(ob) * 13.0)).add(side.scale(Mth.sin(ob) * 13.0)).add(0, -0.5, 0);
                // A ray starts falling three ticks after its star starts and lands six ticks
                // later.
                float fall = Mth.clamp((t - i * 2.5f - 3f) / 6f, 0, 1);
                frame.ray(new Stage.Ray(at, at.lerp(down, fall), MomentDefs.pale(p.accent, 0.3f), 1.2f, 1.2f + 2.4f * fall, light * glow * 0.6f));
                if (fall >= 1) frame.light(new Stage.Light(down.add(0, 1, 0), 5, p.colour, light * 0.5f));
            }
        }
    }

    /* ── Scene ───────────────────────────────────────────────────────────── */

    private static void scene(MomentScene.Mix mix, ClientLevel level, Vec3 camera, float partial) {
        for (Playing p : PLAYING) {
            if (p.level != level) continue;
            float age = p.age(partial);
            MomentDefs.Def def = p.def;
            if (age < 0 || age > def.duration()) continue;
            // Zero reach means the camera is at or beyond the screen distance.
            float r = p.reach(camera);
            if (r <= 0) continue;

            MomentDefs.Grade g = def.grade();
            if (g != null) {
                float a = g.env().value(age) * r;
                mix.grade(g.dark() * a, g.tint() * a, p.colour);
            }
            float flash = 0, rumble = 0;
            for (MomentDefs.Pulse pu : def.flashes()) flash += pu.value(age);
            // A rising camera into a room above halves the flash.
            MomentDefs.Camera cam = def.camera();
            float rising = cam != null && "rise".equals(cam.kind())
                && upper(p) < Double.POSITIVE_INFINITY ? 0.5f : 1f;
            // Flashes sum, capped at 1, and rumble caps at 1.5.
            mix.flash(Math.min(1, flash) * r * rising,
                MomentDefs.pale(p.colour, 0.75f));
            for (MomentDefs.Shake s : def.shakes()) rumble += s.strength() * s.env().value(age);
            mix.rumble(Math.min(1.5f, rumble) * r);
        }
    }

    /* ── Cinema ──────────────────────────────────────────────────────────── */

    /** The lead moment whose camera is currently running, if any. */
    public static @Nullable Playing cinema(float partial) {
        for (Playing p : PLAYING) {
            MomentDefs.Camera c = p.def.camera();
            if (!p.lead || c == null || p.level != Minecraft.getInstance().level) continue;
            float age = p.age(partial);
            // The first lead moment in list order wins.
            if (age >= c.at() && age < c.at() + c.ticks()) return p;
        }
        return null;
    }

    /**
     * Of every moment with a running HUD within its screen distance of the
     * eye, the nearest one.
     */
    public static @Nullable Playing channel(Vec3 eye, float partial) {
        Playing best = null;
        double at = Double.MAX_VALUE;
        for (Playing p : PLAYING) {
            MomentDefs.Hud hud = p.def.hud();
            if (hud == null || p.level != Minecraft.getInstance().level) continue;
            float age = p.age(partial);
            double d = eye.distanceTo(p.at);
            // Strictly inside the screen distance. On a tie the earlier entry stays.
            if (age >= hud.at() && age < hud.at() + hud.ticks() && d < Math.min(at, p.def.screen())) {
                at = d;
                best = p;
            }
        }
        return best;
    }

    /**
     * Ticks until this entity is revealed by a moment, or NaN when no moment
     * reveals it. Callers must handle NaN.
     */
    public static float arrival(Entity e, float partial) {
        for (Playing p : PLAYING) {
            if (p.subject == e.getId() && p.def.reveal() > 0 && p.level == e.level())
                return p.def.reveal() - p.age(partial);
        }
        return Float.NaN;
    }
}
