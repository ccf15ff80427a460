// Stand-in for Jade's snownee.jade.overlay.RayTracing: Jade's ray tracer, whose current target the mod's mixin replaces.
package snownee.jade.overlay;

import net.minecraft.world.phys.HitResult;

import org.jspecify.annotations.Nullable;

public class RayTracing {
    private @Nullable HitResult target;

    public @Nullable HitResult getTarget() {
        return target;
    }
}
