package me.welbevik.unbound.meteor;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.List;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.entity.MeteorEntity;
import me.welbevik.unbound.event.Events;
import me.welbevik.unbound.network.MeteorSitesPayload;
import me.welbevik.unbound.notice.Notice;
import me.welbevik.unbound.platform.Services;
import me.welbevik.unbound.registry.ModBlocks;
import me.welbevik.unbound.registry.ModEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

import org.jspecify.annotations.Nullable;

/** Saved meteor state: the overworld schedules falling meteors on a timer; the overworld and the moon track smoking impact sites and send them to nearby players. */
public final class MeteorShowers extends SavedData {
    private record Smoke(BlockPos pos, long until, long landed) {
        static final Codec<Smoke> CODEC = RecordCodecBuilder.create(i -> i.group(
            BlockPos.CODEC.fieldOf("pos").forGetter(Smoke::pos),
            Codec.LONG.fieldOf("until").forGetter(Smoke::until),
            Codec.LONG.optionalFieldOf("landed", Long.MIN_VALUE).forGetter(Smoke::landed)).apply(i, Smoke::new));

        /**
         * Records saved without "landed" read as Long.MIN_VALUE, so their landing is taken as 6000
         * ticks before the end; until 30000 gives 24000.
         */
        long since() { return landed == Long.MIN_VALUE ? until - 6000L : landed; }
    }

    private static final Codec<MeteorShowers> CODEC = RecordCodecBuilder.create(i -> i.group(
        Codec.LONG.fieldOf("next").forGetter(s -> s.next),
        Smoke.CODEC.listOf().fieldOf("smoke").forGetter(s -> s.smoke)).apply(i, MeteorShowers::new));

    private static final SavedDataType<MeteorShowers> TYPE =
        new SavedDataType<>(ModCommon.id("meteors"), MeteorShowers::new, CODEC, DataFixTypes.SAVED_DATA_COMMAND_STORAGE);

    private static final int SHORTEST = 48000, LONGEST = 120000, RETRY = 1200;
    private static final int SMOKING = 12000;
    public static final double SIGHT = 640.0;
    private static final double HEIGHT = 170, STONE_HEIGHT = 110;
    /** Divides the caller's rate into the chance of a small stone per call. */
    private static final float STONE_SECONDS = 22;
    /** Fraction of a shower's length at which one full meteor falls. */
    private static final float CLIMAX = 0.5F;
    /** Ticks after the climax during which that meteor may still fall. */
    private static final long CLIMAX_WINDOW = 1200;
    private static final int DAY = 24000;

    private long next = -1;
    private final List<Smoke> smoke = new ArrayList<>();
    /** Shower climax already served, by its start tick. */
    private long climaxOf = -1;

    private MeteorShowers() {}
    /**
     * Copies the decoded sites into this object's own list, which add and removeIf change.
     */
    private MeteorShowers(long next, List<Smoke> smoke) { this.next = next; this.smoke.addAll(smoke); }

    private static MeteorShowers of(ServerLevel level) {
        return level.getDataStorage().computeIfAbsent(TYPE);
    }

    public static void tick(ServerLevel level) {
        if (level.dimension() != Level.OVERWORLD) {
            // Any dimension whose path is "moon", in any namespace, only has its sites watched;
            // meteors are never scheduled there.
            if (level.getGameTime() % 20 == 0 && level.dimension().identifier().getPath().equals("moon"))
                of(level).watch(level, level.getGameTime());
            return;
        }
        var showers = of(level);
        long time = level.getGameTime();
        if (time % 20 == 0) showers.watch(level, time);
        if (showers.next < 0) showers.schedule(level, time);
        // While the overworld is empty, next stays past due, so a meteor comes on the first tick
        // after someone joins.
        if (time < showers.next || level.players().isEmpty()) return;
        var players = level.players().stream().filter(p -> !p.isSpectator()).toList();
        // With no non-spectator player, or no site found, it retries in 1200 ticks instead of
        // drawing a whole new interval.
        if (players.isEmpty() || !fall(level, players.get(level.getRandom().nextInt(players.size()))))
            showers.next = time + RETRY;
        else showers.schedule(level, time);
        showers.setDirty();
    }

    private void schedule(ServerLevel level, long now) {
        // nextInt excludes its bound, so the next meteor is due 48000 to 119999 ticks ahead; at
        // now 1000 that is 49000 to 120999.
        next = now + SHORTEST + level.getRandom().nextInt(LONGEST - SHORTEST);
        setDirty();
    }

    /** Drops a meteor at an impact site near the player and warns everyone within 200 blocks. Returns whether one came. */
    public static boolean fall(ServerLevel level, ServerPlayer target) {
        var random = level.getRandom();
        BlockPos site = ImpactSite.find(level, target, random);
        var meteor = site == null ? null : ModEntities.METEOR.get().create(level, EntitySpawnReason.EVENT);
        // Null means no site was found or the entity could not be created; nothing is spawned
        // then.
        if (meteor == null) return false;
        // atan2(dx, -dz) gives a bearing where 0 is north (-Z) and 90 is east (+X), pointing from
        // the site toward the player; the jitter adds up to 25 degrees either way.
        float toward = (float) Math.toDegrees(Math.atan2(
            target.getX() - site.getX(), -(target.getZ() - site.getZ())));
        meteor.aim(site, toward + (random.nextFloat() - 0.5F) * 50, HEIGHT);
        level.addFreshEntity(meteor);
        for (var p : level.players())
            if (p.distanceToSqr(site.getX(), site.getY(), site.getZ()) < 200 * 200)
                Notice.send(p, Notice.Kind.WARN, Component.translatable("message.unbound.meteor.falling"));
        ModCommon.LOGGER.debug("A meteor falls at {}", site);
        return true;
    }

