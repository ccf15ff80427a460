package me.welbevik.unbound.machine.fluid;

import me.welbevik.unbound.machine.air.AirNode;

/**
 * An air node that holds a stock of fluid in a tank of fixed size.
 */
public interface FluidPort extends AirNode {

    /**
     * Current stock; tank() is the fixed size it sits in.
     */
    int held();

    int tank();

    void setHeld(int stock);
}
