/*
 * Edits one ship's friend list in RescueData when its owner presses a toggle, or any permitted
 * pilot if the hull has no owner. The player must be able to pilot the ship and be riding it or
 * within 12 blocks. Presses are rate-limited per player through a weak map of last-press ticks.
 * The everyone toggle flips the `all` flag and keeps the named list. A named toggle removes or
 * appends a player while keeping names index-aligned with ids. Afterwards a click sounds and an
 * open ShipMenu has its hold view refreshed.
 */
package me.welbevik.unbound.space.rescue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import me.welbevik.unbound.notice.Notice;
import me.welbevik.unbound.space.ShipEntity;
import me.welbevik.unbound.space.ship.ShipMenu;
import me.welbevik.unbound.space.ship.ShipUpkeep;
import me.welbevik.unbound.util.Since;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;

/** Friend lists: the ship's owner toggles a named friend, or everyone, on one ship's list. */
final class Friendship {

    /**
     * Game ticks passed to Since.passed as the minimum gap between accepted presses.
     */
    private static final long REST = 5;

    /** Last moment a toggling pilot pressed, so one gesture said twice lands once. */
    private static final Map<ServerPlayer, long[]> TOGGLED = new WeakHashMap<>();

    private Friendship() { }

    /** Toggle the named player on the ship's friend list, or, with `everyone`, toggle everyone. */
    static void toggle(ServerPlayer player, int entityId, boolean everyone, String name) {
        // `&&` binds tighter than `||`, so the distance limit applies only when the player is not
        // riding this ship. 144 is 12 blocks squared.
        if (!(player.level().getEntity(entityId) instanceof ShipEntity ship)
                || !ShipUpkeep.mayPilot(ship, player) || player.getVehicle() != ship && player.distanceToSqr(ship) > 12 * 12) {
            return;
        }
        if (ship.kit().owner() != null && !ship.kit().owner().equals(player.getUUID())) {
            return; // Not their hull to befriend.
        }
        long now = player.level().getGameTime();
        // A one-element array lets the stored tick change in place without putting it again.
        // Long.MIN_VALUE marks a player who has never pressed.
        long[] last = TOGGLED.computeIfAbsent(player, p -> new long[] { Long.MIN_VALUE });
        if (!Since.passed(now, last[0], REST)) {
            return;
        }
        // Set before the name lookup, so a press naming an unknown player still uses up the rest
        // window.
        last[0] = now;
        MinecraftServer server = player.level().getServer();
        RescueData data = RescueData.of(server);
        RescueData.Friends friends = data.friends(ship.getUUID());
        if (everyone) {
            // Named players are kept, so turning everyone off falls back to the named list.
            data.setFriends(ship.getUUID(), new RescueData.Friends(!friends.all(), friends.players(), friends.names()));
            // Chosen from the old flag: if `all` was true it is now off, giving friends_named.
            Notice.send(player, Notice.Kind.DONE, Rescue.message(friends.all() ? "friends_named" : "friends_all_on"));
        } else {
            ServerPlayer friend = server.getPlayerList().getPlayerByName(name);
            // Names that match no online player, and the player themself, are ignored.
            if (friend == null || friend == player) {
                return;
            }
            List<UUID> uuids = new ArrayList<>(friends.players());
            List<String> names = new ArrayList<>(friends.names());
            int at = uuids.indexOf(friend.getUUID());
            if (at >= 0) {
                uuids.remove(at);
                // The names list may be shorter than the id list, so removal is guarded.
                if (at < names.size()) {
                    names.remove(at);
                }
                Notice.send(player, Notice.Kind.DONE, Rescue.message("friend_off", friend.getDisplayName()));
            } else {
                // Pad missing names so the new name lands at the same index as its id.
                while (names.size() < uuids.size()) {
                    // Example: with 3 ids and 1 name, two empty names are added, and the new name
                    // then lands at index 3 beside its id.
                    names.add("");
                }
                uuids.add(friend.getUUID());
                names.add(friend.getPlainTextName());
                Notice.send(player, Notice.Kind.DONE, Rescue.message("friend_on", friend.getDisplayName()));
            }
            // setFriends drops the entry entirely when `all` is false and no players remain.
            data.setFriends(ship.getUUID(), new RescueData.Friends(friends.all(), List.copyOf(uuids), List.copyOf(names)));
        }
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.UI_BUTTON_CLICK.value(), SoundSource.PLAYERS, 0.4F, 1.4F);
        if (player.containerMenu instanceof ShipMenu menu) {
            Rescue.showHold(player, menu, ship.getUUID());
        }
    }
}
