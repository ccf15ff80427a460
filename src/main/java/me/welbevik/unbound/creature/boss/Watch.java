package me.welbevik.unbound.creature.boss;

import com.mojang.math.Transformation;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Predicate;

import me.welbevik.unbound.creature.Creature;
import me.welbevik.unbound.registry.ModSounds;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * {@code watch} — marks one target, threads a sight-line to it, and seeds the ground beneath
 * them; after a wind-up each seeded spot <i>erupts</i> in a burst of vines, hurling anything
 * standing on it.
 */
public final class Watch {

    private Watch() {}

    private static final double REACH = 64.0;
    /** A seeded spot and the tick it erupts. */
    private record Spot(Vec3 at, int erupt) {}
    /**
     * Keyed weakly so a boss that is no longer referenced takes its seeded spots with it. Each
     * boss keeps one list.
     */
    private static final Map<BossCreature, List<Spot>> SPOTS = new WeakHashMap<>();

    // ---- warn (the gather: a rising murmur, a brightening sight-line) -------------------------

    public static void warn(BossCreature self, ServerLevel level, BossAttack atk,
                            @Nullable LivingEntity target, int t) {
        int col = color(self);
        if (t == 1) self.playSound(ModSounds.of("act.boss.watch.warn"), 1.6F, 0.7F);
        if (target == null) return;
        if (t % 3 == 0) send(level, new BossParticle(BossParticle.Kind.EYE, col, 1.6F),
            target.getX(), target.getY() + target.getBbHeight() + 0.7, target.getZ(), 1, 0, 0, 0, 0);
        if (t % 2 == 0) thread(self, level, target, col, 6);
    }

    // ---- start (reset the seeded spots; ring and eye over the target) -------------------------

    public static void start(BossCreature self, ServerLevel level, BossAttack atk, @Nullable LivingEntity target) {
        // Starts every use with an empty list, so spots left from an earlier use never erupt in
        // this one.
        SPOTS.put(self, new ArrayList<>());
        self.playSound(ModSounds.of("act.boss.watch"), 2.5F, 0.6F);
        if (target != null) {
            int col = color(self);
            send(level, new BossParticle(BossParticle.Kind.RING, col, 1.2F),
                target.getX(), target.getY() + target.getBbHeight() * 0.5, target.getZ(), 1, 0, 0, 0, 0);
            send(level, new BossParticle(BossParticle.Kind.EYE, col, 2.0F),
                target.getX(), target.getY() + target.getBbHeight() + 0.8, target.getZ(), 3, 0.3, 0.1, 0.3, 0);
        }
    }

    // ---- tick (seed below the target, then erupt the ones scheduled now) ---------------------

    public static void tick(BossCreature self, ServerLevel level, BossAttack atk,
                            @Nullable LivingEntity target, int t) {
        // Supplies a fresh list if tick runs without start, or after the list was dropped at the
        // end of a window.
        List<Spot> spots = SPOTS.computeIfAbsent(self, b -> new ArrayList<>());
        int col = color(self);
        int windup = Math.max(6, atk.delay());
        // Seed beneath the target at a measured cadence across the whole active window.
        int seedEvery = Math.max(4, atk.duration() / Math.max(1, atk.count()));
        if (target != null && target.isAlive()) {
            self.getLookControl().setLookAt(target, 30, 30);
            // Seeds fire on ticks 1, 1+seedEvery and so on. For example, duration 60 and count 5
            // give seedEvery 12 and seeds at 1, 13, 25. A spot is seeded only if it erupts before
            // the active window ends, so none is left pending when the list is dropped.
            if (t % seedEvery == 1 && t + windup < atk.active()) {
                Vec3 ground = ground(level, target.position());
                if (ground != null) {
                    spots.add(new Spot(ground, t + windup));
                    level.playSound(null, ground.x, ground.y, ground.z,
                        ModSounds.layer(SoundEvents.SCULK_BLOCK_SPREAD), self.getSoundSource(), 1.6F, 0.6F);
                }
            }
            if (t % 2 == 0) thread(self, level, target, col, 5);
            if (t % 5 == 0) send(level, new BossParticle(BossParticle.Kind.EYE, col, 1.4F),
                target.getX(), target.getY() + target.getBbHeight() + 0.7, target.getZ(), 1, 0, 0, 0, 0);
        }
        // Erupt the spots whose wind-up elapsed; gather mote on the ones still waiting.
        BlockState vine = block(atk, self.phase());
        // Erupting and removing in one pass means each spot bursts exactly once.
        spots.removeIf(s -> {
            if (t >= s.erupt()) {
                erupt(self, level, atk, s.at(), vine, col);
                return true;
            }
            // Charge rises from 0 at seeding to 1 at eruption. With windup 10 and 4 ticks left, it
            // is 0.6.
            if (t % 2 == 0) glow(self, level, s.at(), col, atk.radius(), 1.0 - (double) (s.erupt() - t) / windup);
            return false;
        });
        // Eruptions run before this line, so a spot due on the last tick still bursts.
        if (t >= atk.active() - 1) SPOTS.remove(self);
    }

