/*
 * Defines the Weave's far road and what it costs to use, based on the ship's rank. Reach and fuel
 * come from per-rank tables, and the number of spools grows with a place's distance. The road also
 * sets a charge time for each mode, refuses to charge inside a band around y = 0, and spreads
 * returning ships around the Loom fold using each ship's UUID. Figures, per-tick place hazards and
 * work steps are passed on to WeavePlaces, WeaveHazards with RoadMarks, and WeaveWork.
 */
package me.welbevik.unbound.space.far.weave;

import java.util.List;
import java.util.function.Supplier;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.block.telescope.ObservingSession;
import me.welbevik.unbound.progress.ProgressManager;
import me.welbevik.unbound.registry.ModItems;
import me.welbevik.unbound.script.marks.RoadMarks;
import me.welbevik.unbound.sky.TelescopeTier;
import me.welbevik.unbound.space.ShipEntity;
import me.welbevik.unbound.space.far.FarPlace;
import me.welbevik.unbound.space.far.FarRoad;
import me.welbevik.unbound.space.far.FarTarget;
import me.welbevik.unbound.space.realm.RealmSpaces;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * The Weave's far road: its reach, spool costs, charge times, exit point and figures.
 */
public final class WeaveRoad extends FarRoad {
    public static final ResourceKey<Level> UNDERWEAVE =
            ResourceKey.create(Registries.DIMENSION, ModCommon.id("underweave"));

    private static final float[] REACH = {150, 600, 1500};
    private static final float[] THRIFT = {1.0F, 0.80F, 0.65F};

    public static final int CLEAR = 24;

    /** Items accepted as spools. */
    private static final List<Supplier<Item>> SPOOLS =
            List.of(item("weaver_bobbin"), item("void_thread"));
    private static Supplier<Item> item(String path) {
        // The item is looked up in the registry each time the supplier is called, not when the
        // list is built.
        return () -> BuiltInRegistries.ITEM.getValue(ModCommon.id(path));
    }

    public WeaveRoad() {
        super("weave", UNDERWEAVE, RealmSpaces.INTERRIFT,
                "rift", "spindle_keel", Gesture.PATTERN, Return.REWIND, 0xB27CFF);
    }

    /**
     * A rank of 0 or less gives no reach, and ranks above 3 use the last entry. Rank 2 gives 600.
     */
    @Override public float reach(int rank) { return rank <= 0 ? 0 : REACH[Math.min(rank, REACH.length) - 1]; }

    @Override public float fuel(float distance, int rank) {
        // The rank is clamped to 1..3 only to pick a thrift factor, so rank 0 pays the full rank-1
        // price.
        int r = Math.max(1, Math.min(rank, THRIFT.length));
        // At distance 600 the root term is sqrt(4) = 2, so the base is 3.2 + 5.6 = 8.8, giving
        // 8800 at rank 1 and 5720 at rank 3 before capping.
        return capped(1000.0F * (3.2F + 2.8F * (float) Math.sqrt(distance / 150.0F)) * THRIFT[r - 1]);
    }

    @Override public List<Cost> costs(FarPlace place, int rank) {
        // One spool per hundred of distance, at least one.
        int far = (int) Math.ceil(place.distance() / 100.0F);
        return List.of(new Cost(SPOOLS, Math.max(1, far), true, "spools"));
    }

    @Override public Supplier<Item> supply() { return ModItems.VOID_SHARD; }

    @Override public int ticks(FarTarget.Mode mode) {
        return switch (mode) {
            case JUMP -> 120;
            case BACK -> 100;
            case PULL -> 400;
        };
    }

    @Override public @Nullable Component cannotCharge(ShipEntity ship) {
        // No charging inside the layer band around y = 0.
        double y = ship.getY();
        // The band is open at both ends, from -152 to 151, so a ship exactly at y = -152 or y =
        // 151 may charge.
        if (y > -152.0 && y < 151.0) return text("in_layer", CLEAR);
        return null;
    }

    @Override public Vec3 homeExit(ShipEntity ship) {
        // Spread ships around the Loom fold's centre by their UUID, at a fixed height.
        Vec3 c = RealmSpaces.LOOM_FOLD.body().center();
        long mask = ship.getUUID().getLeastSignificantBits();
        // The low byte of the UUID bits maps 0..255 onto -40..+40: byte 0 gives -40, 255 gives
        // +40, and 128 gives about +0.16. Bits 16 to 23 do the same for z.
        double ox = ((mask & 0xFF) - 127.5) / 127.5 * 40.0;
        double oz = (((mask >> 16) & 0xFF) - 127.5) / 127.5 * 40.0;
        return new Vec3(c.x + ox, 197, c.z + oz);
    }

    @Override public float[][] figure(@Nullable FarPlace place, boolean full) { return WeavePlaces.figure(place, full); }

    @Override public void places(ServerLevel level) {
        // On each call, hazards and place ticks run first and road marks after them.
        WeaveHazards.tick(level);
        RoadMarks.tick(level);
    }

    @Override public void work(ServerPlayer player, String target, int step) {
        WeaveWork.work(player, target, step);
    }

    /** Void-sky observations of the End count for this road, for players with infinite materials or who can warp. */
    @Override public boolean records(ServerPlayer player, ObservingSession session) {
        // All three tests must pass: a void-sky telescope tier, the End dimension, and either
        // infinite materials or the warp progress flag.
        return session.tier().sky() == TelescopeTier.Sky.VOID
                && session.dimension() == Level.END
                && (player.hasInfiniteMaterials() || ProgressManager.of(player).has("ringwright/warp"));
    }
}
