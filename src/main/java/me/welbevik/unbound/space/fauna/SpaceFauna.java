package me.welbevik.unbound.space.fauna;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import me.welbevik.unbound.creature.Ability;
import me.welbevik.unbound.creature.Creature;
import me.welbevik.unbound.creature.CreatureCensus;
import me.welbevik.unbound.creature.CreatureKind;
import me.welbevik.unbound.creature.CreatureRoster;
import me.welbevik.unbound.creature.boss.BossParticle;
import me.welbevik.unbound.creature.drift.Shoal;
import me.welbevik.unbound.creature.drift.Shoals;
import me.welbevik.unbound.network.FaunaPayload;
import me.welbevik.unbound.platform.Services;
import me.welbevik.unbound.progress.ProgressManager;
import me.welbevik.unbound.registry.ModEntities;
import me.welbevik.unbound.registry.ModSounds;
import me.welbevik.unbound.space.ShipEntity;
import me.welbevik.unbound.space.SpaceMap;
import me.welbevik.unbound.space.anomaly.HoleJet;
import me.welbevik.unbound.space.anomaly.PlanetNine;
import me.welbevik.unbound.space.belt.AsteroidField;
import me.welbevik.unbound.space.devourer.Devourer;
import me.welbevik.unbound.space.far.deep.DeepFauna;
import me.welbevik.unbound.space.far.deep.DeepRoad;
import me.welbevik.unbound.space.far.weave.WeaveFauna;
import me.welbevik.unbound.space.far.weave.WeaveRoad;
import me.welbevik.unbound.space.realm.RealmCurrents;
import me.welbevik.unbound.space.realm.RealmLayouts;
import me.welbevik.unbound.space.realm.RealmSpaces;
import me.welbevik.unbound.space.scan.ScanMark;
import me.welbevik.unbound.space.scan.ScanSources;
import me.welbevik.unbound.space.station.Station;
import me.welbevik.unbound.space.station.Stations;
import me.welbevik.unbound.space.station.own.OwnStation;
import me.welbevik.unbound.space.station.own.OwnStations;
import me.welbevik.unbound.worldgen.DriftLayout;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Drift fauna in open space: habitats registered per dimension hand biome sites to a placement roll
 * near each player, and disturbed rock can rouse ambushers.
 */
public final class SpaceFauna {

    public static final String MET = "fauna/";
    /** Progress key granted when a shoal is scanned. */
    public static final String SCANNED = MET + "scanned";

    public record Site(String key, Vec3 center, double radius, double thick, boolean anchored) {
        public Site(String key, Vec3 center, double radius, double thick) {
            this(key, center, radius, thick, false);
        }
    }

    /** A habitat: a registered source handing its share of biome sites to the roll - a belt, a realm island, the weave. */
    @FunctionalInterface
    public interface Habitat {
        void sites(ServerLevel level, Vec3 from, Consumer<Site> sink);
    }

    private static final Map<ResourceKey<Level>, List<Habitat>> HABITATS =
            new ConcurrentHashMap<>();

    private static final List<CreatureKind> VOID_KINDS = new ArrayList<>();
    private static final List<CreatureKind> ROCK_KINDS = new ArrayList<>();

    private static final RandomSource RANDOM = RandomSource.create();
    /** Signature of the flock news last sent to each player, to suppress duplicates. */
    private static final Map<UUID, Long> SENT = new ConcurrentHashMap<>();

    /** Game time of the last rock rousing per player. */
    private static final Map<UUID, Long> ROUSED = new ConcurrentHashMap<>();
    // Kill switch (debug): false - no new shoals are placed, existing shoals live out their time.
    public static volatile boolean populate = true;