    /** Around the middle of a running shower drops one full meteor; otherwise may drop a small stone. */
    public static void shower(ServerLevel level, List<ServerPlayer> players, float awake) {
        // players must not be empty, since nextInt(0) throws.
        var random = level.getRandom();
        long time = level.getGameTime();
        var shower = Events.find(level, "meteor_shower");
        if (shower != null) {
            // A shower from 10000 to 34000 has its climax at 22000, so the full meteor may fall
            // until 23200.
            long climax = shower.start() + (long) ((shower.end() - shower.start()) * CLIMAX);
            var showers = of(level);
            // If fall finds no site, climaxOf stays unchanged and later calls inside the window
            // try again. Either way, no stone falls on that call.
            if (showers.climaxOf != shower.start() && time >= climax && time < climax + CLIMAX_WINDOW) {
                if (fall(level, players.get(random.nextInt(players.size())))) showers.climaxOf = shower.start();
                return;
            }
        }
        // With awake 1.1 the chance of a stone is 1.1 / 22, that is 5 percent per call.
        if (random.nextFloat() < awake / STONE_SECONDS)
            stone(level, players.get(random.nextInt(players.size())));
    }

    /** Drops a small stone near the player, without any warning. Returns whether one came. */
    public static boolean stone(ServerLevel level, ServerPlayer target) {
        var random = level.getRandom();
        BlockPos site = ImpactSite.findStone(level, target, random);
        var meteor = site == null ? null : ModEntities.METEOR.get().create(level, EntitySpawnReason.EVENT);
        if (meteor == null) return false;
        float toward = (float) Math.toDegrees(Math.atan2(target.getX() - site.getX(), -(target.getZ() - site.getZ())));
        meteor.small();
        meteor.aim(site, toward + (random.nextFloat() - 0.5F) * 70, STONE_HEIGHT);
        level.addFreshEntity(meteor);
        return true;
    }

    /** Records a smoking impact site, syncs it to all players and tells those nearby which way it lies. */
    public static void landed(ServerLevel level, BlockPos at) {
        var showers = of(level);
        long time = level.getGameTime();
        // Keeps one entry per position and moves a repeated landing to the end, which latest and
        // the last-24 window rely on.
        showers.smoke.removeIf(s -> s.pos().equals(at));
        showers.smoke.add(new Smoke(at, time + SMOKING, time));
        showers.setDirty();
        showers.send(level, time, true);
        // Landings outside the overworld use their own message.
        String key = level.dimension() == Level.OVERWORLD ? ".meteor.landed" : ".meteor.landed_sparks";
        for (var p : level.players())
            if (p.distanceToSqr(at.getX(), at.getY(), at.getZ()) < 200D * 200D)
                Notice.send(p, Notice.Kind.HINT, Component.translatable("message.unbound" + key, direction(p, at)));
    }

    /** Which of eight compass sides the site lies on, seen from the player. */
    private static Component direction(ServerPlayer player, BlockPos site) {
        double toward = Math.toDegrees(Math.atan2(
            site.getX() - player.getX(), -(site.getZ() - player.getZ())));
        String[] sides = {"north", "north_east", "east", "south_east", "south", "south_west", "west", "north_west"};
        // Each side covers 45 degrees around its centre, and floorMod keeps negative bearings in
        // range; -100 rounds to -2, which becomes 6, west.
        return Component.translatable("message.unbound.side." + sides[Math.floorMod((int) Math.round(toward / 45), 8)]);
    }

    private void watch(ServerLevel level, long now) {
        if (smoke.isEmpty()) return;
        // Sites in unloaded chunks are kept until they expire, since their block cannot be
        // checked.
        if (smoke.removeIf(s -> s.until() < now
            || level.isLoaded(s.pos()) && !level.getBlockState(s.pos()).is(ModBlocks.METEORITE_CORE.get()))) {
            setDirty();
            send(level, now, true);
        } else if (now % 100 == 0) send(level, now, false);
    }

    /** Sends the latest 24 sites to every player, or only to those within sight of one. */
    private void send(ServerLevel level, long now, boolean all) {
        if (level.players().isEmpty()) return;
        boolean far = level.dimension() != Level.OVERWORLD;
        var sites = new ArrayList<MeteorSitesPayload.Site>();
        for (int i = Math.max(0, smoke.size() - MeteorSitesPayload.MOST); i < smoke.size(); i++) {
            var s = smoke.get(i);
            long since = s.since();
            sites.add(new MeteorSitesPayload.Site(s.pos(),
                (int) Math.max(0, now - since), (int) Math.max(1, s.until() - since), far));
        }
        var payload = new MeteorSitesPayload(List.copyOf(sites));
        for (var p : level.players())
            if (all || near(p, sites)) Services.NETWORK.sendToPlayer(p, payload);
    }

    private static boolean near(ServerPlayer player, List<MeteorSitesPayload.Site> sites) {
        for (var site : sites)
            if (player.distanceToSqr(site.pos().getX() + 0.5, player.getY(), site.pos().getZ() + 0.5) < SIGHT * SIGHT)
                return true;
        return false;
    }

    /** Makes the next scheduled meteor due now. */
    public static void hurry(ServerLevel level) {
        var showers = of(level);
        showers.next = level.getGameTime();
        showers.setDirty();
    }

    /** Most recently recorded impact site, or null if there is none. */
    public static @Nullable BlockPos latest(ServerLevel level) {
        var list = of(level).smoke;
        return list.isEmpty() ? null : list.getLast().pos();
    }
}
