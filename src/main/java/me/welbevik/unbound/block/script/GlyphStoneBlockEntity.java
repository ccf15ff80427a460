package me.welbevik.unbound.block.script;

import me.welbevik.unbound.registry.ModScript;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/**
 * What a glyph stone belongs to: the phrase its row spells, the seal group a reading opens, and
 * its slot in the row. Set by the structure that places the stone.
 */
public class GlyphStoneBlockEntity extends BlockEntity {
    /** Empty until a structure fills it; an unknown phrase shows no inscription. */
    private String phrase = "";
    /** Empty for a stone that opens no seals. */
    private String group = "";
    /** Order in which the row lights, lowest first. */
    private int slot;

    public GlyphStoneBlockEntity(BlockPos pos, BlockState state) {
        super(ModScript.GLYPH_ENTITY.get(), pos, state);
    }

    public String phrase() {
        return phrase;
    }

    public String group() {
        return group;
    }

    public int slot() {
        return slot;
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        output.putString("phrase", phrase);
        output.putString("group", group);
        output.putInt("slot", slot);
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        phrase = input.getStringOr("phrase", "");
        group = input.getStringOr("group", "");
        slot = input.getIntOr("slot", 0);
    }
}
