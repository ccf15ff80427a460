package me.welbevik.unbound.space.combat;

import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.creature.Creature;
import me.welbevik.unbound.creature.CreatureKind;
import me.welbevik.unbound.creature.CreatureRoster;
import me.welbevik.unbound.creature.boss.BossParticle;
import me.welbevik.unbound.creature.drift.Shoals;
import me.welbevik.unbound.progress.ProgressManager;
import me.welbevik.unbound.registry.ModEntities;
import me.welbevik.unbound.registry.ModSounds;
import me.welbevik.unbound.space.ShipEntity;
import me.welbevik.unbound.space.SpaceMap;
import me.welbevik.unbound.space.belt.AsteroidField;
import me.welbevik.unbound.space.ship.ShipRecords;
import me.welbevik.unbound.space.station.Stations;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

//Rockgnawer broods that rise out of asteroid fields at piloted ships,
//plus the ship's pickup of loose item drops.
public final class GnawerSwarm {
//roster id of the swarm creature
private static final String KIND = "rockgnawer";
//most hunters a single ship can have on it at once
public static final int LIMIT = 5;
//pack spacing handed to the shoal
public static final double DASH = 2.6;
//ticks before the same player can be ambushed again
private static final long REST = 6000L;
//default per-check chance of a natural ambush
private static final float CHANCE = 0.011F;
//ships faster than this (blocks per tick) are not ambushed
private static final double SLOW = 2.0;
//ticks between drop pickups
private static final int GATHER = 5;
//ticks between ambush checks
public static final int CHECK = 40;
//chance that a spawned gnawer keeps its loot
private static final float LOOT = 0.35F;
//ship position at the last pickup, to sweep the path in between
private static final Map<ShipEntity, Vec3> TRAIL = new WeakHashMap<>();
/**
 * one shared generator serves the ambush rolls, spawn jitter, loot rolls and pickup pitch
 */
private static final RandomSource RANDOM = RandomSource.create();
public static volatile boolean natural = true;
//per-check ambush chance; 0 or less turns natural ambushes off
public static volatile float chance = CHANCE;
//the swarm creature kind, looked up once
private static @Nullable CreatureKind kind;
/**
 * set after the first roster search, so a missing kind is not searched for again and launch keeps
 * returning 0
 */
private static boolean sought;
//game time of the last ambush per player
private static final Map<UUID, Long> LAST = new ConcurrentHashMap<>();
//ship position at the last ambush check, used to measure speed
private static final Map<ShipEntity, Vec3> SEEN = new WeakHashMap<>();
private GnawerSwarm() {
}
//per-player tick: pickup for the piloted ship and the periodic ambush roll
public static void tick(ServerPlayer player) {
// runs for every player, before the check that they pilot a ship
Raiders.tick(player);
if (!(player.getVehicle() instanceof ShipEntity ship) || ship.pilot() != player
    || !(player.level() instanceof ServerLevel level)) {
    return;
}
// every fifth tick (tickCount 3, 8, 13...) and only while the ship is in space
if (player.tickCount % GATHER == 3 && ship.inSpace()) {
    gather(level, ship, player);
}
// the id offset spreads players over different ticks of the 40-tick cycle
if ((player.tickCount + player.getId() * 11) % CHECK == 29) {
    final Vec3 earlier = SEEN.put(ship, ship.position());
    // with no earlier sample the speed counts as infinite, so the first check never ambushes; 80
    // blocks in 40 ticks is 2.0, still slow enough
    final double speed = earlier == null ? Double.MAX_VALUE
        : earlier.distanceTo(ship.position()) / CHECK;
    notice(player, level, ship, level.getGameTime(), speed);
}
}
//rolls a natural ambush for a slow ship inside a feeding field, away from stations
public static boolean notice(ServerPlayer owner, ServerLevel level, ShipEntity ship, long now, double speed) {
if (!natural || level.dimension() != SpaceMap.SOLAR_SYSTEM
    || owner.isCreative() || owner.isSpectator() || ship.landed() || ship.kit().wrecked()
    || speed > SLOW || RANDOM.nextFloat() >= chance) {
    return false;
}
final Long last = LAST.get(owner.getUUID());
// a stored time later than now (game time went back) does not block an ambush
if (last != null && now >= last && now - last < REST) {
    return false;
}
// no ambush while the ship is already being hunted
if (feeding(level, ship.position()) == null
    || Stations.near(level.dimension(), ship.position(), 320.0) != null
    || Combat.hunters(level, ship) > 0) {
    return false;
} else if (launch(level, ship, 3 + RANDOM.nextInt(3), 0.0) > 0) {
LAST.put(owner.getUUID(), now);
return true;
} else {
return false;
}
}
public static void forget(ServerPlayer player) {
Raiders.forget(player);
LAST.remove(player.getUUID());
}
//the main or cluster field whose widened ellipsoid contains the point, if any
private static AsteroidField.@Nullable Field feeding(ServerLevel level, Vec3 at) {
for (final AsteroidField.Field field : AsteroidField.of(level).fieldsNear(at.x, at.z, 200.0)) {
    // widened ellipsoid, e.g. radius 100 and thick 20 give 110 blocks across and 60 up or down
    if ((field.zone() == AsteroidField.Zone.MAIN
        || field.zone() == AsteroidField.Zone.CLUSTER)
        && (at.x - field.x()) * (at.x - field.x())
        / ((field.radius() * 1.1) * (field.radius() * 1.1))
        + (at.z - field.z()) * (at.z - field.z())
        / ((field.radius() * 1.1) * (field.radius() * 1.1))
        + (at.y - field.y()) * (at.y - field.y())
        / (((field.thick() * 1.5) + 30.0) * ((field.thick() * 1.5) + 30.0)) <= 1.0) {
        return field;
    }
}
return null;
}
//spawns up to n gnawers near the ship (from a nearby rock, or ahead and to the side) and sets them on it
public static int launch(ServerLevel level, ShipEntity ship, int n, double from) {
final CreatureKind kind = kind();
if (kind == null) {
    return 0;
}
// e.g. 3 hunters already on the ship and 5 asked for leaves room for 2
n = Math.min(n, LIMIT - Combat.hunters(level, ship));
if (n <= 0) {
    return 0;
}
final Vec3 at = ship.position().add(0.0, ship.getBbHeight() * 0.5, 0.0);
// a positive distance skips the rock search and spawns that far off the bow
Vec3 point = from > 0.0 ? null : lode(level, at);
if (point == null) {
    final Vec3 dir = Vec3.directionFromRotation(ship.getXRot(), ship.getYRot());
    final Vec3 sideward = dir.cross(new Vec3(0.0, 1.0, 0.0));
    // when the ship points straight up or down the cross product vanishes, so the x axis serves as
    // the side
    final Vec3 side = sideward.lengthSqr() < 1.0E-4 ? new Vec3(1.0, 0.0, 0.0)
        : sideward.normalize();
    final double R1 = from > 0.0 ? from : 70.0;
    // default 70 puts the point 56 ahead, 42 to one side and up to 10 above or below
    point = at.add(dir.scale(R1 * 0.8))
        .add(side.scale((RANDOM.nextBoolean() ? 1.0 : -1.0) * R1 * 0.6))
        .add(0.0, (RANDOM.nextDouble() - 0.5) * 20.0, 0.0);
}
//pull the spawn point closer if it lies outside entity-ticking chunks
if (!level.isPositionEntityTicking(BlockPos.containing(point.x, Mth.clamp(point.y, level.getMinY(), level.getMaxY() - 1), point.z))) {
    // keeps the direction but caps the distance at 44 blocks
    point = at.add(point.subtract(at).normalize().scale(Math.min(point.subtract(at).length(), 44.0)));
}
int spawned = 0;
// counted before spawning so new gnawers take the next pack slots, cycling over 4
final int k0 = Combat.hunters(level, ship);
final int ticks0 = kind.drift() == null ? 0 : kind.drift().ticks("emerge");
for (int k = 0; k < n; k++) {
final Creature creature = ModEntities.creature(kind).get()
    .create(level, EntitySpawnReason.EVENT);
    // stops at the first failed spawn; those already spawned still count
    if (creature == null || creature.drifter() == null) {
        break;
    }
    final Vec3 spot = point.add((RANDOM.nextDouble() - 0.5) * 5.0, (RANDOM.nextDouble() - 0.5) * 4.0, (RANDOM.nextDouble() - 0.5) * 5.0);
    // lowered by half the body height so the body is centred on the spot
    creature.snapTo(spot.x, spot.y - kind.height() * 0.5, spot.z, RANDOM.nextFloat() * 360.0F, 0.0F);
    if (RANDOM.nextFloat() >= LOOT) {
        creature.addTag("unbound.no_loot");
    }
    level.addFreshEntity(creature);
    // each gnawer starts hunting 10 ticks after the previous one, after the emerge time
    Shoals.of(level).adopt(level, creature).pack((k0 + k) % 4, DASH).hunt(ship, ticks0 + k * 10);
    if (ticks0 > 0) {
        creature.triggerAnim("attack", "emerge");
    }
    level.sendParticles(new BossParticle(BossParticle.Kind.GRIT, 0xB9C0C8, 1.3F),
        spot.x, spot.y, spot.z, 10, 0.5, 0.5, 0.5, 0.16);
    level.sendParticles(new BossParticle(BossParticle.Kind.SCALE, 0xFF9A3A, 1.1F),
        spot.x, spot.y, spot.z, 6, 0.4, 0.4, 0.4, 0.2);
    spawned++;
}
// sounds, advancement and log happen only when something spawned
if (spawned > 0) {
level.playSound(null, point.x, point.y, point.z,
    ModSounds.of("act.swarm.launch"), SoundSource.HOSTILE, 3.0F, 0.5F);
level.playSound(null, point.x, point.y, point.z,
    ModSounds.creature(kind, "act"), SoundSource.HOSTILE, 3.0F, 0.8F);
if (ship.pilot() instanceof ServerPlayer pilot) {
    ProgressManager.grant(pilot, "combat/swarm");
}
ModCommon.LOGGER.debug("A swarm of {} rockgnawers goes for ship {} at {}", spawned, ship.base().id(), ship.position());
}
return spawned;
}
//a point just off the surface of the closest suitable rock; metal rocks count as half as far
private static @Nullable Vec3 lode(ServerLevel level, Vec3 at) {
// arrays because the lambda can only change effectively final locals
final double[] bd = {Double.MAX_VALUE};
final Vec3[] bc = {null};
final double limR = 90.0;
AsteroidField.of(level).rocksIn(at.x - limR, at.y - limR, at.z - limR, at.x + limR, at.y + limR, at.z + limR, r -> {
final Vec3 c = new Vec3(r.x(), r.y(), r.z());
final double gap = c.distanceTo(at) - r.reach();
// rocks whose surface is under 14 or over 90 blocks away are skipped
if (gap < 14.0 || gap > limR) {
    return;
}
final double g2 = r.kind() == AsteroidField.Kind.METAL || r.kind() == AsteroidField.Kind.PALLASITE
    ? gap * 0.5 : gap;
if (g2 < bd[0]) {
    bd[0] = g2;
    // point on the side of the rock facing the ship, 1.5 blocks off its surface
    bc[0] = c.add(at.subtract(c).normalize().scale(r.reach() + 1.5));
}
});
return bc[0];
}
//stores loose drops along the ship's path into its hold
private static void gather(ServerLevel level, ShipEntity ship, ServerPlayer pilot) {
int taken = 0;
final Vec3 now = ship.position();
final Vec3 earlier = TRAIL.put(ship, now);
// the first pickup, or a jump over 60 blocks, sweeps only the current box
final Vec3 shift = earlier == null || earlier.distanceToSqr(now) > 60.0 * 60.0 ? Vec3.ZERO
    : earlier.subtract(now);
// stretched back to the last position so drops passed at speed are still caught
final AABB probe = ship.getBoundingBox().expandTowards(shift).inflate(2.5);
for (final ItemEntity drop : level.getEntitiesOfClass(ItemEntity.class, probe,
    d -> d.isAlive() && !d.hasPickUpDelay())) {
    // the store gets a copy; the drop is changed below only if some of it was taken
    final ItemStack took = ShipRecords.store(ship, drop.getItem().copy());
    // nothing stored, drop left as it is
    if (took.getCount() == drop.getItem().getCount()) {
    } else {
    taken = 1;
    if (took.isEmpty()) {
    drop.discard();
    } else {
    drop.setItem(took);
}
}
}
if (taken != 0) {
level.playSound(null, ship.getX(), ship.getY(), ship.getZ(), SoundEvents.ITEM_PICKUP,
    SoundSource.PLAYERS, 0.5F, 0.7F + RANDOM.nextFloat() * 0.3F);
}
}
//looks the swarm kind up in the roster on first use; null if it is missing
private static @Nullable CreatureKind kind() {
if (!sought) {
sought = true;
// if several kinds share the id, the last one wins
for (final CreatureKind k : CreatureRoster.ALL) {
    if (k.id().equals(KIND)) {
        kind = k;
    }
}
}
return kind;
}
}
