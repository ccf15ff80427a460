/*
 * Static helpers that event hooks use to show effects near players and to test terrain before
 * changing it. The effect helpers send particles and sounds, drop items, push entities and look up
 * damage sources. The terrain helpers find surface blocks, look for landing spots below a point,
 * and check whether a box of blocks is free of structures, points of interest and non-ground
 * blocks. The only shared state is the cached set of depths ground blocks, which `ground` fills on
 * its first call for a state that does not match `ImpactSite.WILD`.
 */
package me.welbevik.unbound.event.hook.ceres;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.creature.boss.BossParticle;
import me.welbevik.unbound.meteor.ImpactSite;
import me.welbevik.unbound.util.Loaded;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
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
import net.minecraft.world.entity.ai.village.poi.PoiManager;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

public final class RockFx {
    private RockFx() { }

    public static BossParticle fx(BossParticle.Kind kind, int count, float scale) {
        return new BossParticle(kind, count, scale);
    }

    public static void emit(
            ServerLevel level, BossParticle option,
            double x, double y, double z, int count,
            double dx, double dy, double dz, double speed
    ) {
        // Only players within 96 blocks receive the particles.
        for (ServerPlayer player : level.players()) {
            // The squared distance is compared with 96 squared, which is 9216, so no square root
            // is taken.
            if (player.distanceToSqr(x, y, z) <= 96D * 96D) {
                level.sendParticles(player, option, true, false, x, y, z, count, dx, dy, dz, speed);
            }
        }
    }

    public static void fling(
            ServerLevel level, BossParticle option,
            double x, double y, double z,
            double spreadX, double spreadY, double spreadZ
    ) {
        // With a particle count of 0, vanilla treats the spread values as a direction scaled by
        // speed rather than as a random box, so this sends one particle moving along (spreadX,
        // spreadY, spreadZ).
        emit(level, option, x, y, z, 0, spreadX, spreadY, spreadZ, 1D);
    }

    public static void ring(ServerLevel level, BossParticle option, Vec3 centre, double radius, int count) {
        for (int i = 0; i < count; i++) {
            // TWO_PI is 2π as a float, so the points are spaced evenly around the circle;
            // count 4 gives angles 0, π/2, π and 3π/2. A count of 0 or less emits nothing and
            // never divides.
            double angle = Mth.TWO_PI * i / count;
            // Each point is a single particle with no spread and no speed, so the ring keeps its
            // shape.
            emit(level, option,
                    centre.x + Math.cos(angle) * radius,
                    centre.y,
                    centre.z + Math.sin(angle) * radius,
                    1, 0D, 0D, 0D, 0D);
        }
    }

    public static void sound(ServerLevel level, Vec3 at, SoundEvent sound, float volume, float pitch) {
        // A null player means no listener is skipped, so every player in range hears the sound.
        level.playSound(null, at.x, at.y, at.z, sound, SoundSource.AMBIENT, volume, pitch);
    }

    public static void everywhere(ServerLevel level, SoundEvent sound, float volume, float pitch) {
        Holder<SoundEvent> event = BuiltInRegistries.SOUND_EVENT.wrapAsHolder(sound);
        for (ServerPlayer player : level.players()) {
            if (player.isSpectator()) {
                continue;
            }
            // Each player gets the sound 6 blocks below their own eyes, so everyone hears it at
            // the same loudness however far they are from the event. Spectators are skipped.
            player.connection.send(new ClientboundSoundPacket(
                    event, SoundSource.AMBIENT,
                    player.getX(), player.getEyeY() - 6D, player.getZ(),
                    volume, pitch, level.getRandom().nextLong()));
        }
    }

    public static @Nullable Item item(String id) {
        // Ids with a namespace are parsed as they are, and bare ids such as "ember_crust" fall
        // into the mod's namespace through `ModCommon.id`.
        Identifier location = id.contains(":") ? Identifier.parse(id) : ModCommon.id(id);
        return BuiltInRegistries.ITEM.getOptional(location).orElse(null);
    }

    public static Block block(String id) {
        Identifier location = id.contains(":") ? Identifier.parse(id) : ModCommon.id(id);
        // Unknown ids give `Blocks.AIR` rather than null, and `ground` uses AIR to mean "not
        // registered".
        return BuiltInRegistries.BLOCK.getOptional(location).orElse(Blocks.AIR);
    }

    public static void pop(ServerLevel level, Vec3 at, String id, int count, double lift) {
        Item item = item(id);
        // An unknown item or a count of zero or less drops nothing.
        if (item == null || count <= 0) {
            return;
        }
        RandomSource random = level.getRandom();
        // Each horizontal velocity is (r - 0.5) * 0.16, which lies between -0.08 and 0.08, so
        // drops scatter slightly, while `lift` sets the upward speed.
        ItemEntity drop = new ItemEntity(level, at.x, at.y, at.z, new ItemStack(item, count),
                (random.nextDouble() - 0.5D) * 0.16D, lift,
                (random.nextDouble() - 0.5D) * 0.16D);
        drop.setDefaultPickUpDelay();
        level.addFreshEntity(drop);
    }

