/*
 * Public entry to travel. addDestination validates an addon's DestinationSpec, fills in defaults
 * and registers it through AddonWorlds. The query methods read the registered worlds from Worlds
 * and AddonWorlds and wrap each one in a Destination view. Addons.open(owner) runs before anything
 * else in addDestination.
 */
package me.welbevik.unbound.api.travel;

import java.util.List;

import me.welbevik.unbound.addon.Addons;
import me.welbevik.unbound.api.AddonContext;
import me.welbevik.unbound.rocket.AddonWorlds;
import me.welbevik.unbound.rocket.World;
import me.welbevik.unbound.rocket.Worlds;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.Level;

import org.jspecify.annotations.Nullable;

/**
 * The passages to other worlds: adding a destination, and asking what is reachable.
 */
public final class Travel {
    private Travel() {
    }

    public static Destination addDestination(AddonContext owner, DestinationSpec spec) {
        Addons.open(owner);
        // All checks run before registration, so a rejected spec adds nothing. A bad path, a body
        // or moon off the space road, or a ship-only spec with no body each throws
        // IllegalArgumentException.
        if (!spec.path.matches("[a-z0-9_]+"))
            throw new IllegalArgumentException("Destination path must match [a-z0-9_]+: " + spec.path);
        boolean space = spec.craft.road() == Road.SPACE;
        if (spec.bodyAngle != null && !space)
            throw new IllegalArgumentException("Only space road destinations have a ball in space: " + spec.path);
        if (spec.shipOnly && spec.bodyAngle == null)
            throw new IllegalArgumentException("A ship-only destination needs a body for ships to reach it: " + spec.path);
        if (spec.moonOf != null && !space)
            throw new IllegalArgumentException("Only space road destinations can be moons: " + spec.path);
        // The id is the owner's id for the path, passed through AddonWorlds.internal. moonOf goes
        // through the same call below, so a moon names its parent in the same form.
        String id = AddonWorlds.internal(owner.id(spec.path));
        // For example, owner namespace foo and path bar give destination.foo.bar when no name was
        // set.
        String name = spec.name != null ? spec.name : "destination." + owner.namespace() + "." + spec.path;
        return AddonWorlds.view(AddonWorlds.add(new AddonWorlds.Spec(id,
                spec.dimension != null ? spec.dimension : ResourceKey.create(Registries.DIMENSION, owner.id(spec.path)),
                spec.discovery,
                AddonWorlds.tier(spec.craft),
                spec.fuel,
                spec.clouds,
                space ? spec.orbit : 0f,
                spec.gravity,
                spec.module,
                spec.shipOnly,
                name,
                spec.chart != null ? spec.chart : owner.id("textures/space/" + spec.path + ".png"),
                spec.sprite != null ? spec.sprite : owner.id("passage/" + spec.path),
                spec.mapAngle,
                spec.moonOf == null ? null : AddonWorlds.internal(spec.moonOf),
                spec.bodyAngle == null ? null : new AddonWorlds.Ball(spec.bodyRadius,
                        spec.bodyAngle, spec.bodyTilt, spec.bodyDay, spec.haze, spec.glint))));
    }

    public static List<Destination> destinations() {
        // Every world in Worlds.ALL gets a view, not only addon ones. Stream.toList returns an
        // unmodifiable list.
        return Worlds.ALL.stream().map(AddonWorlds::view).map(Destination.class::cast).toList();
    }

    public static List<Destination> destinations(Road road) {
        return destinations().stream().filter(d -> d.road() == road).toList();
    }

    /** {@code null} for a path no one registered. */
    public static @Nullable Destination destination(Identifier id) {
        World world = AddonWorlds.byId(id);
        return world == null ? null : AddonWorlds.view(world);
    }

    /**
     * The destination in this dimension; {@code null} if there is none.
     */
    public static @Nullable Destination destinationOf(ResourceKey<Level> dimension) {
        World world = Worlds.of(dimension);
        return world == null ? null : AddonWorlds.view(world);
    }
}
