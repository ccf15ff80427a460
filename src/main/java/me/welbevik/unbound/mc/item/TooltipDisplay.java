package me.welbevik.unbound.mc.item;

import net.minecraft.core.component.DataComponentType;

/** Tooltip display stand-in that shows every component. */
public final class TooltipDisplay {

    public static final TooltipDisplay DEFAULT = new TooltipDisplay();

    private TooltipDisplay() {}

    public boolean shows(DataComponentType<?> component) {
        // Always true, whatever component is passed.
        return true;
    }
}
