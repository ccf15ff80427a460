package me.welbevik.unbound.event.hook.ceres;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.WeakHashMap;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.creature.boss.BossParticle;
import me.welbevik.unbound.event.Events;
import me.welbevik.unbound.event.hook.VentsFormations;
import me.welbevik.unbound.registry.ModSounds;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Ejecta Curtain: fragments strike the Ceres surface, each leaving a crater and sending out
 * a shockwave ring. Where the ring passes a player it hurts and blinds them unless they are
 * covered, and lays ejecta rays on the soil around them. Stardust crystals are planted in
 * craters and along the rays.
 */
public final class EjectaCurtain {
    public static final String ID = "ejecta_curtain";
    /**
     * Per-player stardust budget for this event, passed to Prizes.
     */
    public static final int DUST_LIMIT = 14;
    private static final int FRAGMENTS = 3;
    /** Distance around each player within which strikes are processed, in blocks. */
    private static final double REACH = 200;

    /**
     * Dedup sets for strikes already landed and rings already passed per player. Player keys are
     * weak.
     */
    private static final class State {
        Set<Long> landed = new HashSet<>();
        Map<ServerPlayer, Set<Long>> passed = new WeakHashMap<>();
        // Records from before the last reset, still consulted until the next one.
        Set<Long> landedBefore = new HashSet<>();
        Map<ServerPlayer, Set<Long>> passedBefore = new WeakHashMap<>();
        long cleared;
    }

    /**
     * Per-level state. Weak keys let an unloaded level be dropped.
     */
    private static final Map<ServerLevel, State> STATES = new WeakHashMap<>();

    private EjectaCurtain() {}

    static void run(ServerLevel level, float intensity, List<ServerPlayer> players) {
        Events.Active active = Events.find(level, ID);
        if (active == null) return;
        State state = STATES.computeIfAbsent(level, l -> new State());
        long now = level.getGameTime();
        // Every 2800 ticks (40 * 70) both dedup sets move to the previous generation and are
        // emptied, which keeps them bounded.
        if (now - state.cleared > 40 * 70) {
            state.cleared = now;
            state.landedBefore = state.landed; state.landed = new HashSet<>();
            state.passedBefore = state.passed; state.passed = new WeakHashMap<>();
        }
        for (ServerPlayer player : players) {
            // Several players near one strike all see it. The level-wide landed set makes it land
            // once. Accepting now - 1 as well covers a skipped tick.
            CurtainSites.near(active.start(), active.end(), now, player.getX(), player.getZ(), REACH, impact -> {
                // each strike lands once
                if ((impact.time() == now || impact.time() == now - 1) && !state.landedBefore.contains(impact.seed()) && state.landed.add(impact.seed()))
                    land(level, impact, active.end());
                double radius = impact.radius(now);
                // The ring is not out yet, including before DELAY when the radius is negative.
                if (radius <= 2) return;
                // The radius grows 0.2 blocks a tick. The 0.2-wide warning band is met for about
                // one tick, some 40 ticks before the ring arrives. The 2.4-wide hit band lasts
                // about 12 ticks, and the passed set limits it to one hit.
                double distance = Math.hypot(player.getX() - impact.x(), player.getZ() - impact.z());
                // the ring is just about to reach the player: play a warning sound from its direction
                if (distance - radius > 8 && distance - radius <= 8.2) {
                    // The sound is placed 6 blocks from the player toward the strike, at eye
                    // height.
                    Vec3 at = player.position().add(new Vec3(impact.x() - player.getX(), 0, impact.z() - player.getZ()).normalize().scale(6));
                    player.connection.send(new ClientboundSoundPacket(BuiltInRegistries.SOUND_EVENT.wrapAsHolder(ModSounds.of("act.event.curtain.near")), SoundSource.AMBIENT, at.x, player.getEyeY(), at.z, 1.0f, 0.6f, level.getRandom().nextLong()));
                }
                // the wavefront passes each player once per strike
                if (Math.abs(distance - radius) <= 1.2 && !state.passedBefore.getOrDefault(player, Collections.emptySet()).contains(impact.seed())
                        && state.passed.computeIfAbsent(player, p -> new HashSet<>()).add(impact.seed()))
                    pass(level, impact, player, distance, active.end());
            });
        }
    }

