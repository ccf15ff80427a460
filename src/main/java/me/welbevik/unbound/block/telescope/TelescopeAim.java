package me.welbevik.unbound.block.telescope;

/** One observer's pointing state. */
public final class TelescopeAim {

    /**
     * These fields are public and mutable, with no validation on writes.
     */
    public float yaw;
    public float pitch;

    public boolean engaged;

    public long moved;
}
