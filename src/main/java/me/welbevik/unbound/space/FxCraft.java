package me.welbevik.unbound.space;

import java.util.List;

import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

public interface FxCraft {
    /** model scale of the form */
    default float fxSize() { return 1; }

    int fxEngine();

    List<Vec3> fxNozzles();

    /**
     * Forms without lights need not override this; the default is an empty, immutable list.
     */
    default List<Vec3> fxLights() { return List.of(); }

    /** pivot offset of the flame, 0 by default */
    default float fxPivot() { return 0; }

    Quaternionf fxOrientation(float partialTick, Quaternionf into);

    int fxFlameColor();
}
