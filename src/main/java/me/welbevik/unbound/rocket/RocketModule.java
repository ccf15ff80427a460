package me.welbevik.unbound.rocket;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import me.welbevik.unbound.registry.ModItems;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/**
 * A module a hull can mount. Each one either fits any hull or only hulls flying its route.
 */
public enum RocketModule {
    /**
     * Outfits and mount animations use ordinal + 1 in five bits. Reordering or inserting constants
     * changes what stored outfits decode to, and at most 31 constants fit.
     */
    LANDING_GEAR(Route.SPACE), RETURN_STAGE(Route.SPACE), CARGO_BAY(null), PASSENGER_SEAT(null),
    /** +50% tank per module. */
    EXTRA_TANK(Route.SPACE), BATTERY_PACK(Route.SPACE), SOLAR_ARRAY(Route.SPACE),
    LIFE_SUPPORT(Route.SPACE),
    /** -20% trip cost per module, at most 50%. */
    BOOSTER_PACK(Route.SPACE), SURFACE_SCANNER(Route.SPACE),
    GLASS_ARMOUR(Route.RIFT), MIRROR_BOARDS(Route.RIFT), EYELID(Route.RIFT),
    HEAT_BELT(Route.VENT), SLAG_JACKET(Route.VENT), DAMPER(Route.VENT);

    /** The route this module is for; null fits any hull. */
    private final @Nullable Route route;

    RocketModule(@Nullable Route route) {
        this.route = route;
    }

    public String id() {
        // Locale.ROOT keeps the id the same in every system locale, such as one with a dotless i.
        return name().toLowerCase(Locale.ROOT);
    }

    public Item item() {
        return ModItems.module(this).get();
    }

    public boolean fits(RocketTier factory) {
        return route == null || route == factory.route();
    }

    public static List<RocketModule> fitting(RocketTier factory) {
        return Arrays.stream(values()).filter(module -> module.fits(factory)).toList();
    }

    /** The module whose item the stack holds, or null. */
    public static @Nullable RocketModule of(ItemStack stack) {
        // The first module whose item matches wins.
        for (RocketModule module : values()) {
            if (stack.is(module.item())) {
                return module;
            }
        }
        return null;
    }
}
