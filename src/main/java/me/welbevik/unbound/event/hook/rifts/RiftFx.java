package me.welbevik.unbound.event.hook.rifts;

import java.util.ArrayList;
import java.util.List;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.creature.boss.BossParticle;
import me.welbevik.unbound.meteor.ImpactSite;
import me.welbevik.unbound.util.Loaded;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleOptions;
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
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Static helpers shared by the rift effects. The private constructor keeps the class from being
 * instantiated.
 */
final class RiftFx {

    /** A time stamp far in the past. */
    static final long NEVER = -1_000_000_000L;

    /** How far away a player still receives particles. */
    private static final double SIGHT = 64.0;

    private RiftFx() {}

    static BossParticle particle(BossParticle.Kind kind, int rgb, float size) {
        return new BossParticle(kind, rgb, size);
    }

    /* ---------------------------------------------------------------- */
    /* Particles                                                        */
    /* ---------------------------------------------------------------- */

    /**
     * The whole count goes to each player within SIGHT.
     */
    static void emit(ServerLevel level, ParticleOptions p,
                            double x, double y, double z, int count,
                            double spreadX, double spreadY, double spreadZ, double speed) {
        // The comparison uses squared distances to avoid a square root: 64 blocks gives a limit of
        // 4096.
        double limit = SIGHT * SIGHT;
        for (ServerPlayer player : level.players()) {
            if (player.distanceToSqr(x, y, z) <= limit) {
                // Each nearby player gets their own send, so every player receives the full count
                // rather than a share of it.
                level.sendParticles(player, p, true, false,
                        x, y, z, count, spreadX, spreadY, spreadZ, speed);
            }
        }
    }

    static void emit(ServerLevel level, ParticleOptions p, Vec3 at, int count, double spread, double speed) {
        emit(level, p, at.x, at.y, at.z, count, spread, spread, spread, speed);
    }

    /**
     * A count of 0 makes the spread values a motion direction, scaled by
     * the speed of 1.
     */
    static void fling(ServerLevel level, ParticleOptions p,
                             double x, double y, double z,
                             double dx, double dy, double dz) {
        emit(level, p, x, y, z, 0, dx, dy, dz, 1.0);
    }

    /**
     * A ring that follows the actual ground, so it never hangs in the air
     * over terrain.
     */
    static void groundRing(ServerLevel level, ParticleOptions p, Vec3 center, double r,
                                  int count, double lift, float rotation) {
        for (int i = 0; i < count; i++) {
            // The points are evenly spaced and the rotation shifts them all: 8 points give 45°
            // steps. A count of 0 never enters the loop, so there is no division by zero.
            double a = Math.PI * 2 * i / count + rotation;
            double x = center.x + Math.cos(a) * r;
            double z = center.z + Math.sin(a) * r;
            // The centre's height is the fallback, so the ring stays level wherever no usable
            // ground height is found.
            double y = groundY(level, x, z, center.y) + lift;
            emit(level, p, x, y, z, 1, 0, 0, 0, 0);
        }
    }

