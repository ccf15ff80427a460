package me.welbevik.unbound.block.script;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import me.welbevik.unbound.registry.ModScript;

import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/**
 * A script cache's phrase, its loot table, and the players it has already given to. Each reader
 * of the phrase gets one share.
 */
public class ScriptCacheBlockEntity extends BlockEntity {
    /** The phrase that must be read before the cache opens. */
    private String phrase = "";
    /** Loot table id; empty gives nothing but still counts the share as given. */
    private String lootTable = "";
    private final Set<UUID> given = new HashSet<>();

    public ScriptCacheBlockEntity(BlockPos pos, BlockState state) {
        super(ModScript.CACHE_ENTITY.get(), pos, state);
    }

    public String phrase() {
        return phrase;
    }

    public String lootTable() {
        return lootTable;
    }

    public boolean gave(UUID player) {
        return given.contains(player);
    }

    public void give(UUID player) {
        // Marked changed so the taker is saved with the chunk.
        if (given.add(player)) setChanged();
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        output.putString("phrase", phrase);
        output.putString("loot", lootTable);
        output.store("given", UUIDUtil.CODEC.listOf(), List.copyOf(given));
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        phrase = input.getStringOr("phrase", "");
        lootTable = input.getStringOr("loot", "");
        // Cleared first so a reload replaces the takers instead of merging with stale ones.
        given.clear();
        input.read("given", UUIDUtil.CODEC.listOf()).ifPresent(given::addAll);
    }
}
