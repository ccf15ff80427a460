package me.welbevik.unbound.space.small;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import me.welbevik.unbound.creature.Creature;
import me.welbevik.unbound.creature.CreatureKind;
import me.welbevik.unbound.network.MomentPayload;
import me.welbevik.unbound.notice.Notice;
import me.welbevik.unbound.platform.Services;
import me.welbevik.unbound.progress.ProgressManager;
import me.welbevik.unbound.registry.ModItems;
import me.welbevik.unbound.rocket.World;
import me.welbevik.unbound.rocket.Worlds;
import me.welbevik.unbound.space.ShipEntity;
import me.welbevik.unbound.space.SpaceMap;
import me.welbevik.unbound.space.station.Station;
import me.welbevik.unbound.space.station.Stations;
import me.welbevik.unbound.spectral.Analyst;
import me.welbevik.unbound.spectral.Spectra;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * The rule for the small worlds: their walkable spans, the landings and planetoids a traveller
 * earns by standing on them, and the light caught from a ship.
 */
public final class SmallWorlds {
    /** The span of land worth walking for each small world. */
    private static final Map<World, Double> SPANS = new LinkedHashMap<>();

    static {
        SPANS.put(Worlds.CERES, 4000.0);
        SPANS.put(Worlds.EUROPA, 6000.0);
        SPANS.put(Worlds.IO, 5000.0);
        SPANS.put(Worlds.TITAN, 6000.0);
        SPANS.put(Worlds.ENCELADUS, 4000.0);
        SPANS.put(Worlds.MIRANDA, 4000.0);
        SPANS.put(Worlds.TRITON, 6000.0);
        SPANS.put(Worlds.PLUTO, 5000.0);
        SPANS.put(Worlds.CHARON, 4000.0);
        SPANS.put(Worlds.WANDERER, 3000.0);
    }

    /** Planetoid ids, each mapped to the id of the station that stands for it in space. */
    private static final Map<String, String> PLANETOIDS = new LinkedHashMap<>();

    static {
        PLANETOIDS.put("phobos", "fears_nest");
        PLANETOIDS.put("deimos", "free_haven");
        PLANETOIDS.put("shards", "sundered_shards");
        PLANETOIDS.put("arrokoth", "arrokoth");
    }

    public static final String PLANETOID = "planetoid/";
    /** Ticks that must pass after a catch before the same traveller may catch again. */
    private static final long CATCH_PAUSE = 600;
    /**
     * Keyed weakly by player, so an entry goes once nothing else holds that player; the value is
     * the game time of the last catch.
     */
    private static final Map<ServerPlayer, Long> CAUGHT = new WeakHashMap<>();
    public static final String MET_WHALE = "met/underice_whale";

    private SmallWorlds() {}

    public static boolean is(@Nullable World world) {
        return world != null && SPANS.containsKey(world);
    }

    public static boolean is(ResourceKey<Level> dimension) {
        return is(Worlds.of(dimension));
    }

    public static boolean is(Level level) {
        return is(level.dimension());
    }

    /** The walkable span for a small world, or the given fallback for any other. */
    public static double span(@Nullable World world, double fallback) {
        Double span = world == null ? null : SPANS.get(world);
        return span == null ? fallback : span;
    }

    /** Grants what the small worlds and planetoids give a traveller, and checks for caught light in space. */
    public static void check(ServerPlayer player) {
        Level level = player.level();
        World world = Worlds.of(level.dimension());
        SmallClimate.check(player, world);
        if (is(world)) {
            // Only standing on the ground counts, and riding anything never does.
            if (player.onGround() && !player.isPassenger()) {
                grant(player, world.landingId());
            }
            if (world == Worlds.EUROPA && player.isInWater()) {
                meet(player);
            }
            // A small world ends the check here, so nothing below, including caught light, runs
            // there.
            return;
        }
        if (!SpaceMap.isSpace(level)) return;
        /* Standing on a planetoid's station terrain counts as standing on the planetoid. */
        if (player.onGround() && !player.isPassenger()) {
            for (Map.Entry<String, String> entry : PLANETOIDS.entrySet()) {
                Station station = Stations.byId(entry.getValue());
                // A station counts only in its own space dimension and only when the player is
                // near its terrain.
                if (station != null && station.space().equals(level.dimension())
                        && near(station, player.position(), 4)) {
                    grant(player, PLANETOID + entry.getKey());
                }
            }
        }
        light(player);
    }

