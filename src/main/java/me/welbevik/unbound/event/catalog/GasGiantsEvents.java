package me.welbevik.unbound.event.catalog;

import java.util.List;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.event.WorldEvent;
import me.welbevik.unbound.registry.ModAttributes;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.attribute.EnvironmentAttributes;

/** The gas giants' events. */
public final class GasGiantsEvents {
    /**
     * Ticks per second: 7 * MINUTE is 8400 and 15 * SECOND is 300, the shortest ramp in this
     * file.
     */
    private static final int SECOND = 20;
    private static final int MINUTE = 60 * SECOND;

    private GasGiantsEvents() {}

    /**
     * Each Hook repeats its event's id, so rename both together. Arguments run minDays, maxDays,
     * duration, ramp. For example, great_white_spot comes 5 to 9 days apart, with an 8400-tick
     * duration and a 600-tick ramp. Diamond_bergs has the longest run: a 9600-tick
     * duration.
     */
    public static List<WorldEvent> all() {
        return List.of(
                event("comet_impact", "jupiter", 5, 9, 5 * MINUTE, 20 * SECOND, List.of(
                        new WorldEvent.Hook("comet_impact", 1),
                        new WorldEvent.Tint(EnvironmentAttributes.FOG_COLOR, 0xE0C8B0),
                        new WorldEvent.Scale(EnvironmentAttributes.STAR_BRIGHTNESS, WorldEvent.Scale.Op.MAXIMUM, 0.4f))),
                event("jovian_sprites", "jupiter", 4, 7, 4 * MINUTE, 15 * SECOND, List.of(
                        new WorldEvent.Hook("jovian_sprites", 1),
                        new WorldEvent.Scale(ModAttributes.LIGHTNING.get(), WorldEvent.Scale.Op.ADD, 18f),
                        new WorldEvent.Flash(6f),
                        new WorldEvent.Tint(EnvironmentAttributes.SKY_COLOR, 0x7880A8),
                        new WorldEvent.Tint(EnvironmentAttributes.FOG_COLOR, 0x9098B4),
                        new WorldEvent.Scale(EnvironmentAttributes.SKY_LIGHT_FACTOR, WorldEvent.Scale.Op.MULTIPLY, 0.7f))),
                event("great_white_spot", "saturn", 5, 9, 7 * MINUTE, 30 * SECOND, List.of(
                        new WorldEvent.Hook("great_white_spot", 1),
                        new WorldEvent.Scale(ModAttributes.LIGHTNING.get(), WorldEvent.Scale.Op.ADD, 24f),
                        new WorldEvent.Flash(14f),
                        new WorldEvent.Tint(EnvironmentAttributes.SKY_COLOR, 0xE4E6F0),
                        new WorldEvent.Scale(EnvironmentAttributes.FOG_END_DISTANCE, WorldEvent.Scale.Op.MINIMUM, 320f))),
                event("ring_spokes", "saturn", 4, 8, 6 * MINUTE, 20 * SECOND, List.of(
                        new WorldEvent.Hook("ring_spokes", 1),
                        new WorldEvent.Scale(EnvironmentAttributes.STAR_BRIGHTNESS, WorldEvent.Scale.Op.MAXIMUM, 0.3f))),
                event("methane_frost", "uranus", 5, 9, 6 * MINUTE, 30 * SECOND, List.of(
                        new WorldEvent.Hook("methane_frost", 1),
                        new WorldEvent.Tint(EnvironmentAttributes.FOG_COLOR, 0xEAFCFF, true),
                        new WorldEvent.Tint(EnvironmentAttributes.SKY_COLOR, 0xD4F0F2),
                        new WorldEvent.Scale(EnvironmentAttributes.FOG_END_DISTANCE, WorldEvent.Scale.Op.MINIMUM, 200f))),
                event("uranian_aurora", "uranus", 4, 8, 5 * MINUTE, 20 * SECOND, List.of(
                        new WorldEvent.Hook("uranian_aurora", 1),
                        new WorldEvent.Compass(0.45f),
                        new WorldEvent.Scale(EnvironmentAttributes.SKY_LIGHT_FACTOR, WorldEvent.Scale.Op.MULTIPLY, 0.72f),
                        new WorldEvent.Scale(EnvironmentAttributes.STAR_BRIGHTNESS, WorldEvent.Scale.Op.MAXIMUM, 0.6f))),
                event("diamond_bergs", "neptune", 6, 10, 8 * MINUTE, 30 * SECOND, List.of(
                        new WorldEvent.Hook("diamond_bergs", 1),
                        new WorldEvent.Tint(EnvironmentAttributes.SKY_COLOR, 0xC4D0FF))),
                event("scooter", "neptune", 4, 8, 5 * MINUTE, 20 * SECOND, List.of(
                        new WorldEvent.Hook("scooter", 1))));
    }

    /**
     * Every gas-giant event is PLATEAU-shaped and gets the same -1 after its days. Nothing here
     * checks the planet name against the registered dimensions, so a misspelt one still yields a
     * key.
     */
    private static WorldEvent event(String id, String planet, int minDays, int maxDays,
            int duration, int ramp, List<WorldEvent.Effect> effects) {
        // ModCommon.id turns the planet name into the dimension key's location.
        return new WorldEvent(id, ResourceKey.create(Registries.DIMENSION, ModCommon.id(planet)),
                WorldEvent.Shape.PLATEAU, minDays, maxDays, -1,
                duration, ramp, effects);
    }
}