    static {
        // HABITATS, the kind lists and RANDOM are declared above this block and must stay there:
        // the static initialiser runs in order, and register needs the map to exist. Kinds
        // spawning on neither "rock" nor "void" are never placed here.
        for (CreatureKind k : CreatureRoster.ALL) {
            if (k.move() != CreatureKind.Move.DRIFT || k.spawn() == null) continue;
            if (k.spawn().on().equals("rock")) ROCK_KINDS.add(k);
            else if (k.spawn().on().equals("void")) VOID_KINDS.add(k);
        }
        // Built-in habitats of the solar system: the belts and the sunward bodies.
        register(SpaceMap.SOLAR_SYSTEM, SpaceFauna::belts);
        register(SpaceMap.SOLAR_SYSTEM, SpaceFauna::sunward);
        ScanSources.register(SpaceMap.SOLAR_SYSTEM, SpaceFauna::scan);
        register(WeaveRoad.UNDERWEAVE, WeaveFauna::sites);
        ScanSources.register(WeaveRoad.UNDERWEAVE, SpaceFauna::scan);
        register(DeepRoad.UNDERDEEP, DeepFauna::sites);
        ScanSources.register(DeepRoad.UNDERDEEP, SpaceFauna::scan);
        // The realms are built in too.
        for (ResourceKey<Level> realm : java.util.List.of(RealmSpaces.INTERRIFT, RealmSpaces.DEPTHS)) {
            register(realm, SpaceFauna::realm);
            ScanSources.register(realm, SpaceFauna::scan);
        }
        // Drift fauna is pushed out of the sphere around Planet Nine.
        Shoals.avoid(SpaceMap.SOLAR_SYSTEM, pos -> {
            double reach = 200.0;
            Vec3 d = pos.subtract(PlanetNine.CENTER);
            // Returns an outward push inside 200 blocks, null elsewhere. Within one block of the
            // centre it points up, since a near-zero vector cannot be normalised.
            return d.lengthSqr() < reach * reach
                    ? (d.lengthSqr() < 1 ? new Vec3(0, 1, 0) : d.normalize()) : null;
        });
        // Drift fauna is pushed clear of the hole's jet.
        Shoals.avoid(SpaceMap.SOLAR_SYSTEM, pos -> {
            double along = HoleJet.along(pos);
            // along is the position's coordinate on the jet axis; rel is its offset from the axis,
            // which is what reach is measured against.
            if (Math.abs(along) > 6100.0) return null;
            Vec3 rel = pos.subtract(PlanetNine.CENTER).subtract(PlanetNine.AXIS.scale(along));
            double reach = HoleJet.core(along) * 3.0 + 40.0;
            if (rel.lengthSqr() >= reach * reach) return null;
            if (rel.lengthSqr() < 1) {
                // On the axis itself any perpendicular will do. The cross product with X vanishes
                // when the axis lies along X, hence the Z fallback.
                Vec3 side = PlanetNine.AXIS.cross(new Vec3(1, 0, 0));
                return side.lengthSqr() < 1.0e-4 ? new Vec3(0, 0, 1) : side.normalize();
            }
            return rel.normalize();
        });
    }

    /** Registers a habitat in a dimension: fauna will lurk where it points. */
    public static void register(ResourceKey<Level> space, Habitat habitat) {
        // Copy-on-write lists let habitats register while a tick iterates them.
        HABITATS.computeIfAbsent(space, k -> new CopyOnWriteArrayList<>()).add(habitat);
    }

    private SpaceFauna() {
    }

    /** Per-player tick: placement roll every two seconds, flock news every second. */
    public static void tick(ServerPlayer player) {
        if (!(player.level() instanceof ServerLevel level)) return;
        Devourer.tick(level);
        List<Habitat> habitats = HABITATS.get(level.dimension());
        // Without registered habitats the store is only peeked, so existing shoals still tick and
        // report but none are placed here.
        Shoals shoals = habitats == null ? Shoals.peek(level) : Shoals.of(level);
        if (shoals == null) {
            // A player who leaves shoal-less space is sent one empty list, only if something was
            // sent before.
            if (player.tickCount % 20 == 3 && SENT.remove(player.getUUID()) != null) {
                send(player, List.of());
            }
            return;
        }
        shoals.tick(level);
        // Every 40 ticks, offset by entity id so players spread their rolls over different ticks.
        if (habitats != null && populate && (player.tickCount + player.getId() * 7) % 40 == 13 && !player.isSpectator()) {
            populate(player, level, habitats, shoals);
        }
        if (player.tickCount % 20 == 3) news(player, level, shoals);
    }

