/*
 * Rolls each station's daily orders from OrderCatalog with a seed made from the station, kind and
 * day. Because of that seed, the board, the taken-order log and later checks all rebuild the same
 * Offer rather than storing it. Board actions come in through act and go to take, hand, drop or
 * deliver, which change the player's OrderLog, pay rewards and move a per-people trust ledger.
 * Trust notes and reached levels are queued in the log and flushed on a scheduled server task as
 * grouped chat lines. The tick method expires late orders and drives races, convoys and rescue
 * derelicts, whose footprints sit in a shared per-dimension map. Whenever the log is dirty, marks
 * sends the waypoints and the order book to the client.
 */
package me.welbevik.unbound.space.station.order;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.block.dungeon.DungeonFx;
import me.welbevik.unbound.block.station.StationBoardBlock;
import me.welbevik.unbound.creature.boss.BossParticle;
import me.welbevik.unbound.natives.quest.Quests;
import me.welbevik.unbound.network.StationBoardActionPayload;
import me.welbevik.unbound.network.StationBoardPayload;
import me.welbevik.unbound.network.StationOrderMarksPayload;
import me.welbevik.unbound.notice.Notice;
import me.welbevik.unbound.platform.Services;
import me.welbevik.unbound.progress.ProgressManager;
import me.welbevik.unbound.registry.ModItems;
import me.welbevik.unbound.registry.ModSounds;
import me.welbevik.unbound.space.ShipEntity;
import me.welbevik.unbound.space.SpaceMap;
import me.welbevik.unbound.space.comet.Comet;
import me.welbevik.unbound.space.devourer.Devourer;
import me.welbevik.unbound.space.realm.RealmTravel;
import me.welbevik.unbound.space.scan.ScanMark;
import me.welbevik.unbound.space.ship.ShipRecords;
import me.welbevik.unbound.space.station.Station;
import me.welbevik.unbound.space.station.StationLayout;
import me.welbevik.unbound.space.station.StationService;
import me.welbevik.unbound.space.station.Stations;
import me.welbevik.unbound.space.station.own.OwnRoutes;
import me.welbevik.unbound.space.station.own.OwnStation;
import me.welbevik.unbound.space.station.own.OwnStations;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.TickTask;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Prediction;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Station orders: rolls the deterministic daily offers from the catalog and handles taking,
 * handing in, dropping and delivering them, the trust ledger, deadlines and waypoints.
 */
public final class StationOrders {

    /**
     * Prefix for every translation key this class builds, so a key such as "order.note.done"
     * resolves under the station namespace.
     */
    private static final String KEY = "station.unbound.";
    /** How close the player must stand to a station board. */
    private static final double REACH = 12.0D;
    /** Distance at which a rescue derelict is placed and guarded. */
    private static final double PLACE = 256.0D;

    /** Footprints of placed rescue derelicts, per dimension. */
    private static final Map<ResourceKey<Level>, List<BoundingBox>> DERELICTS = new ConcurrentHashMap<>();

    /** Waypoint tints. */
    private static final int SURVEY_COLOR = 0x60E8F0;
    /**
     * Rescue targets are sent with mark mode 2 in this tint, so they stand apart from
     * survey-tinted targets sent with mode 1.
     */
    private static final int RESCUE_COLOR = 0xFFA030;
    /**
     * Tint of the mode 3 mark that leads an advanced order back to the station it was taken at.
     */
    private static final int BACK_COLOR = 0x70F090;

    /** Offset added to the station day. */
    public static long dayShift = 0L;
    public static final int S_TRUST = 3;

    /**
     * One concrete order rolled from the catalog for a station, kind and day.
     */
    public record Offer(Station station, OrderCatalog.Kind kind, long day, @Nullable Identifier item,
                        int count, @Nullable Station to, @Nullable Vec3 target, int distance,
                        int supply, int emeralds, int trust, OrderCatalog.Numbers numbers) {}

    private StationOrders() {}

    /**
     * The cast needs the player object to implement OrderHolder. The OrderLog it returns is the
     * per-player state that nearly every method here reads and changes: active jobs, done keys,
     * the trust ledger and the queued notes.
     */
    public static OrderLog log(ServerPlayer player) {
        return ((OrderHolder) player).unbound$orders();
    }

    /** The station day: the quest day plus {@link #dayShift}. */
    public static long day(ServerLevel level) {
        // Offer seeds, done keys and weekly deadlines all read this value, so raising dayShift by
        // one makes every board roll as if it were the next day.
        return Quests.day(level) + dayShift;
    }

    /** The order the player has taken at this station for this kind, if any. */
    public static @Nullable Offer taken(ServerPlayer player, String station, String kind) {
        // Returns null both when no job is logged for the station and kind, and when the logged
        // ids no longer resolve to a station or kind.
        OrderLog.Taken job = log(player).find(station, kind);
        return job == null ? null : offer(job);
    }

    /** Seeded per (station, kind, day), so the same inputs always roll the same order. */
    private static long seed(Station station, OrderCatalog.Kind kind, long day) {
        // The three inputs are weighted by large odd multipliers and summed, then mixed by
        // shift-xor and multiply steps, so neighbouring days or kinds give unrelated seeds.
        long h = station.id().hashCode() * -7046029254386353131L
                + kind.ordinal() * -4417276706812531889L
                + day * 1609587929392839161L;
        h ^= h >>> 29;
        h *= -4658895280553007687L;
        h ^= h >>> 32;
        // Masking off the sign bit keeps the seed non-negative. Every seed % size index below
        // therefore falls in 0..size-1 rather than going negative.
        return h & Long.MAX_VALUE;
    }

    /** Roll one order for this station on the given day — the same inputs always roll the same job. */
    public static @Nullable Offer offer(Station station, OrderCatalog.Kind kind, long day) {
        // A station whose space has no catalog entry, or a kind with no Numbers, has no offer, and
        // the board then skips that card.
        OrderCatalog.Space local = OrderCatalog.space(station);
        OrderCatalog.Numbers n = OrderCatalog.KINDS.get(kind);
        if (local == null || n == null) return null;
        long seed = seed(station, kind, day);
        return switch (kind) {
            case ORE -> {
                // The pick is ores[seed % size]. With three ores and a seed of 10, index 1 is
                // chosen, and the same index comes back on every later call for that station, kind
                // and day.
                OrderCatalog.Ore pick = local.ores().get((int) (seed % local.ores().size()));
                yield new Offer(station, kind, day, pick.item(), pick.count(), null, null, 0,
                        n.supply(), n.emeralds(), n.trust(), n);
            }
            // A race carries n.plates() as its count, which raceGoal shows next to the time limit
            // taken from n.most().
            case RACE -> new Offer(station, kind, day, null, n.plates(), null, null, 0,
                    n.supply(), n.emeralds(), n.trust(), n);
            case HUNT -> {
                // A space with no hunt entries offers no hunt order at all, rather than failing on
                // a modulo by zero.
                if (local.hunts().isEmpty()) yield null;
                OrderCatalog.Ore pick = local.hunts().get((int) (seed % local.hunts().size()));
                yield new Offer(station, kind, day, pick.item(), pick.count(), null, null, 0,
                        n.supply(), n.emeralds(), n.trust(), n);
            }
            case WEEK -> {
                OrderCatalog.Ore pick = local.ores().get((int) (seed % local.ores().size()));
                // A weekly order asks for three times the ore count. Its trust gets a seed-chosen
                // bonus of 0, 6 or 12: (seed >>> 8) % 3 gives 0, 1 or 2, which is multiplied by 6.
                yield new Offer(station, kind, day, pick.item(), pick.count() * 3, null, null, 0,
                        n.supply(), n.emeralds(), n.trust() + (int) ((seed >>> 8) % 3) * 6, n);
            }
            // Ice orders only exist in the solar system.
            case ICE -> SpaceMap.SOLAR_SYSTEM.equals(station.space()) ? new Offer(station, kind, day,
                    OrderCatalog.ICE, Math.max(1, n.count()), null, null, 0,
                    n.supply(), n.emeralds(), n.trust(), n) : null;
            // ConvoyDrone.leg decides the route from the same seed. The leg start becomes the
            // offer's target, and its length, rounded, becomes the distance shown on the card.
            case CONVOY -> {
                ConvoyDrone.Leg leg = ConvoyDrone.leg(station, seed, n);
                yield leg == null ? null : new Offer(station, kind, day, null,
                        Math.max(1, n.plates()), null, leg.start(), (int) Math.round(leg.length()),
                        n.supply(), n.emeralds(), n.trust(), n);
            }
            case PARCEL -> {
                // Candidate destinations are the other non-owned stations in the same space that
                // the catalog assigns to a people.
                List<Station> others = new ArrayList<>();
                for (Station st : Stations.in(station.space())) {
                    if (!st.own() && !st.id().equals(station.id()) && local.stations().containsKey(st.id()))
                        others.add(st);
                }
                // A station with no such partner gets no parcel card.
                if (others.isEmpty()) yield null;
                // Sorting by id makes the seeded pick independent of the order Stations.in
                // returns, so the destination stays stable.
                others.sort(Comparator.comparing(Station::id));
                Station to = others.get((int) (seed % others.size()));
                int distance = (int) Math.round(to.center().distanceTo(station.center()));
                // Supply grows by one per n.per() blocks of distance, up to n.most(). For example,
                // supply 4, per 100 and distance 350 give 4 + 3 = 7, unless most is lower. A per
                // of zero or below leaves the supply unchanged.
                int supply = Math.min(n.most(), n.supply() + (n.per() > 0 ? distance / n.per() : 0));
                yield new Offer(station, kind, day, null, 1, to, null, distance, supply,
                        n.emeralds(), n.trust(), n);
            }
            case SURVEY, RESCUE -> {
                SpaceMap.Body home = SpaceMap.byId(station.home());
                // The waypoint points outward from the station's home body. Without a known body,
                // the +x direction is used.
                Vec3 out = home == null ? new Vec3(1, 0, 0) : station.center().subtract(home.center());
                // The seeded fraction ((seed >>> 12) & 0xFFFF) / 65535 lies in 0..1. Shifting it
                // by -0.5 and scaling by 200 degrees turns the outward angle by up to ±100
                // degrees.
                double angle = Math.atan2(out.z, out.x)
                        + (((seed >>> 12) & 0xFFFFL) / 65535.0D - 0.5D) * Math.toRadians(200.0D);
                // The distance falls in near..far. For example, near 400 and far 600 give 400 +
                // (seed % 201). When far is not above near, the modulus is 2, giving near or near
                // + 1.
                int distance = n.near() + (int) ((seed >>> 30) % (Math.max(1, n.far() - n.near()) + 1));
                // The vertical offset ((seed >>> 44) & 0x3F) - 32 lies in -32..31 blocks. All
                // three coordinates are rounded to whole blocks.
                Vec3 wp = new Vec3(Math.round(station.center().x + Math.cos(angle) * distance),
                        Math.round(station.center().y + (((seed >>> 44) & 0x3FL) - 32.0D)),
                        Math.round(station.center().z + Math.sin(angle) * distance));
                // Move the waypoint to clear space.
                Vec3 target = RealmTravel.clear(station.space(), wp, wp.add(0, 1, 0));
                // The offer keeps the rolled distance even when RealmTravel.clear has moved the
                // target, so the goal text shows the rolled number.
                yield new Offer(station, kind, day, null, 1, null, target, distance,
                        n.supply(), n.emeralds(), n.trust(), n);
            }
        };
    }

