/*
 * Charges batteries in four one-item slots while the block sits in daylight under open sky. The
 * server tick rechecks sunlight once every 20 game ticks. It then advances one shared progress
 * counter for the lowest-indexed slot that holds an uncharged battery, and after TIME ticks it
 * swaps that battery for a charged one. value feeds the panel its progress, time and state
 * numbers, and signal turns the charged count into a redstone level. The face methods let
 * automation insert uncharged batteries into empty slots and extract only charged ones, while the
 * animation controllers read sunlit and each slot's contents.
 */
package me.welbevik.unbound.block.machine;

import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;

import java.util.stream.IntStream;

import me.welbevik.unbound.menu.Panel;
import me.welbevik.unbound.menu.PanelMenu;
import me.welbevik.unbound.model.Motion;
import me.welbevik.unbound.registry.ModBlockEntities;
import me.welbevik.unbound.registry.ModItems;
import me.welbevik.unbound.registry.ModMenus;
import me.welbevik.unbound.registry.ModSounds;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.jspecify.annotations.Nullable;

public class ChargingStationBlockEntity extends MachineBlockEntity {

    public static final int SLOTS = 4;
    /**
     * Ticks of sunlit charging per battery, which is 30 seconds at the usual 20 ticks per second.
     */
    public static final int TIME = 600;

    /**
     * Every slot index from 0 to 3, returned for every face so automation can reach each slot.
     */
    private static final int[] ALL = IntStream.range(0, SLOTS).toArray();

    private static final RawAnimation PANEL_OPEN = RawAnimation.begin().thenLoop("panel_open");
    private static final RawAnimation PANEL_CLOSED = RawAnimation.begin().thenLoop("panel_closed");
    /**
     * Indexed by slot, then by look: 0 for empty, 1 for anything not yet charged, 2 for a charged
     * battery.
     */
    private static final RawAnimation[][] LOOKS = new RawAnimation[SLOTS][3];

