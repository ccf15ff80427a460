/*
 * Machine item for one kind and mark; the id handed to MachineItem comes from kind.id(mark). Its
 * tooltip reads lang text for the kind, picks a mark line, and checks the stack's STORED component
 * for a contents summary.
 */
package me.welbevik.unbound.item;

import java.util.List;
import java.util.function.Consumer;

import me.welbevik.unbound.machine.Kind;
import me.welbevik.unbound.machine.Mark;
import me.welbevik.unbound.machine.storage.Stored;
import me.welbevik.unbound.registry.ModComponents;

import net.minecraft.ChatFormatting;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.block.Block;

/** A machine of a given kind and mark: the tooltip names the device, its mark's power and slots,
 * and any stored contents. */
public class DeviceItem extends MachineItem {
    /**
     * Selects the "device.<kind id>" description entry.
     */
    private final Kind kind;
    /**
     * Selects the mark line and supplies its power and slot numbers.
     */
    private final Mark mark;

    public DeviceItem(
            Block block, Kind kind, Mark mark, List<String> art, Properties properties) {
        super(block, kind.id(mark), art, properties);
        this.kind = kind;
        this.mark = mark;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display,
            Consumer<Component> tooltip, TooltipFlag flag) {
        String prefix = "tooltip.unbound.";
        TooltipParagraph.add(Language.getInstance().getOrDefault(prefix + "device." + this.kind.id()), tooltip,
                ChatFormatting.GRAY);
        // CREATIVE has its own entry with no numbers; every other mark passes power() and slots()
        // as the two translation arguments.
        MutableComponent spec = this.mark == Mark.CREATIVE
                ? Component.translatable(prefix + "mark.creative")
                : Component.translatable(prefix + "mark", this.mark.power(), this.mark.slots());
        tooltip.accept(spec.withStyle(ChatFormatting.DARK_AQUA));
        Stored stored = stack.get(ModComponents.STORED.get());
        // No line is added when the component is absent or has no entries. Otherwise the line gets
        // the total and the entry count, for example three entries give a second argument of 3.
        if (stored != null && !stored.entries().isEmpty()) {
            tooltip.accept(Component.translatable(prefix + "storage_cell.stored", stored.total(),
                            stored.entries().size())
                    .withStyle(ChatFormatting.GOLD));
        }
    }
}
