package me.welbevik.unbound.space.epilogue;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import me.welbevik.unbound.block.gate.GateRules;
import me.welbevik.unbound.gear.GearTasks;
import me.welbevik.unbound.moment.Moments;
import me.welbevik.unbound.notice.Notice;
import me.welbevik.unbound.progress.Progress;
import me.welbevik.unbound.progress.ProgressManager;
import me.welbevik.unbound.registry.ModShips;
import me.welbevik.unbound.rocket.World;
import me.welbevik.unbound.rocket.Worlds;
import me.welbevik.unbound.space.ShipCatalog;
import me.welbevik.unbound.space.ShipForm;
import me.welbevik.unbound.space.ship.ShipBlueprintItem;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.util.Prediction;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * The server-side epilogue after the final victory: the light moment, the gate moments and the last page.
 */
public final class Epilogue {
    private Epilogue() {}

    /** Progress key of the final victory. */
    public static final String VICTORY = "boss/starless";
    /** Awarded once the delay after the victory has passed. */
    public static final String LIGHT = "epilogue/light";
    /** Prefix of the per-dimension gate keys. */
    public static final String GATE = "epilogue/gate/";
    public static final String PRISM = "epilogue/prism";
    public static final String OVERLOOK = "epilogue/overlook";
    public static final String KEEPSAKE = "epilogue/keepsake";

    /** How long after the victory the light comes on, in ticks. */
    private static final int AFTER_FALL = 330;
    /** The shorter delay for a player who has only just joined. */
    private static final int AFTER_JOIN = 100;

    /** How close a player has to be to the gate to be shown its moment. */
    private static final double GATE_REACH = 40.0;

    /** Players whose lights are coming, and when. Kept in memory only. */
    private static final Map<ServerPlayer, Long> DUE =
            Collections.synchronizedMap(new WeakHashMap<>());

    private static String message(String key) {
        return "message.unbound." + "epilogue." + key;
    }

    /**
     * Lights the epilogue for a player who has the victory, once their delay has passed and they are alive and
     * not spectating.
     */
    public static void check(ServerPlayer player) {
        Overlook.guard(player);
        Progress progress = ProgressManager.of(player);
        if (progress.has(LIGHT)) {
            Overlook.sill(player);
            return;
        }
        // Without the victory, no timer is started.
        if (!progress.has(VICTORY)) return;

        long now = player.level().getGameTime();
        Long due = DUE.get(player);
        if (due == null) {
            // The first check only starts the timer. A player in their first 200 ticks waits 100
            // ticks, anyone else 330.
            DUE.put(player, now + (player.tickCount < 200 ? AFTER_JOIN : AFTER_FALL));
            return;
        }
        // While the player is dead or spectating, the entry stays, so the light comes on at the
        // first check after that.
        if (now < due || player.isDeadOrDying() || player.isSpectator()) return;
        DUE.remove(player);
        light(player);
    }

    /** Grants the light and plays it. Returns whether this was the first time. */
    public static boolean light(ServerPlayer player) {
        // The moment and notice play only when the grant is new.
        if (!ProgressManager.grant(player, LIGHT)) return false;
        Moments.playTo(player, "epilogue/light", ahead(player), 0, player.getYRot(), true, 220);
        Notice.send(player, Notice.Kind.DONE, Component.translatable(message("light")));
        return true;
    }

    /**
     * A spot near the player for the light: clear air two blocks high with a floor under it, in line of sight
     * from the player, tried over a fan of headings at two distances. The first pass also needs a clear view back
     * past the player; if nothing fits, the player's own position is used.
     */
    private static Vec3 ahead(ServerPlayer player) {
        Vec3 look = player.getLookAngle();
        Vec3 flat = new Vec3(look.x, 0, look.z);
        // Looking straight up or down leaves almost no horizontal part, so -Z is used instead of
        // normalising a near-zero vector.
        Vec3 facing = flat.lengthSqr() < 1.0e-4 ? new Vec3(0, 0, -1) : flat.normalize();

        ServerLevel level = player.level();
        BlockPos.MutableBlockPos probe = new BlockPos.MutableBlockPos();

        // The first match wins: the strict pass before the loose one, 7 blocks before 4.5, and
        // straight ahead before wider turns.
        for (boolean needSeen : new boolean[] {true, false}) {
            for (double distance : new double[] {7.0, 4.5}) {
                for (int degrees : new int[] {0, 45, -45, 90, -90, 135, -135, 180}) {
                    Vec3 dir = facing.yRot(degrees * Mth.DEG_TO_RAD);
                    Vec3 at = player.position().add(dir.scale(distance));

                    // Tries level with the player's feet, then one block lower, then one block
                    // higher.
                    for (int shift : new int[] {0, -1, 1}) {
                        probe.set(at.x, at.y + shift, at.z);
                        if (!level.isLoaded(probe)) continue;
                        if (!level.getBlockState(probe).getCollisionShape(level, probe).isEmpty()) continue;
                        // probe is moved in place: up one for head room, then down two for the
                        // floor block.
                        if (!level.getBlockState(probe.move(0, 1, 0)).getCollisionShape(level, probe).isEmpty()) continue;
                        if (level.getBlockState(probe.move(0, -2, 0)).getCollisionShape(level, probe).isEmpty()) continue;

                        // Shifted spots snap to the block's floor: a y of 64.3 with shift -1 gives
                        // 63.0.
                        Vec3 spot = new Vec3(at.x, shift == 0 ? at.y : Math.floor(at.y) + shift, at.z);
                        // line of sight from the player to the spot
                        boolean open = level.clip(new ClipContext(
                                player.position().add(0, 1, 0), spot.add(0, 1, 0),
                                ClipContext.Block.COLLIDER,
                                ClipContext.Fluid.NONE, player)
                        ).getType() == HitResult.Type.MISS;
                        if (!open) continue;

                        if (!needSeen || standsFree(level, player, spot)) return spot;
                    }
                }
            }
        }
        // nothing found: fall back to the player's position
        return player.position();
    }

