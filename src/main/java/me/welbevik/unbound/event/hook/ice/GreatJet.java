/*
 * Runs the great jet event for each server level: while the event is active, each tick may open a
 * jet on a snow block near a player, then moves every jet through a warning phase, a running phase
 * and a one-time ending. Per-level State holds per-player jets, forced jets, spawn counts and
 * cooldowns, and is reset whenever the active event's start time changes. tick must be called
 * every game tick, since each phase is timed by game time minus a jet's birth. force adds a jet
 * that skips the per-player limits, and spots reports the bases of all live jets.
 */
package me.welbevik.unbound.event.hook.ice;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.creature.boss.BossParticle;
import me.welbevik.unbound.event.Events;
import me.welbevik.unbound.moment.Moments;
import me.welbevik.unbound.registry.ModSounds;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Great jet.
 *
 * <p>Vapour boils from an Enceladus snow basin. The player gets a short
 * warning before the column lifts anything above it.</p>
 */
public final class GreatJet {

    public static final String ID = "great_jet";

    /**
     * Timeline of a jet, by age: 0 to 59 warning, 60 to 379 running, then the ending step. The
     * last CHOKE ticks of RUN (ages 320 to 379) sputter.
     */
    private static final int WARN = 60;
    private static final int RUN = 320;
    private static final int CHOKE = 60;
    /**
     * Column height in blocks above the base. It bounds the particles, the lift box and the gift
     * peak, and find rejects sites without this much room below the build limit.
     */
    private static final int HEIGHT = 46;
    /**
     * Horizontal lift radius. lift takes a square box of this half-width and then keeps only
     * entities inside the circle.
     */
    private static final double RADIUS = 1.7;
    private static final int THROAT = 3;
    /**
     * Most jets tick opens per player in one event. Forced jets do not count.
     */
    private static final int PER_EVENT = 5;
    private static final int GIFTS = 4;

    private static final String MOMENT = "event/great_jet";
    private static final int VAPOUR = 0xEAF6FF;
    private static final int ICE = 0xBFE4FF;
    private static final int WARN_COLOR = 0x9AD8FF;

    /**
     * One eruption. born is the game time at creation, and every phase is measured from it. shown
     * makes the start effects play once. done tells the owning loop to drop the jet. gifts are
     * weak references, so items that despawned or were picked up are skipped.
     */
    private static final class Jet {
        final BlockPos mouth;
        final long born;
        final List<WeakReference<ItemEntity>> gifts = new ArrayList<>();
        boolean shown;
        boolean done;

        Jet(BlockPos mouth, long born) {
            this.mouth = mouth;
            this.born = born;
        }

        /**
         * Centre of the top face of the mouth block; for example, mouth (10, 64, -3) gives (10.5,
         * 65, -2.5).
         */
        Vec3 base() {
            return new Vec3(mouth.getX() + 0.5, mouth.getY() + 1, mouth.getZ() + 0.5);
        }
    }

    /**
     * jets holds at most one jet per player UUID. made counts jets opened per player, and rest
     * holds the game time before which that player gets no new jet. start begins at Long.MIN_VALUE
     * so the first lookup counts as a new event.
     */
    private static final class State {
        final Map<UUID, Jet> jets = new HashMap<>();
        final List<Jet> forced = new ArrayList<>();
        final Map<UUID, Integer> made = new HashMap<>();
        final Map<UUID, Long> rest = new HashMap<>();
        long start = Long.MIN_VALUE;
    }

    /**
     * Weak keys, so a level's state does not keep the level alive.
     */
    private static final Map<ServerLevel, State> STATES = new WeakHashMap<>();

    private GreatJet() {
    }

