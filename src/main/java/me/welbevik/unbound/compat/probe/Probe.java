/*
 * Builds the probe lines for the mod's blocks and entities in two steps. On the server, tell
 * checks that the player is in the same level, within 24 blocks of the block's centre, and that
 * the chunk is already loaded. It then writes short-keyed readings into a CompoundTag. Where the
 * lines are drawn, block reads that tag back, together with the block state and block entity, and
 * turns it into coloured, translated lines. asked decides whether the server is asked at all. Pipe
 * readings are cached per player for up to 40 ticks, and forget drops a player's cached reading.
 */
package me.welbevik.unbound.compat.probe;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.block.HydroponicsBlock;
import me.welbevik.unbound.block.crucible.CrucibleProbe;
import me.welbevik.unbound.block.depths.SingingCrystalBlock;
import me.welbevik.unbound.block.dungeon.BossAltarBlock;
import me.welbevik.unbound.block.dungeon.FragileFloorBlock;
import me.welbevik.unbound.block.dungeon.KeystoneSocketBlock;
import me.welbevik.unbound.block.dungeon.PuzzleBlockEntity;
import me.welbevik.unbound.block.dungeon.Puzzles;
import me.welbevik.unbound.block.dungeon.SecretWallBlock;
import me.welbevik.unbound.block.edge.EdgeCoreBlock;
import me.welbevik.unbound.block.edge.EdgeRing;
import me.welbevik.unbound.block.edge.EdgeSocketBlock;
import me.welbevik.unbound.block.epilogue.LightBasinBlock;
import me.welbevik.unbound.block.epilogue.PrismThresholdBlock;
import me.welbevik.unbound.block.gate.GateBlockEntity;
import me.welbevik.unbound.block.loom.Loom;
import me.welbevik.unbound.block.machine.MachineBlockEntity;
import me.welbevik.unbound.block.radio.RadioFrameBlock;
import me.welbevik.unbound.block.radio.RadioPartBlock;
import me.welbevik.unbound.block.radio.RadioReceiverBlock;
import me.welbevik.unbound.block.radio.RadioReceiverBlockEntity;
import me.welbevik.unbound.block.rift.SunderedRecordBlock;
import me.welbevik.unbound.block.rocket.RocketBlockEntity;
import me.welbevik.unbound.block.script.NicheBlock;
import me.welbevik.unbound.block.script.NicheBlockEntity;
import me.welbevik.unbound.block.script.RoadMarkBlock;
import me.welbevik.unbound.block.small.FumaroleBlock;
import me.welbevik.unbound.block.small.GeyserVentBlock;
import me.welbevik.unbound.block.small.PlumeVentBlock;
import me.welbevik.unbound.block.station.StationBoardBlock;
import me.welbevik.unbound.block.wanderer.OrphanCacheBlock;
import me.welbevik.unbound.compat.viewer.Viewers;
import me.welbevik.unbound.creature.Creature;
import me.welbevik.unbound.creature.boss.BossCreature;
import me.welbevik.unbound.creature.boss.BossKind;
import me.welbevik.unbound.creature.watch.WatchRing;
import me.welbevik.unbound.machine.DeviceBlockEntity;
import me.welbevik.unbound.machine.Kind;
import me.welbevik.unbound.machine.Meters;
import me.welbevik.unbound.machine.Upgrade;
import me.welbevik.unbound.machine.air.AirNode;
import me.welbevik.unbound.machine.air.AirPipeBlock;
import me.welbevik.unbound.machine.air.Pipes;
import me.welbevik.unbound.machine.drone.DroneNestBlockEntity;
import me.welbevik.unbound.machine.energy.EnergyNode;
import me.welbevik.unbound.machine.energy.Grids;
import me.welbevik.unbound.machine.energy.NodeBlockEntity;
import me.welbevik.unbound.machine.jump.JumpPadBlockEntity;
import me.welbevik.unbound.machine.lift.LiftBlockEntity;
import me.welbevik.unbound.machine.lift.LiftCallBlockEntity;
import me.welbevik.unbound.menu.Panel;
import me.welbevik.unbound.menu.PanelHost;
import me.welbevik.unbound.natives.NativeCreature;
import me.welbevik.unbound.progress.Progress;
import me.welbevik.unbound.registry.ModBlocks;
import me.welbevik.unbound.registry.ModDungeonSets;
import me.welbevik.unbound.registry.ModFluids;
import me.welbevik.unbound.rocket.World;
import me.welbevik.unbound.rocket.Worlds;
import me.welbevik.unbound.script.Tablets;
import me.welbevik.unbound.script.marks.RoadMarks;
import me.welbevik.unbound.space.combat.RaiderEntity;
import me.welbevik.unbound.space.depths.GeodeSong;
import me.welbevik.unbound.space.epilogue.Overlook;
import me.welbevik.unbound.space.rift.RiftEnd;
import me.welbevik.unbound.space.station.order.StationOrders;
import me.welbevik.unbound.space.station.own.OwnWorks;
import me.welbevik.unbound.space.station.own.StationDeskBlock;
import me.welbevik.unbound.space.stellar.MagnetarInfo;
import me.welbevik.unbound.space.stellar.TabbyInfo;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.locale.Language;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;

