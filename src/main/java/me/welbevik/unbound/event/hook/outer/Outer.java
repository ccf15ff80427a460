package me.welbevik.unbound.event.hook.outer;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.creature.boss.BossParticle;
import me.welbevik.unbound.life.Climate;
import me.welbevik.unbound.life.Suit;
import me.welbevik.unbound.life.SuitModule;
import me.welbevik.unbound.meteor.ImpactSite;
import me.welbevik.unbound.util.Loaded;

import net.minecraft.core.BlockPos;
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
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.village.poi.PoiManager;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Small shared helpers for the outer-planet rig, reused across every moon. Particle broadcasts are radius-culled to players within sight.
 */
public final class Outer {
    /**
     * Dimension keys live in the mod's own namespace, so PLUTO is the dimension with the mod id's
     * "pluto" path.
     */
    public static final ResourceKey<Level> PLUTO = world("pluto");
    public static final ResourceKey<Level> CHARON = world("charon");
    public static final ResourceKey<Level> TRITON = world("triton");
    public static final ResourceKey<Level> MIRANDA = world("miranda");

    /** Particle broadcast radius. */
    private static final double SIGHT = 96.0;
    /** Point-of-interest radius that marks a spot as settled. */
    private static final int SETTLEMENT = 24;

    /** Cue kinds, carried in the top byte of a cue particle's data. */
    public static final int CUE_RIFT = 1;
    public static final int CUE_DOME = 2;
    public static final int CUE_STITCH = 3;
    public static final int CUE_POCKET = 4;

    private Outer() {
    }

    static ResourceKey<Level> world(final String name) {
        return ResourceKey.create(Registries.DIMENSION, ModCommon.id(name));
    }

    static BossParticle fx(final BossParticle.Kind kind, final int argb, final float scale) {
        return new BossParticle(kind, argb, scale);
    }

    /** Sends particles only to players within sight of the point. */
    static void emit(final ServerLevel level, final BossParticle particle, final double x, final double y, final double z, final int count, final double dx, final double dy, final double dz, final double speed) {
        for (final ServerPlayer player : level.players()) {
            // Squared distances are compared, so no square root is taken: a radius of 96 becomes a
            // limit of 9216.
            if (player.distanceToSqr(x, y, z) <= SIGHT * SIGHT) {
                level.sendParticles(player, particle, true, false, x, y, z, count, dx, dy, dz, speed);
            }
        }
    }

    /** A single particle launched with the given velocity. */
    static void fling(final ServerLevel level, final BossParticle particle, final double x, final double y, final double z, final double vx, final double vy, final double vz) {
        // A count of zero makes the particle packet treat the offsets as one particle's velocity.
        // A speed of 1.0 keeps that velocity unscaled.
        emit(level, particle, x, y, z, 0, vx, vy, vz, 1.0);
    }

    /** Rings follow terrain, but fall back to the centre height where the surface jumps by more than four blocks. */
    static void ring(final ServerLevel level, final BossParticle particle, final Vec3 c, final double radius, final int points, final double lift, final double phase) {
        for (int i = 0; i < points; i++) {
            // Points are spaced evenly and the phase rotates the whole ring. Eight points give 45
            // degree steps. Zero points draw nothing.
            final double angle = Math.TAU * i / points + phase;
            final double px = c.x + Math.cos(angle) * radius;
            final double pz = c.z + Math.sin(angle) * radius;
            final int y = top(level, Mth.floor(px), Mth.floor(pz));
            // A column in an unloaded chunk reports the world floor, which always differs from the
            // centre by more than four blocks, so it also falls back to the centre height.
            final double py = Math.abs(y - c.y) > 4.0 ? c.y : y;
            emit(level, particle, px, py + lift, pz, 1, 0.0, 0.0, 0.0, 0.0);
        }
    }

    /** The event cue every site shares: the cue kind goes in the top byte, the colour in the low 24 bits. */
    static void cue(final ServerLevel level, final int kind, final int rgb, final float freshness, final double x, final double y, final double z, final double vx, final double vy, final double vz) {
        // Shifts bind tighter than the bitwise operators, so this is (kind << 24) | (rgb &
        // 0xFFFFFF). For example, CUE_DOME with 0x3366FF packs to 0x023366FF. A kind above 255
        // would lose its high bits.
        final BossParticle particle = new BossParticle(BossParticle.Kind.CUE, kind << 24 | rgb & 0xFFFFFF, freshness);
        for (final ServerPlayer player : level.players()) {
            if (player.distanceToSqr(x, y, z) <= SIGHT * SIGHT) {
                // A count of zero sends one particle moving at (vx, vy, vz).
                level.sendParticles(player, particle, true, true, x, y, z, 0, vx, vy, vz, 1.0);
            }
        }
    }

