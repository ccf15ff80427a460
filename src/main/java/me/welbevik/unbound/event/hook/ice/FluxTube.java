package me.welbevik.unbound.event.hook.ice;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.creature.boss.BossParticle;
import me.welbevik.unbound.event.Events;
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
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Flux tube: evenly spaced corridor fronts sweep across the level in a direction fixed by the event's
 * start time. Living things standing on conducting ground at a front are struck and slowed; near the
 * front, exposed {@code io_basalt} flashes and may fuse into peleite ore or drop stardust, with
 * per-player caps.
 *
 * <p>Tube geometry is a pure function of the start time, so corridors stay consistent. State resets
 * when a new event starts.
 */
public final class FluxTube {
    public static final String ID = "flux_tube";

    /**
     * With a 480-block spacing, a fixed point meets a front every 800 ticks.
     */
    public static final double SPEED = 0.6;          // blocks per tick along the tube axis
    public static final double SPACING = 480.0;      // corridor-to-corridor gap

    private static final double SPARKS = 18.0;       // distance behind the front where feet spark

    private static final int GLASS = 10;             // per-player peleite cap
    private static final int DUST = 4;               // per-player stardust cap

    private static final int AURORA = 0x8A6CFF;
    private static final int ARC = 0xC8B8FF;
    private static final int GLINT = 0xFFE08A;

    private static final class State {
        final Map<UUID, Integer> glass = new HashMap<>();
        final Map<UUID, Integer> dust = new HashMap<>();
        /**
         * The sentinel never equals a real start, so the first tick always resets the caps.
         */
        long start = Long.MIN_VALUE;
    }

    private static final Map<ServerLevel, State> STATES = new WeakHashMap<>();

    private FluxTube() {}

    /** The corridor's travel direction — stable per start time. */
    public static Vec3 direction(long start) {
        // The low 16 bits of the mixed start map evenly onto a full turn.
        double angle = (IceFx.mix(start) & 0xFFFFL) / 65536.0 * Math.PI * 2;
        return new Vec3(Math.cos(angle), 0, Math.sin(angle));
    }

    /** Position of {@code x,z} along the travel direction relative to the moving fronts, wrapped to the spacing. */
    public static double ahead(long start, long gameTime, double x, double z) {
        Vec3 dir = direction(start);
        // The result is always in [0, 480). It falls by 0.6 each tick and wraps, and a front sits
        // wherever it is 0.
        return Mth.positiveModulo(x * dir.x + z * dir.z - SPEED * (gameTime - start), SPACING);
    }

    static void tick(ServerLevel level, float strength, List<ServerPlayer> exposed) {
        Events.Active event = Events.find(level, ID);
        if (event == null) return;
        State state = STATES.computeIfAbsent(level, l -> new State());
        // Per-player caps hold for a single event only and reset when a new event starts.
        if (state.start != event.start()) {
            state.start = event.start();
            state.glass.clear();
            state.dust.clear();
        }
        long now = level.getGameTime();
        RandomSource random = level.getRandom();
        Vec3 dir = direction(event.start());
        // Entity ids already handled this tick, so overlapping player areas strike an entity only
        // once.
        Set<Integer> struck = new HashSet<>();

        for (ServerPlayer player : exposed) {
            double ahead = ahead(event.start(), now, player.getX(), player.getZ());
            double depth = SPACING - ahead;
            // A player counts when within 40 blocks on either side of a front: ahead or depth no
            // more than 40.
            if (ahead > 40 && depth > 40) continue; // only players within 40 blocks of a front

            // sparks at the feet of players just behind the front on conducting ground
            if (ahead < SPARKS && now % 3 == 0 && player.onGround()
                    && conducts(level.getBlockState(player.getBlockPosBelowThatAffectsMyMovement()))) {
                IceFx.emit(level, IceFx.fx(BossParticle.Kind.BOLT, ARC, 1.2f),
                        player.getX(), player.getY() + 0.1, player.getZ(), 3, 0.6, 0.05, 0.6, 0.02);
            }

            // strike living things at the front, once each even where players' areas overlap
            for (LivingEntity living : IceFx.living(level, player.getBoundingBox().inflate(28, 10, 28))) {
                // The entity is marked before its position is tested. The window of 0.6 equals one
                // tick of travel, so a still entity is inside it on about one tick per front.
                if (!struck.add(living.getId()) || !(ahead(event.start(), now, living.getX(), living.getZ()) < 0.6)) continue;
                strike(level, living);
            }

            // Fusing runs only on even ticks, halving the rate per player.
            if (now % 2 != 0) continue;
            fuse(level, state, player, dir, ahead < depth ? -ahead : depth, random);
        }
    }

    private static boolean conducts(BlockState state) {
        return !state.isAir() && !IceFx.is(state, "io_sulfur") && !IceFx.is(state, "io_red_sulfur")
                && !IceFx.is(state, "so2_frost");
    }

