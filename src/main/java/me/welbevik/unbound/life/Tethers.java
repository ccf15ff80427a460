package me.welbevik.unbound.life;

import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import me.welbevik.unbound.network.StarGearCuePayload;
import me.welbevik.unbound.notice.Notice;
import me.welbevik.unbound.platform.Services;
import me.welbevik.unbound.registry.ModSounds;
import me.welbevik.unbound.space.ShipEntity;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;

import org.jspecify.annotations.Nullable;

/**
 * The server's register of every spacewalker whose Star Gear tether is bound to a ship.
 * {@link #tick} (driven from {@link ZeroG#serverTick}) keeps the binding: leaving a ship's seat
 * while weightless with a tether fitted hooks the walker onto that ship, and past {@link #SNAP}
 * blocks the rope snaps. Every binding is mirrored to nearby clients over
 * {@link StarGearCuePayload}.
 */
public final class Tethers {

    /** Past this distance the rope is taut and {@link ZeroG#calm} is applied. */
    public static final double LENGTH = 32;
    /** Beyond this the rope snaps. */
    public static final double SNAP = 96;

    /** One tether's state. {@code shipId}/{@code ridingId} of {@code -1} mean "no such entity". */
    private static final class Bind {
        @Nullable UUID ship;
        int shipId = -1;
        /** The hull the walker is currently riding — pending rebinding onto it, or null. */
        @Nullable UUID riding;
        int ridingId = -1;
        /** The shipId last pushed over the wire; {@code -2} means nothing has been sent yet. */
        int sentId = -2;
    }

    /**
     * Weak keys let an entry go once nothing else holds the player object; forget removes it at
     * logout without waiting for that.
     */
    private static final Map<ServerPlayer, Bind> BINDS = new WeakHashMap<>();

    private Tethers() {}

    /** The ship the player's tether is bound to, if it is loaded. */
    public static @Nullable Entity anchor(ServerPlayer player) {
        Bind bind = BINDS.get(player);
        return bind != null && bind.ship != null ? player.level().getEntity(bind.ship) : null;
    }

    /**
     * Order matters: the seat check runs first, then the one-time hook attempt, then the cleanup,
     * and only then the 5-tick checks. So seating, hooking and removal take effect on any tick.
     */
    static void tick(ServerPlayer player) {
        Entity vehicle = player.getVehicle();
        Bind bind = BINDS.get(player);

        if (vehicle instanceof ShipEntity ship) {
            // Seated on a hull: remember it so the tether can hook onto it after dismounting,
            // and drop any current binding meanwhile.
            if (bind == null) {
                bind = new Bind();
                BINDS.put(player, bind);
            }
            bind.riding = ship.getUUID();
            bind.ridingId = ship.getId();
            // This runs every seated tick, but release returns early once ship is null, so only
            // the first seated tick plays the sound and sends -1.
            release(player, bind, false);
            return;
        }

        if (bind == null) return;

        // Just left the seat: hook onto the hull that was ridden if the tether is fitted and the
        // player floats free.
        if (bind.riding != null) {
            UUID home = bind.riding;
            int homeId = bind.ridingId;
            // Cleared before the checks, so the hook is tried on the first tick off the seat only.
            // If that attempt fails, the walker stays unbound until they ride a hull again.
            bind.riding = null;
            bind.ridingId = -1;
            if (ZeroG.tether(player) && ZeroG.weightless(player)
                    && player.level().getEntity(home) instanceof ShipEntity) {
                bind.ship = home;
                bind.shipId = homeId;
                player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                        ModSounds.of("act.tether.on"), SoundSource.PLAYERS, 0.8f, 1.4f);
                Notice.send(player, Notice.Kind.DONE,
                        Component.translatable("message.unbound.tether.hooked").withStyle(ChatFormatting.AQUA));
            }
        }

        if (bind.ship == null) {
            // No binding left: clear the client's anchor if one was sent.
            if (bind.sentId != -1 && bind.sentId != -2) {
                send(player, -1);
                bind.sentId = -1;
            }
            // A walker with no seat and no binding keeps no entry. Mounting a hull creates a new
            // one.
            BINDS.remove(player);
            return;
        }

        // The binding needs a fitted tether, a loaded hull and a rope not yet over.
        if (player.tickCount % 5 != 0) return; // checked every 5 ticks
        Entity entity = player.level().getEntity(bind.ship);
        if (!(entity instanceof ShipEntity) || !ZeroG.tether(player) || !(player.level() instanceof ServerLevel)) {
            release(player, bind, true); // hull gone or tether removed: release without sound
            return;
        }
        double dist = player.distanceTo(entity);
        // Checked before the resend so a snapped rope is never announced again.
        if (dist > SNAP) {
            player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                    ModSounds.of("act.tether.snap"), SoundSource.PLAYERS, 1.0f, 0.8f);
            Notice.send(player, Notice.Kind.WARN,
                    Component.translatable("message.unbound.tether.snapped").withStyle(ChatFormatting.RED));
            release(player, bind, false);
            return;
        }
        // The network id can differ from the stored one if the hull entity is reloaded. Any
        // multiple of 100 is also a multiple of 5, so the periodic resend is never skipped by the
        // gate above.
        if (bind.sentId != entity.getId() || player.tickCount % 100 == 0) { // also resent every 100 ticks
            bind.shipId = entity.getId();
            send(player, entity.getId());
            bind.sentId = entity.getId();
        }
        // Between 32 and 96 blocks the walker is calmed every fifth tick; up to 32 nothing is
        // applied.
        if (dist > LENGTH) ZeroG.calm(player); // taut rope
    }

    /** Drops the rope: forgets the ship, clears the client's anchor. */
    private static void release(ServerPlayer player, Bind bind, boolean silent) {
        // Without a ship there is no sound and no packet, so repeated calls are harmless.
        if (bind.ship == null) return;
        bind.ship = null;
        bind.shipId = -1;
        if (!silent) {
            player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                    ModSounds.of("act.tether.off"), SoundSource.PLAYERS, 0.6f, 1.6f);
        }
        send(player, -1);
        bind.sentId = -1;
    }

    /** Mirrors the anchor to the walker and every player within 160 blocks (squared distance 25600). */
    private static void send(ServerPlayer player, int shipId) {
        StarGearCuePayload cue = StarGearCuePayload.tether(player.getId(), shipId);
        // Outside a ServerLevel nothing is sent, though the cue has already been built.
        if (!(player.level() instanceof ServerLevel level)) return;
        for (ServerPlayer other : level.players()) {
            if (other == player || other.distanceToSqr(player) < 25600) {
                Services.NETWORK.sendToPlayer(other, cue);
            }
        }
    }

    /** Drops a logging-out player's entry (the WeakHashMap covers the rest). */
    public static void forget(ServerPlayer player) {
        BINDS.remove(player);
    }
}