    /** The last day of the seven-day week containing {@code day}. */
    static long week(long day) {
        // floorMod keeps negative days in the right week. Day 10 gives 10 - 3 + 6 = 13, day 13
        // stays 13, and day -1 gives -1 - 6 + 6 = -1.
        return day - Math.floorMod(day, 7L) + 6L;
    }

    /** The day an order rolls against: the week's last day for weekly orders, otherwise the day itself. */
    private static long when(OrderCatalog.Kind kind, long day) {
        // Every day of a week rolls the same weekly offer and shares one done key, so a weekly
        // order can be finished only once per week.
        return kind == OrderCatalog.Kind.WEEK ? week(day) : day;
    }

    /** The second item a weekly order asks for: a comet core, or one and a half times a hunt item. */
    static OrderCatalog.@Nullable Ore second(Offer offer) {
        // Only weekly orders have a second item, and only in a space with a catalog.
        OrderCatalog.Space local = OrderCatalog.space(offer.station());
        if (offer.kind() != OrderCatalog.Kind.WEEK || local == null) return null;
        // The seed is rebuilt from the offer's stored day, which for weekly orders is the week's
        // last day, so the second item matches the one first shown.
        long seed = seed(offer.station(), OrderCatalog.Kind.WEEK, offer.day());
        // In the solar system half the weeks ask for a comet core; so does any space without hunts.
        long pick = seed >>> 16;
        // Java binds && before ||. A core is asked in the solar system when bit 16 of the seed is
        // even, and in any space whose hunt list is empty.
        if (SpaceMap.SOLAR_SYSTEM.equals(offer.station().space()) && pick % 2L == 0L || local.hunts().isEmpty())
            return new OrderCatalog.Ore(OrderCatalog.CORE, 1);
        // The hunt pick uses seed >>> 16 rather than the seed itself, so it need not match the
        // first item's index.
        OrderCatalog.Ore one = local.hunts().get((int) (pick % local.hunts().size()));
        // Integer maths gives one and a half times, rounded down, with at least one. A hunt count
        // of 5 asks for 7, and a count of 1 asks for 1.
        return new OrderCatalog.Ore(one.item(), Math.max(1, one.count() * 3 / 2));
    }

    /** How many orders the player may hold at once. */
    static int limit(ServerPlayer player) {
        // The "comb_keeper" gift raises the cap by two. take checks the active count against this
        // value, and the board shows it as the maximum.
        return OrderCatalog.LIMIT + (Gifts.has(player, "comb_keeper") ? 2 : 0);
    }

    /** The trust level needed for an order kind; zero with the "lashkin" gift. */
    static int gate(ServerPlayer player, OrderCatalog.Numbers n) {
        // The gate is compared against the player's trust level in window, take and probe, so this
        // gift opens every kind.
        return Gifts.has(player, "lashkin") ? 0 : n.gate();
    }

    /**
     * Rebuilds a taken job's offer from its stored ids and day. A station or kind that no longer
     * resolves yields null, and callers then drop or skip the job.
     */
    private static @Nullable Offer offer(OrderLog.Taken job) {
        Station station = Stations.byId(job.station());
        OrderCatalog.Kind kind = OrderCatalog.Kind.of(job.kind());
        return station == null || kind == null ? null : offer(station, kind, job.day());
    }

    /**
     * The people a station belongs to is looked up in its space's catalog. Stations the catalog
     * does not list have no people, and so no board or trust.
     */
    private static @Nullable String people(Station station) {
        OrderCatalog.Space local = OrderCatalog.space(station);
        return local == null ? null : local.stations().get(station.id());
    }

    /** The best trust level this player has with any people of the given space; 0 for unlisted spaces. */
    public static int best(ServerPlayer player, @Nullable ResourceKey<Level> space) {
        // Only the path of the dimension key is used to find the catalog space.
        OrderCatalog.Space local = space == null ? null : OrderCatalog.space(space.identifier().getPath());
        int best = 0;
        // Several stations may share one people; the HashSet scores each people once.
        if (local != null) for (String people : new HashSet<>(local.stations().values()))
            best = Math.max(best, OrderCatalog.level(points(player, people)));
        return best;
    }

    /**
     * Trust points with a people: the ledger plus points for completed orbit/road quests and
     * other settlement quests.
     */
    public static int points(ServerPlayer player, String people) {
        // The three prefixes overlap: orbit_ and road_ quests are tested first and count as gift
        // quests, and any other quest under the people counts as a settlement quest.
        String orbit = "quest/" + people + "/orbit_";
        String road = "quest/" + people + "/road_";
        String settlement = "quest/" + people + "/";
        int gifts = 0;
        int quests = 0;
        for (String done : ProgressManager.of(player).all()) {
            if (done.startsWith(orbit) || done.startsWith(road)) gifts++;
            else if (done.startsWith(settlement)) quests++;
        }
        // Floored at zero.
        return Math.max(0, log(player).trust(people) + gifts * OrderCatalog.QUEST_TRUST + quests * OrderCatalog.SETTLE_TRUST);
    }

    /**
     * Change the ledger, queue a note saying why, and grant any newly reached trust levels.
     */
    public static void trust(ServerPlayer player, String people, int delta, String why) {
        // A zero change queues no note and grants nothing.
        if (delta == 0) return;
        // Never take more than the shown points.
        log(player).addTrust(people, Math.max(delta, -points(player, people)));
        tell(player, people, delta, why);
        attendPeople(player, people);
    }

    /**
     * Queue a standing note; it is sent by {@link #flush}.
     */
    private static void tell(ServerPlayer player, String people, int delta, String why) {
        // The note keeps the requested delta, even when the ledger change was clamped.
        log(player).said.add(new OrderLog.Said(people, delta, why));
        later(player);
    }

    /** Schedule a flush when the first note is queued. */
    private static void later(ServerPlayer player) {
        OrderLog log = log(player);
        // The flush is scheduled only when the combined queue size is exactly one, which is the
        // first entry since the last flush. Later changes in the same tick join the queue instead
        // of adding more tasks.
        if (log.said.size() + log.rose.size() == 1) {
            MinecraftServer server = player.level().getServer();
            // A TickTask stamped with the current tick runs on the server thread after the current
            // work, so every note from one action is sent as one batch.
            server.schedule(new TickTask(server.getTickCount(), () -> flush(player)));
        }
    }

