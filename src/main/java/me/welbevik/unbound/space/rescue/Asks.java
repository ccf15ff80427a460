/*
 * Keeps the open yes-or-no questions in the server-wide RescueData map, keyed by a rising id.
 * ask() sends each asked player a prompt with a countdown and a sound, then records who was asked
 * and when the ask expires. answer() accepts only the first reply from an asked player before
 * expiry, plays a yes or no sound to the asker and clears the prompt for the other asked players.
 * close() drops the ask and clears every online asked player's prompt, and each new ask purges
 * stale ones.
 */
package me.welbevik.unbound.space.rescue;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import me.welbevik.unbound.network.RescueAskPayload;
import me.welbevik.unbound.platform.Services;
import me.welbevik.unbound.registry.ModSounds;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;

import org.jspecify.annotations.Nullable;

/** The open asks: who is asked and the answer so far. Not saved. */
final class Asks {

    /**
     * Plain int codes stored on an Ask; nothing in this class reads them back.
     */
    static final int TAKE = 1, TOW = 2, BOARD = 3, HAUL = 4;
    /**
     * 15 seconds at 20 ticks per second gives 300 ticks, used both as the client countdown and as
     * the server expiry.
     */
    private static final int CHOICE_TICKS = 15 * 20;

    static final class Ask {

        final int id;
        final UUID asker;
        final java.util.List<UUID> asked;
        final int kind;
        final UUID carrier, target;
        final long expires;
        /**
         * Null until an answer is accepted; answer() refuses any later reply, so the first yes or
         * no wins.
         */
        @Nullable Boolean answer;
        Component answeredBy = Component.empty();

        Ask(int id, UUID asker, java.util.List<UUID> asked, int kind, UUID carrier, UUID target, long expires) {
            this.id = id;
            this.asker = asker;
            this.asked = asked;
            this.kind = kind;
            this.carrier = carrier;
            this.target = target;
            this.expires = expires;
        }
    }

    private Asks() { }

    /** Put the question to `asked`; returns the ask id. */
    static int ask(
            MinecraftServer server, ServerPlayer asker, java.util.List<ServerPlayer> asked, Component question,
            int kind, UUID carrier, UUID target) {
        RescueData data = RescueData.of(server);
        long now = server.overworld().getGameTime();
        // An ask that expires at tick 1000 is purged only once now reaches 1041, so it outlives
        // its expiry by 40 ticks.
        data.asks.values().removeIf(a -> now > a.expires + 40);
        // Starts at 1 and is not saved, so ids start again after a restart.
        int id = data.nextAsk++;
        List<UUID> questioned = new ArrayList<>();
        for (ServerPlayer player : asked) {
            questioned.add(player.getUUID());
            Services.NETWORK.sendToPlayer(player, new RescueAskPayload(id, question, CHOICE_TICKS));
            player.level().playSound(null, player.getX(), player.getY(), player.getZ(), ModSounds.of("act.rescue.ask"),
                    SoundSource.PLAYERS, 0.8F, 1.4F);
        }
        data.asks.put(id, new Ask(id, asker.getUUID(), questioned, kind, carrier, target, now + CHOICE_TICKS));
        return id;
    }

    static @Nullable Ask get(MinecraftServer server, int id) {
        return RescueData.of(server).asks.get(id);
    }

    /**
     * Strictly greater, so an ask can still be answered on its exact expiry tick.
     */
    static boolean expired(MinecraftServer server, Ask ask) {
        return server.overworld().getGameTime() > ask.expires;
    }

    /**
     * An unknown or already closed id returns quietly. A payload with an empty question and 0
     * ticks clears the prompt, and offline players are skipped.
     */
    static void close(MinecraftServer server, int id) {
        Ask ask = RescueData.of(server).asks.remove(id);
        if (ask == null) {
            return;
        }
        for (UUID uuid : ask.asked) {
            ServerPlayer p = server.getPlayerList().getPlayer(uuid);
            if (p != null) {
                Services.NETWORK.sendToPlayer(p, new RescueAskPayload(id, Component.empty(), 0));
            }
        }
    }

    static void answer(ServerPlayer player, int id, boolean yes) {
        MinecraftServer server = player.level().getServer();
        Ask ask = get(server, id);
        // Ignores unknown ids, repeat answers, players who were not asked and expired asks.
        if (ask == null || ask.answer != null || !ask.asked.contains(player.getUUID()) || expired(server, ask)) {
            return;
        }
        // The ask stays in the map after answering; only close() or a later purge removes it.
        ask.answer = yes;
        ask.answeredBy = player.getDisplayName();
        ServerPlayer asker = server.getPlayerList().getPlayer(ask.asker);
        if (asker != null) {
            asker.level().playSound(null, asker.getX(), asker.getY(), asker.getZ(),
                    yes ? ModSounds.of("act.rescue.yes") : ModSounds.of("act.rescue.no"),
                    SoundSource.PLAYERS, 0.8F, yes ? 1.6F : 0.7F);
        }
        for (UUID uuid : ask.asked) {
            ServerPlayer p = server.getPlayerList().getPlayer(uuid);
            // The answering player is compared by reference and skipped; everyone else asked has
            // the prompt cleared.
            if (p != null && p != player) {
                Services.NETWORK.sendToPlayer(p, new RescueAskPayload(id, Component.empty(), 0));
            }

        }
    }
}
