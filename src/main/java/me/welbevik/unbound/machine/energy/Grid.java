package me.welbevik.unbound.machine.energy;

import java.util.ArrayList;
import java.util.List;
import java.util.function.ToIntFunction;

import org.jspecify.annotations.Nullable;

/**
 * A set of flows that trade energy every tick: sources feed sinks, and stores
 * soak up the surplus or cover the shortfall.
 */
public final class Grid {
    private final List<Flow> sources = new ArrayList<>();
    private final List<Flow> sinks = new ArrayList<>();
    private final List<Flow> stores = new ArrayList<>();
    private final @Nullable Meter meter;
    /**
     * Counts every flow passed to add, including duplicates and any whose role has no list, so it
     * can exceed the number of flows that trade.
     */
    private int size;

    /**
     * Told of every amount moved into or out of a flow.
     */
    public interface Meter {
        void moved(Flow flow, int amount);
    }

    public Grid() {
        this(null);
    }

    public Grid(@Nullable Meter meter) {
        this.meter = meter;
    }

    public void add(Flow flow) {
        this.size++;
        switch (flow.role()) {
            case SOURCE -> this.sources.add(flow);
            case SINK -> this.sinks.add(flow);
            case STORE -> this.stores.add(flow);
            default -> {
            }
        }
    }

    public int size() {
        return this.size;
    }

    public void tick() {
        // && binds tighter than ||, so the tick is skipped when there is neither a source nor a
        // store, or neither a sink nor a store.
        if (this.sources.isEmpty() && this.stores.isEmpty() || this.sinks.isEmpty() && this.stores.isEmpty()) {
            // Nothing can give, or nothing can take. Move along
            return;
        }

        int offered = total(this.sources, Flow::canGive);
        int demanded = total(this.sinks, Flow::canTake);

        int delivered = Math.min(offered, demanded);
        if (delivered > 0) {
            this.move(this.sources, Flow::canGive, offered, delivered, false);
            this.move(this.sinks, Flow::canTake, demanded, delivered, true);
        }

        if (offered > demanded) {
            // There is more going in than there is coming out.
            // It can soak into the stores, but no further
            int storing = total(this.stores, Flow::canTake);
            // Read again after the delivery, not taken from offered, so it is what the sources
            // report now.
            int giving = total(this.sources, Flow::canGive);
            // Example: offered 100 and demanded 60 deliver 60 first. The surplus of 40 is then
            // capped by what sources still give and what stores still take.
            int moving = Math.min(Math.min(offered - demanded, giving), storing);
            if (moving > 0) {
                this.move(this.sources, Flow::canGive, giving, moving, false);
                this.move(this.stores, Flow::canTake, storing, moving, true);
            }
        } else if (demanded > offered) {
            // There is less going in than there is being taken out of the circuit.
            // It can draw out of its stores, but no further.
            int givable = total(this.stores, Flow::canGive);
            int taking = total(this.sinks, Flow::canTake);
            int moving = Math.min(Math.min(demanded - offered, taking), givable);
            if (moving > 0) {
                this.move(this.stores, Flow::canGive, givable, moving, false);
                this.move(this.sinks, Flow::canTake, taking, moving, true);
            }
        }
    }

    private static int total(List<Flow> flows, ToIntFunction<Flow> func) {
        long sum = 0L;
        for (var flow : flows) {
            sum += (long) func.applyAsInt(flow);
        }
        return (int) Math.min(Integer.MAX_VALUE, sum);
    }

    /**
     * available must be positive when there are two or more flows. Every caller moves only when
     * its total is above zero. Amounts leave flows through take and enter them through give.
     */
    private void move(List<Flow> flows, ToIntFunction<Flow> func, int available, int moved, boolean into) {
        int gone = moved;
        // Each gets a share in proportion to what it can move, rounded up; the last gets what is left
        for (int i = 0; i < flows.size() && gone > 0; i++) {
            var flow = flows.get(i);
            int value = func.applyAsInt(flow);
            int share = i == flows.size() - 1
                    ? Math.min(value, gone)
                    : (int) Math.min(value, Math.min(gone, (long) moved * value / available + 1L));
            if (share > 0) {
                if (into) {
                    flow.give(share);
                } else {
                    flow.take(share);
                }
                // The meter sees a positive amount when a flow gives to the grid, and a negative
                // one when it takes from it.
                this.moved(flow, into ? -share : share);
                gone -= share;
            }
        }
        // Whatever rounding left over goes to the first that still has room
        for (int i = 0; i < flows.size() && gone > 0; i++) {
            var flow = flows.get(i);
            // Capacity is read again, since the first pass may have used some of it.
            int value = Math.min(func.applyAsInt(flow), gone);
            if (value > 0) {
                if (into) {
                    flow.give(value);
                } else {
                    flow.take(value);
                }
                this.moved(flow, into ? -value : value);
                gone -= value;
            }
        }
    }

    private void moved(Flow flow, int amount) {
        if (this.meter != null) {
            this.meter.moved(flow, amount);
        }
    }
}
