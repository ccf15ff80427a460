package me.welbevik.unbound.rocket;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.api.travel.Craft;
import me.welbevik.unbound.api.travel.Destination;
import me.welbevik.unbound.api.travel.Road;
import me.welbevik.unbound.progress.Progress;
import me.welbevik.unbound.space.SpaceMap;
import me.welbevik.unbound.space.small.SmallWorlds;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Travel destinations added by addons through {@link #add}, with the extra map data that the destination itself
 * does not hold.
 */
@SuppressWarnings("unused") // public API
public final class AddonWorlds {

    /**
     * Where in space an addon world shows up. {@code angle} is in degrees; the other values are passed on to the
     * space map body.
     */
    public record Ball(double radius, float angle, float tilt, float day, int haze, int glint) {
    }

    /** One addon world to be added. */
    public record Spec(
            String id, ResourceKey<Level> dimension, @Nullable String discovery, RocketTier tier,
            int fuel, boolean clouds, float orbit, float gravity, @Nullable String module,
            boolean shipOnly, String name, Identifier chart, Identifier sprite,
            @Nullable Float mapAngle, @Nullable String moonOf, @Nullable Ball ball) {
    }

    /** Small extras of an addon world, they are not part of the destination interface. */
    public record Extra(
            World world, String name, Identifier chart, Identifier sprite,
            float mapAngle, @Nullable World parent, boolean shipOnly, float mapSize) {
    }

    /**
     * Concurrent collections, so reads may run alongside add without a lock.
     */
    private static final Map<String, Extra> EXTRAS = new ConcurrentHashMap<>();
    private static final List<World> LIST = new CopyOnWriteArrayList<>();
    private static final Map<String, View> VIEWS = new ConcurrentHashMap<>();

    private AddonWorlds() {
    }

    /**
     * Registers an addon world. Throws if the id or dimension is already taken, the module is unknown or does not
     * fit the tier, or the moon's parent is not a known space road destination.
     */
    public static World add(Spec spec) {
        // All checks, including the moon's ball in body(), run before any map or list changes, so
        // a failed add leaves nothing half registered.
        if (Worlds.byId(spec.id()) != null) {
            throw new IllegalArgumentException("Destination " + shown(spec.id()) + " already exists");
        }
        var existing = Worlds.of(spec.dimension());
        if (existing != null) {
            throw new IllegalArgumentException("Dimension " + spec.dimension().identifier()
                    + " is already destination " + shown(existing.id()));
        }

        RocketModule module = null;
        if (spec.module() != null) {
            // The loop has no break, so when two modules share an id the last one wins.
            for (var candidate : RocketModule.values()) {
                if (candidate.id().equals(spec.module())) {
                    module = candidate;
                }
            }
            if (module == null || !module.fits(spec.tier())) {
                throw new IllegalArgumentException("Unknown rocket module or one of another road: "
                        + spec.module());
            }
        }

        World parent = null;
        if (spec.moonOf() != null) {
            parent = Worlds.byId(spec.moonOf());
            // A moon may only circle a destination on the space road.
            if (parent == null || parent.tier().route() != Route.SPACE) {
                throw new IllegalArgumentException("Unknown space road destination " + shown(spec.moonOf())
                        + " for the moon " + shown(spec.id()));
            }
        }

        var world = new World(spec.id(), spec.dimension(), spec.discovery(), spec.tier(), spec.fuel(),
                spec.clouds(), spec.orbit(), spec.gravity(), module);
        // Built before anything is stored, because body() throws when the parent has no ball on
        // the space map.
        var body = spec.ball() == null ? null : body(world, parent, spec.ball());
        //without a chosen angle the worlds spread between -25 and 25 degrees by the hash of their id
        var mapAngle = spec.mapAngle() != null ? spec.mapAngle() : ((spec.id().hashCode() >>> 8) & 0xFF)
                / 255f * 50 - 25;
        //the map size follows the ball radius, or a default one for moons and planets
        double mapRadius = spec.ball() != null ? spec.ball().radius()
                : parent != null ? 0.1 : 0.5;
        // Without a ball a planet gets 15 * sqrt(0.5), about 10.6, and a moon 15 * sqrt(0.1),
        // about 4.7. A ball radius of 4 gives 30, the planet limit.
        float mapSize = parent != null
                ? Mth.clamp((float) (15 * Math.sqrt(mapRadius)), 4.5f, 8)
                : Mth.clamp((float) (15 * Math.sqrt(mapRadius)), 6, 30);
        // Extras are stored before the world is registered, so is() and extra() already answer
        // once Worlds can find it.
        EXTRAS.put(world.id(), new Extra(world, spec.name(), spec.chart(), spec.sprite(), mapAngle, parent, spec.shipOnly(),
                mapSize));
        LIST.add(world);
        Worlds.register(world);
        if (body != null) {
            SpaceMap.swap(null, body);
        }
        ModCommon.LOGGER.debug("Addon destination {} -> {} ({})", world.id(), world.dimension().identifier(), spec.tier());
        return world;
    }

    /** The ball of an addon world, fitted among the planets on the map. */
    private static SpaceMap.Body body(World world, @Nullable World parent, Ball ball) {
        double radius = SpaceMap.ballRadius(ball.radius());
        if (parent == null) {
            return new SpaceMap.Body(world.id(), world, SpaceMap.Kind.PLANET,
                    SpaceMap.orbitPoint(world.orbit(), ball.angle()), radius, ball.tilt(), ball.day(),
                    ball.haze(), true, null, null, ball.glint());
        }
        var around = SpaceMap.byId(parent.id());
        // The body under the parent's id must belong to that same world object, not merely share
        // its id.
        if (around == null || around.world() != parent) {
            throw new IllegalArgumentException("Destination " + shown(parent.id())
                    + " has no ball in space for the moon " + shown(world.id()));
        }
        // Moons sit outside the parent's ball by 1200 plus 400 per unit of ball radius; a radius
        // of 0.5 gives 1400.
        double distance = around.radius() + 1200 + 400 * ball.radius();
        double angle = Math.toRadians(ball.angle());
        // The offset lies in the horizontal x-z plane at the parent's height; 0 degrees points
        // along +x.
        Vec3 center = around.center().add(Math.cos(angle) * distance, 0, Math.sin(angle) * distance);
        return new SpaceMap.Body(world.id(), world, SpaceMap.Kind.MOON, center, radius, ball.tilt(), ball.day(),
                ball.haze(), true, around.id(), null, ball.glint());
    }

    /** Is this the destination of an addon world. */
    public static boolean is(@Nullable World world) {
        // Only worlds that went through add are found here, matched by id.
        return world != null && EXTRAS.containsKey(world.id());
    }

    @Nullable
    public static Extra extra(@Nullable World world) {
        return world == null ? null : EXTRAS.get(world.id());
    }

    /** The addon worlds along the given road. */
    public static List<World> along(Route route) {
        // In order of addition; the returned list cannot be modified.
        return LIST.stream().filter(world -> world.tier().route() == route).toList();
    }

    /** The name of the addon world with the given identifier, null if there is no such addon world. */
    @Nullable
    public static String title(String id) {
        var extra = EXTRAS.get(id);
        return extra == null ? null : extra.name();
    }

    /** Whether the world is an addon world marked as ship only. */
    public static boolean shipOnly(@Nullable World world) {
        var extra = extra(world);
        return extra != null && extra.shipOnly();
    }

    /** Whether the world needs no discovery, or its discovery has been made. */
    public static boolean discovered(World world, Progress progress) {
        return world.progress() == null || progress.has(world.progress());
    }

    public static boolean openToShips(World world, @Nullable Progress progress) {
        // Only ship-only addon worlds qualify. With no progress at hand, only a world that needs
        // no discovery is open.
        return shipOnly(world) && (world.progress() == null || progress != null && progress.has(world.progress()));
    }

    /** The chart of the addon world, placed under the standard name where left out. */
    public static Identifier chart(String id) {
        var extra = EXTRAS.get(id);
        // For a world that is not an addon, e.g. "moon" gives unbound:textures/space/moon.png.
        return extra != null ? extra.chart() : ModCommon.id("textures/space/" + id + ".png");
    }

    /** The sprite of the addon world as a string, null for other worlds. */
    @Nullable
    public static String sprite(World world) {
        var extra = extra(world);
        return extra == null ? null : extra.sprite().toString();
    }

    /** The internal id: the bare path for the unbound namespace, namespace.path otherwise. */
    public static String internal(Identifier name) {
        // E.g. unbound:mars gives "mars", othermod:ice gives "othermod.ice"; identifier() splits
        // this form back.
        return name.getNamespace().equals("unbound") ? name.getPath()
                : name.getNamespace() + "." + name.getPath();
    }

    /** The resource id of the destination; addon ids split at the first dot into namespace and path. */
    public static Identifier identifier(World world) {
        var id = world.id();
        var dot = id.indexOf('.');
        // The split is at the first dot, so "othermod.ice.cap" gives othermod:ice.cap. Ids that
        // are not addon ids, or that start with a dot, stay in the unbound namespace.
        return is(world) && dot > 0
                ? Identifier.fromNamespaceAndPath(id.substring(0, dot), id.substring(dot + 1))
                : ModCommon.id(id);
    }

    private static String shown(String id) {
        // Only for error messages, in the same namespace:path form that identifier() builds.
        var dot = id.indexOf('.');
        return dot > 0 ? id.substring(0, dot) + ":" + id.substring(dot + 1) : "unbound:" + id;
    }

    /** The destination with the given resource id, or null. */
    @Nullable
    public static World byId(Identifier name) {
        return Worlds.byId(internal(name));
    }

    /** The destination view of a world, cached per id. */
    public static Destination view(World world) {
        // The view made for the first world object seen with an id is kept for that id.
        return VIEWS.computeIfAbsent(world.id(), id -> new View(world));
    }

    public static RocketTier tier(Craft craft) {
        // No default branch, so a new Craft constant fails to compile until it is mapped; craft()
        // is the inverse.
        return switch (craft) {
            case LUNAR_ROCKET -> RocketTier.LUNAR;
            case INTERPLANETARY_ROCKET -> RocketTier.INTERPLANETARY;
            case HEAVY_ROCKET -> RocketTier.HEAVY;
            case DEEP_SPACE_ROCKET -> RocketTier.DEEP_SPACE;
            case RIFT_SHUTTLE -> RocketTier.SHUTTLE;
            case DIVING_BELL -> RocketTier.BELL;
        };
    }

    public static Craft craft(RocketTier tier) {
        // No default branch, so a new tier fails to compile until it is mapped; tier() is the
        // inverse.
        return switch (tier) {
            case LUNAR -> Craft.LUNAR_ROCKET;
            case INTERPLANETARY -> Craft.INTERPLANETARY_ROCKET;
            case HEAVY -> Craft.HEAVY_ROCKET;
            case DEEP_SPACE -> Craft.DEEP_SPACE_ROCKET;
            case SHUTTLE -> Craft.RIFT_SHUTTLE;
            case BELL -> Craft.DIVING_BELL;
        };
    }

    private record View(World world) implements Destination {

        @Override
        public Identifier id() {
            return identifier(this.world);
        }

        @Override
        public ResourceKey<Level> dimension() {
            return this.world.dimension();
        }

        @Override
        public Road road() {
            return craft().road();
        }

        @Override
        public Craft craft() {
            return AddonWorlds.craft(this.world.tier());
        }

        @Override
        public int fuel() {
            return this.world.distance();
        }

        @Override
        public float orbit() {
            return this.world.orbit();
        }

        @Override
        public float gravity() {
            return this.world.gravity();
        }

        @Override
        public boolean clouds() {
            return this.world.clouds();
        }

        @Override
        public boolean hub() {
            return this.world.hub();
        }

        @Override
        public boolean shipOnly() {
            return Worlds.shipOnly(this.world) || SmallWorlds.is(this.world);
        }

        @Nullable
        @Override
        public String discovery() {
            return this.world.progress();
        }

        @Override
        public String landingKey() {
            return this.world.landingId();
        }

        @Override
        public Component name() {
            return Component.translatable(this.world.titleKey());
        }

        @Override
        public boolean addon() {
            return AddonWorlds.is(this.world);
        }
    }
}
