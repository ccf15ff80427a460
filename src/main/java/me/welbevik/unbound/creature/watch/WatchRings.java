package me.welbevik.unbound.creature.watch;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import me.welbevik.unbound.block.script.LensMarkBlockEntity;
import me.welbevik.unbound.block.script.NicheBlock;
import me.welbevik.unbound.block.script.NicheBlockEntity;
import me.welbevik.unbound.creature.Creature;
import me.welbevik.unbound.creature.boss.BossParticle;
import me.welbevik.unbound.registry.ModEntities;
import me.welbevik.unbound.registry.ModSounds;
import me.welbevik.unbound.script.lens.Lens;
import me.welbevik.unbound.space.depths.DepthsPlaces;
import me.welbevik.unbound.space.realm.RealmSpaces;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Дозорные кольца у постов: ниш, знаков линзы и якорей мест.
 * <p>Раз в секунду сервер обходит игроков: видящим вторым зрением показывает посты рядом,
 * а раз в {@link #EVERY} тиков поднимает кольца у ближних дозорных постов — на месте,
 * свободном и не слишком близком к игроку.</p>
 */
public final class WatchRings {

    /** через сколько тиков пробовать поднимать кольца. */
    public static final int EVERY = 40;
    /** радиус поиска постов в чанках вокруг точки. */
    private static final int REACH_CHUNKS = 3;
    /**
     * Distance in blocks; tick uses the same 40 as its squared literal 1600.
     */
    public static final double NEAR = 40.0D;
    /** сколько живых колец у одного поста. */
    private static final int PER_POST = 3;
    /** сколько колец рядом с одним игроком. */
    private static final int PER_PLAYER = 4;
    /** пауза поста в тиках после вставания или когда он полон; без места — половина. */
    private static final int FILL = 200;
    /** базовое молчание поста после падения кольца (минута); итого 1–2 минуты. */
    private static final int REST = 1200;
    /**
     * Посты сверх ниш: якоря мест, а не блоки.
     */
    private static final List<Site> SITES = new java.util.concurrent.CopyOnWriteArrayList<>();

    /**
     * A site is a post without a block: reach widens the search radius in near(), so a site counts
     * when within radius + reach of the point.
     */
    public record Site(net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> world,
                       net.minecraft.world.phys.Vec3 center, double reach) {}

    /** Добавить пост не из ниши. */
    public static void site(net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> world,
                            net.minecraft.world.phys.Vec3 center, double reach) {
        // Copy-on-write list: near() iterates a snapshot, so adding a site during a pass does not
        // throw.
        SITES.add(new Site(world, center, reach));
    }

    /**
     * Returns the live list, not a copy; changes made through it reach near() directly.
     */
    public static java.util.List<Site> sites() {
        return SITES;
    }

    static {
        // Fixed sites registered once, when the class loads.
        site(RealmSpaces.INTERRIFT, RealmSpaces.SHARDS, 70.0D);
        site(RealmSpaces.INTERRIFT, RealmSpaces.KNOT, 40.0D);
        site(RealmSpaces.DEPTHS, DepthsPlaces.THRESHOLD, 40.0D);
    }

    private WatchRings() {}

    /** По мирам: ключ поста — тик, раньше которого пост не дозорит. */
    private static final Map<ServerLevel, Map<Long, Long>> READY = new java.util.WeakHashMap<>();

    /**
     * key is the id for pauses and the per-pass set; watched false marks a lens mark, shown to
     * second sight but never raising rings.
     */
    public record Post(Vec3 center, long key, boolean watched) {}

    /**
     * Раз в секунду: второе зрение для видящих игроков и, раз в {@link #EVERY} тиков,
     * вставание колец у ближних постов.
     */
    public static void tick(ServerLevel level) {
        long now = level.getGameTime();
        // Offset 11 must match the spawn check below; with EVERY = 40, a multiple of 20, every
        // second pass is a spawn tick.
        if (now % 20 != 11) return; // раз в секунду
        List<ServerPlayer> players = level.players();
        if (players.isEmpty()) return;
        // кольца встают только раз в EVERY тиков, не в мирной сложности и при SPAWN_MOBS
        boolean spawnTick = now % EVERY == 11
                && level.getDifficulty() != Difficulty.PEACEFUL
                && level.getGameRules().get(net.minecraft.world.level.gamerules.GameRules.SPAWN_MOBS);
        // Post keys already handled this pass, so a post near several players raises at most one
        // ring.
        Set<Long> done = new HashSet<>();
        for (int p = 0; p < players.size(); p++) {
            ServerPlayer player = players.get(p);
            if (player.isSpectator()) continue;
            boolean sight = Lens.sees(player);
            // ни спавна, ни второго зрения — искать нечего
            if (!spawnTick && !sight) continue;
            // Posts within 64 blocks; second sight sees all of them, spawning only those under 40.
            List<Post> posts = near(level, player.position(), 64.0D);
            if (sight) Lens.second(level, player, posts);
            if (spawnTick) for (Post post : posts) {
                // The watched check comes first, so lens marks never enter the done set.
                if (!post.watched() || post.center().distanceToSqr(player.position()) >= 1600.0D
                        || !done.add(post.key())) continue;
                // каждый пост — раз за обход, и только если он ближе 40 блоков к игроку
                raise(level, player, post);
            }
        }
    }

    /** Посты около точки: место перед нишей, знаки линзы и якоря мест. */
    public static List<Post> near(ServerLevel level, Vec3 from, double radius) {
        List<Post> out = new java.util.ArrayList<>();
        // Block to chunk coordinate; at least a 7×7 chunk square (REACH_CHUNKS = 3) is scanned,
        // widened so it covers the radius plus the 3-block niche offset.
        int cx = BlockPos.containing(from).getX() >> 4;
        int cz = BlockPos.containing(from).getZ() >> 4;
        int reach = Math.max(REACH_CHUNKS, (int) Math.ceil((radius + 4.0D) / 16.0D));
        for (int x = cx - reach; x <= cx + reach; x++) {
            for (int z = cz - reach; z <= cz + reach; z++) {
                // Unloaded chunks return null and are skipped, never loaded.
                net.minecraft.world.level.chunk.LevelChunk chunk = level.getChunkSource().getChunkNow(x, z);
                if (chunk == null) continue;
                for (BlockEntity be : chunk.getBlockEntities().values()) {
                    if (be instanceof NicheBlockEntity) {
                        BlockState state = be.getBlockState();
                        // A state without FACING falls back to NORTH.
                        Direction facing = state.hasProperty(NicheBlock.FACING)
                                ? state.getValue(NicheBlock.FACING) : Direction.NORTH;
                        // The post point is 3 blocks in front of the niche; distance is measured
                        // from there, not from the niche.
                        if (Vec3.atBottomCenterOf(be.getBlockPos().relative(facing, 3)).distanceToSqr(from) < radius * radius)
                            out.add(new Post(open(level, be.getBlockPos().relative(facing, 3)), be.getBlockPos().asLong(), true));
                    } else if (be instanceof LensMarkBlockEntity && Vec3.atCenterOf(be.getBlockPos()).distanceToSqr(from) < radius * radius) {
                        out.add(new Post(Vec3.atCenterOf(be.getBlockPos()), be.getBlockPos().asLong(), false));
                    }
                }
            }
        }
        for (Site site : SITES) {
            // XOR with a fixed constant keeps a site's key distinct from a niche key at the same
            // block.
            if (site.world().equals(level.dimension())
                    && site.center().distanceToSqr(from) < (radius + site.reach()) * (radius + site.reach()))
                out.add(new Post(open(level, BlockPos.containing(site.center())),
                        BlockPos.containing(site.center()).asLong() ^ 0x5EA7L, true));
        }
        return out;
    }

    /** Первая свободная высота у точки поста из {@link #OPEN_RISE}; иначе сама точка. */
    private static Vec3 open(ServerLevel level, BlockPos pos) {
        // Tries the point, then 1–2 below, then 1–14 above, in that order.
        for (int rise : OPEN_RISE) {
            Vec3 at = Vec3.atBottomCenterOf(pos.above(rise));
            if (WatchRing.free(level, at)) return at;
        }
        // Nothing free: the raw point is used even if occupied.
        return Vec3.atBottomCenterOf(pos);
    }

    /**
     * Поднять кольцо у первого дозорного поста рядом с игроком прямо сейчас, сбросив паузу поста.
     * Возвращает true, если кольцо действительно появилось.
     */
    public static boolean raiseNow(ServerLevel level, ServerPlayer player) {
        // Takes the first watched post within 64 blocks, skipping tick's 40-block check and
        // per-pass set.
        for (Post post : near(level, player.position(), 64.0D)) {
            if (!post.watched()) continue; // знаки линзы не дозорят
            // сбросить паузу поста
            READY.computeIfAbsent(level, m -> new java.util.HashMap<>())
                    .remove(post.key());
            // Alive rings counted before and after, since raise reports nothing; a larger count
            // means a ring appeared.
            int before = level.getEntities(ModEntities.creature("watch_ring"),
                    new AABB(post.center(), post.center()).inflate(32.0D),
                    Creature::isAlive).size();
            raise(level, player, post);
            return level.getEntities(ModEntities.creature("watch_ring"),
                    new AABB(post.center(), post.center()).inflate(32.0D),
                    Creature::isAlive).size() > before;
        }
        return false;
    }

    /** Поднять одно кольцо у поста, если пауза прошла и лимиты колец не превышены. */
    private static void raise(ServerLevel level, ServerPlayer player, Post post) {
        Map<Long, Long> ready = READY.computeIfAbsent(level, m -> new java.util.HashMap<>());
        long now = level.getGameTime();
        // No entry reads as 0, so a new post is ready at once.
        if (ready.getOrDefault(post.key(), 0L) > now) return;

        EntityType<? extends Creature> type = ModEntities.creature("watch_ring");
        // живые кольца у поста: полный пост отдыхает
        int inRoom = level.getEntities(type, new AABB(post.center(), post.center())
                .inflate(32.0D), Creature::isAlive).size();
        // A full post waits FILL, 200 ticks.
        if (inRoom >= PER_POST) { ready.put(post.key(), now + FILL); return; }
        // не больше PER_PLAYER колец около игрока
        int near = level.getEntities(type, player.getBoundingBox().inflate(48.0D),
                Creature::isAlive).size();
        // Player cap sets no pause, so the post retries on the next spawn tick.
        if (near >= PER_PLAYER) return;

        Vec3 at = spot(level, post.center(), player.position(), player.getEyePosition());
        // No spot found: half pause, 100 ticks.
        if (at == null) { ready.put(post.key(), now + FILL / 2); return; }
        // A failed or foreign create returns without setting a pause.
        if (!(type.create(level, EntitySpawnReason.EVENT) instanceof WatchRing ring)) return;
        ring.snapTo(at.x, at.y, at.z, level.getRandom().nextFloat() * 360.0F, 0.0F);
        ring.guard(post.center(), post.key());
        ring.finalizeSpawn(level, level.getCurrentDifficultyAt(BlockPos.containing(at)), EntitySpawnReason.EVENT, null);
        level.addFreshEntity(ring);
        ready.put(post.key(), now + FILL);
        // явление кольца: частицы и звук
        Vec3 core = ring.core();
        level.sendParticles(new BossParticle(BossParticle.Kind.SCRIPT, 0x8cf0f4, 1.0F),
                core.x, core.y, core.z, 12, 0.9D, 0.9D, 0.9D, 0.02D);
        level.sendParticles(new BossParticle(BossParticle.Kind.RING, 0x8cf0f4, 1.4F),
                core.x, core.y, core.z, 1, 0.0D, 0.0D, 0.0D, 0.0D);
        level.playSound(null, core.x, core.y, core.z, ModSounds.of("act.watch.raise"),
                SoundSource.HOSTILE, 0.9F, 1.8F);
        level.playSound(null, core.x, core.y, core.z, ModSounds.layer(SoundEvents.AMETHYST_BLOCK_RESONATE),
                SoundSource.HOSTILE, 0.8F, 1.6F);
    }

    /**
     * Место для кольца у поста: свободное, с {@link WatchRing#clear} от поста и от глаз игрока.
     * <p>Сперва восемь случайных попыток в 5–12 блоках от поста, дальше 6 блоков от игрока и
     * вне пути. Потом обход по кругам {@link #TIGHT_RADII} и высотам {@link #TIGHT_RISE},
     * дальше 3 блоков от игрока; если вне пути ничего нет — первое годное место на пути.</p>
     */
    private static Vec3 spot(ServerLevel level, Vec3 center, Vec3 away, Vec3 eye) {
        RandomSource random = level.getRandom();
        // проверки ведутся на блок выше точек
        Vec3 heart = center.add(0.0D, 1.0D, 0.0D);
        for (int i = 0; i < 8; i++) {
            double angle = random.nextDouble() * Math.PI * 2.0D;
            // Radius 5–12 blocks, height 1–6 above the post.
            double span = 5.0D + random.nextDouble() * 7.0D;
            Vec3 at = center.add(Math.cos(angle) * span, 1.0D + random.nextDouble() * 5.0D,
                    Math.sin(angle) * span);
            // 36 = 6², so within 6 blocks of the player is rejected.
            if (at.distanceToSqr(away) <= 36.0D) continue;
            if (!WatchRing.free(level, at) || !WatchRing.offPath(level, at)
                    || !WatchRing.clear(level, heart, at.add(0.0D, 1.0D, 0.0D))
                    || !WatchRing.clear(level, eye, at.add(0.0D, 1.0D, 0.0D))) continue;
            return at;
        }
        // запасной обход: круги радиусов, восемь направлений, несколько высот
        double angle = random.nextDouble() * Math.PI * 2.0D;
        Vec3 take = null;
        for (double span : TIGHT_RADII) {
            for (int i = 0; i < 8; i++) {
                double a = angle + i * Math.PI / 4.0D;
                for (double up : TIGHT_RISE) {
                    Vec3 at = center.add(Math.cos(a) * span, up, Math.sin(a) * span);
                    // 9 = 3²: the fallback lets rings come as close as 3 blocks.
                    if (at.distanceToSqr(away) <= 9.0D || !WatchRing.free(level, at)
                            || !WatchRing.clear(level, heart, at.add(0.0D, 1.0D, 0.0D))
                            || !WatchRing.clear(level, eye, at.add(0.0D, 1.0D, 0.0D))) continue;
                    // First on-path spot is kept only as a last resort; off-path spots win.
                    if (!WatchRing.offPath(level, at)) { if (take == null) take = at; continue; }
                    return at;
                }
            }
        }
        // Null when nothing fits; raise then sets the half pause.
        return take;
    }

    /** Кольцо поста пало: пост молчит от REST до 2·REST тиков. */
    static void fallen(ServerLevel level, long key) {
        // Long.MIN_VALUE keys record no pause.
        if (key == Long.MIN_VALUE) return;
        // более поздний срок не укорачивается
        Map<Long, Long> ready = READY.computeIfAbsent(level, m -> new java.util.HashMap<>());
        // REST + nextInt(REST): 1200 to 2399 ticks from now.
        long from = level.getGameTime() + REST + level.getRandom().nextInt(REST);
        // max keeps whichever deadline is later.
        ready.merge(key, from, Math::max);
    }

    /** Сдвиги по вертикали, которые по порядку пробует {@link #open}. */
    private static final int[] OPEN_RISE = {0, -1, -2, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14};

    /** Радиусы запасного поиска места. */
    private static final double[] TIGHT_RADII = {6.0D, 4.5D, 3.0D, 2.0D};

    /** Высоты запасного поиска места. */
    private static final double[] TIGHT_RISE = {2.0D, 3.0D, 1.0D, 4.0D, 0.0D};
}
