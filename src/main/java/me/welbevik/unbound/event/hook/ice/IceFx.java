/*
 * Static helpers for ice-themed world effects. They send particles only to players within 96
 * blocks, play sounds and drop items, and push motion changes to clients. They also build up
 * freeze ticks, look up damage types, probe ground height, check and place blocks only where the
 * terrain counts as wild, and mix seeds. String ids without a colon are namespaced through
 * ModCommon.id, and ids with a colon are parsed as they are. Block checks never read chunks that
 * are not loaded.
 */
package me.welbevik.unbound.event.hook.ice;

import java.util.List;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.creature.boss.BossParticle;
import me.welbevik.unbound.meteor.ImpactSite;
import me.welbevik.unbound.network.ParticleBatch;
import me.welbevik.unbound.util.Loaded;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.village.poi.PoiManager;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

final class IceFx {
    static final long NEVER = -1_000_000_000L;

    /**
     * Compared against squared distances, so the limit is 9216 and no square root is needed.
     */
    private static final double SIGHT = 96.0;
    /**
     * Radius in blocks of the point-of-interest search in untouched.
     */
    private static final int SETTLEMENT = 24;

    private IceFx() {
    }

    static BossParticle fx(BossParticle.Kind kind, int type, float data) {
        return new BossParticle(kind, type, data);
    }

    static void emit(ServerLevel level, BossParticle effect, double x, double y, double z, int count, double dx, double dy, double dz, double speed) {
        for (ServerPlayer player : level.players()) {
            // A player 100 blocks away (squared 10000) gets no packet; one at 90 (8100) does.
            if (player.distanceToSqr(x, y, z) <= SIGHT * SIGHT)
                level.sendParticles(player, effect, true, false, x, y, z, count, dx, dy, dz, speed);
        }
    }

    static void fly(ServerLevel level, BossParticle effect, double x, double y, double z, double vx, double vy, double vz) {
        // With a count of 0 the vanilla particle packet treats dx, dy, dz as one particle's
        // velocity scaled by speed, so a speed of 1.0 gives exactly vx, vy, vz.
        emit(level, effect, x, y, z, 0, vx, vy, vz, 1.0);
    }

    static void ring(ServerLevel level, BossParticle effect, Vec3 center, double radius, int count, double lift, float spin) {
        for (int i = 0; i < count; i++) {
            // Evenly spaced: a count of 4 with no spin gives 0, π/2, π and 3π/2. A count of 0
            // skips the loop, so the division is never reached.
            double angle = Mth.TWO_PI * i / count + spin;
            double x = center.x + Math.cos(angle) * radius;
            double z = center.z + Math.sin(angle) * radius;
            // Each point is snapped to nearby ground, with the center's y as the fallback, so the
            // ring follows the terrain.
            emit(level, effect, x, groundY(level, x, z, center.y) + lift, z, 1, 0, 0, 0, 0);
        }
    }

    static void circle(ServerLevel level, BossParticle effect, Vec3 at, double radius, int count, float tint) {
        for (ServerPlayer player : level.players()) {
            if (player.distanceToSqr(at) <= SIGHT * SIGHT)
                ParticleBatch.ring(player, effect, at.x, at.y, at.z, radius, count, tint, 1, 0, 0, 0, 0);
        }
    }

    static void sound(ServerLevel level, Vec3 at, SoundEvent sound, float volume, float pitch) {
        level.playSound(null, at.x, at.y, at.z, sound, SoundSource.AMBIENT, volume, pitch);
    }

    static @Nullable Item item(String id) {
        // Yields null when the id has no registered item.
        return BuiltInRegistries.ITEM.getOptional(id.contains(":") ? Identifier.parse(id) : ModCommon.id(id)).orElse(null);
    }

