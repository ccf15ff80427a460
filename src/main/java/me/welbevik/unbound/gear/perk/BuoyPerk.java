package me.welbevik.unbound.gear.perk;

import java.util.HashMap;
import java.util.Map;

import me.welbevik.unbound.gear.GearCatalog;
import me.welbevik.unbound.item.GearArmorItem;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;

/** A set perk that is read from the worn pieces rather than ticked. */
public final class BuoyPerk implements Perk {

    private static final EquipmentSlot[] ARMOR = {
            EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET};

    /**
     * The largest {@code share} among the {@code buoy} perks of the set tiers the worn pieces complete, clamped to
     * [0, 1], or {@code NaN} when there is no such perk.
     */
    public static float share(LivingEntity entity) {
        Map<String, Integer> counts = null;
        Map<String, GearCatalog.ArmorSet> sets = null;
        for (var slot : ARMOR) {
            // A piece counts only when it is worn in its own slot.
            if (entity.getItemBySlot(slot).getItem() instanceof GearArmorItem armor && armor.piece().slot() == slot) {
                // The maps are made lazily. When no set piece is worn, the result is NaN.
                if (counts == null) { counts = new HashMap<>(4); sets = new HashMap<>(4); }
                counts.merge(armor.set().id(), 1, Integer::sum);
                // One set object is kept per id, and the first one seen wins.
                sets.putIfAbsent(armor.set().id(), armor.set());
            }
        }
        // NaN lets callers tell "no buoy perk" apart from a share of 0.
        if (counts == null) return Float.NaN;
        var share = Float.NaN;
        for (var worn : counts.entrySet()) {
            for (var tier : sets.get(worn.getKey()).tiers()) {
                // Every tier whose piece count is met is checked, not only the highest one.
                if (worn.getValue() < tier.count()) continue;
                for (var perk : tier.perks()) if (perk.kind().equals("buoy")) {
                    // A missing share counts as 1.
                    var value = Math.max(0f, Math.min(1f, perk.params().decimal("share", 1)));
                    share = Float.isNaN(share) ? value : Math.max(share, value);
                }
            }
        }
        return share;
    }
}
