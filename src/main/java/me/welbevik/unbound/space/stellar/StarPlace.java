package me.welbevik.unbound.space.stellar;

import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.Vec3;

/** A star place: its own stretch of the star level, centred by its index. */
public record StarPlace(
        String id,
        int index,
        float lightYears,
        int tier,
        String sight,
        int tint,
        Vec3 direction,
        float longitude,
        Vec3 arrival,
        Vec3 gaze,
        double radius) {

    /** The place's centre: a million blocks along X per index. */
    public Vec3 center() {
        // Index 3 centres at X = 3,000,000. Places stay apart only while their radius is under
        // 500,000.
        return new Vec3(index * 1_000_000.0, 0, 0);
    }

    /** The place's position in the galaxy: its direction scaled by its
     *  distance in light-years. */
    public Vec3 galactic() {
        // The result is in light-years only if direction has unit length.
        return direction.scale(lightYears);
    }

    public Component name() {
        return Component.translatable("space.unbound.place." + id);
    }

    /** The chart record key for this place. */
    public String record() {
        return "nav/" + id;
    }

    /** The progress key for having visited this place. */
    public String visited() {
        return "interstellar/" + id;
    }
}