    static @Nullable ItemEntity pop(ServerLevel level, Vec3 at, String id, int count, double jump, double spread) {
        Item item = item(id);
        if (item == null || count <= 0)
                return null;

        RandomSource rng = level.getRandom();
        ItemEntity drop = new ItemEntity(
                level,
                at.x, at.y, at.z,
                new ItemStack(item, count),
                (rng.nextDouble() - 0.5) * spread,
                jump,
                (rng.nextDouble() - 0.5) * spread
        );
        drop.setDefaultPickUpDelay();
        level.addFreshEntity(drop);
        return drop;
    }

    static void impulse(Entity entity, double x, double y, double z) {
        // Adds to the current motion, where velocity replaces it. Both clear the accumulated fall
        // distance before syncing.
        entity.push(x, y, z);
        entity.resetFallDistance();
        send(entity);
    }

    static void velocity(Entity entity, Vec3 value) {
        entity.setDeltaMovement(value);
        entity.resetFallDistance();
        send(entity);
    }

    private static void send(Entity entity) {
        // A player's client runs its own movement, so the motion packet goes out at once and the
        // flag is cleared. Other entities are left flagged for the regular entity sync.
        if (entity instanceof ServerPlayer player) {
            player.connection.send(new ClientboundSetEntityMotionPacket(player));
            entity.syncVelocity = false;
        } else {
            entity.syncVelocity = true;
        }
    }

    static void freeze(LivingEntity entity, int amount) {
        if (!entity.canFreeze())
            return;

        // Allows 60 ticks beyond fully frozen. With 140 required, 180 frozen and an amount of 40,
        // the result is min(200, 220) = 200. The max keeps a higher existing value, so freezing
        // never lowers it.
        int ceiling = entity.getTicksRequiredToFreeze() + 60;
        int after = Math.min(ceiling, entity.getTicksFrozen() + amount);
        entity.setTicksFrozen(Math.max(entity.getTicksFrozen(), after));
    }

    static DamageSource damage(ServerLevel level, String id) {
        Holder<DamageType> type = level.registryAccess()
                .lookupOrThrow(Registries.DAMAGE_TYPE)
                .get(ResourceKey.create(Registries.DAMAGE_TYPE, id.contains(":") ? Identifier.parse(id) : ModCommon.id(id)))
                .map(ref -> (Holder<DamageType>) ref)
                .orElse(null);
        // Falls back to magic damage when the id names no registered damage type.
        return type == null ? level.damageSources().magic() : new DamageSource(type);
    }

    static List<LivingEntity> living(ServerLevel level, AABB scan) {
        return level.getEntitiesOfClass(LivingEntity.class, scan, entity -> entity.isAlive() && !entity.isSpectator());
    }

    static Block block(String id) {
        // Unknown ids become air, which is and replace treat as no block, and build refuses.
        return BuiltInRegistries.BLOCK.getOptional(id.contains(":") ? Identifier.parse(id) : ModCommon.id(id)).orElse(Blocks.AIR);
    }

    static boolean is(BlockState state, String id) {
        Block block = block(id);
        return block != Blocks.AIR && state.is(block);
    }

    static boolean wild(BlockState state) {
        // Blocks holding fluid (including waterlogged ones), blocks with block entities and crops
        // are never wild, even when tagged.
        return state.is(ImpactSite.WILD)
                && state.getFluidState().isEmpty()
                && !state.hasBlockEntity()
                && !(state.getBlock() instanceof CropBlock);
    }

