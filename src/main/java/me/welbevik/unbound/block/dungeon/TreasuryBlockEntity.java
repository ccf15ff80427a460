/*
 * Stores a treasury's loot table id and the UUIDs of players who have taken a share, and persists
 * both with the block entity. TreasuryBlock.open reads loot, checks taken and calls take.
 */
package me.welbevik.unbound.block.dungeon;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import me.welbevik.unbound.registry.ModBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/**
 * The treasury's loot table id and the players who already took their share.
 *
 * <p>Per-player rather than one-shot: every player gets one share. Saved with the block entity.
 */
public class TreasuryBlockEntity extends BlockEntity {
    /**
     * Read by TreasuryBlock as a loot table id; within this class it is assigned only from saved
     * data, and an empty value makes open do nothing.
     */
    private String loot = "";
    private final Set<UUID> taken = new HashSet<>();

    public TreasuryBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.TREASURY.get(), pos, state);
    }

    public String loot() {
        return this.loot;
    }

    public boolean taken(UUID player) {
        return this.taken.contains(player);
    }

    /**
     * setChanged marks the entity dirty so the new UUID gets saved.
     */
    void take(UUID player) {
        this.taken.add(player);
        setChanged();
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        output.putString("loot", this.loot);
        // The set is written as a list of UUIDs in no fixed order.
        output.store("taken", UUIDUtil.CODEC.listOf(), List.copyOf(this.taken));
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        this.loot = input.getStringOr("loot", "");
        // Clearing first makes a load replace the set rather than merge into it; if no list is
        // saved, the set stays empty.
        this.taken.clear();
        input.read("taken", UUIDUtil.CODEC.listOf()).ifPresent(this.taken::addAll);
    }
}
