package me.welbevik.unbound.creature;

import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;

import java.util.Map;
import java.util.WeakHashMap;

import me.welbevik.unbound.ModCommon;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.Marker;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Lets guards go when no player is near: a guard leaves a tagged
 * {@link Marker} at its post and is discarded, and the marker raises it again
 * when a player comes back within range.
 */
public final class GuardPosts {

    /** How many times the vertical axis counts against the horizontal one. */
    private static final double TALL = 3.0;

    /** How often, in ticks, players and guards are checked. */
    static final int EVERY = 20;

    /** How many empty checks in a row before a guard leaves. */
    static final int PATIENCE = 10;

    /** The tag prefix that marks a post; the creature id follows it. */
    private static final String TAG = "unbound.post.";

    /** Wake and leave ranges for a deep post. */
    private static final double WAKE = 24.0;
    /**
     * Leave ranges exceed wake ranges. A player between 24 and 32 blocks neither raises a guard
     * nor sends one off, so a guard does not flicker at the edge.
     */
    private static final double LEAVE = 32.0;

    /** Wake and leave ranges for a post near the surface. */
    private static final double WAKE_OPEN = 64.0;
    private static final double LEAVE_OPEN = 80.0;

    /** How far below the surface a post counts as deep. */
    private static final int DEEP = 8;

    /** The box around a spawn spot in which the same type is counted. */
    private static final double SPAWNER_REACH = 24.0;
    /**
     * Inflating the one-block box gives 49 across and 13 tall.
     */
    private static final double SPAWNER_TALL = 6.0;

    /** How many ticks a full spot is remembered as full. */
    private static final int FULL_FOR = 40;

    /** Per level, spot keys to the game time until which they count as full. */
    private static final Map<ServerLevel, Long2LongOpenHashMap> FULL = new WeakHashMap<>();

    private GuardPosts() {
    }

    /** Distance with the vertical axis weighted by {@link #TALL}. */
    private static double reach(double dx, double dy, double dz) {
        // A vertical block counts three times: dy 8 gives 24, so a deep post's wake range reaches
        // only 8 blocks up or down.
        return Math.sqrt(dx * dx + dz * dz + dy * dy * TALL * TALL);
    }

    /** Is a living, non-spectating player within reach of either point? */
    private static boolean playerNear(ServerLevel server, Vec3 post, @Nullable Vec3 pos, double within) {
        for (ServerPlayer player : server.players()) {
            if (player.isSpectator() || !player.isAlive()) {
                continue;
            }
            // The player counts if near either the post or where the guard now stands.
            if (reach(player.getX() - post.x, player.getY() - post.y, player.getZ() - post.z) <= within
                    || pos != null
                    && reach(player.getX() - pos.x, player.getY() - pos.y, player.getZ() - pos.z) <= within) {
                return true;
            }
        }
        return false;
    }

    /**
     * Every {@link #EVERY} ticks per player, raises the guards whose posts are
     * within wake range of that player.
     */
    public static void tick(ServerPlayer ply) {
        // Adding the entity id spreads players over different ticks, so each is checked once every
        // 20 ticks.
        if (((ply.tickCount + ply.getId()) % EVERY) != 0 || ply.isSpectator() || !ply.isAlive()) {
            return;
        }
        ServerLevel server = ply.level();

        // The box covers WAKE_OPEN: 64 across, and 64/3 up or down, which the TALL weighting turns
        // into 64.
        AABB region = ply.getBoundingBox().inflate(WAKE_OPEN, WAKE_OPEN / 3.0, WAKE_OPEN);
        for (Marker mark : server.getEntities(EntityTypes.MARKER, region, GuardPosts::post)) {
            double within = deep(server, mark.position()) ? WAKE : WAKE_OPEN;

            // A marker already raised and discarded this tick is skipped.
            if (mark.isRemoved() || reach(mark.getX() - ply.getX(), mark.getY() - ply.getY(),
                    mark.getZ() - ply.getZ()) > within) {
                continue;
            }
            rise(server, mark);
        }
    }

    /** Is {@code pos} at least {@link #DEEP} blocks below the surface? */
    private static boolean deep(ServerLevel server, Vec3 pos) {
        // MOTION_BLOCKING counts fluids and leaves as the surface.
        int roof = server.getHeight(Heightmap.Types.MOTION_BLOCKING, Mth.floor(pos.x),
                Mth.floor(pos.z));
        return roof - pos.y >= DEEP;
    }

    /** Is this marker one of our posts? */
    private static boolean post(Marker mark) {
        return kindOf(mark) != null;
    }

    /** The creature id in a post's tag, or null for an entity that is not ours. */
    private static @Nullable String kindOf(Entity mark) {
        // The first tag with the prefix wins.
        for (String tag : mark.entityTags()) {
            if (tag.startsWith(TAG)) {
                return tag.substring(TAG.length());
            }
        }
        return null;
    }

    /** Posts waiting to rise. */
    public static int count(ServerLevel server) {
        // Only loaded markers are counted.
        return server.getEntities(EntityTypes.MARKER, GuardPosts::post).size();
    }

