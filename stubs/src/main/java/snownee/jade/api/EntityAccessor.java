// Stand-in for Jade's snownee.jade.api.EntityAccessor: a looked-at entity.
package snownee.jade.api;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;

import org.jspecify.annotations.Nullable;

public class EntityAccessor extends Accessor<EntityHitResult> {
    private final Entity entity;

    public EntityAccessor(Level level, Player player, CompoundTag serverData, @Nullable EntityHitResult hit, boolean serverConnected,
            boolean showDetails, Entity entity) {
        super(level, player, serverData, hit, serverConnected, showDetails);
        this.entity = entity;
    }

    public Entity getEntity() {
        return entity;
    }

    public static final class Builder {
        private @Nullable Level level;
        private @Nullable Player player;
        private @Nullable CompoundTag serverData;
        private @Nullable EntityHitResult hit;
        private boolean serverConnected;
        private boolean showDetails;
        private @Nullable Entity entity;

        public Builder level(@Nullable Level level) {
            this.level = level;
            return this;
        }

        public Builder player(@Nullable Player player) {
            this.player = player;
            return this;
        }

        public Builder hit(EntityHitResult hit) {
            this.hit = hit;
            return this;
        }

        public Builder serverConnected(boolean serverConnected) {
            this.serverConnected = serverConnected;
            return this;
        }

        public Builder showDetails(boolean showDetails) {
            this.showDetails = showDetails;
            return this;
        }

        public Builder entity(Entity entity) {
            this.entity = entity;
            return this;
        }

        /**
         * Nothing in this builder sets serverData, so build always passes null for it, while
         * Jade's own builder has a serverData setter.
         */
        public EntityAccessor build() {
            return new EntityAccessor(level, player, serverData, hit, serverConnected, showDetails, entity);
        }
    }
}
