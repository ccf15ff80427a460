package me.welbevik.unbound.event.hook;

import java.util.List;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.creature.boss.BossParticle;
import me.welbevik.unbound.event.Events;
import me.welbevik.unbound.event.hook.ceres.CeresHooks;
import me.welbevik.unbound.meteor.ImpactSite;
import me.welbevik.unbound.util.Loaded;
import me.welbevik.unbound.weather.Weathers;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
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

/** Dispatch for the vent events, and the helpers the individual vents share. */
public final class VentsHooks {

    private VentsHooks() {
    }

    /** Runs the named event; false if no vent handles it. */
    public static boolean run(ServerLevel level, String kind, float chaos, List<ServerPlayer> near) {
        // Each name maps to one vent method. New events need a case here and, if they leave
        // formations, in melted below.
        switch (kind) {
            case "quench" -> VentsForge.quench(level, chaos, near);
            case "forging" -> VentsForge.forging(level, chaos, near);
            case "gold_tide" -> VentsForge.tide(level, chaos, near);
            case "ghost_caravan" -> VentsAsh.caravan(level, chaos, near);
            case "pale_draw" -> VentsAsh.draw(level, chaos, near);
            case "fruiting" -> VentsMycelium.fruiting(level, chaos, near);
            case "hunger" -> VentsMycelium.hunger(level, chaos, near);
            case "exhale" -> VentsMycelium.exhale(level, chaos, near);
            case "thread_flare" -> VentsMycelium.flare(level, chaos, near);
            case "upward_weeping" -> VentsLament.upward(level, chaos, near);
            case "mourning_toll" -> VentsLament.toll(level, chaos, near);
            case "glass_sweat" -> VentsLament.sweat(level, chaos, near);
            case "tear_mist" -> VentsLament.mist(level, chaos, near);
            default -> {
                return false;
            }
        }
        return true;
    }

    public static void forget(ServerLevel level) {
        VentsAsh.forget(level);
    }

    public static void forget(ServerPlayer player) {
        VentsMycelium.forget(player);
    }

    /** Ticks the formation ledger and every vent. */
    public static void tick(ServerLevel level) {
        VentsFormations.tick(level, VentsHooks::warn, VentsHooks::melted);
        VentsForge.tick(level);
        VentsAsh.tick(level);
        VentsMycelium.tick(level);
        VentsLament.tick(level);
    }

    /** Warning for a formation that is about to melt: quench blocks crack, everything else goes to Ceres. */
    private static void warn(ServerLevel level, VentsFormations.Entry entry, BlockPos pos) {
        // Called for entries whose deadline is within WARNING.
        if (entry.event().equals("quench")) {
            VentsForge.crack(level, pos, entry);
        } else {
            CeresHooks.warn(level, entry, pos);
        }
    }

    private static void melted(ServerLevel level, VentsFormations.Entry entry, BlockPos pos) {
        // Formations of events without their own case go to CeresHooks.
        switch (entry.event()) {
            case "quench" -> VentsForge.melted(level, pos, entry);
            case "mourning_toll" -> VentsLament.shattered(level, pos, entry);
            case "fruiting" -> VentsMycelium.withered(level, pos, entry);
            default -> CeresHooks.melted(level, entry, pos);
        }
    }

    /** The point nearest to {@code player} that the named event draws attention to, or null. */
    public static @Nullable Vec3 focus(ServerLevel level, String kind, Vec3 player) {
        return switch (kind) {
            case "quench", "mourning_toll", "fruiting" -> {
                Vec3 splits = null;
                // of creates the ledger if it does not exist yet.
                for (BlockPos occurrence : VentsFormations.of(level).positions(kind)) {
                    Vec3 candidate = Vec3.atCenterOf(occurrence);
                    if (splits == null || candidate.distanceToSqr(player) < splits.distanceToSqr(player)) splits = candidate;
                }
                // The vent's own focus wins when it is nearer than the nearest recorded formation.
                Vec3 field = kind.equals("fruiting") ? VentsMycelium.focus(level, player)
                        : kind.equals("mourning_toll") ? VentsLament.focus(level, player) : null;
                yield field != null && (splits == null || field.distanceToSqr(player) < splits.distanceToSqr(player))
                        ? field : splits;
            }
            case "forging" -> VentsForge.focus(level, player);
            case "ghost_caravan", "pale_draw" -> VentsAsh.focus(level, kind, player);
            case "upward_weeping" -> VentsLament.focus(level, player);
            default -> null;
        };
    }

    public static boolean harvest(ServerLevel level, Vec3 at) {
        return VentsMycelium.harvestNearest(level, at);
    }

