/*
 * Runs four vent effects for each server level. Upward weeping keeps light springs near players
 * and lifts items up from tear blocks. Mourning toll tolls on a fixed beat, draws glowing cracks
 * across glass, then raises damaging spikes along them. Glass sweat cuts friction for exposed
 * entities standing on glass, and tear mist slows exposed players who wear no helmet. The upward,
 * toll, sweat and mist calls take a strength and a player list, and add springs, floaters, cracks
 * and slipping ids to per-level maps. tick then animates and ages those entries every game tick,
 * and clears leftovers every 20 ticks.
 */
package me.welbevik.unbound.event.hook;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.stream.Stream;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.creature.boss.BossParticle;
import me.welbevik.unbound.event.Events;
import me.welbevik.unbound.life.SuitLayer;
import me.welbevik.unbound.registry.ModSounds;
import me.welbevik.unbound.weather.Pelting;
import me.welbevik.unbound.weather.Weathers;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

final class VentsLament {

    /**
     * Keys for the four effects. UPWARD and TOLL are looked up with Events.find, SWEAT is read
     * with Weathers.strength, and TOLL also tags the spikes placed through VentsFormations.
     */
    static final String UPWARD = "upward_weeping";
    static final String TOLL = "mourning_toll";
    static final String SWEAT = "glass_sweat";
    static final String MIST = "tear_mist";

    /**
     * Hex tint colours passed to VentsHooks.particle.
     */
    private static final int LILAC = 0xD8C4FF;
    private static final int VIOLET = 0xB088F0;

    // ─── Upward Weeping ──────────────────────────────────────────────────────────────────────

    private record Floater(WeakReference<ItemEntity> ref, long born) {
        /**
         * The item is held through a WeakReference, so the list alone does not keep the entity
         * reachable; item() returns null once it has been collected.
         */
        Floater(ItemEntity item, long born) { this(new WeakReference<>(item), born); }
        @Nullable ItemEntity item() { return ref.get(); }
    }
    /**
     * A spring sits one block above a tear block. until is the game tick at or after which upward
     * prunes it.
     */
    private record Spring(double x, double y, double z, long until) {}

    /**
     * These maps are WeakHashMaps keyed by level, so an entry does not by itself keep its level
     * reachable.
     */
    private static final Map<ServerLevel, List<Floater>> FLOATERS = new WeakHashMap<>();
    private static final Map<ServerLevel, List<Spring>> SPRINGS = new WeakHashMap<>();
    /**
     * SPRINGS_NEAR is scaled by strength to give the spring target per player. SPRING_LIFE is the
     * base spring lifetime in ticks, with up to 39 more added at random. FLOAT_LIFE is how many
     * ticks a floater keeps rising.
     */
    private static final int SPRINGS_NEAR = 7, SPRING_LIFE = 60, FLOAT_LIFE = 260;
    /**
     * Upward speed per tick. drift sets it again on every tick, so a floater climbs at a steady
     * rate.
     */
    private static final double RISE = 0.03;

    private VentsLament() {}

    /**
     * True for any of four glass-like blocks. Each call builds a fresh stream.
     */
    private static boolean glass(BlockState state) {
        return Stream.of("weeping_glass", "glass_shards", "tear_vein", "pele_tear")
                .anyMatch(path -> state.is(VentsHooks.block(path)));
    }

    /**
     * True for the blocks that can host springs and lifted items.
     */
    private static boolean tearful(BlockState state) {
        return state.is(VentsHooks.block("tear_pool")) || state.is(VentsHooks.block("tear_vein"));
    }

