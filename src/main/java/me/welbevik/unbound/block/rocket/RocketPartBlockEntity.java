package me.welbevik.unbound.block.rocket;

import me.welbevik.unbound.registry.ModBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.jspecify.annotations.Nullable;

/// One block of an assembled rocket: it points at the rocket's control block and keeps the
/// block that stood there, which it turns back into when the rocket comes apart.
public class RocketPartBlockEntity extends BlockEntity {

    private @Nullable BlockPos core;
    /// Air until attached, so a stray part restores to nothing and drops nothing.
    private BlockState original = Blocks.AIR.defaultBlockState();

    public RocketPartBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.ROCKET_PART.get(), pos, state);
    }

    public void attach(BlockPos core, BlockState original) {
        this.core = core;
        this.original = original;
        setChanged();
    }

    public @Nullable BlockPos core() {
        return core;
    }

    public BlockState original() {
        return original;
    }

    /// Breaking one part takes the whole rocket apart, leaving this part's own spot alone.
    @Override
    public void preRemoveSideEffects(BlockPos pos, BlockState state) {
        if (level != null && core != null
                && level.getBlockState(core).getBlock() instanceof RocketBlock rocket) {
            rocket.disassemble(level, core, pos);
        }
    }

    @Override
    protected void saveAdditional(ValueOutput out) {
        super.saveAdditional(out);
        out.storeNullable("core", BlockPos.CODEC, core);
        out.store("original", BlockState.CODEC, original);
    }

    @Override
    protected void loadAdditional(ValueInput in) {
        super.loadAdditional(in);
        core = in.read("core", BlockPos.CODEC).orElse(null);
        original = in.read("original", BlockState.CODEC).orElse(Blocks.AIR.defaultBlockState());
    }
}