/** The probe lines shown for the mod's blocks and entities: the server fills a tag in
 *  {@link #tell}, and {@link #block} turns that tag and the block's state into lines. */
public final class Probe {
    /**
     * Everything here is static, so the class is never instantiated.
     */
    private Probe() {}

    /** The classes the probe asks the server about. */
    public static final List<Class<?>> ASKED = List.of(
        NodeBlockEntity.class, MachineBlockEntity.class, RocketBlockEntity.class, PuzzleBlockEntity.class,
        AirPipeBlock.class,
        StationDeskBlock.class, StationBoardBlock.class, NicheBlockEntity.class,
        RoadMarkBlock.class
    );

    /** How far from the block's centre a player may be and still get an answer. */
    private static final double REACH = 24.0;
    /**
     * Age limit, in game ticks, for a cached pipe reading; tell compares it with the difference
     * between the current game time and the time of the reading.
     */
    private static final int PIPE_KEEP = 40;

    /**
     * Every probe key is prefixed, so text("idle") resolves the translation key
     * "probe.unbound.idle", and any args are filled into that translation.
     */
    private static MutableComponent text(String key, Object... args) {
        return Component.translatable("probe.unbound." + key, args);
    }

    /** Whether the server has anything to add to the probe for this block. */
    public static boolean asked(BlockState state, @Nullable BlockEntity be) {
        // The ternary binds loosest, so a PuzzleBlockEntity answers only by its block: true for an
        // altar or keystone socket, false otherwise, even if it also matches one of the later
        // tests; every other block falls through to the long chain of ors.
        return be instanceof PuzzleBlockEntity
            ? state.getBlock() instanceof BossAltarBlock || state.getBlock() instanceof KeystoneSocketBlock
            : be instanceof PanelHost || be instanceof EnergyNode || be instanceof AirNode
            || state.getBlock() instanceof AirPipeBlock || state.getBlock() instanceof StationDeskBlock
            || state.getBlock() instanceof StationBoardBlock
            || state.getBlock() instanceof SingingCrystalBlock
            || state.getBlock() instanceof RoadMarkBlock
            || be instanceof NicheBlockEntity;
    }

    /** A player's last pipe reading, reused for up to {@link #PIPE_KEEP} ticks on the same pipe. */
    private record PipeAnswer(long pos, long time, int fluid, long held, long volume) {}
    /**
     * Weak keys let a player's entry be collected once nothing else holds that player object;
     * forget removes it explicitly.
     */
    private static final Map<ServerPlayer, PipeAnswer> PIPES = new WeakHashMap<>();

