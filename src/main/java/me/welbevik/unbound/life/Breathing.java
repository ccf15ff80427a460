package me.welbevik.unbound.life;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.entity.SealedCabin;
import me.welbevik.unbound.notice.Notice;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.player.Player;

/**
 * The <b>choking</b> in airless dimensions, as a {@link #begin}/{@link #end}
 * pair around the air supply handling. When the air runs out, the entity
 * takes {@link #VACUUM} damage.
 * <p>
 * Breathing is possible in a sealed cabin, with the
 * {@link Diet#breathes(LivingEntity) Air Reserve} effect, inside an
 * {@link AirZones air zone}, or from the suit ({@link Suit#breathe(LivingEntity)}).
 */
public final class Breathing {

    /** The damage type of <b>suffocation</b> in vacuum. */
    public static final ResourceKey<DamageType> VACUUM = ResourceKey.create(Registries.DAMAGE_TYPE, ModCommon.id("vacuum"));

    /** How much the suit is refilled per tick inside an air zone. */
    private static final int REFILL = 4;

    private Breathing() {}

    /** Who needs oxygen at all. */
    private static boolean needsAir(LivingEntity entity) {
        // Only players without invulnerability and animals need air; every other mob never chokes.
        return switch (entity) {
            case Player player -> !player.getAbilities().invulnerable;
            case Animal animal -> true;
            default -> false;
        };
    }

    /** Whether the entity is out of air this tick. */
    public static boolean begin(LivingEntity entity) {
        // Each early false means the entity is not out of air this tick.
        if (!(entity.level() instanceof ServerLevel level) || !Air.airless(level)
                || !entity.isAlive() || !needsAir(entity)) return false;
        // a sealed cabin has its own air
        if (entity.getVehicle() instanceof SealedCabin) return false;
        if (Diet.breathes(entity)) return false;
        // inside an air zone the suit is refilled
        if (AirZones.of(level).covers(level, entity.getEyePosition())) {
            // The refill comes before Suit.breathe, so inside a zone the suit is never drawn on.
            Suit.refill(entity, REFILL);
            return false;
        }
        boolean out = !Suit.breathe(entity);
        // warn once, while the air supply is still full
        if (out && entity instanceof ServerPlayer player
                && player.getAirSupply() >= player.getMaxAirSupply()) {
            // The warning is sent only while the supply is still full. end() lowers it on later
            // ticks, so the message comes again only after the supply has refilled.
            Notice.send(player, Notice.Kind.WARN,
                    Component.translatable("message.unbound"
                            + (Suit.worn(player)
                                    ? ".breath.empty_suit"
                                    : ".breath.no_suit")));
        }
        return out;
    }

    /**
     * Whether the entity has air right now, read without drawing on the suit or warning anyone:
     * a world with air, a sealed cabin, the Air Reserve effect, an air zone, or a suit with oxygen
     * left.
     */
    public static boolean supplied(LivingEntity entity) {
        if (!(entity.level() instanceof ServerLevel level) || !Air.airless(level)) return true;
        if (entity.getVehicle() instanceof SealedCabin || Diet.breathes(entity)) return true;
        if (AirZones.of(level).covers(level, entity.getEyePosition())) return true;
        return Suit.worn(entity) && Suit.oxygen(Suit.torso(entity)) > 0;
    }

    /**
     * Lowers the air supply outside water and deals {@link #VACUUM damage}
     * when it runs out.
     */
    public static void end(LivingEntity entity) {
        if (!(entity.level() instanceof ServerLevel level)) return;
        // With the eyes in water nothing is changed here.
        if (entity.isEyeInFluid(FluidTags.WATER)) return;
        int air = entity.getAirSupply() - 1;
        // The supply runs down to -20, then resets to 0 with 2 damage. From empty, that is one hit
        // every 20 ticks.
        if (air <= -20) {
            air = 0;
            entity.hurtServer(level, new DamageSource(
                    level.registryAccess().lookupOrThrow(Registries.DAMAGE_TYPE)
                            .getOrThrow(VACUUM)), 2.0F);
        }
        entity.setAirSupply(air);
    }
}
