package me.welbevik.unbound.space.aboard;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundLevelEventPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/** Beschränkt Pakete im Deck-Level auf Spieler im selben Slot und zählt zugestellte und blockierte. */
public final class DeckIsolation {
    /**
     * Both counters only grow. census reports totals since class load.
     */
    private static int blocked;
    private static int delivered;

    private DeckIsolation() {
    }

    /**
     * Wie {@code ServerLevel.globalLevelEvent}, aber nur an Spieler im selben Deck-Slot.
     */
    public static void globalEvent(ServerLevel level, int eventType, BlockPos pos, int data) {
        // With global sound events off, the normal level event is used, without slot filtering or
        // counting.
        if (!level.getGameRules().get(GameRules.GLOBAL_SOUND_EVENTS)) {
            level.levelEvent(null, eventType, pos, data);
            return;
        }
        int eye = 32;
        int zone = Aboard.zoneOf(pos);
        for (ServerPlayer other : level.getServer().getPlayerList().getPlayers()) {
            // An event outside the grid (zone -1) reaches nobody, and every player is counted as
            // blocked.
            if (other.level() != level || zone < 0 || Aboard.zoneOf(other.getX(), other.getZ()) != zone) {
                blocked++;
                continue;
            }
            // Weiter entfernte Spieler hören das Ereignis in Richtung der Quelle am Rand des Hörradius.
            Vec3 center = Vec3.atCenterOf(pos);
            // Players beyond 32 blocks get the event at 32 blocks from themselves, toward the
            // source. At 100 blocks away it lands 32 blocks along that line.
            Vec3 ear = other.distanceToSqr(center) < Mth.square(eye) ? center
                    : other.position().add(center.subtract(other.position()).normalize().scale(eye));
            delivered++;
            other.connection.send(new ClientboundLevelEventPacket(eventType, BlockPos.containing(ear), data, true));
        }
    }

    public static String census() {
        return "deck isolation: delivered=" + delivered + " blocked=" + blocked;
    }

    /**
     * Sendet {@code packet} an Spieler in {@code level} innerhalb von {@code range} um die
     * Position, aber nur an die im selben Deck-Slot; {@code not} wird übergangen.
     */
    public static void broadcast(List<ServerPlayer> players, @Nullable Player not, double x, double y, double z,
                                 double range, ServerLevel level, Packet<?> packet) {
        int zone = Aboard.zoneOf(x, z);
        for (ServerPlayer target : players) {
            // Players who are skipped here, or in another level, are counted in neither total.
            if (target == not || target.level() != level) continue;
            double dx = x - target.getX();
            double dy = y - target.getY();
            double dz = z - target.getZ();
            // The range is exclusive: a player at exactly range is skipped and not counted.
            if (dx * dx + dy * dy + dz * dz >= range * range) continue;
            if (zone >= 0 && Aboard.zoneOf(target.getX(), target.getZ()) == zone) {
                delivered++;
                target.connection.send(packet);
            } else {
                blocked++;
            }
        }
    }
}
