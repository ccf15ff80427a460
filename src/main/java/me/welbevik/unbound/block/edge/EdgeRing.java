/*
 * Static rules for the Edge ring. Scans find frame and socket blocks around the core and report
 * which of the eight links still have unfilled sockets as a bitmask. close fills a link's sockets
 * and reports how many links are done. price, worthy, needs and take share the same progress and
 * material rules, so the core block's checks and the requirement screen agree. The class keeps no
 * state; every answer comes from the world, the player's inventory or their progress record.
 */
package me.welbevik.unbound.block.edge;

import me.welbevik.unbound.block.dungeon.DungeonFx;
import me.welbevik.unbound.creature.boss.BossParticle;
import me.welbevik.unbound.notice.Notice;
import me.welbevik.unbound.registry.ModSounds;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;

/**
 * Rules and helpers for the Edge ring: scanning its frame and sockets, its
 * price, and the progress a player needs to awaken it or call its boss.
 */
public final class EdgeRing {
    private EdgeRing() {}


    /** The tablets counted towards readiness. */
    public static final java.util.List<String> TABLETS = java.util.List.of(
            "gaze", "mirrors", "ark", "heat", "beacons", "voice", "seam", "anchor");
    /**
     * Six of the eight tablets are enough; which six does not matter.
     */
    public static final int TABLETS_NEEDED = 6;

    public static net.minecraft.network.chat.Component text(String key, Object... args) {
        // Every Edge message uses a translation key under edge.unbound, e.g. "busy" becomes
        // edge.unbound.busy.
        return net.minecraft.network.chat.Component.translatable("edge.unbound." + key, args);
    }

    /** Progress keys used by the Edge. */
    public static final String BEARING = "wow/fix", AWAKE = "edge/awake", BOSS = "gatekeeper",
            SEALS = "pluto_edge", BLUEPRINT = "blueprint/star_drive";

    /**
     * Counts the TABLETS names held as "ringwright/<name>" progress keys, so the result ranges
     * from 0 to 8.
     */
    public static int tablets(me.welbevik.unbound.progress.Progress progress) {
        int n = 0;
        for (String s : TABLETS) if (progress.has("ringwright/" + s)) n++;
        return n;
    }

    /** Number of links in the ring. */
    public static final int LINKS = 8;
    /**
     * Colour of the spark and ring particles emitted in close.
     */
    public static final int COLOUR = 0x9FE0FF;
    public static final float OPENING = 15.5f;

    public static final int CENTRE = 16;

    /** Scan extent along the ring's axis and across it. */
    private static final int REACH = 22, HALF = 2;
    /** Horizontal reach and depth of the floor scan below the core. */
    private static final int FLOOR_REACH = 26, FLOOR_DEPTH = 6;

    public static final double GLOBE_U = 0.9861111111111112;
    public static final double GLOBE_V = 0.4166666666666667;

    /** Frame and socket positions around the core, and a bitmask of links
     *  that still have an unfilled socket. */
    public record Scan(java.util.List<BlockPos> frames, java.util.List<BlockPos> sockets, int gaps) {
        /**
         * Counts set bits, which is the number of links with at least one unfilled socket, from 0
         * to LINKS.
         */
        public int open() {
            return Integer.bitCount(gaps);
        }
    }

    /**
     * Reads every block in a box relative to the core. The box spans 4 below to 40 above, 22
     * either way along the axis and 2 either way across it. That is 45×45×5 = 10125 lookups per
     * call. With axis X, t moves along x and w along z; with Z the roles swap.
     */
    public static Scan scan(Level level, BlockPos core, Direction.Axis axis) {
        java.util.List<BlockPos> frames = new java.util.ArrayList<>(), sockets = new java.util.ArrayList<>();
        BlockPos.MutableBlockPos spot = new BlockPos.MutableBlockPos();
        boolean[] gap = new boolean[LINKS];
        for (int y = -4; y <= 40; y++)
            for (int t = -REACH; t <= REACH; t++)
                for (int w = -HALF; w <= HALF; w++) {
                    BlockPos p = spot.set(core.getX() + (axis == Direction.Axis.X ? t : w), core.getY() + y,
                            core.getZ() + (axis == Direction.Axis.X ? w : t));
                    BlockState state = level.getBlockState(p);
                    // spot is reused for every position, so stored entries must be immutable
                    // copies.
                    if (state.getBlock() instanceof EdgeFrameBlock) frames.add(p.immutable());
                    else if (state.getBlock() instanceof EdgeSocketBlock) {
                        sockets.add(p.immutable());
                        // The socket's LINK value indexes gap directly, so LINK values must stay
                        // within 0 to LINKS-1. Several sockets of one link set the same flag.
                        if (!state.getValue(EdgeSocketBlock.FILLED))
                            gap[state.getValue(EdgeSocketBlock.LINK)] = true;
                    }
                }
        // Link i becomes bit i; e.g. only link 3 open gives gaps = 8.
        int gaps = 0; for (int i = 0; i < LINKS; i++) if (gap[i]) gaps |= 1 << i;
        return new Scan(frames, sockets, gaps);
    }

