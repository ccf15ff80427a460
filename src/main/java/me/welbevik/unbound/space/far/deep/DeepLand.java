package me.welbevik.unbound.space.far.deep;

import java.util.List;
import java.util.Random;

import me.welbevik.unbound.creature.boss.BossParticle;
import me.welbevik.unbound.space.ShipEntity;
import me.welbevik.unbound.space.far.FarPlace;
import me.welbevik.unbound.space.ship.ShipRecords;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.util.Prediction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * What the field at one place is made of, once it's known to be land: its features, terrain, rock and per-place
 * behaviour. {@link #of} picks the land for a place id.
 */
public abstract class DeepLand {

    static final double SLAB = 30.0;

    /**
     * Each thread keeps its own cached column, so threads working at once do not overwrite each
     * other.
     */
    private static final ThreadLocal<Col> COLUMN = ThreadLocal.withInitial(Col::new);

    protected final FarPlace place;
    protected final double cx;

    protected DeepLand(FarPlace place) {
        this.place = place;
        this.cx = place.center().x;
    }

    /** The land for a place, or {@code null} when the place has none. */
    static @Nullable DeepLand of(FarPlace place) {
        // Unknown ids have no land.
        return switch (place.id()) {
            case "buried_world" -> new BuriedWorld(place);
            case "iron_ocean" -> new IronOcean(place);
            case "core_quarry" -> new CoreQuarry(place);
            default -> null;
        };
    }

    public FarPlace place() {
        return place;
    }

    /** Lays out this land's features into the two lists. */
    abstract void lay(Random rng, List<DeepField.Feature> macro, List<DeepField.Feature> waste);

    /** Fills {@code out} with the values of one column. */
    abstract void column(double x, double z, double[] out);

    /** The density of the land at one point, given the values of its column. */
    abstract double terrain(double x, double y, double z, double[] column);

    /** Which rock fills a point, as an int code. */
    abstract int rock(double x, double y, double z, double value, double[] column, int blockX, int blockY, int blockZ);

    /** Fills the per-block minimum and maximum ranges. */
    abstract void span(double[] column, double[] out);

    /** Effects for a player in this land, run every 10 ticks. */
    void tick(ServerLevel level, ServerPlayer player, @Nullable ShipEntity ship) {}

    /** Called when a block in this land is broken, by a player, a ship, or neither. */
    void broken(ServerLevel level, @Nullable ServerPlayer player, @Nullable ShipEntity ship, BlockPos at, BlockState state) {}

    /** The felt temperature at a point; by default the place's own. */
    public float heat(Vec3 at) {
        return DeepPlaces.heat(place);
    }

    /** A point in this land by role and index, or {@code null} when there is none. */
    public @Nullable Vec3 spot(String role, int index) {
        return null;
    }

    /** A one-line description of this land. */
    public abstract String describe();

    /** The column values, cached per thread for the last column asked of this land. */
    final double[] column(double x, double z) {
        Col col = COLUMN.get();
        // Floor x goes in the high 32 bits and floor z in the low. For example, x = −1.5 and z =
        // 2.7 give 0xFFFFFFFF00000002. Any point in the same block column reuses values computed
        // from the first point's exact x and z.
        long key = (long) Mth.floor(x) << 32 ^ Mth.floor(z) & 0xFFFFFFFFL;
        // The land check stops one land's column from being served to another on the same thread.
        if (col.key != key || col.land != this) {
            col.key = key;
            col.land = this;
            column(x, z, col.values);
        }
        // The same array is overwritten by the next miss on this thread, so the values should be
        // used before asking again.
        return col.values;
    }

    // --- dispatch -----------------------------------------------------------------------------

    /** The felt temperature at a point of a place, from its land when it has one. */
    public static float heat(FarPlace place, Vec3 at) {
        DeepField field = DeepField.of(place);
        // Without a land, a place uses its own heat.
        return field.land() == null ? DeepPlaces.heat(place) : field.land().heat(at);
    }

    /** Smoothstep of {@code x} between {@code edge0} and {@code edge1}. */
    static double smooth(double edge0, double edge1, double x) {
        // For example, smooth(0, 10, 2.5) gives t = 0.25 and 0.0625 × 2.5 = 0.15625. Values
        // outside the edges clamp to 0 or 1.
        double t = Mth.clamp((x - edge0) / (edge1 - edge0), 0, 1);
        return t * t * (3 - 2 * t);
    }

    /**
     * Route one block worked free: a ship stores it, dropping what does not fit; a player gets it in the inventory;
     * with neither it is dropped at the block.
     */
    static void give(ServerLevel level, @Nullable ServerPlayer player, @Nullable ShipEntity ship, BlockPos at, ItemStack stack) {
        if (ship != null) {
            // A ship takes precedence over a player, and the remainder drops at the block.
            ItemStack left = ShipRecords.store(ship, stack);
            if (!left.isEmpty()) Block.popResource(level, at, left);
        } else if (player != null) {
            player.getInventory().placeItemBackInInventory(stack, Prediction.SERVER_ONLY);
        } else {
            Block.popResource(level, at, stack);
        }
    }

    /** Far-visible particles at a point, with the same spread on every axis. */
    static void far(ServerLevel level, BossParticle.Kind kind, int color, float size, boolean burst, Vec3 at, int count, double spread, double speed) {
        DeepHazards.far(level, new BossParticle(kind, color, size), burst, at.x, at.y, at.z, count, spread, spread, spread, speed);
    }

    /** One column's values, tagged with the column and land they were computed for. */
    private static final class Col {
        /**
         * land starts null, so the first call always computes, whatever the key.
         */
        long key = Long.MIN_VALUE;
        DeepLand land;
        /**
         * Column implementations have eight slots to fill.
         */
        final double[] values = new double[8];
    }
}
