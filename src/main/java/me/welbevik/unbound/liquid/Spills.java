package me.welbevik.unbound.liquid;

import java.util.Map;
import java.util.WeakHashMap;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.creature.boss.BossParticle;
import me.welbevik.unbound.life.Climate;
import me.welbevik.unbound.registry.ModBlocks;
import me.welbevik.unbound.registry.ModSounds;
import me.welbevik.unbound.util.Loaded;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.consume_effects.TeleportRandomlyConsumeEffect;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.BaseFireBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CampfireBlock;
import net.minecraft.world.level.block.LevelEvent;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FlowingFluid;
import net.minecraft.world.level.material.FluidState;

/**
 * What the spilled liquids do in the world: hurting, scattering and slowing
 * entities, quenching and igniting, spreading fire, freezing water, boiling
 * away and giving off vapour.
 */
final class Spills {

    /**
     * Holds only static helpers and is never instantiated.
     */
    private Spills() {}

    /** The chorus fruit teleport, reused for scattering. */
    private static final TeleportRandomlyConsumeEffect CHORUS = new TeleportRandomlyConsumeEffect(16f, true);

    /** Ticks an entity waits before it can be scattered again. */
    private static final int SCATTER_PAUSE = 20;

    /** Game time of each entity's last scatter; weak so removed entities drop out. */
    private static final Map<Entity, Long> SCATTERED = new WeakHashMap<>();

    /** Ticks between boil checks on a source. */
    private static final int BOIL_STEP = 10;
    /** The first slow bubble comes in at roughly 1.5 to 2 seconds. */
    private static final int BOIL_FIRST = BOIL_STEP * 3;

    /** Chance per boil check that the source evaporates. */
    private static final float BOIL_CHANCE = 0.25f;

    /**
     * STEAM is shared by the server-side boil and the client-side vapour.
     */
    private static final BossParticle STEAM = new BossParticle(BossParticle.Kind.SMOKE, 0xe6f6ff, 1.3f);
    /** The wisp a source gives off when it boils away. */
    private static final BossParticle BOILED = new BossParticle(BossParticle.Kind.STEAM, 0xffffff, 0.9f);
    private static final BossParticle RIME = new BossParticle(BossParticle.Kind.FROST, 0xd8f4ff, 0.7f);

    /** How often, and how hard, fizzing acid eats. */
    private static final int CORRODE_STEP = 10;
    private static final float CORRODE_DAMAGE = 2f;

    /** Entity types that acid never damages. */
    private static final TagKey<EntityType<?>> ACID_IMMUNE =
            TagKey.create(Registries.ENTITY_TYPE, ModCommon.id("acid_immune"));

    /** Acid damage to a living entity standing in it, every few ticks. */
    static void corrode(ServerLevel level, LivingEntity entity) {
        // Damage lands only on ticks divisible by 10, so an entity standing in acid takes 2 damage
        // every 10 ticks, about every half second.
        if (entity.tickCount % CORRODE_STEP != 0) return;
        if (!entity.isAlive() || entity.is(ACID_IMMUNE)) return;
        // Players only take the damage when Climate.douse lets it through
        if (entity instanceof ServerPlayer player && !Climate.douse(player)) return;
        entity.hurtServer(level, new DamageSource(
                level.registryAccess().lookupOrThrow(Registries.DAMAGE_TYPE).getOrThrow(Climate.ACID)),
                CORRODE_DAMAGE);
    }

    /** Whether the block above this position is air. */
    static boolean openAbove(Level level, BlockPos pos) {
        return level.getBlockState(pos.above()).isAir();
    }

    /** Teleport a living entity randomly, as chorus fruit does, at most once per pause. */
    static void scatter(ServerLevel level, LivingEntity entity) {
        if (entity.isSpectator() || !entity.isAlive()) return;

        // For example, an entity scattered at tick 100 is left alone until tick 120.
        long now = level.getGameTime();
        Long last = SCATTERED.get(entity);
        if (last != null && now - last < SCATTER_PAUSE) return;

        // The time is recorded before teleporting, so the pause holds wherever the entity lands.
        SCATTERED.put(entity, now);
        CHORUS.apply(level, ItemStack.EMPTY, entity);
    }

