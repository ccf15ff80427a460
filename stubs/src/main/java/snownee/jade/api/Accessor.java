// Stand-in for Jade's snownee.jade.api.Accessor: what the player looks at, with the level, player and the server's data about it.
package snownee.jade.api;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;

import org.jspecify.annotations.Nullable;

public abstract class Accessor<T extends HitResult> {
    private final Level level;
    private final Player player;
    private final CompoundTag serverData;
    private final @Nullable T hit;
    private final boolean serverConnected;
    private final boolean showDetails;

    protected Accessor(Level level, Player player, CompoundTag serverData, @Nullable T hit, boolean serverConnected, boolean showDetails) {
        this.level = level;
        this.player = player;
        this.serverData = serverData;
        this.hit = hit;
        this.serverConnected = serverConnected;
        this.showDetails = showDetails;
    }

    public Level getLevel() {
        return level;
    }

    public Player getPlayer() {
        return player;
    }

    public CompoundTag getServerData() {
        return serverData;
    }

    public @Nullable T getHitResult() {
        return hit;
    }

    public boolean isServerConnected() {
        return serverConnected;
    }

    public boolean showDetails() {
        return showDetails;
    }
}