    static void sound(final ServerLevel level, final Vec3 p, final SoundEvent sound, final float volume, final float pitch) {
        level.playSound(null, p.x, p.y, p.z, sound, SoundSource.AMBIENT, volume, pitch);
    }

    static @Nullable Item item(final String name) {
        // A name with a colon is read as a full identifier. A bare name falls into the mod's
        // namespace.
        return BuiltInRegistries.ITEM.getOptional(name.contains(":") ? Identifier.parse(name) : ModCommon.id(name)).orElse(null);
    }

    /** Spawns a stack with the given velocity; an unknown item or a non-positive count drops nothing. */
    static @Nullable ItemEntity pop(final ServerLevel level, final Vec3 at, final String name, final int count, final Vec3 v) {
        final Item item = item(name);
        if (item == null || count <= 0) {
            return null;
        }
        final ItemEntity ent = new ItemEntity(level, at.x, at.y, at.z, new ItemStack(item, count), v.x, v.y, v.z);
        ent.setDefaultPickUpDelay();
        level.addFreshEntity(ent);
        return ent;
    }

    /** Weighted roll over item names, given as name/weight pairs. */
    static String pick(final RandomSource random, final Object... weighted) {
        int total = 0;
        for (int i = 1; i < weighted.length; i += 2) {
            // Weights sit at odd indices and names at even ones, and each weight must be an
            // Integer. With "a", 3, "b", 1 the total is 4: rolls 0 to 2 pick "a" and roll 3 picks
            // "b".
            total += (int) weighted[i];
        }
        // A zero total still rolls nextInt(1). With every weight zero the roll never drops below
        // zero, so the first name is returned. At least one pair is expected.
        int roll = random.nextInt(Math.max(1, total));
        for (int i = 0; i < weighted.length; i += 2) {
            roll -= (int) weighted[i + 1];
            if (roll < 0) {
                return (String) weighted[i];
            }
        }
        return (String) weighted[0];
    }

    static Vec3 toss(final RandomSource random, final double vy) {
        // Horizontal jitter stays within plus or minus 0.08 on each axis.
        return new Vec3((random.nextDouble() - 0.5) * 0.16, vy, (random.nextDouble() - 0.5) * 0.16);
    }

    /** Player impulses need client motion packets; other entities are flagged for velocity sync. */
    static void impulse(final Entity entity, final double x, final double y, final double z) {
        entity.push(x, y, z);
        if (entity instanceof final ServerPlayer player) {
            // The player gets its motion at once, and the flag is cleared so the same push is not
            // synced a second time.
            player.connection.send(new ClientboundSetEntityMotionPacket(player));
            entity.syncVelocity = false;
        } else {
            entity.syncVelocity = true;
        }
    }

    static void velocity(final Entity entity, final Vec3 motion) {
        entity.setDeltaMovement(motion);
        if (entity instanceof final ServerPlayer player) {
            player.connection.send(new ClientboundSetEntityMotionPacket(player));
        } else {
            entity.syncVelocity = true;
        }
    }

    /** Suit first, body second: a charged heater module pays the draw, otherwise the player's climate exposure drops. */
    static void chill(final ServerPlayer player, final int draw, final float climate) {
        // Creative-invulnerable players and spectators pay neither suit charge nor exposure.
        if (player.getAbilities().invulnerable || player.isSpectator()) {
            return;
        }
        final ItemStack torso = Suit.torso(player);
        // The charge must exceed the draw, so paying always leaves some charge. A charge equal to
        // the draw falls through to the body.
        if (Suit.worn(player) && Suit.count(torso, SuitModule.HEATER) > 0 && Suit.charge(torso) > draw) {
            Suit.setCharge(torso, Suit.charge(torso) - draw);
        } else {
            // A negative climate value raises exposure instead of lowering it.
            Climate.set(player, Climate.exposure(player) - climate);
        }
    }

    static Block block(final String name) {
        // Unlike item names, block names are always read in the mod's namespace. An unknown name
        // gives air.
        return BuiltInRegistries.BLOCK.getOptional(ModCommon.id(name)).orElse(Blocks.AIR);
    }

