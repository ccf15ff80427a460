package me.welbevik.unbound.gear;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.gear.perk.Perk;
import me.welbevik.unbound.gear.perk.Perks;
import me.welbevik.unbound.item.ArtifactItem;
import me.welbevik.unbound.item.GearArmorItem;
import me.welbevik.unbound.item.GearWeaponItem;
import me.welbevik.unbound.platform.Services;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/**
 * What worn gear does to its wearer: the perks and bonuses of the set tiers reached and of the
 * artifacts worn, run from the player's tick, the damage hooks and deaths. Armor pieces' own
 * numbers and weapons' stats are item attributes and need nothing here.
 */
public final class Gear {

    private static final EquipmentSlot[] ARMOR = {
            EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET};

    /** The modifiers gear gave each player last tick, so those no longer given can be taken back. */
    private static final Map<ServerPlayer, Map<Identifier, Holder<Attribute>>> GRANTED = new WeakHashMap<>();

    /** The height each player left the ground at, or NaN while grounded; landings are measured from it. */
    private static final Map<Player, double[]> FALLS = new WeakHashMap<>();

    /** One worn source of perks and bonuses: a reached set tier or a worn artifact. */
    private record Source(String key, List<GearCatalog.Perk> perks, List<GearCatalog.Bonus> bonuses) {
    }

    /** A perk with its wearer, as the perk hooks take them. */
    private record Active(Perk perk, Perk.Worn worn) {
    }

    private Gear() {
    }

    /** Whether a stack is a piece of gear: a catalog weapon, armor piece or artifact. */
    public static boolean is(ItemStack stack) {
        return stack.getItem() instanceof GearWeaponItem || stack.getItem() instanceof GearArmorItem
                || stack.getItem() instanceof ArtifactItem;
    }

    /** The params of every worn perk of a kind, in wearing order; empty when none is worn. */
    public static List<Params> perks(Player player, Class<? extends Perk> kind) {
        List<Params> found = new ArrayList<>();
        for (Source source : sources(player)) {
            for (GearCatalog.Perk perk : source.perks()) {
                if (kind.isInstance(Perks.of(perk.kind()))) {
                    found.add(perk.params());
                }
            }
        }
        return found;
    }

    /** Runs the worn perks, keeps the gear's modifiers in step with what is worn, and notices landings. */
    public static void tick(ServerPlayer player) {
        List<Active> active = active(player);
        Map<Identifier, Holder<Attribute>> granted = new HashMap<>();
        for (Active each : active) {
            each.perk().tick(each.worn());
            each.perk().bonuses(each.worn(), (attribute, modifier) -> grant(player, granted, attribute, modifier));
        }
        for (Source source : sources(player)) {
            for (int i = 0; i < source.bonuses().size(); i++) {
                GearCatalog.Bonus bonus = source.bonuses().get(i);
                Holder<Attribute> attribute = attribute(bonus.attribute());
                // An unknown attribute leaves the bonus off, as on the items.
                if (attribute == null) continue;
                grant(player, granted, attribute, new AttributeModifier(
                        ModCommon.id("gear/" + source.key() + "/bonus/" + i), bonus.amount(), operation(bonus.operation())));
            }
        }
        Map<Identifier, Holder<Attribute>> before = GRANTED.put(player, granted);
        if (before != null) {
            before.forEach((id, attribute) -> {
                if (granted.containsKey(id)) return;
                AttributeInstance instance = player.getAttribute(attribute);
                if (instance != null) instance.removeModifier(id);
            });
        }
        land(player, active);
    }

    /**
     * The damage a living entity takes after gear has had its say: the attacker's perks first,
     * then the wearer's own, and the wearer's hurt hooks once a hit still lands.
     */
    public static float damage(LivingEntity target, DamageSource source, float amount) {
        if (target.level().isClientSide()) return amount;
        float out = amount;
        if (source.getEntity() instanceof ServerPlayer attacker && attacker != target) {
            for (Active each : active(attacker)) {
                out = each.perk().outgoing(each.worn(), target, source, out);
            }
        }
        if (target instanceof ServerPlayer player) {
            List<Active> active = active(player);
            for (Active each : active) {
                out = each.perk().incoming(each.worn(), source, out);
            }
            if (out > 0F) {
                for (Active each : active) {
                    each.perk().hurt(each.worn(), source, out);
                }
            }
        }
        // Perks may lower damage to nothing but never below it.
        return Math.max(0F, out);
    }

    /** A kill feeds mastery to the gear weapon the killer holds in the main hand. */
    public static void died(LivingEntity victim, DamageSource source) {
        if (!(source.getEntity() instanceof ServerPlayer killer) || killer == victim) return;
        ItemStack tool = killer.getMainHandItem();
        if (tool.getItem() instanceof GearWeaponItem weapon) {
            Weapons.grant(killer, tool, weapon.spec(), Weapons.xpFor(victim));
        }
    }

