package me.welbevik.unbound.life;

import java.util.List;

import me.welbevik.unbound.addon.LifeHooks;
import me.welbevik.unbound.item.SuitItem;
import me.welbevik.unbound.registry.ModComponents;
import me.welbevik.unbound.space.station.order.Gifts;

import net.minecraft.core.NonNullList;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemContainerContents;

/**
 * The numbers of a worn space suit: mounts, tank, cells, and the effects its modules give.
 *
 * <p>The modules live in the chest piece's own container.
 */
public final class Suit {
    public static final int MOUNTS = 4;
    public static final int BASE_TANK = 6000;
    public static final int BASE_CHARGE = 2000;
    public static final float BASE_SHIELD = 0.6F;

    private static final int WARMTH = 1;
    /**
     * The charge each solar panel adds per call. Two panels add 6.
     */
    private static final int SUNLIGHT = 3;

    private Suit() {}

    /** Whether every suit slot holds the matching piece of the suit. */
    public static boolean worn(LivingEntity entity) {
        return SuitLayer.SLOTS.stream()
                .allMatch(slot -> SuitLayer.fits(slot, SuitLayer.get(entity, slot)));
    }

    public static ItemStack torso(LivingEntity entity) {
        return SuitLayer.get(entity, EquipmentSlot.CHEST);
    }

    public static boolean hasTank(ItemStack torso) {
        return torso.getItem() instanceof SuitItem item && item.slot() == EquipmentSlot.CHEST;
    }

    /** The chest piece's container, the suit's four mount points. */
    public static NonNullList<ItemStack> modules(ItemStack torso) {
        NonNullList<ItemStack> modules = NonNullList.withSize(MOUNTS, ItemStack.EMPTY);
        // Any mount the container doesn't fill stays EMPTY.
        torso.getOrDefault(DataComponents.CONTAINER, ItemContainerContents.EMPTY).copyInto(modules);
        return modules;
    }

    public static void setModules(ItemStack torso, List<ItemStack> modules) {
        // The container is written first so the tank and cell capacities already reflect the new
        // modules. Re-setting then clamps stored amounts, so removing a TANK with 15000 stored
        // leaves 6000.
        torso.set(DataComponents.CONTAINER, ItemContainerContents.fromItems(modules));
        setOxygen(torso, oxygen(torso));
        setCharge(torso, charge(torso));
    }

    public static int count(ItemStack torso, SuitModule module) {
        int count = 0;
        for (ItemStack mounted : modules(torso)) if (SuitModule.of(mounted) == module) count++;
        return count;
    }

    /** The most oxygen the tank holds: the base plus every mounted module. */
    public static int tank(ItemStack torso) {
        // For example, TANK plus TANK_LARGE gives 6000 + 12000 + 24000 = 42000.
        int capacity = BASE_TANK;
        for (ItemStack mounted : modules(torso)) {
            SuitModule module = SuitModule.of(mounted);
            if (module != null) capacity += module.oxygen();
        }
        return capacity;
    }

    /** The most charge the cells hold: the base plus every mounted module. */
    public static int cells(ItemStack torso) {
        int capacity = BASE_CHARGE;
        for (ItemStack mounted : modules(torso)) {
            SuitModule module = SuitModule.of(mounted);
            if (module != null) capacity += module.charge();
        }
        return capacity;
    }

    public static int oxygen(ItemStack torso) {
        // A missing value reads as 0. A stored value above the current capacity reads as the
        // capacity.
        return Math.min(torso.getOrDefault(ModComponents.OXYGEN.get(), 0), tank(torso));
    }

    public static void setOxygen(ItemStack torso, int oxygen) {
        // Writes are clamped to 0 through the tank, so overdrawing or overfilling can't leave it
        // out of range.
        torso.set(ModComponents.OXYGEN.get(), Math.clamp(oxygen, 0, tank(torso)));
    }

    public static int charge(ItemStack torso) {
        return Math.min(torso.getOrDefault(ModComponents.CHARGE.get(), 0), cells(torso));
    }

    public static void setCharge(ItemStack torso, int charge) {
        torso.set(ModComponents.CHARGE.get(), Math.clamp(charge, 0, cells(torso)));
    }