    /** Sends particles to every player within 96 blocks, forced to render at long range. */
    static void emit(ServerLevel level, ParticleOptions what,
                             double x, double y, double z, int count, double dx, double dy, double dz, double speed) {
        for (ServerPlayer player : level.players()) {
            // Compares squared distances, so 96 * 96 is 9216.
            if (player.distanceToSqr(x, y, z) <= 96.0 * 96.0) {
                level.sendParticles(player, what, true, false, x, y, z, count, dx, dy, dz, speed);
            }
        }
    }

    /** A single particle moving along {@code dx, dy, dz}: a count of 0 makes the offsets a velocity. */
    static void fling(ServerLevel level, ParticleOptions what,
                      double x, double y, double z, double dx, double dy, double dz) {
        // With a count of 0 the speed scales the velocity, and 1.0 keeps it exactly dx, dy, dz.
        emit(level, what, x, y, z, 0, dx, dy, dz, 1.0);
    }

    static BossParticle particle(BossParticle.Kind kind, int intensity) {
        return new BossParticle(kind, intensity);
    }

    static BossParticle particle(BossParticle.Kind kind, int intensity, float scale) {
        return new BossParticle(kind, intensity, scale);
    }

    static void sound(ServerLevel level, double x, double y, double z,
                      SoundEvent sound, float volume, float pitch) {
        level.playSound(null, x, y, z, sound, SoundSource.AMBIENT, volume, pitch);
    }

    /** Plays a sound to each non-spectator 24 blocks away in the direction of {@code heading} (degrees), above
     * their eyes, so it seems to come from afar. */
    static void distant(ServerLevel level, float heading, SoundEvent sound, float volume, float pitch) {
        // A heading of 0 gives dx = 0, dz = 24 (towards +z); a heading of 90 gives dx = -24, dz =
        // 0.
        double dx = -Mth.sin(heading * Mth.DEG_TO_RAD) * 24.0;
        double dz = Mth.cos(heading * Mth.DEG_TO_RAD) * 24.0;
        for (ServerPlayer player : level.players()) if (!player.isSpectator()) {
            // Each player gets a packet placed relative to themselves, so all hear it from the
            // same direction. Other players do not hear anyone else's copy.
            player.connection.send(new ClientboundSoundPacket(
                    BuiltInRegistries.SOUND_EVENT.wrapAsHolder(sound), SoundSource.AMBIENT,
                    player.getX() + dx, player.getEyeY() + 6.0, player.getZ() + dz,
                    volume, pitch, level.getRandom().nextLong()));
        }
    }

    /** Drops a stack with a small upward toss; nothing when the item is unknown or the count isn't positive. */
    static void drop(ServerLevel level, double x, double y, double z, String item, int count) {
        Item food = item(item);
        if (food == null || count <= 0) return;
        RandomSource random = level.getRandom();
        // Horizontal velocity is within ±0.06 and upward velocity is between 0.22 and 0.32.
        ItemEntity bite = new ItemEntity(level, x, y, z, new ItemStack(food, count),
                (random.nextDouble() - 0.5) * 0.12, 0.22 + random.nextDouble() * 0.1, (random.nextDouble() - 0.5) * 0.12);
        bite.setDefaultPickUpDelay();
        level.addFreshEntity(bite);
    }

    /** Ids without a namespace resolve in this mod's; unknown ids give null. */
    static @Nullable Item item(String id) {
        // Ids without ':' are looked up in this mod's namespace, so a vanilla id must be written
        // with its namespace.
        Identifier key = id.contains(":") ? Identifier.parse(id) : ModCommon.id(id);
        return BuiltInRegistries.ITEM.getOptional(key).orElse(null);
    }

    static Block block(String id) {
        Identifier key = id.contains(":") ? Identifier.parse(id) : ModCommon.id(id);
        // Unlike item and entity, an unknown block gives air rather than null.
        return BuiltInRegistries.BLOCK.getOptional(key).orElse(Blocks.AIR);
    }

    static @Nullable EntityType<?> entity(String id) {
        Identifier key = id.contains(":") ? Identifier.parse(id) : ModCommon.id(id);
        return BuiltInRegistries.ENTITY_TYPE.getOptional(key).orElse(null);
    }