    /** Slow and weaken an entity, unless it still has enough slowness left. */
    static void grieve(LivingEntity mob) {
        MobEffectInstance slowness = mob.getEffect(MobEffects.SLOWNESS);
        // Only renew once the current effect is running low
        if (slowness != null && slowness.getDuration() >= 40) return;

        mob.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 80, 0, true, false, true));
        mob.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 80, 0, true, false, true));
    }

    /**
     * Whether a fire, magma block, lit campfire or lava touches {@code pos}
     * on any side.
     */
    static boolean nearFlame(Level level, BlockPos pos) {
        // All six sides are checked, including above and below.
        for (Direction side : Direction.values()) {
            BlockState state = level.getBlockState(pos.relative(side));
            if (state.is(BlockTags.FIRE)
                    || state.is(Blocks.MAGMA_BLOCK)
                    || CampfireBlock.isLitCampfire(state)
                    || state.getFluidState().is(FluidTags.LAVA)) {
                return true;
            }
        }
        return false;
    }

    static void ignite(LevelAccessor level, BlockPos pos) {
        // Only a server level places fire and plays the sound. On any other level this does
        // nothing.
        if (!(level instanceof ServerLevel server)) return;

        // Climb past any rocket fuel stacked above, then light the first block over it
        BlockPos from = pos.above();
        // The climb stops at the top of the world, so a fuel column reaching it cannot loop. If
        // the block reached is not air, nothing is lit.
        while (from.getY() < server.getMaxY()
                && Liquid.of(server.getFluidState(from)) == Liquid.ROCKET_FUEL) {
            from = from.above();
        }
        if (server.getBlockState(from).isAir()) {
            server.setBlockAndUpdate(from, BaseFireBlock.getState(server, from));
            server.playSound(null, from, ModSounds.of("act.liquid.fuel.ignite"), SoundSource.BLOCKS,
                    0.7f, 0.7f + server.getRandom().nextFloat() * 0.3f);
        }
    }

    /**
     * Turn a hot liquid at {@code pos} into slag when water or helium flows
     * against it; rocket fuel next to it is ignited instead. True when it
     * was quenched.
     */
    static boolean quench(Level level, BlockPos pos, BlockState state) {
        for (Direction side : LiquidBlock.POSSIBLE_FLOW_DIRECTIONS) {
            // The opposite of each flow direction is checked, which covers the block above and the
            // four horizontal neighbours but not the one below. Falling onto water is left to
            // quenchBelow.
            BlockPos neighbour = pos.relative(side.getOpposite());
            FluidState fluid = level.getFluidState(neighbour);
            Liquid liquid = Liquid.of(fluid);
            // Fuel is lit and the scan goes on, so one call can ignite several neighbours and
            // still quench.
            if (liquid == Liquid.ROCKET_FUEL) {
                ignite(level, neighbour);
                continue;
            }
            if (fluid.is(FluidTags.WATER) || liquid == Liquid.HELIUM) {
                // A source hardens into gilded slag, a flow into forge slag
                Block slag = state.getFluidState().isSource() ? ModBlocks.GILDED_SLAG.get() : ModBlocks.FORGE_SLAG.get();
                level.setBlockAndUpdate(pos, slag.defaultBlockState());
                level.levelEvent(LevelEvent.LAVA_FIZZ, pos, 0);
                return true;
            }
        }
        return false;
    }

    /**
     * A hot liquid falling onto {@code floor}: rocket fuel there is ignited,
     * water or helium there becomes forge slag. True when something reacted.
     */
    static boolean quenchBelow(LevelAccessor level, BlockPos floor, Liquid dropped) {
        if (!dropped.hot()) return false;

        FluidState fluid = level.getFluidState(floor);
        Liquid below = Liquid.of(fluid);
        if (below == Liquid.ROCKET_FUEL) {
            ignite(level, floor);
            return true;
        }
        if (!fluid.is(FluidTags.WATER) && below != Liquid.HELIUM) return false;

        // Unlike quench, the floor always becomes forge slag, whether the falling liquid is a
        // source or not.
        level.setBlock(floor, ModBlocks.FORGE_SLAG.get().defaultBlockState(), Block.UPDATE_ALL);
        level.levelEvent(LevelEvent.LAVA_FIZZ, floor, 0);
        return true;
    }

    /**
     * Random fire spread around {@code pos}, after the way lava spreads fire:
     * either climbing upward looking for air next to something flammable,
     * or lighting the tops of flammable blocks alongside.
     */
    static void kindle(ServerLevel level, BlockPos pos, RandomSource random) {
        if (!level.canSpreadFireAround(pos)) return;

        // This gives 0, 1 or 2. On 0 (one time in three), the tops of flammable blocks alongside
        // are lit. On 1 or 2, the fire climbs that many steps.
        int covered = random.nextInt(3);
        if (covered > 0) {
            BlockPos from = pos;
            for (int i = 0; i < covered; i++) {
                // Each step rises one block and drifts up to one in x and z, so two steps can
                // reach pos + (1, 2, -1).
                from = from.offset(random.nextInt(3) - 1, 1, random.nextInt(3) - 1);
                // Stopping at an unloaded position keeps the spread from reading into an unloaded
                // chunk.
                if (!level.isLoaded(from)) return;
                BlockState state = level.getBlockState(from);
                if (state.isAir()) {
                    if (flammableAround(level, from)) {
                        level.setBlockAndUpdate(from, BaseFireBlock.getState(level, from));
                        return;
                    }
                } else if (state.is(BlockTags.BLOCKS_LAVA_FIRE_SPREAD)) {
                    return;
                }
            }
        } else {
            // Three tries in the 3x3 around pos at the same height, pos itself included. Fire is
            // only placed where the block above is empty.
            for (int i = 0; i < 3; i++) {
                BlockPos onto = pos.offset(random.nextInt(3) - 1, 0, random.nextInt(3) - 1);
                if (!level.isLoaded(onto)) return;
                if (level.isEmptyBlock(onto.above()) && flammable(level, onto)) {
                    level.setBlockAndUpdate(onto.above(), BaseFireBlock.getState(level, onto));
                }
            }
        }
    }

    private static boolean flammableAround(Level level, BlockPos pos) {
        for (Direction side : Direction.values()) {
            if (flammable(level, pos.relative(side))) {
                return true;
            }
        }
        return false;
    }

    private static boolean flammable(Level level, BlockPos pos) {
        // Within build height, a position in a chunk that Loaded.chunkAt reports as not loaded
        // counts as not flammable.
        if (level.isInsideBuildHeight(pos.getY()) && !Loaded.chunkAt(level, pos)) return false;
        return level.getBlockState(pos).ignitedByLava();
    }

    /** Turn any water source next to {@code pos} into ice. */
    static void freezeWater(Level level, BlockPos pos) {
        for (Direction side : Direction.values()) {
            BlockPos neighbour = pos.relative(side);
            BlockState state = level.getBlockState(neighbour);
            // Only water sources freeze. Flowing water is left as it is.
            if (state.is(Blocks.WATER) && state.getFluidState().isSource()) {
                level.setBlockAndUpdate(neighbour, Blocks.ICE.defaultBlockState());
                level.playSound(null, neighbour, ModSounds.of("act.liquid.freeze"), SoundSource.BLOCKS,
                        0.6f, 1.5f);
            }
        }
    }

    /** Whether a heat source touches this position; the same test as {@link #nearFlame}. */
    static boolean nearHeat(Level level, BlockPos pos) {
        return nearFlame(level, pos);
    }

    /** Ticks before a fresh source first boils, with a random stagger. */
    static int boilDelay(RandomSource random) {
        // This gives 30 to 39 ticks, so a pool of fresh sources does not all boil on the same
        // tick.
        return BOIL_FIRST + random.nextInt(BOIL_STEP);
    }

    /** Schedule a boil check on the next tick, if the block is a source. */
    static void boilSoon(Level level, BlockPos pos, BlockState state) {
        if (state.getFluidState().isSource()) {
            // Non-sources are skipped, since boil would ignore them anyway.
            level.scheduleTick(pos, state.getBlock(), 1);
        }
    }

    /**
     * One boil step on a source: steam and a bubbling sound, then either the
     * source drops to its lowest flowing level or the next check is
     * scheduled.
     */
    static void boil(ServerLevel level, BlockPos pos, BlockState state) {
        FluidState fluid = state.getFluidState();
        // A block that is no longer a source ends the boil chain here.
        if (!fluid.isSource()) return;

        RandomSource random = level.getRandom();
        level.sendParticles(STEAM, pos.getX() + 0.5, pos.getY() + 0.8, pos.getZ() + 0.5, 3, 0.3, 0.05, 0.3, 0.02);
        level.playSound(null, pos, ModSounds.of("act.liquid.helium.boil"), SoundSource.BLOCKS,
                0.15f, 1.8f + random.nextFloat() * 0.4f);

        // Heat speeds the boiling up; nothing stops it starting cold.
        if (random.nextFloat() < BOIL_CHANCE || nearHeat(level, pos)) {
            // Flow amount 7 replaces the source, so later ticks on this block stop at the source
            // check above.
            level.setBlockAndUpdate(pos, ((FlowingFluid) fluid.getType()).getFlowing(7, false).createLegacyBlock());
            level.sendParticles(BOILED, pos.getX() + 0.5, pos.getY() + 0.7, pos.getZ() + 0.5,
                    6, 0.35, 0.2, 0.35, 0.01);
            level.playSound(null, pos, ModSounds.of("act.liquid.helium.gone"), SoundSource.BLOCKS,
                    0.35f, 1.9f + random.nextFloat() * 0.2f);
        } else {
            // This is only rescheduled when nothing evaporated. With a 0.25 chance and no heat, a
            // source lasts about four checks on average, roughly 40 ticks after its first boil.
            level.scheduleTick(pos, state.getBlock(), BOIL_STEP);
        }
    }

    /** Client-side vapour over an open surface: steam, occasional frost, and a faint hiss. */
    static void vapour(Level level, BlockPos pos, FluidState fluid, RandomSource random) {
        // Only a surface with air directly above gives off vapour.
        if (!openAbove(level, pos)) return;

        // The effects sit at the liquid's surface, which follows the block's own fluid height.
        double y = pos.getY() + fluid.getOwnHeight();
        // Steam rises from the middle 0.6 of the block, 0.15 below the surface, at 0.03 to 0.07
        // upward.
        level.addParticle(STEAM,
                pos.getX() + 0.2 + random.nextDouble() * 0.6, y - 0.15, pos.getZ() + 0.2 + random.nextDouble() * 0.6,
                0, 0.03 + random.nextDouble() * 0.04, 0);
        // Frost appears on one call in three, and the hiss at 378 on one in eight.
        if (random.nextInt(3) == 0) {
            level.addParticle(RIME,
                    pos.getX() + random.nextDouble(), y, pos.getZ() + random.nextDouble(),
                    0, 0.04, 0);
        }

        if (random.nextInt(8) == 0) {
            level.playLocalSound(pos.getX() + 0.5, y, pos.getZ() + 0.5,
                    ModSounds.layer(SoundEvents.FIRE_EXTINGUISH), SoundSource.BLOCKS,
                    0.06f, 1.9f + random.nextFloat() * 0.3f, false);
        }
    }
}
