package me.welbevik.unbound.space.far.deep;

import com.google.common.collect.MapMaker;

import java.util.ArrayDeque;
import java.util.Map;

import me.welbevik.unbound.creature.boss.BossParticle;
import me.welbevik.unbound.network.FarCuePayload;
import me.welbevik.unbound.notice.Notice;
import me.welbevik.unbound.platform.Services;
import me.welbevik.unbound.progress.ProgressManager;
import me.welbevik.unbound.registry.ModDeep;
import me.welbevik.unbound.registry.ModSounds;
import me.welbevik.unbound.space.ShipEntity;
import me.welbevik.unbound.space.far.FarPlace;
import me.welbevik.unbound.space.far.FarPlaces;
import me.welbevik.unbound.space.far.FarRoads;
import me.welbevik.unbound.space.ship.ShipUpkeep;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Hazards of the deeps: the steam blisters of the ringwoodite sea, which burst when a piloted ship lingers near them,
 * per-land ticking elsewhere, and a queue that removes bridgmanite blocks a limited number per run.
 */
public final class DeepHazards {

    /** Gap between hull and blister surface within which heat builds up. */
    public static final double HOT = 6.0;

    /** Consecutive runs within {@link #HOT} of a blister before it bursts. */
    private static final int HEATS = 3;

    /** Hull damage from one burst. */
    public static final float STEAM = 6.0F;

    /** Block removals per run while draining the removal queue. */
    private static final int PER_PASS = 700;

    /**
     * Weak keys compare by identity and let a dropped ship's heat counters go with it.
     */
    private static final Map<ShipEntity, int[]> HEAT = new MapMaker().weakKeys().makeMap();

    /**
     * Removal batches are kept per level and are released with the level.
     */
    private static final Map<ServerLevel, ArrayDeque<long[]>> QUEUE = new MapMaker().weakKeys().makeMap();

    /**
     * Counts every burst across all levels; each cue carries the value after its own increment.
     */
    private static int bursts;

    private DeepHazards() {}

    static void tick(ServerLevel level) {
        // This runs every 10 ticks. The queue drains on each run, even with no player in the deeps.
        drain(level);

        for (ServerPlayer player : level.players()) {
            if (player.isSpectator()) continue;
            FarPlace place = FarPlaces.at(level, player.position());
            if (place == null || place.road() != FarRoads.DEEP) continue;

            // a ship in the middle of a jump is left alone
            ShipEntity ship = player.getVehicle() instanceof ShipEntity s ? s : null;
            // A jumping ship skips everything below, including the land tick. Players on foot
            // carry on with a null ship.
            if (ship != null && ship.jumping()) continue;

            DeepField field = DeepField.of(place);
            if (field.sea()) sea(level, player, ship, field);
            else if (field.land() != null) field.land().tick(level, player, ship);
        }
    }

    // --- the sea ------------------------------------------------------------------------------

    private static void sea(ServerLevel level, ServerPlayer player, @Nullable ShipEntity ship, DeepField field) {
        // measure from the middle of the hull when aboard
        Vec3 at = ship != null ? ship.position().add(0, ship.getBbHeight() * 0.5, 0) : player.position();

        // 64 is 8²: the pilot, rider or walker must come within 8 blocks of a vein. The loop stops
        // once the progress is held.
        if (!ProgressManager.of(player).has("underdeep/ringwoodite_sea/vein"))
            for (DeepField.Burrow burrow : field.burrows())
                if (burrow.vein.distanceToSqr(at) < 64.0) {
                    ProgressManager.grant(player, "underdeep/ringwoodite_sea/vein");
                    break;
                }

        // Heat builds only for the pilot, so each ship is counted once per run.
        if (ship == null || ship.pilot() != player) return;

        // Counters are indexed by blister.index. When the blister count differs, the array is
        // replaced and all heat starts over.
        int[] heat = HEAT.computeIfAbsent(ship, s -> new int[field.blisters().size()]);
        if (heat.length != field.blisters().size()) HEAT.put(ship, heat = new int[field.blisters().size()]);

        // The gap is measured from the hull's side. For example, radius 4, width 3 and a centre
        // distance of 12 give 12 − 4 − 1.5 = 6.5, which is above HOT, so the counter resets.
        double half = ship.getBbWidth() * 0.5;
        for (DeepField.Blister blister : field.blisters()) {
            double gap = blister.center.distanceTo(at) - blister.radius - half;
            if (gap > HOT) heat[blister.index] = 0;
            else if (++heat[blister.index] >= HEATS) {
                // The counter resets before the intact check. A blister that has already gone is
                // re-tested only every third run in range.
                heat[blister.index] = 0;
                if (intact(level, blister)) burst(level, field, blister);
            }
        }
    }

