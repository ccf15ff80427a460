/*
 * Hand-held meter: used on a block position, it asks Meters for a pressure or an energy reading
 * there, chosen by a flag fixed at construction.
 */
package me.welbevik.unbound.item;

import me.welbevik.unbound.machine.Meters;

import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.context.UseOnContext;

/**
 * Pocket meter: used on a position, reads the pressure or the energy there.
 */
public class MeterItem extends DescribedItem {

    /**
     * True reads pressure; false reads energy.
     */
    private final boolean pressure;

    public MeterItem(Properties properties, boolean pressure) {
        super(properties);
        this.pressure = pressure;
    }

    public boolean pressure() {
        return pressure;
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        // Meters reports to a player, so a use with no player passes without taking a reading.
        if (context.getPlayer() == null) return InteractionResult.PASS;
        return pressure
                ? Meters.pressure(context.getLevel(), context.getClickedPos(), context.getPlayer())
                : Meters.energy(context.getLevel(), context.getClickedPos(), context.getPlayer());
    }
}