    /**
     * Draws one breath's worth of oxygen.
     *
     * @return whether the suit supplied air; {@code false} when the suit isn't worn or the tank is empty
     */
    static boolean breathe(LivingEntity entity) {
        if (!worn(entity)) return false;
        ItemStack torso = torso(entity);
        int oxygen = oxygen(torso);
        // An empty tank fails even with a recycler, because the free breaths below only spare
        // oxygen that is already there.
        if (oxygen <= 0) return false;
        if (count(torso, SuitModule.RECYCLER) > 0 && entity.tickCount % 3 == 0) return true;
        // With both the recycler and the gift, ticks divisible by 2 or 3 are free, so only 2 of
        // every 6 ticks draw oxygen.
        if (entity.tickCount % 2 == 0 && entity instanceof ServerPlayer player && Gifts.has(player, "glassbreather"))
            return true;
        setOxygen(torso, oxygen - LifeHooks.oxygenUse(entity, 1));
        return true;
    }

    /** Adds oxygen to the chest piece's tank if it isn't full. */
    static void refill(LivingEntity entity, int amount) {
        ItemStack torso = torso(entity);
        // Only a chest piece is needed, not the full suit. Overflow is clamped: 5900 plus 500 in a
        // base tank gives 6000.
        if (hasTank(torso) && oxygen(torso) < tank(torso)) setOxygen(torso, oxygen(torso) + amount);
    }

    /** The fraction of a heat or cold exposure the suit blocks. */
    static float shield(LivingEntity entity, float danger) {
        return shield(entity, danger, 1F);
    }

    /** The shield, spending charge less often the lower the rate is. */
    static float shield(LivingEntity entity, float danger, float biome) {
        if (!worn(entity)) return 0F;
        ItemStack torso = torso(entity);
        float value = BASE_SHIELD;
        // Positive danger is heat and calls for coolers. Zero or below is cold and calls for
        // heaters. Thermal modules count for both.
        int coils = count(torso, danger > 0 ? SuitModule.COOLER : SuitModule.HEATER)
                + count(torso, SuitModule.THERMAL);
        if (coils > 0 && charge(torso) >= 1) {
            // Lower rates spread the drain out. A rate of 0.25 spends one charge every 4th tick,
            // and 0.3 every 3rd (rounded from 3.33). Rates at or below 0.01 cap this at every
            // 100th tick.
            int drain = biome >= 1F ? 1 : Math.max(1, Math.round(1F / Math.max(biome, 0.01F)));
            if (drain == 1 || entity.tickCount % drain == 0) setCharge(torso, charge(torso) - 1);
            // The full bonus applies on ticks that spend no charge too. With the base of 0.6, one
            // coil already reaches the 1.0 cap.
            value += 0.4F * coils;
        }
        return Math.min(1F, value);
    }

    /** The same fraction as the shield, without spending any charge. */
    static float guard(LivingEntity entity, float danger) {
        if (!worn(entity)) return 0F;
        ItemStack torso = torso(entity);
        int coils = count(torso, danger > 0 ? SuitModule.COOLER : SuitModule.HEATER)
                + count(torso, SuitModule.THERMAL);
        // This must stay the same formula as shield, minus the drain, or previews will disagree
        // with actual protection.
        float reliefs = coils > 0 && charge(torso) >= 1 ? 0.4F * coils : 0F;
        return Math.min(1F, BASE_SHIELD + reliefs);
    }

    /** Whether the suit's anti-grav is mounted and charged. */
    public static boolean eases(LivingEntity entity) {
        if (!worn(entity)) return false;
        ItemStack torso = torso(entity);
        return count(torso, SuitModule.ANTIGRAV) > 0 && charge(torso) > 0;
    }

    /** Whether the worn suit has a screen module mounted. */
    public static boolean screened(LivingEntity entity) {
        return worn(entity) && count(torso(entity), SuitModule.SCREEN) > 0;
    }

    /** Whether the worn suit has a coating module mounted. */
    public static boolean coated(LivingEntity entity) {
        return worn(entity) && count(torso(entity), SuitModule.COATING) > 0;
    }

    /** Spends one charge on the anti-grav when the value exceeds one. */
    static void hover(LivingEntity entity, float drop) {
        if (drop > 1F && eases(entity)) {
            ItemStack torso = torso(entity);
            setCharge(torso, charge(torso) - 1);
        }
    }

    /** Charges the cells from solar modules while it's bright and the sky is visible. */
    static void sunbathe(LivingEntity entity) {
        ItemStack torso = torso(entity);
        if (!hasTank(torso)) return;
        int panels = count(torso, SuitModule.SOLAR);
        // Only a chest piece is needed. The sky is tested from the block above the entity's feet.
        if (panels <= 0 || !entity.level().isBrightOutside()
                || !entity.level().canSeeSky(entity.blockPosition().above())) return;
        setCharge(torso, charge(torso) + SUNLIGHT * panels);
    }
}