    /**
     * Send the queued standing notes, grouped, plus one line per trust level reached.
     */
    private static void flush(ServerPlayer player) {
        OrderLog log = log(player);
        // Both queues are copied and cleared before the disconnect check, so notes for a player
        // who left are discarded instead of piling up.
        List<OrderLog.Said> lines = List.copyOf(log.said);
        Map<String, Integer> rose = new LinkedHashMap<>(log.rose);
        log.said.clear();
        log.rose.clear();
        if (player.hasDisconnected()) return;
        // Sum the deltas and count the notes per people and reason.
        Map<String, int[]> groups = new LinkedHashMap<>();
        // The key joins people and reason with a pipe, so neither may contain '|'. Slot 0 sums the
        // deltas, and the second loop fills slot 1 with the number of notes.
        for (OrderLog.Said s : lines)
            groups.computeIfAbsent(s.people() + "|" + s.why(), $ -> new int[2])[0] += s.delta();
        for (OrderLog.Said s : lines)
            groups.get(s.people() + "|" + s.why())[1]++;
        // Merge peoples that share reason, total and count into one line.
        Map<String, List<String>> byWhy = new LinkedHashMap<>();
        // Groups whose deltas cancel to zero print nothing.
        for (var g : groups.entrySet()) if (g.getValue()[0] != 0) {
            String[] parts = g.getKey().split("\\|", 2); // people | why
            // The re-key is reason|total|count, and the value is the list of peoples. A boss kill
            // giving +10 to two peoples under "boss" prints one line naming both.
            byWhy.computeIfAbsent(parts[1] + "|" + groups.get(g.getKey())[0]
                    + "|" + groups.get(g.getKey())[1], $ -> new ArrayList<>()).add(parts[0]);
        }
        MutableComponent headline = null;
        boolean lost = false;
        for (var g : byWhy.entrySet()) {
            // An unlimited split works here because the reason holds no pipe and totals are plain
            // integers. A total of -5 parses back through parseInt with its sign.
            String[] parts = g.getKey().split("\\|");
            int total = Integer.parseInt(parts[1]);
            int count = Integer.parseInt(parts[2]);
            MutableComponent note = Component.translatable(KEY + "trust.why." + parts[0]);
            // The count is appended only when one reason fired more than once, such as "× 3" for
            // three strikes.
            if (count > 1) note.append(" × " + count);
            MutableComponent line = Component.translatable(KEY + (total > 0 ? "trust.gain" : "trust.loss"),
                    peoples(g.getValue()), Math.abs(total), note)
                    .withStyle(total > 0 ? ChatFormatting.GOLD : ChatFormatting.RED);
            player.sendSystemMessage(line);
            // The first printed line is reused as the on-screen notice. The notice kind becomes
            // WARN if any group lost trust.
            if (headline == null) headline = line;
            lost |= total < 0;
        }
        if (headline != null) Notice.send(player, lost ? Notice.Kind.WARN : Notice.Kind.DONE, headline);
        // The loss sound plays once per flush, however many losses were grouped.
        if (lost) player.level().playSound(null, player.blockPosition(),
                ModSounds.of("act.station.standing.down"), SoundSource.PLAYERS, 0.8F, 0.5F);
        // One line per trust level reached, naming every people that reached it.
        TreeMap<Integer, List<String>> levels = new TreeMap<>();
        // The TreeMap sorts reached levels in ascending order, and peoples that reached the same
        // level share one line.
        for (var e : rose.entrySet())
            levels.computeIfAbsent(e.getValue(), $ -> new ArrayList<>()).add(e.getKey());
        int best = 0;
        for (var g : levels.entrySet()) {
            player.sendSystemMessage(Component.translatable(KEY + "order.note.level",
                    peoples(g.getValue()),
                    Component.translatable(KEY + "trust." + g.getKey())));
            best = Math.max(best, g.getKey());
        }
        // The pitch rises with the highest level reached: level 3 gives 0.8 + 0.6 = 1.4.
        if (best > 0) player.level().playSound(null, player.blockPosition(),
                ModSounds.of("act.station.standing.up"), SoundSource.PLAYERS, 0.7F, 0.8F + best * 0.2F);
    }

    /** The peoples' names, comma-separated. */
    private static Component peoples(List<String> peoples) {
        // Each people name is a translatable key, so the client renders it in its own language.
        MutableComponent line = Component.empty();
        for (int i = 0; i < peoples.size(); i++) {
            if (i > 0) line.append(", ");
            line.append(Component.translatable("native.unbound."
                    + peoples.get(i) + ".people"));
        }
        return line;
    }

    /** Grant every trust level reached with this people, queueing a note for each new one. */
    public static void attendPeople(ServerPlayer player, String people) {
        // Grants are idempotent through ProgressManager.grant's boolean. Only tiers not granted
        // before are recorded in rose and queued, so calling this often is harmless.
        int level = OrderCatalog.level(points(player, people));
        for (int tier = 1; tier <= level; tier++) {
            if (ProgressManager.grant(player, "trust/" + people + "/" + tier)) {
                // merge with max keeps only the highest tier reached for each people in this
                // batch.
                log(player).rose.merge(people, tier, Math::max);
                later(player);
            }
        }
        // These two grants are not people-specific; they fire at level 3 and level 4 with any
        // people.
        if (level >= 3) ProgressManager.grant(player, "trust/kin");
        if (level >= 4) ProgressManager.grant(player, "trust/sworn");
    }

    /** A settlement quest (not orbit or road) was completed: note its trust and grant levels. */
    public static void questDone(ServerPlayer player, String people, String quest) {
        // Orbit and road quests are left out because points already counts them under QUEST_TRUST.
        // The settlement points are also counted in points, so only the note and the level check
        // happen here.
        if (!quest.startsWith("orbit_") && !quest.startsWith("road_") && OrderCatalog.SETTLE_TRUST > 0) {
            tell(player, people, OrderCatalog.SETTLE_TRUST, "quest");
            attendPeople(player, people);
        }
    }

    /** The player struck one of this people; costs trust at most once per 200 ticks. */
    public static void struck(ServerPlayer player, String people) {
        // The cooldown is kept in game ticks per people in the log; 200 ticks is ten seconds at
        // the normal rate.
        OrderLog log = log(player);
        long now = player.level().getGameTime();
        Long last = log.struck.get(people);
        if (last != null && now - last < 200L) return;
        log.struck.put(people, now);
        // The penalty goes through trust, so the clamp, the queued note and the level grants all
        // apply.
        trust(player, people, -OrderCatalog.STRUCK_TRUST, "struck");
    }

    /** Trust for handing a tablet to a people, once per tablet. */
    public static boolean tablet(ServerPlayer player, String people, String lore) {
        // The grant key includes the people and the lore, so each tablet pays once per people.
        if (!ProgressManager.grant(player, "trust/tablet/" + people + "/" + lore)) return false;
        trust(player, people, OrderCatalog.TABLET_TRUST, "tablet");
        return true;
    }

    /** Trust with every people of the space for a boss kill, once per boss. */
    public static boolean boss(ServerPlayer player, ResourceKey<Level> dimension, String boss) {
        // A boss grants once per boss id, whichever space it is killed in, and only when that
        // dimension has a catalog.
        OrderCatalog.Space local = OrderCatalog.space(dimension.identifier().getPath());
        if (local == null || !ProgressManager.grant(player, "trust/boss/" + boss)) return false;
        // LinkedHashSet removes peoples that own several stations while keeping catalog order for
        // the notes.
        for (String people : new LinkedHashSet<>(local.stations().values()))
            trust(player, people, OrderCatalog.BOSS_TRUST, "boss");
        return true;
    }

    /** The player's trust level with this station's people; zero if the station has none. */
    public static int level(ServerPlayer player, Station station) {
        // The people's points are turned into a level through OrderCatalog.level.
        String people = people(station);
        return people == null ? 0 : OrderCatalog.level(points(player, people));
    }

    /** The docking discount for the player's trust level at this station. */
    public static int dockDiscount(ServerPlayer player, Station station) {
        int level = level(player, station);
        // Levels past the end of the table use its last entry.
        return OrderCatalog.DISCOUNT[Math.min(level, OrderCatalog.DISCOUNT.length - 1)];
    }

    /** What this station pays orders in — the currency of where you are. */
    public static Item supply(Station station) {
        // When the station's space has no catalog entry, orders pay in stardust.
        OrderCatalog.Space local = OrderCatalog.space(station.space().identifier().getPath());
        return local == null ? ModItems.STARDUST.get() : BuiltInRegistries.ITEM.getValue(local.supply());
    }

    /** Grant every trust level reached with this station's people, plus the stall discount each
     *  new level adds at this station's job. */
    public static void attend(ServerPlayer player, Station station) {
        // This mirrors attendPeople, but each new tier also grants a discount key tied to this
        // station's job.
        String people = people(station);
        if (people == null) return;
        int level = OrderCatalog.level(points(player, people));
        for (int tier = 1; tier <= level; tier++) {
            if (ProgressManager.grant(player, "trust/" + people + "/" + tier)) {
                // Grant only the discount this tier adds over the previous one.
                int floor = OrderCatalog.STALL[Math.min(tier, OrderCatalog.STALL.length - 1)]
                        - OrderCatalog.STALL[Math.min(tier - 1, OrderCatalog.STALL.length - 1)];
                // The discount grant carries only the step between tier and tier-1 in STALL, with
                // both indexes clamped to the table's end. Tiers beyond the table add 0 and grant
                // no key. The level-queue steps match attendPeople.
                if (floor > 0) ProgressManager.grant(player,
                        "native/" + people + "/discount/trust_" + tier + "/" + station.job() + "/" + floor);
                log(player).rose.merge(people, tier, Math::max);
                later(player);
            }
        }
        if (level >= 3) ProgressManager.grant(player, "trust/kin");
        if (level >= 4) ProgressManager.grant(player, "trust/sworn");
    }

    /**
     * Board actions from the client carry only a position, so each check runs here: loaded chunk,
     * a board block, the player within REACH, and a station within 8 blocks.
     */
    private static @Nullable Station stationOf(ServerPlayer player, BlockPos pos) {
        if (!(player.level() instanceof ServerLevel level)) return null;
        if (!level.isLoaded(pos) || !(level.getBlockState(pos).getBlock() instanceof StationBoardBlock)) return null;
        // Comparing squared distances avoids a square root: the limit is 144.
        if (player.distanceToSqr(Vec3.atCenterOf(pos)) > REACH * REACH) return null;
        Station station = Stations.near(level.dimension(), Vec3.atCenterOf(pos), 8.0D);
        // Only stations with a catalog have orders.
        return station == null || OrderCatalog.space(station) == null ? null : station;
    }

    /**
     * A board opens: send this station's board to the player.
     */
    public static void open(ServerPlayer player, BlockPos pos) {
        // A position that fails any check in stationOf opens nothing.
        Station station = stationOf(player, pos);
        if (station == null) return;
        // Levels are granted before the board is built, so its trust line and gate states already
        // count them.
        attend(player, station);
        // Untracked parcels are confiscated when the board opens.
        Component note = strays(player, station);
        // Without a parcel note, the Devourer's complaint is shown.
        if (note.getString().isEmpty()) note = Devourer.complaint(player, station.space());
        send(player, station, pos, note);
    }

