/*
 * Gives the two handheld meter readings: energy reports on the grid a device belongs to, pressure
 * on the pipe network at a pipe or air node. Both return PASS when the clicked block is not the
 * right sort and SUCCESS otherwise, and only on the server do they gather data, send a translated
 * notice, play a sound and spawn particles. Pressure relies on read, a breadth-first walk over
 * pipes and attached air nodes that totals the ports holding the network's fluid. Large counts are
 * shortened by brief before display.
 */
package me.welbevik.unbound.machine;

import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import me.welbevik.unbound.creature.boss.BossParticle;
import me.welbevik.unbound.machine.air.AirNode;
import me.welbevik.unbound.machine.air.AirPipeBlock;
import me.welbevik.unbound.machine.air.Pipes;
import me.welbevik.unbound.machine.energy.EnergyNode;
import me.welbevik.unbound.machine.energy.Grids;
import me.welbevik.unbound.machine.fluid.FluidPort;
import me.welbevik.unbound.notice.Notice;
import me.welbevik.unbound.registry.ModFluids;
import me.welbevik.unbound.registry.ModSounds;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;

import org.jspecify.annotations.Nullable;

/**
 * The handheld meters: readings of an energy grid or a pipe network, sent
 * to the player as notices with a sound and a few particles.
 */
public final class Meters {

    /** The most pipes one pressure reading walks. */
    private static final int LONGEST = 1024;

    private Meters() {
    }

    private static MutableComponent line(String key, Object... args) {
        // Every meter message is a translation key under gui.unbound.meter., with args filling its
        // placeholders.
        return Component.translatable("gui.unbound.meter." + key, args);
    }

    /**
     * Below 10,000 a count is printed whole, below 100,000 with one decimal in thousands, below a
     * million as whole thousands and above that with one decimal in millions: 9876 gives 9876,
     * 12345 gives 12.3k, 456789 gives 456k (integer division drops the rest), 2500000 gives 2.5M.
     */
    private static String brief(long n) {
        if (n < 10_000) {
            return Long.toString(n);
        }
        if (n < 100_000) {
            return String.format(Locale.ROOT, "%.1fk", n / 1_000.0);
        }
        return n < 1_000_000
                ? (n / 1_000) + "k"
                : String.format(Locale.ROOT, "%.1fM", n / 1_000_000.0);
    }

    /**
     * Reads the grid an energy case touches.  A single case is told so
     * plainly rather than reporting a "network of one".
     */
    public static InteractionResult energy(Level level, BlockPos pos, Player player) {
        if (!(level.getBlockEntity(pos) instanceof EnergyNode node)) {
            return InteractionResult.PASS;
        }
        if (level instanceof ServerLevel sl && player instanceof ServerPlayer sp) {
            // Membership and rates all come from the node's acting() node, not necessarily the
            // clicked one.
            EnergyNode anchor = node.acting();
            List<EnergyNode> members = Grids.of(sl).members(anchor);
            double[] rates = Grids.of(sl).throughput(anchor);
            // Index 0 holds the input rate and index 1 the output rate, rounded to whole numbers
            // for display.
            long in = Math.round(rates[0]);
            long out = Math.round(rates[1]);
            long stored = 0;
            long capacity = 0;
            for (EnergyNode member : members) {
                // Only devices with the STORE role add to stored and capacity; other members count
                // only toward the network size.
                if (member.role() == EnergyNode.Role.STORE
                        && member instanceof DeviceBlockEntity device) {
                    stored += device.energy();
                    capacity += device.capacity();
                }
            }
            MutableComponent own = Component.empty();
            // Without a device of positive capacity as anchor, the empty component is appended and
            // adds nothing.
            if (anchor instanceof DeviceBlockEntity device && device.capacity() > 0) {
                own = line("own", brief(device.energy()), brief(device.capacity()));
            }
            // A grid of zero or one member gets the alone message instead of totals.
            Notice.send(sp, Notice.Kind.HINT, members.size() <= 1
                    ? line("alone").append(own)
                    : line("network", brief(in), brief(out), brief(stored),
                            brief(capacity)).append(own));
            level.playSound(null, pos, ModSounds.of("act.meter.energy"), SoundSource.BLOCKS,
                    0.6f, 1.6f);
            sl.sendParticles(new BossParticle(BossParticle.Kind.SPARK, 0x7CF0FF, 0.7f),
                    pos.getX() + 0.5, pos.getY() + 1.0, pos.getZ() + 0.5,
                    6, 0.25, 0.15, 0.25, 0.04);
        }
        // The client also returns SUCCESS, consuming the interaction without taking a reading.
        return InteractionResult.SUCCESS;
    }

