package me.welbevik.unbound.life;

import java.util.Locale;

import me.welbevik.unbound.registry.ModItems;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/**
 * Modules for the suit, mounted four to a chest piece, adding tank volume, cell capacity, or an ability read back
 * through {@link Suit}.
 */
public enum SuitModule {
    /**
     * Each value is added to the suit's base tank or cells while mounted.
     */
    TANK(12_000, 0),
    TANK_LARGE(24_000, 0),
    RECYCLER(0, 0),
    COOLER(0, 0),
    HEATER(0, 0),
    CELL(0, 8_000),
    SOLAR(0, 0),
    ANTIGRAV(0, 0),
    COATING(0, 0),
    SCREEN(0, 0),
    THERMAL(0, 0),
    MMU(0, 0),
    MAG_BOOTS(0, 0),
    TETHER(0, 0);

    private final int oxygen;
    private final int charge;

    SuitModule(int oxygen, int charge) {
        this.oxygen = oxygen;
        this.charge = charge;
    }

    /** Tank volume added while mounted. */
    public int oxygen() {
        return oxygen;
    }

    /** Cell capacity added while mounted. */
    public int charge() {
        return charge;
    }

    /** The lowercase name of the module. */
    public String id() {
        // Locale.ROOT keeps the id the same under every default locale.
        return name().toLowerCase(Locale.ROOT);
    }

    public Item item() {
        return ModItems.suitModule(this).get();
    }

    /** The module a stack is, or none if it isn't one. */
    public static @Nullable SuitModule of(ItemStack stack) {
        // This is a linear scan over all modules, returning null for any stack that is no module's
        // item.
        for (SuitModule module : values()) if (stack.is(module.item())) return module;
        return null;
    }
}
