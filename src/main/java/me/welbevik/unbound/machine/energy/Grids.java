package me.welbevik.unbound.machine.energy;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

/**
 * All the network grids for one level
 */
public final class Grids {
    /**
     * Weak keys let a level's entry go once nothing else holds the level. forget drops it sooner.
     */
    private static final Map<ServerLevel, Grids> ALL = new WeakHashMap<>();
    /**
     * Ticks per window. Moved amounts are summed over this many ticks, then divided by it to give
     * per-tick values.
     */
    private static final int WINDOW = 10;
    /**
     * Flux thresholds for beam steps 1 to 4, as used by step.
     */
    private static final double[] STEPS = {0.5, 10, 40, 160};

    private final Map<BlockPos, EnergyNode> nodes = new HashMap<>();
    private final List<Grid> grids = new ArrayList<>();
    private final List<Circuit> circuits = new ArrayList<>();
    private final List<EnergyNode> loose = new ArrayList<>();

    private boolean stale = true;
    private int window;

    private Grids() {
    }

    public static Grids of(ServerLevel level) {
        return ALL.computeIfAbsent(level, l -> new Grids());
    }

    /**
     * Adds a node to the index.
     */
    public void join(EnergyNode node) {
        // The key is made immutable so a mutable position passed in cannot change it later.
        // Joining the same node again does not force a rebuild.
        var prev = this.nodes.put(node.nodePos().immutable(), node);
        if (prev != node) {
            this.stale = true;
        }
    }

    /**
     * Removes a node from the index.
     */
    public void leave(EnergyNode node) {
        // Removes only if this node is still the one indexed there, so a newer node at the same
        // position stays.
        if (this.nodes.remove(node.nodePos(), node)) {
            this.stale = true;
        }
    }

    /**
     * Drops everything kept for a level.
     */
    public static void forget(ServerLevel level) {
        ALL.remove(level);
    }

    /**
     * Marks the wiring as changed, so the grids are rebuilt on the next tick.
     */
    public void rewire() {
        this.stale = true;
    }

    /**
     * The nodes connected to a node.
     */
    public List<EnergyNode> members(EnergyNode node) {
        // A fresh seen set means this walks the live index, not the grids from the last rebuild.
        return component(node.nodePos(), new HashSet<>());
    }

    /**
     * The energy per tick through the circuit a node is on, as a {given, taken} pair.
     */
    public double[] throughput(EnergyNode node) {
        for (var circuit : this.circuits) {
            if (circuit.index.containsKey(node)) {
                return new double[]{circuit.given / WINDOW, circuit.taken / WINDOW};
            }
        }
        // A node on no circuit reports {0, 0}.
        return new double[2];
    }

    public EnergyNode node(BlockPos pos) {
        return this.nodes.get(pos);
    }

    /**
     * Moves energy on the level's grids.
     */
    public static void tick(ServerLevel level) {
        var grids = ALL.get(level);
        if (grids != null) {
            grids.flow(level);
        }
    }

    private void flow(ServerLevel level) {
        if (Beams.check(level, this.nodes)) {
            this.stale = true;
        }
        if (this.stale) {
            this.rebuild();
        }
        for (var grid : this.grids) {
            grid.tick();
        }
        // Circuit totals and beams are only published every WINDOW-th tick.
        if (++this.window < WINDOW) {
            return;
        }
        this.window = 0;
        for (var circuit : this.circuits) {
            circuit.publish();
        }
        // Loose nodes are on no circuit, so their lit beams are set to 0 here. rebuild fills the
        // list, and it is emptied once per window.
        for (var node : this.loose) {
            for (var link : node.links()) {
                var beam = node.beam(link);
                if (beam.flow() != 0) {
                    node.beam(link, beam.flowing(0));
                }
            }
        }
        this.loose.clear();
    }