    /** Spawns an entity with a random yaw if its type exists and it fits; mobs are finalized as event spawns. */
    static boolean spawn(ServerLevel level, String id, double x, double y, double z) {
        EntityType<?> type = entity(id);
        Entity created = type == null ? null : type.create(level, EntitySpawnReason.EVENT);
        if (created == null) return false;
        // Position and yaw are set before the collision test, because noCollision checks the
        // entity's box where it stands.
        created.snapTo(x, y, z, level.getRandom().nextFloat() * 360f, 0f);
        if (!level.noCollision(created)) return false;
        if (created instanceof Mob mob) {
            // A mob is finalized before it is added to the level.
            mob.finalizeSpawn(level, level.getCurrentDifficultyAt(BlockPos.containing(x, y, z)), EntitySpawnReason.EVENT, null);
        }
        level.addFreshEntity(created);
        return true;
    }

    /** Topmost block of the column, or null if its chunk isn't loaded. */
    static @Nullable BlockPos top(ServerLevel level, int x, int z) {
        if (!Loaded.chunkAt(level, x, z)) return null;
        // The heightmap gives the first free y above the column, so 1 is subtracted to reach the
        // block itself.
        return new BlockPos(x, level.getHeight(Heightmap.Types.WORLD_SURFACE, x, z) - 1, z);
    }

    /** Topmost motion-blocking, non-leaf block of the column, or null if its chunk isn't loaded. */
    static @Nullable BlockPos ground(ServerLevel level, int x, int z) {
        if (!Loaded.chunkAt(level, x, z)) return null;
        return new BlockPos(x, level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z) - 1, z);
    }

    /** Whether the block is dry wild terrain with air above, outside any structure. */
    static boolean wild(ServerLevel level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        // Excludes waterlogged wild blocks and anything covered or inside a structure.
        return state.is(ImpactSite.WILD) && state.getFluidState().isEmpty()
                && level.getBlockState(pos.above()).isAir()
                && level.structureManager().getAllStructuresAt(pos).isEmpty();
    }

    /** Whether the box around {@code pos} is clear of the build limits, entity-ticking, outside structures and
     * points of interest, loaded, and made only of air, bedrock and wild blocks without fluids, block entities or
     * crops. */
    static boolean untouched(ServerLevel level, BlockPos pos, int side, int below, int above) {
        // The box must stay more than 2 blocks inside the build limits. For example, pos y 64 with
        // below 3 needs 61 > minY + 2.
        if (pos.getY() - below <= level.getMinY() + 2 || pos.getY() + above >= level.getMaxY() - 2) return false;
        if (!level.isPositionEntityTicking(pos)) return false;
        if (!level.structureManager().getAllStructuresAt(pos).isEmpty()) return false;
        // Any point of interest within 24 blocks rejects the site, whatever its kind or occupancy.
        if (level.getPoiManager().getCountInRange(holder -> true, pos, 24, PoiManager.Occupancy.ANY) > 0L) return false;
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int dx = -side; dx <= side; dx++) {
            for (int dz = -side; dz <= side; dz++) {
                // Each column's chunk is checked before its blocks are read, so the scan never
                // loads a chunk. The box holds (2 * side + 1)² columns of below + above + 1
                // blocks; side 2, below 1 and above 3 give 125 blocks.
                if (!Loaded.chunkAt(level, pos.getX() + dx, pos.getZ() + dz)) return false;
                for (int dy = -below; dy <= above; dy++) {
                    cursor.set(pos.getX() + dx, pos.getY() + dy, pos.getZ() + dz);
                    BlockState at = level.getBlockState(cursor);
                    if (!at.isAir() && !at.is(Blocks.BEDROCK)
                            && (!at.is(ImpactSite.WILD) || !at.getFluidState().isEmpty()
                            || at.hasBlockEntity() || at.getBlock() instanceof CropBlock)) return false;
                }
            }
        }
        return true;
    }

    /** The running event or weather of that name, if any. */
    static Events.@Nullable Active running(ServerLevel level, String id) {
        Events.Active bad = Events.find(level, id);
        // A running event wins over a weather with the same id.
        return bad != null ? bad : Weathers.find(level, id);
    }

    /** A random point on a ring between {@code near} and {@code far} around {@code centre}, at its height. */
    static Vec3 around(RandomSource random, Vec3 centre, float near, float far) {
        float angle = random.nextFloat() * Mth.TWO_PI;
        // Distance is uniform along the radius, so per area the inner edge of the ring gets more
        // points.
        float distance = Mth.lerp(random.nextFloat(), near, far);
        return new Vec3(centre.x + Mth.cos(angle) * distance, centre.y, centre.z + Mth.sin(angle) * distance);
    }

    /** A fixed heading in degrees, derived from when the event started. */
    static float heading(Events.Active active) {
        // The same start always gives the same heading, in tenths of a degree from 0.0 to 359.9.
        // The product may overflow, and floorMod still keeps it within 0..3599.
        return (float) (Math.floorMod(active.start() * 2654435761L, 3600L) / 10.0);
    }
}