    /**
     * For each player this prunes expired springs, tops up the nearby springs towards a target set
     * by strength, and then may lift one item.
     */
    static void upward(ServerLevel level, float strength, List<ServerPlayer> players) {
        Events.Active event = Events.find(level, UPWARD);
        if (event == null) return;
        RandomSource random = level.getRandom();
        long now = level.getGameTime();
        // Cresting is the last ramp ticks before the event ends. For example, with end 1000 and
        // ramp 100 it holds from tick 900, and no items are lifted from then on.
        final boolean cresting = now >= event.end() - event.event().ramp();
        List<Spring> springs = SPRINGS.computeIfAbsent(level, __ -> new ArrayList<>());
        springs.removeIf(spring -> spring.until() <= now);
        for (ServerPlayer player : players) {
            // Counts springs within 24 blocks, compared as squared distance against 576. The list
            // is shared across players, so players standing close together fill one another's
            // quota.
            long nearby = springs.stream()
                    .filter(spring -> player.distanceToSqr(spring.x(), spring.y(), spring.z()) < 24.0 * 24)
                    .count();
            // At most 12 tries per player. The target is round(7 × strength), so strength 1 gives
            // 7 and strength 0.2 gives round(1.4) = 1.
            for (int attempt = 0; attempt < 12 && nearby < Math.round(SPRINGS_NEAR * strength); attempt++) {
                Vec3 spot = VentsHooks.around(random, player.position(), 2.0F, 20.0F);
                BlockPos top = VentsHooks.top(level, Mth.floor(spot.x), Mth.floor(spot.z));
                // Rejects columns with no surface, a top that is not a tear block, or a top more
                // than 12 blocks above or below the player.
                if (top == null || !tearful(level.getBlockState(top))
                        || Math.abs(top.getY() - player.getY()) > 12) continue;
                // The spring lands at a random point in the middle 0.6 of the block, one block up,
                // and lives 60 to 99 ticks.
                springs.add(new Spring(top.getX() + 0.2 + 0.6 * random.nextDouble(),
                        top.getY() + 1,
                        top.getZ() + 0.2 + 0.6 * random.nextDouble(),
                        now + SPRING_LIFE + random.nextInt(40)));
                nearby++;
            }
            // An item is lifted only when strength is above 0.5, the event is not cresting, and a
            // 1-in-20 roll passes.
            if (cresting || strength <= 0.5F || random.nextInt(20) != 0) continue;
            lift(level, player, random);
        }
    }

    /**
     * Draws the existing springs. Every second tick each spring flings a mote from up to 3.5
     * blocks above its base, and every sixth tick it puts a bubble at the base.
     */
    private static void springs(ServerLevel level, long now) {
        List<Spring> springs = SPRINGS.get(level);
        if (springs == null || springs.isEmpty()) return;
        RandomSource random = level.getRandom();
        for (Spring spring : springs) {
            if (now % 2 == 0) {
                double height = random.nextDouble() * 3.5;
                VentsHooks.fling(level, VentsHooks.particle(BossParticle.Kind.MOTE, LILAC, 1.25F),
                        spring.x() + (random.nextDouble() - 0.5) * 0.15,
                        spring.y() + height,
                        spring.z() + (random.nextDouble() - 0.5) * 0.15, 0, 0.3, 0);
            }
            if (now % 6 == 0)
                VentsHooks.emit(level, VentsHooks.particle(BossParticle.Kind.BUBBLE, LILAC, 0.9F),
                        spring.x(), spring.y() + 0.05, spring.z(), 1,
                        0.15, 0, 0.15, 0);
        }
    }

    /**
     * Tries up to 10 sampled columns for a tear block within 8 blocks of the player's height, and
     * spawns one rising item at the first match.
     */
    private static void lift(ServerLevel level, ServerPlayer player, RandomSource random) {
        for (int attempt = 0; attempt < 10; attempt++) {
            Vec3 spot = VentsHooks.around(random, player.position(), 5.0F, 16.0F);
            BlockPos top = VentsHooks.top(level, Mth.floor(spot.x), Mth.floor(spot.z));
            if (top == null || !tearful(level.getBlockState(top))
                    || Math.abs(top.getY() - player.getY()) > 8) continue;
            // Weighted pick: below 0.4 gives sorrow_quartz (40%), below 0.7 gives tear_drop (30%),
            // below 0.95 gives deep_ember (25%), and the rest gives pele_tear (5%).
            float pick = random.nextFloat();
            Item drop = VentsHooks.item(pick < 0.4F ? "sorrow_quartz"
                    : pick < 0.7F ? "tear_drop"
                    : pick < 0.95F ? "deep_ember" : "pele_tear");
            // If the item id does not resolve, the call gives up rather than trying another spot.
            if (drop == null) return;
            ItemEntity rising = new ItemEntity(level,
                    top.getX() + 0.5, top.getY() + 1.2, top.getZ() + 0.5,
                    new ItemStack(drop), 0, RISE, 0);
            // With gravity off, the item keeps only the velocity drift gives it. The 10-tick
            // pickup delay stops it being grabbed the instant it appears.
            rising.setNoGravity(true);
            rising.setPickUpDelay(10);
            level.addFreshEntity(rising);
            // The spawn tick is recorded so drift can end the float after FLOAT_LIFE ticks.
            FLOATERS.computeIfAbsent(level, __ -> new ArrayList<>()).add(new Floater(rising, level.getGameTime()));
            VentsHooks.emit(level, VentsHooks.particle(BossParticle.Kind.RING, VIOLET, 0.5F),
                    top.getX() + 0.5, top.getY() + 1.05, top.getZ() + 0.5, 1, 0, 0, 0, 0);
            VentsHooks.sound(level, top.getX() + 0.5, top.getY() + 1, top.getZ() + 0.5,
                    ModSounds.of("act.vents.weeping.lift"), 1.2F, 0.7F);
            // Only one item is lifted per call.
            return;
        }
    }

