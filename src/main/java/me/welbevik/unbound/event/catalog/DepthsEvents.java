package me.welbevik.unbound.event.catalog;

import java.util.List;

import me.welbevik.unbound.event.WorldEvent;
import me.welbevik.unbound.registry.ModSounds;
import me.welbevik.unbound.space.realm.RealmSpaces;

import net.minecraft.world.attribute.EnvironmentAttributes;

/**
 * Events of the Depths realm (see {@link RealmSpaces}).
 */
public final class DepthsEvents {
    /**
     * Where a Hook is attached, the id doubles as the hook name, so renaming MOLTEN_RAIN or
     * MAGMAQUAKE renames both at once.
     */
    public static final String RISING = "the_rising";
    /**
     * Passed as the Rising's duration: 24_000 ticks is one Minecraft day, or 20 minutes at 20
     * ticks a second.
     */
    public static final int RISING_TICKS = 24_000;
    public static final String MOLTEN_RAIN = "molten_rain";
    public static final String MAGMAQUAKE = "magmaquake";

    /**
     * Ticks per second: 6 * MINUTE is 7200 ticks and 30 * SECOND is 600.
     */
    private static final int SECOND = 20;
    private static final int MINUTE = 60 * SECOND;

    private DepthsEvents() {}

    /**
     * All three events ramp over 600 ticks. The Rising has an empty effect list, so only its id,
     * days and timing are set here. Molten rain has the lowest day range, 3 to 5.
     */
    public static List<WorldEvent> all() {
        return List.of(
                // The Rising.
                new WorldEvent(RISING, RealmSpaces.DEPTHS,
                        WorldEvent.Shape.PLATEAU, 8, 12,
                        -1, RISING_TICKS, 30 * SECOND,
                        List.of()),
                // A rain of molten embers.
                new WorldEvent(MOLTEN_RAIN, RealmSpaces.DEPTHS,
                        WorldEvent.Shape.PLATEAU, 3, 5,
                        -1, 6 * MINUTE, 30 * SECOND,
                        List.of(
                                new WorldEvent.Recolor(EnvironmentAttributes.FOG_COLOR, 0xFF7A30, 0.45f),
                                new WorldEvent.Drift("ember", 4.0f, WorldEvent.Drift.Motion.FALL),
                                new WorldEvent.Drift("rock_ember", 1.5f, WorldEvent.Drift.Motion.SPARK),
                                new WorldEvent.Ambience(ModSounds.of("act.event.molten.rain"), 0.4f, 0.8f, 50),
                                new WorldEvent.Hook(MOLTEN_RAIN, 2))),
                // The realm dims under ashfall.
                new WorldEvent(MAGMAQUAKE, RealmSpaces.DEPTHS,
                        WorldEvent.Shape.PLATEAU, 4, 6, -1,
                        5 * MINUTE, 30 * SECOND, List.of(
                        new WorldEvent.Recolor(EnvironmentAttributes.FOG_COLOR, 0xB83A22, 0.35f),
                        new WorldEvent.Scale(EnvironmentAttributes.SKY_LIGHT_FACTOR, WorldEvent.Scale.Op.MULTIPLY, 0.85f),
                        // ash falling from the sky
                        new WorldEvent.Drift("ash_flake", 1.0f, WorldEvent.Drift.Motion.FALL),
                        new WorldEvent.Hook(MAGMAQUAKE, 1))));
    }
}