    /** A fragment lands: sounds, knockback and damage around it, and a crater if the ground is untouched. */
    private static void land(ServerLevel level, CurtainSites.Impact impact, long end) {
        RandomSource random = level.getRandom();
        BlockPos floor = RockFx.top(level, Mth.floor(impact.x()), Mth.floor(impact.z()));
        Vec3 at = floor == null ? null : Vec3.atCenterOf(floor.above());
        // With no ground under the strike there is no sound, damage or crater.
        if (at == null) return;
        RockFx.sound(level, at, ModSounds.of("act.event.curtain.impact"), 8, 0.6f + random.nextFloat() * 0.1f);
        RockFx.sound(level, at, ModSounds.layer(SoundEvents.ANVIL_LAND), 4, 0.5f);
        // Hits every living entity in a 14 × 10 × 14 box around the point above the floor.
        for (LivingEntity victim : level.getEntitiesOfClass(LivingEntity.class, new AABB(at, at).inflate(7, 5, 7), LivingEntity::isAlive)) {
            Vec3 away = victim.position().subtract(at).multiply(1, 0, 1);
            // An entity right over the point is pushed along +x, since a zero vector has no
            // direction.
            Vec3 dir = away.lengthSqr() < 1.0e-4 ? new Vec3(1, 0, 0) : away.normalize();
            victim.hurtServer(level, RockFx.damage(level, "micrometeorite"), 6);
            RockFx.impulse(victim, dir.x * 0.9, 0.35, dir.z * 0.9);
        }
        // only carve a crater where the surrounding ground is untouched
        if (!RockFx.untouched(level, floor, 4, 3, 4)) return;
        // Crater blocks are held until at least 600 ticks from now or the event end, whichever is
        // later, plus up to 199 random ticks.
        crater(level, impact, floor, Math.max(level.getGameTime() + 600, end) + random.nextInt(200));
    }

    /** Excavates where the fragment struck and scatters ejecta around the rim. */
    private static void crater(ServerLevel level, CurtainSites.Impact impact, BlockPos center, long until) {
        VentsFormations formations = VentsFormations.of(level);
        // Low 31 bits of the seed, so the tag is never negative. It marks this strike's
        // formations.
        int tag = (int) (impact.seed() & Integer.MAX_VALUE);
        RandomSource random = level.getRandom();
        BlockState ejecta = RockFx.block("ceres_ejecta").defaultBlockState();
        for (int dx = -4; dx <= 4; dx++) for (int dz = -4; dz <= 4; dz++) {
            double r = Math.sqrt(dx * dx + dz * dz);
            if (r > 4.4) continue;
            BlockPos top = RockFx.below(level, center.getX() + dx, center.getY() + 2, center.getZ() + dz, 5);
            if (top == null) continue;
            if (r < 3.2) {
                // Two blocks deep inside radius 1.5 and one deep out to 3.2. The 3.2 to 4.4 ring
                // is the rim.
                int deep = r < 1.5 ? 2 : 1;
                for (int dy = 0; dy < deep; dy++) {
                    BlockPos pos = top.below(dy);
                    BlockState state = level.getBlockState(pos);
                    if (RockFx.ground(state)) formations.replace(level, pos, state, Blocks.AIR.defaultBlockState(), until, ID, tag);
                }
                BlockPos floor = top.below(deep);
                BlockState state = level.getBlockState(floor);
                if (RockFx.ground(state)) {
                    // Only the centre column (r < 0.5) gets chondrite and a prize.
                    Block fill = r < 0.5 ? RockFx.block("carbonaceous_chondrite")
                            : random.nextFloat() < 0.55f ? RockFx.block("brine_ice") : ejecta.getBlock();
                    // A prize is added only when the replacement succeeded. It expires a tick
                    // before the block's own deadline.
                    if (formations.replace(level, floor, state, fill.defaultBlockState(), until, ID, tag) && r < 0.5)
                        Prizes.add(level, floor, fill, "stardust", 2, 3, until - 1, ID, DUST_LIMIT);
                }
            // rim: scatter ejecta on top of the surface
            } else if (random.nextFloat() < 0.7f) formations.place(level, top.above(), ejecta, until, ID, tag);
        }
    }