    /// Floaters rise while the event lasts and their lifetime allows, then fade away.
    private static void drift(ServerLevel level, long now) {
        // Nothing to do for a level that has never had a floater or whose floaters are all gone.
        List<Floater> floaters = FLOATERS.get(level);
        if (floaters == null || floaters.isEmpty()) return;
        // The event check is made once per call. When the event ends, every floater fades on the
        // next tick.
        final boolean alive = Events.find(level, UPWARD) != null;
        RandomSource random = level.getRandom();
        Iterator<Floater> iterator = floaters.iterator();
        while (iterator.hasNext()) {
            Floater floater = iterator.next();
            ItemEntity item = floater.item();
            // Drops entries whose entity was collected or already removed, for example by being
            // picked up.
            if (item == null || item.isRemoved()) {
                iterator.remove(); continue;
            }
            // A floater born at tick 1000 keeps rising through tick 1260. Past that, or once the
            // event is gone, it fades.
            if (alive && now - floater.born() <= FLOAT_LIFE) {
                item.setDeltaMovement(0, RISE, 0);
                // Motes every fourth tick: one at the item and one flung up from 0.8 below it.
                if (now % 4 == 0) {
                    VentsHooks.emit(level,
                            VentsHooks.particle(BossParticle.Kind.MOTE, LILAC, 0.8F),
                            item.getX(), item.getY() + 0.25, item.getZ(), 1,
                            0.15, 0.15, 0.15, 0);
                    VentsHooks.fling(level,
                            VentsHooks.particle(BossParticle.Kind.MOTE, LILAC, 1.1F),
                            item.getX() + (random.nextDouble() - 0.5) * 0.2,
                            item.getY() - 0.8,
                            item.getZ() + (random.nextDouble() - 0.5) * 0.2, 0, 0.09, 0);
                }
                if (random.nextInt(60) == 0)
                    VentsHooks.emit(level, VentsHooks.particle(BossParticle.Kind.SPARK, LILAC),
                            item.getX(), item.getY() + 0.25, item.getZ(), 1, 0, 0, 0, 0);
            } else {
                // The entry is removed through the iterator before the item is discarded, which
                // avoids a concurrent-modification error on the list.
                iterator.remove();
                VentsHooks.emit(level, VentsHooks.particle(BossParticle.Kind.FUME, LILAC, 0.6F),
                        item.getX(), item.getY() + 0.2, item.getZ(), 4, 0.1, 0.1, 0.1, 0.02);
                VentsHooks.sound(level, item.getX(), item.getY(), item.getZ(),
                        ModSounds.of("act.vents.weeping.fade"), 0.7F, 1.4F);
                // Discarding removes the item, so a faded floater can no longer be picked up.
                item.discard();
            }
        }
    }

    // ─── Mourning Toll ──────────────────────────────────────────────────────────────────────

    private static final int TOLL_EVERY = 200, CRACK_AFTER = 20, ERUPT_AFTER = 50, SPIKE_LIFE = 280;

    /**
     * id is random and tags every spike of one eruption in VentsFormations. shown is the tick the
     * crack appeared, and erupts is the tick it turns into spikes.
     */
    private record Crack(int id, List<BlockPos> line, long shown, long erupts) {}
    private static final Map<ServerLevel, List<Crack>> CRACKS = new WeakHashMap<>();

