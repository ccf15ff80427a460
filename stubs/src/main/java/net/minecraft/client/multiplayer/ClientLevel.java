// Stand-in for Minecraft's net.minecraft.client.multiplayer.ClientLevel: the level as the client holds it, with the entities it was sent.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public class ClientLevel extends Level {
    public ClientLevel(ResourceKey<Level> dimension) {
        super(dimension, true);
    }

    /** Adds an entity the server sent. */
    public void addEntity(Entity entity) {
        addFreshEntity(entity);
    }

    /** Shows the cracks of a block being broken; the stand-in draws nothing. */
    public void destroyBlockProgress(int breakerId, BlockPos pos, int progress) {
    }

    public Iterable<Entity> entitiesForRendering() {
        return getAllEntities();
    }

    @Override
    public List<AbstractClientPlayer> players() {
        List<AbstractClientPlayer> players = new ArrayList<>();
        for (Entity entity : getAllEntities()) {
            if (entity instanceof AbstractClientPlayer player) players.add(player);
        }
        return players;
    }
}
