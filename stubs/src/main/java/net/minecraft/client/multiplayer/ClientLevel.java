// Stand-in for Minecraft's net.minecraft.client.multiplayer.ClientLevel: the level as the client holds it, with the entities it was sent.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.dimension.DimensionType;

public class ClientLevel extends Level {
    public ClientLevel(ResourceKey<Level> dimension) {
        super(dimension, true);
    }

    /// The level the server's join or respawn packet names: its dimension with the type the server's registry gives it.
    public ClientLevel(ResourceKey<Level> dimension, DimensionType type) {
        this(dimension);
        this.dimensionType = type;
    }

    /** Adds an entity the server sent. */
    public void addEntity(Entity entity) {
        addFreshEntity(entity);
    }

    /// Blocks around the viewer show their particles and sounds; the stand-in has none to show.
    public void animateTick(int centerX, int centerY, int centerZ) {
    }

    /// A changed block is drawn anew; the stand-in draws nothing.
    @Override
    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
    }

    @Override
    public void addParticle(ParticleOptions particle, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed) {
        doAddParticle(particle, false, false, x, y, z, xSpeed, ySpeed, zSpeed);
    }

    /// The particle engine makes the particle; the stand-in shows none.
    private void doAddParticle(ParticleOptions particle, boolean force, boolean ignoreFrustum, double x, double y, double z,
                               double xSpeed, double ySpeed, double zSpeed) {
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