    /**
     * Tolls 40 ticks after the event starts and every 200 ticks after that; cracks form 20 ticks
     * after each toll. With start 0 the tolls fall at 40, 240 and so on, cracks at 60 and 260, and
     * eruptions 30 ticks later at 90 and 290.
     */
    static void toll(ServerLevel level, float strength, List<ServerPlayer> players) {
        Events.Active event = Events.find(level, TOLL);
        if (event == null) return;
        long now = level.getGameTime();
        long alive = now - event.start();
        if (alive < 40) return;  // no strike in the first two seconds
        long phase = (alive - 40) % TOLL_EVERY;
        float heading = VentsHooks.heading(event);
        // Unlike upward weeping, this cresting window is only the last half of the ramp.
        boolean cresting = now >= event.end() - event.event().ramp() / 2;
        if (phase == 0 && strength > 0.3F && !cresting) {
            VentsHooks.distant(level, heading, ModSounds.of("act.vents.toll"), 4.0F, 0.5F);
            VentsHooks.distant(level, heading, ModSounds.layer(SoundEvents.BELL_RESONATE), 2.5F, 0.6F);
        }
        // Cracks form only on the crack phase, when strength is above 0.3 and the event is not
        // cresting.
        if (phase != CRACK_AFTER || strength <= 0.3F || cresting) return;
        RandomSource random = level.getRandom();
        List<Crack> cracks = CRACKS.computeIfAbsent(level, __ -> new ArrayList<>());
        for (ServerPlayer player : players) {
            // round(strength) adds one more crack from strength 0.5 upward. Strength 0.4 gives 1
            // crack per player and strength 1 gives 2.
            final int count = 1 + Math.round(strength);
            for (int i = 0; i < count; i++) {
                // The first crack is centred on the player. Later ones are centred on a spot
                // sampled around the player, and any that fail to form are skipped.
                Crack crack = crack(level, player, random, i == 0, now);
                if (crack == null) continue;
                cracks.add(crack);
                // The crack sound plays above the middle block of the line.
                Vec3 spot = Vec3.atBottomCenterOf(crack.line().get(crack.line().size() / 2).above());
                VentsHooks.sound(level, spot.x, spot.y, spot.z,
                        ModSounds.of("act.vents.toll.crack"), 1.0F, 0.5F);
            }
        }
    }

    /**
     * Builds a slightly curved line of glass blocks through the centre point along a random
     * direction. It returns null when fewer than 3 blocks qualify.
     */
    private static @Nullable Crack crack(ServerLevel level, ServerPlayer player, RandomSource random, boolean nearest, long now) {
        Vec3 heart = nearest ? player.position() : VentsHooks.around(random, player.position(), 3.0F, 8.0F);
        float angle = random.nextFloat() * Mth.TWO_PI;
        double dx = Mth.cos(angle), dz = Mth.sin(angle);
        // A length of 6 or 7 gives steps −3..3, which is 7 samples. A length of 8 or 9 gives steps
        // −4..4, which is 9 samples.
        int length = 6 + random.nextInt(4);
        List<BlockPos> line = new ArrayList<>();
        Set<Long> seen = new HashSet<>();
        double wander = (random.nextDouble() - 0.5) * 0.12;
        for (int step = -length / 2; step <= length / 2; step++) {
            // The sideways offset grows with step², which bends the line into a parabola. With
            // wander 0.06, the ends at step ±4 shift 0.96 blocks sideways.
            double x = heart.x + dx * step - dz * wander * step * step;
            double z = heart.z + dz * step + dx * wander * step * step;
            BlockPos at = VentsHooks.ground(level, Mth.floor(x), Mth.floor(z));
            // seen drops repeats, since neighbouring steps can floor to the same column. Blocks
            // off glass, more than 10 blocks from the player's height, or refused by
            // VentsHooks.untouched are skipped.
            if (at == null || !seen.add(at.asLong())
                    || Math.abs(at.getY() - player.getY()) > 10 || !glass(level.getBlockState(at))
                    || !VentsHooks.untouched(level, at, 1, -1, 3)) continue;
            line.add(at);
        }
        if (line.size() < 3) return null;
        // Erupts 30 ticks after it appears, which is the gap between the crack and eruption
        // phases.
        return new Crack(random.nextInt(), line, now, now + ERUPT_AFTER - CRACK_AFTER);
    }

