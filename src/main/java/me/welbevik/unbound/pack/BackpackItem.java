/*
 * A wearable pack whose room size comes from a fixed table indexed by its mark. Using it on the
 * server passes the stack and its inventory slot to Packs.open. The tooltip shows a hint built
 * from the room size, the mark's own slot count and an artifacts name, plus stored oxygen and
 * charge when they are present.
 */
package me.welbevik.unbound.pack;

import java.util.function.Consumer;

import me.welbevik.unbound.item.TooltipParagraph;
import me.welbevik.unbound.machine.Mark;
import me.welbevik.unbound.platform.Services;
import me.welbevik.unbound.registry.ModComponents;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.Level;

/** Wearable backpack; its room size depends on its mark. */
public class BackpackItem extends Item {

    /** Room slots per mark, smallest to largest; indexed by the mark's ordinal, clamped to the last. */
    private static final int[] SLOTS = {18, 27, 36, 54};

    /** Card slots following the room slots. */
    public static final int CARDS = 4;

    private final Mark mark;

    public BackpackItem(Mark mark, Item.Properties properties) {
        super(properties);
        this.mark = mark;
    }

    public Mark mark() {
        return mark;
    }

    /**
     * The mark's ordinal picks the room size, and any ordinal past the table uses the last entry.
     * For example, ordinal 1 gives 27 and ordinal 5 gives 54.
     */
    public int slots() {
        return SLOTS[Math.min(mark.ordinal(), SLOTS.length - 1)];
    }

    /**
     * Reports that the pack cannot be placed inside other container items.
     */
    @Override
    public boolean canFitInsideContainerItems() {
        return false;
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        // Only the server instance opens the pack. Both sides return SUCCESS.
        if (player instanceof ServerPlayer server) {
            // the off-hand is inventory slot 40
            Packs.open(server, player.getItemInHand(hand),
                    hand == InteractionHand.MAIN_HAND ? player.getInventory().getSelectedSlot() : 40);
        }
        return InteractionResult.SUCCESS;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay tooltip, Consumer<Component> lines, TooltipFlag flag) {
        // The hint is resolved to a plain string so that TooltipParagraph.add can lay it out in
        // gray.
        TooltipParagraph.add(
                Component.translatable("item.unbound.backpack.hint",
                        slots(), mark.slots(), Services.ARTIFACTS.name()
                ).getString(),
                lines, ChatFormatting.GRAY
        );

        // A missing component reads as 0, so each line below appears only when its stored amount
        // is positive.
        int oxygen = stack.getOrDefault(ModComponents.OXYGEN.get(), 0);
        int charge = stack.getOrDefault(ModComponents.CHARGE.get(), 0);
        if (oxygen > 0) {
            lines.accept(Component.translatable("item.unbound.backpack.oxygen", oxygen).withStyle(ChatFormatting.AQUA));
        }
        if (charge > 0) {
            lines.accept(Component.translatable("item.unbound.backpack.charge", charge).withStyle(ChatFormatting.GOLD));
        }
    }
}
