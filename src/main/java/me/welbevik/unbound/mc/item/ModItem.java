/*
 * General item base whose behaviour is partly read from an optional Parts.Extra, obtained from
 * Parts.claim at construction. Equipment slot, equip sound, enchantability, repair item, drink
 * animation, effects removed after use and shield disabling each fall back to a default when the
 * extra is null or the matching field is unset. The vanilla use, tooltip, inventory tick,
 * hurtEnemy and releaseUsing hooks are final and forward to overridable methods, the same pattern
 * as the block and bucket bases.
 */
package me.welbevik.unbound.mc.item;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Equipable;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.level.Level;

import org.jspecify.annotations.Nullable;

public class ModItem extends Item implements Equipable {
    public ModItem(Item.Properties properties) {
        super(properties);
        // parts may be null; every method below that reads it checks for null first.
        this.parts = Parts.claim(this, properties);
    }

    private final Parts.@Nullable Extra parts;

    @Override
    public EquipmentSlot getEquipmentSlot() {
        // With no extra or no configured slot, the item counts as a main-hand item.
        return this.parts == null || this.parts.slot == null ? EquipmentSlot.MAINHAND : this.parts.slot;
    }

    @Override
    public Holder<SoundEvent> getEquipSound() {
        // Falls back to the generic armour equip sound when no sound is configured.
        return this.parts == null || this.parts.sound == null ? SoundEvents.ARMOR_EQUIP_GENERIC : this.parts.sound;
    }

    @Override
    public int getEnchantmentValue() {
        // Zero or negative enchantability means unset, so the parent's value is used.
        return this.parts == null || this.parts.enchantability <= 0 ? super.getEnchantmentValue() : this.parts.enchantability;
    }

    @Override
    public boolean isValidRepairItem(ItemStack stack, ItemStack repair) {
        // When a repair entry is set, only a repair stack matching it qualifies, and the parent's
        // check is skipped.
        return this.parts == null || this.parts.repair == null ? super.isValidRepairItem(stack, repair) : repair.is(this.parts.repair);
    }

    @Override
    public UseAnim getUseAnimation(ItemStack stack) {
        // The drink animation is forced only when the drink flag is set; otherwise the parent
        // decides.
        return this.parts == null || !this.parts.drink ? super.getUseAnimation(stack) : UseAnim.DRINK;
    }

    @Override
    public ItemStack finishUsingItem(ItemStack stack, Level level, LivingEntity holder) {
        // Effects are removed on the server only, and before the parent's finishUsingItem, whose
        // returned stack is passed back unchanged.
        if (this.parts != null && !level.isClientSide()) {
            this.parts.removes.forEach(holder::removeEffect);
        }
        return super.finishUsingItem(stack, level, holder);
    }

    public boolean canDisableShield(ItemStack stack, ItemStack shieldStack, LivingEntity holder, LivingEntity target) {
        // Any disableBlocking above zero enables shield disabling; the stacks and entities do not
        // affect the answer.
        return this.parts != null && this.parts.disableBlocking > 0;
    }

    public InteractionResult useItem(Level level, Player player, InteractionHand hand) {
        // Keeps the vanilla use behaviour but returns only its InteractionResult; use pairs it
        // with the stack again.
        return super.use(level, player, hand).getResult();
    }

    public void onHurtEnemy(ItemStack stack, LivingEntity target, LivingEntity holder) {
        // Keeps the vanilla hurtEnemy effect; its boolean result is discarded, because the final
        // hurtEnemy always returns true.
        super.hurtEnemy(stack, target, holder);
    }

    public boolean onReleaseUsing(ItemStack stack, Level level, LivingEntity holder, int ticks) {
        // The parent runs first; the false returned after it is not used by the final
        // releaseUsing, which has no result to give.
        super.releaseUsing(stack, level, holder, ticks);
        return false;
    }

    @Override
    public final InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        // The held stack is read after useItem returns, so it reflects any change useItem made to
        // the hand.
        return new InteractionResultHolder<>(this.useItem(level, player, hand), player.getItemInHand(hand));
    }

    /**
     * Passes the tooltip on to the overload taking a consumer.
     */
    @Override
    public final void appendHoverText(ItemStack stack, TooltipContext context, List<Component> lines, TooltipFlag flag) {
        // lines::add adapts the vanilla list to a consumer, so lines passed to the overload end up
        // in that list in order.
        this.appendHoverText(stack, context, TooltipDisplay.DEFAULT, lines::add, flag);
    }

    /**
     * Adds hover text; by default the lines of the parent class.
     */
    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display, Consumer<Component> lines, TooltipFlag flag) {
        // The parent only writes into a List, so its lines are gathered in a scratch list and then
        // forwarded to the consumer.
        final List<Component> system = new ArrayList<>();
        super.appendHoverText(stack, context, system, flag);
        system.forEach(lines);
    }

    public final void inventoryTick(ItemStack stack, Level level, Entity entity, int slotId, boolean selected) {
        // Client-side ticks are dropped; a selected item reports MAINHAND, any other position
        // reports null, and slotId is not passed on.
        if (level instanceof ServerLevel server) {
            this.inventoryTick(stack, server, entity, selected ? EquipmentSlot.MAINHAND : null);
        }
    }

    public void inventoryTick(ItemStack stack, ServerLevel level, Entity entity, EquipmentSlot slot) {
    }

    @Override
    public final boolean hurtEnemy(ItemStack stack, LivingEntity target, LivingEntity holder) {
        this.onHurtEnemy(stack, target, holder);
        // Returns true no matter what onHurtEnemy did.
        return true;
    }

    @Override
    public final void releaseUsing(ItemStack stack, Level level, LivingEntity holder, int ticks) {
        // Forwards every release to onReleaseUsing, whose boolean is ignored here.
        this.onReleaseUsing(stack, level, holder, ticks);
    }
}
