package me.welbevik.unbound.mc.item;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SpawnEggItem;
import net.minecraft.world.item.TooltipFlag;

/** Spawn egg whose entity type comes from {@link Parts#spawnEgg}. */
public class ModSpawnEggItem extends SpawnEggItem {

    public ModSpawnEggItem(Item.Properties properties) {
        // Both colours are white. eggOf throws IllegalStateException unless spawnEgg was called on
        // these properties first.
        super((EntityType) Parts.eggOf(properties).get(), 0xFFFFFF, 0xFFFFFF, properties);
        // This must run after the super call, because claim removes the side-table entry that
        // eggOf reads.
        Parts.claim(this, properties);
    }

    /** Forwards to the consumer overload with the default display. */
    @Override
    public final void appendHoverText(
            ItemStack stack, Item.TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        // Final, so subclasses override the consumer overload and both entry points yield the same
        // lines.
        this.appendHoverText(stack, context, TooltipDisplay.DEFAULT, tooltip::add, flag);
    }

    /** Collects the vanilla lines and passes each one to the consumer. */
    public void appendHoverText(
            ItemStack stack,
            Item.TooltipContext context,
            TooltipDisplay display,
            Consumer<Component> tooltip,
            TooltipFlag flag) {
        List<Component> lines = new ArrayList<>();
        super.appendHoverText(stack, context, lines, flag);
        lines.forEach(tooltip);
    }

}