    static void tick(ServerLevel level, float intensity, List<ServerPlayer> players) {
        Events.Active event = Events.find(level, ID);
        if (event == null) return;
        State state = state(level, event.start());
        long now = level.getGameTime();
        RandomSource random = level.getRandom();
        for (ServerPlayer player : players) {
            UUID id = player.getUUID();
            if (state.jets.containsKey(id)) continue;
            if (state.made.getOrDefault(id, 0) >= PER_EVENT) continue;
            // The large negative default lets players who never had a jet pass the cooldown check.
            if (now < state.rest.getOrDefault(id, -1_000_000_000L)) continue;
            // Chance per player per tick is 0.03 times intensity; at intensity 1 that is 3%.
            if (random.nextFloat() > 0.03F * intensity) continue;
            // Only jets that can finish warning and running before the event ends may start; with
            // end 10000, the last start tick is 9620.
            if (now > event.end() - WARN - RUN) continue;
            Jet jet = find(level, player, random, now, 9, 20);
            if (jet == null) continue;
            state.jets.put(id, jet);
            // A player's count rises when the jet opens, not when it ends.
            state.made.merge(id, 1, Integer::sum);
        }

        // An explicit iterator lets finished jets be removed during the loop without a
        // ConcurrentModificationException.
        Iterator<Map.Entry<UUID, Jet>> iterator = state.jets.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, Jet> entry = iterator.next();
            step(level, entry.getValue(), now, random);
            if (entry.getValue().done) {
                iterator.remove();
                // After a jet ends, its player waits a random 200 to 399 ticks.
                state.rest.put(entry.getKey(), now + 200 + random.nextInt(200));
            }
        }

