package me.welbevik.unbound.gear.perk;

import java.util.Map;
import java.util.WeakHashMap;

import me.welbevik.unbound.gear.Gear;
import me.welbevik.unbound.gear.GearFx;
import me.welbevik.unbound.gear.Params;
import me.welbevik.unbound.network.StarGearCuePayload;
import me.welbevik.unbound.platform.Services;
import me.welbevik.unbound.registry.ModSounds;
import me.welbevik.unbound.util.Since;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.damagesource.DamageSource;

/**
 * Lets the player sail through the air without fall damage. The server owns the on/off state and tells nearby
 * players about each change.
 */
public final class GlidePerk implements Perk {

    // Per-player: [0] gliding flag, [1] game time when the wing can be used again, [2] time of the last launch sound.
    private static final Map<ServerPlayer, long[]> STATE = new WeakHashMap<>();
    /**
     * This is the minimum number of game ticks between launch sounds.
     */
    private static final long SOUND_REST = 10;

    @Override
    public void tick(Worn worn) {
        var state = STATE.get(worn.player());
        // Nothing happens unless the player is gliding.
        if (state == null || state[0] != 1) return;
        // Keep the fall accumulator from biting mid-glide.
        worn.player().resetFallDistance();
        Gear.resetFall(worn.player());
        // Landing or entering water ends the glide.
        if (worn.player().onGround() || worn.player().isInWater()) set(worn.player(), false);
    }

    @Override
    public void hurt(Worn worn, DamageSource source, float amount) {
        // Being struck mid-glide drops you and folds the wing for a while.
        var play = worn.player();
        var state = STATE.get(play);
        // A hit of zero damage neither drops nor folds.
        if (state == null || state[0] != 1 || amount <= 0) return;
        // The fold lasts at least 20 ticks, with a default of 100.
        var fold = Math.max(20, worn.params().whole("fold", 100));
        state[1] = play.level().getGameTime() + fold;
        set(play, false);
        // The struck player is told the full fold length.
        Services.NETWORK.sendToPlayer(play, StarGearCuePayload.fold(fold));
        if (play.level() instanceof ServerLevel world) {
            GearFx.burst(world, play.position().add(0, 1.6, 0), "shard",
                    worn.params().color("color", 0xFFB48C), 1f, 10, 0.5, 0.15);
            GearFx.sound(world, play.position(), ModSounds.of("act.perk.glide.torn"), 0.3f, 2f);
        }
    }

    /**
     * Starts or stops gliding at the player's request. Starting needs a worn glide perk and a wing that is not folded.
     */
    public static void glide(ServerPlayer player, boolean on) {
        if (on) {
            // A start request without a worn glide perk is ignored. Stopping is always allowed.
            if (Gear.perks(player, GlidePerk.class).isEmpty()) return;
            var state = STATE.get(player);
            // A fold blocks only starting.
            if (state != null && state[1] > player.level().getGameTime()) {
                // Still folded: tell the player how long is left instead of refusing in silence.
                Services.NETWORK.sendToPlayer(player,
                        StarGearCuePayload.fold((int) (state[1] - player.level().getGameTime())));
                return;
            }
        }
        set(player, on);
    }

    public static boolean gliding(ServerPlayer player) {
        var state = STATE.get(player);
        return state != null && state[0] == 1;
    }

    private static void set(ServerPlayer player, boolean on) {
        // Only actual transitions are broadcast.
        var state = STATE.computeIfAbsent(player, p -> new long[]{0, 0, Long.MIN_VALUE});
        if ((state[0] == 1) == on) return;
        state[0] = on ? 1 : 0;
        // Only the sound is throttled by SOUND_REST. The broadcast below goes out on every
        // transition.
        if (on && player.level() instanceof ServerLevel level
                && Since.passed(level.getGameTime(), state[2], SOUND_REST)) {
            state[2] = level.getGameTime();
            GearFx.sound(level, player.position(), ModSounds.of("act.perk.glide"), 0.25f, 1.6f);
            GearFx.sound(level, player.position(), ModSounds.layer(SoundEvents.AMETHYST_BLOCK_RESONATE), 0.5f, 1.8f);
        }
        var sail = StarGearCuePayload.sail(player.getId(), on);
        // This reaches players in the same level within 160 blocks, including the glider, who is
        // at distance 0.
        for (var near : player.level().players()) {
            if (near.distanceToSqr(player) < 160.0 * 160.0) Services.NETWORK.sendToPlayer(near, sail);
        }
    }

    /**
     * This drops the fold timer too, so a forgotten player can start gliding at once.
     */
    public static void forget(ServerPlayer player) {
        STATE.remove(player);
    }

    /** The first worn glide perk's params, or {@link Params#EMPTY} for none. */
    public static Params params(ServerPlayer player) {
        var pads = Gear.perks(player, GlidePerk.class);
        // Only the first worn perk counts, even when more are worn.
        return pads.isEmpty() ? Params.EMPTY : pads.getFirst();
    }

}
