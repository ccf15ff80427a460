/*
 * Stores a drone route on a card: a start storage block, an end storage block and an optional
 * one-item filter. Clicking storage blocks fills start and then end, and a further click starts a
 * new route. Using the card with an item in the other hand sets the filter, and sneaking with an
 * empty other hand erases the card. Stamping and filtering act on one card split from a stack. The
 * card glints once both ends are set, and the tooltip lists whatever the card holds.
 */
package me.welbevik.unbound.item;

import java.util.Optional;
import java.util.function.Consumer;

import me.welbevik.unbound.machine.drone.Route;
import me.welbevik.unbound.notice.Notice;
import me.welbevik.unbound.platform.Services;
import me.welbevik.unbound.registry.ModComfort;
import me.welbevik.unbound.registry.ModSounds;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;

/** A card holding a route between two storage blocks: use it on one to set the start, then on another to set the
 *  end; use it with an item in the other hand to set a filter; shift-right-click erases it. */
public class RouteCardItem extends DescribedItem
{
    public RouteCardItem(Properties props)
    {
        super(props);
    }

    /** The route a card holds; a card without one gives {@link Route#BLANK}. */
    public static Route route(ItemStack stack)
    {
        // A missing component reads as BLANK, so callers never deal with null.
        Route route = stack.get(ModComfort.ROUTE.get());
        return route == null ? Route.BLANK : route;
    }

    private Component message(String key, Object... args)
    {
        return Component.translatable(getDescriptionId() + "." + key, args);
    }

    /** Stamping acts on exactly one card; a stack gives one card up, the rest stays in the inventory. */
    private static ItemStack single(Player player, ItemStack held)
    {
        // A single card is returned as it is. From a larger stack, one card is split off and put
        // in a free inventory slot, or dropped if there is none, and that split card is returned.
        // Callers must be on the server, because the level is cast to ServerLevel.
        if (held.getCount() <= 1) return held;
        ItemStack one = held.split(1);
        int slot = player.getInventory().getFreeSlot();
        if (slot >= 0) player.getInventory().setItem(slot, one);
        else player.spawnAtLocation((ServerLevel) player.level(), one);
        // The caller writes to this returned card, so the rest of the held stack stays as it was.
        return one;
    }