    /** Remove parcels beyond the booked parcel orders, from the bag first and then the docked ship's hold. */
    private static Component strays(ServerPlayer player, Station station) {
        // A player outside a server level gets an empty note.
        if (!(player.level() instanceof ServerLevel level)) return Component.empty();
        int booked = 0;
        // Only parcel jobs still in state 0 may have a parcel in hand.
        for (OrderLog.Taken job : log(player).active())
            if (job.kind().equals(OrderCatalog.Kind.PARCEL.id()) && job.state() == 0) booked++;
        Item parcel = BuiltInRegistries.ITEM.getValue(OrderCatalog.PARCEL);
        StationLayout layout = station.layout();
        ShipEntity docked = layout != null && layout.spots().containsKey("console")
                ? StationService.docked(level, station, player,
                        BlockPos.containing(station.toWorld(layout.spot("console")))) : null;
        Container hold = docked == null ? null : ShipRecords.hold(docked);
        // Parcels in the bag and in the hold of the ship docked at this station's console both
        // count.
        int held = count(player, OrderCatalog.PARCEL) + (hold == null ? 0 : hold.countItem(parcel));
        int stray = held - booked;
        if (stray <= 0) return Component.empty();
        // Removal takes from the bag first, and the rest of the stray count comes from the hold.
        // For example, with 1 booked, 2 in the bag and 1 in the hold, stray is 2, both bag parcels
        // go, and the hold keeps its one.
        int taken = stray - take(player.getInventory(), parcel, stray);
        if (taken > 0 && hold != null) take(hold, parcel, taken);
        // The note reports the full stray count, even if fewer parcels could be removed.
        return Component.translatable(KEY + "order.note.stray", stray);
    }

    private static void send(ServerPlayer player, Station station, BlockPos pos, Component note) {
        // A null window means the station has no people or the player is not in a server level, so
        // nothing is sent.
        StationBoardPayload window = window(player, station, pos, note);
        if (window != null) Services.NETWORK.sendToPlayer(player, window);
    }

    /**
     * This station's board as one payload: parcels to deliver here, the gift card, and one card
     * per order kind.
     */
    public static @Nullable StationBoardPayload window(ServerPlayer player, Station station,
            BlockPos pos, Component note) {
        // A station without a people has no board.
        String people = people(station);
        if (people == null || !(player.level() instanceof ServerLevel level)) return null;
        OrderLog log = log(player);
        long day = day(level);
        long now = level.getGameTime();
        RaceRecords.of(level.getServer());
        int standing = points(player, people);
        int level_ = OrderCatalog.level(standing);
        // next is the number of points still needed to reach the next threshold in TRUST. At the
        // top level there is no next threshold and it is 0.
        int next = level_ < OrderCatalog.TRUST.length ? OrderCatalog.TRUST[level_] - standing : 0;
        Item supply = supply(station);
        List<StationBoardPayload.Card> cards = new ArrayList<>();

        // Parcels are shown on the destination's board while still undelivered.
        for (OrderLog.Taken job : log.active()) {
            Offer offer = offer(job);
            // Cards here come from parcels taken elsewhere whose destination is this station and
            // which are still undelivered. Delivering one sends action 3 with the sender's id.
            if (offer != null && offer.kind() == OrderCatalog.Kind.PARCEL && offer.to() != null
                    && offer.to().id().equals(station.id()) && job.state() == 0) {
                Item paysIn = supply(offer.station());
                // Delivery cards use state 5 and carry the sending station's id. Their pay shows
                // in the sender's currency and their countdown uses the parcel's own deadline.
                cards.add(new StationBoardPayload.Card(OrderCatalog.Kind.PARCEL.id(), job.station(), 5,
                        goal(offer), reward(offer, paysIn),
                        (int) Math.max(0L, job.taken() + offer.numbers().ticks() - now), 0,
                        BuiltInRegistries.ITEM.getKey(paysIn),
                        offer.supply(), offer.emeralds(), offer.trust()));
            }
        }
        // The gift card is put first.
        StationBoardPayload.Card gift = Gifts.card(player, people, level_);
        if (gift != null) cards.add(0, gift);
        // The weekly card goes right after the parcel and gift cards.
        int errands = cards.size();

        // One card is made per kind in enum order, except the weekly card.
        for (OrderCatalog.Kind kind : OrderCatalog.Kind.values()) {
            // Each kind is looked up in the log first.
            OrderLog.Taken job = log.find(station.id(), kind.id());
            // A taken order shows the offer it was taken from.
            Offer offer = job != null ? offer(job) : offer(station, kind, when(kind, day));
            // Untaken ice orders only show while a comet is around.
            if (offer == null || (kind == OrderCatalog.Kind.ICE && job == null
                    && Comet.current(level) == null)) continue;
            // The gate decides the state of an open card only; taken orders show their gate but
            // are not blocked by it.
            int gate = gate(player, offer.numbers());
            int state;
            int remaining = -1;
            if (job != null) {
                // Taken cards are 2, or 3 once ready applies. Only kinds with a deadline get a
                // countdown.
                state = ready(player, job, offer) ? 3 : 2;
                if (offer.numbers().ticks() > 0)
                    remaining = (int) Math.max(0L, job.taken() + offer.numbers().ticks() - now);
            } else if (log.done(station.id() + "/" + kind.id() + "/" + when(kind, day))) {
                // State 4 marks an order already finished for this roll day, which blocks taking
                // it again until the next roll.
                state = 4;
            } else {
                // Untaken, unfinished cards are 1 when the trust level meets the gate, otherwise
                // 0.
                state = level_ >= gate ? 1 : 0;
            }
            // An open weekly order counts down to the end of the week.
            if (kind == OrderCatalog.Kind.WEEK && job == null && state == 1)
                remaining = (int) Math.max(0L, (week(day) + 1 - day) * 24000L - level.getGameTime() % 24000L);
            // The weekly card is put at index errands, which is after any parcel and gift cards
            // and before every other kind. All other cards are appended.
            cards.add(kind == OrderCatalog.Kind.WEEK ? errands : cards.size(), new StationBoardPayload.Card(kind.id(),
                    "",
                    state, goal(offer), reward(offer, supply), remaining, gate,
                    BuiltInRegistries.ITEM.getKey(supply),
                    offer.supply(), offer.emeralds(), offer.trust()));
        }

        // Negative next values are shown as 0.
        return new StationBoardPayload(pos, station.name(), station.accent(),
                people, standing, level_, Math.max(0, next), log.active().size(), limit(player),
                cards, note);
    }

    /**
     * Each kind builds its own goal line from the offer's numbers. The weekly line passes 0 and
     * the name of air when there is no second item.
     */
    private static Component goal(Offer offer) {
        return switch (offer.kind()) {
            case ORE -> Component.translatable(KEY + "order.ore.goal", offer.count(), name(offer.item()));
            case HUNT -> Component.translatable(KEY + "order.hunt.goal", offer.count(), name(offer.item()));
            case RACE -> raceGoal(offer);
            case WEEK -> {
                OrderCatalog.Ore second = second(offer);
                yield Component.translatable(KEY + "order.week.goal", offer.count(), name(offer.item()),
                        second == null ? 0 : second.count(), name(second == null ? null : second.item()));
            }
            case ICE -> Component.translatable(KEY + "order.ice.goal", offer.count(), name(offer.item()));
            case CONVOY -> Component.translatable(KEY + "order.convoy.goal", offer.distance(), offer.count());
            case PARCEL -> Component.translatable(KEY + "order.parcel.goal",
                    offer.to() == null ? Component.empty() : offer.to().name(),
                    clock(offer.numbers().ticks()));
            case SURVEY -> Component.translatable(KEY + "order.survey.goal", offer.distance());
            case RESCUE -> Component.translatable(KEY + "order.rescue.goal", offer.distance(),
                    offer.numbers().plates(), name(OrderCatalog.PLATE),
                    offer.numbers().fuel(), name(OrderCatalog.FUEL));
        };
    }

    /** The race goal, followed by the cached station record or a no-record note. */
    private static Component raceGoal(Offer offer) {
        // Uses RaceRecords' cached best for the station.
        RaceRecords.Best best = RaceRecords.cached(offer.station().id());
        Component goal = Component.translatable(KEY + "order.race.goal",
                offer.count(), RingRace.clock(offer.numbers().most()));
        return best == null
                ? goal.copy().append(" ").append(Component.translatable(KEY + "order.race.no_record"))
                : goal.copy().append(" ").append(Component.translatable(KEY + "order.race.record",
                        best.holder(), RingRace.clock(best.ticks())));
    }

    /** Hunt and ice orders are counted; every {@code plates}-th one hands over a gift: a comet core
     *  for ice, a tier-1 ship module for hunts. */
    private static @Nullable Component bonus(ServerPlayer player, OrderCatalog.Kind kind, Offer offer) {
        // Only hunt and ice orders with a positive plates interval are counted; other kinds return
        // null, and hand then shows the plain done note.
        int every = offer.numbers().plates();
        if ((kind != OrderCatalog.Kind.HUNT && kind != OrderCatalog.Kind.ICE) || every <= 0) return null;
        // The count is kept as numbered progress grants.
        String prefix = "order/count/" + kind.id() + "/";
        int before = 0;
        // The running count is the number of existing grants under the prefix. Each hand-in adds
        // the next numbered key, so the count survives in progress data.
        for (String id : ProgressManager.of(player).all()) if (id.startsWith(prefix)) before++;
        int count = before + 1;
        ProgressManager.grant(player, prefix + count);
        // The note says how many remain: with every = 5 and count = 3, it shows 2.
        if (count % every != 0)
            return Component.translatable(KEY + "order.note.done_count", offer.trust(), every - count % every);
        ItemStack gift;
        if (kind == OrderCatalog.Kind.ICE) {
            gift = new ItemStack(BuiltInRegistries.ITEM.getValue(OrderCatalog.CORE));
        } else {
            // The module type rotates with the number of gifts so far. With every = 5, count 5
            // gives thrusters, count 10 gives armor, and count 30 wraps to engine.
            String[] parts = {"engine", "thrusters", "armor", "hold", "scanner", "tank"};
            gift = new ItemStack(BuiltInRegistries.ITEM.getValue(ModCommon.id(
                    "ship_module_" + parts[(count / every) % parts.length] + "_1")));
        }
        // An id that resolves to no item gives an empty stack, so no gift is handed over and the
        // plain done note is shown.
        if (gift.isEmpty()) return null;
        give(player, gift.copy());
        return Component.translatable(KEY + "order.note.done_gift", offer.trust(), gift.getHoverName());
    }