    /** Fills {@code n} with what {@link #block} needs; nothing when the player is in another level,
     *  out of reach, or the chunk isn't loaded. */
    public static void tell(ServerLevel level, BlockPos pos, ServerPlayer player, CompoundTag n) {
        // The squared distance is compared with REACH squared (24 × 24 = 576), which avoids a
        // square root. The 0.5 offsets measure from the block's centre. The shifts by 4 give chunk
        // coordinates that floor for negatives, so x = -1 lands in chunk -1. getChunkNow returns
        // null for a chunk that isn't loaded, so a probe never forces a load.
        if (player.level() != level
            || player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) > REACH * REACH
            || level.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4) == null) return;
        BlockState state = level.getBlockState(pos);
        BlockEntity be = level.getBlockEntity(pos);
        // These are independent ifs rather than an else chain, so a block that matches several
        // tests adds all of their keys to the same tag.
        if (state.getBlock() instanceof SingingCrystalBlock) GeodeSong.probe(level, pos, n);
        if (state.getBlock() instanceof StationBoardBlock) StationOrders.probe(level, pos, player, n);
        if (state.getBlock() instanceof StationDeskBlock)
            OwnWorks.probe(level, pos, state.getValue(StationDeskBlock.WORK), n);
        // Only an unsealed niche reports its tablet state under "nt"; a sealed one is drawn
        // disguised by disguise and writes nothing here.
        if (be instanceof NicheBlockEntity niche && !state.getValue(NicheBlock.SEALED))
            n.putInt("nt", Tablets.probe(player, niche));
        // "rm" is read back in block, where 2, 3 and 4 get their own lines and any other value
        // shows the lens line.
        if (state.getBlock() instanceof RoadMarkBlock) n.putInt("rm", RoadMarks.probe(player, state));
        if (be instanceof PanelHost host) {
            var rings = host.panel().rings();
            // Rings are flattened into pairs, with the value at 2i and the limit at 2i+1; three
            // rings give [v0, l0, v1, l1, v2, l2]. block walks the same layout.
            int[] r = new int[rings.size() * 2];
            for (int ring = 0; ring < rings.size(); ring++) {
                r[ring * 2] = host.value(rings.get(ring).value());
                r[ring * 2 + 1] = host.value(rings.get(ring).limit());
            }
            n.putIntArray("r", r);
        }
        // "w" is written for every device, but "u" only when at least one upgrade count is
        // positive. block treats a missing "u" as no upgrades.
        if (be instanceof DeviceBlockEntity d) {
            n.putBoolean("w", d.working());
            // One slot per Upgrade constant, indexed by ordinal, so both sides must agree on the
            // order of Upgrade.values().
            int[] u = new int[Upgrade.values().length];
            boolean any = false;
            for (var tier : Upgrade.values()) {
                u[tier.ordinal()] = d.count(tier);
                any |= u[tier.ordinal()] > 0;
            }
            if (any) n.putIntArray("u", u);
        }
        // An else-if chain, so a block entity contributes at most one of "lf", "jk" or "dn". The
        // lift triple is the two lift values followed by its state, and block reads them back in
        // that order.
        if (be instanceof LiftBlockEntity lift) {
            n.putIntArray("lf", new int[]{lift.value(5), lift.value(6), lift.state()});
        } else if (be instanceof JumpPadBlockEntity pad) {
            n.putString("jk", pad.keeper());
            n.putBoolean("jo", pad.open());
        } else if (be instanceof DroneNestBlockEntity nest) {
            n.putInt("dn", nest.value(5));
        }
        if (be instanceof EnergyNode node) {
            // throughput gives two doubles, each rounded to the nearest int; {12.4, 0.0} becomes
            // [12, 0]. Nothing is written when both are zero or less, so an idle grid shows no
            // grid line.
            double[] flow = Grids.of(level).throughput(node.acting());
            if (flow[0] > 0.0 || flow[1] > 0.0)
                n.putIntArray("g", new int[]{(int) Math.round(flow[0]), (int) Math.round(flow[1])});
        }
        if (state.getBlock() instanceof AirPipeBlock) {
            // The reading is cached per player and reused only for the same packed position.
            PipeAnswer answer = PIPES.get(player);
            long now = level.getGameTime();
            // Read again for another pipe, a stale reading, or a clock that went backwards.
            if (answer == null || answer.pos() != pos.asLong() || now - answer.time() > PIPE_KEEP
                || now < answer.time()) {
                // A tag int can't hold null, so a pipe without fluid is stored as -1 and any fluid
                // as its enum ordinal. Worked case: a reading taken at tick 100 is reused at tick
                // 140, because 140 - 100 is not greater than 40, and read again at tick 141.
                var reading = Meters.read(level, pos);
                answer = new PipeAnswer(pos.asLong(), now,
                    reading.fluid() == null ? -1 : reading.fluid().ordinal(), reading.held(), reading.volume());
                // The new reading replaces the player's previous entry, so each player keeps at
                // most one pipe reading.
                PIPES.put(player, answer);
            }
            n.putInt("pf", answer.fluid());
            n.putLong("ph", answer.held());
            n.putLong("pv", answer.volume());
        }
        // The altar keys are written only while an offering is set; in block, the presence of "ao"
        // is what brings up the master and offering lines.
        if (be instanceof PuzzleBlockEntity altar && state.getBlock() instanceof BossAltarBlock
            && !altar.offering().isEmpty()) {
            n.putString("ao", altar.offering());
            n.putInt("ac", altar.offeringCount());
            n.putString("ab", altar.boss());
        }
        // The filled socket is excluded by comparing against the registered block object itself,
        // and an empty key writes nothing, so block shows no key line for either case.
        if (be instanceof PuzzleBlockEntity socket && state.getBlock() instanceof KeystoneSocketBlock
            && state.getBlock() != ModBlocks.KEYSTONE_SOCKET_FILLED.get() && !socket.key().isEmpty())
            n.putString("sk", socket.key());
    }

    /** Drops the player's cached pipe reading. */
    public static void forget(ServerPlayer who) {
        // Removing a player without an entry does nothing.
        PIPES.remove(who);
    }

    /** The block these blocks are drawn as, or {@code null} if they aren't disguised.
     *
     *  <p>A sealed niche shows as black concrete; loose walls and fragile floors show as the
     *  bricks and tiles of their dungeon set. */
    public static @Nullable BlockState disguise(BlockState state) {
        Block block = state.getBlock();
        // A sealed niche is drawn as the default state of black_concrete, looked up in the vanilla
        // namespace.
        if (block instanceof NicheBlock && state.getValue(NicheBlock.SEALED))
            return BuiltInRegistries.BLOCK.getValue(Identifier.withDefaultNamespace("black_concrete")).defaultBlockState();
        if (!(block instanceof SecretWallBlock) && !(block instanceof FragileFloorBlock)) return null;
        // A loose wall looks like the set's bricks, a fragile floor like its tiles.
        var id = BuiltInRegistries.BLOCK.getKey(block).getPath();
        // The first set whose loose or fragile name equals the path decides the disguise. A secret
        // wall or fragile floor whose path matches no set falls through to null and is drawn as
        // itself.
        for (var set : ModDungeonSets.ALL) {
            var to = id.equals(set.loose()) ? set.bricks()
                : id.equals(set.fragile()) ? set.tiles() : null;
            if (to != null) return ModDungeonSets.block(to).defaultBlockState();
        }
        return null;
    }

    /** One probe line, and whether it is an energy reading. */
    public record Line(Component text, boolean energy) {}

    /** The lines shown for a block, from its state and the tag the server filled in {@link #tell}. */
    public static List<Line> block(Level level, BlockPos pos, BlockState state, @Nullable BlockEntity be,
                                   CompoundTag n) {
        // Lines come out in the order of the checks below. Those that depend only on the state and
        // level come first, and those read from the server's tag follow.
        List<Line> out = new ArrayList<>();
        TabbyInfo.probe(level, pos, state)
            .forEach(t -> out.add(new Line(t, false)));
        MagnetarInfo.probe(level, pos, state)
            .forEach(m -> out.add(new Line(m, false)));
        if (state.getBlock() instanceof PrismThresholdBlock) {
            // Progress may be null; this is treated as nothing unlocked. In the Overlook
            // dimension, the back line wins regardless of progress.
            Progress prog = ModCommon.client().progress();
            out.add(new Line(Overlook.is(level.dimension()) ? text("prism.back").withStyle(ChatFormatting.AQUA)
                : prog != null && prog.has("epilogue/prism") ? text("prism.open").withStyle(ChatFormatting.AQUA)
                : text("prism.closed").withStyle(ChatFormatting.GRAY), false));
        }
        if (state.getBlock() instanceof LightBasinBlock) {
            // The basin shows its given line once the keepsake progress key is present, and its
            // ready line otherwise.
            Progress prog = ModCommon.client().progress();
            out.add(new Line(prog != null && prog.has("epilogue/keepsake")
                ? text("basin.given").withStyle(ChatFormatting.GRAY)
                : text("basin.ready").withStyle(ChatFormatting.AQUA), false));
        }
        if (state.getBlock() instanceof GeyserVentBlock) {
            // Ticks until the next blast, shown in whole seconds rounded up.
            int t = GeyserVentBlock.until(level.getGameTime(), pos);
            // (t + 19) / 20 rounds ticks up to whole seconds: t = 1 gives 1, t = 20 gives 1, t =
            // 21 gives 2. Only t == 0 shows the now line.
            out.add(new Line(t == 0 ? text("geyser.now").withStyle(ChatFormatting.AQUA)
                : text("geyser.in", (t + 19) / 20).withStyle(ChatFormatting.GRAY), false));
        }
        if (state.getBlock() instanceof SunderedRecordBlock) {
            int record = state.getValue(SunderedRecordBlock.RECORD);
            Progress prog = ModCommon.client().progress();
            int read = 0;
            // Counts how many of the six records have been read.
            for (int i = 1; i <= RiftEnd.RECORDS; i++) if (prog != null && prog.has(RiftEnd.recordKey(i))) read++;
            // The first line gives this record's index out of the total; the second shows the
            // overall read count only if this record itself has been read.
            out.add(new Line(text("record", record, RiftEnd.RECORDS), false));
            out.add(new Line(prog != null && prog.has(RiftEnd.recordKey(record))
                ? text("record.read", read, RiftEnd.RECORDS).withStyle(ChatFormatting.GRAY)
                : text("record.unread").withStyle(ChatFormatting.AQUA), false));
        }
        if (state.getBlock() instanceof OrphanCacheBlock)
            OrphanCacheBlock.probe(pos).forEach(text -> out.add(new Line(text, false)));
        if (state.getBlock() instanceof FumaroleBlock)
            out.add(new Line(text("fumarole").withStyle(ChatFormatting.GOLD), false));
        if (state.getBlock() instanceof PlumeVentBlock pv) {
            // Same countdown and rounding as the geyser, with the vent's kind passed to until and
            // the same translation keys reused.
            int t = PlumeVentBlock.until(pv.kind(), level.getGameTime(), pos);
            out.add(new Line(t == 0 ? text("geyser.now").withStyle(ChatFormatting.AQUA)
                : text("geyser.in", (t + 19) / 20).withStyle(ChatFormatting.GRAY), false));
        }
        // The empty-socket line appears only while FILLED is false. copy() gives a
        // MutableComponent, so it can be styled.
        if (state.getBlock() instanceof EdgeSocketBlock
            && !state.getValue(EdgeSocketBlock.FILLED))
            out.add(new Line(EdgeRing.text("socket.empty").copy().withStyle(ChatFormatting.AQUA), false));
        // Loom.probe is called for every block, not just loom blocks, and every line it returns is
        // styled aqua.
        Loom.probe(state).forEach(text -> out.add(new Line(text.copy().withStyle(ChatFormatting.AQUA), false)));
        if (state.getBlock() instanceof CrucibleProbe probed)
            probed.probe(state).forEach(text -> out.add(new Line(text.copy().withStyle(ChatFormatting.GOLD), false)));
        if (state.getBlock() instanceof EdgeCoreBlock) {
            // LIT selects both the key and the colour: awake in aqua, asleep in gray.
            boolean lit = state.getValue(EdgeCoreBlock.LIT);
            out.add(new Line(EdgeRing.text(lit ? "probe.awake" : "probe.asleep").copy()
                .withStyle(lit ? ChatFormatting.AQUA : ChatFormatting.GRAY), false));
        }
        // Hydroponics adds a line only while FED is true; an unfed block adds nothing.
        if (state.getBlock() instanceof HydroponicsBlock
            && state.getValue(HydroponicsBlock.FED))
            out.add(new Line(text("hydroponics.fed").withStyle(ChatFormatting.GREEN), false));
        if (state.getBlock() instanceof RadioFrameBlock frame)
            frame.probe(level, pos).forEach(text -> out.add(new Line(text, false)));
        if (state.getBlock() instanceof RadioPartBlock)
            RadioPartBlock.probe(level, pos, state).forEach(text -> out.add(new Line(text, false)));
        if (be instanceof RadioReceiverBlockEntity rx)
            RadioReceiverBlock.probe(level, pos, state, rx).forEach(text -> out.add(new Line(text, false)));
        // The board lines wait for "orders", so they appear only once the server has answered. The
        // trust value picks the translation key "station.unbound.trust.<n>", so 0 is used when it
        // is missing.
        if (state.getBlock() instanceof StationBoardBlock && n.contains("orders")) {
            out.add(new Line(Component.translatable("station.unbound.board.probe.orders",
                n.getIntOr("orders", 0), n.getIntOr("taken", 0)).withStyle(ChatFormatting.GOLD), false));
            out.add(new Line(Component.translatable("station.unbound.board.probe.trust",
                Component.translatable("station.unbound.trust." + n.getIntOr("trust", 0))), false));
            if (n.getBooleanOr("gift", false))
                out.add(new Line(Component.translatable("station.unbound.board.probe.gift").withStyle(ChatFormatting.GOLD), false));
        }
        if (state.getBlock() instanceof StationDeskBlock) {
            var w = state.getValue(StationDeskBlock.WORK);
            // The module name comes from the WORK property alone, so it shows even before the
            // server answers.
            out.add(new Line(Component.translatable("station.unbound.module." + w.id())
                .withStyle(ChatFormatting.AQUA), false));
            // The observatory always gets its work line, with an empty array when "sw" is absent;
            // other works need "sw" from the server.
            if (n.contains("sw") || w == OwnWorks.Work.OBSERVATORY)
                out.add(new Line(OwnWorks.line(w, n.getIntArray("sw").orElse(new int[0])), false));
        }
        // Requiring "w" keeps the working/idle line off until the server has answered, and works()
        // keeps it off storage-like kinds.
        if (be instanceof DeviceBlockEntity d && n.contains("w") && works(d.kind()))
            out.add(new Line(n.getBooleanOr("w", false) ? text("working").withStyle(ChatFormatting.GREEN)
                : text("idle").withStyle(ChatFormatting.GRAY), false));
        var lf = n.getIntArray("lf").orElse(new int[0]);
        // Anything but exactly three ints is ignored. A state of 3 shows stalled; otherwise a
        // positive second value shows both numbers, and zero or less shows the moving line with
        // the first value.
        if (lf.length == 3)
            out.add(new Line(lf[2] == 3 ? text("lift.stalled").withStyle(ChatFormatting.RED)
                : lf[1] > 0 ? text("lift", lf[0], lf[1]) : text("lift.moving", lf[0]), false));
        if (be instanceof LiftCallBlockEntity call && call.name() != null)
            out.add(new Line(text("lift_call", call.name()).withStyle(ChatFormatting.GOLD), false));
        // The owner line needs a non-empty name, but the open/shut line is shown whenever "jk" is
        // present.
        if (n.contains("jk")) {
            String who = n.getStringOr("jk", "");
            if (!who.isEmpty()) out.add(new Line(text("jump.owner", who), false));
            out.add(new Line(n.getBooleanOr("jo", false) ? text("jump.open").withStyle(ChatFormatting.GREEN)
                : text("jump.shut").withStyle(ChatFormatting.GRAY), false));
        }
        if (n.contains("dn"))
            out.add(new Line(text("drone." + Math.clamp(n.getIntOr("dn", 0), 0, 6)), false));
        if (be instanceof PanelHost host) {
            int[] r = n.getIntArray("r").orElse(new int[0]);
            Panel panel = host.panel();
            var rings = panel.rings();
            // Rings without a limit or without a translated label are left out.
            for (int ring = 0; ring < rings.size() && ring * 2 + 1 < r.length; ring++) {
                String key = panel.key(rings.get(ring).label());
                if (r[ring * 2 + 1] <= 0 || !Language.getInstance().has(key)) continue;
                // On a device, the ring reading value 1 is marked as the energy line.
                out.add(new Line(Component.translatable(key, r[ring * 2], r[ring * 2 + 1]),
                    be instanceof DeviceBlockEntity && rings.get(ring).value() == 1));
            }
        }
        // A missing or short array skips tiers whose ordinal is out of range. Present tiers are
        // joined with ", " into one line, so counts of 2, 0 and 1 give two entries.
        int[] u = n.getIntArray("u").orElse(new int[0]);
        var up = Component.empty();
        boolean any = false;
        // Only after the first entry is added is any set, so no separator leads the line.
        for (var tier : Upgrade.values()) {
            if (tier.ordinal() >= u.length || u[tier.ordinal()] <= 0) continue;
            if (any) up.append(", ");
            any = true;
            up.append(text("upgrade", tier.item().getName(new ItemStack(tier.item())), u[tier.ordinal()]));
        }
        // The line is added only if at least one tier had a positive count.
        if (any) out.add(new Line(text("upgrades", up).withStyle(ChatFormatting.LIGHT_PURPLE), false));
        int[] g = n.getIntArray("g").orElse(new int[0]);
        // The grid line needs exactly two ints, which tell writes only when a flow is positive.
        if (g.length == 2)
            out.add(new Line(text("grid", g[0], g[1]).withStyle(ChatFormatting.AQUA), false));
        if (n.contains("pf")) {
            // The fluid's ordinal, or -1 when the pipe is empty.
            int id = n.getIntOr("pf", -1);
            long held = n.getLongOr("ph", 0), vol = n.getLongOr("pv", 0);
            // The bounds check sends -1, or any value past the last fluid, to the empty line.
            if (id >= 0 && id < Pipes.Fluid.values().length) {
                var fluid = Component.translatable(ModFluids.nameKey(Pipes.Fluid.values()[id]));
                // With a positive volume the line shows held out of volume; with zero it names
                // just the fluid.
                out.add(new Line(vol > 0 ? text("pipe.amount", fluid, text("of", held, vol)) : text("pipe", fluid), false));
            } else out.add(new Line(text("pipe.empty").withStyle(ChatFormatting.GRAY), false));
        }
        if (n.contains("rm")) {
            // Values 2, 3 and 4 have their own lines; 0, 1 or anything else falls to the lens
            // line.
            out.add(new Line(switch (n.getIntOr("rm", 0)) {
                case 2 -> text("mark.ready").withStyle(ChatFormatting.AQUA);
                case 3 -> text("mark.taut").withStyle(ChatFormatting.GRAY);
                case 4 -> text("mark.read").withStyle(ChatFormatting.GRAY);
                default -> text("mark.lens").withStyle(ChatFormatting.GRAY);
            }, false));
        }
        if (n.contains("nt")) {
            // Values 1 to 3 have their own lines; 0 or anything else shows the niche as empty.
            out.add(new Line(switch (n.getIntOr("nt", 0)) {
                case 1 -> text("niche.silent").withStyle(ChatFormatting.GRAY);
                case 2 -> text("niche.ready").withStyle(ChatFormatting.AQUA);
                case 3 -> text("niche.given").withStyle(ChatFormatting.GRAY);
                default -> text("niche.empty").withStyle(ChatFormatting.DARK_GRAY);
            }, false));
        }
        if (be instanceof GateBlockEntity gate) {
            // Worlds.of may return null for this dimension, in which case the world line is left
            // out.
            World to = Worlds.of(level.dimension());
            out.add(new Line(gate.active() ? text("gate.awake").withStyle(ChatFormatting.AQUA)
                : text("gate.asleep").withStyle(ChatFormatting.GRAY), false));
            // An incomplete gate adds a red broken line after the awake/asleep line.
            if (!gate.complete()) out.add(new Line(text("gate.broken").withStyle(ChatFormatting.RED), false));
            if (to != null) out.add(new Line(text("gate.world", Viewers.world(to.id())), false));
        }
        // This line comes from the tag alone, with no block check.
        if (n.contains("gs"))
            out.add(new Line(GeodeSong.probeLine(n), false));
        if (n.contains("sk"))
            out.add(new Line(text("socket.key", Puzzles.name(n.getStringOr("sk", ""))), false));
        if (n.contains("ao")) { // Which master this answers to
            // The boss id becomes the entity translation key "entity.unbound.<id>"; an empty id
            // skips the master line.
            String boss = n.getStringOr("ab", "");
            if (!boss.isEmpty()) out.add(new Line(text("altar.master", Component
                .translatable("entity.unbound." + boss)), false));
            // The count falls back to 1 when "ac" is missing.
            out.add(new Line(text("altar.offering", Puzzles.name(n.getStringOr("ao", "")),
                n.getIntOr("ac", 1)), false));
        }
        return out;
    }

    /** The lines shown for one of the mod's entities. */
    public static List<Component> entity(Entity e) {
        // An else-if chain over the entity's type, so the first matching branch alone decides the
        // lines, and an entity that matches none gets an empty list.
        List<Component> out = new ArrayList<>();
        if (e instanceof BossCreature b) {
            BossKind boss = b.kind().boss();
            // A boss whose kind has an elite is labelled guard; any other, including one with no
            // boss kind, is labelled master.
            out.add(text(boss != null && boss.elite() != null ? "guard" : "master").withStyle(ChatFormatting.GOLD));
            if (b.guard() != null && b.guard().asleep())
                out.add(text("guard.asleep").withStyle(ChatFormatting.GRAY));
        } else if (e instanceof WatchRing ring) {
            // State 3 shows open, state 0 watching, and any other state aiming.
            out.add(ring.state() == 3 ? text("ring.open").withStyle(ChatFormatting.GREEN)
                : ring.state() == 0 ? text("ring.watching").withStyle(ChatFormatting.AQUA)
                : text("ring.aiming").withStyle(ChatFormatting.RED));
        } else if (e instanceof Creature c && c.drifter() != null
           && (c.mood() == 5 || c.mood() == 6)) {
            // Mood 6 is clinging, 5 is chasing.
            out.add(text(c.mood() == 6 ? "hunter.clinging" : "hunter.chasing")
                .withStyle(ChatFormatting.RED));
        } else if (e instanceof RaiderEntity r && r.kind() != null) {
            // Its hull, and how it is moving.
            out.add(text("raider.hull", Math.round(r.hull()), Math.round(r.kind().hull())).withStyle(ChatFormatting.GOLD));
            // Derelict overrides the mode. Otherwise mode 2 is fleeing, 1 is circling, and any
            // other value is closing.
            out.add(r.derelict() ? text("raider.derelict").withStyle(ChatFormatting.YELLOW) : text(
                r.mode() == 2 ? "raider.fleeing"
                : r.mode() == 1 ? "raider.circling" : "raider.closing").withStyle(ChatFormatting.RED));
        } else if (e instanceof NativeCreature nc && !nc.job().isEmpty()) {
            // The key is built from the kind id and the job, and the line is shown only if a
            // translation for it exists.
            String key = "native.unbound." + nc.kind().id() + ".job." + nc.job();
            if (Language.getInstance().has(key))
                out.add(text("native.job", Component.translatable(key)));
        }
        return out;
    }


    /** Whether a device of this kind shows a working/idle line; storage-like kinds don't. */
    private static boolean works(Kind k) {
        // Listed kinds return false. Every other kind, including any added later, falls to default
        // and shows the working/idle line.
        return switch (k) {
            case BATTERY, OXYGEN_TANK, FUEL_DEPOT, STORAGE_CELL, STORAGE_TERMINAL,
                 CONVERTER, MAIL_STATION -> false;
            default -> true;
        };
    }

    /** Whether this entity is one the probe answers for. */
    public static boolean ours(Entity e) {
        // A pure type test on two types; the branches in entity decide what each of them shows.
        return e instanceof Creature || e instanceof RaiderEntity;
    }
}