    /**
     * Whether a point above the spot has a clear view back past the player: two rays, offset to either side,
     * toward a point eleven blocks beyond them; either one being clear is enough. A spot right at the player
     * always passes.
     */
    private static boolean standsFree(ServerLevel level, ServerPlayer player, Vec3 spot) {
        Vec3 out = new Vec3(player.getX() - spot.x, 0, player.getZ() - spot.z);
        double length = out.length();
        // A spot within half a block horizontally passes, which also avoids dividing by a
        // near-zero length.
        if (length < 0.5) return true;
        Vec3 toward = out.scale(1.0 / length);
        Vec3 shoulder = new Vec3(-toward.z, 0, toward.x).scale(3.4);

        Vec3 above = spot.add(0, 6, 0);
        // A spot 7 blocks out aims 18 blocks from the spot, 11 past the player and 5 up, offset
        // 3.4 to each side.
        Vec3 well = spot.add(toward.scale(length + 11)).add(0, 5, 0);
        for (Vec3 sideways : new Vec3[] {well.add(shoulder), well.subtract(shoulder)}) {
            boolean clear = level.clip(new ClipContext(above, sideways,
                    ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE, player)
            ).getType() == HitResult.Type.MISS;
            if (clear) return true;
        }
        return false;
    }

    /**
     * Plays the gate moment, once per dimension, to every nearby non-spectating player who already has the light,
     * tinted with the world's gate colour.
     */
    public static void gate(ServerLevel level, BlockPos stationPos) {
        List<ServerPlayer> players = level.players();
        if (players.isEmpty()) return;

        // Reach is measured from 4 blocks above the station's centre, compared squared (40 →
        // 1600).
        double cx = stationPos.getX() + 0.5, cy = stationPos.getY() + 4 + 0.5, cz = stationPos.getZ() + 0.5;
        for (ServerPlayer player : players) {
            if (player.distanceToSqr(cx, cy, cz) > GATE_REACH * GATE_REACH) continue;
            if (player.isSpectator()) continue;
            if (!ProgressManager.of(player).has(LIGHT)) continue;
            // The grant comes after the cheaper checks, so a distant player keeps their
            // once-per-dimension moment.
            if (!ProgressManager.grant(player, GATE + level.dimension().identifier().getPath())) continue;

            World world = Worlds.of(level.dimension());
            int colour = world == null ? 0
                    : GateRules.colour(world) & 0xffffff;
            Moments.playTo(player, "epilogue/gate", new Vec3(cx, stationPos.getY() + 1, cz),
                    colour, 0, false, 0);
        }
    }

    /**
     * Reading the last page hands over the Wayfarer blueprint and, shortly after, plays the truth moment.
     */
    public static void read(ServerPlayer player, String bookId) {
        if (!"last".equals(bookId)) return;
        ShipForm wayfarer = ShipCatalog.form("wayfarer");
        // Without the form, no blueprint is given, but the truth moment still plays.
        if (wayfarer != null) {
            player.getInventory().placeItemBackInInventory(
                    ShipBlueprintItem.of(ModShips.BLUEPRINT.get(), wayfarer),
                    Prediction.SERVER_ONLY);
        }
        GearTasks.later(player.level(), 50, () -> {
            // The player may have left during the 50-tick wait.
            if (player.isRemoved() || player.hasDisconnected()) return;
            Moments.playTo(player, "epilogue/truth", player.position(), 0, player.getYRot(), true, 180);
        });
    }
}