    /** On leaving: drops the player's sent and rousing state. */
    public static void forget(ServerPlayer player) {
        SENT.remove(player.getUUID());
        ROUSED.remove(player.getUUID());
    }

    private static void populate(ServerPlayer player, ServerLevel level, List<Habitat> habitats, Shoals shoals) {
        Entity subject = subject(player);
        Vec3 from = subject.position();
        List<Site> sites = new ArrayList<>(2);
        for (Habitat h : habitats) h.sites(level, from, sites::add);
        for (Shoal shoal : shoals.all()) {
            // Being within 48 blocks of a real shoal grants its species even when no site is
            // offered.
            if (shoal.real() && shoal.at().distanceToSqr(from) < 48 * 48) {
                ProgressManager.grant(player, MET + shoal.kind.id());
            }
        }
        if (sites.isEmpty()) return;
        for (CreatureKind kind : VOID_KINDS) {
            CreatureKind.Spawn spawn = kind.spawn();
            Site pick = null;
            int seen = 0;
            for (Site s : sites) {
                // Reservoir pick over the matching sites: the n-th match replaces the choice with
                // chance 1/n, so each of three matching sites ends up picked with chance 1/3
                // without building a filtered list.
                if (spawn.biomes().contains(s.key()) && RANDOM.nextInt(++seen) == 0) pick = s;
            }
            // weight is a percentage tripled: weight 10 gives a 30 % roll, and 34 or more always
            // passes.
            if (pick == null || RANDOM.nextInt(100) >= spawn.weight() * 3) continue;
            int present = 0;
            for (Shoal s : shoals.all()) {
                if (s.kind == kind && s.at().distanceToSqr(from) < 800.0 * 800.0) present += s.count();
            }
            // Room is checked twice: against own shoals within 800 blocks and against the live
            // census within 128 blocks. Either one without space for a minimum group skips the
            // kind.
            if (present + spawn.groupMin() > spawn.limit()
                    || CreatureCensus.around(level, kind, from.x, from.z, 128.0) + spawn.groupMin() > spawn.limit()) continue;
            // Because present + groupMin fit under the limit, head is never below groupMin. For
            // example, with limit 12, present 5 and a roll of 4..8, at most 7 are placed. groupMax
            // must not be below groupMin.
            int head = Math.min(spawn.limit() - present,
                    spawn.groupMin() + RANDOM.nextInt(spawn.groupMax() - spawn.groupMin() + 1));
            if (pick.anchored()) {
                // Anchored: the shoal sits on the site itself.
                Vec3 anchor = pick.center().add(0, pick.thick() * 0.5, 0);
                // Not within 160 blocks of the player.
                if (anchor.distanceToSqr(from) < 160.0 * 160.0) continue;
                if (taken(shoals, kind, pick.center(), pick.radius() + 40.0)) continue;
                // Not on a station's berth.
                if (docked(level, anchor, pick.radius())) continue;
                shoals.add(level, kind, anchor, head, anchor, pick.radius() + 24.0, pick.thick() + 12.0);
                continue;
            }
            // 25-60 blocks out horizontally, within ±15 vertically.
            Vec3 watch = near(from, 25.0, 60.0);
            Vec3 at = place(level, pick, from, watch, subject.getDeltaMovement());
            if (at == null) continue;
            shoals.add(level, kind, at, head, watch, 70.0, 24.0).head(watch);
        }
    }

    /** Standoff from a foreign station: wider in realm spaces. */
    private static double berth(ResourceKey<Level> dim) {
        return RealmLayouts.of(dim) != null ? 330.0 : 220.0;
    }