    private void rebuild() {
        this.stale = false;
        this.grids.clear();
        this.circuits.clear();
        var seen = new HashSet<BlockPos>();
        for (var pos : this.nodes.keySet()) {
            if (seen.contains(pos)) {
                continue;
            }
            var members = this.component(pos, seen);
            // A lone node has nothing to trade with, so it gets no Grid.
            if (members.size() > 1) {
                var circuit = new Circuit(members);
                // The circuit is the grid's meter, so every trade is counted against its member.
                var grid = new Grid(circuit);
                members.forEach(grid::add);
                this.grids.add(grid);
                this.circuits.add(circuit);
            } else {
                this.loose.addAll(members);
            }
        }
    }

    /**
     * Whether a link carries: linked from the other end, with the beam open both ways
     */
    private static boolean carries(EnergyNode node, EnergyNode other) {
        // The caller already has node linking to other, so the edge needs both ends. The answer is
        // the same whichever end is visited first.
        return other.links().contains(node.nodePos())
            && node.beam(other.nodePos()).open()
            && other.beam(node.nodePos()).open();
    }

    /**
     * Finds the connected part of the grid that starts at pos
     */
    private List<EnergyNode> component(BlockPos pos, Set<BlockPos> seen) {
        List<EnergyNode> found = new ArrayList<>();
        var frontier = new ArrayDeque<BlockPos>();
        frontier.add(pos);
        seen.add(pos);
        while (!frontier.isEmpty()) {
            var node = this.nodes.get(frontier.poll());
            // Only the start position can be missing from the index, as when members is called on
            // a node that has left. The result is then empty.
            if (node == null) {
                continue;
            }
            found.add(node);
            for (var link : node.links()) {
                var other = this.nodes.get(link);
                // Only links that carry, on both ends
                if (other != null && carries(node, other) && seen.add(link)) {
                    frontier.add(link);
                }
            }
        }
        return found;
    }

    /**
     * The beam step for a flux, from 0 to 4. A beam keeps its current step
     * until the flux falls below 80% of that step's threshold
     */
    static int step(double flux, int max) {
        int step = 0;
        while (step < STEPS.length && flux >= STEPS[step]) {
            step++;
        }
        // Example of the hysteresis: at step 3 (threshold 40), a flux of 35 stays at 3 because it
        // is at least 32, while 30 drops to 2. When max is 0, STEPS[max - 1] is never read. A max
        // above 4 would read past STEPS.
        return (step < max && flux >= STEPS[max - 1] * 0.8) ? max : step;
    }

    /**
     * One connected component. Counts what each member moves, and, once a
     * window, sets the beam flows along its edges to match
     */
    private static final class Circuit implements Grid.Meter {
        private final List<EnergyNode> members;
        /**
         * Identity keys give distinct but equal flows their own slots.
         */
        private final Map<Flow, Integer> index = new IdentityHashMap<>();
        private final int[] ei;
        private final int[] ej;
        private final double[] moved;
        private double given;
        private double taken;

        Circuit(List<EnergyNode> members) {
            this.members = members;
            for (int i = 0; i < members.size(); i++) {
                this.index.put(members.get(i), i);
            }
            // The edges that carry, as pairs of member slots
            var ei = new ArrayList<int[]>();
            var slot = new HashMap<BlockPos, Integer>();
            for (int i = 0; i < members.size(); i++) {
                slot.put(members.get(i).nodePos(), i);
            }
            for (int i = 0; i < members.size(); i++) {
                var node = members.get(i);
                for (var link : node.links()) {
                    var j = slot.get(link);
                    // Each pair only once
                    if (j != null && j > i && carries(node, members.get(j))) {
                        ei.add(new int[]{i, j});
                    }
                }
            }
            this.ei = new int[ei.size()];
            this.ej = new int[ei.size()];
            for (int i = 0; i < ei.size(); i++) {
                this.ei[i] = ei.get(i)[0];
                this.ej[i] = ei.get(i)[1];
            }
            this.moved = new double[members.size()];
        }

