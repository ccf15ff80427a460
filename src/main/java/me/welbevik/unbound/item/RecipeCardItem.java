/*
 * Writes one assembly recipe onto a card, chosen from the recipes that make the item held in the
 * other hand. Work is done only on the server. Shift-use wipes the stored recipe, and a plain use
 * lists the plans for the sample's item and writes the first one that converts to a card. The
 * search starts just after the recipe already stored, so repeated uses step through the plans and
 * wrap around. The stored component also renames the card and replaces its hint tooltip with the
 * result and ingredients.
 */
package me.welbevik.unbound.item;

import java.util.List;
import java.util.function.Consumer;

import me.welbevik.unbound.machine.assembly.RecipeCard;
import me.welbevik.unbound.machine.assembly.RecipeCards;
import me.welbevik.unbound.notice.Notice;
import me.welbevik.unbound.registry.ModComponents;
import me.welbevik.unbound.registry.ModSounds;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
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
import net.minecraft.world.level.Level;

/** A card that stores one recipe: use it with a sample in the other hand to write a recipe that makes the sample,
 *  moving on to the next such recipe on each further use; shift-right-click wipes the card clean. */
public class RecipeCardItem extends Item
{
    public RecipeCardItem(Properties props)
    {
        super(props);
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand)
    {
        ItemStack card = player.getItemInHand(hand);
        ItemStack sample = player.getItemInHand(hand == InteractionHand.MAIN_HAND ? InteractionHand.OFF_HAND
                : InteractionHand.MAIN_HAND);
        // The stored recipe is read before any branch; null means a blank card.
        RecipeCard held = card.get(ModComponents.RECIPE.get());

        if (level instanceof ServerLevel server && player instanceof ServerPlayer sp)
        {
            // Shift-right-click: erase.
            if (player.isSecondaryUseActive())
            {
                // Erasing a blank card does nothing and passes.
                if (held == null) return InteractionResult.PASS;
                // The component is removed from the whole held stack, so every card in it is
                // wiped, unlike writing, which works on one card.
                card.remove(ModComponents.RECIPE.get());
                Notice.send(sp, Notice.Kind.DONE, message("erased"));
                level.playSound(null, player.blockPosition(), ModSounds.of("act.card.erase"),
                        SoundSource.PLAYERS, 0.8F, 0.8F);
                return InteractionResult.SUCCESS;
            }
            if (sample.isEmpty())
            {
                Notice.send(sp, Notice.Kind.DENY, message("no_sample"));
                // Returns SUCCESS even though nothing is written, after telling the player a
                // sample is needed.
                return InteractionResult.SUCCESS;
            }
            List<RecipeCards.Plan> plans = RecipeCards.making(server, sample.getItem());
            int start = 0;
            // Finds where the stored recipe id sits among the plans, and starts one past it. If
            // the id is not found, the search starts at 0.
            if (held != null)
                for (int at = 0; at < plans.size(); at++)
                    if (plans.get(at).holder().id().identifier().toString().equals(held.recipe()))
                    {
                        start = at + 1;
                        break;
                    }
            // Tries each plan once, starting at start and wrapping. For example, with 3 plans and
            // the stored recipe at index 2, start is 3 and the first try is 3 % 3 = 0. Plans that
            // RecipeCards.card turns into null are skipped. An empty plan list skips the loop and
            // gives the no_recipe notice.
            for (int tried = 0; tried < plans.size(); tried++)
            {
                int at = (start + tried) % plans.size();
                RecipeCard made = RecipeCards.card(server, plans.get(at));
                if (made == null) continue;
                // From a stack of cards, one is split off and written while the rest stay blank in
                // hand; a single card is written in place.
                ItemStack blank = card.getCount() > 1 ? card.split(1) : card;
                blank.set(ModComponents.RECIPE.get(), made);
                // The split card goes into the inventory, or is dropped at the player if it does
                // not fit.
                if (blank != card && !player.getInventory().add(blank)) player.spawnAtLocation(server, blank);
                // With several plans, the notice gives the position, such as 2 of 3; otherwise it
                // just names the result.
                Notice.send(sp, Notice.Kind.DONE, plans.size() > 1
                        ? message("written_of", made.result().getHoverName(), at + 1, plans.size())
                        : message("written", made.result().getHoverName()));
                level.playSound(null, player.blockPosition(), ModSounds.of("act.card.recipe"),
                        SoundSource.PLAYERS, 0.8F, 1.3F);
                return InteractionResult.SUCCESS;
            }
            Notice.send(sp, Notice.Kind.DENY, message("no_recipe", sample.getHoverName()));
            return InteractionResult.SUCCESS;
        }
        // The client returns SUCCESS when the card holds a recipe or the other hand holds
        // something, and PASS otherwise.
        return held != null || !sample.isEmpty() ? InteractionResult.SUCCESS : InteractionResult.PASS;
    }

    /**
     * Keys hang off this item's description id, so each message key is "<description id>.<key>".
     */
    private Component message(String key, Object... args)
    {
        return Component.translatable(getDescriptionId() + "." + key, args);
    }

    @Override
    public net.minecraft.network.chat.Component getName(ItemStack stack)
    {
        RecipeCard held = stack.get(ModComponents.RECIPE.get());
        // A written card is named from the ".of" key and the result's name; a blank card keeps its
        // normal name.
        return held == null ? super.getName(stack)
                : Component.translatable(getDescriptionId() + ".of", held.result().getHoverName());
    }

    @Override
    public void appendHoverText(ItemStack stack, net.minecraft.world.item.Item.TooltipContext ctx,
                                TooltipDisplay display, java.util.function.Consumer<Component> tip,
                                TooltipFlag flag)
    {
        RecipeCard held = stack.get(ModComponents.RECIPE.get());
        // A blank card shows only the wrapped usage hint.
        if (held == null)
        {
            TooltipParagraph.add(Component.translatable(getDescriptionId() + ".hint")
                    .getString(), tip, ChatFormatting.GRAY);
            return;
        }
        // Lists the result count and name, then one line per required stack, then the erase hint.
        tip.accept(Component.translatable(getDescriptionId() + ".makes", held.result().getCount(),
                held.result().getHoverName()).withStyle(ChatFormatting.AQUA));
        for (ItemStack need : held.needs())
            tip.accept(Component.translatable(getDescriptionId() + ".needs", need.getCount(),
                    need.getHoverName()).withStyle(ChatFormatting.GRAY));
        tip.accept(Component.translatable(getDescriptionId() + ".erase").withStyle(ChatFormatting.DARK_GRAY));
    }
}