    /**
     * Measures the player's fall from here again, as a leap, a glide or a rescue does, so a
     * landing only counts the height fallen since.
     */
    public static void resetFall(Player player) {
        double[] fall = FALLS.computeIfAbsent(player, p -> new double[] {Double.NaN});
        fall[0] = grounded(player) ? Double.NaN : player.getY();
    }

    /** A registered attribute by id, or null for an unknown or malformed one. */
    public static @Nullable Holder<Attribute> attribute(String id) {
        Identifier name = Identifier.tryParse(id);
        if (name == null) return null;
        return BuiltInRegistries.ATTRIBUTE.get(name).<Holder<Attribute>>map(holder -> holder).orElse(null);
    }

    /** A modifier operation by its data name; anything unknown adds a plain value. */
    public static AttributeModifier.Operation operation(String name) {
        return switch (name) {
            case "add_multiplied_base" -> AttributeModifier.Operation.ADD_MULTIPLIED_BASE;
            case "add_multiplied_total" -> AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL;
            default -> AttributeModifier.Operation.ADD_VALUE;
        };
    }

    /**
     * The set tiers reached, by pieces worn in their own slots, then the worn artifacts. Keys are
     * the set or artifact id, so two copies of one artifact share cooldowns and modifiers rather
     * than stacking.
     */
    private static List<Source> sources(Player player) {
        List<Source> sources = new ArrayList<>();
        Map<String, Integer> counts = new HashMap<>();
        Map<String, GearCatalog.ArmorSet> sets = new HashMap<>();
        for (EquipmentSlot slot : ARMOR) {
            if (player.getItemBySlot(slot).getItem() instanceof GearArmorItem armor && armor.piece().slot() == slot) {
                counts.merge(armor.set().id(), 1, Integer::sum);
                sets.putIfAbsent(armor.set().id(), armor.set());
            }
        }
        counts.forEach((id, count) -> {
            for (GearCatalog.Tier tier : sets.get(id).tiers()) {
                if (count >= tier.count()) {
                    sources.add(new Source(id + "/" + tier.count(), tier.perks(), tier.bonuses()));
                }
            }
        });
        for (ItemStack stack : Services.ARTIFACTS.worn(player)) {
            if (stack.getItem() instanceof ArtifactItem artifact) {
                sources.add(new Source(artifact.spec().id(), artifact.spec().perks(), artifact.spec().bonuses()));
            }
        }
        return sources;
    }

    /** Every worn perk of a known kind, each with its own key on the player's clock. */
    private static List<Active> active(ServerPlayer player) {
        List<Active> active = new ArrayList<>();
        GearClock clock = GearClock.of(player);
        for (Source source : sources(player)) {
            for (int i = 0; i < source.perks().size(); i++) {
                GearCatalog.Perk perk = source.perks().get(i);
                Perk kind = Perks.of(perk.kind());
                // An unknown kind is skipped, so a typo in the catalog costs one perk only.
                if (kind == null) continue;
                active.add(new Active(kind, new Perk.Worn(player, perk.params(), source.key() + "/" + i, clock)));
            }
        }
        return active;
    }

    private static void grant(ServerPlayer player, Map<Identifier, Holder<Attribute>> granted,
            Holder<Attribute> attribute, AttributeModifier modifier) {
        AttributeInstance instance = player.getAttribute(attribute);
        if (instance == null) return;
        granted.put(modifier.id(), attribute);
        // Only a changed modifier is written, so an unchanged one is not synced again every tick.
        if (!modifier.equals(instance.getModifier(modifier.id()))) {
            instance.addOrUpdateTransientModifier(modifier);
        }
    }

    /** Hands the height fallen to the land hooks when the player touches down. */
    private static void land(ServerPlayer player, List<Active> active) {
        double[] fall = FALLS.computeIfAbsent(player, p -> new double[] {Double.NaN});
        if (!grounded(player)) {
            fall[0] = Double.isNaN(fall[0]) ? player.getY() : Math.max(fall[0], player.getY());
            return;
        }
        double distance = fall[0] - player.getY();
        fall[0] = Double.NaN;
        // Water, ladders, riding and flight end a fall without a landing.
        if (!player.onGround() || !(distance > 0D)) return;
        for (Active each : active) {
            each.perk().land(each.worn(), distance);
        }
    }

    private static boolean grounded(Player player) {
        return player.onGround() || player.isInWater() || player.isInLava() || player.onClimbable()
                || player.isPassenger() || player.getAbilities().flying || player.isFallFlying();
    }
}
