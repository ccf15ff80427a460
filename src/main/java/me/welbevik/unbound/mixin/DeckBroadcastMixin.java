/*
 * Routes positional packet broadcasts for deck dimensions through DeckIsolation. It takes over at
 * the head of PlayerList.broadcast only when Aboard recognises the dimension key and the server
 * has that level loaded. DeckIsolation then receives the online player list, the excluded player,
 * the centre, the radius, the deck level and the packet. Every other broadcast runs through
 * vanilla unchanged.
 */
package me.welbevik.unbound.mixin;

import java.util.List;

import me.welbevik.unbound.space.aboard.Aboard;
import me.welbevik.unbound.space.aboard.DeckIsolation;

import net.minecraft.network.protocol.Packet;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

import org.jspecify.annotations.Nullable;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Broadcasts aimed at a deck dimension are handed to DeckIsolation instead of vanilla.
 * If the deck level is not loaded, vanilla handles the broadcast as usual.
 */
@Mixin(PlayerList.class)
public abstract class DeckBroadcastMixin {

    /**
     * PlayerList's own list of online players, handed to DeckIsolation as the candidate receivers.
     */
    @Shadow
    @Final
    private List<ServerPlayer> players;

    @Shadow
    public abstract MinecraftServer getServer();

    @Inject(method = "broadcast", at = @At("HEAD"), cancellable = true)
    private void unbound$keepOnDeck(@Nullable Player except, double x, double y, double z,
                                    double radius, ResourceKey<Level> dimension, Packet<?> packet,
                                    CallbackInfo info) {
        // Only the dimension key is checked here, so broadcasts for other dimensions return before
        // any level lookup.
        if (!Aboard.is(dimension)) return;
        ServerLevel deck = getServer().getLevel(dimension);
        // A deck key whose level is not loaded yields null; returning without cancelling leaves
        // the broadcast to vanilla.
        if (deck == null) return;
        DeckIsolation.broadcast(players, except, x, y, z, radius, deck, packet);
        // Cancelling only after DeckIsolation has sent the packet keeps vanilla from sending it a
        // second time.
        info.cancel();
    }
}
