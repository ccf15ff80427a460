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
 * The tablet a Ringwright's niche holds, the progress key that unseals it, and the players it has
 * already handed the tablet to.
 */
public class NicheBlockEntity extends BlockEntity {
    /** Tablet id; empty or unknown means the niche is empty. */
    private String tablet = "";
    /** Script progress the taker needs; empty means none. */
    private String key = "";
    private final Set<UUID> given = new HashSet<>();

    public NicheBlockEntity(BlockPos pos, BlockState state) {
        super(ModScript.NICHE_ENTITY.get(), pos, state);
    }

    public String tablet() {
        return tablet;
    }

    public String key() {
        return key;
    }

    public boolean gave(UUID player) {
        return given.contains(player);
    }

    public void give(UUID player) {
        if (given.add(player)) setChanged();
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        output.putString("tablet", tablet);
        output.putString("key", key);
        output.store("given", UUIDUtil.CODEC.listOf(), List.copyOf(given));
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        tablet = input.getStringOr("tablet", "");
        key = input.getStringOr("key", "");
        given.clear();
        input.read("given", UUIDUtil.CODEC.listOf()).ifPresent(given::addAll);
    }
}
