package me.welbevik.unbound.gear.perk;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

/** Lowers the wearer's visibility while worn, further when crouching. */
public final class HushPerk implements Perk {

    /** How long a noted factor holds without being refreshed. */
    private static final long HOLD_TICKS = 10;
    private record Hush(double factor, long until) {}
    private static final Map<ServerPlayer, Hush> HUSHED = new WeakHashMap<>();

    @Override
    public void tick(Worn worn) {
        var player = worn.player();
        // The floor of 0.05 keeps the factor above zero. Crouching multiplies it, and with the
        // defaults it stays at 0.6.
        var factor = Math.max(0.05, worn.params().number("factor", 0.6));
        if (player.isCrouching()) factor *= Math.max(0.05, worn.params().number("sneak", 1.0));

        var now = player.level().getGameTime();
        var held = HUSHED.get(player);
        // A lower factor that still has a full hold left is not replaced by a higher one.
        if (held != null && held.until() > now && held.until() - now >= HOLD_TICKS && held.factor() < factor) return;
        // Perks ticked in the same tick leave the lowest factor in place. On the next tick that
        // hold has less than a full hold left, so the next perk to tick replaces it.
        HUSHED.put(player, new Hush(factor, now + HOLD_TICKS));
    }

    /** The player's current visibility factor (1 when not hushed). */
    public static double visibility(LivingEntity creature) {
        if (!(creature instanceof ServerPlayer player)) return 1;
        var held = HUSHED.get(player);
        // The until tick is inclusive. Once the hold expires, visibility returns to 1.
        return held != null && held.until() >= player.level().getGameTime() ? held.factor() : 1;
    }
}
