/*
 * Abilities keeps one shared instance of each ability under a kind name, so every lookup of a kind
 * returns the same object. Callers resolve a name with of, or list the valid names with kinds. Two
 * helpers serve the abilities themselves: heavy tells whether a target resists being moved, and
 * ammo picks the arrows a bow-style ability would fire.
 */
package me.welbevik.unbound.gear.ability;

import java.util.Map;
import java.util.Set;

import me.welbevik.unbound.creature.boss.BossCreature;

import net.minecraft.tags.ItemTags;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

public final class Abilities {

    /**
     * Map.ofEntries builds an immutable map and throws when the class loads if two entries share a
     * key. Adding a kind therefore needs a name that is not already in this list.
     */
    private static final Map<String, Ability> KINDS = Map.ofEntries(
            Map.entry("spikes", new SpikesAbility()),
            Map.entry("chain", new ChainAbility()),
            Map.entry("wave", new WaveAbility()),
            Map.entry("dash", new DashAbility()),
            Map.entry("bolt", new BoltAbility()),
            Map.entry("venom", new VenomAbility()),
            Map.entry("lash", new LashAbility()),
            Map.entry("summon", new SummonAbility()),
            Map.entry("boomerang", new BoomerangAbility()),
            Map.entry("execute", new ExecuteAbility()),
            Map.entry("slam", new SlamAbility()),
            Map.entry("charm", new CharmAbility()),
            Map.entry("orbit", new OrbitAbility()),
            Map.entry("gather", new GatherAbility()),
            Map.entry("feast", new FeastAbility()),
            Map.entry("squall", new SquallAbility()),
            Map.entry("pounce", new PounceAbility()),
            Map.entry("anvils", new AnvilsAbility()),
            Map.entry("siphon", new SiphonAbility()),
            Map.entry("bloom", new BloomAbility()),
            Map.entry("weight", new WeightAbility()),
            Map.entry("blink", new BlinkAbility()),
            Map.entry("beam", new BeamAbility()),
            Map.entry("fence", new FenceAbility()),
            Map.entry("forging", new ForgingAbility()),
            Map.entry("binding", new BindingAbility()),
            Map.entry("grapple", new GrappleAbility()),
            Map.entry("magnet", new MagnetAbility()),
            Map.entry("comet", new CometAbility()),
            Map.entry("pulse", new PulseAbility()),
            Map.entry("horizon", new HorizonAbility()),
            Map.entry("collapse", new CollapseAbility()),
            Map.entry("dawn", new DawnAbility()),
            Map.entry("millstone", new MillstoneAbility()),
            Map.entry("gate", new GateAbility()),
            Map.entry("palm", new PalmAbility()),
            Map.entry("twin", new TwinAbility()),
            Map.entry("puncture", new PunctureAbility()),
            Map.entry("plume", new PlumeAbility()));

    private Abilities() {}

    /**
     * Returns null for an unrecognised kind, so callers must check the result. The map throws on a
     * null kind instead of returning null.
     */
    public static @Nullable Ability of(String kind) { return KINDS.get(kind); }

    /**
     * The key set cannot be modified, and its iteration order is not specified.
     */
    public static Set<String> kinds() { return KINDS.keySet(); }

    /** Bosses, and creatures with at least the given knockback resistance, count as heavy. */
    public static boolean heavy(LivingEntity target, double kbResThreshold) {
        // The resistance test is inclusive. With a threshold of 0.5, a creature with exactly 0.5
        // knockback resistance counts as heavy. Any boss counts as heavy whatever its resistance.
        return target instanceof BossCreature
                || target instanceof WitherBoss
                || target instanceof EnderDragon
                || target.getAttributeValue(Attributes.KNOCKBACK_RESISTANCE) >= kbResThreshold;
    }

    /** Arrows from the offhand first, else the first arrow stack in the inventory; empty if none. */
    public static ItemStack ammo(Player shooter) {
        if (shooter.getOffhandItem().is(ItemTags.ARROWS)) return shooter.getOffhandItem();
        // Slots are scanned in index order, so the lowest-numbered arrow stack wins.
        for (int i = 0; i < shooter.getInventory().getContainerSize(); i++) {
            ItemStack stack = shooter.getInventory().getItem(i);
            if (stack.is(ItemTags.ARROWS)) return stack;
        }
        // Returns EMPTY rather than null, so callers test the result with isEmpty().
        return ItemStack.EMPTY;
    }
}