    /** The ring passes a player: covered players are spared, others are hurt, blinded and pushed.
     * Either way the ejecta rays are laid around them. */
    private static void pass(ServerLevel level, CurtainSites.Impact impact, ServerPlayer player, double distance, long end) {
        // The centre is taken at the player's height, so directions from it are horizontal.
        Vec3 center = new Vec3(impact.x(), player.getY(), impact.z());
        boolean shielded = covered(level, player, center);
        ModCommon.LOGGER.debug("Ejecta curtain {} {}", shielded ? "spares" : "hits", player.getScoreboardName());
        if (shielded) {
            RockFx.sound(level, player.position(), ModSounds.layer(SoundEvents.GRAVEL_FALL), 1, 0.6f);
        } else {
            // Here the radius is above 2 and within 1.2 of the distance, so the distance exceeds
            // 0.8 and the direction is never zero.
            Vec3 throwDir = player.position().subtract(center).multiply(1, 0, 1).normalize();
            player.hurtServer(level, RockFx.damage(level, "micrometeorite"), 4);
            player.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, 30, 0, false, false, true));
            RockFx.impulse(player, throwDir.x * 0.55, 0.12, throwDir.z * 0.55);
            RockFx.emit(level, RockFx.fx(BossParticle.Kind.GRIT, 0xB8B2A6, 1.1f), player.getX(), player.getY() + 1, player.getZ(), 14, 0.5, 0.6, 0.5, 0.15);
            RockFx.sound(level, player.position(), ModSounds.of("act.event.curtain.hit"), 1.1f, 0.9f);
        }
        // Rays are laid whether or not the player was covered.
        rays(level, impact, player, distance, Math.max(level.getGameTime() + 600, end) + level.getRandom().nextInt(200));
    }

    /** Whether a block within four blocks, towards the strike, shields the entity at eye or mid-body height. */
    static boolean covered(ServerLevel level, LivingEntity player, Vec3 center) {
        Vec3 toCenter = center.subtract(player.position()).multiply(1, 0, 1);
        // A player right over the centre has no direction to test and counts as exposed.
        if (toCenter.lengthSqr() < 1.0e-4) return false;
        Vec3 step = toCenter.normalize().scale(4);
        // A collider block within 4 blocks toward the strike, at either height, shields the
        // player. Fluids do not.
        for (double height : new double[] { player.getEyeHeight(), player.getBbHeight() * 0.5 }) {
            Vec3 from = player.position().add(0, height, 0);
            if (level.clip(new ClipContext(from, from.add(step), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player)).getType() != HitResult.Type.MISS)
                return true;
        }
        return false;
    }

    /** Lays ejecta along the strike's rays near the player, and plants a few chondrite crystals on them. */
    private static void rays(ServerLevel level, CurtainSites.Impact impact, ServerPlayer player, double distance, long until) {
        VentsFormations formations = VentsFormations.of(level);
        BlockState ejecta = RockFx.block("ceres_ejecta").defaultBlockState();
        Block chondrite = RockFx.block("carbonaceous_chondrite");
        RandomSource random = level.getRandom();
        int tag = (int) (impact.seed() & Integer.MAX_VALUE);
        List<BlockPos> glowing = new ArrayList<>();
        for (double angle : CurtainSites.rays(impact)) {
            double dirX = Math.cos(angle), dirZ = Math.sin(angle);
            // only the stretch of the ray behind the ring and within 30 blocks of the player,
            // one or three blocks wide, and only on soil outside structures
            for (double dist = Math.max(6, distance - 26); dist <= distance + 2; dist += 1.0) {
                double x = impact.x() + dirX * dist, z = impact.z() + dirZ * dist;
                // 900 is 30 squared.
                if ((x - player.getX()) * (x - player.getX()) + (z - player.getZ()) * (z - player.getZ()) > 900) continue;
                // Width 1 covers offsets -1..1, three blocks. Width 0 covers one.
                int width = random.nextFloat() < 0.5f ? 1 : 0;
                for (int offset = -width; offset <= width; offset++) {
                    if (random.nextFloat() < 0.2f) continue;
                    // The offset is taken perpendicular to the ray, along (-dirZ, dirX).
                    BlockPos top = RockFx.top(level, Mth.floor(x - dirZ * offset), Mth.floor(z + dirX * offset));
                    // Skips ground more than 12 blocks above or below the player.
                    if (top == null || Math.abs(top.getY() - player.getY()) > 12) continue;
                    BlockState state = level.getBlockState(top);
                    if (!soil(state) || !level.structureManager().getAllStructuresAt(top).isEmpty()) continue;
                    formations.replace(level, top, state, ejecta, until, ID, tag);
                    // candidate spot for a crystal
                    if (random.nextFloat() < 0.05f) glowing.add(top.above());
                }
            }
        }
        // plant at most three crystals, picked at random from the candidates
        int left = 3;
        // Seeded from the level random because Collections.shuffle needs a java.util.Random.
        Collections.shuffle(glowing, new Random(random.nextLong()));
        for (BlockPos pos : glowing) {
            if (left <= 0) break;
            // Only a successful placement uses up one of the three.
            if (formations.place(level, pos, chondrite.defaultBlockState(), until, ID, tag)) {
                left--;
                Prizes.add(level, pos, chondrite, "stardust", 1, 1, until - 1, ID, DUST_LIMIT);
                RockFx.emit(level, RockFx.fx(BossParticle.Kind.SPARK, 0xF0F6FF, 1.0f), pos.getX() + 0.5, pos.getY() + 0.8, pos.getZ() + 0.5, 3, 0.2, 0.2, 0.2, 0.02);
            }
        }
    }

    /** Ground blocks the ejecta rays may cover. */
    private static boolean soil(BlockState state) {
        return state.is(RockFx.block("ceres_regolith")) || state.is(RockFx.block("ceres_rubble")) || state.is(RockFx.block("ceres_clay"));
    }

    /** Where the curtain points a player: the next strike nearby while the event runs,
     * otherwise the nearest crystal it planted. */
    static @Nullable Vec3 focus(ServerLevel level, Vec3 player) {
        Events.Active active = Events.find(level, ID);
        if (active != null) {
            // The search radius is fixed at 160 blocks, independent of REACH.
            var impact = CurtainSites.next(active.start(), active.end(), level.getGameTime(), player.x, player.z, 160.0);
            if (impact != null) {
                BlockPos top = RockFx.top(level, Mth.floor(impact.x()), Mth.floor(impact.z()));
                // Falls back to the player's height when there is no ground under the strike.
                return new Vec3(impact.x(), top == null ? player.y : top.getY() + 1, impact.z());
            }
        }
        BlockPos prize = Prizes.nearest(level, ID, player);
        return prize == null ? null : Vec3.atCenterOf(prize);
    }

    /** The next strike within {@code reach} of the point, or null when the event is not active. */
    static CurtainSites.@Nullable Impact next(ServerLevel level, Vec3 player, double reach) {
        Events.Active active = Events.find(level, ID);
        return active == null ? null
                : CurtainSites.next(active.start(), active.end(), level.getGameTime(), player.x, player.z, reach);
    }

    static void forget(ServerLevel level) {
        // Drops the level's dedup state. The next run starts empty.
        STATES.remove(level);
    }
}
