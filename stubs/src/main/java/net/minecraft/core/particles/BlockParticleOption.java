// Stand-in for Minecraft's net.minecraft.core.particles.BlockParticleOption: a particle that shows a block state.
package net.minecraft.core.particles;

import com.mojang.serialization.MapCodec;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.level.block.state.BlockState;

public class BlockParticleOption implements ParticleOptions {
    private final ParticleType<BlockParticleOption> type;
    private final BlockState state;

    public BlockParticleOption(ParticleType<BlockParticleOption> type, BlockState state) {
        this.type = type;
        this.state = state;
    }

    public static MapCodec<BlockParticleOption> codec(ParticleType<BlockParticleOption> type) {
        return BlockState.CODEC.fieldOf("block_state").xmap(state -> new BlockParticleOption(type, state), BlockParticleOption::getState);
    }

    /**
     * Writes the block state through its full codec, where the game's stream codec writes the
     * state's numeric id.
     */
    public static StreamCodec<RegistryFriendlyByteBuf, BlockParticleOption> streamCodec(ParticleType<BlockParticleOption> type) {
        return ByteBufCodecs.fromCodecWithRegistries(BlockState.CODEC).map(state -> new BlockParticleOption(type, state),
                BlockParticleOption::getState);
    }

    @Override
    public ParticleType<BlockParticleOption> getType() {
        return type;
    }

    public BlockState getState() {
        return state;
    }
}