    /** Whether a spot lies on a station's berth or within the cordon of an own station still under construction. */
    private static boolean docked(ServerLevel level, Vec3 spot, double pad) {
        ResourceKey<Level> dim = level.dimension();
        for (Station s : Stations.in(dim)) {
            // Own stations keep a fixed 130-block standoff. Others use the berth. The test is a
            // vertical cylinder widened by reach above and below.
            double reach = (OwnStations.known(s.id()) != null ? 130.0 : berth(dim)) + pad + s.radius();
            double dx = spot.x - s.center().x;
            double dz = spot.z - s.center().z;
            if (dx * dx + dz * dz < reach * reach
                    && Math.abs(spot.y - s.center().y) < s.height() + reach) return true;
        }
        for (OwnStation own : OwnStations.of(level.getServer()).all()) {
            if (own.built()) continue;
            SpaceMap.Body body = SpaceMap.byId(own.body());
            // Only unbuilt own stations whose body lies in this dimension keep the cordon, a
            // sphere of 174 blocks plus pad.
            double reach = 174.0 + pad;     // the build's cordon
            if (body != null && dim.equals(SpaceMap.spaceOf(body)) && own.center().distanceToSqr(spot) < reach * reach) return true;
        }
        return false;
    }

    private static boolean taken(Shoals shoals, CreatureKind kind, Vec3 pos, double radius) {
        for (Shoal s : shoals.all()) {
            if (s.kind == kind && s.home().distanceToSqr(pos) < radius * radius) return true;
        }
        return false;
    }

    private static Vec3 near(Vec3 from, double min, double max) {
        double a = RANDOM.nextDouble() * Math.PI * 2.0;
        double r = min + RANDOM.nextDouble() * (max - min);
        return from.add(Math.cos(a) * r, (RANDOM.nextDouble() - 0.5) * 30.0, Math.sin(a) * r);
    }

    private static @Nullable Vec3 place(ServerLevel level, Site site, Vec3 from, Vec3 watch, Vec3 velocity) {
        double speed = velocity.length();
        for (int i = 0; i < 6; i++) {
            Vec3 dir;
            // Above 0.3 blocks per tick, the first four of six tries aim ahead of the motion,
            // within about ±0.55 sideways. The rest are random, flattened vertically.
            if (speed > 0.3 && i < 4) {        // ahead of the motion, with a spread
                dir = velocity.scale(1.0 / speed)
                        .add((RANDOM.nextDouble() - 0.5) * 1.1, (RANDOM.nextDouble() - 0.5) * 0.4, (RANDOM.nextDouble() - 0.5) * 1.1)
                        .normalize();
            } else {
                dir = new Vec3(RANDOM.nextGaussian(), RANDOM.nextGaussian() * 0.25, RANDOM.nextGaussian()).normalize();
            }
            // 200-300 blocks from the watch point, so with the 190-block check the shoal appears
            // beyond view rather than beside the player.
            Vec3 candidate = watch.add(dir.scale(200.0 + RANDOM.nextDouble() * 100.0));
            double dx = (candidate.x - site.center().x) / site.radius();
            double dz = (candidate.z - site.center().z) / site.radius();
            double dy = (candidate.y - site.center().y) / site.thick();
            // Normalised ellipsoid test against the site; 1.3 admits points slightly outside it.
            if (dx * dx + dy * dy + dz * dz > 1.3) continue;                      // within the biome plus a touch of slack
            if (candidate.distanceToSqr(from) < 190 * 190) continue;               // not too close to the player
            if (docked(level, candidate, 0.0)) continue;                           // not on a berth
            // The negative pad shrinks the berth by 60 blocks for the watch point. With berth 220
            // and station radius 50, the candidate needs 270 blocks of clearance and the watch
            // point only 210.
            if (docked(level, watch, -60.0)) continue;                             // nor the watch point near one
            return candidate;
        }
        return null;
    }