    /** Surface height of a column, or the world's minimum height if its chunk is not loaded. */
    public static int top(final Level level, final int x, final int z) {
        // Reading the height of an unloaded column would load the chunk, so the world floor is
        // returned instead.
        if (!Loaded.chunkAt(level, x, z)) {
            return level.getMinY();
        }
        return level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
    }

    public static BlockState ground(final Level level, final int x, final int z) {
        // The heightmap gives the first free block above the surface, so one below it is the
        // topmost solid block.
        return level.getBlockState(new BlockPos(x, top(level, x, z) - 1, z));
    }

    /** A block a site may overwrite: in the wild tag, with no fluid and no block entity. */
    static boolean wild(final BlockState state) {
        // Blocks with fluid or a block entity are refused, so overwriting them cannot remove
        // liquids or stored contents.
        return state.is(ImpactSite.WILD) && state.getFluidState().isEmpty() && !state.hasBlockEntity();
    }

    /**
     * Whether a site may open here at all: enough vertical room inside the world, a ticking position, no structure or point of interest nearby, loaded chunks, and an area whose every
     * block is air, bedrock or wild.
     */
    static boolean untouched(final ServerLevel level, final BlockPos c, final int half, final int depth, final int side) {
        // The scan reaches from y minus depth to y plus side, and both ends keep two blocks clear
        // of the world's floor and ceiling.
        if (c.getY() - depth <= level.getMinY() + 2 || c.getY() + side >= level.getMaxY() - 2) {
            return false;
        }
        if (!level.isPositionEntityTicking(c)) {
            return false;
        }
        if (!level.structureManager().getAllStructuresAt(c).isEmpty()) {
            return false;
        }
        // Any point-of-interest type counts, whether occupied or not.
        if (level.getPoiManager().getCountInRange(p -> true, c, SETTLEMENT, PoiManager.Occupancy.ANY) > 0L) {
            return false;
        }
        final BlockPos.MutableBlockPos scan = new BlockPos.MutableBlockPos();
        for (int dx = -half; dx <= half; dx++) {
            for (int dz = -half; dz <= half; dz++) {
                // Loading is checked per column before any block is read, so the scan never pulls
                // chunks in. Half 3, depth 2 and side 4 scan 49 columns of 7 blocks.
                if (!Loaded.chunkAt(level, c.getX() + dx, c.getZ() + dz)) {
                    return false;
                }
                for (int dy = -depth; dy <= side; dy++) {
                    scan.set(c.getX() + dx, c.getY() + dy, c.getZ() + dz);
                    final BlockState state = level.getBlockState(scan);
                    if (!state.isAir() && !state.is(Blocks.BEDROCK) && !wild(state)) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * A random surface column at a distance between {@code min} and {@code max} from the entity, within {@code band} blocks of its height, or {@code null} if none fits.
     */
    static @Nullable BlockPos around(final ServerLevel level, final Entity player, final float min, final float max, final int band, final RandomSource random) {
        final float theta = random.nextFloat() * Mth.TWO_PI;
        // The radius is uniform rather than the area, so spots near the inner edge come up more
        // often than those near the outer edge.
        final float radial = Mth.lerp(random.nextFloat(), min, max);
        final int x = Mth.floor(player.getX() + Mth.cos(theta) * radial);
        final int z = Mth.floor(player.getZ() + Mth.sin(theta) * radial);
        if (!Loaded.chunkAt(level, x, z)) {
            return null;
        }
        final int y = top(level, x, z);
        // The band is measured from the entity's feet. Columns at the world floor are rejected.
        if (Math.abs(y - player.getY()) > band || y <= level.getMinY() + 2) {
            return null;
        }
        return new BlockPos(x, y, z);
    }

    /**
     * SplitMix64's final mixer.
     */
    public static long mix(long z) {
        // The gamma is added before mixing. Every step is a bijection, so distinct inputs never
        // collide and mix(0) is not zero.
        z += 0x9E3779B97F4A7C15L;
        z = (z ^ (z >>> 30)) * 0xBF58476D1CE4E5B9L;
        z = (z ^ (z >>> 27)) * 0x94D049BB133111EBL;
        return z ^ (z >>> 31);
    }

    /** Maps a hash to a double in [0, 1) using its top 53 bits. */
    public static double unit(final long hash) {
        // Shifting by 11 leaves 53 bits, and the constant is 2^-53. The largest result is 1 minus
        // 2^-53, so 1.0 is never returned.
        return (mix(hash) >>> 11) * 1.1102230246251565e-16;
    }
}