    private static Component reward(Offer offer, Item rewardItem) {
        // The reward line names the paying item through a throwaway stack, because Item.getName
        // takes a stack.
        return Component.translatable(KEY + "order.reward",
                offer.supply(), rewardItem.getName(new ItemStack(rewardItem)),
                offer.emeralds(), offer.trust());
    }

    private static Component name(@Nullable Identifier id) {
        // A null id becomes air, so callers can pass optional items without a check.
        Item item = id == null ? Items.AIR : BuiltInRegistries.ITEM.getValue(id);
        return item.getName(new ItemStack(item));
    }

    private static String clock(int ticks) {
        // Ticks become m:ss at 20 ticks a second: 2400 ticks give "2:00", and 1300 ticks give 65
        // seconds, "1:05".
        int seconds = ticks / 20;
        return seconds / 60 + ":" + (seconds % 60 < 10 ? "0" : "") + seconds % 60;
    }

    private static boolean ready(ServerPlayer player, OrderLog.Taken job, Offer offer) {
        // Item kinds are judged by the bag alone; ship holds do not count.
        return switch (offer.kind()) {
            case ORE, HUNT, ICE -> count(player, offer.item()) >= offer.count();
            // A weekly order needs both items in the inventory.
            case WEEK -> {
                OrderCatalog.Ore second = second(offer);
                yield count(player, offer.item()) >= offer.count()
                        && (second == null || count(player, second.item()) >= second.count());
            }
            // Parcels are delivered, never handed in.
            case PARCEL -> false;
            // The other kinds are ready once their state has advanced.
            default -> job.state() > 0;
        };
    }

    /**
     * Board actions: gift, take, hand in, drop or deliver. Everything is re-derived on the server.
     */
    public static void act(ServerPlayer player, StationBoardActionPayload a) {
        // Gift presents bypass the kind lookup, because "gift" is not an order kind.
        Station station = stationOf(player, a.board());
        if (station != null && "gift".equals(a.kind()) && player.level() instanceof ServerLevel level) {
            Gifts.present(level, player, station, a.board());
            return;
        }
        OrderCatalog.Kind kind = OrderCatalog.Kind.of(a.kind());
        if (station == null || kind == null || !(player.level() instanceof ServerLevel level)) return;
        // Actions are 0 take, 1 hand in, 2 drop and 3 deliver. Any other code changes nothing, but
        // the board is still resent.
        Component note = switch (a.action()) {
            case 0 -> take(level, player, station, kind, a.board());
            case 1 -> hand(level, player, station, kind, a.board());
            case 2 -> drop(level, player, station, kind);
            case 3 -> deliver(level, player, station, a.from(), a.board());
            default -> Component.empty();
        };
        // Always resend the board with the resulting note.
        send(player, station, a.board(), note);
    }

    /**
     * Taking rolls the offer again on the server with the current day rather than trusting the
     * client.
     */
    private static Component take(ServerLevel level, ServerPlayer player, Station station,
            OrderCatalog.Kind kind, BlockPos pos) {
        OrderLog log = log(player);
        long day = day(level);
        long due = when(kind, day);
        Offer offer = offer(station, kind, due);
        // A kind already held at this station, or already finished for this roll, returns an empty
        // note without the deny sound.
        if (offer == null || log.find(station.id(), kind.id()) != null
                || log.done(station.id() + "/" + kind.id() + "/" + due)) return Component.empty();
        // The message names the required level from the catalog gate, while the check uses gate(),
        // which the "lashkin" gift lowers to 0.
        if (level(player, station) < gate(player, offer.numbers())) {
            return refuse(level, pos, Component.translatable(KEY + "order.locked",
                    Component.translatable(KEY + "trust." + offer.numbers().gate())));
        }
        // The active count includes orders held at any station.
        if (log.active().size() >= limit(player)) {
            return refuse(level, pos, Component.translatable(KEY + "order.note.limit", limit(player)));
        }
        // Only one convoy at a time.
        if (kind == OrderCatalog.Kind.CONVOY
                && log.active().stream().anyMatch(j -> j.kind().equals(OrderCatalog.Kind.CONVOY.id())))
            return refuse(level, pos, Component.translatable(KEY + "order.note.convoy_busy"));
        // Ice orders need a comet.
        if (kind == OrderCatalog.Kind.ICE && Comet.current(level) == null)
            return refuse(level, pos, Component.translatable(KEY + "order.note.no_comet"));
        // A weekly order's start time is backdated so that its deadline falls at the end of the week.
        long birth = kind == OrderCatalog.Kind.WEEK
                ? level.getGameTime() - Math.max(0L,
                        offer.numbers().ticks() - ((due + 1 - day) * 24000L - level.getGameTime() % 24000L))
                : level.getGameTime();
        // The job stores the roll day, not the current day, so a weekly order's done key and later
        // rolls use the week's last day. It starts in state 0 and unplaced.
        log.put(new OrderLog.Taken(station.id(), kind.id(), due, birth, 0, false));
        // A race is armed at once. tick re-arms it later if it was lost while still in state 0.
        if (kind == OrderCatalog.Kind.RACE) RingRace.arm(player, station, day);
        Component note = Component.translatable(KEY + "order.note.taken",
                Component.translatable(KEY + "order." + kind.id()));
        if (kind == OrderCatalog.Kind.PARCEL) {
            // The parcel goes into the docked ship's hold, or into the bag if there is no room or no ship.
            ItemStack parcel = new ItemStack(BuiltInRegistries.ITEM.getValue(OrderCatalog.PARCEL));
            ShipEntity docked = StationService.docked(level, station, player, pos);
            // ShipRecords.store returns what did not fit, and the bag receives that leftover.
            ItemStack loose = docked == null ? parcel : ShipRecords.store(docked, parcel);
            if (loose.isEmpty()) {
                note = Component.translatable(KEY + "order.note.parcel_hold");
            } else {
                player.getInventory().placeItemBackInInventory(loose, Prediction.SERVER_ONLY);
                note = Component.translatable(KEY + "order.note.parcel_bag");
            }
        }
        // The taking effects play only after the job is logged.
        fx(level, station, pos, false);
        return note;
    }

    private static Component hand(ServerLevel level, ServerPlayer player, Station station,
            OrderCatalog.Kind kind, BlockPos pos) {
        // Parcels are finished only by deliver, never here.
        OrderLog log = log(player);
        OrderLog.Taken job = log.find(station.id(), kind.id());
        Offer offer = job == null ? null : offer(job);
        if (job == null || offer == null || kind == OrderCatalog.Kind.PARCEL) return Component.empty();
        OrderCatalog.Ore second = second(offer);
        if (!ready(player, job, offer)) {
            // When the weekly first item is already met, the refusal names only the missing second
            // item and how many are lacking.
            if (kind == OrderCatalog.Kind.WEEK && second != null && count(player, offer.item()) >= offer.count())
                return refuse(level, pos, Component.translatable(KEY + "order.note.need",
                        second.count() - count(player, second.item()), name(second.item())));
            return kind == OrderCatalog.Kind.ORE || kind == OrderCatalog.Kind.HUNT
                    || kind == OrderCatalog.Kind.ICE || kind == OrderCatalog.Kind.WEEK
                    ? refuse(level, pos, Component.translatable(KEY + "order.note.need",
                            offer.count() - count(player, offer.item()), name(offer.item())))
                    : refuse(level, pos, Component.translatable(KEY + "order.note.not_yet"));
        }
        // Creative players finish item orders without losing items.
        if ((kind == OrderCatalog.Kind.ORE || kind == OrderCatalog.Kind.HUNT
                || kind == OrderCatalog.Kind.ICE || kind == OrderCatalog.Kind.WEEK)
                && !player.getAbilities().instabuild) {
            take(player.getInventory(), BuiltInRegistries.ITEM.getValue(offer.item()), offer.count());
            if (second != null) take(player.getInventory(),
                    BuiltInRegistries.ITEM.getValue(second.item()), second.count());
        }
        // For races the job state is read as the run's tick count and passed to the clock in the
        // done note.
        int ticks = job.state();
        finish(level, player, log, job, offer, station);
        fx(level, station, pos, true);
        if (kind == OrderCatalog.Kind.RACE) {
            RingRace.clear(player, true);
            // The racer ribbon is given only with the first race ever handed in, because the grant
            // returns false after that.
            if (ProgressManager.grant(player, "race/ribbon"))
                give(player, new ItemStack(BuiltInRegistries.ITEM.getValue(ModCommon.id("racer_ribbon"))));
            return Component.translatable(KEY + "order.note.race_done", RingRace.clock(ticks), offer.trust());
        }
        // Hunt and ice hand-ins may replace the done note with a counter or gift note.
        Component gift = bonus(player, kind, offer);
        return gift != null ? gift : Component.translatable(KEY + "order.note.done", offer.trust());
    }

    /** Drop a taken order: removes its derelict, parcel, race or convoy drone. */
    private static Component drop(ServerLevel level, ServerPlayer player, Station station, OrderCatalog.Kind kind) {
        // Dropping changes no trust in this method; it only undoes the order's world traces and
        // removes the job.
        OrderLog log = log(player);
        OrderLog.Taken job = log.find(station.id(), kind.id());
        if (job == null) return Component.empty();
        Offer taken = offer(job);
        // Lift a placed rescue derelict.
        if (taken != null && job.placed()) derelict(level.getServer().getLevel(station.space()), taken, false);
        // The parcel is taken back.
        if (kind == OrderCatalog.Kind.PARCEL) removeParcel(level, player, station);
        if (kind == OrderCatalog.Kind.RACE) RingRace.clear(player, true);
        if (kind == OrderCatalog.Kind.CONVOY) ConvoyDrone.recall(player);
        // The job is only removed, not marked finished, so the same roll can be taken again.
        log.remove(job);
        return Component.translatable(KEY + "order.note.dropped");
    }