    /** Frame blocks in the area below the core. */
    public static java.util.List<BlockPos> floor(Level level, BlockPos core) {
        java.util.List<BlockPos> cells = new java.util.ArrayList<>();
        BlockPos.MutableBlockPos spot = new BlockPos.MutableBlockPos();
        // Covers six layers below the core and 26 blocks either way in x and z, which is 53×53×6 =
        // 16854 lookups.
        for (int depth = 1; depth <= FLOOR_DEPTH; depth++)
            for (int x = -FLOOR_REACH; x <= FLOOR_REACH; x++)
                for (int z = -FLOOR_REACH; z <= FLOOR_REACH; z++) {
                    BlockPos p = spot.set(core.getX() + x, core.getY() - depth, core.getZ() + z);
                    if (level.getBlockState(p).getBlock() instanceof EdgeFrameBlock) cells.add(p.immutable());
                }
        return cells;
    }

    /** Finds the first ring block entity in the loaded chunks around a position. */
    public static @Nullable EdgeRingBlockEntity find(ServerLevel level, BlockPos socket) {
        // Shifting by 4 turns block coordinates into chunk coordinates, flooring negative values
        // correctly.
        int chunkX = socket.getX() >> 4, chunkZ = socket.getZ() >> 4;
        for (int dx = -2; dx <= 2; dx++) for (int dz = -2; dz <= 2; dz++) {
            // getChunkNow returns null for chunks that are not loaded, so the search never loads
            // chunks. It covers a 5×5 chunk area.
            var chunk = level.getChunkSource().getChunkNow(chunkX + dx, chunkZ + dz);
            // Returns the first ring found in dx-then-dz order, which is not necessarily the
            // closest one.
            if (chunk != null) for (var be : chunk.getBlockEntities().values())
                if (be instanceof EdgeRingBlockEntity ring) return ring;
        }
        return null;
    }

    /** Fills the nearby open sockets of a link, plays its effects and reports
     *  the ring's progress to the player. */
    static void close(ServerLevel level, BlockPos socket, int link, ServerPlayer player) {
        // Covers a 13×13×13 cube centred on the clicked socket. Only unfilled sockets of the same
        // link are changed.
        for (BlockPos q : BlockPos.betweenClosed(socket.offset(-6, -6, -6), socket.offset(6, 6, 6))) {
            BlockState state = level.getBlockState(q);
            if (state.getBlock() instanceof EdgeSocketBlock && state.getValue(EdgeSocketBlock.LINK) == link
                    && !state.getValue(EdgeSocketBlock.FILLED)) {
                // UPDATE_ALL notifies neighbours and sends the change to clients.
                level.setBlock(q, state.setValue(EdgeSocketBlock.FILLED, true), Block.UPDATE_ALL);
                DungeonFx.emit(level, new BossParticle(BossParticle.Kind.SPARK, COLOUR, 1.2f),
                        q.getX() + 0.5, q.getY() + 0.5, q.getZ() + 0.5, 3, 0.4, 0.4, 0.4, 0.05);
            }
        }
        DungeonFx.emit(level, new BossParticle(BossParticle.Kind.RING, COLOUR, 3f),
                socket.getX() + 0.5, socket.getY() + 0.5, socket.getZ() + 0.5, 1, 0.0, 0.0, 0.0, 0.0);
        level.playSound(null, socket, ModSounds.of("act.edge.link"), SoundSource.BLOCKS, 1.6f, 0.6f);
        // Layered amethyst resonance.
        level.playSound(null, socket, ModSounds.layer(SoundEvents.AMETHYST_BLOCK_RESONATE),
                SoundSource.BLOCKS, 2.0f, 0.5f);
        // Progress is reported only when a ring entity is found near the socket.
        EdgeRingBlockEntity ring = find(level, socket);
        if (ring != null) {
            // Rescans after the sockets above are filled, so left already counts this link as
            // closed.
            int left = scan(level, ring.getBlockPos(), ring.axis()).open();
            // e.g. left = 3 reports "5/8". When left reaches 0 the whole-ring sound also plays at
            // the core.
            Notice.progress(player, text("socket.set", LINKS - left, LINKS),
                    LINKS - left, LINKS);
            if (left == 0) level.playSound(null, ring.getBlockPos(), ModSounds.of("act.edge.whole"),
                    SoundSource.BLOCKS, 2.0f, 0.6f);
        }
    }

    /** The materials paid to awaken the ring, or to call its boss. */
    public static java.util.List<net.minecraft.world.item.ItemStack> price(boolean awaken) {
        // Awakening costs 128 stardust and one hawking spark; calling costs 4 heart ice and 32
        // stardust. Counts can exceed a stack limit because take adds up matching items across all
        // slots.
        return awaken ? java.util.List.of(stack("stardust", 128), stack("hawking_spark", 1))
                : java.util.List.of(stack("heart_ice", 4), stack("stardust", 32));
    }