    /** Stands a guard back up where its marker stands, then removes the marker
     *  once the guard is added. */
    private static void rise(ServerLevel server, Marker mark) {
        String kind = kindOf(mark);
        EntityType<?> type = kind == null ? null
                : BuiltInRegistries.ENTITY_TYPE.getOptional(ModCommon.id(kind)).orElse(null);
        // An unknown id, or a type that is not a Creature, drops the marker, so that post is lost.
        Entity made = type == null ? null : type.create(server, EntitySpawnReason.STRUCTURE);

        if (!(made instanceof Creature guard)) {
            // Nothing to raise: the marker goes.
            mark.discard();
            return;
        }

        guard.snapTo(mark.getX(), mark.getY(), mark.getZ(), mark.getYRot(), 0F);
        guard.setYHeadRot(mark.getYRot());
        guard.setYBodyRot(mark.getYRot());
        // Persistence keeps the raised guard from ordinary despawning. Only leave sends it off.
        guard.setPersistenceRequired();
        guard.posted(mark.position(), mark.getYRot());
        // The empty-check count starts over for the raised guard.
        guard.away(0);
        guard.hide();

        // If the guard is not added, the marker stays and a later check retries.
        if (server.addFreshEntity(guard)) {
            mark.discard();
        }
    }

    /** Has {@code guard} been without a player long enough to leave? If so it
     *  is replaced by a post marker and discarded. A fight, a leash, a rider
     *  or a held item keeps it. */
    static boolean leave(ServerLevel server, Creature guard) {
        // Staggered by id and run once per 20 ticks, so PATIENCE 10 means about 200 ticks with no
        // player near.
        if (((server.getGameTime() + guard.getId()) % EVERY) != 0) {
            return false;
        }

        // A guard without a post takes the spot it stands on.
        Vec3 post = guard.post();
        if (post == null) {
            post = guard.position();
            guard.posted(post, guard.getYRot());
        }

        // Any hold resets the count, so the empty checks must come in a row.
        if (guard.getTarget() != null || !guard.isAlive() || guard.hurtTime > 0
                || guard.isPassenger() || guard.isVehicle() || guard.isLeashed()
                || !guard.getMainHandItem().isEmpty()) {
            guard.away(0);
            return false;
        }

        if (playerNear(server, guard.position(), post, deep(server, post) ? LEAVE : LEAVE_OPEN)) {
            guard.away(0);
            return false;
        }
        if (guard.away(guard.away() + 1) < PATIENCE) {
            return false;
        }

        // The post if it is loaded, else where the guard stands.
        Vec3 spot = server.isLoaded(BlockPos.containing(post)) ? post : guard.position();

        Marker mark = EntityTypes.MARKER.create(server, EntitySpawnReason.STRUCTURE);
        if (mark == null) {
            return false;
        }
        mark.snapTo(spot.x, spot.y, spot.z, guard.postYaw(), 0F);
        mark.addTag(TAG + guard.kind().id());

        // If the marker cannot be added, the guard stays. Its count remains at PATIENCE or above,
        // so the next check retries.
        if (!server.addFreshEntity(mark)) {
            return false;
        }

        // The guard goes only once its marker is in the level, so the post is never lost in
        // between.
        guard.discard();
        return true;
    }

    /**
     * May one more of {@code type} appear at {@code pos}? Counts the living
     * ones in a box around it against the kind's limit, and remembers a full
     * spot for {@link #FULL_FOR} ticks.
     */
    public static boolean room(ServerLevel server, EntityType<?> type,
            CreatureKind kind, BlockPos pos) {
        long now = server.getGameTime();
        // An 8-block cell, mixed with the kind.
        long key = BlockPos.asLong(pos.getX() >> 3, pos.getY() >> 3, pos.getZ() >> 3)
                ^ ((long) kind.id().hashCode() << 40);

        Long2LongOpenHashMap full = FULL.computeIfAbsent(server, s -> new Long2LongOpenHashMap());
        // A missing key reads as 0, which is never after the current game time.
        if (full.get(key) > now) {
            return false;
        }
        // An explicit limit from the file is not bounded on read, so it is clamped here. A kind
        // with no spawn allows 6.
        int filled = kind.spawn() != null
                ? Math.clamp(kind.spawn().limit(), 2, 8)
                : 6;
        // Every living entity of this type in the box counts, however it arrived.
        int crowd = server.getEntities(type,
                new AABB(pos).inflate(SPAWNER_REACH, SPAWNER_TALL, SPAWNER_REACH), Entity::isAlive).size();
        if (crowd < filled) {
            return true;
        }
        // Clearing only forgets remembered full spots. They are counted again on the next call.
        if (full.size() > 512) {
            full.clear();
        }
        full.put(key, now + FULL_FOR);
        return false;
    }

    /** The creature id behind one of our post markers, or null for anything
     *  that is not one of ours. */
    public static @Nullable Identifier kindOfPost(Entity entity) {
        // Only markers can be posts. Any other entity gives null.
        String kind = entity instanceof Marker ? kindOf(entity) : null;
        return kind == null ? null : ModCommon.id(kind);
    }
}
