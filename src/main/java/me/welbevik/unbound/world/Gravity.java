package me.welbevik.unbound.world;

import me.welbevik.unbound.addon.LifeHooks;
import me.welbevik.unbound.gear.perk.BuoyPerk;
import me.welbevik.unbound.life.Suit;
import me.welbevik.unbound.life.ZeroG;
import me.welbevik.unbound.registry.ModAttributes;
import me.welbevik.unbound.space.focus.Focus;
import me.welbevik.unbound.space.station.own.OwnStations;
import me.welbevik.unbound.space.stellar.SwarmArchive;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * The one reading of how hard the ground pulls right here. A stellar field
 * ({@link GravityPlaces}) sets the ambient pull; own stations, swarm
 * archives and focus cores hold one-g; a gravity well overrides the rest
 * wherever one reaches.
 */
public final class Gravity {
    /**
     * Static-only holder; never instantiated.
     */
    private Gravity() {
    }

    /**
     * The world's ambient pull, with no place context.
     */
    public static float factor(Level level) {
        return level.environmentAttributes().getDimensionValue(ModAttributes.GRAVITY.get());
    }

    /**
     * Order matters: own stations, swarm archives and focus cores return one-g before any well is
     * asked, and a well reaching pos beats the stellar and dimension value.
     */
    public static float factor(Level level, Vec3 pos) {
        // Our own station keeps one-g.
        if (OwnStations.gravity(level, pos)) return 1f;
        float ambient = GravityPlaces.at(level, pos);
        // NaN means no stellar field claims pos, so the dimension's own value applies.
        if (Float.isNaN(ambient)) ambient = factor(level);
        if (SwarmArchive.gravity(level, pos)) return 1f;
        if (Focus.gravity(level, pos)) return 1f;
        // Skips the per-level lookup while no generator is registered in any level.
        if (GravityWells.none()) return ambient;
        float pulled = GravityWells.of(level).strength(level, pos);
        return Float.isNaN(pulled) ? ambient : pulled;
    }

    /** Gravity felt by this body; addons may change it through LifeEvents.GRAVITY. */
    public static float factor(Entity entity) {
        return LifeHooks.gravity(entity, felt(entity));
    }

    private static float felt(Entity entity) {
        // A clamped entity feels one-g.
        if (ZeroG.clamped(entity)) return 1f;
        float factor = factor(entity.level(), entity.position());
        // Only pulls above one-g are eased, and only for living entities; weaker pulls pass
        // through unchanged.
        if (factor <= 1f || !(entity instanceof LivingEntity living)) return factor;
        if (Suit.eases(living)) return 1f;
        float given = BuoyPerk.share(living);
        // NaN share means no buoy effect. Otherwise, factor 3 with share 0.5 gives 1 + 2 × 0.5 =
        // 2.
        if (Float.isNaN(given)) return factor;
        // Only the pull above one-g is scaled down by the buoy's share.
        return 1f + (factor - 1f) * (1f - given);
    }
}
