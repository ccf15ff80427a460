/*
 * Runs crystal-column events for each ServerLevel. On each tick(), while density is above 0.3, a
 * player whose due time has passed gets a try at choose(), which builds a bottom-up block plan for
 * a column near them and wraps it in a Sprout. Each Sprout shows warning particles and sounds for
 * WARN ticks, then grow() places one Y layer every STEP ticks. Each placed cell first lifts living
 * entities out of it through lift(). All of this lives in a State kept per level, and force() adds
 * a Sprout without any player timer.
 */
package me.welbevik.unbound.event.hook.rifts;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import me.welbevik.unbound.creature.boss.BossParticle;
import me.welbevik.unbound.registry.ModSounds;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * A crystal column grows up out of the ground.
 *
 * <p>The spot is marked with rune and spark particles for {@value #WARN}
 * ticks, then the column grows one layer every {@link #STEP} ticks. Anything
 * standing in a growing cell is lifted on top of it and, the first time,
 * takes {@link #HIT} and is pushed away from the column.</p>
 */
public final class CrystalBloom {

    private static final int WARN = 50;
    /**
     * With WARN 50 and STEP 3, layers are placed at ages 50, 53, 56 and so on.
     */
    private static final int STEP = 3;
    private static final float HIT = 4.0f;

    private static final int LILAC = 0xE0D0FF;
    private static final int GLINT = 0xFFFFFF;

    private CrystalBloom() {}

    /**
     * One pending column. next is the Y of the layer grow() will place next. hurt holds the UUID
     * of each entity already damaged, so each entity takes HIT at most once per column.
     */
    private static final class Sprout {
        final BlockPos base;
        final long born;
        final List<Map.Entry<BlockPos, BlockState>> plan;
        final Set<UUID> hurt = new HashSet<>();
        int next;

        Sprout(BlockPos base, long born, List<Map.Entry<BlockPos, BlockState>> plan) {
            this.base = base;
            this.born = born;
            this.plan = plan;
            // The plan is sorted by Y, so this is its lowest layer. That can be one below base
            // when a side column's foot sits lower. choose() always includes the middle column, so
            // the plan is never empty here.
            this.next = plan.getFirst().getKey().getY();
        }
    }

    /**
     * next maps a player UUID to the game time of their next try. seen is the last tick time; it
     * starts far in the past.
     */
    private static final class State {
        final List<Sprout> sprouts = new ArrayList<>();
        final Map<UUID, Long> next = new HashMap<>();
        long seen = -1_000_000_000L;
    }

    /**
     * Weak keys let a level's State be dropped once nothing else references the level.
     */
    private static final Map<ServerLevel, State> STATES = new WeakHashMap<>();

    public static void tick(ServerLevel level, float density, List<ServerPlayer> players) {
        long now = level.getGameTime();
        State state = STATES.computeIfAbsent(level, l -> new State());
        // A gap of more than 40 ticks clears the per-player timers, so each player is given a
        // fresh first delay. Sprouts already in the list keep running.
        if (now - state.seen > 40) state.next.clear();
        state.seen = now;
        RandomSource random = level.getRandom();

        if (density > 0.3f) {
            for (ServerPlayer player : players) {
                long due = state.next.computeIfAbsent(player.getUUID(),
                        id -> now + 60 + random.nextInt(100));
                if (now < due) continue;
                Sprout sprout = choose(level, player, state, random, now);
                // A failed try is retried after 40 ticks; a placed column waits 200 to 299 ticks.
                state.next.put(player.getUUID(), now + (sprout == null ? 40 : 200 + random.nextInt(100)));
                if (sprout != null) state.sprouts.add(sprout);
            }
        }

        Iterator<Sprout> iterator = state.sprouts.iterator();
        while (iterator.hasNext()) {
            Sprout sprout = iterator.next();
            long age = now - sprout.born;
            if (age < WARN) {
                warn(level, sprout, age);
                continue;
            }
            // Because of the &&, grow() runs only on step ticks. The Sprout is removed once grow()
            // reports that its top layer is done.
            if ((age - WARN) % STEP == 0 && !grow(level, sprout)) {
                iterator.remove();
            }
        }
    }

    /** Scripted entry. Picks a spot around the player and sprouts a column there; null if none fits. */
    @Nullable
    public static Vec3 force(ServerLevel level, ServerPlayer player) {
        // Setting seen keeps the next tick() from clearing the player timers. Density and timers
        // are ignored here, but the spacing rule in choose() still applies.
        State state = STATES.computeIfAbsent(level, l -> new State());
        state.seen = level.getGameTime();
        Sprout sprout = choose(level, player, state, level.getRandom(), level.getGameTime());
        if (sprout == null) return null;
        state.sprouts.add(sprout);
        return Vec3.atBottomCenterOf(sprout.base);
    }

    @Nullable
    private static Sprout choose(ServerLevel level, ServerPlayer player, State state,
                                 RandomSource source, long now) {
        // If any of the five named blocks is missing, no column can be built and every call
        // returns null.
        List<Block> support = RiftFx.blocks("facet_crystal", "facet_dust", "prism_glass");
        Block outer = RiftFx.block("prism_glass");
        Block core = RiftFx.block("facet_crystal");
        Block seam = RiftFx.block("light_vein");
        Block ore = RiftFx.block("lumen_ore");
        Block pearl = RiftFx.block("resonant_ore");
        if (outer == null || core == null || seam == null || ore == null || pearl == null) return null;

        for (int tries = 0; tries < 10; tries++) {
            // Each candidate that fails a check uses up one of ten tries.
            BlockPos spot = RiftFx.around(level, player, 5, 15, 5, source);
            if (spot == null || !RiftFx.isAny(level.getBlockState(spot.below()), support)) continue;
            // Bases must be at least 6 blocks apart, since the squared distance must reach 36.
            if (tooClose(state, spot)) continue;
            int height = 5 + source.nextInt(4);
            Map<BlockPos, BlockState> cluster = new LinkedHashMap<>();
            Block heart = source.nextFloat() < 0.6f ? ore : pearl;
            // Seam offset above the base. For height 8: 16/3 = 5, plus 0 or 1, capped at 6, giving
            // 5 or 6. For height 5: 3 plus 0 or 1, capped at 3, giving always 3.
            int vein = Math.min(height - 2, height * 2 / 3 + source.nextInt(2));
            boolean ground = true;
            for (int dx = -1; ground && dx <= 1; dx++) {
                for (int dz = -1; ground && dz <= 1; dz++) {
                    boolean middle = dx == 0 && dz == 0;
                    boolean edge = !middle && (dx == 0 || dz == 0);
                    // Middle column: full height. The four edge columns: for height 8, round(3.6)
                    // = 4 plus -1 or 0, giving 3 or 4; for height 5, the result is always 2
                    // because of the max. Corners: a 65% chance of 1 or 2 cells, otherwise none.
                    int stripe = middle ? height
                            : edge ? Math.max(2, Math.round(height * 0.45f) + source.nextInt(2) - 1)
                            : (source.nextFloat() < 0.65f ? 1 + source.nextInt(2) : 0);
                    if (stripe <= 0) continue;
                    BlockPos floor = middle ? spot : foot(level, spot.offset(dx, 0, dz));
                    // A side column with no foot is left out of the plan.
                    if (floor == null) {
                        ground = !middle;
                        continue;
                    }
                    // Top is measured from the base, not from the foot. With stripe 2 and base Y
                    // 64, a foot at 63 fills 63 to 65, while a foot at 65 fills only 65.
                    int top = spot.getY() + stripe - 1;
                    for (int y = floor.getY(); y <= top; y++) {
                        int offY = y - spot.getY();
                        // In the middle column, offY 0 is the base cell, which gets the heart
                        // block. Side columns are all outer.
                        Block kind = middle && offY <= 0 ? heart
                                : middle && offY == vein ? seam : outer;
                        cluster.put(new BlockPos(floor.getX(), y, floor.getZ()), kind.defaultBlockState());
                    }
                }
            }
            if (!ground || !fits(level, cluster)) continue;
            if (!RiftFx.wild(level, spot, 4, 2, height + 2)) continue;

            List<Map.Entry<BlockPos, BlockState>> plan = new ArrayList<>(cluster.entrySet());
            // Sorting by Y lets grow() place cells bottom-up, which fits() relies on when it
            // counts planned cells as support.
            plan.sort(Comparator.comparingInt(e -> e.getKey().getY()));
            return new Sprout(spot, now, plan);
        }
        return null;
    }

    /**
     * Tries the cell at ground level, then one up, then one down. It returns the first air cell
     * that sits on a sturdy top face, or null if none does.
     */
    private static BlockPos foot(ServerLevel level, BlockPos ground) {
        for (int off : new int[]{0, 1, -1}) {
            BlockPos open = ground.above(off);
            BlockPos floor = open.below();
            if (level.getBlockState(open).isAir() && level.getBlockState(floor).isFaceSturdy(level, floor, Direction.UP)) {
                return open;
            }
        }
        return null;
    }

    private static boolean fits(ServerLevel level, Map<BlockPos, BlockState> plan) {
        for (BlockPos pos : plan.keySet()) {
            if (!level.getBlockState(pos).isAir()) return false;
            BlockPos support = pos.below();
            // A cell with a planned cell under it counts as supported, because the lower cell is
            // placed first.
            if (!plan.containsKey(support) && !level.getBlockState(support).isFaceSturdy(level, support, Direction.UP)) return false;
        }
        return true;
    }

    private static boolean tooClose(State state, BlockPos spot) {
        for (Sprout sprout : state.sprouts) {
            if (sprout.base.distSqr(spot) < 36) return true;
        }
        return false;
    }

    private static void warn(ServerLevel level, Sprout sprout, long age) {
        Vec3 centre = Vec3.atBottomCenterOf(sprout.base);
        // A rune ring every 4 ticks; its last argument grows with age.
        if (age % 4 == 0) {
            RiftFx.groundRing(level, RiftFx.particle(BossParticle.Kind.RUNE, LILAC, 1.0f),
                    centre, 1.3, 6, 0.1, age * 0.1f);
        }
        RandomSource random = level.getRandom();
        // One spark per tick within ±1 block of the centre. The colour turns to GLINT after age
        // 35.
        RiftFx.fling(level, RiftFx.particle(BossParticle.Kind.SPARK, age > 35 ? GLINT : LILAC, 0.9f),
                centre.x + (random.nextDouble() - 0.5) * 2.0, centre.y + 0.05,
                centre.z + (random.nextDouble() - 0.5) * 2.0, 0.0,
                0.05 + random.nextDouble() * 0.08, 0.0);
        // Cues play at ages 0 and 25, with rising pitch, and at age 44.
        if (age == 0 || age == 25) {
            RiftFx.sound(level, centre, ModSounds.of("act.event.bloom.warn"), 1.4f, age == 0 ? 0.55f : 0.75f);
        } else if (age == WARN - 6) {
            RiftFx.sound(level, centre, ModSounds.layer(SoundEvents.AMETHYST_BLOCK_RESONATE), 1.6f, 0.9f);
        }
    }

    /** @return false once the column has topped out */
    private static boolean grow(ServerLevel level, Sprout sprout) {
        // Reads the current layer and advances next for the following step.
        int layer = sprout.next++;
        boolean any = false;
        for (Map.Entry<BlockPos, BlockState> cell : sprout.plan) {
            if (cell.getKey().getY() != layer) continue;
            any = true;
            // A cell that is already occupied is skipped for good; it is not retried later.
            if (!level.getBlockState(cell.getKey()).isAir()) continue;
            // Entities are lifted before the block is set, so they end on top instead of inside
            // it.
            lift(level, sprout, cell.getKey());
            level.setBlock(cell.getKey(), cell.getValue(), Block.UPDATE_ALL);
            RiftFx.emit(level, RiftFx.particle(BossParticle.Kind.SPARK, GLINT, 0.9f),
                    Vec3.atCenterOf(cell.getKey()), 3, 0.35, 0.04);
        }
        if (any) {
            int offY = layer - sprout.base.getY();
            // Pitch rises 0.1 per layer above the base: offY 0 gives 0.75, offY 7 gives 1.45. The
            // sound's position is clamped to the base for layers below it.
            RiftFx.sound(level, Vec3.atCenterOf(sprout.base.above(Math.max(0, offY))),
                    ModSounds.of("act.event.bloom.grow"), 1.2f, 0.75f + offY * 0.1f);
        }
        // Done once the layer reaches the plan's highest Y; returning false lets tick() remove the
        // Sprout.
        boolean done = sprout.plan.getLast().getKey().getY() <= layer;
        if (done) {
            RiftFx.sound(level, Vec3.atCenterOf(sprout.base.above(2)),
                    ModSounds.of("act.event.bloom.done"), 2.0f, 1.2f);
            RiftFx.emit(level, RiftFx.particle(BossParticle.Kind.RING, LILAC, 1.6f),
                    Vec3.atBottomCenterOf(sprout.base).add(0, 0.1, 0), 1, 0.0, 0.0);
        }
        return !done;
    }

    /** Living entities in the cell are lifted on top of it; the first time they also take damage and are pushed away. */
    private static void lift(ServerLevel level, Sprout sprout, BlockPos cell) {
        AABB box = new AABB(cell);
        // The search box is slightly inflated, then the exact intersects() check keeps only
        // entities truly inside the cell.
        for (LivingEntity living : level.getEntitiesOfClass(LivingEntity.class, box.inflate(0.05), LivingEntity::isAlive)) {
            if (!living.getBoundingBox().intersects(box)) continue;
            // 1.02 places the entity just above the new block's top face.
            living.teleportTo(living.getX(), cell.getY() + 1.02, living.getZ());
            if (!sprout.hurt.add(living.getUUID())) continue;
            living.hurtServer(level, RiftFx.damage(level, "crystal_spike"), HIT);
            double dx = living.getX() - (sprout.base.getX() + 0.5);
            double dz = living.getZ() - (sprout.base.getZ() + 0.5);
            // The length is floored at 0.3, so an entity near the column axis gets a weaker push
            // and the code never divides by zero. dx 0.1 gives 0.1/0.3·0.45 = 0.15; dx 2 gives the
            // full 0.45.
            double length = Math.max(0.3, Math.sqrt(dx * dx + dz * dz));
            RiftFx.impulse(living, dx / length * 0.45, 0.3, dz / length * 0.45);
        }
    }
}