        // Forced jets are stepped the same way but leave no cooldown or count behind.
        Iterator<Jet> forced = state.forced.iterator();
        while (forced.hasNext()) {
            Jet jet = forced.next();
            step(level, jet, now, random);
            if (jet.done) forced.remove();
        }
    }

    /**
     * Opens a jet at once, skipping the chance, per-player cap, cooldown and end-time checks, with
     * the tighter 7 and 10 search bounds. Returns the jet's base, or null when the event is not
     * active or no site is found.
     */
    static @Nullable Vec3 force(ServerLevel level, ServerPlayer player) {
        Events.Active event = Events.find(level, ID);
        if (event == null) return null;
        State state = state(level, event.start());
        Jet jet = find(level, player, level.getRandom(), level.getGameTime(), 7, 10);
        if (jet == null) return null;
        state.forced.add(jet);
        return jet.base();
    }

    /**
     * Only reads STATES, so it creates no state and returns an empty list for a level that has
     * none.
     */
    static List<Vec3> spots(ServerLevel level) {
        State state = STATES.get(level);
        List<Vec3> out = new ArrayList<>();
        if (state == null) return out;
        state.jets.values().forEach(jet -> out.add(jet.base()));
        state.forced.forEach(jet -> out.add(jet.base()));
        return out;
    }

    /**
     * When the event start differs from the stored one, jets, counts and cooldowns from the
     * previous event are cleared.
     */
    private static State state(ServerLevel level, long start) {
        State state = STATES.computeIfAbsent(level, ignored -> new State());
        if (state.start != start) {
            state.start = start;
            state.jets.clear();
            state.forced.clear();
            state.made.clear();
            state.rest.clear();
        }
        return state;
    }

    private static boolean snow(BlockState state) {
        return IceFx.is(state, "enceladus_snow") || IceFx.is(state, "enceladus_ice")
                || IceFx.is(state, "tiger_ice") || IceFx.is(state, "plume_dust");
    }

    /**
     * Makes up to 8 attempts. A candidate's top block must be one of the snow blocks, lie within 8
     * blocks vertically of the player's feet, be open to the sky, leave HEIGHT of room under the
     * max Y less 2, and pass IceFx.untouched. Returns null once all 8 attempts fail.
     */
    private static @Nullable Jet find(
            ServerLevel level, ServerPlayer player, RandomSource random, long now,
            float near, float far
    ) {
        for (int i = 0; i < 8; i++) {
            Vec3 at = IceFx.around(player, random, near, far);
            int x = Mth.floor(at.x);
            int z = Mth.floor(at.z);
            BlockPos top = IceFx.top(level, x, z);
            if (top == null || !snow(level.getBlockState(top))) continue;
            if (Math.abs(top.getY() + 1 - IceFx.feet(level, player)) > 8) continue;
            if (!level.canSeeSky(top.above())) continue;
            // With a max Y of 320, the top's Y must be below 272.
            if (top.getY() + HEIGHT >= level.getMaxY() - 2) continue;
            if (!IceFx.untouched(level, top, 2, 2, THROAT)) continue;
            return new Jet(top, now);
        }
        return null;
    }

    private static void step(ServerLevel level, Jet jet, long now, RandomSource random) {
        long t = now - jet.born;
        // While the mouth is unloaded nothing plays, but the jet still expires by age after 380
        // ticks, without its ending effects.
        if (!level.isLoaded(jet.mouth)) {
            jet.done = t > WARN + RUN;
            return;
        }
        Vec3 base = jet.base();
        // The start effects and the debug log run on the first loaded step only.
        if (!jet.shown) {
            jet.shown = true;
            Moments.play(level, MOMENT, base, 0, 0, null, null, 0);
            IceFx.sound(level, base, ModSounds.of("act.event.jet.warn"), 1.6F, 0.7F);
            ModCommon.LOGGER.debug("Great jet erupts at {}", BlockPos.containing(base).toShortString());
        }
        if (t < WARN) {
            warn(level, base, t, random);
            return;
        }
        // From here t counts ticks since the run began.
        t -= WARN;
        if (t < RUN) {
            // In the last stretch the column sputters on and off every 6 ticks.
            boolean choke = t >= RUN - CHOKE;
            // Within the choke window the column is on when t / 6 is even; t = 264 to 269 blasts
            // and t = 270 to 275 is silent.
            boolean blast = !choke || (t / 6) % 2 == 0;
            if (t == 0) {
                IceFx.sound(level, base, ModSounds.of("act.event.jet.burst"), 3F, 0.6F);
                IceFx.sound(level, base, ModSounds.layer(SoundEvents.GENERIC_EXPLODE), 1.4F, 1.6F);
                IceFx.emit(level, IceFx.fx(BossParticle.Kind.RING, VAPOUR, 3F),
                        base.x, base.y + 0.1, base.z, 1, 0, 0, 0, 0);
            } else if (t % 40 == 0 && !choke) {
                IceFx.sound(level, base, ModSounds.of("act.event.jet.roar"), 2.2F, 0.5F + random.nextFloat() * 0.1F);
            }
            if (choke && t % 12 == 0) IceFx.sound(level, base, ModSounds.of("act.event.jet.choke"), 1.6F, 0.6F);
            if (blast) {
                column(level, base, t, random);
                // Lift is weaker during the choke, 0.32 rather than 0.50.
                lift(level, base, choke ? 0.32 : 0.50, now);
            }
            // Gifts are tried at t = 50, 100 up to 300, and at most 4 are kept. A null pop adds
            // nothing, so a later slot tries again.
            if (t >= 40 && t % 50 == 0 && jet.gifts.size() < GIFTS) {
                Vec3 top = base.add((random.nextDouble() - 0.5) * 2.4, HEIGHT - 2, (random.nextDouble() - 0.5) * 2.4);
                ItemEntity gift = IceFx.pop(level, top,
                        random.nextFloat() < 0.3F ? "stardust" : "phosphate_salt", 1, 0, 0);
                if (gift != null) jet.gifts.add(new WeakReference<>(gift));
            }
            // hold runs every running tick, even when the column is off, so gifts keep hovering.
            hold(jet, base);
            return;
        }
        // Runs once, on the first loaded step after the run ends.
        end(level, jet, base, random);
        jet.done = true;
    }

    /**
     * Rings and runes every 5 ticks, frost every tick, and a second warning sound at t = 30 with
     * pitch 0.7 + 0.3 = 1.0.
     */
    private static void warn(ServerLevel level, Vec3 base, long t, RandomSource random) {
        if (t % 5 == 0) {
            IceFx.ring(level, IceFx.fx(BossParticle.Kind.MOTE, WARN_COLOR, 1.6F), base, 2.2, 14, 0.10, t * 0.08F);
            IceFx.emit(level, IceFx.fx(BossParticle.Kind.RUNE, WARN_COLOR, 2.0F),
                    base.x, base.y + 0.05, base.z, 1, 0, 0, 0, 0);
        }
        IceFx.fly(level, IceFx.fx(BossParticle.Kind.FROST, ICE, 1.0F),
                base.x + (random.nextDouble() - 0.5) * 3.0,
                base.y + 0.1,
                base.z + (random.nextDouble() - 0.5) * 3.0,
                0,
                0.06 + random.nextDouble() * 0.08,
                0);
        if (t == 30) IceFx.sound(level, base, ModSounds.of("act.event.jet.warn"), 1.6F, 0.7F + t / 100F);
    }

    private static void column(ServerLevel level, Vec3 base, long t, RandomSource random) {
        // Smoke reaches up to 0.85 × 46 = 39.1 blocks above the base.
        double y = base.y + random.nextDouble() * HEIGHT * 0.85;
        IceFx.fly(level, IceFx.fx(BossParticle.Kind.SMOKE, VAPOUR, 3.2F + random.nextFloat() * 1.8F),
                base.x + (random.nextDouble() - 0.5) * 2.0, y, base.z + (random.nextDouble() - 0.5) * 2.0,
                0, 0.7 + random.nextDouble() * 0.3, 0);
        IceFx.fly(level, IceFx.fx(BossParticle.Kind.WISP, VAPOUR, 2.4F + random.nextFloat()),
                base.x + (random.nextDouble() - 0.5) * 1.4, base.y + random.nextDouble() * 8,
                base.z + (random.nextDouble() - 0.5) * 1.4, 0, 0.8, 0);
        IceFx.fly(level, IceFx.fx(BossParticle.Kind.FROST, ICE, 1.3F),
                base.x + (random.nextDouble() - 0.5) * 1.2, base.y + random.nextDouble() * 6,
                base.z + (random.nextDouble() - 0.5) * 1.2, 0, 0.9, 0);
        if (t % 2 == 0) {
            IceFx.emit(level, IceFx.fx(BossParticle.Kind.SMOKE, VAPOUR, 4.6F),
                    base.x, base.y + HEIGHT - 0.5, base.z, 3, 3.4, 0.8, 3.4, 0.03);
        }
        // Hoar starts 3 to 7 blocks out from the axis near the top and drifts outward and down.
        double a = random.nextDouble() * Math.PI * 2;
        double d = 3 + random.nextDouble() * 4;
        IceFx.fly(level, IceFx.fx(BossParticle.Kind.HOAR, ICE, 1.3F),
                base.x + Math.cos(a) * d, base.y + HEIGHT - 1, base.z + Math.sin(a) * d,
                Math.cos(a) * 0.05, -0.05, Math.sin(a) * 0.05);
        if (t % 3 == 0) {
            IceFx.emit(level, IceFx.fx(BossParticle.Kind.SPLASH, VAPOUR, 1.8F),
                    base.x, base.y + 0.3, base.z, 2, 0.8, 0.2, 0.8, 0.1);
        }
    }

    private static void lift(ServerLevel level, Vec3 base, double speed, long now) {
        AABB zone = new AABB(base.x - RADIUS, base.y - 0.5, base.z - RADIUS,
                base.x + RADIUS, base.y + HEIGHT, base.z + RADIUS);
        for (LivingEntity entity : IceFx.living(level, zone)) {
            double dx = entity.getX() - base.x;
            double dz = entity.getZ() - base.z;
            if (dx * dx + dz * dz > RADIUS * RADIUS) continue;
            double rise = entity.getY() - base.y;
            // Entities less than 3 blocks above the base are frozen, and take 1 freeze damage when
            // the game time is a multiple of 10.
            if (rise < 3) {
                IceFx.freeze(entity, 40);
                if (now % 10 == 0) entity.hurtServer(level, level.damageSources().freeze(), 1F);
            }
            // Velocity changes only on even game ticks.
            if (now % 2 != 0) continue;
            Vec3 velocity = entity.getDeltaMovement();
            // Below HEIGHT - 4 (42 blocks), upward speed is at least speed, and faster rises are
            // kept; higher up it holds at 0.03. Horizontal speed is scaled by 0.8 and pulled
            // toward the axis, so dx = 1.5 gives -0.03.
            double y = rise < HEIGHT - 4 ? Math.max(velocity.y, speed) : 0.03;
            IceFx.velocity(entity, new Vec3(velocity.x * 0.8 - dx * 0.02, y, velocity.z * 0.8 - dz * 0.02));
        }
    }

    /**
     * Gifts below the peak rise at 0.06, and at or above it they stop vertically, with horizontal
     * speed halved. syncVelocity is set so clients receive the change.
     */
    private static void hold(Jet jet, Vec3 base) {
        for (WeakReference<ItemEntity> gift : jet.gifts) {
            ItemEntity entity = gift.get();
            if (entity == null || !entity.isAlive()) continue;
            double peak = base.y + HEIGHT - 2;
            entity.setDeltaMovement(entity.getDeltaMovement().x * 0.5,
                    entity.getY() < peak ? 0.06 : 0,
                    entity.getDeltaMovement().z * 0.5);
            entity.syncVelocity = true;
        }
    }

    private static void end(ServerLevel level, Jet jet, Vec3 base, RandomSource random) {
        AABB edge = new AABB(base.x - RADIUS - 1, base.y - 0.5, base.z - RADIUS - 1,
                base.x + RADIUS + 1, base.y + HEIGHT + 4, base.z + RADIUS + 1);
        for (LivingEntity entity : IceFx.living(level, edge)) {
            // Slow Falling for 200 ticks goes to every living entity in a box 1 block wider than
            // the column and 4 blocks higher.
            entity.addEffect(new MobEffectInstance(MobEffects.SLOW_FALLING, 200, 0, false, false, true));
        }
        IceFx.emit(level, IceFx.fx(BossParticle.Kind.WISP, VAPOUR, 2.6F),
                base.x, base.y + 2, base.z, 8, 1.0, 1.5, 1.0, 0.02);
        IceFx.sound(level, base, ModSounds.layer(SoundEvents.PUFFER_FISH_BLOW_OUT), 1.4F, 0.5F);
        int rime = 0;
        Block ice = IceFx.block("enceladus_ice");
        for (int dx = -2; dx <= 2; dx++) {
            for (int dz = -2; dz <= 2; dz++) {
                int distance = dx * dx + dz * dz;
                // Squared distance 1 to 5 leaves out the centre and the four corners, which give
                // 8, so 20 cells remain, and each goes on with a 65% chance.
                if (distance == 0 || distance > 5 || random.nextFloat() > 0.65F) continue;
                BlockPos at = IceFx.top(level, jet.mouth.getX() + dx, jet.mouth.getZ() + dz);
                // Only surface tops within 2 blocks of the mouth's height are replaced.
                if (at == null || Math.abs(at.getY() - jet.mouth.getY()) > 2) continue;
                // At most 2 phosphate rime blocks; the counter rises only when the replace
                // succeeds.
                boolean phosphate = rime < 2 && random.nextFloat() < 0.2F;
                if (IceFx.replace(level, at, phosphate ? IceFx.block("phosphate_rime") : ice)) {
                    if (phosphate) rime++;
                }
            }
        }
    }
}
