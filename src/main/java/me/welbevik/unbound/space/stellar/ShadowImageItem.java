package me.welbevik.unbound.space.stellar;

import java.util.function.Consumer;

import me.welbevik.unbound.item.DescribedItem;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.Level;

/** The developed shadow image of the galaxy's heart: using it shows the image again, and its
 *  tooltip names the night it was developed from. */
public class ShadowImageItem extends DescribedItem {

    public ShadowImageItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        // Only the server sends the image; the client just reports success.
        if (player instanceof ServerPlayer server) {
            Interferometer.show(server, player.getItemInHand(hand));
        }
        return InteractionResult.SUCCESS;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display,
                                Consumer<Component> append, TooltipFlag flag) {
        long night = Interferometer.night(stack);
        // As on the night records, nights count from 0 but show from 1; an image without a night
        // shows only the described lines.
        if (night >= 0) {
            append.accept(Component.translatable("item.unbound.shadow_image.night", night + 1)
                .withStyle(ChatFormatting.GOLD));
        }
        super.appendHoverText(stack, context, display, append, flag);
    }
}
