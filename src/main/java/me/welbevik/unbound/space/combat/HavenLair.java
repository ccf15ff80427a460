package me.welbevik.unbound.space.combat;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.network.CombatCuePayload;
import me.welbevik.unbound.progress.ProgressManager;
import me.welbevik.unbound.space.ShipEntity;
import me.welbevik.unbound.space.SpaceMap;
import me.welbevik.unbound.space.small.Planetoids;
import me.welbevik.unbound.space.station.Station;

import net.minecraft.core.UUIDUtil;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;
import net.minecraft.world.phys.Vec3;

//The raider garrison at Free Haven: turrets and ships defend the station until all are
//destroyed, then the haven is sacked, the fighters are paid out and it stays quiet for a while.
public final class HavenLair extends SavedData {
//distance from the station centre at which the garrison wakes
public static final double WAKE = 150.0;
//turrets posted around the station
private static final int TURRETS = 3;
//ships in a full garrison
private static final int SHIPS = 8;
//no new ship launches while this many raiders are alive nearby
private static final int AT_ONCE = 6;
//ticks the haven stays quiet after being sacked
public static final int QUIET = 72000;
//stored turret count meaning "not saved, derive from the turrets flag"
static final int GUARD = -1;
//advancement granted for sacking the haven
public static final String SACKED = "combat/haven";

//`sackedUntil` is the game time the quiet ends; 0 means the haven has not fallen.
private static final Codec<HavenLair> CODEC = RecordCodecBuilder.create(i -> i
    .group(Codec.LONG.fieldOf("sacked_until").forGetter(d -> d.sackedUntil),
    Codec.INT.fieldOf("garrison").forGetter(d -> d.ships),
    Codec.BOOL.optionalFieldOf("turrets", true).forGetter(d -> d.turrets > 0),
    Codec.INT.optionalFieldOf("turrets_left", GUARD).forGetter(d -> d.turrets),
    Codec.unboundedMap(UUIDUtil.STRING_CODEC, Codec.FLOAT)
    .optionalFieldOf("credit", Map.of())
    .forGetter(d -> d.credit),
    UUIDUtil.STRING_CODEC.listOf().optionalFieldOf("owed", List.of())
    .forGetter(d -> List.copyOf(d.owed)))
    .apply(i, HavenLair::new));
/**
 * a missing file starts with a full garrison and no sack
 */
private static final SavedDataType<HavenLair> TYPE = new SavedDataType<>(ModCommon.id("haven_lair"),
    HavenLair::new, CODEC, DataFixTypes.SAVED_DATA_COMMAND_STORAGE);
/**
 * kept in memory only, so each player gets the garrison cue once per run, until a sack or reset
 * clears it
 */
private static final Set<UUID> WARNED = new HashSet<>();
private long sackedUntil;
private int ships;
private int turrets;
private final Map<UUID, Float> credit = new HashMap<>();
private final Set<UUID> owed = new HashSet<>();
/**
 * afield and posted count units out right now and are not saved; they start at 0 after a load
 */
private int afield;
private int posted;

private HavenLair() {
this(0L, SHIPS, true, TURRETS, Map.of(), List.of());
}

private HavenLair(long until, int ships, boolean turret, int left, Map<UUID, Float> credit,
List<UUID> owed) {
this.sackedUntil = until;
this.ships = Math.max(0, Math.min(SHIPS, ships));
// a saved turrets_left wins, capped at 3; without it the turrets flag gives 3 or none
this.turrets = left >= 0 ? Math.min(TURRETS, left) : turret ? TURRETS : 0;
this.credit.putAll(credit);
this.owed.addAll(owed);
}

private static HavenLair of(ServerLevel level) {
return level.getDataStorage().computeIfAbsent(TYPE);
}

public static boolean quiet(ServerLevel level) {
return level.dimension() == SpaceMap.SOLAR_SYSTEM
    && of(level).sackedUntil > level.getGameTime();
}

public static Vec3 centre() {
return Planetoids.FREE_HAVEN.center();
}

//wakes the garrison for a pilot within WAKE: posts turrets, launches ships, or sacks the haven once all are gone
static void tick(ServerPlayer player, ServerLevel level, ShipEntity ship) {
if (level.dimension() != SpaceMap.SOLAR_SYSTEM) {
return;
}
final Station st = Planetoids.FREE_HAVEN;
final Vec3 c = st.center();
if (ship.position().distanceToSqr(c) > WAKE * WAKE || player.isCreative()
    || player.isSpectator()) {
return;
}
final HavenLair l = of(level);
final long now = level.getGameTime();
//still quiet after the last sack
if (l.sackedUntil > now) {
    return;
}
//the quiet has run out: restore a full garrison
if (l.sackedUntil != 0L) {
// quiet over: the garrison comes back full
l.sackedUntil = 0;
l.ships = SHIPS;
l.turrets = TURRETS;
l.afield = 0;
l.posted = 0;
l.credit.clear();
l.setDirty();
}
if (WARNED.add(player.getUUID())) {
Raiders.send(player, CombatCuePayload.at(CombatCuePayload.Kind.LAIR, 0, c, l.ships + l.turrets));
}
int alive = Raiders.count(level, c, 420.0);
// sacked only once nothing is alive within 420 blocks and no ships or turrets remain
if (alive == 0 && l.ships <= 0 && l.turrets <= 0) {
    sack(level, l, c, st.radius());
    return;
} else if (alive == 0) {
//nothing left out there: whatever remains of the garrison may be sent again
l.afield = 0;
l.posted = 0;
}
final var doctrine = Raiders.road(level.dimension());
final List<RaiderKind> born = new ArrayList<>();
final List<Vec3> spots = new ArrayList<>();
//post the remaining turrets in a ring around the station
if (l.turrets > 0 && l.posted == 0) {
final RaiderKind turret = RaiderKind.of(doctrine, "turret");
for (int i = 0; i < l.turrets && turret != null; i++) {
    // three spots 120 degrees apart, offset by 0.5 rad, at heights -7, 0 and +7
    final double angle = 2.0 * Math.PI * i / 3.0 + 0.5;
    born.add(turret);
    spots.add(c.add(Math.cos(angle) * (st.radius() + 14.0), (i - 1) * 7.0,
        Math.sin(angle) * (st.radius() + 14.0)));
}
// only turrets actually listed count, so a missing turret kind leaves posted at 0 and is tried
// again
l.posted = born.size();
// posted turrets count toward the six-at-once limit
alive += born.size();
}
//launch the next ship of the line from the station's bay
final int gnawers = l.ships - l.afield;
if (alive < AT_ONCE && gnawers > 0) {
// the line follows how many ships have left or fallen: 8 ships with 2 afield gives index 2, a
// shell
final RaiderKind k = RaiderKind.of(doctrine, LINE[(SHIPS - gnawers) % LINE.length]);
// counted out even when the kind is missing, so that slot is skipped
l.afield++;
if (k != null) {
    born.add(k);
    spots.add(st.toWorld(0.5, 4.5, -5.5));
}
}
if (!born.isEmpty()) {
Raiders.garrison(level, ship, born, spots, st.toWorldDirection(new Vec3(0.0, 0.0, -1.0)));
}
}

private static final String[] LINE = {"patcher", "shell", "shell", "tug", "patcher", "shell", "shell", "patcher"};

static void back(ServerLevel level, RaiderKind k) {
if (level.dimension() != SpaceMap.SOLAR_SYSTEM) {
return;
} else if (k.speed() <= 0.0F) {
    of(level).posted = Math.max(0, of(level).posted - 1);
} else {
of(level).afield = Math.max(0, of(level).afield - 1);
}
}

/**
 * credit from each kill is summed per player for the payout at the sack
 */
static void fell(ServerLevel level, RaiderKind k, Map<UUID, Float> grant) {
if (level.dimension() != SpaceMap.SOLAR_SYSTEM) {
return;
}
final HavenLair l = of(level);
if (k.speed() <= 0.0F) {
l.turrets = Math.max(0, l.turrets - 1);
l.posted = Math.max(0, l.posted - 1);
} else {
l.ships = Math.max(0, l.ships - 1);
l.afield = Math.max(0, l.afield - 1);
}
grant.forEach((u, c) -> l.credit.merge(u, c, Float::sum));
l.setDirty();
}

//starts the quiet, pays a share to every credited player and tells pilots nearby
private static void sack(ServerLevel level, HavenLair l, Vec3 c, double R) {
// the quiet starts before payout, so a later tick within it returns early
l.sackedUntil = level.getGameTime() + QUIET;
ArkFight.Watch.revenge(level);
l.setDirty();
final Map<UUID, List<ItemStack>> pay = new HashMap<>();
for (final UUID u : l.credit.keySet()) {
pay.put(u, Raiders.stores());
// players online get the advancement now; the rest are kept in the saved owed list
if (level.getServer().getPlayerList().getPlayer(u) instanceof ServerPlayer p) {
    ProgressManager.grant(p, SACKED);
} else {
l.owed.add(u);
}
}
l.credit.clear();
l.afield = 0;
l.posted = 0;
WARNED.clear();
// the stash spreads up to 44 blocks past the station radius
Raiders.stash(level, c, R + 44.0, pay);
for (final ServerPlayer p : level.players()) {
if (p.distanceToSqr(c) < 600.0 * 600.0) {
// the cue value is 1 for a player with a share, else 0
Raiders.send(p, CombatCuePayload.at(CombatCuePayload.Kind.LAIR_SACKED, 0, c, pay.containsKey(p.getUUID()) ? 1 : 0));
}
}
ModCommon.LOGGER.debug("Free Haven is sacked: {} shares, quiet until {}", pay.size(), l.sackedUntil);
}

//grants the advancement owed to a player who was offline when the haven fell
static void settle(ServerPlayer player) {
if (!(player.level() instanceof ServerLevel) || player.level().getServer()
    .getLevel(SpaceMap.SOLAR_SYSTEM) == null) {
return;
}
// the lair data always lives in the solar system level, whatever level the player is in
final HavenLair l = of(player.level().getServer().getLevel(SpaceMap.SOLAR_SYSTEM));
if (l.owed.remove(player.getUUID())) {
l.setDirty();
ProgressManager.grant(player, SACKED);
ModCommon.LOGGER.debug("Free Haven: the key waited for {} (the haven fell while they were away)", player.getScoreboardName());
}
}

static void forget(ServerPlayer player) {
WARNED.remove(player.getUUID());
}

//moves the end of the quiet earlier by the given ticks, keeping the haven marked as sacked
public static void shift(ServerLevel level, long by) {
final HavenLair l = of(level);
if (l.sackedUntil > 0L) {
    // never below 1, so the haven stays marked sacked and the next tick restores the garrison
    l.sackedUntil = Math.max(1L, l.sackedUntil - by);
    l.setDirty();
}
}
public static String state(ServerLevel level, boolean reset) {
final HavenLair l = of(level);
// reset leaves owed players in place
if (reset) {
l.sackedUntil = 0L;
l.ships = SHIPS;
l.turrets = TURRETS;
l.afield = 0;
l.posted = 0;
l.credit.clear();
l.setDirty();
WARNED.clear();
}
return "sackedUntil=" + l.sackedUntil + " now=" + level.getGameTime() + " ships=" + l.ships + " turrets=" + l.turrets + " afield=" + l.afield + " posted=" + l.posted + " credit=" + l.credit.size() + " owed=" + l.owed.size() + " alive=" + Raiders.count(level, centre(), 420.0) + " " + Spoils.state(level) + " reach=" + Math.round(Planetoids.FREE_HAVEN.radius() + 44.0);
}
}
