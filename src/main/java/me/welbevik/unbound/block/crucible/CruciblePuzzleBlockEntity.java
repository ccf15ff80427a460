package me.welbevik.unbound.block.crucible;

import me.welbevik.unbound.registry.ModCrucible;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/**
 * Shared state of the forge hall's puzzle blocks: the group it belongs to, its beat
 * tempo, and whether it is solved.
 */
public class CruciblePuzzleBlockEntity extends BlockEntity {

    private String group = "";
    /**
     * The default of 22 is also used when loading finds no tempo.
     */
    private int tempo = 22;
    private boolean solved;

    /* Timing state used by the puzzle rules. Only tunedUntil is saved. */
    long tunedUntil = Long.MIN_VALUE;
    /**
     * -1 here, like MIN_VALUE for tunedUntil, means not set yet.
     */
    long start = -1;
    int hits;
    long struck = -1;

    public CruciblePuzzleBlockEntity(BlockPos pos, BlockState state) {
        super(ModCrucible.PUZZLE_ENTITY.get(), pos, state);
    }

    /** The group this block belongs to. */
    public String group() {
        return group;
    }

    /** Ticks between beats, at least 10. */
    public int tempo() {
        // The stored value may be lower and is saved as is. Reading clamps it, e.g. 5 reads back
        // as 10.
        return Math.max(10, tempo);
    }

    public boolean solved() {
        return solved;
    }

    void solve() {
        solved = true;
        // Marks the entity for saving only. No block update is sent to clients here.
        setChanged();
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        output.putString("group", group);
        output.putInt("tempo", tempo);
        output.putBoolean("solved", solved);
        output.putLong("tuned", tunedUntil);
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        // An empty group makes CruciblePuzzles.hint return null.
        group = input.getStringOr("group", "");
        tempo = input.getIntOr("tempo", 22);
        solved = input.getBooleanOr("solved", false);
        // `start`, `hits` and `struck` are not saved and keep their defaults.
        tunedUntil = input.getLongOr("tuned", Long.MIN_VALUE);
    }
}
