package me.welbevik.unbound.machine.device;

import java.util.Optional;

import me.welbevik.unbound.machine.DeviceBlockEntity;
import me.welbevik.unbound.machine.DevicePanels;
import me.welbevik.unbound.machine.Kind;
import me.welbevik.unbound.machine.Mark;
import me.welbevik.unbound.machine.Upgrade;
import me.welbevik.unbound.machine.energy.EnergyNode;
import me.welbevik.unbound.menu.Panel;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemStackTemplate;
import net.minecraft.world.item.component.CookingFuel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.level.storage.loot.providers.number.ints.ResolvableInt;
import net.minecraft.world.phys.Vec3;

/**
 * Burns any item with a cooking fuel value into charge. A burned item is
 * paid for up front and then delivered a steady dose per tick.
 */
public class CoalGeneratorBlockEntity extends DeviceBlockEntity {
    private static final int FUEL = 0;
    /** Charge produced per tick at base speed, and per tick of burn time. */
    private static final int PER_TICK = 10;
    /** Where the stack mouth sits in the model, before turning with the block. */
    private static final Vec3 CHIMNEY = Kind.knob(-5, 20.5, 1);

    /**
     * This counts charge still owed by the current item, not ticks; fuelTotal keeps the full
     * amount for the gauge.
     */
    private int fuelLeft;
    private int fuelTotal;
    /** Delivered this tick, for the gauge. */
    private int output;

    public CoalGeneratorBlockEntity(BlockPos pos, BlockState state) {
        super(pos, state, 1);
    }

    @Override public EnergyNode.Role role() { return EnergyNode.Role.SOURCE; }

    @Override protected int baseCapacity() { return 4000; }
    @Override protected int baseRate() { return PER_TICK * 4; }

    /**
     * Rounded per-tick output, e.g. speed 1.5 gives 15.
     */
    private int power() { return Math.round(PER_TICK * speed()); }

    @Override
    protected boolean work(ServerLevel level) {
        // Reset every tick so the gauge reads 0 whenever nothing is delivered.
        output = 0;
        // The creative mark reports full power here without burning fuel or adding charge.
        if (mark == Mark.CREATIVE) {
            output = power();
            return true;
        }
        int room = capacity() - energy;
        // A full buffer keeps the fuel unburned.
        if (room <= 0) return false;
        // A new item is only lit once the previous one is fully paid out.
        if (fuelLeft <= 0 && !ignite(level)) return false;
        /* One tick is never pushed past the room left in the buffer. */
        output = Math.min(Math.min(power(), fuelLeft), room);
        fuelLeft -= output;
        charge(output);
        return true;
    }

    /** Where the smoke starts, turned with the block. */
    public Vec3 chimney() {
        return Vec3.atLowerCornerOf(worldPosition).add(turned(CHIMNEY));
    }

    /** Burn one item and pay for the whole of it. Yield upgrades
     *  stretch the burn without raising the rate. Whatever it leaves
     *  behind comes back out. */
    private boolean ignite(ServerLevel level) {
        ItemStack stack = items.get(FUEL);
        int burnTime = burnTime(level, stack);
        if (burnTime <= 0) return false;
        // Burn time 200 with two yield upgrades gives round(200*10*1.5) = 3000 charge.
        fuelTotal = Math.round(burnTime * PER_TICK * (1 + count(Upgrade.YIELD) * 0.25f));
        fuelLeft = fuelTotal;
        // Read before shrink, since an emptied stack no longer reports the burned item.
        ItemStackTemplate spent = stack.getItem().getCraftingRemainder();
        stack.shrink(1);
        // The remainder goes into the fuel slot only when the last item was burned.
        if (stack.isEmpty() && spent != null) items.set(FUEL, spent.create());
        setChanged();
        return true;
    }

    /* Burn time from the item's cooking fuel component. */
    private int burnTime(ServerLevel level, ItemStack fuel) {
        if (fuel.isEmpty()) return 0;
        LootContext context = new LootContext.Builder(new LootParams.Builder(level)
                .withParameter(LootContextParams.BLOCK_STATE, getBlockState())
                .withParameter(LootContextParams.BLOCK_ENTITY, this)
                .withParameter(LootContextParams.ORIGIN, Vec3.atCenterOf(worldPosition))
                .withParameter(LootContextParams.CONTAINER, this)
                .create(LootContextParamSets.CONTAINER_PROCESS)).create(Optional.empty());
        // Items without a cooking fuel component give 0 and are never lit.
        return ResolvableInt.getFromItem(fuel, DataComponents.COOKING_FUEL, CookingFuel::burnTime, context, 0);
    }

    @Override public Panel panel() { return DevicePanels.of(kind); }

    @Override
    public int value(int id) {
        // Ids from 5 up are this device's own; lower ids go to the base class.
        return switch (id - 5) {
            case 0 -> fuelLeft;
            case 1 -> fuelTotal;
            case 2 -> output;
            default -> super.value(id);
        };
    }

    @Override protected int[] inputs() { return new int[]{FUEL}; }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        output.putInt("fuel_left", fuelLeft);
        output.putInt("fuel_total", fuelTotal);
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        fuelLeft = input.getIntOr("fuel_left", 0);
        fuelTotal = input.getIntOr("fuel_total", 0);
    }
}