    /**
     * A crack glows until its erupt tick. On that tick it is removed and erupted.
     */
    private static void cracks(ServerLevel level, long now) {
        List<Crack> cracks = CRACKS.get(level);
        if (cracks == null || cracks.isEmpty()) return;
        RandomSource random = level.getRandom();
        Iterator<Crack> iterator = cracks.iterator();
        while (iterator.hasNext()) {
            Crack crack = iterator.next();
            if (now < crack.erupts()) {
                long age = now - crack.shown();
                // On even ages, each block draws three motes spread towards the next block. The
                // last block interpolates to itself.
                if (age % 2 == 0)
                    for (int i = 0; i < crack.line().size(); i++) {
                        BlockPos at = crack.line().get(i);
                        BlockPos next = i + 1 < crack.line().size() ? crack.line().get(i + 1) : at;
                        for (int sub = 0; sub < 3; sub++) {
                            // t falls in [0, 0.1), [0.333, 0.433) and [0.667, 0.767), so the motes
                            // jitter along each segment.
                            double t = sub / 3.0 + random.nextDouble() * 0.1;
                            double x = Mth.lerp(t, at.getX(), next.getX()) + 0.5;
                            double z = Mth.lerp(t, at.getZ(), next.getZ()) + 0.5;
                            double y = Mth.lerp(t, at.getY(), next.getY()) + 1.05;
                            VentsHooks.emit(level, VentsHooks.particle(BossParticle.Kind.MOTE, VIOLET, 1.4F),
                                    x, y, z, 1, 0, 0, 0, 0);
                        }
                        if (age % 6 == 0)
                            VentsHooks.emit(level,
                                    VentsHooks.particle(BossParticle.Kind.RUNE, LILAC, 2.0F),
                                    at.getX() + 0.5, at.getY() + 1.04, at.getZ() + 0.5, 1, 0, 0, 0, 0);
                    }
                // The glow sound fires only on the tick when the age is exactly 15.
                if (now - crack.shown() == 15) {
                    BlockPos centre = crack.line().get(crack.line().size() / 2);
                    VentsHooks.sound(level, centre.getX() + 0.5, centre.getY() + 1, centre.getZ() + 0.5,
                            ModSounds.of("act.vents.toll.glow"), 1.0F, 0.6F);
                }
                continue;
            }
            // Removing the crack before erupt means it erupts only once.
            iterator.remove();
            erupt(level, crack, random, now);
        }
    }