    /** Each seeded spot brightens as the eruption nears, its ring of light tightening. */
    private static void glow(BossCreature self, ServerLevel level, Vec3 at, int col, double radius, double charge) {
        RandomSource r = self.getRandom();
        // The ring shrinks as charge grows. Radius 2 gives 2.4 at charge 0 and 1.2 at charge 1,
        // and it never drops below 0.4.
        double ring = Math.max(0.4, radius * (1.2 - 0.6 * charge));
        BossParticle motes = new BossParticle(BossParticle.Kind.MOTE, col, (float) (1.0 + charge * 0.6));
        for (int i = 0; i < 8; i++) {
            // Eight motes sit 45 degrees apart and the ring turns by up to 2 radians as charge
            // builds.
            double a = i * Math.PI / 4 + charge * 2.0;
            send(level, motes, at.x + Math.cos(a) * ring, at.y + 0.08, at.z + Math.sin(a) * ring, 1, 0, 0, 0, 0);
        }
        if (r.nextInt(3) == 0) send(level, new BossParticle(BossParticle.Kind.RUNE, col, 1.4F),
            at.x, at.y + 0.25, at.z, 1, 0, 0, 0, 0);
        BlockPos under = BlockPos.containing(at.x, at.y - 0.5, at.z);
        send(level, new BlockParticleOption(ParticleTypes.BLOCK, level.getBlockState(under)),
            at.x, at.y + 0.1, at.z, 1, radius * 0.3, 0.02, radius * 0.3, 0.05);
    }

