// Stand-in for Jade's snownee.jade.api.BlockAccessor: a looked-at block with its state, block entity and position.
package snownee.jade.api;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

import org.jspecify.annotations.Nullable;

public class BlockAccessor extends Accessor<BlockHitResult> {
    private final BlockState blockState;
    private final @Nullable BlockEntity blockEntity;
    private final BlockPos position;

    public BlockAccessor(Level level, Player player, CompoundTag serverData, @Nullable BlockHitResult hit, boolean serverConnected,
            boolean showDetails, BlockState blockState, @Nullable BlockEntity blockEntity, BlockPos position) {
        super(level, player, serverData, hit, serverConnected, showDetails);
        this.blockState = blockState;
        this.blockEntity = blockEntity;
        this.position = position;
    }

    public BlockState getBlockState() {
        return blockState;
    }

    public @Nullable BlockEntity getBlockEntity() {
        return blockEntity;
    }

    public BlockPos getPosition() {
        return position;
    }

    public static final class Builder {
        private @Nullable Level level;
        private @Nullable Player player;
        private @Nullable CompoundTag serverData;
        private @Nullable BlockHitResult hit;
        private boolean serverConnected;
        private boolean showDetails;
        private @Nullable BlockState blockState;
        private @Nullable BlockEntity blockEntity;
        private @Nullable BlockPos position;

        public Builder from(BlockAccessor accessor) {
            level = accessor.getLevel();
            player = accessor.getPlayer();
            serverData = accessor.getServerData();
            hit = accessor.getHitResult();
            serverConnected = accessor.isServerConnected();
            showDetails = accessor.showDetails();
            blockState = accessor.getBlockState();
            blockEntity = accessor.getBlockEntity();
            position = accessor.getPosition();
            return this;
        }

        public Builder level(Level level) {
            this.level = level;
            return this;
        }

        public Builder player(Player player) {
            this.player = player;
            return this;
        }

        public Builder serverData(CompoundTag serverData) {
            this.serverData = serverData;
            return this;
        }

        public Builder blockState(BlockState blockState) {
            this.blockState = blockState;
            return this;
        }

        public Builder blockEntity(@Nullable BlockEntity blockEntity) {
            this.blockEntity = blockEntity;
            return this;
        }

        public Builder position(BlockPos position) {
            this.position = position;
            return this;
        }

        /**
         * This builder has no setters for the hit, serverConnected or showDetails, so unless from
         * was called they build as null, false and false; Jade's builder can set each of them.
         */
        public BlockAccessor build() {
            return new BlockAccessor(level, player, serverData, hit, serverConnected, showDetails, blockState, blockEntity, position);
        }
    }
}
