/*
 * Lists the fuels a tank can hold. Each constant carries a string id and a canned flag, and maps
 * to its canister item when asked; byId turns a stored id back into a constant.
 */
package me.welbevik.unbound.rocket;

import me.welbevik.unbound.registry.ModItems;

import net.minecraft.world.item.Item;

import org.jspecify.annotations.Nullable;

/** What can fill a tank. */
public enum Fuel {
    CHEMICAL("chemical", true),
    HELIUM("helium", true),
    PEARL("pearl", true),
    COOLANT("coolant", true);

    private final String id;
    /**
     * Every constant sets this to true.
     */
    private final boolean canned;

    Fuel(final String id, final boolean canned) {
        this.id = id;
        this.canned = canned;
    }

    public String id() {
        return this.id;
    }

    public boolean canned() {
        return this.canned;
    }

    /** The canister that carries this fuel. */
    public @Nullable Item canister() {
        return switch (this) {
            case CHEMICAL -> ModItems.FUEL_CANISTER.get();
            case HELIUM -> ModItems.HELIUM_CANISTER.get();
            case PEARL -> ModItems.PEARL_CANISTER.get();
            case COOLANT -> ModItems.COOLANT_CANISTER.get();
        };
    }

    public static Fuel byId(final String id) {
        for (var fuel : values()) {
            if (fuel.id.equals(id)) {
                return fuel;
            }
        }

        // An unknown or null id falls back to CHEMICAL rather than failing, so byId("x") returns
        // CHEMICAL.
        return CHEMICAL;
    }
}