    private static void belts(ServerLevel level, Vec3 from, Consumer<Site> sink) {
        for (AsteroidField.Field f : AsteroidField.of(level).fieldsNear(from.x, from.z, 400.0)) {
            // The site is given the same widened radius and thickness as this test, so placement
            // checks against the same ellipsoid.
            double rx = (from.x - f.x()) / (f.radius() * 1.15);
            double rz = (from.z - f.z()) / (f.radius() * 1.15);
            // The belt has thickness: fauna lurks within the body, not beyond the field's sheet.
            double ry = (from.y - f.y()) / (f.thick() * 1.6 + 40.0);
            if (rx * rx + ry * ry + rz * rz > 1.0) continue;
            String key = switch (f.zone()) {
                case MAIN -> "belt_main";
                case TROJAN -> "belt_trojan";
                case KUIPER -> "belt_kuiper";
                case CLUSTER -> "cluster";
                // VOID fields give no site.
                case VOID -> null;
            };
            if (key != null) sink.accept(new Site(key, new Vec3(f.x(), f.y(), f.z()), f.radius() * 1.15, f.thick() * 1.6 + 40.0));
        }
    }

    /**
     * Realm habitats: islands within reach, current tubes near the player's height and the ring around
     * hole portals. Current and hole keys differ between the Interrift and the Depths.
     */
    private static void realm(ServerLevel level, Vec3 from, Consumer<Site> sink) {
        ResourceKey<Level> dim = level.dimension();
        DriftLayout layout = RealmLayouts.of(dim);
        // Only within this height band; above or below it no realm sites are offered.
        if (layout == null || from.y < -328.0 || from.y > 327.0) return;
        double half = 330.0;
        // The box query is ±330 horizontally and ±140 vertically, then trimmed to a 330-block
        // sphere.
        layout.forEach(from.x - half, from.y - 140, from.z - half, from.x + half, from.y + 140, from.z + half, s -> {
            Vec3 center = new Vec3(s.x(), s.y(), s.z());
            if (center.distanceToSqr(from) < 330.0 * 330.0) {
                // Keyed by the island's kind.
                sink.accept(new Site("isle_" + layout.kind(s.kind()).id(), center, layout.reach(s) + 14.0,
                        Math.max(layout.top(s) - s.y(), s.y() - layout.bottom(s)) + 10.0, true));
            }
        });
        // Stakeout at a current: it lives in the tube's flow.
        boolean deep = RealmSpaces.DEPTHS.equals(dim);
        String draught = deep ? "magma_current" : "void_current";
        String hole = deep ? "vent" : "rift";
        double[] p = new double[3];
        for (RealmCurrents.Tube tube : RealmCurrents.near(dim, from.x, from.z, 330.0)) {
            // Sampled 220 blocks upstream of the player's angle.
            tube.at(Math.atan2(from.z, from.x) - Math.signum(tube.flow()) * 220.0 / tube.radius(), p);
            Vec3 c = new Vec3(p[0], p[1], p[2]);
            // Only tubes within 160 blocks of the player's height.
            if (Math.abs(c.y - from.y) < 160) sink.accept(new Site(draught, c, 30.0, 20.0, true));
        }
        // Stakeout around hole portals.
        for (RealmSpaces.Portal p2 : RealmSpaces.portals(dim)) {
            if (p2.shape() != RealmSpaces.Shape.HOLE) continue;
            // The site spans reach in both radius and thickness, a sphere around the portal body.
            double reach = p2.body().radius() + 1700.0;
            if (from.distanceToSqr(p2.body().center()) < reach * reach) {
                sink.accept(new Site(hole, p2.body().center(), reach, reach));
            }
        }
    }

    /** Sunward habitats: the space around Mercury and Venus, outside low orbit. */
    private static void sunward(ServerLevel level, Vec3 from, Consumer<Site> sink) {
        for (SpaceMap.Body body : new SpaceMap.Body[]{ SpaceMap.MERCURY, SpaceMap.VENUS }) {
            double dist = from.distanceTo(body.center());
            // Offered from 140 to 1700 blocks above the surface. The site reaches 1900 so
            // candidates thrown 200-300 blocks outward still fall inside.
            if (dist > body.radius() + 140.0 && dist < body.radius() + 1700.0) {
                sink.accept(new Site("near_" + body.id(), body.center(),
                        body.radius() + 1900.0, body.radius() + 1900.0));
            }
        }
    }