    /** One pipe network's reading: its fluid, the amount held, the total volume and the port count. */
    public record Reading(Pipes.@Nullable Fluid fluid, long held, long volume, int ports) {
    }

    /**
     * Walks the pipe network from {@code pos} and sums the held amount and
     * tank volume of every port carrying the network's fluid.
     */
    public static Reading read(Level level, BlockPos pos) {
        Block block = level.getBlockState(pos).getBlock();
        boolean pipe = block instanceof AirPipeBlock;
        Pipes.Fluid fluid = level.getBlockEntity(pos) instanceof AirNode node ? node.fluid() : null;
        // fuel picks the pipe family the walk follows: from a pipe it is true when the pipe does
        // not carry oxygen, from a node it follows the node fluid's fuel flag, and if the start is
        // neither or its node has no fluid it stays false.
        boolean fuel = pipe ? !((AirPipeBlock) block).carries(Pipes.Fluid.OXYGEN)
                : fluid != null && fluid.fuel();
        long held = 0;
        long volume = 0;
        int ports = 0;
        int spread = 0;
        Set<BlockPos> seen = new HashSet<>();
        ArrayDeque<BlockPos> frontier = new ArrayDeque<>();
        frontier.add(pos);
        seen.add(pos);
        while (!frontier.isEmpty()) {
            BlockPos at = frontier.poll();
            boolean atPipe = level.getBlockState(at).getBlock() instanceof AirPipeBlock;
            if (level.getBlockEntity(at) instanceof FluidPort port) {
                // With no fluid known at the start, the first port found fixes it; ports holding
                // another fluid are left out of the totals, but the walk still passes through
                // them.
                if (fluid == null) {
                    fluid = port.fluid();
                }
                if (port.fluid() == fluid) {
                    held += port.held();
                    volume += port.tank();
                    ports++;
                }
            }
            for (Direction side : Direction.values()) {
                BlockPos next = at.relative(side);
                if (seen.contains(next) || !level.isLoaded(next)) {
                    continue;
                }
                // Same-family pipes are queued only while spread is below LONGEST, so this branch
                // queues at most 1024 pipes per reading.
                if (level.getBlockState(next).getBlock() instanceof AirPipeBlock f
                        && f.carries(Pipes.Fluid.OXYGEN) != fuel && spread < LONGEST) {
                    spread++;
                    seen.add(next.immutable());
                    frontier.add(next);
                    continue;
                }
                // Air nodes are entered only from a pipe, so a node that is not a pipe does not
                // join a node next to it; from a node the walk goes on only into adjacent pipes.
                if (atPipe && level.getBlockEntity(next) instanceof AirNode far
                        && far.fluid().fuel() == fuel) {
                    seen.add(next.immutable());
                    frontier.add(next);
                }
            }
        }
        return new Reading(fluid, held, volume, ports);
    }

    /**
     * Reads the pressure of the pipe network at {@code pos}: its fluid, fill
     * and size, as a notice with a progress bar.
     */
    public static InteractionResult pressure(Level level, BlockPos pos, Player player) {
        if (!(level.getBlockState(pos).getBlock() instanceof AirPipeBlock)
                && !(level.getBlockEntity(pos) instanceof AirNode)) {
            return InteractionResult.PASS;
        }
        if (!(level instanceof ServerLevel sl) || !(player instanceof ServerPlayer sp)) {
            return InteractionResult.SUCCESS;
        }
        Reading reading = read(level, pos);
        Pipes.Fluid fluid = reading.fluid();
        long held = reading.held();
        long volume = reading.volume();
        int ports = reading.ports();
        // A null fluid means neither the start node nor any reached port supplied one.
        if (fluid == null) {
            Notice.send(sp, Notice.Kind.HINT, line("dry"));
        } else {
            // An empty tank total gives 0 instead of dividing by zero; held 750 of volume 1000
            // gives 75 and a bar at 0.75.
            int percent = volume <= 0 ? 0 : (int) Math.round(held * 100.0 / volume);
            Notice.progress(sp, line("pressure", Component.translatable(ModFluids.nameKey(fluid)),
                    percent, brief(held), brief(volume), ports), percent / 100f);
        }
        level.playSound(null, pos, ModSounds.of("act.meter.pressure"), SoundSource.BLOCKS,
                0.6f, 1.4f);
        sl.sendParticles(new BossParticle(BossParticle.Kind.PUFF, 0xD8F4FF, 0.5f),
                pos.getX() + 0.5, pos.getY() + 0.8, pos.getZ() + 0.5,
                3, 0.2, 0.1, 0.2, 0.02);
        return InteractionResult.SUCCESS;
    }
}