    /** Deliver a parcel taken at station {@code from} to this station. */
    private static Component deliver(ServerLevel level, ServerPlayer player, Station station,
            String from, BlockPos pos) {
        // The job is found by the sending station's id from the payload. It is then checked
        // against this station as the destination before any parcel is removed.
        OrderLog log = log(player);
        OrderLog.Taken job = log.find(from, OrderCatalog.Kind.PARCEL.id());
        Offer offer = job == null ? null : offer(job);
        if (job == null || offer == null || offer.to() == null
                || !offer.to().id().equals(station.id())) return Component.empty();
        // A failed parcel removal leaves the job active and plays the deny sound.
        if (!removeParcel(level, player, station))
            return refuse(level, pos, Component.translatable(KEY + "order.note.need", 1, name(OrderCatalog.PARCEL)));
        log.remove(job);
        // finish records the done key under the sender's station and the current day.
        log.finish(job, day(level));
        pay(player, supply(offer.station()), offer);
        // The receiving people gain the order's trust, the sending people the guest trust.
        String receiver = people(station);
        String sender = people(offer.station());
        // The receiver's trust goes straight to the ledger with no queued note, and attend grants
        // any newly reached levels here.
        if (receiver != null) { log.addTrust(receiver, offer.trust()); attend(player, station); }
        // The sender's guest trust is added without a note or level check; it is counted the next
        // time levels are checked.
        if (sender != null) { log.addTrust(sender, offer.numbers().guest()); }
        ProgressManager.grant(player, "order/done");
        ProgressManager.grant(player, "order/parcel");
        fx(level, station, pos, true);
        return Component.translatable(KEY + "order.note.delivered",
                offer.trust(), offer.numbers().guest());
    }

    /**
     * Removing the job, recording it as done, paying and granting trust happen in that order. Pay
     * always comes in this station's currency.
     */
    private static void finish(ServerLevel level, ServerPlayer player, OrderLog log,
            OrderLog.Taken job, Offer offer, Station station) {
        log.remove(job);
        log.finish(job, day(level));
        pay(player, supply(station), offer);
        String people = people(station);
        if (people != null) {
            log.addTrust(people, offer.trust());
            // The added trust may reach a new level.
            attend(player, station);
        }
        ProgressManager.grant(player, "order/done");
        ProgressManager.grant(player, "order/" + offer.kind().id());
    }

    private static void pay(ServerPlayer player, Item rewardItem, Offer offer) {
        // The supply stack is created with offer.supply() items; emeralds are given only when the
        // offer has some.
        give(player, new ItemStack(rewardItem, offer.supply()));
        if (offer.emeralds() > 0) give(player, new ItemStack(Items.EMERALD, offer.emeralds()));
        // Every payment also gives experience.
        player.giveExperiencePoints(10 + offer.trust());
    }

    private static void give(ServerPlayer player, ItemStack stack) {
        // placeItemBackInInventory fits the stack into the bag.
        player.getInventory().placeItemBackInInventory(stack, Prediction.SERVER_ONLY);
    }

    /** Play the deny sound and return the note. */
    private static Component refuse(ServerLevel level, BlockPos pos, Component note) {
        // The deny sound plays at the board position, so nearby players hear it too; the note is
        // returned unchanged for chaining.
        level.playSound(null, pos, ModSounds.of("act.station.deny"), SoundSource.BLOCKS, 0.7F, 0.6F);
        return note;
    }

    // Counts the item in the player's inventory.
    private static int count(ServerPlayer player, @Nullable Identifier id) {
        // Only the player's bag is scanned, every slot of the inventory container. A null id
        // counts as zero.
        if (id == null) return 0;
        Item target = BuiltInRegistries.ITEM.getValue(id);
        int found = 0;
        Inventory inventory = player.getInventory();
        for (int i = 0; i < inventory.getContainerSize(); i++) {
            ItemStack slot = inventory.getItem(i);
            if (slot.is(target)) found += slot.getCount();
        }
        return found;
    }

    /**
     * Stacks are cut in slot order until the amount is met, and the number actually removed is
     * returned. For 10 wanted from stacks of 4 and 8, it takes 4 and then 6, and returns 10.
     */
    private static int take(Container inventory, Item target, int amount) {
        int left = amount;
        for (int i = 0; i < inventory.getContainerSize() && left > 0; i++) {
            ItemStack slot = inventory.getItem(i);
            if (!slot.is(target)) continue;
            int cut = Math.min(left, slot.getCount());
            slot.shrink(cut);
            left -= cut;
            if (slot.isEmpty()) inventory.setItem(i, ItemStack.EMPTY);
        }
        // The container is marked changed only when something was removed.
        if (left != amount) inventory.setChanged();
        return amount - left;
    }

    /** Remove one parcel: from the docked ship's hold first, otherwise from the bag. */
    private static boolean removeParcel(ServerLevel level, ServerPlayer player, Station station) {
        // The docked ship is looked up at the station's console spot.
        Item parcel = BuiltInRegistries.ITEM.getValue(OrderCatalog.PARCEL);
        StationLayout layout = station.layout();
        // The hold is tried only when the station has a console spot and the player is in the same
        // level.
        if (layout != null && layout.spots().containsKey("console") && player.level() == level) {
            ShipEntity docked = StationService.docked(level, station, player,
                    BlockPos.containing(station.toWorld(layout.spot("console"))));
            if (docked != null && take(ShipRecords.hold(docked), parcel, 1) > 0) return true;
        }
        return take(player.getInventory(), parcel, 1) > 0;
    }

    /** Particles in the station's accent colour and sounds for taking or completing an order. */
    private static void fx(ServerLevel level, Station station, BlockPos pos, boolean done) {
        // Completion uses a larger ring, white sparks, more particles and different sound pitches
        // than taking.
        Vec3 at = Vec3.atCenterOf(pos);
        int color = station.accent();
        DungeonFx.emit(level, new BossParticle(BossParticle.Kind.RING, color, done ? 1.8F : 1.2F),
                at.x, at.y + 0.7D, at.z, 1, 0.0D, 0.0D, 0.0D, 0.0D);
        DungeonFx.emit(level, new BossParticle(BossParticle.Kind.SPARK, done ? 0xFFFFFF : color, 1.0F),
                at.x, at.y + 0.6D, at.z, done ? 22 : 10, 0.5D, 0.5D, 0.5D, 0.05D);
        DungeonFx.emit(level, new BossParticle(BossParticle.Kind.MOTE, color, 0.9F),
                at.x, at.y + 1.0D, at.z, done ? 14 : 6, 0.4D, 0.6D, 0.4D, 0.02D);
        level.playSound(null, pos,
                done ? ModSounds.of("act.station.order.done") : ModSounds.of("act.station.order.take"),
                SoundSource.BLOCKS, done ? 0.5F : 0.9F, done ? 1.3F : 1.1F);
        level.playSound(null, pos, ModSounds.layer(SoundEvents.AMETHYST_BLOCK_CHIME),
                SoundSource.BLOCKS, 0.9F, done ? 1.2F : 0.8F);
    }

    // ---------- deadlines and running orders ----------

    /** Expire late orders and drive races, convoys and rescues for every player in the level. */
    public static void tick(ServerLevel level) {
        // The loop runs over the players of this level only.
        var players = level.players();
        long now = level.getGameTime();
        for (int p = 0; p < players.size(); p++) {
            ServerPlayer player = players.get(p);
            OrderLog log = log(player);
            // A player with no active jobs may still need one last marks update after the final
            // job ended.
            if (log.active().isEmpty()) { if (log.dirty) marks(player, log); continue; }
            // The loop iterates a copy, because jobs are removed or replaced inside it.
            for (OrderLog.Taken job : List.copyOf(log.active())) {
                Offer offer = offer(job);
                // Jobs whose station or kind no longer resolve are discarded silently.
                if (offer == null) { log.remove(job); continue; }
                // Only jobs still in state 0 expire. Advanced jobs, such as a finished survey,
                // keep waiting for hand-in past the deadline.
                if (offer.numbers().ticks() > 0 && job.state() == 0
                        && now > job.taken() + offer.numbers().ticks()) {
                    log.remove(job);
                    // The expired job is recorded as done, so the same roll cannot be taken again
                    // that day.
                    log.finish(job, day(level));
                    String people = people(offer.station());
                    if (people != null) trust(player, people, -offer.numbers().late(), "late");
                    // Lift a placed rescue derelict.
                    if (job.placed()) derelict(level.getServer().getLevel(offer.station().space()), offer, false);
                    // A late parcel is taken from the bag, or else from the hold of the ship being ridden.
                    Item parcel = BuiltInRegistries.ITEM.getValue(OrderCatalog.PARCEL);
                    // A late parcel is taken from the bag first. Only if none is found there does
                    // the hold of a ship the player rides lose one.
                    if (offer.kind() == OrderCatalog.Kind.PARCEL
                            && take(player.getInventory(), parcel, 1) == 0
                            && player.getVehicle() instanceof ShipEntity docked)
                        take(ShipRecords.hold(docked), parcel, 1);
                    player.sendSystemMessage(Component.translatable(KEY + "order.note.late", offer.numbers().late()));
                    level.playSound(null, player.blockPosition(), ModSounds.of("act.station.order.late"),
                            SoundSource.PLAYERS, 0.8F, 0.5F);
                } else {
                    // A race lost from RingRace's state, for example after a relog, is armed again
                    // for the same station and roll day.
                    if (offer.kind() == OrderCatalog.Kind.RACE && job.state() == 0
                            && !RingRace.armed(player, job.station()))
                        RingRace.arm(player, offer.station(), job.day());
                    // Convoys and rescues are driven only while the player is in the station's
                    // dimension.
                    if (offer.kind() == OrderCatalog.Kind.CONVOY && job.state() == 0
                            && level.dimension().equals(offer.station().space()))
                        ConvoyDrone.attend(level, player, offer);
                    if (offer.kind() == OrderCatalog.Kind.RESCUE && job.state() == 0
                            && offer.target() != null && level.dimension().equals(offer.station().space()))
                        rescue(level, player, log, job, offer);
                }
            }
            if (log.dirty) marks(player, log);
        }
    }