    /**
     * A disturbed block: the {@code on="rock"} kinds whose biomes list the block are rolled by their weight,
     * and the first that hits rouses an ambush at the point.
     */
    public static void disturbed(ServerLevel level, Vec3 at, BlockState state, @Nullable Entity subject) {
        if (ROCK_KINDS.isEmpty() || !HABITATS.containsKey(level.dimension())) return;
        Identifier block = BuiltInRegistries.BLOCK.getKey(state.getBlock());
        Player pilot = subject instanceof Player p ? p : subject instanceof ShipEntity s ? s.pilot() : null;
        if (pilot == null || pilot.isSpectator()) return;   // a spectator does not disturb rock
        // Own blocks are keyed by path, foreign blocks by their full id.
        String habitat = block.getNamespace().equals("unbound") ? block.getPath() : block.toString();
        for (CreatureKind kind : ROCK_KINDS) {
            CreatureKind.Spawn spawn = kind.spawn();
            if (!spawn.biomes().contains(habitat)) continue;
            // Ore triples the chance.
            if (RANDOM.nextInt(100) >= spawn.weight() * (block.getPath().endsWith("_ore") ? 3 : 1)) continue;
            long now = level.getGameTime();
            Long last = ROUSED.get(pilot.getUUID());
            // Per-pilot cooldown of 400 ticks (20 s). If game time runs backwards (now < last),
            // the cooldown is ignored. This returns rather than continues: the first kind that
            // passes its roll ends the call, whether or not it spawns.
            if (last != null && now - last < 400 && now >= last) return;
            if (CreatureCensus.around(level, kind, at.x, at.z, 64.0) >= spawn.limit()) return;
            ROUSED.put(pilot.getUUID(), now);
            // The first one surfaces at the point, the rest fan out around it.
            int group = Math.min(spawn.limit() - CreatureCensus.around(level, kind, at.x, at.z, 64.0),
                    spawn.groupMin() + RANDOM.nextInt(spawn.groupMax() - spawn.groupMin() + 1));
            for (int i = 0; i < Math.max(1, group); i++) {
                Vec3 port = i == 0 ? at
                        : at.add((RANDOM.nextDouble() - 0.5) * 1.6, (RANDOM.nextDouble() - 0.5) * 1.6, (RANDOM.nextDouble() - 0.5) * 1.6);
                // A creative player is not hunted; a player sitting in a ship makes the ship the target.
                rouse(level, kind, port, pilot.isCreative() ? null
                        : subject instanceof Player && pilot.getVehicle() instanceof me.welbevik.unbound.space.ShipEntity hullAt ? hullAt : subject);
            }
            return;
        }
    }

    /** The beam kills every living creature of a {@code POP} shoal lying within 1.2 blocks of its segment. */
    public static void beamed(ServerLevel level, ShipEntity beam, Vec3 from, Vec3 dir, double length) {
        Shoals shoals = Shoals.peek(level);
        if (shoals == null) return;
        for (Shoal shoal : shoals.all()) {
            if (!shoal.real() || !shoal.kind.has(Ability.POP)) continue;
            // 40 blocks of slack, since a shoal's members spread around its reported position.
            if (shoal.at().distanceToSqr(from) > (length + 40) * (length + 40)) continue;
            // Only this shoal's kind inside the segment's box.
            for (Creature hit : level.getEntitiesOfClass(Creature.class,
                    new AABB(from, from.add(dir.scale(length))).inflate(2.0),
                    c -> c.kind() == shoal.kind && c.isAlive())) {
                Vec3 rel = hit.position().add(0, hit.getBbHeight() * 0.5, 0).subtract(from);
                double along = rel.dot(dir);
                // Only points strictly between the ends count. dir must be unit length for along
                // to be a distance.
                if (along <= 0 || along >= length) continue;
                // 1.44 is 1.2 squared, the perpendicular distance from the segment to the body's
                // mid-height.
                if (rel.subtract(dir.scale(along)).lengthSqr() < 1.44) {
                    hit.hurtServer(level, level.damageSources().generic(), Float.MAX_VALUE);
                }
            }
        }
    }

