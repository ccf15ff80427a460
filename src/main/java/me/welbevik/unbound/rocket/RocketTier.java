package me.welbevik.unbound.rocket;

import me.welbevik.unbound.registry.ModItems;

import net.minecraft.world.item.Item;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * One class of craft and what it costs to raise.
 *
 * <p>A tier is a size, the things it burns and the route it may fly. It does
 * not name a single place; the same hull runs between any two places that
 * share a route.</p>
 */
public enum RocketTier {
    /**
     * Arguments are id, route, fuel, tank, cells, mount height and mount radius in pixels, then
     * one yaw in degrees for each mount.
     */
    LUNAR("lunar_rocket", Route.SPACE, Fuel.CHEMICAL, 10, 1, 30, 7,
        90, 270),
    INTERPLANETARY("interplanetary_rocket", Route.SPACE, Fuel.CHEMICAL, 20, 2, 51, 7,
        90, 180, 270),
    HEAVY("heavy_rocket", Route.SPACE, Fuel.HELIUM, 28, 3, 66, 7.2,
        90, 180, 270, 0),
    DEEP_SPACE("deep_space_rocket", Route.SPACE, Fuel.HELIUM, 40, 4, 99.5, 7.8,
        90, 150, 210, 270, 330, 30),
    SHUTTLE("rift_shuttle", Route.RIFT, Fuel.PEARL, 10, 3, 35, 6.5,
        0, 120, 240),
    BELL("diving_bell", Route.VENT, Fuel.COOLANT, 10, 3, 18, 7.2,
        45, 135, 225, 315);

    private final String id;
    private final Route route;
    private final Fuel fuel;
    private final int tank;
    private final int cells;
    private final double mountHeight;
    private final double mountRadius;
    private final int[] mountYaws;

    RocketTier(String id, Route route, Fuel fuel, int tank, int cells,
                      double mountHeight, double mountRadius, int... mountYaws) {
        this.id = id;
        this.route = route;
        this.fuel = fuel;
        this.tank = tank;
        this.cells = cells;
        this.mountHeight = mountHeight;
        this.mountRadius = mountRadius;
        this.mountYaws = mountYaws;
    }

    public Route route() {
        return route;
    }

    public Fuel fuel() {
        return fuel;
    }

    /**
     * Valid mount indices for mountOffset() run from 0 to this count minus one.
     */
    public int mounts() {
        return mountYaws.length;
    }

    /**
     * Where mount {@code mount} sits, in blocks from the craft's origin.
     */
    public Vec3 mountOffset(int mount) {
        // Yaw 0 points to negative z. Lunar mount 0 (yaw 90) sits about 0.4375 on x, 2.15625 on y
        // and 0 on z.
        double yaw = Math.toRadians(mountYaws[mount]);
        // Radius and height are in pixels; the height is raised by 4.5 pixels.
        return new Vec3(
            Math.sin(yaw) * mountRadius / 16.0,
            (mountHeight + 4.5) / 16.0,
            -Math.cos(yaw) * mountRadius / 16.0);
    }

    public int tank() {
        return tank;
    }

    public int cells() {
        return cells;
    }

    /** The item this tier's route charges from. */
    public Item cell() {
        // The switch covers every route, so a new route will not compile until it is given a cell
        // here.
        return switch (route) {
            case SPACE -> ModItems.CHARGED_BATTERY.get();
            case RIFT -> ModItems.RIFT_THREAD.get();
            case VENT -> ModItems.EMBER_CHAIN.get();
        };
    }

    /**
     * Returned empty when the cell is spent, or nothing at all where the cell
     * is used up.
     */
    public @Nullable Item spent() {
        return route == Route.SPACE ? ModItems.BATTERY.get() : null;
    }

    /**
     * What one launch costs.
     *
     * <p>One cell per launch, except a tethered craft returning to its hub,
     * which spends none.</p>
     */
    public int spends(World from, World to) {
        // Only the destination decides: for example, a rift shuttle going to the End spends
        // nothing.
        return route.tethered() && to.hub() ? 0 : 1;
    }

    /**
     * A heavier rocket reaches every place the lighter tiers on its route do.
     */
    @SuppressWarnings("EnumOrdinal")
    public boolean reaches(RocketTier tier) {
        // Depends on declaration order: HEAVY reaches LUNAR and INTERPLANETARY but not DEEP_SPACE.
        // Reordering the constants changes reach.
        return route == tier.route && ordinal() >= tier.ordinal();
    }

    public String id() {
        return id;
    }

    /**
     * Which panel this route uses.
     *
     * <p>All tiers that fly space share the one rocket panel; the rift and
     * vent each have their own.</p>
     */
    public String panel() {
        return switch (route) {
            case SPACE -> "rocket";
            case RIFT -> "shuttle";
            case VENT -> "bell";
        };
    }
}
