package me.welbevik.unbound.moment;

import me.welbevik.unbound.network.MomentPayload;
import me.welbevik.unbound.platform.Services;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Sends moments to players near them.
 */
public final class Moments {
    /** 224 blocks: how far from a moment a player may be and still receive it. */
    public static final double REACH = 224.0;

    private Moments() {
    }

    /**
     * Send a moment to every player within {@link #REACH} of {@code origin}. The payload for
     * {@code spare} is flagged, and outside creative that player is given resistance.
     */
    public static void play(ServerLevel level, String kind, Vec3 origin, int tint, float strength, @Nullable Entity shot, @Nullable ServerPlayer spare, int resistance) {
        long time = level.getGameTime();
        // -1 stands for no subject when there is no shot entity.
        int subject = shot == null ? -1 : shot.getId();

        for (ServerPlayer player : level.players()) {
            // Squared distances avoid a square root. REACH * REACH is 50176.
            if (player.distanceToSqr(origin) > REACH * REACH) {
                continue;
            }
            // The mask keeps the low 24 bits and drops any alpha byte, so 0x80FF0000 is sent as
            // 0xFF0000. Only spare's own payload carries the flag.
            Services.NETWORK.sendToPlayer(player, new MomentPayload(kind, origin.x, origin.y, origin.z, tint & 0xFFFFFF, subject, time, player == spare, strength));
        }

        // This is outside the loop, so spare gets resistance even when it is beyond REACH and
        // received no payload.
        if (spare != null && resistance > 0 && !spare.isCreative()) {
            // Amplifier 4 is Resistance V, lasting resistance ticks. The three false flags make it
            // non-ambient, with no particles and no icon.
            spare.addEffect(new MobEffectInstance(MobEffects.RESISTANCE, resistance, 4, false, false, false));
        }
    }

    /** A moment for one player and nobody near them. */
    public static void playTo(ServerPlayer player, String kind, Vec3 origin, int tint, float strength, boolean shaken, int resistance) {
        Services.NETWORK.sendToPlayer(player, new MomentPayload(kind, origin.x, origin.y, origin.z, tint & 0xFFFFFF, -1, player.level().getGameTime(), shaken, strength));
        if (shaken && resistance > 0 && !player.isCreative()) {
            player.addEffect(new MobEffectInstance(MobEffects.RESISTANCE, resistance, 4, false, false, false));
        }
    }
}