    /** The convoy drone arrived: mark the order done and count the player's escorting routes. */
    static void convoyDone(ServerPlayer player, String stationId) {
        // Called when the convoy arrives.
        OrderLog log = log(player);
        OrderLog.Taken job = log.find(stationId, OrderCatalog.Kind.CONVOY.id());
        // Only a running convoy in state 0 advances.
        if (job == null || job.state() != 0) return;
        // State 1 makes the order ready for hand-in at its station.
        log.put(job.with(1, job.placed()));
        // Count the escort routes of the player's own stations.
        MinecraftServer server = player.level().getServer();
        int armed = 0;
        // Escort routes are counted across all three route spots of every own station whose owner
        // is this player.
        for (OwnStation own : OwnStations.of(server).all()) {
            if (!own.owner().equals(player.getUUID())) continue;
            for (int spot = 0; spot < 3; spot++)
                if (OwnRoutes.escort(server, own.id(), spot)) armed++;
        }
        player.sendSystemMessage(Component.translatable(KEY + "convoy.delivered")
                .withStyle(ChatFormatting.GOLD));
        if (armed > 0) player.sendSystemMessage(Component.translatable(
                KEY + "convoy.escorted", armed));
    }

    /** The convoy failed: end the order, say why, and take the late penalty in trust. */
    static void convoyLost(ServerPlayer player, String stationId, String why) {
        // A failed convoy is ended and recorded as done without pay.
        OrderLog log = log(player);
        OrderLog.Taken job = log.find(stationId, OrderCatalog.Kind.CONVOY.id());
        if (job == null) return;
        Offer offer = offer(job);
        log.remove(job);
        log.finish(job, day(player.level()));
        player.sendSystemMessage(Component.translatable(KEY + "convoy." + why)
                .withStyle(ChatFormatting.RED));
        Station station = Stations.byId(stationId);
        String people = station == null ? null : people(station);
        // The failure reason key is reused as the trust note's reason. No penalty is taken when
        // the catalog's late value is 0 or below.
        if (people != null && offer != null && offer.numbers().late() > 0)
            trust(player, people, -offer.numbers().late(), why);
    }

    /**
     * Place the derelict once the player is within {@link #PLACE}; within the order's reach,
     * take plates and fuel from bag and ship hold and complete the rescue.
     */
    private static void rescue(ServerLevel level, ServerPlayer player, OrderLog log,
                               OrderLog.Taken job, Offer offer) {
        // Called each tick for an unfinished rescue in the station's dimension.
        Vec3 target = offer.target();
        double gap = Math.sqrt(player.distanceToSqr(target));
        // Nothing happens until the player is within PLACE blocks.
        if (gap > PLACE) return;
        if (!job.placed()) {
            // The derelict is placed only once the chunk holding the target is loaded, so its
            // blocks land in a real chunk.
            if (!level.isLoaded(BlockPos.containing(target))) return;
            derelict(level, offer, true);
            // Taken is rebuilt by with(), so the job is looked up again after the placed flag is
            // stored.
            log.put(job.with(0, true));
            job = log.find(job.station(), job.kind());
        } else {
            // Each later tick calls guard again, keeping the footprint registered.
            guard(level, offer, true);
        }
        // Materials are checked only within the order's reach of the target.
        if (gap > offer.numbers().reach()) return;

        Item plates = BuiltInRegistries.ITEM.getValue(OrderCatalog.PLATE);
        Item fuel = BuiltInRegistries.ITEM.getValue(OrderCatalog.FUEL);
        // Materials count from the bag and the hold of the ship being ridden.
        var vessel = player.getVehicle() instanceof ShipEntity ship ? ship : null;
        // Plates and fuel count from the bag plus the hold of the ship being ridden, not any
        // docked ship.
        Container hold = vessel == null ? null : ShipRecords.hold(vessel);
        int gotPlates = count(player, OrderCatalog.PLATE) + (hold == null ? 0 : hold.countItem(plates));
        int gotFuel = count(player, OrderCatalog.FUEL) + (hold == null ? 0 : hold.countItem(fuel));
        // Creative players skip the material check.
        if (!player.getAbilities().instabuild
                && (gotPlates < offer.numbers().plates() || gotFuel < offer.numbers().fuel())) {
            // The reminder fires on 20 ticks out of every 100, while the game time modulo 100 is
            // below 20. It reuses the rescue goal line with distance 0.
            if (level.getGameTime() % 100L < 20L) Notice.send(player, Notice.Kind.CHANNEL,
                    Component.translatable(KEY + "order.rescue.goal", 0,
                        offer.numbers().plates(), name(OrderCatalog.PLATE),
                        offer.numbers().fuel(), name(OrderCatalog.FUEL)));
            return;
        }

        if (!player.getAbilities().instabuild) {
            // Plates and fuel come from the bag first; any shortfall is taken from the ridden
            // ship's hold.
            int gone = offer.numbers().plates() - take(player.getInventory(), plates, offer.numbers().plates());
            if (gone > 0 && hold != null) take(hold, plates, gone);
            gone = offer.numbers().fuel() - take(player.getInventory(), fuel, offer.numbers().fuel());
            if (gone > 0 && hold != null) take(hold, fuel, gone);
        }
        // Lifting removes the blocks and unregisters the footprint.
        derelict(level, offer, false);
        // State 1 with placed false means the rescue waits for hand-in, and a later drop will not
        // try to lift it again.
        log.put(job.with(1, false));

        // The unit vector from the target toward the station guides the flung motes.
        Vec3 away = offer.station().center().subtract(target).normalize();
        int color = offer.station().accent();
        DungeonFx.emit(level, new BossParticle(BossParticle.Kind.RING, color, 3.0F),
                target.x, target.y + 1.0D, target.z, 1, 0.0D, 0.0D, 0.0D, 0.0D);
        DungeonFx.emit(level, new BossParticle(BossParticle.Kind.SPARK, 0xFFFFFF, 1.4F),
                target.x, target.y + 1.0D, target.z, 40, 2.5D, 1.5D, 2.5D, 0.08D);
        // 24 motes, spaced 1.5 blocks apart, trace 36 blocks toward the station.
        for (int i = 1; i <= 24; i++)
            DungeonFx.fling(level, new BossParticle(BossParticle.Kind.MOTE, color, 1.2F),
                    target.x + away.x * i * 1.5D, target.y + 1.0D + away.y * i * 1.5D, target.z + away.z * i * 1.5D,
                    away.x * 0.25D, away.y * 0.25D, away.z * 0.25D);
        level.playSound(null, BlockPos.containing(target), ModSounds.of("act.station.order.rescue"),
                SoundSource.BLOCKS, 2.0F, 1.2F);
        level.playSound(null, BlockPos.containing(target), ModSounds.layer(
                SoundEvents.FIRECHARGE_USE),
                SoundSource.BLOCKS, 2.0F, 0.6F);
        player.sendSystemMessage(Component.translatable(KEY + "order.rescue.done"));
    }

    /**
     * Places or lifts the station layout's craft at the offer's target; without a world, layout,
     * craft or target it does nothing.
     */
    private static void derelict(@Nullable ServerLevel world, Offer offer, boolean place) {
        StationLayout layout = offer.station().layout();
        Vec3 target = offer.target();
        if (world == null || layout == null || layout.craft() == null || target == null) return;
        StationLayout.Rotor craft = layout.craft();
        // Palette entries may carry block-state properties in brackets. Only the block id before
        // '[' is used, so every block takes its default state, and unknown ids become air.
        BlockState[] palette = new BlockState[craft.palette().size()];
        for (int i = 0; i < palette.length; i++) {
            String raw = craft.palette().get(i);
            int cut = raw.indexOf('[');
            Identifier id = Identifier.tryParse(cut < 0 ? raw : raw.substring(0, cut));
            palette[i] = (id != null && BuiltInRegistries.BLOCK.containsKey(id)
                    ? BuiltInRegistries.BLOCK.getValue(id)
                    : Blocks.AIR).defaultBlockState();
        }
        // Centred on the target horizontally, one block below it.
        int ox = (int) Math.floor(target.x - craft.size()[0] / 2.0D);
        // Centred horizontally on the target, the base sits one block below it.
        int oy = (int) Math.floor(target.y - 1.0D);
        int oz = (int) Math.floor(target.z - craft.size()[2] / 2.0D);
        // The footprint is registered or unregistered before the blocks change.
        guard(world, offer, place);

        BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
        for (int code : craft.cells()) {
            // Each cell packs a palette index in the top byte and x, y, z offsets in the low three
            // bytes. 0x02030105 is palette 2 at offset x 5, y 1, z 3.
            int index = code >>> 24;
            if (index >= palette.length || palette[index].isAir()) continue;
            at.set(ox + (code & 255), oy + (code >> 8 & 255), oz + (code >> 16 & 255));
            // Cells outside the world's build height are skipped.
            if (at.getY() < world.getMinY() || at.getY() > world.getMaxY()) continue;
            // Placing only fills air; lifting only clears blocks that match the layout.
            BlockState now = world.getBlockState(at);
            // Flag 18 combines the client-update flag 2 with the known-shape flag 16 of
            // Level.setBlock, so neighbours get no shape updates.
            if (place ? now.isAir() : now.is(palette[index].getBlock()))
                world.setBlock(at, place ? palette[index] : Blocks.AIR.defaultBlockState(), 18);
        }
    }

