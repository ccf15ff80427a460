/*
 * Repairs a damaged item from the "unbound" namespace that is held in the other hand, by a fixed
 * share of that item's maximum durability. All changes happen on the server. There it uses up one
 * plate unless the player is in creative mode, puts the plate on a short cooldown, sends the new
 * durability as a notice, and plays sound and particle effects. The tooltip shows the same share
 * as a whole percentage.
 */
package me.welbevik.unbound.item;

import java.util.function.Consumer;

import me.welbevik.unbound.creature.boss.BossParticle;
import me.welbevik.unbound.notice.Notice;
import me.welbevik.unbound.registry.ModSounds;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.Level;

/** A strip of plate: use it while a damaged Unbound item sits in the other hand to mend a share of that item's
 *  durability. */
public class PlateItem extends Item
{
    /**
     * Fraction of the target's maximum durability restored per use; for example, 0.1 restores a
     * tenth.
     */
    private final float share;

    public PlateItem(Properties props, float share)
    {
        super(props);
        this.share = share;
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand)
    {
        ItemStack plate = player.getItemInHand(hand);
        // The item being mended is whichever hand the plate is not in.
        ItemStack work = player.getItemInHand(hand == InteractionHand.MAIN_HAND ? InteractionHand.OFF_HAND
                : InteractionHand.MAIN_HAND);

        // Returns PASS for an undamaged item or an item from another namespace, so the plate does
        // nothing and other use handling can proceed.
        if (!work.isDamaged() || !BuiltInRegistries.ITEM.getKey(work.getItem()).getNamespace().equals("unbound"))
            return InteractionResult.PASS;

        // Only the server changes durability and consumes the plate; the client skips this block
        // and just returns SUCCESS.
        if (level instanceof ServerLevel server && player instanceof ServerPlayer sp)
        {
            // Repair is at least 1 point, so a tiny share still helps, and at most the current
            // damage, so damage never goes below zero. For example, max 250 at share 0.1 gives
            // ceil(25) = 25, but a current damage of 10 limits it to 10.
            int given = Math.min(work.getDamageValue(), Math.max(1, Mth.ceil(work.getMaxDamage() * share)));
            work.setDamageValue(work.getDamageValue() - given);

            // Creative players keep the plate.
            if (!player.getAbilities().instabuild) plate.shrink(1);
            // The cooldown is 8 ticks on the plate item.
            player.getCooldowns().addCooldown(plate, 8);

            // Remaining durability after the repair, shown as left out of max in the notice.
            int left = work.getMaxDamage() - work.getDamageValue();
            Notice.send(sp, Notice.Kind.DONE, Component.translatable("item.unbound.plate.mended",
                    work.getHoverName(), left, work.getMaxDamage()));
            level.playSound(null, player.blockPosition(), ModSounds.of("act.gear.plate"), SoundSource.PLAYERS,
                    0.7F, 1.5F);
            level.playSound(null, player.blockPosition(), ModSounds.layer(SoundEvents.ANVIL_PLACE),
                    SoundSource.PLAYERS, 0.25F, 1.9F);
            server.sendParticles(new BossParticle(BossParticle.Kind.SPARK, 0xFFD890, 0.8F),
                    player.getX(), player.getY() + 1.1, player.getZ(), 10, 0.25, 0.2, 0.25, 0.1);
            server.sendParticles(new BossParticle(BossParticle.Kind.SCALE, 0xC8CCD8, 0.7F),
                    player.getX(), player.getY() + 1.1, player.getZ(), 4, 0.2, 0.15, 0.2, 0.05);
        }
        // Reached on both sides once a damaged unbound item is in the other hand.
        return InteractionResult.SUCCESS;
    }

    @Override
    public void appendHoverText(ItemStack stack, net.minecraft.world.item.Item.TooltipContext ctx,
                                TooltipDisplay display, java.util.function.Consumer<Component> tip,
                                TooltipFlag flag)
    {
        // Share as a rounded percent; for example, 0.15 shows as 15.
        TooltipParagraph.add(Component.translatable("item.unbound.plate.hint",
                Math.round(share * 100)).getString(), tip, ChatFormatting.GRAY);
    }
}
