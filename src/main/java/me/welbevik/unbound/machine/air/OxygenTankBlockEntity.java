package me.welbevik.unbound.machine.air;

import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;

import me.welbevik.unbound.life.Suit;
import me.welbevik.unbound.machine.DevicePanels;
import me.welbevik.unbound.machine.energy.EnergyNode;
import me.welbevik.unbound.menu.Panel;
import me.welbevik.unbound.menu.PanelHost;
import me.welbevik.unbound.model.Motion;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;

/**
 * A store of breathable air.
 *
 * <p>It fills the suit in its slot, or else the suits worn nearby, by up to {@link #FILL} times
 * the Mark per tick. No upgrades.
 */
public class OxygenTankBlockEntity extends AirDeviceBlockEntity implements SuitFitting.Filler {
    /**
     * These share indexes 7 and 8 with other values. They only mean this through the
     * three-argument value.
     */
    public static final int VALUE_WORN = 7;
    public static final int VALUE_WORN_SHARE = 8;

    /** What the tank gives one suit a tick, before the Mark. */
    private static final int FILL = 40;

    /** The fill bars the model shows. */
    public static final int BARS = 4;
    /**
     * There is one loop for each bar count from 0 to BARS.
     */
    private static final RawAnimation[] LEVELS = new RawAnimation[BARS + 1];

    static {
        for (int i = 0; i <= BARS; i++) LEVELS[i] = RawAnimation.begin().thenLoop("level_" + i);
    }

    /** The bars last sent to the model. */
    private int shown;

    public OxygenTankBlockEntity(BlockPos worldPosition, BlockState blockState) {
        super(worldPosition, blockState, 1);
    }

    @Override public EnergyNode.Role role() { return EnergyNode.Role.RELAY; }
    @Override protected EnergyNode.Role airRole() { return EnergyNode.Role.STORE; }

    /** A relay holds and draws no energy itself. */
    @Override protected int baseCapacity() { return 0; }
    @Override protected int baseRate() { return 0; }
    @Override protected int baseTank() { return 50000; }

    @Override
    protected boolean work(ServerLevel level) {
        // A suit in the slot is filled first; otherwise the suits worn nearby.
        ItemStack worn = items.get(0);
        // Worn suits are filled only when the slot holds no suit with a tank.
        if (Suit.hasTank(worn)) fill(worn);
        else for (ItemStack suit : SuitFitting.wornBy(level, this)) fill(suit);

        int bars = bars();
        if (bars != shown) {
            shown = bars;
            changed();
        }
        // The tank keeps working while it holds any air. A Creative store always reports full.
        return oxygen() > 0;
    }

    private void fill(ItemStack suit) {
        if (Suit.oxygen(suit) >= Suit.tank(suit)) return;
        // At power 2 this is up to 80, cut to the air held and the suit's room.
        int amount = Math.min(Math.min(FILL * mark.power(), oxygen()), Suit.tank(suit) - Suit.oxygen(suit));
        if (amount <= 0) return;

        Suit.setOxygen(suit, Suit.oxygen(suit) + amount);
        // Only what the suit took is debited; a Creative tank sources without spending.
        air().take(amount);
    }

    /** Opens the suit fitting for the player. */
    @Override
    public PanelHost host(ServerPlayer player) {
        return new SuitFitting(this, player);
    }

    /**
     * The -1 is returned as it stands; upgrades are not used here.
     */
    @Override public int modules() { return -1; }

    /** The panel values, with whether a suit is worn and how full it is. */
    @Override
    public int value(int index, ItemStack suit, boolean worn) {
        return switch (index) {
            case VALUE_WORN -> worn ? 1 : 0;
            // This is a percentage: 300 of 1200 gives 25. The max guards against a zero tank.
            case VALUE_WORN_SHARE -> worn ? Suit.oxygen(suit) * 100 / Math.max(1, Suit.tank(suit)) : 0;
            default -> value(index);
        };
    }

    /** Never zero while there is air. */
    private int bars() {
        int held = oxygen();
        // Of a 50000 tank, 1 unit shows 1 bar, 12500 shows 2, and a full tank's 5 is clamped to 4.
        // The long keeps held × BARS from overflowing.
        return held <= 0 ? 0 : Math.clamp((long) held * BARS / Math.max(1, tank()) + 1L, 1, BARS);
    }

    @Override public Panel panel() { return DevicePanels.of(kind); }

    @Override
    public int signal() {
        // This gives a redstone level from 0 to 15, for example 25000 of 50000 gives 7. The long
        // keeps 15 × oxygen from overflowing.
        return tank() <= 0 ? 0 : (int) (15L * oxygen() / tank());
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider levelRegistries) {
        CompoundTag tag = super.getUpdateTag(levelRegistries);
        // This sends the live bar count, not the cached shown.
        tag.putInt("shown", bars());
        return tag;
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        // This class never saves shown, so it comes from update tags. A missing value reads as 0
        // bars.
        shown = input.getIntOr("shown", 0);
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar registrar) {
        // The index is clamped so an out-of-range shown value cannot index past LEVELS.
        registrar.add(new AnimationController<>("level", 10, test ->
                Motion.play(test, LEVELS[Math.clamp(((OxygenTankBlockEntity) test.animatable()).shown, 0, BARS)], 10)));
    }
}