    /** The derelict's footprint, recomputed from the offer. */
    private static @Nullable BoundingBox box(Offer offer) {
        // Rebuilds the footprint the same way derelict places it, so place and lift register equal
        // boxes.
        StationLayout layout = offer.station().layout();
        Vec3 target = offer.target();
        if (layout == null || layout.craft() == null || target == null) return null;
        int[] size = layout.craft().size();
        BlockPos at = BlockPos.containing(
                target.x - size[0] / 2.0D, target.y - 1.0D, target.z - size[2] / 2.0D);
        // The box starts at the floored origin and ends at origin plus size on each axis.
        return new BoundingBox(at.getX(), at.getY(), at.getZ(),
                at.getX() + size[0], at.getY() + size[1], at.getZ() + size[2]);
    }

    /**
     * Both placing and lifting remove any equal box first, so repeated calls never register it
     * twice. Only placing adds it back.
     */
    private static void guard(ServerLevel world, Offer offer, boolean place) {
        BoundingBox box = box(offer);
        if (box == null) return;
        List<BoundingBox> live = DERELICTS.computeIfAbsent(world.dimension(), $ -> new CopyOnWriteArrayList<>());
        // Boxes are compared with equals, so each order's box is found by value.
        live.removeIf(box::equals);
        if (place) live.add(box);
    }

    /** True if the position lies inside a guarded derelict. */
    public static boolean guarded(ServerLevel level, BlockPos pos) {
        // A dimension with no placed derelict guards nothing.
        List<BoundingBox> live = DERELICTS.get(level.dimension());
        if (live == null || live.isEmpty()) return false;
        for (BoundingBox box : live) if (box.isInside(pos)) return true;
        return false;
    }

    /** Move a taken order's start time back by {@code by} ticks. */
    public static boolean age(ServerPlayer player, String station, String kind, long by) {
        // Pushes the start time back, which moves the deadline earlier. A missing order returns
        // false.
        OrderLog log = log(player);
        OrderLog.Taken job = log.find(station, kind);
        if (job == null) return false;
        log.put(new OrderLog.Taken(job.station(), job.kind(), job.day(),
                job.taken() - by, job.state(), job.placed()));
        return true;
    }

    // ---------- scans and waypoints ----------

    /**
     * A scan completes survey orders within reach and reports the targets of other open orders.
     */
    public static void scan(ServerLevel level, ServerPlayer player, Vec3 at, double advanced,
                            Consumer<ScanMark> report) {
        // The loop goes over a copy of the active jobs, since a finished survey replaces its job
        // inside the loop.
        OrderLog log = log(player);
        for (OrderLog.Taken job : List.copyOf(log.active())) {
            Offer offer = offer(job);
            // Only orders with a target in the scanner's dimension count.
            if (offer == null || offer.target() == null
                    || !level.dimension().equals(offer.station().space())) continue;
            Vec3 target = offer.target();
            // The reach is measured from the scan point, not from the player.
            if (offer.kind() == OrderCatalog.Kind.SURVEY && job.state() == 0
                    && target.distanceTo(at) <= offer.numbers().reach()) {
                log.put(job.with(1, false));
                player.sendSystemMessage(Component.translatable(KEY + "order.survey.done"));
                DungeonFx.emit(level, new BossParticle(BossParticle.Kind.RING, SURVEY_COLOR, 4.0F),
                        at.x, at.y, at.z, 1, 0.0D, 0.0D, 0.0D, 0.0D);
                level.playSound(null, player.blockPosition(), ModSounds.of("act.station.order.scan"),
                        SoundSource.PLAYERS, 1.0F, 1.4F);
                continue;
            }
            // Advanced orders are no longer reported.
            if (job.state() != 0) continue;
            // Each open target is reported as an OTHER mark with a 48-block radius and the order
            // kind's translation key.
            report.accept(new ScanMark(ScanMark.Kind.OTHER, target.x, target.y, target.z,
                    "station.unbound.order.mark." + offer.kind().id(), offer.station().nameKey(), 48.0F));
        }
    }

    /**
     * Sends the waypoint list together with the order book in one payload.
     */
    private static void marks(ServerPlayer player, OrderLog log) {
        // The dirty flag is cleared first.
        log.dirty = false;
        List<StationOrderMarksPayload.Mark> marks = new ArrayList<>();
        for (OrderLog.Taken job : log.active()) {
            Offer offer = offer(job);
            if (offer == null) continue;
            Station station = offer.station();
            String space = station.space().identifier().getPath();
            // Parcels point at their destination; ore orders get no mark.
            if (offer.kind() == OrderCatalog.Kind.PARCEL && offer.to() != null) {
                // Parcels get mode 0, pointing at the destination station with its accent tint.
                Vec3 to = offer.to().center();
                marks.add(new StationOrderMarksPayload.Mark(space, 0, to.x, to.y, to.z,
                        world(offer.to()), KEY + "order.mark.parcel", offer.to().accent()));
            } else if (job.state() > 0 || offer.kind() == OrderCatalog.Kind.ORE) {
                // Advanced orders point back to their station.
                if (offer.kind() != OrderCatalog.Kind.ORE) {
                    // Mode 3 points back to the station that handed out the order.
                    Vec3 back = station.center();
                    marks.add(new StationOrderMarksPayload.Mark(space, 3, back.x, back.y, back.z,
                            world(station), KEY + "order.mark.back", BACK_COLOR));
                }
            } else if (offer.target() != null) {
                // Open targets get mode 2 for rescues and mode 1 for surveys and convoys.
                Vec3 target = offer.target();
                boolean emergency = offer.kind() == OrderCatalog.Kind.RESCUE;
                marks.add(new StationOrderMarksPayload.Mark(space, emergency ? 2 : 1,
                        target.x, target.y, target.z, world(station),
                        KEY + "order.mark." + offer.kind().id(),
                        emergency ? RESCUE_COLOR : SURVEY_COLOR));
            }
        }
        Services.NETWORK.sendToPlayer(player, new StationOrderMarksPayload(marks, orders(player, log)));
    }

    /** The player's taken orders, as listed in the station book. */
    private static List<StationOrderMarksPayload.Order> orders(ServerPlayer player, OrderLog log) {
        // Builds the order book entries the marks payload sends with the waypoints.
        List<StationOrderMarksPayload.Order> orders = new ArrayList<>();
        for (OrderLog.Taken job : log.active()) {
            Offer offer = offer(job);
            if (offer == null) continue;
            Station station = offer.station();
            String people = people(station);

            // Item kinds are pinned to their station and carry the item and count. Other kinds
            // send an empty item and a count of 0.
            boolean holds = offer.kind() == OrderCatalog.Kind.ORE || offer.kind() == OrderCatalog.Kind.HUNT
                    || offer.kind() == OrderCatalog.Kind.ICE || offer.kind() == OrderCatalog.Kind.WEEK;
            // pinMode 0 pins the issuing station, 1 the parcel destination, 3 a race in progress,
            // and 2 an open target.
            int pinMode = 0;
            Station pinStation = station;
            Vec3 pin = station.center();
            if (offer.kind() == OrderCatalog.Kind.PARCEL && offer.to() != null) {
                pinMode = 1;
                pinStation = offer.to();
                pin = pinStation.center();
            } else if (job.state() == 0
                    && offer.kind() == OrderCatalog.Kind.RACE) {
                pinMode = 3; // running race
            } else if (job.state() == 0 && !holds && offer.target() != null) {
                pinMode = 2;
                pin = offer.target();
            }
            // A kind without a deadline reports -1 as its expiry.
            long expires = offer.numbers().ticks() > 0L ? job.taken() + offer.numbers().ticks() : -1L;
            orders.add(new StationOrderMarksPayload.Order(offer.kind().id(), station.id(),
                    station.name(), station.accent(), people == null ? "" : people,
                    ready(player, job, offer), goal(offer),
                    pinMode, pinStation.name(), station.space().identifier().toString(),
                    pin.x, pin.y, pin.z, expires,
                    // Item and count only for orders that ask for items.
                    holds ? (offer.item() == null ? "" : offer.item().toString()) : "",
                    holds ? offer.count() : 0,
                    BuiltInRegistries.ITEM.getKey(supply(station)).toString(),
                    offer.supply(), offer.emeralds(), offer.trust()));
        }
        return orders;
    }

    /**
     * Returns the id of the world of the station's home body, or an empty string when the body or
     * its world is unknown.
     */
    private static String world(Station station) {
        SpaceMap.Body body = SpaceMap.byId(station.home());
        return body == null || body.world() == null ? "" : body.world().id();
    }

    /**
     * Probe a station near {@code at}: writes the number of available and taken orders, the
     * trust level and whether a gift is waiting into {@code tag}.
     */
    public static void probe(ServerLevel level, BlockPos at, ServerPlayer player, CompoundTag tag) {
        // Finds the station within 8 blocks of the probed position; without one that has a people,
        // the tag is left untouched.
        Station station = Stations.near(level.dimension(), Vec3.atCenterOf(at), 8.0D);
        String people = station == null ? null : people(station);
        if (people == null) return;
        OrderLog log = log(player);
        int level_ = OrderCatalog.level(points(player, people));
        int available = 0;
        int active = 0;
        long day = day(level);
        for (OrderCatalog.Kind kind : OrderCatalog.Kind.values()) {
            Offer offer = offer(station, kind, when(kind, day));
            if (offer == null) continue;
            // A taken kind counts as taken even when its current roll differs. The others count as
            // available only if a comet allows ice, the gate is met and the roll is not done yet.
            if (log.find(station.id(), kind.id()) != null) active++;
            else if ((kind != OrderCatalog.Kind.ICE || Comet.current(level) != null)
                    && level_ >= gate(player, offer.numbers())
                    && !log.done(station.id() + "/" + kind.id() + "/" + when(kind, day))) available++;
        }
        tag.putInt("orders", available);
        // The gift flag is written only when true, so a tag without it means no gift.
        if (Gifts.card(player, people, level_) != null) tag.putBoolean("gift", true);
        tag.putInt("taken", active);
        tag.putInt("trust", level_);
    }
}