    public ChargingStationBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.CHARGING_STATION.get(), pos, state, SLOTS);
    }

    static {
        for (int i = 0; i < SLOTS; i++) {
            LOOKS[i][0] = RawAnimation.begin().thenLoop("slot" + i + "_empty");
            LOOKS[i][1] = RawAnimation.begin().thenLoop("slot" + i + "_wait");
            LOOKS[i][2] = RawAnimation.begin().thenLoop("slot" + i + "_full");
        }
    }

    /**
     * One counter shared by all slots, so it belongs to whichever slot waiting() currently
     * returns.
     */
    private int progress;
    /**
     * Cached result of the sky check, so it can lag real daylight by up to 19 ticks; it is saved
     * so the panel look survives a reload.
     */
    private boolean sunlit;

    public boolean sunlit() {
        return sunlit;
    }

    @Override
    public int getMaxStackSize() {
        // One item per slot, so each slot holds at most a single battery.
        return 1;
    }

    @Override
    public void serverTick() {
        if (level == null) {
            return;
        }

        // The sky check runs once every 20 game ticks.
        if (level.getGameTime() % 20L == 0L) {
            boolean nowSunlit = level.isBrightOutside() && level.canSeeSky(worldPosition.above());
            // The sound and changed() happen only when sunlight flips, not on every check.
            if (nowSunlit != sunlit) {
                sunlit = nowSunlit;
                level.playSound(null, worldPosition,
                        nowSunlit ? ModSounds.of("act.charger.open") : ModSounds.of("act.charger.close"),
                        SoundSource.BLOCKS, 0.6F, 1.2F);
                changed();
            }
        }

        int waiting = waiting();
        // Without sun the counter holds its value rather than resetting.
        if (sunlit && waiting >= 0) {
            progress++;
            if (progress >= TIME) {
                progress = 0;
                // The uncharged battery is replaced by a fresh charged stack, and the counter
                // restarts at 0 for the next waiting slot.
                items.set(waiting, new ItemStack(ModItems.CHARGED_BATTERY.get()));
                level.playSound(null, worldPosition, ModSounds.of("act.charger.done"), SoundSource.BLOCKS, 1.0F, 1.2F);
                changed();
            }
        }
    }

    /**
     * Returns the lowest slot holding an uncharged battery, or -1; for example, slots [charged,
     * empty, battery, battery] give 2.
     */
    private int waiting() {
        for (int i = 0; i < SLOTS; i++) {
            if (items.get(i).is(ModItems.BATTERY.get())) {
                return i;
            }
        }
        return -1;
    }

    private int count(Item item) {
        return (int) items.stream().filter(stack -> stack.is(item)).count();
    }

    @Override
    public Panel panel() {
        return MachinePanels.CHARGING_STATION;
    }

    @Override
    public MenuType<PanelMenu> menu() {
        return ModMenus.CHARGING_STATION.get();
    }

    @Override
    public int value(int index) {
        return switch (index) {
            // Reports 0 when nothing waits, hiding any leftover count.
            case MachinePanels.PROGRESS -> waiting() < 0 ? 0 : progress;
            case MachinePanels.TIME -> TIME;
            // Checks run in order: an empty inventory needs a battery, no uncharged battery means
            // done, and otherwise sunlight decides between working and no sun.
            case MachinePanels.STATE -> {
                if (isEmpty()) {
                    yield MachinePanels.NEED_BATTERY;
                }
                if (waiting() < 0) {
                    yield MachinePanels.DONE;
                }
                yield sunlit ? MachinePanels.WORKING : MachinePanels.NO_SUN;
            }
            default -> 0;
        };
    }

    @Override
    public ItemStack removeItem(int slot, int amount) {
        ItemStack stack = super.removeItem(slot, amount);
        // Progress resets only once the last uncharged battery is gone; if others still wait, the
        // count carries on to the next one.
        if (waiting() < 0) {
            progress = 0;
        }
        return stack;
    }

    @Override
    public int signal() {
        // Integer division maps charged counts 1, 2, 3, 4 to 3, 7, 11, 15.
        return count(ModItems.CHARGED_BATTERY.get()) * 15 / SLOTS;
    }

    @Override
    public int[] getSlotsForFace(Direction direction) {
        return ALL;
    }

    @Override
    public boolean canPlaceItem(int slot, ItemStack stack) {
        // Only an uncharged battery, and only into an empty slot.
        return stack.is(ModItems.BATTERY.get()) && items.get(slot).isEmpty();
    }

    @Override
    public boolean canPlaceItemThroughFace(int slot, ItemStack stack, @Nullable Direction direction) {
        return canPlaceItem(slot, stack);
    }

    @Override
    public boolean canTakeItemThroughFace(int slot, ItemStack stack, Direction direction) {
        // Only charged batteries can leave through a face, whatever the slot or side.
        return stack.is(ModItems.CHARGED_BATTERY.get());
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        output.putInt("progress", progress);
        output.putBoolean("sunlit", sunlit);
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        // Missing keys fall back to 0 and false.
        progress = input.getIntOr("progress", 0);
        sunlit = input.getBooleanOr("sunlit", false);
    }

    private RawAnimation look(int i) {
        ItemStack stack = items.get(i);
        // Picks the column of LOOKS for this slot from its contents.
        int state = stack.isEmpty() ? 0 : stack.is(ModItems.CHARGED_BATTERY.get()) ? 2 : 1;
        return LOOKS[i][state];
    }

    public void registerControllers(AnimatableManager.ControllerRegistrar registrar) {
        // The panel loop follows sunlit; the cast assumes the controller belongs to a charging
        // station.
        registrar.add(new AnimationController<>("panel", 40, test ->
                Motion.play(test, ((ChargingStationBlockEntity) test.animatable()).sunlit
                        ? PANEL_OPEN : PANEL_CLOSED, 40)));

        for (int i = 0; i < SLOTS; i++) {
            // The loop index is copied into a final local so each lambda captures its own slot.
            final int slot = i;
            registrar.add(new AnimationController<>("slot" + i, 0, test ->
                    Motion.start(test, ((ChargingStationBlockEntity) test.animatable()).look(slot))));
        }
    }
}