    /** Whether the blister's block is loaded and still a steam blister, so a burst one does not go off again. */
    static boolean intact(ServerLevel level, DeepField.Blister blister) {
        // The isLoaded test keeps the block read from reaching into an unloaded chunk.
        BlockPos pos = blister.pos();
        return level.isLoaded(pos) && level.getBlockState(pos).is(ModDeep.STEAM_BLISTER.get());
    }

    // --- the burst ----------------------------------------------------------------------------

    /** Sends particles that are seen from far away. */
    static void far(ServerLevel level, BossParticle op, boolean once, double x, double y, double z,
                    int n, double dx, double dy, double dz, double speed) {
        // The first flag is always set; the caller's once goes in as the second.
        level.sendParticles(op, true, once, x, y, z, n, dx, dy, dz, speed);
    }

    static DeepField.@Nullable Blister blisterAt(DeepField field, BlockPos pos) {
        Vec3 at = Vec3.atCenterOf(pos);
        for (DeepField.Blister blister : field.blisters())
            if (blister.center.distanceToSqr(at) < (blister.radius + 1.5) * (blister.radius + 1.5)) return blister;
        return null;
    }

    static void burst(ServerLevel level, DeepField field, DeepField.Blister blister) {
        Vec3 here = blister.center;
        // For example, radius 2.3 gives over = 4, a 9×9×9 cube around blister.pos().
        int over = (int) Math.ceil(blister.radius + 1.0);
        BlockPos min = blister.pos();

        // clear the blister blocks around it right away
        Block vent = ModDeep.STEAM_BLISTER.get();
        // Only blister blocks are cleared, so the surrounding rock stays. Flag 2 updates clients
        // without neighbour updates, and clearing makes intact() false so the blister cannot burst
        // twice.
        for (BlockPos pos : BlockPos.betweenClosed(min.offset(-over, -over, -over), min.offset(over, over, over)))
            if (level.getBlockState(pos).is(vent)) level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);

        // steam cloud, rising plume, droplets and shock rings
        double r = blister.radius;
        far(level, new BossParticle(BossParticle.Kind.STEAM, 0xF4FAFF, 3.4F), false, here.x, here.y, here.z, 160, r, r, r, 0.6);
        far(level, new BossParticle(BossParticle.Kind.MIST, 0xBFDCFF, 3.6F), false, here.x, here.y, here.z, 60, r * 1.6, r * 1.6, r * 1.6, 0.2);
        // Twelve puffs every 2.5 blocks reach 30 blocks up, widening by 0.15 per step.
        for (int i = 1; i <= 12; i++) {
            far(level, new BossParticle(BossParticle.Kind.STEAM, 0xE8F4FF, 3.0F), false, here.x, here.y + i * 2.5, here.z,
                    8, 1.0 + i * 0.15, 0.8, 1.0 + i * 0.15, 0.15);
        }
        far(level, new BossParticle(BossParticle.Kind.DROP, 0x9CD8FF, 1.4F), false, here.x, here.y, here.z, 60, r * 0.6, r * 0.6, r * 0.6, 0.9);
        far(level, new BossParticle(BossParticle.Kind.HALO, 0xF4FAFF, (float) (r * 2.6)), true, here.x, here.y, here.z, 1, 0, 0, 0, 0);
        far(level, new BossParticle(BossParticle.Kind.RING, 0xE8F6FF, (float) (r * 2.4)), true, here.x, here.y, here.z, 1, 0, 0, 0, 0);
        far(level, new BossParticle(BossParticle.Kind.RING, 0xBFE0FF, (float) (r * 4.2)), true, here.x, here.y, here.z, 1, 0, 0, 0, 0);
        level.playSound(null, here.x, here.y, here.z, ModSounds.of("act.deep.blister"), SoundSource.BLOCKS, 2.2F, 1.5F);
        level.playSound(null, here.x, here.y, here.z, ModSounds.layer(SoundEvents.FIRE_EXTINGUISH), SoundSource.BLOCKS, 3.0F, 0.5F);
        level.playSound(null, here.x, here.y, here.z, ModSounds.layer(SoundEvents.LAVA_EXTINGUISH), SoundSource.BLOCKS, 2.5F, 0.6F);

