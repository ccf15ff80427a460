package me.welbevik.unbound.block.dungeon;

import me.welbevik.unbound.registry.ModBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

// carries the puzzle data of a placed puzzle block
public class PuzzleBlockEntity extends BlockEntity {

    // what this block belongs to
    private String group = "";
    // where it stands in that puzzle
    private int order;
    // required item id, if any
    private String key = "";
    // boss id, if any
    private String boss = "";
    // item to put on the altar
    private String offering = "";
    // how many of it
    private int offeringCount = 1;
    // time of the last failed attempt, not saved
    long lastFail = Long.MIN_VALUE;

    public PuzzleBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.PUZZLE.get(), pos, state);
    }

    public String group() {
        return group;
    }

    public int order() {
        return order;
    }

    public String key() {
        return key;
    }

    public String boss() {
        return boss;
    }

    public String offering() {
        return offering;
    }

    public int offeringCount() {
        return offeringCount;
    }

    // copy all puzzle data, the fail time included, when blocks are swapped
    void copyFrom(PuzzleBlockEntity other) {
        group = other.group;
        order = other.order;
        key = other.key;
        boss = other.boss;
        offering = other.offering;
        offeringCount = other.offeringCount;
        // lastFail is never saved, so this copy is the only way the fail time outlives a swap;
        // without it the new block would start back at Long.MIN_VALUE
        lastFail = other.lastFail;
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        output.putString("group", group);
        output.putInt("order", order);
        output.putString("key", key);
        output.putString("boss", boss);
        output.putString("offering", offering);
        // lastFail is not written, so after a reload it is Long.MIN_VALUE again
        output.putInt("offeringCount", offeringCount);
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        // the fallbacks match the field starting values, so a missing key loads like a fresh
        // block; offeringCount falls back to 1, not 0
        group = input.getStringOr("group", "");
        order = input.getIntOr("order", 0);
        key = input.getStringOr("key", "");
        boss = input.getStringOr("boss", "");
        offering = input.getStringOr("offering", "");
        offeringCount = input.getIntOr("offeringCount", 1);
    }
}