    @Override
    public InteractionResult useOn(UseOnContext ctx)
    {
        Player player = ctx.getPlayer();
        // Needs a player, because a card may have to be split into an inventory.
        if (player == null) return InteractionResult.PASS;
        // The client does nothing and returns SUCCESS.
        if (!(ctx.getLevel() instanceof ServerLevel level) || !(player instanceof ServerPlayer sp))
            return InteractionResult.SUCCESS;

        BlockPos pos = ctx.getClickedPos();
        // Only blocks that expose an item port on their up face count as storage. The check comes
        // before any card is split off.
        if (Services.ITEMS.port(level, pos, Direction.UP) == null)
        {
            Notice.send(sp, Notice.Kind.DENY, message("not_storage"));
            return InteractionResult.SUCCESS;
        }
        ItemStack stack = single(player, ctx.getItemInHand());
        Route route = route(stack);
        MutableComponent name = level.getBlockState(pos).getBlock().getName();
        // Runs in two steps: an empty or finished card takes this block as the new start, clearing
        // the end and keeping the filter; a card with only a start takes it as the end. For
        // example, clicking A, then B, then C gives start A, then A to B, then a new start at C.
        if (route.from().isEmpty() || route.to().isPresent())
        {
            // A finished, or empty, card starts again here.
            stack.set(ModComfort.ROUTE.get(), new Route(Optional.of(pos.immutable()), Optional.empty(),
                    route.filter()));
            Notice.send(sp, Notice.Kind.DONE, message("from_set", name));
            level.playSound(null, pos, ModSounds.of("act.card.route"), SoundSource.PLAYERS, 0.8F, 1.0F);
            return InteractionResult.SUCCESS;
        }
        // A route from a block to itself is refused, and the card keeps its start.
        if (route.from().get().equals(pos))
        {
            Notice.send(sp, Notice.Kind.DENY, message("same"));
            return InteractionResult.SUCCESS;
        }
        // Stores an immutable copy of the clicked position.
        stack.set(ModComfort.ROUTE.get(), new Route(route.from(), Optional.of(pos.immutable()),
                route.filter()));
        Notice.send(sp, Notice.Kind.DONE, message("to_set", name));
        level.playSound(null, pos, ModSounds.of("act.card.route"), SoundSource.PLAYERS, 0.8F, 1.4F);
        return InteractionResult.SUCCESS;
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand)
    {
        ItemStack card = player.getItemInHand(hand);
        ItemStack sample = player.getItemInHand(hand == InteractionHand.MAIN_HAND ? InteractionHand.OFF_HAND
                : InteractionHand.MAIN_HAND);
        Route held = route(card);
        // The client returns SUCCESS when it holds a sample or is sneaking, and PASS otherwise.
        if (!(level instanceof ServerLevel) || !(player instanceof ServerPlayer sp))
            return sample.isEmpty() && !player.isSecondaryUseActive() ? InteractionResult.PASS
                    : InteractionResult.SUCCESS;

        // Setting a filter comes before erasing, so sneaking with an item in the other hand still
        // sets the filter. It keeps both ends and stores a one-item copy of the sample.
        if (!sample.isEmpty())
        {
            single(player, card).set(ModComfort.ROUTE.get(), new Route(held.from(), held.to(), sample.copyWithCount(1)));
            Notice.send(sp, Notice.Kind.DONE, message("filter_set", sample.getHoverName()));
            level.playSound(null, player.blockPosition(), ModSounds.of("act.card.route"), SoundSource.PLAYERS,
                    0.8F, 1.6F);
            return InteractionResult.SUCCESS;
        }
        // Erasing needs sneaking, an empty other hand and a non-blank card. It removes the route
        // from the whole held stack, not just one card.
        if (player.isSecondaryUseActive() && !held.equals(Route.BLANK))
        {
            card.remove(ModComfort.ROUTE.get());
            Notice.send(sp, Notice.Kind.DONE, message("erased"));
            level.playSound(null, player.blockPosition(), ModSounds.of("act.card.erase"), SoundSource.PLAYERS,
                    0.8F, 0.8F);
            return InteractionResult.SUCCESS;
        }
        // A plain use with nothing in the other hand does nothing.
        return InteractionResult.PASS;
    }

    @Override
    public boolean isFoil(ItemStack stack)
    {
        // A card glints once its route is complete, or when the base item would glint anyway.
        return route(stack).complete() || super.isFoil(stack);
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext ctx, TooltipDisplay display,
            java.util.function.Consumer<Component> tip, TooltipFlag flag)
    {
        Route route = route(stack);
        // A blank card shows only the wrapped hint, read straight from the language table.
        if (route.equals(Route.BLANK))
        {
            TooltipParagraph.add(Language.getInstance().getOrDefault(getDescriptionId() + ".hint"),
                    tip, ChatFormatting.GRAY);
            return;
        }
        // Each end that is set is shown as block coordinates, with the start in aqua and the end
        // in gold.
        route.from().ifPresent(pos -> tip.accept(Component.translatable(getDescriptionId() + ".from",
                pos.getX(), pos.getY(), pos.getZ()).withStyle(ChatFormatting.AQUA)));
        route.to().ifPresent(pos -> tip.accept(Component.translatable(getDescriptionId() + ".to",
                pos.getX(), pos.getY(), pos.getZ()).withStyle(ChatFormatting.GOLD)));
        // With no filter the card moves any item; otherwise it names the filter item.
        tip.accept(route.filter().isEmpty()
                ? Component.translatable(getDescriptionId() + ".any").withStyle(ChatFormatting.GRAY)
                : Component.translatable(getDescriptionId() + ".what", route.filter().getHoverName())
                        .withStyle(ChatFormatting.GRAY));
        // A route that is not complete gets a dim line marking it as half-set.
        if (!route.complete())
            tip.accept(Component.translatable(getDescriptionId() + ".half").withStyle(ChatFormatting.DARK_GRAY));
    }
}