        bursts++;
        double reach = blister.radius + 14.0;
        for (ServerPlayer player : level.players()) {
            if (player.getVehicle() instanceof ShipEntity ship) {
                // Passengers who are not pilots take no harm, and the on-foot branch does not
                // reach them either.
                if (ship.pilot() != player) continue;
                // Reach is radius + 14, measured from the hull's side, like the heat gap.
                if (ship.position().distanceTo(here) - ship.getBbWidth() * 0.5 > reach) continue;
                // Pilots with infinite materials take no hull damage but still get the cue, notice
                // and progress.
                if (!player.hasInfiniteMaterials()) ShipUpkeep.damage(level, ship, STEAM);
                Services.NETWORK.sendToPlayer(player, new FarCuePayload(5, "steam", blister.index, bursts));
                Notice.send(player, Notice.Kind.WARN, FarRoads.DEEP.text("place.steam", Math.round(STEAM)));
                ProgressManager.grant(player, "underdeep/ringwoodite_sea/steam");
            } else if (player.position().distanceTo(here) < blister.radius + 7.0) {
                // players on foot nearby are scalded and thrown away from the center
                Vec3 away = player.position().subtract(here);
                // A player almost at the centre is thrown straight up, which avoids normalizing a
                // near-zero vector.
                Vec3 push = away.lengthSqr() < 1.0E-4 ? new Vec3(0, 1, 0) : away.normalize();
                player.hurtServer(level, level.damageSources().hotFloor(), 5.0F);
                // Horizontal push is up to 1.2; vertical is 0.5 plus up to 0.6 more when the
                // player is above the centre.
                player.push(push.x * 1.2, 0.5 + Math.max(0, push.y) * 0.6, push.z * 1.2);
                // The push happens on the server, so the new motion has to be sent to the client.
                player.needsSync = true;
                ProgressManager.grant(player, "underdeep/ringwoodite_sea/steam");
            }
        }
    }

    // --- the removal queue --------------------------------------------------------------------

    static void remove(ServerLevel level, long[] blocks) {
        // Slot 0 of each batch holds the index to resume from, and positions follow it. A caller
        // therefore starts it at 1, or slot 0 itself is read as a position.
        QUEUE.computeIfAbsent(level, l -> new ArrayDeque<>()).add(blocks);
    }

    private static void drain(ServerLevel level) {
        ArrayDeque<long[]> pending = QUEUE.get(level);
        if (pending == null || pending.isEmpty()) return;

        int budget = PER_PASS;
        Block crystal = ModDeep.BRIDGMANITE_CRYSTAL.get();
        Block seam = ModDeep.BRIDGMANITE_SEAM.get();
        // The budget counts slots visited, not blocks removed, so skipped positions use it too.
        // One run can finish several batches.
        while (budget > 0 && !pending.isEmpty()) {
            long[] blocks = pending.peek();
            // index 0 of the array carries how far this batch has got, so resuming needs no second structure
            int from = (int) blocks[0];
            int to = Math.min(blocks.length, from + budget);
            for (int i = from; i < to; i++) {
                BlockPos pos = BlockPos.of(blocks[i]);
                BlockState state = level.getBlockState(pos);
                // Positions that are no longer crystal or seam are left as they are.
                if (!state.is(crystal) && !state.is(seam)) continue;
                level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
                // Shards show only when every 32nd slot was actually removed.
                if ((i & 31) == 0)
                    far(level, new BossParticle(BossParticle.Kind.SHARD, 0xE8A048, 2.2F), false, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, 3, 0.6, 0.6, 0.6, 0.12);
            }
            budget -= to - from;
            // A finished batch leaves the queue. Otherwise its progress is saved and the budget is
            // spent, so the loop ends.
            if (to >= blocks.length) pending.poll();
            else blocks[0] = to;
        }
    }
}