    public static void impulse(Entity entity, double x, double y, double z) {
        // `push` adds to the entity's current velocity rather than replacing it. Fall distance is
        // reset so the launch does not add to a fall already under way.
        entity.push(x, y, z);
        entity.resetFallDistance();
        // Players get their new motion in a packet right away and the flag is cleared. Other
        // entities have the flag set instead, so their velocity is synced later.
        if (entity instanceof ServerPlayer player) {
            player.connection.send(new ClientboundSetEntityMotionPacket(player));
            entity.syncVelocity = false;
        } else {
            entity.syncVelocity = true;
        }
    }

    public static DamageSource damage(ServerLevel level, String type) {
        // The damage type is looked up under the mod's namespace. The map casts the registry
        // reference to a plain holder so that `orElse(null)` type-checks.
        Holder<DamageType> damage = level.registryAccess().lookupOrThrow(Registries.DAMAGE_TYPE)
                .get(ResourceKey.create(Registries.DAMAGE_TYPE, ModCommon.id(type)))
                .map(reference -> (Holder<DamageType>) reference)
                .orElse(null);
        // An unregistered type falls back to the level's magic damage source instead of failing.
        return damage == null ? level.damageSources().magic() : new DamageSource(damage);
    }

    private static final List<String> DEPTHS_GROUND = List.of(
            "ember_crust", "deep_basalt", "ember_obsidian", "ember_drip",
            "deep_magma", "fire_rose_bed");

    private static @Nullable Set<Block> depthsGround;

    public static boolean ground(BlockState state) {
        // States matching `ImpactSite.WILD` count as ground only if they hold no fluid and have no
        // block entity, so a waterlogged one is refused.
        if (state.is(ImpactSite.WILD)) {
            return state.getFluidState().isEmpty() && !state.hasBlockEntity();
        }
        // Resolved lazily on first use; missing blocks are skipped.
        Set<Block> living = depthsGround;
        // The set is built once and kept even if it ends up empty, so unregistered ids are not
        // looked up again.
        if (living == null) {
            living = new HashSet<>();
            for (String id : DEPTHS_GROUND) {
                Block block = block(id);
                if (block != Blocks.AIR) {
                    living.add(block);
                }
            }
            depthsGround = living;
        }
        return living.contains(state.getBlock());
    }

    public static @Nullable BlockPos top(ServerLevel level, int x, int z) {
        if (!Loaded.chunkAt(level, x, z)) {
            return null;
        }
        // The heightmap gives the first free Y above the highest motion-blocking non-leaf block,
        // so subtracting 1 gives that block itself.
        return new BlockPos(x, level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z) - 1, z);
    }

    public static @Nullable BlockPos below(ServerLevel level, int x, int y, int z, int depth) {
        if (!Loaded.chunkAt(level, x, z)) {
            return null;
        }
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos(x, y, z);
        // The scan covers depth + 1 heights, for example 70 down to 67 for y 70 and depth 3. The
        // first non-air block decides the result: its position if it is solid with air above,
        // otherwise null.
        for (int step = 0; step <= depth; step++) {
            cursor.setY(y - step);
            // Reaching the bottom of the level before finding a block gives null.
            if (cursor.getY() <= level.getMinY()) {
                return null;
            }
            BlockState state = level.getBlockState(cursor);
            if (state.isAir()) {
                continue;
            }
            return state.isSolid() && level.getBlockState(cursor.above()).isAir()
                    ? cursor.immutable() : null;
        }
        return null;
    }

    public static boolean untouched(ServerLevel level, BlockPos centre, int radius, int below, int above) {
        // A 2-block margin from both world limits is required, and the centre must be
        // entity-ticking.
        if (centre.getY() - below <= level.getMinY() + 2
                || centre.getY() + above >= level.getMaxY() - 2
                || !level.isPositionEntityTicking(centre)) {
            return false;
        }
        if (!level.structureManager().getAllStructuresAt(centre).isEmpty()
                || level.getPoiManager().getCountInRange(
                        poi -> true, centre, 24, PoiManager.Occupancy.ANY) > 0L) {
            return false;
        }
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        // The box checked is (2r+1)² columns of below + above + 1 blocks. With radius 2, below 3
        // and above 4 that is 25 × 8 = 200 blocks. Every block must be air, bedrock, or ground
        // that is not a crop, and an unloaded column fails at once.
        for (int x = -radius; x <= radius; x++) {
            for (int z = -radius; z <= radius; z++) {
                if (!Loaded.chunkAt(level, centre.getX() + x, centre.getZ() + z)) {
                    return false;
                }
                for (int y = -below; y <= above; y++) {
                    cursor.set(centre.getX() + x, centre.getY() + y, centre.getZ() + z);
                    BlockState state = level.getBlockState(cursor);
                    if (state.isAir() || state.is(Blocks.BEDROCK)
                            || ground(state) && !(state.getBlock() instanceof CropBlock)) {
                        continue;
                    }
                    return false;
                }
            }
        }
        return true;
    }

    public static long mix(long value) {
        // Delegates to `CurtainSites.mix`.
        return CurtainSites.mix(value);
    }

    public static List<ServerPlayer> players(ServerLevel level) {
        // Only living players who are not spectators are kept, and `toList` returns a list that
        // cannot be changed.
        return level.players().stream()
                .filter(player -> !player.isSpectator() && player.isAlive())
                .toList();
    }
}