    private static void strike(ServerLevel level, LivingEntity living) {
        Vec3 at = living.position();
        boolean conductive = living.onGround()
                && conducts(level.getBlockState(living.getBlockPosBelowThatAffectsMyMovement()));
        // Anything in the air or on sulfur or frost only gets the harmless ring.
        if ((conductive ? 1 : 0) == 0) { // not grounded on a conducting block: harmless ring
            IceFx.ring(level, IceFx.fx(BossParticle.Kind.MOTE, ARC, 1.3f), at, 1.2, 10, 0.1, 0);
            return;
        }
        living.hurtServer(level, level.damageSources().lightningBolt(), 4.0f);
        if (living instanceof ServerPlayer p) ModCommon.LOGGER.debug("Flux tube strikes {} on {}", p.getScoreboardName(), level.getBlockState(living.getBlockPosBelowThatAffectsMyMovement()).getBlock());
        // Slowness II for 40 ticks, with hidden particles and the icon shown.
        living.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 40, 1, false, false, true));
        IceFx.impulse(living, 0, 0.3, 0);
        IceFx.emit(level, IceFx.fx(BossParticle.Kind.FLASH, ARC, 2.4f), at.x, at.y + 1, at.z, 1, 0, 0, 0, 0);
        IceFx.emit(level, IceFx.fx(BossParticle.Kind.BOLT, ARC, 1.6f), at.x, at.y + 0.8, at.z, 8, 0.4, 0.8, 0.4, 0.1);
        IceFx.sound(level, at, ModSounds.of("act.event.flux.shock"), 1.2f, 1.2f);
    }

    private static void fuse(
            ServerLevel level, State state, ServerPlayer player, Vec3 dir, double flank, RandomSource random) {
        // The target lies up to 24 blocks to either side of the player.
        double across = (random.nextDouble() - 0.5) * 48;
        // (-dir.z, dir.x) is the horizontal perpendicular to the travel direction.
        double tx = player.getX() + dir.x * flank - dir.z * across;
        double tz = player.getZ() + dir.z * flank + dir.x * across;
        BlockPos base = IceFx.top(level, Mth.floor(tx), Mth.floor(tz));
        if (base == null || !IceFx.is(level.getBlockState(base), "io_basalt") || !level.canSeeSky(base.above())) return;
        Vec3 at = new Vec3(base.getX() + 0.5, base.getY() + 1, base.getZ() + 0.5);

        // flash and sparks on exposed basalt at the front
        IceFx.emit(level, IceFx.fx(BossParticle.Kind.FLASH, AURORA, 1.8f), at.x, at.y + 0.3, at.z, 1, 0, 0, 0, 0);
        IceFx.emit(level, IceFx.fx(BossParticle.Kind.BOLT, ARC, 1.3f), at.x, at.y + 0.3, at.z, 4, 0.3, 0.4, 0.3, 0.08);
        if (random.nextInt(4) == 0) IceFx.sound(level, at, ModSounds.layer(SoundEvents.LIGHTNING_BOLT_IMPACT), 0.5f, 1.6f);

        UUID id = player.getUUID();
        // Peleite has an 8% chance while under its cap of 10. Stardust is only rolled when peleite
        // is not placed, at 3% under its cap of 4.
        if (state.glass.getOrDefault(id, 0) < GLASS && random.nextFloat() < 0.08f
                && IceFx.untouched(level, base, 1, 1, 2)) {
            // Flag 3 updates neighbours and sends the change to clients.
            level.setBlock(base, IceFx.block("peleite_ore").defaultBlockState(), Block.UPDATE_ALL);
            state.glass.merge(id, 1, Integer::sum);
            IceFx.emit(level, IceFx.fx(BossParticle.Kind.GLEAM, GLINT, 1.4f), at.x, at.y + 0.05, at.z, 4, 0.3, 0.05, 0.3, 0);
            IceFx.sound(level, at, ModSounds.of("act.event.flux.fuse"), 1.0f, 1.0f);
        } else if (state.dust.getOrDefault(id, 0) < DUST && random.nextFloat() < 0.03f) {
            state.dust.merge(id, 1, Integer::sum);
            IceFx.pop(level, at.add(0, 0.4, 0), "stardust", 1, 0.3, 0.2);
        }
    }

    /**
     * Point the player's offset along the travel direction leads to, or {@code null} when no flux
     * tube event is active.
     */
    static @Nullable Vec3 force(ServerLevel level, ServerPlayer player) {
        Events.Active event = Events.find(level, ID);
        if (event == null) return null;
        Vec3 dir = direction(event.start());
        double ahead = ahead(event.start(), level.getGameTime(), player.getX(), player.getZ());
        return player.position().add(dir.scale(ahead));
    }
}
