package me.welbevik.unbound.gear.perk;

import java.util.Map;
import java.util.WeakHashMap;

import me.welbevik.unbound.gear.Gear;
import me.welbevik.unbound.gear.GearFx;
import me.welbevik.unbound.gear.Params;
import me.welbevik.unbound.registry.ModSounds;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Double-jump: a mid-air leap spends one charge, resets the fall distance and starts the
 * optional per-key cooldown. Charges refill on the ground.
 * Shape: {@code {perk leap count:1 cooldown:0}}.
 *
 * <p>A {@link Perk} for the charge reset — the leap itself goes through {@link #leap}.
 */
public final class LeapPerk implements Perk {
    /**
     * Caches the last tick's params, key and clock so that leap, called outside the perk hooks,
     * can use them.
     */
    private static final class State {
        private @Nullable Params params;
        private String key = "";
        private @Nullable Clock clock;
        private long seen;
        private int used;
    }

    private static final Map<ServerPlayer, State> STATES = new WeakHashMap<>();

    @Override
    public void tick(Worn worn) {
        ServerPlayer player = worn.player();
        State state = STATES.computeIfAbsent(player, p -> new State());
        state.params = worn.params();
        state.key = worn.key();
        state.clock = worn.clock();
        // Read by leap to reject state that is no longer being refreshed.
        state.seen = player.level().getGameTime();
        if (grounded(player)) {
            // Any traversal state counted as grounded refills charges, not only standing on a
            // block.
            state.used = 0;
        }
    }

    /** No leaping from anything that is really traversal: planted, wet, laddered, riding or flying. */
    public static boolean grounded(Player player) {
        return player.onGround() || player.isInWater() || player.isInLava()
                || player.onClimbable() || player.isPassenger()
                || player.getAbilities().flying || player.isFallFlying() || player.isSpectator();
    }

    /** The leap itself; only works if the perk was ticked within the last few ticks. */
    public static void leap(ServerPlayer player) {
        State state = STATES.get(player);
        ServerLevel level = player.level();
        if (state == null || state.params == null || state.clock == null
                || level.getGameTime() - state.seen > 3 || grounded(player)) {
            return;
        }
        Params params = state.params;
        long now = level.getGameTime();
        // count is at least 1; with count:2, two leaps are allowed before landing again.
        if (state.used >= Math.max(1, params.whole("count", 1))
                || !state.clock.ready(state.key, now)) {
            return;
        }
        // The charge is spent before the cooldown and effects.
        state.used++;
        int cooldown = params.whole("cooldown", 0);
        // Zero or negative cooldown starts no rest.
        if (cooldown > 0) {
            state.clock.rest(state.key, now + cooldown);
        }
        player.resetFallDistance();
        // Also resets the fall tracked by Gear, besides the vanilla fall distance.
        Gear.resetFall(player);
        int color = params.color("color", 0xE8D8FF);
        Vec3 pos = player.position();
        // Wisps gathering under the feet, then the puff on the way up.
        GearFx.burst(level, pos.add(0, 0.1, 0), params.text("particle", "wisp"),
                color, 0.9f, 3, 0.25, 0.02);
        GearFx.burst(level, pos.add(0, 0.05, 0), "ring", color, 0.8f, 1, 0, 0);
        GearFx.burst(level, pos, "mote", color, 0.8f, 8, 0.3, 0.05);
        GearFx.sound(level, pos, ModSounds.of("act.perk.leap"), 0.8f, 1.3f);
        GearFx.sound(level, pos, ModSounds.layer(SoundEvents.BUBBLE_COLUMN_UPWARDS_INSIDE),
                0.6f, 1.6f);
    }
}
