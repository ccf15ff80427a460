package me.welbevik.unbound.gear.perk;

import me.welbevik.unbound.gear.Gear;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;

/** Reduces a dose multiplicatively, once per worn perk. */
public final class DosePerk implements Perk {

    /**
     * The product of {@code 1 - reduce} over every worn {@code dose} perk, each {@code reduce} clamped to [0, 1].
     */
    public static float factor(ServerPlayer player) {
        var factor = 1f;
        for (var dose : Gear.perks(player, DosePerk.class)) {
            // Two default perks give 0.5 × 0.5 = 0.25. Any perk with reduce 1 makes the factor 0,
            // and with none the factor stays 1.
            factor *= 1f - Mth.clamp(dose.decimal("reduce", 0.5f), 0f, 1f);
        }
        return factor;
    }
}