    /**
     * Along the line this damages and launches living entities, places expiring spike blocks
     * tagged with the crack id, and plays the break sounds at the centre.
     */
    private static void erupt(ServerLevel level, Crack crack, RandomSource random, long now) {
        VentsFormations formations = VentsFormations.of(level);
        BlockState spike = VentsHooks.block("pele_tear").defaultBlockState();
        BlockState quartz = VentsHooks.block("sorrow_quartz_ore").defaultBlockState();
        int count = crack.line().size();
        for (int i = 0; i < count; i++) {
            BlockPos at = crack.line().get(i);
            // Blocks within count/5 of the middle get two-high spikes. With 7 blocks, count/2 is 3
            // and count/5 is 1, so indices 2 to 4 are tall. With 9 blocks, indices 3 to 5 are
            // tall.
            int height = Math.abs(i - count / 2) <= count / 5 ? 2 : 1;  // taller spikes near the middle of the line
            // The box covers the cells the spike will fill above the crack block. It is inflated
            // slightly when searching for targets.
            AABB blade = new AABB(at.above()).expandTowards(0, height - 1, 0);
            for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class, blade.inflate(0.1),
                    LivingEntity::isAlive)) {
                if (target.isSpectator()) continue;
                // Each living, non-spectator entity in the box takes 4 stalagmite damage and gets
                // an upward push.
                target.hurtServer(level, level.damageSources().stalagmite(), 4.0F);
                target.push(0, 0.75, 0);
            }
            for (int up = 1; up <= height; up++) {
                // Only the bottom spike block can roll the 1-in-40 quartz ore.
                BlockState state = up == 1 && random.nextInt(40) == 0 ? quartz : spike;
                // Each block expires 280 to 319 ticks from now and is grouped under TOLL and the
                // crack id.
                formations.place(level, at.above(up), state,
                        now + SPIKE_LIFE + random.nextInt(40), TOLL, crack.id());
            }
            if (i % 2 == 0)
                VentsHooks.emit(level, VentsHooks.particle(BossParticle.Kind.SHARD, VIOLET),
                        at.getX() + 0.5, at.getY() + 1.5, at.getZ() + 0.5, 3, 0.3, 0.4, 0.3, 0.12);
        }
        BlockPos centre = crack.line().get(count / 2);
        VentsHooks.sound(level, centre.getX() + 0.5, centre.getY() + 1, centre.getZ() + 0.5,
                ModSounds.of("act.vents.toll.spikes"), 1.4F, 0.6F);
        VentsHooks.sound(level, centre.getX() + 0.5, centre.getY() + 1, centre.getZ() + 0.5,
                ModSounds.layer(SoundEvents.AMETHYST_CLUSTER_BREAK), 1.2F, 0.5F);
    }

    /// Shards and an occasional sound when a spike breaks; quartz ore may drop sorrow quartz.
    static void shattered(ServerLevel level, BlockPos at, VentsFormations.Entry entry) {
        // Always sheds shards. A sound plays one time in three, quartz ore drops sorrow_quartz
        // half the time, and any spike has a 3% deep_ember drop.
        RandomSource random = level.getRandom();
        VentsHooks.emit(level, VentsHooks.particle(BossParticle.Kind.SHARD, VIOLET),
                at.getX() + 0.5, at.getY() + 0.5, at.getZ() + 0.5, 3, 0.25, 0.25, 0.25, 0.1);
        if (random.nextInt(3) == 0)
            VentsHooks.sound(level, at.getX() + 0.5, at.getY() + 0.5, at.getZ() + 0.5,
                    ModSounds.of("act.vents.toll.shatter"), 0.7F, 0.8F + random.nextFloat() * 0.3F);
        if (entry.block().endsWith("sorrow_quartz_ore") && random.nextBoolean())
            VentsHooks.drop(level, at.getX() + 0.5, at.getY() + 0.3, at.getZ() + 0.5, "sorrow_quartz", 1);
        if (random.nextFloat() < 0.03F)
            VentsHooks.drop(level, at.getX() + 0.5, at.getY() + 0.3, at.getZ() + 0.5, "deep_ember", 1);
    }

    // ─── Glass Sweat ──────────────────────────────────────────────────────────────────────

    private static final Identifier SLIP = ModCommon.id("glass_sweat");
    /**
     * Per level, the UUIDs of entities that received the slip modifier, kept so tick can strip it
     * once the weather is gone.
     */
    private static final Map<ServerLevel, Set<UUID>> SLIPPING = new WeakHashMap<>();

    /**
     * Sparks show on glass near each player, then every living entity near any player gains or
     * loses the slip modifier to match its current footing.
     */
    static void sweat(ServerLevel level, float strength, List<ServerPlayer> players) {
        Set<UUID> slicked = SLIPPING.computeIfAbsent(level, __ -> new HashSet<>());
        // Shared across players, so an entity inside several players' search boxes is checked only
        // once per call.
        Set<LivingEntity> touched = new HashSet<>();
        RandomSource random = level.getRandom();
        for (ServerPlayer player : players) {
            for (int attempt = 0; attempt < 10; attempt++) {
                Vec3 spot = VentsHooks.around(random, player.position(), 1.0F, 14.0F);
                BlockPos top = VentsHooks.top(level, Mth.floor(spot.x), Mth.floor(spot.z));
                // A spot passes the strength roll with chance equal to strength. At strength 0.4,
                // about 40% of tries can spark.
                if (top == null || random.nextFloat() > strength || !glass(level.getBlockState(top))
                        || Math.abs(top.getY() - player.getY()) > 10) continue;
                VentsHooks.emit(level, VentsHooks.particle(BossParticle.Kind.SPARK, 0xF0E8FF, 0.8F),
                        top.getX() + 0.1 + 0.8 * random.nextDouble(),
                        top.getY() + 1.03,
                        top.getZ() + 0.1 + 0.8 * random.nextDouble(), 1, 0, 0, 0, 0);
            }
            // The box extends 32 blocks sideways and 12 up and down from the player.
            for (LivingEntity entity : level.getEntitiesOfClass(LivingEntity.class,
                    player.getBoundingBox().inflate(32, 12, 32), LivingEntity::isAlive)) {
                if (!touched.add(entity)) continue;
                AttributeInstance friction = entity.getAttribute(Attributes.FRICTION_MODIFIER);
                if (friction == null) continue;
                // An entity slips only when strength is above 0.3, it is exposed to the weather,
                // and the block that drives its movement is glass.
                boolean slips = strength > 0.3F && Pelting.exposed(level, entity)
                        && glass(level.getBlockState(entity.getBlockPosBelowThatAffectsMyMovement()));
                // Checking hasModifier first keeps adding and removing idempotent across repeated
                // calls.
                boolean applied = friction.hasModifier(SLIP);
                if (slips && !applied) {
                    // ADD_MULTIPLIED_TOTAL with −0.92 scales the final value by 0.08, so a
                    // friction modifier of 1.0 becomes 0.08. Being transient, the modifier is not
                    // saved.
                    friction.addTransientModifier(new AttributeModifier(SLIP, -0.92,
                            AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
                    slicked.add(entity.getUUID());
                } else if (!slips && applied) {
                    friction.removeModifier(SLIP);
                    slicked.remove(entity.getUUID());
                }
            }
        }
    }

    // ─── Tear Mist ──────────────────────────────────────────────────────────────────────

    static void mist(ServerLevel level, float strength, List<ServerPlayer> players) {
        // Below strength 0.3 the mist has no effect.
        if (strength < 0.3F) return;
        for (ServerPlayer player : players) {
            if (!Pelting.exposed(level, player) || helmet(player)) continue;
            player.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 70, 0, true, false, true));
            player.addEffect(new MobEffectInstance(MobEffects.MINING_FATIGUE, 70, 0, true, false, true));
        }
    }

    /**
     * Counts as covered when the head slot holds any item, or when the suit layer in that slot
     * fits the head.
     */
    private static boolean helmet(LivingEntity entity) {
        return !entity.getItemBySlot(EquipmentSlot.HEAD).isEmpty()
                || SuitLayer.fits(EquipmentSlot.HEAD, SuitLayer.get(entity, EquipmentSlot.HEAD));
    }

    /// The nearest floater or crack centre to the given position, if any.
    static @Nullable Vec3 focus(ServerLevel level, Vec3 from) {
        // Linear scan with squared distances, and ties keep the earlier candidate. A floater whose
        // entity is removed but not yet pruned still counts.
        Vec3 best = null;
        for (Floater floater : FLOATERS.getOrDefault(level, List.of())) {
            ItemEntity item = floater.item();
            if (item == null) continue;
            Vec3 at = item.position();
            if (best == null || at.distanceToSqr(from) < best.distanceToSqr(from)) best = at;
        }
        for (Crack crack : CRACKS.getOrDefault(level, List.of())) {
            Vec3 at = Vec3.atBottomCenterOf(crack.line().get(crack.line().size() / 2).above());
            if (best == null || at.distanceToSqr(from) < best.distanceToSqr(from)) best = at;
        }
        return best;
    }

    /**
     * Springs, floaters and cracks advance every tick, and the cleanup below runs only on ticks
     * divisible by 20.
     */
    static void tick(ServerLevel level) {
        long now = level.getGameTime();
        springs(level, now);
        drift(level, now);
        cracks(level, now);
        if (now % 20 != 0L) return;

        // Once glass sweat has no strength left, the modifier is stripped from tracked entities
        // found in this level, or as online players anywhere on the server.
        Set<UUID> slicked = SLIPPING.get(level);
        if (slicked != null && !slicked.isEmpty()
                && Weathers.strength(level, SWEAT) <= 0.0F) {
            // UUIDs with no loaded entity here and no online player are only dropped from the set.
            for (UUID id : slicked)
                if ((level.getEntity(id) instanceof LivingEntity found ? found
                        : level.getServer().getPlayerList().getPlayer(id)) instanceof LivingEntity target) {
                    AttributeInstance friction = target.getAttribute(Attributes.FRICTION_MODIFIER);
                    if (friction != null) friction.removeModifier(SLIP);
                }
            // The set is cleared after the loop, so each id is tried only once.
            slicked.clear();
        }
        // Drop leftover springs and cracks once their events have ended.
        if (Events.find(level, UPWARD) == null) {
            // Clearing the spring list stops the particles and lets upward start fresh next time.
            List<Spring> springs = SPRINGS.get(level);
            if (springs != null) springs.clear();
        }
        if (Events.find(level, TOLL) == null) {
            // Cracks still waiting to erupt are discarded and never erupt.
            List<Crack> cracks = CRACKS.get(level);
            if (cracks != null) cracks.clear();
        }
    }
}
