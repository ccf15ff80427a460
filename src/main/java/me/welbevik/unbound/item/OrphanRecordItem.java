/*
 * Record item whose number lives in the stack's custom data under "record". of() stamps that
 * number and record() reads it back, clamped to 0..COUNT. Both the display name and the tooltip
 * branch on it: 0 shows the plain name and lore; any other number shows its title, a "number out
 * of COUNT" line and that record's text.
 */
package me.welbevik.unbound.item;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.TooltipDisplay;

/**
 * A numbered record (1 to {@code COUNT}) kept in the stack's custom data; {@code 0} is the plain record.
 */
public class OrphanRecordItem extends Item {

    public static final int COUNT = 5;
    private static final String KEY = "item.unbound.orphan_record";

    public OrphanRecordItem(Properties properties) {
        super(properties);
    }

    /** A stack of {@code body} stamped with a record number; {@code 0} reads as the plain item. */
    public static ItemStack of(Item body, int record) {
        ItemStack stack = new ItemStack(body);
        CompoundTag tag = new CompoundTag();
        // of() does not check the range. Any int is stored, and record() clamps it when read.
        tag.putInt("record", record);
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        return stack;
    }

    public static int record(ItemStack stack) {
        CustomData tag = stack.get(DataComponents.CUSTOM_DATA);
        // Missing custom data or a missing key reads as 0, and out-of-range values clamp: -3 reads
        // as 0 and 9 reads as 5.
        return tag == null ? 0 : Math.max(0, Math.min(COUNT, tag.copyTag().getIntOr("record", 0)));
    }

    @Override
    public Component getName(ItemStack stack) {
        int record = record(stack);
        // A numbered record puts its own title inside the .named pattern. For example, record 2
        // uses KEY.2.title.
        return record == 0 ? Component.translatable(KEY)
                : Component.translatable(KEY + ".named", Component.translatable(KEY + "." + record + ".title"));
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display,
                                Consumer<Component> builder, TooltipFlag flag) {
        int record = record(stack);
        if (record == 0) {
            LoreItem.appendLore(KEY + ".lore", builder);
            return;
        }
        // Shows the number and the total. For example, record 3 passes the arguments 3 and 5.
        builder.accept(Component.translatable(KEY + ".number", record, COUNT).withStyle(ChatFormatting.GRAY));
        LoreItem.appendLore(KEY + "." + record + ".text", builder);
    }
}
