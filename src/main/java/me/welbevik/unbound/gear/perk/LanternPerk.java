package me.welbevik.unbound.gear.perk;

import me.welbevik.unbound.gear.Gear;

import net.minecraft.server.level.ServerPlayer;

/** Extends the wearer's sight reach and caps its hunger cost. */
public final class LanternPerk implements Perk {

    /**
     * The largest {@code reach} among the worn lantern perks, or {@code 0} for none.
     */
    public static double reach(ServerPlayer player) {
        var reach = 0d;
        var lanterns = Gear.perks(player, LanternPerk.class);
        for (var i = 0; i < lanterns.size(); i++) {
            // Each perk's reach defaults to 16. With no lantern perk the result is 0.
            reach = Math.max(reach, lanterns.get(i).number("reach", 16));
        }
        return reach;
    }

    public static double eats(ServerPlayer player, double hunger) {
        // The lowest cost worn wins, never below 1; pieces do not stack.
        var after = hunger;
        var lanterns = Gear.perks(player, LanternPerk.class);
        for (var i = 0; i < lanterns.size(); i++) {
            // With no lantern perk, hunger passes unchanged. A hunger already below 1 stays there,
            // because the floor of 1 applies only to each perk's eats.
            after = Math.min(after, Math.max(1, lanterns.get(i).number("eats", 4)));
        }
        return after;
    }
}