    /** MOTION_BLOCKING_NO_LEAVES — canopy doesn't steal the floor. */
    static double groundY(ServerLevel level, double x, double z, double fallback) {
        int bx = Mth.floor(x), bz = Mth.floor(z);
        // An unloaded column is not loaded here; it gets the fallback height.
        if (!Loaded.chunkAt(level, bx, bz)) return fallback;
        int h = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, bx, bz);
        // A ground height more than 6 blocks from the fallback is rejected, as from a cliff or a
        // cave roof. With a fallback of 64, a height of 72 gives 64 and a height of 68 gives 68.
        return Math.abs(h - fallback) > 6 ? fallback : h;
    }

    /* ---------------------------------------------------------------- */
    /* Sound + escape                                                   */
    /* ---------------------------------------------------------------- */

    /**
     * Played with no source player, so every player nearby hears it.
     */
    static void sound(ServerLevel level, Vec3 at, SoundEvent sound, float volume, float pitch) {
        level.playSound(null, at.x, at.y, at.z, sound, SoundSource.AMBIENT, volume, pitch);
    }

    /** The same, for a registered sound holder. */
    static void sound(ServerLevel level, Vec3 at, Holder<SoundEvent> sound, float volume, float pitch) {
        level.playSound(null, at.x, at.y, at.z, sound, SoundSource.AMBIENT, volume, pitch);
    }

    /* ---------------------------------------------------------------- */
    /* Items                                                            */
    /* ---------------------------------------------------------------- */

    /** Null, never throw, for an unknown id; ids without a namespace are this mod's. */
    static @Nullable Item item(String id) {
        // An id containing a colon is parsed as it stands: "minecraft:stick" stays in the
        // minecraft namespace, while "stick" is looked up under this mod.
        return BuiltInRegistries.ITEM.getOptional(
                id.contains(":") ? Identifier.parse(id) : ModCommon.id(id)
        ).orElse(null);
    }

    /** Drops a stack with the given motion; null for an unknown item or a count below one. */
    static @Nullable ItemEntity pop(ServerLevel level, Vec3 at, String id, int count, Vec3 v) {
        Item item = item(id);
        if (item == null || count <= 0) return null;
        ItemEntity drop = new ItemEntity(level, at.x, at.y, at.z, new ItemStack(item, count),
                v.x, v.y, v.z);
        // The default delay stops the stack from being picked up the instant it appears.
        drop.setDefaultPickUpDelay();
        level.addFreshEntity(drop);
        return drop;
    }

    /** Weighted choice over alternating id, weight pairs. */
    static String pick(RandomSource rng, Object... weighted) {
        int total = 0;
        for (int i = 1; i < weighted.length; i += 2) total += (int) weighted[i];
        // The max keeps nextInt's bound positive when every weight is 0. The roll is then 0, no
        // entry drives it below zero, and the first id is returned.
        int roll = rng.nextInt(Math.max(1, total));
        for (int i = 0; i < weighted.length; i += 2) {
            roll -= (int) weighted[i + 1];
            if (roll < 0) return (String) weighted[i];
        }
        return (String) weighted[0];
    }

    /** A small random sideways toss with the given upward speed. */
    static Vec3 toss(RandomSource rng, double up) {
        // Each sideways component lies in [-0.1, 0.1).
        return new Vec3((rng.nextDouble() - 0.5) * 0.2, up, (rng.nextDouble() - 0.5) * 0.2);
    }

    /**
     * Pushes the entity and makes sure the new motion reaches the client.
     */
    static void impulse(Entity entity, double x, double y, double z) {
        // push adds to the current motion rather than replacing it.
        entity.push(x, y, z);
        if (entity instanceof ServerPlayer sp) {
            // A player's motion is sent straight to that player's own connection.
            sp.connection.send(new ClientboundSetEntityMotionPacket(sp));
            entity.syncVelocity = false;    // the motion packet was already sent directly
        } else {
            // For other entities, the flag asks for the new motion to be sent on the next tracker
            // update.
            entity.syncVelocity = true;
        }
    }

    /* ---------------------------------------------------------------- */
    /* Damage                                                           */
    /* ---------------------------------------------------------------- */

    /**
     * Resolved from the damage type registry.
     */
    static DamageSource damage(ServerLevel level, String type) {
        // The type is always looked up in this mod's namespace. Only a missing registry throws; a
        // missing entry becomes null.
        Holder<DamageType> holder = level.registryAccess()
                .lookupOrThrow(Registries.DAMAGE_TYPE)
                .get(ResourceKey.create(Registries.DAMAGE_TYPE, ModCommon.id(type)))
                .map(h -> (Holder<DamageType>) h)
                .orElse(null);
        // an unregistered type falls back to magic damage
        return holder == null ? level.damageSources().magic() : new DamageSource(holder);
    }

    /* ---------------------------------------------------------------- */
    /* Placement                                                        */
    /* ---------------------------------------------------------------- */

    /** The surface block at this column, or null if its chunk isn't loaded. */
    static @Nullable BlockPos surface(ServerLevel level, int x, int z) {
        // An unloaded column returns null and is not loaded.
        if (!Loaded.chunkAt(level, x, z)) return null;
        // The heightmap gives the first y above the top blocking block, so the position is the
        // space standing on the surface, not the block beneath it.
        int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
        return new BlockPos(x, y, z);
    }

    /**
     * A random surface column between minR and maxR from the anchor, kept
     * only if it is within maxDrop of the anchor's height and above the
     * world floor.
     */
    static @Nullable BlockPos around(ServerLevel level, Entity anchor, float minR, float maxR,
                                     int maxDrop, RandomSource rng) {
        float a = rng.nextFloat() * (float) (Math.PI * 2);
        // The radius is uniform in distance, not in area, so picks bunch toward minR.
        float r = Mth.lerp(rng.nextFloat(), minR, maxR);
        BlockPos ground = surface(level, Mth.floor(anchor.getX() + Mth.cos(a) * r),
                Mth.floor(anchor.getZ() + Mth.sin(a) * r));
        if (ground == null) return null;
        // For example, with maxDrop 4 and the anchor at y 70, ground at 75 or 65 is rejected.
        if (Math.abs(ground.getY() - anchor.getY()) > maxDrop) return null;
        // Columns within two blocks of the world's bottom are refused.
        if (ground.getY() <= level.getMinY() + 2) return null;
        return ground;
    }

    /**
     * True if no structure stands here and the box around the position
     * holds only air, bedrock, {@link ImpactSite#WILD} blocks or this mod's
     * natural blocks, with no block entities and no fluids.
     */
    static boolean wild(ServerLevel level, BlockPos at, int horizontal, int down, int up) {
        // The structure test runs first, so a structure rejects the spot without scanning any
        // blocks.
        if (!level.structureManager().getAllStructuresAt(at).isEmpty()) return false;
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        // The scan covers (2·horizontal+1)² · (down+up+1) blocks: horizontal 3, down 2, up 4 reads
        // 343 states.
        for (int dx = -horizontal; dx <= horizontal; dx++)
            for (int dz = -horizontal; dz <= horizontal; dz++)
                for (int dy = -down; dy <= up; dy++) {
                    m.set(at.getX() + dx, at.getY() + dy, at.getZ() + dz);
                    BlockState state = level.getBlockState(m);
                    if (state.isAir()) continue;
                    if (state.is(Blocks.BEDROCK)) continue;  // the void floor
                    // anything else counts as a build
                    boolean natural = state.is(ImpactSite.WILD)
                            || natural(state);
                    // A block must be natural, have no block entity and hold no fluid. Failing any
                    // one of these rejects the whole spot.
                    if (!natural || state.hasBlockEntity() || !state.getFluidState().isEmpty())
                        return false;
                }
        return true;
    }

    /** This mod's blocks that generate naturally. */
    private static final List<String> NATURAL = List.of(
            "resonant_ore", "lumen_ore", "light_moss",
            "hive_amber_ore", "chitin_ore", "storm_glass_ore",
            "vapour_pearl_ore", "lens_crystal_ore", "pigment_ore"
    );

    private static boolean natural(BlockState state) {
        Identifier id = BuiltInRegistries.BLOCK.getKey(state.getBlock());
        // Only blocks in the "unbound" namespace whose path is in NATURAL count.
        return id.getNamespace().equals("unbound") && NATURAL.contains(id.getPath());
    }

    static boolean isAny(BlockState state, List<Block> what) {
        for (Block b : what) if (state.is(b)) return true;
        return false;
    }

    static @Nullable Block block(String path) {
        return BuiltInRegistries.BLOCK.getOptional(ModCommon.id(path)).orElse(null);
    }

    /**
     * Unknown paths are skipped, so the list can be shorter than the input, or empty.
     */
    static List<Block> blocks(String... paths) {
        List<Block> out = new ArrayList<>();
        for (String p : paths) {
            Block b = block(p);
            if (b != null) out.add(b);
        }
        return out;
    }

    /**
     * Ahead of the player along the horizontal look direction, resolved to
     * a surface; the player's own position if that column isn't loaded.
     */
    static BlockPos ahead(ServerLevel level, ServerPlayer player, double dist) {
        Vec3 look = player.getLookAngle();
        Vec3 flat = new Vec3(look.x, 0, look.z);
        // When looking almost straight up or down, the horizontal part is nearly zero and cannot
        // be normalised, so +Z is used instead.
        Vec3 dir = flat.lengthSqr() < 1.0E-4 ? new Vec3(0, 0, 1) : flat.normalize();
        Vec3 at = player.position().add(dir.scale(dist));
        BlockPos ground = surface(level, Mth.floor(at.x), Mth.floor(at.z));
        // An unloaded target column falls back to the block the player stands in.
        return ground == null ? player.blockPosition() : ground;
    }

    /* ---------------------------------------------------------------- */
    /* Entities                                                         */
    /* ---------------------------------------------------------------- */

    /** Null for an unknown type, a non-mob or a spot that doesn't fit. */
    static @Nullable Mob spawn(ServerLevel level, String type, Vec3 at) {
        // The type is always looked up in this mod's namespace.
        EntityType<?> kind = BuiltInRegistries.ENTITY_TYPE
                .getOptional(ModCommon.id(type)).orElse(null);
        if (kind == null) return null;
        Entity e = kind.create(level, EntitySpawnReason.EVENT);
        if (!(e instanceof Mob mob)) return null;
        // The mob is placed before the collision test, because the test uses its bounding box at
        // the new position. Yaw is random; pitch is level.
        mob.snapTo(at.x, at.y, at.z, level.getRandom().nextFloat() * 360, 0);
        // A mob rejected here was never added, so nothing is left in the world.
        if (!level.noCollision(mob)) return null;    // never drop one in a wall
        // finalizeSpawn runs before the mob is added, using the difficulty at the target spot.
        mob.finalizeSpawn(level, level.getCurrentDifficultyAt(BlockPos.containing(at)), EntitySpawnReason.EVENT, null);
        level.addFreshEntity(mob);
        return mob;
    }

    /** How many entities of this type are within the radius. */
    static int count(ServerLevel level, String type, Vec3 at, double radius) {
        EntityType<?> kind = BuiltInRegistries.ENTITY_TYPE
                .getOptional(ModCommon.id(type)).orElse(null);
        // Callers comparing this against a cap will see the area as full and add nothing.
        if (kind == null) return Integer.MAX_VALUE;   // an unknown type reads as full
        // The search box is a cube of side 2·radius, not a sphere, so its corners reach about
        // 1.73·radius away.
        return level.getEntities(kind, new AABB(at, at).inflate(radius), e -> true).size();
    }
}
