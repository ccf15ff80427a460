/*
 * Cancels fire damage for a fixed window that starts when the wearer enters lava, with a `rest`
 * gap counted from the last time they left it. `tick` starts the window on the tick lava is first
 * seen. `incoming` can also start it, when fire damage arrives before any tick has noticed the
 * entry. Both hooks share one `State` per player, so `begin` runs once per entry.
 */
package me.welbevik.unbound.gear.perk;

import com.google.common.collect.MapMaker;

import java.util.Map;

import me.welbevik.unbound.gear.GearFx;
import me.welbevik.unbound.gear.Params;
import me.welbevik.unbound.registry.ModSounds;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;

/**
 * Entering lava opens a grace window during which all fire damage (checked through
 * {@link net.minecraft.tags.DamageTypeTags#IS_FIRE}) is nullified; the window does not
 * extend, so staying in lava loses the protection once it runs out. A {@code rest}-tick gap
 * after leaving the lava gates the next activation.
 */
public final class LavaPerk implements Perk {
    private static final class State {
        private long graceUntil = Long.MIN_VALUE;
        /**
         * Halving `Long.MIN_VALUE` keeps `now - outSince` from overflowing, so the first entry
         * always clears the rest gap.
         */
        private long outSince = Long.MIN_VALUE / 2;
        private boolean inLava;
    }

    /**
     * Entries disappear once a player object is no longer referenced.
     */
    private static final Map<ServerPlayer, State> STATES = new MapMaker().weakKeys().makeMap();

    @Override
    public void tick(Worn worn) {
        ServerPlayer player = worn.player();
        if (!(player.level() instanceof ServerLevel level)) {
            return;
        }
        Params params = worn.params();
        State state = STATES.computeIfAbsent(player, p -> new State());
        long now = level.getGameTime();
        boolean lava = player.isInLava();
        // Example: leaving at 1000 with `rest` 100 gives no grace on re-entry at 1099 (gap 99) but
        // does at 1100.
        if (lava && !state.inLava && now - state.outSince >= params.whole("rest", 100)) {
            begin(level, player, params, state, now);
        }
        if (!lava && state.inLava) {
            state.outSince = now;
        }
        // This runs after both checks, since they compare against the previous tick's value.
        state.inLava = lava;
        if (now < state.graceUntil) {
            player.clearFire();
            if (now % 4 == 0) {
                GearFx.burst(level, player.position().add(0, 1, 0), "ember",
                        params.color("color", 0xFF7A20), 1f, 3, 0.4, 0.05);
            }
        }
    }

    private static void begin(ServerLevel level, ServerPlayer player, Params params, State state,
            long now) {
        // Example: `grace` 80 at tick 500 protects ticks 500 through 579.
        state.graceUntil = now + Math.max(1, params.whole("grace", 80));
        GearFx.sound(level, player.position(), ModSounds.layer(SoundEvents.FIRECHARGE_USE),
                0.8f, 0.6f);
        GearFx.burst(level, player.position().add(0, 1, 0), "ring",
                params.color("color", 0xFF7A20), 1.8f, 1, 0, 0);
    }

    @Override
    public float incoming(Worn worn, DamageSource source, float amount) {
        if (!source.is(DamageTypeTags.IS_FIRE)) {
            return amount;
        }
        ServerPlayer player = worn.player();
        State state = STATES.computeIfAbsent(player, p -> new State());
        long now = player.level().getGameTime();
        if (now >= state.graceUntil && !state.inLava && player.isInLava()
                && now - state.outSince >= worn.params().whole("rest", 100)
                && player.level() instanceof ServerLevel level) {
            begin(level, player, worn.params(), state, now);
            // Marking the entry here stops the next `tick` from restarting the window.
            state.inLava = true;
        }
        return now < state.graceUntil ? 0 : amount;
    }
}
