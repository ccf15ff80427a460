/*
 * Pumps out a pumpable block near the device while powered. Each work tick it keeps or finds a
 * source among the 26 positions of the 3x3 column from two layers below up to its own layer. It
 * then adds progress while the single output slot can hold the rule's product. At TIME progress
 * the source is replaced by the rule's remainder block, a sound plays, the product is added to the
 * output, and source is cleared so the next tick searches again. Progress falls by 2 on each idle
 * tick and is saved, while source stays in memory only and is found again after loading.
 */
package me.welbevik.unbound.machine.device;

import me.welbevik.unbound.machine.DeviceBlockEntity;
import me.welbevik.unbound.machine.DevicePanels;
import me.welbevik.unbound.machine.energy.EnergyNode;
import me.welbevik.unbound.menu.Panel;
import me.welbevik.unbound.registry.ModSounds;
import me.welbevik.unbound.registry.ModUses;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

// Pumps a pumpable block next to or below it into items, leaving the
// rule's remainder block in its place.
public class MeltPumpBlockEntity extends DeviceBlockEntity {

    /**
     * The only slot, which takes output only.
     */
    private static final int OUTPUT = 0;
    // progress needed per pump, and base draw per working tick
    private static final int TIME = 400, DRAW = 24;

    public static final int VALUE_SOURCE = 7;

    private float progress; private BlockPos source;

    public MeltPumpBlockEntity(BlockPos pos, BlockState state) {
        super(pos, state, 1);
    }

    @Override
    public EnergyNode.Role role() { return EnergyNode.Role.SINK; }

    @Override
    protected int baseCapacity() { return 6000; }

    @Override
    protected int baseRate() { return 48; }

    @Override
    protected boolean work(ServerLevel level) {
        // look for a new source when the remembered one is gone or no longer pumpable
        if (source == null || rule(level.getBlockState(source)) == null) {
            source = find(level);
            if (source == null) return idle();
        }
        // Never null here: either the remembered source passed the rule check above, or find()
        // returned a position whose rule was present.
        ModUses.Pump rule = rule(level.getBlockState(source));

        ItemStack made = new ItemStack(ModUses.item(rule.output()), rule.count());
        ItemStack held = items.get(OUTPUT);
        // Waits while the output holds a different item or would overflow, e.g. 63 held plus a
        // count of 2 in a 64-stack.
        if (!held.isEmpty() && (!ItemStack.isSameItemSameComponents(held, made)
                || held.getCount() + made.getCount() > held.getMaxStackSize())) return idle();

        // Draw is 24 × mark power × appetite, at least 1. If spend refuses it, the method returns
        // false without idle(), so progress is kept.
        if (!spend(Math.max(1, Math.round(DRAW * mark.power() * appetite())))) return false;
        progress += speed();
        if (progress >= TIME) {
            progress = 0;
            // UPDATE_ALL notifies neighbours and clients of the remainder block.
            level.setBlock(source, ModUses.block(rule.left()).defaultBlockState(), Block.UPDATE_ALL);
            level.playSound(null, worldPosition, ModSounds.of("act.pump.melt"),
                    SoundSource.BLOCKS, 0.6F, 0.8F);
            if (held.isEmpty()) items.set(OUTPUT, made);
            else held.grow(made.getCount());
            // Cleared so the next tick searches afresh, since this position now holds the
            // remainder.
            source = null;
        }
        setChanged();
        return true;
    }

    // the nearest pumpable block in the 3x3 area from two layers below up to
    // our own layer
    private BlockPos find(ServerLevel level) {
        BlockPos best = null; double bestDist = Double.MAX_VALUE;
        for (int dy = -2; dy <= 0; dy++)
            for (int dx = -1; dx <= 1; dx++)
                for (int dz = -1; dz <= 1; dz++) {
                    // Skips the pump's own position.
                    if (dx == 0 && dy == 0 && dz == 0) continue;
                    BlockPos p = worldPosition.offset(dx, dy, dz);
                    if (rule(level.getBlockState(p)) == null) continue;
                    double d = p.distSqr(worldPosition);
                    // Strict < keeps the first of equal distances. At distance 1 the block
                    // straight below comes first, because the loop visits dy = -1 before dy = 0.
                    if (d < bestDist) {
                        bestDist = d;
                        best = p;
                    }
                }
        return best;
    }

    // flowing fluid is never pumped, only sources and other pumpable blocks
    private static ModUses.Pump rule(BlockState state) {
        // Flowing fluid returns null. Fluid sources and blocks with no fluid go to the pumpable
        // table.
        if (!state.getFluidState().isEmpty() && !state.getFluidState().isSource()) return null;
        return ModUses.pumpable(state.getBlock());
    }

    private boolean idle() {
        // Cools 2 per idle tick, so a full 400 takes 200 idle ticks to reach 0.
        if (progress > 0) { progress = Math.max(0, progress - 2); setChanged(); }
        return false;
    }

    @Override
    public boolean canPlaceItem(int slot, ItemStack stack) {
        // Every insertion check is refused, whatever the slot or stack.
        return false; // output only
    }

    @Override
    public Panel panel() {
        return DevicePanels.of(kind);
    }

    @Override
    public int value(int index) {
        // Index 5 is progress, 6 is TIME, and 7 (VALUE_SOURCE) is 1 while a source is known.
        return switch (index - 5) {
            case 0 -> Mth.floor(progress);
            case 1 -> TIME;
            case 2 -> source == null ? 0 : 1;
            default -> super.value(index);
        };
    }

    /**
     * No input slots, because the product comes from the world.
     */
    @Override protected int[] inputs() { return new int[0]; }
    @Override protected int[] outputs() { return new int[] { OUTPUT }; }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        output.putFloat("progress", progress);
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        progress = input.getFloatOr("progress", 0F);
    }
}
