/*
 * Turns items in the input slot into crushing results in the output slot, using the recipe that
 * Crushing.find matches. Each tick with a match and room for the result, it spends charge and adds
 * speed() to progress. Reaching the match's time consumes one input and adds the product. Without
 * a recipe or room, progress slowly falls back to zero.
 */
package me.welbevik.unbound.machine.device;

import me.welbevik.unbound.machine.DeviceBlockEntity;
import me.welbevik.unbound.machine.DevicePanels;
import me.welbevik.unbound.machine.crushing.Crushing;
import me.welbevik.unbound.machine.energy.EnergyNode;
import me.welbevik.unbound.menu.Panel;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/**
 * Grinds one thing at a time: an input slot and an output slot. The crush
 * draws charge every tick it makes progress, and progress decays while idle.
 */
public class CrusherBlockEntity extends DeviceBlockEntity {
    private static final int INPUT = 0;
    private static final int OUTPUT = 1;

    /** Charge drawn per working tick, before the mark's power and appetite. */
    private static final int DRAW = 16;

    private float progress;
    /**
     * Recipe time shown on the gauge; 160 until a match sets it.
     */
    private int total = 160;

    public CrusherBlockEntity(BlockPos pos, BlockState state) {
        super(pos, state, 2);
    }

    @Override public EnergyNode.Role role() { return EnergyNode.Role.SINK; }

    @Override protected int baseCapacity() { return 100 * 40; }
    @Override protected int baseRate() { return 32; }

    @Override
    protected boolean work(ServerLevel level) {
        ItemStack input = items.get(INPUT);
        Crushing.Match match = Crushing.find(input);
        if (match == null) return idle();
        ItemStack product = match.result();
        ItemStack held = items.get(OUTPUT);
        // Blocks when the output holds a different item or different components, or when adding
        // the product would exceed the stack size.
        if (!held.isEmpty() && (!ItemStack.isSameItemSameComponents(held, product)
                || held.getCount() + product.getCount() > held.getMaxStackSize())) return idle();
        // Draw is DRAW scaled by mark power and appetite, with a minimum of 1. If it cannot be
        // paid, the tick fails without decaying progress.
        if (!spend(Math.max(1, Math.round(DRAW * mark.power() * appetite())))) return false;
        total = match.time();
        progress += speed();
        if (progress >= total) {
            // Progress resets to 0, dropping any overshoot past total.
            progress = 0;
            input.shrink(1);
            if (held.isEmpty()) items.set(OUTPUT, product);
            else held.grow(product.getCount());
        }
        setChanged();
        return true;
    }

    private boolean idle() {
        if (progress > 0) {
            // Falls by 2 per idle tick, floored at 0: 5 becomes 3, then 1, then 0.
            progress = Math.max(0, progress - 2);
            setChanged();
        }
        return false;
    }

    @Override
    public boolean canPlaceItem(int slot, ItemStack stack) {
        // Only the input slot accepts items, and only those Crushing accepts.
        return slot == INPUT && Crushing.accepts(stack);
    }

    @Override public Panel panel() { return DevicePanels.of(kind); }

    @Override
    public int value(int id) {
        return switch (id - 5) {
            // Id 5 is floored progress and 6 is the recipe time; other ids go to the parent.
            case 0 -> Mth.floor(progress);
            case 1 -> total;
            default -> super.value(id);
        };
    }

    @Override protected int[] inputs() { return new int[]{INPUT}; }
    @Override protected int[] outputs() { return new int[]{OUTPUT}; }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        output.putFloat("progress", progress);
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        progress = input.getFloatOr("progress", 0f);
    }
}
