package me.welbevik.unbound.space.rift;

import net.minecraft.world.phys.Vec3;

/**
 * One table for the rift's site positions, so every user of a site
 * reads the same point.
 */
public final class RiftSites {

    /** The first nest. */
    public static final Vec3 NEST = new Vec3(5200, 20, -7400);

    /** The enderhome. */
    public static final Vec3 HOME = new Vec3(-7200, 0, -2600);

    /** The pocket sites. */
    public static final Vec3[] POCKETS = {
            new Vec3(3400, 10, 3900),
            new Vec3(-3600, 10, -5200),
            new Vec3(6800, 10, -1200),
            new Vec3(-1500, 10, 11000),
    };

    /**
     * Holds only site constants, never instantiated.
     */
    private RiftSites() {}
}
