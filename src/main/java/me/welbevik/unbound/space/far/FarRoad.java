package me.welbevik.unbound.space.far;

import java.util.List;
import java.util.function.Supplier;

import me.welbevik.unbound.block.telescope.ObservingSession;
import me.welbevik.unbound.space.ShipCatalog;
import me.welbevik.unbound.space.ShipEntity;
import me.welbevik.unbound.space.focus.SewnRoads;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/// A far road: a dimension of places reached from a home dimension by ships that fly the matching ship road.
/// Subclasses supply reach, fuel, costs, timing and the per-road effects; registration happens in [FarRoads].
public abstract class FarRoad {
    /// The parameter's ceiling used by [#capped(float)].
    public static final float CEILING = 5000f;

    /// Soft cap on a parameter: negative inputs contribute no easing, and values approach the ceiling
    /// smoothly instead of being clamped.
    public static float capped(float x) {
        // Negative inputs give an ease of 0, so the divisor below is 1 and they pass through
        // unchanged.
        float ease = Math.max(0f, x) / CEILING;

        // Divides by the fifth root of 1 + ease^5. At 1000 the ease is 0.2 and the result is about
        // 999.9. At 5000 the ease is 1, the divisor is 2^0.2 ≈ 1.149, and the result is about
        // 4353. For large inputs the divisor nears the ease, so the result nears CEILING without
        // reaching it.
        return (float) (x / Math.pow(1d + Math.pow(ease, 5), 0.2d));
    }

    /// The shape of the gesture a road asks of the player.
    public enum Gesture {
        PATTERN,
        RHYTHM
    }

    /// How a road brings the ship back.
    public enum Return {
        REWIND,
        SURFACE
    }

    /// One cost of a jump: the items that may pay, how many, whether they are returned, and its text key.
    public record Cost(List<Supplier<Item>> items, int count, boolean returned, String key) {
    }

    private final String id;
    private final ResourceKey<Level> dimension;
    private final ResourceKey<Level> home;
    private final String shipRoad;
    private final String module;
    private final Gesture gesture;
    private final Return back;
    private final int tint;

    /**
     * The id goes into translation keys, moment keys and far target ids. FarTarget.parse splits on
     * ':', so an id containing ':' will not parse back.
     */
    protected FarRoad(String id, ResourceKey<Level> dimension, ResourceKey<Level> home, String shipRoad, String module,
                      Gesture gesture, Return back, int tint) {
        this.id = id;
        this.dimension = dimension;
        this.home = home;
        this.shipRoad = shipRoad;
        this.module = module;
        this.gesture = gesture;
        this.back = back;
        this.tint = tint;
    }

    /// The ship road a ship's form must fly to use this road.
    public final String shipRoad() {
        return shipRoad;
    }

    /// The dimension holding this road's places.
    public final ResourceKey<Level> dimension() {
        return dimension;
    }

    /// The dimension ships leave from and return to.
    public final ResourceKey<Level> home() {
        return home;
    }

    /**
     * FarRoads.byId matches this string exactly.
     */
    public final String id() {
        return id;
    }

    /// The module kind whose fittings raise this road's tier.
    public final String module() {
        return module;
    }

    public final Gesture gesture() {
        return gesture;
    }

    public final Return back() {
        return back;
    }

    public final int tint() {
        return tint;
    }

    /// A place's visited key, prefixed by this road's dimension path.
    public final String visited(FarPlace place) {
        // Prefixing with the dimension path keeps equal place ids from different dimensions apart.
        return dimension.identifier().getPath() + "/" + place.id();
    }

    /// A translatable line under this road's key space.
    public final Component text(String key, Object... args) {
        // Keys have the form space.unbound.far.<id>.<key>.
        return Component.translatable("space.unbound.far." + id + "." + key, args);
    }

    /// The ship's tier on this road: 3 for forms with all roads, otherwise the best fitted module, with masters of
    /// sewn roads getting 3 on roads other than their own when they have no fitting.
    public int tier(ShipEntity ship) {
        // Forms with all roads skip the module check entirely.
        if (ship.form().has("all_roads")) return 3;

        int tier = tier(ship.kit().moduleIds());

        // The fallback to 3 applies only when no fitting matched and this is not the ship's own
        // road. A master with no fitting on its own road stays at 0.
        return tier == 0 && !ship.form().road().equals(shipRoad) && SewnRoads.master(ship) ? 3 : tier;
    }

    /// The tier the given module ids earn: one above the best matching module's tier, or 0 if none match.
    public int tier(List<String> fittings) {
        int tier = 0;

        for (String id : fittings) {
            ShipCatalog.Module module = ShipCatalog.module(id);

            if (module != null && module.kind().equals(this.module)) {
                // One is added so a matching module of tier 0 still yields 1, which 0 reserves for
                // "no match". Unknown module ids are skipped.
                tier = Math.max(tier, module.tier() + 1);
            }
        }

        return tier;
    }

    /// The reach at the given tier.
    public abstract float reach(int tier);

    /// The fuel a leap of the given distance draws at the given tier.
    public abstract float fuel(float distance, int tier);

    /// The costs of a jump to the given place at the given tier.
    public abstract List<Cost> costs(FarPlace from, int tier);

    /// The supply count drawn at a place.
    public int supplyCost(FarPlace island, int tier) {
        // The default ignores both the place and the tier.
        return 12;
    }

    /// The supply item.
    public abstract Supplier<Item> supply();

    /// The supply cost when paid automatically.
    public int autoCost() {
        return 8;
    }

    /// The supply cost of an emergency recall.
    public int emergencyCost() {
        return 32;
    }

    /// Cooldown in ticks.
    public int cooldown() {
        return 2_400;
    }

    /// The smallest ship class that may fly this road.
    public int minimumClass() {
        return 2;
    }

    /// Ticks a leap takes in the given mode.
    public abstract int ticks(FarTarget.Mode mode);

    /// Why the ship cannot charge, or null if it can.
    public abstract @Nullable Component cannotCharge(ShipEntity ship);

    /// Where a ship exits on returning home.
    public abstract Vec3 homeExit(ShipEntity ship);

    /// The figure shown for a place.
    public abstract float[][] figure(@Nullable FarPlace at, boolean full);

    public int firstVisit() {
        return 12;
    }

    /// The key of the departure or arrival moment.
    public String moment(boolean outgoing) {
        // Yields <id>/depart or <id>/arrive.
        return id + (outgoing ? "/depart" : "/arrive");
    }

    /// Per-tick hook during a leap. Does nothing by default.
    public int beat(ServerPlayer player, ShipEntity ship, FarTarget target, int pressTick, long now) {
        return 0;
    }

    /// The heading on arriving home: the place's direction, or the ship's look angle without one.
    public Vec3 homeHeading(@Nullable FarPlace place, ShipEntity ship) {
        return place != null ? place.direction() : ship.getLookAngle();
    }

    /// Sets up this road's places. Does nothing by default.
    public void places(ServerLevel level) {
    }

    /// Whether an observing session records for this road.
    public abstract boolean records(ServerPlayer player, ObservingSession session);

    /// Does nothing by default.
    public void work(ServerPlayer player, String target, int step) {
    }

    /// Called on arrival. Does nothing by default.
    public void arrived(ServerPlayer player, @Nullable FarPlace arrived, boolean firstVisit) {
    }
}
