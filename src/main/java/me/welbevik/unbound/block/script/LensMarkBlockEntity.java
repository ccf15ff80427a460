package me.welbevik.unbound.block.script;

import me.welbevik.unbound.registry.ModRingwrightKit;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/**
 * A mark only the Ringwright's Lens shows: a hidden sign carrying one glyph, or a stretch of
 * hidden path. The glyph is sent to clients, which draw it while the lens is raised.
 */
public class LensMarkBlockEntity extends BlockEntity {
    /** Glyph id; empty on a path or an uninscribed sign. */
    private String glyph = "";

    public LensMarkBlockEntity(BlockPos pos, BlockState state) {
        super(ModRingwrightKit.MARK_ENTITY.get(), pos, state);
    }

    public String glyph() {
        return glyph;
    }

    /** Writes the glyph and sends it to clients; writing the same glyph again sends nothing. */
    public void inscribe(String glyph) {
        if (this.glyph.equals(glyph)) return;
        this.glyph = glyph;
        setChanged();
        if (level != null && !level.isClientSide()) {
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
        }
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        output.putString("glyph", glyph);
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        glyph = input.getStringOr("glyph", "");
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        return saveCustomOnly(registries);
    }

    @Override
    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }
}
