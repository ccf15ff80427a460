package me.welbevik.unbound.mc.world;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundContainerSetSlotPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.npc.VillagerData;
import net.minecraft.world.entity.npc.VillagerProfession;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.jspecify.annotations.Nullable;

/**
 * Acting on a player: overlay messages, loose drops, slot sync and respawn points.
 */
public final class Players {
    private Players() {}

    /** Show a one-line overlay above the hotbar. */
    public static void overlay(ServerPlayer player, Component message) {
        // Passing true sends the message to the action bar above the hotbar instead of chat.
        player.displayClientMessage(message, true);
    }

    /**
     * Drop an ItemStack as a loose, randomly tossed item through {@code Player.drop}.
     *
     * @param player the player to drop from
     * @param level the level to spawn into
     * @param stack the ItemStack to drop
     * @return the dropped {@link ItemEntity}, or {@code null} if nothing was dropped
     */
    public static @Nullable ItemEntity dropLoose(Player player, ServerLevel level, ItemStack stack) {
        // Both branches drop the same way. Only the spawning differs, so the level is added to
        // only when the player is not a server player.
        if (player instanceof ServerPlayer) {
            // A server player's drop spawns the entity itself.
            return player.drop(stack, /* throwRandomly */ true, /* retainOwnership */ false);
        } else {
            // Any other player only builds the entity, so it is added to the level here.
            ItemEntity entity = player.drop(stack, /* throwRandomly */ true, /* retainOwnership */ false);
            // drop may return null. In that case nothing is added to the level and null goes back
            // to the caller.
            if (entity != null) {
                level.addFreshEntity(entity);
            }
            return entity;
        }
    }

    /** The profession key for a villager's data, or {@link Optional#empty()} if it is unregistered. */
    public static Optional<ResourceKey<VillagerProfession>> profession(VillagerData data) {
        // getResourceKey returns an Optional, so an unregistered profession comes back empty
        // instead of throwing.
        return BuiltInRegistries.VILLAGER_PROFESSION.getResourceKey(data.getProfession());
    }

    /**
     * Push a single inventory slot to the client. Container id -2 addresses the player's own
     * inventory.
     */
    public static void syncSlot(ServerPlayer player, int slot) {
        // The packet carries the slot's stack as it is at send time, so call this after the
        // inventory has changed. The state id is always 0 here.
        player.connection.send(new ClientboundContainerSetSlotPacket(-2, 0, slot, player.getInventory().getItem(slot)));
    }

    /** The level players respawn in without a respawn point of their own: the overworld. */
    public static ServerLevel respawnLevel(MinecraftServer server) {
        // This always returns the overworld and ignores the player's own respawn dimension.
        return server.overworld();
    }

    /** A level's shared spawn position. */
    public static BlockPos worldSpawn(ServerLevel level) {
        return level.getSharedSpawnPos();
    }

    /** The dimension this player respawns in, or {@code null} to use the world spawn. */
    public static @Nullable ResourceKey<Level> respawnDimension(ServerPlayer player) {
        // Without a respawn position, the stored dimension is ignored and null tells callers to
        // fall back to the world spawn.
        return player.getRespawnPosition() == null ? null : player.getRespawnDimension();
    }

    /** This player's own respawn coordinate, or {@code null}. */
    public static @Nullable BlockPos respawnPos(ServerPlayer player) {
        return player.getRespawnPosition();
    }

    /** Set where this player returns: dimension, coordinate, facing angle, forced, and whether to
     *  show a message. */
    public static void setRespawn(
            ServerPlayer player,
            ResourceKey<Level> dimension,
            BlockPos pos,
            float angle,
            boolean forced,
            boolean showMessage) {
        // All six values go straight to the player. Nothing is validated or defaulted here.
        player.setRespawnPosition(dimension, pos, angle, forced, showMessage);
    }
}