    private static net.minecraft.world.item.ItemStack stack(String path, int count) {
        return new net.minecraft.world.item.ItemStack(
                net.minecraft.core.registries.BuiltInRegistries.ITEM.getValue(me.welbevik.unbound.ModCommon.id(path)), count);
    }

    public static boolean worthy(ServerPlayer player, int inserted, boolean awaken) {
        // Creative players skip every check below.
        if (player.hasInfiniteMaterials()) return true;
        me.welbevik.unbound.progress.Progress progress = me.welbevik.unbound.progress.ProgressManager.of(player);
        // Awakening needs every link filled.
        if (awaken && inserted > 0) {
            return false;
        }
        // After the boss is beaten, calling needs nothing more. Otherwise both awakening and
        // calling need at least six tablets and the bearing key.
        if (!awaken && progress.has("boss/" + BOSS)) return true;
        return tablets(progress) >= TABLETS_NEEDED && progress.has(BEARING);
    }

    /** Every requirement for awakening or calling, with whether it is met. */
    public static java.util.List<me.welbevik.unbound.block.gate.GateRules.Need> needs(
            ServerPlayer player, int inserted, boolean awaken) {
        me.welbevik.unbound.progress.Progress progress = me.welbevik.unbound.progress.ProgressManager.of(player);
        java.util.List<me.welbevik.unbound.block.gate.GateRules.Need> list = new java.util.ArrayList<>();
        // The link line is shown only for awakening; e.g. 2 open links shows 6/8 and is unmet.
        if (awaken) list.add(new me.welbevik.unbound.block.gate.GateRules.Need(
                text("need.links", LINKS - inserted, LINKS), inserted == 0,
                net.minecraft.world.item.ItemStack.EMPTY, 0));
        // Tablet and bearing lines are hidden only when calling after the boss is beaten, matching
        // worthy.
        if (awaken || !progress.has("boss/" + BOSS)) {
            int tablets = tablets(progress);
            // The displayed count is capped, so holding 7 tablets shows 6/6.
            list.add(new me.welbevik.unbound.block.gate.GateRules.Need(
                    text("need.tablets", Math.min(tablets, TABLETS_NEEDED), TABLETS_NEEDED),
                    tablets >= TABLETS_NEEDED, net.minecraft.world.item.ItemStack.EMPTY, 0));
            list.add(new me.welbevik.unbound.block.gate.GateRules.Need(
                    text("need.bearing"), progress.has(BEARING),
                    net.minecraft.world.item.ItemStack.EMPTY, 0));
        }
        for (var p : price(awaken)) {
            // A material line counts as met when enough is held, or always for creative players,
            // who are never charged.
            int have = me.welbevik.unbound.block.gate.GateRules.count(player, p.getItem());
            list.add(new me.welbevik.unbound.block.gate.GateRules.Need(p.getHoverName(),
                    have >= p.getCount() || player.hasInfiniteMaterials(), p, have));
        }
        return list;
    }

    /** Null = taken; otherwise the first shortfall stack, and nothing is taken. */
    static net.minecraft.world.item.@Nullable ItemStack take(net.minecraft.world.entity.player.Player player,
                                                             java.util.List<net.minecraft.world.item.ItemStack> price) {
        // Creative players pay nothing.
        if (player.hasInfiniteMaterials()) return null;
        // First pass only counts. Returning here leaves the inventory unchanged.
        for (var cost : price) {
            int have = 0;
            for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
                net.minecraft.world.item.ItemStack slot = player.getInventory().getItem(i);
                if (slot.is(cost.getItem())) have += slot.getCount();
            }
            // The shortfall stack holds only the missing amount; e.g. 100 stardust against 128
            // returns 28.
            if (have < cost.getCount())
                return new net.minecraft.world.item.ItemStack(cost.getItem(), cost.getCount() - have);
        }
        // Second pass shrinks matching slots in inventory order until each cost is paid. The first
        // pass ensures that is always possible.
        for (var cost : price) {
            int need = cost.getCount();
            for (int i = 0; i < player.getInventory().getContainerSize() && need > 0; i++) {
                var slot = player.getInventory().getItem(i);
                if (slot.is(cost.getItem())) {
                    int take = Math.min(need, slot.getCount()); slot.shrink(take); need -= take;
                }
            }
        }
        return null;
    }

    /** Grants the star drive blueprint once the threshold tablet is known. */
    static void blueprint(ServerPlayer player) {
        me.welbevik.unbound.progress.Progress progress = me.welbevik.unbound.progress.ProgressManager.of(player);
        // The blueprint is granted at most once.
        if (progress.has("ringwright/threshold") && !progress.has(BLUEPRINT))
            me.welbevik.unbound.progress.ProgressManager.grant(player, BLUEPRINT);
    }
}
