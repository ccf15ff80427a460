/*
 * Reads and writes the torso piece of a worn suit through Suit. Most readers take Suit.torso and
 * check Suit.hasTank first, falling back to zero, false or an empty list when there is no tank.
 * Both setters first call Environment.requireServer, which throws IllegalStateException on a
 * client-side level. Module queries go through SuitModule: names come from SuitModule.of, and
 * membership comes from the enum constant that the id names.
 */
package me.welbevik.unbound.api.life;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import me.welbevik.unbound.life.Suit;
import me.welbevik.unbound.life.SuitModule;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

/**
 * A spacesuit and what is in it. Values read zero when the torso has no tank.
 */
public final class Spacesuit {
    private Spacesuit() {
    }

    public static boolean worn(LivingEntity living) {
        return Suit.worn(living);
    }

    /** Oxygen in the torso tank. */
    public static int oxygen(LivingEntity living) {
        ItemStack torso = Suit.torso(living);
        return Suit.hasTank(torso) ? Suit.oxygen(torso) : 0;
    }

    /** The torso tank's capacity. */
    public static int oxygenCapacity(LivingEntity living) {
        ItemStack torso = Suit.torso(living);
        return Suit.hasTank(torso) ? Suit.tank(torso) : 0;
    }

    /** Charge held in the torso's cells. */
    public static int charge(LivingEntity living) {
        ItemStack torso = Suit.torso(living);
        return Suit.hasTank(torso) ? Suit.charge(torso) : 0;
    }

    /** Total capacity of the torso's cells. */
    public static int chargeCapacity(LivingEntity living) {
        ItemStack torso = Suit.torso(living);
        return Suit.hasTank(torso) ? Suit.cells(torso) : 0;
    }

    /** Copies of the torso's modules. */
    public static List<ItemStack> modules(LivingEntity living) {
        ItemStack torso = Suit.torso(living);
        // Each module is copied with ItemStack.copy, so changing a returned stack leaves the
        // suit's own stacks untouched.
        List<ItemStack> out = new ArrayList<>(4);
        for (ItemStack module : Suit.modules(torso))
            out.add(module.copy());
        return out;
    }

    /** Ids of the installed modules, by {@link SuitModule#id()}. */
    public static List<String> moduleNames(LivingEntity living) {
        List<String> out = new ArrayList<>(4);
        ItemStack torso = Suit.torso(living);
        if (Suit.hasTank(torso))
            for (ItemStack module : Suit.modules(torso)) {
                // Stacks that SuitModule.of doesn't recognise are skipped, so this list can be
                // shorter than the number of installed stacks.
                SuitModule kind = SuitModule.of(module);
                if (kind != null)
                    out.add(kind.id());
            }
        return out;
    }

    public static boolean hasModule(LivingEntity living, String id) {
        ItemStack torso = Suit.torso(living);
        if (!Suit.hasTank(torso))
            return false;
        SuitModule kind;
        try {
            // An id such as "abc" becomes "ABC" before valueOf, so the match ignores case.
            // Locale.ROOT keeps that upper-casing independent of the default locale. An id that
            // names no constant returns false instead of throwing.
            kind = SuitModule.valueOf(id.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException unknown) {
            return false;
        }
        return Suit.count(torso, kind) > 0;
    }

    public static void setOxygen(LivingEntity living, int oxygen) {
        Environment.requireServer(living.level());
        ItemStack torso = Suit.torso(living);
        // Without a tank the write is skipped silently, but the server-side check above has
        // already run either way.
        if (Suit.hasTank(torso))
            Suit.setOxygen(torso, oxygen);
    }

    public static void setCharge(LivingEntity living, int charge) {
        Environment.requireServer(living.level());
        ItemStack torso = Suit.torso(living);
        if (Suit.hasTank(torso))
            Suit.setCharge(torso, charge);
    }
}
