/*
 * Armor pieces of the suit, one class for every equipment slot, where only the chest piece reads
 * oxygen, tank size, charge, cells and modules from the stack through Suit and turns them into an
 * item bar and tooltip lines. Other slots keep the default bar and show only the shared
 * description paragraphs and their armor line.
 */
package me.welbevik.unbound.item;

import java.util.List;
import java.util.function.Consumer;

import me.welbevik.unbound.life.Suit;
import me.welbevik.unbound.life.SuitLayer;

import net.minecraft.ChatFormatting;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;

/**
 * A piece of the suit. The chest piece holds the oxygen, the charge and the modules,
 * and shows its oxygen as the item bar.
 */
public class SuitItem extends Item {
    /**
     * RGB colour of the chest piece's oxygen bar.
     */
    private static final int BAR = 0x38C8D8;

    /**
     * Slot this piece is worn in; it selects the chest-only behaviour and the index into
     * SuitLayer.ARMOR.
     */
    private final EquipmentSlot slot;

    public SuitItem(EquipmentSlot slot, Properties properties) {
        super(properties);
        this.slot = slot;
    }

    public EquipmentSlot slot() {
        return slot;
    }

    /** The chest piece always shows its oxygen bar; the others use the default bar. */
    @Override
    public boolean isBarVisible(ItemStack stack) {
        return slot == EquipmentSlot.CHEST || super.isBarVisible(stack);
    }

    @Override
    public int getBarWidth(ItemStack stack) {
        // Scales oxygen to the 13-pixel bar: 300 of 600 gives 6.5, which rounds to 7, and a full
        // tank gives 13.
        return slot == EquipmentSlot.CHEST
                ? Math.round(13f * Suit.oxygen(stack) / Suit.tank(stack))
                : super.getBarWidth(stack);
    }

    @Override
    public int getBarColor(ItemStack stack) {
        return slot == EquipmentSlot.CHEST ? BAR : super.getBarColor(stack);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display,
                                Consumer<Component> tooltip, TooltipFlag flag) {
        String pfx = "tooltip.unbound.suit";
        if (slot == EquipmentSlot.CHEST) {
            // Oxygen and charge are shown as percentages of the tank and the cells, so 300 of 600
            // oxygen reads 50.
            tooltip.accept(Component.translatable(pfx + ".oxygen",
                    Suit.oxygen(stack) * 100 / Suit.tank(stack)).withStyle(ChatFormatting.AQUA));
            tooltip.accept(Component.translatable(pfx + ".charge",
                    Suit.charge(stack) * 100 / Suit.cells(stack)).withStyle(ChatFormatting.GOLD));
            // Lists the installed modules, skipping empty slots.
            List<ItemStack> racked = Suit.modules(stack).stream()
                    .filter(module -> !module.isEmpty()).toList();
            if (racked.isEmpty())
                tooltip.accept(Component.translatable(pfx + ".empty").withStyle(ChatFormatting.DARK_GRAY));
            for (ItemStack module : racked)
                tooltip.accept(Component.literal("• ").append(module.getHoverName())
                        .withStyle(ChatFormatting.GRAY));
        }
        // Shared description paragraphs, read as translated text and wrapped.
        var language = Language.getInstance();
        // Both paragraphs are added for every slot, after the chest-only lines.
        for (String key : List.of(pfx, pfx + ".layer"))
            TooltipParagraph.add(language.getOrDefault(key), tooltip, ChatFormatting.GRAY);
        // The armor value for this piece is looked up by the slot's index in SuitLayer.
        tooltip.accept(Component.translatable(pfx + ".armor", SuitLayer.ARMOR[SuitLayer.index(slot)])
                .withStyle(ChatFormatting.BLUE));
    }
}
