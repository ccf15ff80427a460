package me.welbevik.unbound.mc.render.entity;

import net.minecraft.world.entity.EntityType;

/**
 * Base for {@link ModEntityRenderer} frames: what every entity's draw may need, read from the entity
 * once per render so that {@code draw} does not have to take the entity itself.
 */
public class EntityFrame {
    /** Stays null until the first render fills the frame. */
    public EntityType<?> entityType;
    /** The position, interpolated to the frame's partial tick. */
    public double x;
    public double y;
    public double z;
    public boolean isInvisible;
    /** Ticks lived plus the partial tick. */
    public float ageInTicks;
    public float boundingBoxWidth;
    public float boundingBoxHeight;
    public float eyeHeight;
    public boolean isDiscrete;
    public boolean displayFireAnimation;
    public double distanceToCameraSq;
    public int lightCoords;
    public float shadowRadius;
}