        @Override
        public void moved(Flow flow, int amount) {
            var index = this.index.get(flow);
            if (index != null) {
                this.moved[index] += (double) amount;
            }
        }

        void publish() {
            // Potentials must be solved before moved is cleared below.
            var potential = this.potentials();
            this.given = 0.0d;
            this.taken = 0.0d;
            for (var m : this.moved) {
                if (m > 0.0d) {
                    this.given += m;
                } else {
                    this.taken -= m;
                }
            }
            Arrays.fill(this.moved, 0.0d);
            for (int i = 0; i < this.ei.length; i++) {

                var a = this.members.get(this.ei[i]);
                var b = this.members.get(this.ej[i]);
                // The flow along an edge follows the potential difference across it
                var via = potential == null ? 0.0d : (potential[this.ei[i]] - potential[this.ej[i]]) / WINDOW;
                var beam = a.beam(b.nodePos());
                var between = step(Math.abs(via), Math.abs(beam.flow()));
                var direction = via > 0 ? 1 : via < 0 ? -1 : 0;
                // With no difference, a beam still lit keeps its old direction
                if (between > 0 && direction == 0) {
                    direction = Integer.signum(beam.flow());
                }
                a.beam(b.nodePos(), beam.flowing(between * direction));
                // The two ends get opposite signs so they agree on the direction.
                b.beam(a.nodePos(), b.beam(a.nodePos()).flowing(-between * direction));
            }
        }

        /**
         * Solves L x = moved over the circuit's edges; null when nothing moved
         * or there are no edges
         */
        private double[] potentials() {
            int size = this.members.size();
            double mean = 0.0d;
            double total = 0.0d;
            for (var m : this.moved) {
                mean += m;
                total += Math.abs(m);
            }
            if (total < 1.0E-6 || this.ei.length == 0) {
                return null;
            }
            // The Laplacian of a connected circuit is singular. With the mean removed, the
            // right-hand side sums to zero and has a solution, fixed up to a constant.
            mean = mean / (double) size;
            // A conjugate gradient solve, with the mean taken out so the
            // system has a solution
            var x = new double[size];
            var r = new double[size];
            for (int i = 0; i < size; i++) {
                r[i] = this.moved[i] - mean;
            }

            var d = r.clone();
            var ad = new double[size];
            double rr = dot(r, r);
            double stop = rr * 1.0E-12;
            // Conjugate gradient ends within size steps in exact arithmetic, and the extra 8 allow
            // for rounding. It stops once the squared residual falls to 1e-12 of its start.
            for (int iter = 0; iter < size + 8 && rr > stop && rr > 1.0E-18; iter++) {
                this.laplacian(d, ad);
                var dad = dot(d, ad);
                // The Laplacian is positive semidefinite, so a near-zero d·Ld means d is close to
                // constant and no step can help.
                if (dad <= 1.0E-18) {
                    break;
                }
                var a = rr / dad;
                for (int i = 0; i < size; i++) {
                    x[i] += a * d[i];
                    r[i] -= a * ad[i];
                }
                var next = dot(r, r);
                var b = next / rr;
                for (int i = 0; i < size; i++) {
                    d[i] = r[i] + b * d[i];
                }
                rr = next;
            }
            return x;
        }

        private void laplacian(double[] x, double[] out) {
            Arrays.fill(out, 0.0d);
            // Each edge has weight one: out[i] gains x[i] - x[j], and out[j] loses it.
            for (int i = 0; i < this.ei.length; i++) {
                var d = x[this.ei[i]] - x[this.ej[i]];
                out[this.ei[i]] += d;
                out[this.ej[i]] -= d;
            }
        }

        private static double dot(double[] a, double[] b) {
            double sum = 0.0d;
            for (int i = 0; i < a.length; i++) {
                sum += a[i] * b[i];
            }
            return sum;
        }
    }
}