    /**
     * Spawns a roused creature at the point and adopts it into a shoal hunting the subject,
     * with an emergence flare and sounds.
     */
    public static @Nullable Creature rouse(ServerLevel level, CreatureKind kind, Vec3 at, @Nullable Entity subject) {
        Creature ambusher = ModEntities.creature(kind).get().create(level, EntitySpawnReason.TRIGGERED);
        // No spawn when the entity cannot be created or carries no drifter.
        if (ambusher == null || ambusher.drifter() == null) return null;
        // Lowered by half the kind's height so the body is centred on the point.
        ambusher.snapTo(at.x, at.y - kind.height() * 0.5, at.z, RANDOM.nextFloat() * 360, 0);
        level.addFreshEntity(ambusher);
        // Emerge time from the drift data: the ambush winds up in sight.
        int emerge = kind.drift() == null ? 0 : kind.drift().ticks("emerge");
        Shoals.of(level).adopt(level, ambusher).hunt(subject, emerge);
        if (emerge > 0) ambusher.triggerAnim("attack", "emerge");
        // The emergence flare.
        level.sendParticles(new BossParticle(BossParticle.Kind.GRIT, 0xB9C0C8, 1.2f), at.x, at.y, at.z,
                16, 0.4, 0.4, 0.4, 0.14);
        level.sendParticles(new BossParticle(BossParticle.Kind.SCALE, 0xFF9A3A, 1.0f), at.x, at.y, at.z,
                8, 0.3, 0.3, 0.3, 0.18);
        level.playSound(null, at.x, at.y, at.z, ModSounds.of("act.fauna.rouse"), SoundSource.HOSTILE, 1.4f, 0.6f);
        level.playSound(null, at.x, at.y, at.z, ModSounds.creature(kind, "act"), SoundSource.HOSTILE, 1.4f, 1.0f);
        return ambusher;
    }

    /**
     * Scan source: lurking lure shoals in range show as caches, other shoals not on the hunt as fauna marks.
     */
    private static void scan(ServerLevel level, ServerPlayer player, Vec3 from, double range, Consumer<ScanMark> sink) {
        Shoals shoals = Shoals.peek(level);
        if (shoals == null) return;
        for (Shoal shoal : shoals.all()) {
            // A lurking lure shoal reads as a cache.
            if (shoal.lurking() && shoal.kind.has(Ability.LURE) && shoal.at().distanceToSqr(from) <= range * range) {
                Vec3 at = shoal.at();
                boolean deep = RealmSpaces.DEPTHS.equals(level.dimension());
                // The cache is named after the kind of island it sits on.
                DriftLayout layout = RealmLayouts.of(level.dimension());
                DriftLayout.Island carrier = layout == null ? null
                        : layout.islandAt(at.x, at.y - 6.0, at.z);
                String motif = "space.unbound.realm.scan.";
                String cls = carrier == null || layout == null ? "" : layout.kind(carrier.kind()).id();
                // Only these four island ids have cache names. Anything else, including no island
                // or no realm layout, falls back to rock in the Depths and isle elsewhere.
                if (!cls.equals("rock") && !cls.equals("slag") && !cls.equals("isle") && !cls.equals("comb"))
                    cls = deep ? "rock" : "isle";   // the fallback per realm
                sink.accept(new ScanMark(ScanMark.Kind.CACHE, at.x, at.y, at.z,
                        motif + (deep ? "casket" : "capsule"), motif + "cache_on." + cls, 5.0f));
                continue;
            }
            if (shoal.manner == Shoal.Manner.HUNT || shoal.at().distanceToSqr(from) > range * range) continue;
            Vec3 at = shoal.at();
            sink.accept(new ScanMark(ScanMark.Kind.OTHER, at.x, at.y, at.z,
                    "entity.unbound." + shoal.kind.id(), "space.unbound.fauna.shoal", 12.0f));
            // Scanning is discovery: grants the species and the first sighting. Hunting shoals are skipped above.
            ProgressManager.grant(player, MET + shoal.kind.id());
            ProgressManager.grant(player, SCANNED);
        }
    }

