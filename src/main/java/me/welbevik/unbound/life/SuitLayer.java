/*
 * Keeps the four suit pieces in a per-entity list reached through SuitWearer, apart from the
 * vanilla armor slots. Each server tick, tick moves any suit piece found in a body armor slot into
 * that list, pushes differing stacks to the client-shown copies, and refreshes the armor modifiers
 * when a piece's item changes. get reads the server list on the server and the shown copies on the
 * client. drop and restore carry the list through death and respawn, and every method that casts
 * to SuitWearer needs an entity that implements it.
 */
package me.welbevik.unbound.life;

import java.util.List;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.item.SuitItem;
import me.welbevik.unbound.registry.ModSounds;

import net.minecraft.core.NonNullList;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Prediction;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.EnchantmentEffectComponents;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.level.gamerules.GameRules;

/** The suit layer's worn state: four slots kept apart from the regular armor, and the armor bonus they give. */
public final class SuitLayer {
    /**
     * The order here matches index() and the ARMOR and ARMOR_IDS arrays: HEAD 0, CHEST 1, LEGS 2,
     * FEET 3.
     */
    public static final List<EquipmentSlot> SLOTS = List.of(
            EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET);
    public static final int SIZE = 4;
    /**
     * Armor points per index, so a full suit adds 1 + 3 + 2 + 1 = 7.
     */
    public static final int[] ARMOR = {1, 3, 2, 1};

    /**
     * Only a change of data on the same item, such as an oxygen level, waits for this interval; a
     * change of item is pushed at once.
     */
    private static final int SYNC_EVERY = 10;
    private static final Identifier[] ARMOR_IDS = {
            ModCommon.id("suit_helmet"),
            ModCommon.id("suit_torso"),
            ModCommon.id("suit_trousers"),
            ModCommon.id("suit_boots")
    };

    private SuitLayer() {}

    public static int index(EquipmentSlot slot) {
        return switch (slot) {
            case HEAD -> 0;
            case CHEST -> 1;
            case LEGS -> 2;
            case FEET -> 3;
            // Hand and other non-body slots map to -1, which get answers with an empty stack.
            default -> -1;
        };
    }

    public static boolean fits(EquipmentSlot slot, ItemStack stack) {
        return stack.getItem() instanceof SuitItem suit && suit.slot() == slot;
    }

    /** Reads a slot's stack, on either side - server truth, client shown. */
    public static ItemStack get(LivingEntity entity, EquipmentSlot slot) {
        int index = index(slot);
        if (entity instanceof SuitWearer worn && index >= 0) {
            // The client reads the copies that tick hands to unbound$show.
            return entity.level().isClientSide() ? worn.unbound$shown(index) : worn.unbound$suit().get(index);
        }
        return ItemStack.EMPTY;
    }

    /** Writes a slot directly. */
    public static void set(Player player, EquipmentSlot slot, ItemStack stack) {
        ((SuitWearer) player).unbound$suit().set(index(slot), stack);
    }

    public static boolean any(LivingEntity entity) {
        return SLOTS.stream().anyMatch(slot -> !get(entity, slot).isEmpty());
    }

    /** The sound of pieces going on and off, with an extra seal sound when the whole suit is on. */
    public static void sound(ServerPlayer player, boolean on) {
        ServerLevel level = player.level();
        boolean sealed = on && Suit.worn(player);
        SoundEvent seating = sealed ? ModSounds.layer(SoundEvents.ARMOR_EQUIP_NETHERITE)
                : on ? ModSounds.of("act.suit.on") : ModSounds.of("act.suit.off");
        level.playSound(null, player.getX(), player.getY(), player.getZ(), seating,
                SoundSource.PLAYERS, 0.9F, on ? 1.1F : 0.9F);
        level.playSound(null, player.getX(), player.getY(), player.getZ(),
                on ? ModSounds.layer(SoundEvents.PISTON_CONTRACT) : ModSounds.layer(SoundEvents.PISTON_EXTEND),
                SoundSource.PLAYERS, 0.25F, on ? 1.6F : 1.3F);
        if (sealed) level.playSound(null, player.getX(), player.getY(), player.getZ(),
                ModSounds.of("act.suit.sealed"), SoundSource.PLAYERS, 1F, 1.4F);
    }

