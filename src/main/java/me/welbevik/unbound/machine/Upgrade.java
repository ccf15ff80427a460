package me.welbevik.unbound.machine;

import java.util.Locale;

import me.welbevik.unbound.registry.ModItems;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/**
 * Each constant's id is its lowercased name, so renaming a constant also changes its id.
 */
public enum Upgrade {
    /** Runs the machine faster. */
    SPEED,
    /** Burns less power per job. */
    ECONOMY,
    /** Extends the reach of field and area machines. */
    RANGE,
    /** Widens the tank. */
    CAPACITY,
    /** Squeezes more out of each unit the machine eats. */
    YIELD,
    /** Cuts the oxygen a dome or vent uses. */
    SEAL,
    /** Boosts a solar panel. */
    REFLECTOR,
    /** Fits the machines that pass charge, air or fuel along. */
    CONDUIT;

    /** The lowercase id of this upgrade. */
    public String id() {
        // Locale.ROOT keeps the id the same whatever the system locale is.
        return name().toLowerCase(Locale.ROOT);
    }

    /** The upgrade item feeding the module slots. */
    public Item item() {
        return ModItems.upgrade(this).get();
    }

    /** Whether an upgrade does anything for the given kind of machine. Everything takes capacity. */
    @SuppressWarnings("java:S3358")
    public boolean fits(Kind kind) {
        // This switch has no default, so a new upgrade will not compile until it gets a case here.
        return switch (this) {
            case SPEED -> switch (kind) {
                case COAL_GENERATOR, ELECTRIC_FURNACE, BIOREACTOR, OXYGEN_DOME, OXYGEN_VENT,
                        SUIT_STATION, LAUNCH_GANTRY, CHARGING_GANTRY, CRUSHER, MELT_PUMP,
                        ASSEMBLER, SPECTRAL_LAB, LIFT, JUMP_PAD, DRONE_NEST -> true;
                default -> false;
            };
            case ECONOMY -> switch (kind) {
                case ELECTRIC_FURNACE, BIOREACTOR, OXYGEN_DOME, OXYGEN_VENT, SUIT_STATION,
                        CRUSHER, MELT_PUMP, ASSEMBLER, SPECTRAL_LAB, LIFT, JUMP_PAD, DRONE_NEST,
                        GRAVITY_GENERATOR, ACID_SCRUBBER, INDUCTOR, MAIL_STATION,
                        STORAGE_TERMINAL -> true;
                default -> false;
            };
            case RANGE -> kind == Kind.OXYGEN_DOME || kind == Kind.GRAVITY_GENERATOR
                    || kind == Kind.ACID_SCRUBBER || kind == Kind.INDUCTOR
                    || kind == Kind.STORAGE_TERMINAL || kind == Kind.LIFT
                    || kind == Kind.JUMP_PAD || kind == Kind.DRONE_NEST;
            // Capacity fits every kind, including kinds named in no other case.
            case CAPACITY -> true;
            case YIELD -> kind == Kind.COAL_GENERATOR || kind == Kind.BIOREACTOR;
            case SEAL -> kind == Kind.OXYGEN_DOME || kind == Kind.OXYGEN_VENT;
            case REFLECTOR -> kind == Kind.SOLAR_PANEL;
            case CONDUIT -> switch (kind) {
                case SUIT_STATION, LAUNCH_GANTRY, CHARGING_GANTRY, INDUCTOR, BATTERY,
                        OXYGEN_TANK, CONVERTER, FUEL_DEPOT -> true;
                default -> false;
            };
        };
    }

    /** The upgrade behind a stack, or {@code null} when the stack is not an upgrade. */
    public static @Nullable Upgrade of(ItemStack stack) {
        // This scans in declaration order and the first match wins. An empty or unrelated stack
        // matches nothing and gives null.
        for (Upgrade upgrade : values()) if (stack.is(upgrade.item())) return upgrade;
        return null;
    }
}