    /**
     * Flock news: the shoals not on the hunt within 800 blocks. Sent when the signature changes; a new
     * set replaces the previous one entirely.
     */
    private static void news(ServerPlayer player, ServerLevel level, Shoals shoals) {
        Vec3 at = player.position();
        List<FaunaPayload.Flock> flocks = new ArrayList<>();
        long sig = 17;
        for (Shoal shoal : shoals.all()) {
            Vec3 pos = shoal.at();
            if (shoal.manner == Shoal.Manner.HUNT || pos.distanceToSqr(at) > 800.0 * 800.0) continue;
            Vec3 pace = shoal.pace();
            flocks.add(new FaunaPayload.Flock(shoal.id, shoal.kind.id(),
                    (float) pos.x, (float) pos.y, (float) pos.z,
                    (float) pace.x, (float) pace.y, (float) pace.z,
                    shoal.count(), shoal.mood(), shoal.real()));
            // Pace is rounded to tenths, so jitter below 0.05 per axis does not count as a change
            // and trigger a resend.
            sig = ((sig * 31 + shoal.id) * 31 + shoal.count() * 8 + shoal.mood() * 2 + (shoal.real() ? 1 : 0)) * 31
                    + Math.round(pace.x * 10) * 961 + Math.round(pace.y * 10) * 31 + Math.round(pace.z * 10);
        }
        // Folding in the 200-tick bucket changes the signature every 10 seconds, so the list is
        // resent then even if nothing moved.
        sig = sig * 31 + level.getGameTime() / 200;   // refresh every 200 ticks
        Long previous = SENT.get(player.getUUID());
        // && binds tighter than ||. The send is skipped when the signature is unchanged, or when
        // nothing was ever sent and there is nothing to show. Once something was sent, an empty
        // list still goes out so the client drops its flocks.
        if (previous != null && previous == sig || previous == null && flocks.isEmpty()) return;
        SENT.put(player.getUUID(), sig);
        send(player, flocks);
    }

    private static void send(ServerPlayer player, List<FaunaPayload.Flock> flocks) {
        if (Services.NETWORK.canSend(player, FaunaPayload.TYPE)) {
            Services.NETWORK.sendToPlayer(player, new FaunaPayload(flocks));
        }
    }

    /** Places a shoal of the given size at the point. */
    public static Shoal summon(ServerLevel level, CreatureKind kind, Vec3 pos, int count) {
        // Home is the placement point itself.
        return Shoals.of(level).add(level, kind, pos, count, pos, 90.0, 28.0);
    }

    /** The void-dwelling drift kinds. */
    public static List<CreatureKind> kinds() {
        return List.copyOf(VOID_KINDS);
    }

    /** The nearest shoal, optionally of a given kind. */
    public static @Nullable Shoal nearest(ServerLevel level, @Nullable CreatureKind kind, Vec3 from) {
        Shoals shoals = Shoals.peek(level);
        Shoal best = null;
        if (shoals != null) {
            for (Shoal s : shoals.all()) {
                if (kind != null && s.kind != kind) continue;
                if (best == null || s.at().distanceToSqr(from) < best.at().distanceToSqr(from)) best = s;
            }
        }
        // Null when the level has no shoal store or nothing matches.
        return best;
    }

    /** Where to watch from (the ship the player sits in, otherwise the player). */
    public static Entity subject(Player player) {
        // Any vehicle counts, not only ships.
        return player.getVehicle() != null ? player.getVehicle() : player;
    }
}