    /**
     * Keeps the layer honest: swaps body slots into it, syncs it out, and updates the armor when pieces change.
     */
    public static void tick(ServerPlayer player) {
        SuitWearer worn = (SuitWearer) player;
        NonNullList<ItemStack> slots = worn.unbound$suit();

        for (EquipmentSlot slot : SLOTS) {
            ItemStack stack = player.getItemBySlot(slot);
            if (stack.getItem() instanceof SuitItem suit) {
                player.setItemSlot(slot, ItemStack.EMPTY);
                // The index comes from the piece's own slot, not from the vanilla slot it was
                // found in.
                int index = index(suit.slot());
                if (slots.get(index).isEmpty()) {
                    slots.set(index, stack);
                } else {
                    // An occupied suit slot is never overwritten; the extra piece goes back into
                    // the inventory.
                    player.getInventory().placeItemBackInInventory(stack, Prediction.SERVER_ONLY);
                }
            }
        }

        boolean dirtyArmor = false;
        ItemStack[] synced = null;
        for (int i = 0; i < SIZE; i++) {
            ItemStack stack = slots.get(i);
            ItemStack shown = worn.unbound$shown(i);
            // matches compares item, count and components, while isSameItem compares only the
            // item. For example, a torso whose oxygen dropped fails matches but passes isSameItem,
            // so it is pushed only when tickCount % 10 == 0.
            if (ItemStack.matches(stack, shown)) continue;

            boolean changed = !ItemStack.isSameItem(stack, shown);
            if (!changed && player.tickCount % SYNC_EVERY != 0) continue;
            // The array starts as a copy of all four shown stacks, so unbound$show always gets a
            // full list with only the differing slots replaced.
            if (synced == null) {
                synced = new ItemStack[SIZE];
                for (int j = 0; j < SIZE; j++) synced[j] = worn.unbound$shown(j);
            }
            synced[i] = stack.copy();
            // Armor is recomputed only when a piece's item changed, not when its data did.
            dirtyArmor |= changed;
        }
        if (synced != null) worn.unbound$show(List.of(synced));
        if (dirtyArmor) armor(player);
    }

    /** The layer's armor: every piece worn lends its share, a gap lends none. */
    private static void armor(ServerPlayer player) {
        AttributeInstance armor = player.getAttribute(Attributes.ARMOR);
        // A player without an armor attribute is left unchanged.
        if (armor == null) return;
        NonNullList<ItemStack> slots = ((SuitWearer) player).unbound$suit();
        for (int i = 0; i < SIZE; i++) {
            // Each slot reuses the same modifier id, so re-adding updates the value instead of
            // stacking another modifier.
            if (slots.get(i).isEmpty()) armor.removeModifier(ARMOR_IDS[i]);
            else armor.addOrUpdateTransientModifier(new AttributeModifier(
                    ARMOR_IDS[i], ARMOR[i], AttributeModifier.Operation.ADD_VALUE));
        }
    }

    /** The suit spills on death as armor does, respecting keepInventory and the curse of vanishing. */
    public static void drop(Player player, ServerLevel level) {
        // With keepInventory on, nothing drops and the slots keep their pieces.
        if (level.getGameRules().get(GameRules.KEEP_INVENTORY)) return;
        NonNullList<ItemStack> slots = ((SuitWearer) player).unbound$suit();
        for (int i = 0; i < SIZE; i++) {
            ItemStack stack = slots.get(i);
            if (stack.isEmpty()) continue;
            // Pieces carrying the equipment drop prevention effect are not dropped, but their slot
            // is still cleared below, so they are lost.
            if (!EnchantmentHelper.has(stack, EnchantmentEffectComponents.PREVENT_EQUIPMENT_DROP)) {
                ItemEntity dropped = player.createItemStackToDrop(stack, true, false);
                // createItemStackToDrop can return null, in which case nothing is spawned.
                if (dropped != null) level.addFreshEntity(dropped);
            }
            slots.set(i, ItemStack.EMPTY);
        }
    }

    /** Copies the suit onto the new player under the same conditions as the rest of the inventory. */
    public static void restore(ServerPlayer target, ServerPlayer source, boolean keepEverything) {
        // The suit is copied only when everything is kept, keepInventory is on, or the old player
        // was a spectator; otherwise nothing is copied.
        if (!keepEverything && !target.level().getGameRules().get(GameRules.KEEP_INVENTORY) && !source.isSpectator())
            return;
        NonNullList<ItemStack> from = ((SuitWearer) source).unbound$suit();
        NonNullList<ItemStack> toward = ((SuitWearer) target).unbound$suit();
        // The source's stack objects are placed into the target list as they are, not copied.
        for (int i = 0; i < SIZE; i++) toward.set(i, from.get(i));
    }
}