    static @Nullable BlockPos top(ServerLevel level, int x, int z) {
        if (!Loaded.chunkAt(level, x, z))
            return null;

        // The heightmap gives the y just above the top motion-blocking non-leaf block, so
        // subtracting 1 lands on that block. An unloaded column yields null, so no chunk is read
        // there.
        return new BlockPos(x, level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z) - 1, z);
    }

    static double groundY(ServerLevel level, double x, double z, double fallback) {
        BlockPos top = top(level, Mth.floor(x), Mth.floor(z));
        if (top == null)
            return fallback;
        // Ground is trusted only within 6 blocks of the fallback. With a fallback of 70, a top at
        // 63 gives 64, but a top at 62 would be 7 off, so 70 is kept.
        return Math.abs(top.getY() + 1 - fallback) > 6 ? fallback : top.getY() + 1;
    }

    static double feet(ServerLevel level, Entity entity) {
        BlockPos top = top(level, entity.getBlockX(), entity.getBlockZ());
        // An entity above the ground reports the ground level, while one below the surface, such
        // as in a cave, keeps its own y.
        return top == null ? entity.getY() : Math.min(entity.getY(), top.getY() + 1.0);
    }

    static Vec3 around(Entity entity, RandomSource rng, float near, float far) {
        float angle = rng.nextFloat() * Mth.TWO_PI;
        // The angle is uniform and the distance is uniform between near and far; the height stays
        // at the entity's y.
        float dist = Mth.lerp(rng.nextFloat(), near, far);
        return new Vec3(
                entity.getX() + Mth.cos(angle) * dist,
                entity.getY(),
                entity.getZ() + Mth.sin(angle) * dist
        );
    }

    // True when the area is loaded, away from structures and points of interest, and holds only air, bedrock, source fluids or wild blocks.
    static boolean untouched(ServerLevel level, BlockPos center, int radius, int dig, int rise) {
        // Keeps a two-block margin from the world's bottom and top, and needs the center to be
        // entity-ticking.
        if (center.getY() - dig <= level.getMinY() + 2 || center.getY() + rise >= level.getMaxY() - 2 || !level.isPositionEntityTicking(center))
            return false;
        if (!level.structureManager().getAllStructuresAt(center).isEmpty())
            return false;
        // Any point of interest of any type, occupied or not, within 24 blocks rejects the site.
        if (level.getPoiManager().getCountInRange(poi -> true, center, SETTLEMENT, PoiManager.Occupancy.ANY) > 0)
            return false;

        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                // Each column is checked for loading before its blocks are read. The scan covers
                // (2r+1)²·(dig+rise+1) blocks: radius 2, dig 3 and rise 4 read 200.
                if (!Loaded.chunkAt(level, center.getX() + dx, center.getZ() + dz))
                    return false;
                for (int dy = -dig; dy <= rise; dy++) {
                    cursor.set(center.getX() + dx, center.getY() + dy, center.getZ() + dz);
                    BlockState state = level.getBlockState(cursor);
                    if (!state.isAir()
                            && !state.is(Blocks.BEDROCK)
                            && !(state.getFluidState().isSource() && !state.hasBlockEntity() && state.getBlock() instanceof LiquidBlock)
                            && !wild(state))
                        return false;
                }
            }
        }
        return true;
    }

    static boolean replace(ServerLevel level, BlockPos pos, Block block) {
        BlockState state = level.getBlockState(pos);
        // Changes only wild blocks that differ from the target, and reports whether a block was
        // set.
        if (block == Blocks.AIR || !wild(state) || state.is(block))
            return false;
        level.setBlock(pos, block.defaultBlockState(), Block.UPDATE_ALL);
        return true;
    }

    static boolean build(ServerLevel level, BlockPos pos, Block block) {
        if (block == Blocks.AIR || !level.isLoaded(pos) || !level.getBlockState(pos).isAir())
            return false;
        // Refuses when a living entity occupies that block space, so no one is enclosed by the new
        // block.
        if (!level.getEntitiesOfClass(LivingEntity.class, new AABB(pos), LivingEntity::isAlive).isEmpty())
            return false;
        level.setBlock(pos, block.defaultBlockState(), Block.UPDATE_ALL);
        return true;
    }

    static List<ServerPlayer> players(ServerLevel level) {
        return level.players().stream().filter(player -> !player.isSpectator() && player.isAlive()).toList();
    }

    // SplitMix64 finalizer.
    static long mix(long seed) {
        // The constant is added before mixing, so a seed of 0 does not map to 0. Equal seeds
        // always give equal results.
        long x = seed + 0x9E3779B97F4A7C15L;
        x = (x ^ (x >>> 30)) * 0xBF58476D1CE4E5B9L;
        x = (x ^ (x >>> 27)) * 0x94D049BB133111EBL;
        return x ^ (x >>> 31);
    }
}