    private static boolean near(Station station, Vec3 position, double margin) {
        double dx = position.x - station.center().x, dz = position.z - station.center().z;
        double reach = station.radius() + margin;
        // Squared distances avoid a root: a station of radius 100 with margin 4 gives a reach of
        // 104 and a bound of 10816. The vertical allowance adds a further 24 blocks over the
        // height.
        return dx * dx + dz * dz <= reach * reach
                && Math.abs(position.y - station.center().y) <= station.height() + margin + 24;
    }

    /** A body's light caught by looking at it from a ship with a spectrograph in hand. */
    private static void light(ServerPlayer player) {
        if (!(player.getVehicle() instanceof ShipEntity)) return;
        if (!player.getMainHandItem().is(ModItems.SPECTROGRAPH.get())) return;
        long now = player.level().getGameTime();
        Long last = CAUGHT.get(player);
        // 600 ticks is 30 seconds at the usual 20 ticks a second; the pause starts only once
        // something has truly been caught.
        if (last != null && now - last < CATCH_PAUSE) return;
        Vec3 eye = player.getEyePosition(), look = player.getLookAngle();
        String best = null;
        double bestMargin = Double.MAX_VALUE;
        for (SpaceMap.Body body : SpaceMap.bodies(player.level().dimension())) {
            double margin = miss(eye, look, body.center(), body.radius());
            // Strict comparison: on a tie the body met first keeps the cross-hair, and bodies come
            // before planetoids.
            if (margin < bestMargin) {
                bestMargin = margin;
                best = body.id();
            }
        }
        for (Map.Entry<String, String> entry : PLANETOIDS.entrySet()) {
            Station station = Stations.byId(entry.getValue());
            if (station == null || !station.space().equals(player.level().dimension())) continue;
            double margin = miss(eye, look, station.center(), station.radius());
            if (margin < bestMargin) {
                bestMargin = margin;
                best = entry.getKey();
            }
        }
        // A positive margin means the look misses the body's arc plus its one degree of slack.
        if (best == null || bestMargin > 0) return; // nothing holds the cross-hair
        Spectra.Source source = Spectra.source(best);
        // Each body's light is caught once; a source that is not a body, or one already held, sets
        // no pause.
        if (source == null || !source.body() || ProgressManager.of(player).has(source.key())) return;
        CAUGHT.put(player, now);
        Notice.send(player, Notice.Kind.DONE, Component.translatable("message.unbound.spectral.body.caught", name(best)));
        Analyst.catchLight(player, best, null);
    }

    /** The angle to a body off the cross-hair, less the body's own arc, in radians. */
    private static double miss(Vec3 eye, Vec3 look, Vec3 center, double radius) {
        Vec3 to = center.subtract(eye);
        double distance = to.length();
        // Standing inside a body gives the largest margin, so it is never chosen.
        if (distance <= radius) return Double.MAX_VALUE; // the traveller is on it
        // Rounding can push the cosine just past 1 or -1, where acos returns NaN; the clamp keeps
        // it in range.
        double angle = Math.acos(Math.max(-1, Math.min(1, to.dot(look) / distance)));
        // Radius 100 at distance 1000 gives asin(0.1) ≈ 0.1002 rad plus 1 degree (0.0175), about
        // 0.118 rad of arc.
        double size = Math.asin(radius / distance) + Math.toRadians(1);
        return angle - size;
    }

    private static Component name(String id) {
        // Planetoid ids take their own translation key; all others are named through the solar
        // map.
        return PLANETOIDS.containsKey(id) ? Component.translatable("space.unbound.body." + id)
                : SpaceMap.name(SpaceMap.byId(id));
    }

    private static void meet(ServerPlayer player) {
        if (ProgressManager.of(player).has(MET_WHALE)) return;
        List<Creature> near = player.level().getEntitiesOfClass(Creature.class,
                player.getBoundingBox().inflate(24),
                creature -> creature.getBbWidth() >= 2.5f
                        && creature.kind().move() == CreatureKind.Move.SWIM);
        if (near.isEmpty()) return;
        // The first match in the list sets where the moment plays.
        Creature whale = near.get(0);
        grant(player, MET_WHALE);
        Services.NETWORK.sendToPlayer(player, new MomentPayload("fauna/whale_meet",
                whale.getX(), whale.getY() + whale.getBbHeight() * 0.5, whale.getZ(),
                0x58F0DC, -1, player.level().getGameTime(), false, 0));
    }

    private static void grant(ServerPlayer player, String advancement) {
        // Granting only when missing keeps repeated ticks from granting again.
        if (!ProgressManager.of(player).has(advancement)) ProgressManager.grant(player, advancement);
    }
}
