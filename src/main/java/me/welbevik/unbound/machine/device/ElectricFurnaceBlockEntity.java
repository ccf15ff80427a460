/*
 * Smelts one input item at a time during the device's work tick. It looks up a smelting recipe for
 * the input slot, checks that the result fits the output slot, pays an energy draw, then adds
 * progress until the recipe's cooking time is reached. Progress is a float kept across ticks and
 * saved. The total is taken from the recipe again on each working tick and is not saved. When the
 * input, a recipe or output room is missing, idle() lowers progress instead of clearing it, and
 * value() shows progress and total to the panel at indices 5 and 6.
 */
package me.welbevik.unbound.machine.device;

import me.welbevik.unbound.machine.DeviceBlockEntity;
import me.welbevik.unbound.machine.DevicePanels;
import me.welbevik.unbound.machine.energy.EnergyNode;
import me.welbevik.unbound.menu.Panel;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.SingleRecipeInput;
import net.minecraft.world.item.crafting.SmeltingRecipe;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

// Smelts recipes on power alone, no fuel. The recipe's cooking time is the
// progress a smelt needs; speed upgrades add more progress per tick.
public class ElectricFurnaceBlockEntity extends DeviceBlockEntity {

    /**
     * Slot indices into the two-slot inventory passed to the super constructor.
     */
    private static final int INPUT = 0, OUTPUT = 1;

    // progress per working tick, before speed upgrades
    private static final float HASTE = 2.0F;
    // base draw per working tick, scaled by the mark's power and the appetite
    private static final int DRAW = 20;

    /**
     * One cached check is reused on every tick, so the recipe manager can test the last matching
     * recipe first.
     */
    private final RecipeManager.CachedCheck<SingleRecipeInput, SmeltingRecipe> recipes =
            RecipeManager.createCheck(RecipeType.SMELTING);

    /**
     * total only changes on a working tick, so the panel keeps the last recipe's time (0 before
     * the first smelt).
     */
    private float progress; private int total;

    public ElectricFurnaceBlockEntity(BlockPos pos, BlockState state) {
        super(pos, state, 2);
    }

    @Override
    public EnergyNode.Role role() { return EnergyNode.Role.SINK; }

    @Override
    protected int baseCapacity() { return 4000; }

    @Override
    protected int baseRate() { return 40; }

    @Override
    protected boolean work(ServerLevel level) {
        ItemStack in = items.get(INPUT);
        if (in.isEmpty()) return idle();

        SingleRecipeInput input = new SingleRecipeInput(in);
        SmeltingRecipe recipe = recipes.getRecipeFor(input, level).map(RecipeHolder::value).orElse(null);
        // An input that no smelting recipe accepts counts as idle, so partial progress cools
        // instead of being kept.
        if (recipe == null) return idle();

        ItemStack out = recipe.assemble(input);
        ItemStack had = items.get(OUTPUT);
        // && binds tighter than ||: an empty slot always fits; otherwise the items must match and
        // the counts must stay within the stack size, e.g. 63 + 1 fits a 64-stack but 64 + 1 does
        // not. An empty assembled result never fits.
        boolean fits = !out.isEmpty() && (had.isEmpty()
                || ItemStack.isSameItemSameComponents(had, out)
                && had.getCount() + out.getCount() <= had.getMaxStackSize());
        if (!fits) return idle();

        float step = HASTE * speed();
        // Kept at least 1 so the panel never shows a zero total. With a cooking time of 200 and
        // speed 1, each tick adds 2, so a smelt takes 100 working ticks.
        total = Math.max(1, recipe.cookingTime());

        // Draw is 20 × mark power × appetite, rounded and at least 1, e.g. power 1.5 gives 30. If
        // spend refuses it, the method returns false without calling idle(), so progress stays
        // where it is.
        if (!spend(Math.max(1, Math.round(DRAW * mark.power() * appetite())))) return false;
        progress += step;
        if (progress >= total) {
            // Overshoot is dropped: progress goes to 0, not to progress minus total.
            progress = 0;
            in.shrink(1);
            // The assembled stack is copied into an empty slot; otherwise only its count is added
            // to the held stack.
            if (had.isEmpty()) items.set(OUTPUT, out.copy());
            else had.grow(out.getCount());
        }
        setChanged();
        return true;
    }

    // power went away (or the work did) — smelting cools rather than resets
    private boolean idle() {
        // Each idle tick removes HASTE (2), so 150 progress cools to 0 in 75 idle ticks.
        // setChanged runs only when something was actually lowered.
        if (progress > 0) { progress = Math.max(0, progress - HASTE); setChanged(); }
        return false;
    }

    @Override
    public Panel panel() {
        return DevicePanels.of(kind);
    }

    @Override
    public int value(int index) {
        // Shifting by 5 makes index 5 the progress and 6 the total; every other index goes to the
        // base class.
        return switch (index - 5) {
            case 0 -> Mth.floor(progress);
            case 1 -> total;
            default -> super.value(index);
        };
    }

    @Override protected int[] inputs() { return new int[] { INPUT }; }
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
