/*
 * Stacks of one tablet item differ only by the TABLET component, which holds a script tablet id.
 * of stamps that id, all builds one stack per tablet listed by Script, and tablet resolves the id
 * back through Script. Use, the name and the tooltip all go through that same lookup and fall back
 * to plain item behaviour when it yields null.
 */
package me.welbevik.unbound.item;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Consumer;

import me.welbevik.unbound.registry.ModComponents;
import me.welbevik.unbound.script.Script;
import me.welbevik.unbound.script.Tablets;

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

import org.jspecify.annotations.Nullable;

/**
 * A tablet: the stack names a scripted tablet, which opens when the item is used.
 */
public class TabletItem extends Item {
    public TabletItem(Properties properties) {
        super(properties);
    }

    /**
     * Creates a single stack of the given item tagged with the tablet id; the id is not checked
     * against Script here.
     */
    public static ItemStack of(Item item, String id) {
        ItemStack stack = new ItemStack(item);
        stack.set(ModComponents.TABLET.get(), id);
        return stack;
    }

    /** One stack per scripted tablet, ordered by tablet number. */
    public static List<ItemStack> all(Item item) {
        List<ItemStack> kept = new ArrayList<>();
        // Sorting by number fixes the order of the returned list, whatever order Script lists its
        // tablets in.
        Script.tablets().stream().sorted(Comparator.comparingInt(Script.Tablet::number))
                .forEach(tablet -> kept.add(of(item, tablet.id())));
        return kept;
    }

    /**
     * Null when the stack has no TABLET component, otherwise whatever Script.tablet returns for
     * the id.
     */
    public static Script.@Nullable Tablet tablet(ItemStack stack) {
        String id = stack.get(ModComponents.TABLET.get());
        return id == null ? null : Script.tablet(id);
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        Script.Tablet tablet = tablet(player.getItemInHand(hand));
        // PASS leaves an untagged or unknown tablet to other use handling.
        if (tablet == null) return InteractionResult.PASS;
        // Only the server opens the tablet; both sides report SUCCESS.
        if (player instanceof ServerPlayer server) Tablets.open(server, tablet);
        return InteractionResult.SUCCESS;
    }

    @Override
    public Component getName(ItemStack stack) {
        Script.Tablet tablet = tablet(stack);
        // Tagged stacks are named by a key built from the tablet id, so the id alpha uses
        // script.unbound.tablet.alpha.
        return tablet == null ? super.getName(stack)
                : Component.translatable("script.unbound.tablet." + tablet.id());
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display,
                                Consumer<Component> tooltip, TooltipFlag flag) {
        Script.Tablet tablet = tablet(stack);
        if (tablet != null)
            tooltip.accept(Component.translatable("script.unbound.tablet." + tablet.id() + ".place")
                    .withStyle(ChatFormatting.GOLD));
        // The hint is turned into a plain string first because TooltipParagraph wraps text, not
        // components.
        TooltipParagraph.add(Component.translatable(getDescriptionId() + ".hint").getString(),
                tooltip, ChatFormatting.GRAY);
    }
}