    /** The spot cracks open: a main stem and side shoots of vine grow, anything near is
     *  hurled, and the vines linger briefly before sinking back. */
    private static void erupt(BossCreature self, ServerLevel level, BossAttack atk, Vec3 at, BlockState vine, int col) {
        RandomSource r = self.getRandom();
        int linger = Math.max(20, atk.duration() / 3);
        // Main tall stand plus three leaning shoots, growing, dwelling, then receding (wilt).
        float base = r.nextFloat() * 360f;
        strand(level, at, vine, 0.55f, 2.2f + r.nextFloat() * 0.6f, base, 6f, linger);
        for (int i = 0; i < 3; i++) {
            // The three shoots are 120 degrees apart, offset 60 degrees from the main stem, with
            // up to 30 degrees of jitter.
            float lean = base + 60f + i * 120f + r.nextFloat() * 30f;
            // Shoots dwell 4 ticks less than the main stem, so they sink first.
            strand(level, at, vine, 0.30f, 1.2f + r.nextFloat() * 0.6f, lean, 28f + r.nextFloat() * 14f, linger - 4);
        }
        // The crack: hurt foes within the radius and knock them clear.
        double dmg = self.getAttributeValue(Attributes.ATTACK_DAMAGE) * atk.damage();
        double radius = Math.max(0.8, atk.radius());
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
            new AABB(at, at).inflate(radius, 2.5, radius), c -> foe(self, c))) {
            double d = Math.hypot(e.getX() - at.x, e.getZ() - at.z);
            // The box is square. This trims it to a circle and counts anyone whose half-width
            // reaches the edge.
            if (d <= radius + e.getBbWidth() * 0.5) {
                e.hurtServer(level, self.damageSources().mobAttack(self), (float) dmg);
                Vec3 away = new Vec3(e.getX() - at.x, 0, e.getZ() - at.z);
                // An entity within about 0.1 blocks of the centre is launched straight up, since a
                // near-zero vector has no usable direction.
                Vec3 push = away.lengthSqr() < 1.0E-2 ? Vec3.ZERO : away.normalize().scale(0.3);
                // This replaces any existing motion rather than adding to it.
                e.setDeltaMovement(push.x, 0.8, push.z);
                Ledge.hold(e);
                e.needsSync = true;
            }
        }
        // Burst: block debris, vine strands, and an eye flare at the heart.
        send(level, new BlockParticleOption(ParticleTypes.BLOCK, vine), at.x, at.y + 0.5, at.z, 18, 0.3, 0.5, 0.3, 0.15);
        send(level, new BossParticle(BossParticle.Kind.STRAND, col, 1.2F), at.x, at.y + 1.0, at.z, 8, 0.3, 0.6, 0.3, 0.12);
        send(level, new BossParticle(BossParticle.Kind.EYE, col, 1.3F), at.x, at.y + 1.4, at.z, 3, 0.4, 0.5, 0.4, 0.02);
        level.playSound(null, at.x, at.y, at.z, ModSounds.of("act.boss.watch.erupt"), self.getSoundSource(), 1.6F, 0.6F);
        level.playSound(null, at.x, at.y, at.z, ModSounds.layer(SoundEvents.SCULK_VEIN_BREAK), self.getSoundSource(), 1.4F, 0.5F);
    }

    /** One vine stem: thin to a leaning height and back, anchored lowest, over its own dwell. */
    private static void strand(ServerLevel level, Vec3 base, BlockState vine, float width, float height,
                               float yaw, float pitch, int dwell) {
        Transformation start = BossFx.shape(width * 0.6f, 0.02f, width * 0.6f, yaw, pitch, yaw);
        Transformation highest = BossFx.shape(width, height, width, yaw, pitch, yaw + 20f);
        Transformation gone = BossFx.shape(width * 0.4f, 0.02f, width * 0.4f, yaw, pitch, yaw);
        BossFx.spawn(level, base.add(0, -0.05, 0), vine, start, dwell + 12)
            .then(2, highest, 3).then(dwell + 2, gone, 8);
    }

    // ---- the sight-line (one gaze strand threaded from the eyes to the hunted player) --------

    private static final Map<BossCreature, java.lang.ref.WeakReference<BossBeam>> THREADS = new WeakHashMap<>();

    private static void thread(BossCreature self, ServerLevel level, LivingEntity target, int col, int steps) {
        Vec3 eyes = self.getEyePosition();
        Vec3 to = target.getEyePosition().subtract(0, target.getBbHeight() * 0.2, 0);
        java.lang.ref.WeakReference<BossBeam> ref = THREADS.get(self);
        BossBeam beam = ref == null ? null : ref.get();
        // A new beam is spawned when the old one is gone, fading, or in another level.
        if (beam == null || beam.isRemoved() || beam.fading() || beam.level() != level) {
            beam = BossBeam.spawn(level, eyes, "gaze", col, 0.4f);
            THREADS.put(self, new java.lang.ref.WeakReference<>(beam));
        }
        beam.tint(col);
        beam.aim(eyes, null, to, 2);
        // A few motes drifting along the sight-line.
        BossParticle mote = new BossParticle(BossParticle.Kind.MOTE, col, 0.9f);
        double o = self.getRandom().nextDouble();
        // Every third step gets a mote. For steps 6 that means fractions (0+o)/6 and (3+o)/6, and
        // the random o shifts them on each call.
        for (int i = 0; i < steps; i += 3) {
            Vec3 p = eyes.lerp(to, (i + o) / steps);
            send(level, mote, p.x, p.y, p.z, 1, 0, 0, 0, 0);
        }
    }

    // ---- shared ------------------------------------------------------------------------------

    private static int color(BossCreature self) {
        BossKind boss = self.kind().boss();
        // Falls back to white when the kind has no boss.
        return boss == null ? 0xFFFFFF : boss.phase(self.phase()).color();
    }

    private static BlockState block(BossAttack atk, int phase) {
        String id = atk.block(phase);
        // Moss is used when the phase names no block or the name is not registered.
        if (id == null) return Blocks.MOSS_BLOCK.defaultBlockState();
        return BuiltInRegistries.BLOCK.getOptional(Identifier.parse(id))
            .map(Block::defaultBlockState).orElse(Blocks.MOSS_BLOCK.defaultBlockState());
    }

    /** The seeded spot: the highest open floor under {@code p} in a short column (probing from
     *  above the target), at its top face — or {@code null} if none is found. */
    private static @Nullable Vec3 ground(ServerLevel level, Vec3 p) {
        // Probing starts two blocks above the target and checks eight floors downward. For y 64.0,
        // those are blocks 65 down to 58.
        BlockPos.MutableBlockPos m = BlockPos.containing(p.x, p.y + 2, p.z).mutable();
        for (int i = 0; i < 8; i++) {
            BlockPos below = m.below();
            BlockState bs = level.getBlockState(below);
            BlockState head = level.getBlockState(m);
            // A floor counts only if the space above it has no collision, so the spot sits where
            // something could stand.
            if (head.getCollisionShape(level, m).isEmpty() && !bs.getCollisionShape(level, below).isEmpty()) {
                // The spot uses the top of the collision shape, so a bottom slab gives y + 0.5.
                return new Vec3(p.x, below.getY() + bs.getCollisionShape(level, below).max(Direction.Axis.Y), p.z);
            }
            m.move(0, -1, 0);
        }
        return null;
    }

    /** A living, non-spectator non-ally near the eruption. */
    private static boolean foe(BossCreature self, LivingEntity e) {
        // Hostile creatures of the boss's own world are spared. Non-hostile ones of that world are
        // still hit.
        return e != self && e.isAlive() && !e.isSpectator() && !(e instanceof Creature c && c.kind().world().equals(self.kind().world()) && c.kind().hostile());
    }

    private static void send(ServerLevel level, ParticleOptions f, double x, double y, double z,
                             int count, double dx, double dy, double dz, double speed) {
        for (ServerPlayer p : level.players()) {
            // Particles go only to players within 64 blocks (4096 = 64 squared).
            if (p.distanceToSqr(x, y, z) <= 4096.0) level.sendParticles(p, f, true, false, x, y, z, count, dx, dy, dz, speed);
        }
    }
}
