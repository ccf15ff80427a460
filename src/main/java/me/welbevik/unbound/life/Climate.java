package me.welbevik.unbound.life;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.addon.LifeHooks;
import me.welbevik.unbound.entity.SealedCabin;
import me.welbevik.unbound.network.ClimatePayload;
import me.welbevik.unbound.notice.Notice;
import me.welbevik.unbound.platform.Services;
import me.welbevik.unbound.registry.ModAttributes;
import me.welbevik.unbound.space.small.SmallClimate;
import me.welbevik.unbound.space.station.order.Gifts;
import me.welbevik.unbound.world.Gravity;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;

/**
 * The <b>climate</b> of a dimension: its {@link ModAttributes#HEAT heat} and
 * {@link ModAttributes#ACID acid}. The player's {@link #exposure(ServerPlayer)}
 * slowly grows towards the heat and recovers when it is gone; the suit and the
 * diet shield against it.
 * <p>
 * Strong cold {@link #slow(ServerPlayer, float) slows} walking, mining and
 * attacking; past {@link #HARM} the climate <b>hurts</b>.
 * <p>
 * {@link #strike(ServerPlayer, float)} pushes the exposure by a blow, up to
 * {@link #STRIKE_LIMIT}, at most once every {@link #STRIKE_GAP} ticks.
 */
public final class Climate {

    /** The damage type of <b>overheating</b>. */
    public static final ResourceKey<DamageType> HEAT =
            ResourceKey.create(Registries.DAMAGE_TYPE, ModCommon.id("heat"));

    /** The damage type of <b>acid</b>. */
    public static final ResourceKey<DamageType> ACID =
            ResourceKey.create(Registries.DAMAGE_TYPE, ModCommon.id("acid"));

    /** The {@link #acidity} from which the acid hurts. */
    public static final float CORRODE = 0.5F;

    /** How many ticks it takes an ambient acid of {@code 1.0} to fill the body. */
    private static final float ACID_FULL = 200.0F;

    /** How much acidity recovers over {@link #ACID_FULL} ticks while protected. */
    private static final float ACID_RECOVERY = 3.0F;

    /** The cold exposure from which the player is {@link #slow slowed}. */
    public static final float SLOW = 0.55F;

    /** The exposure from which the climate hurts. */
    public static final float HARM = 0.85F;

    /** The exposure at which the player is warned. */
    private static final float WARN = 0.25F;

    /** The acidity at which the player is warned, before the acid hurts. */
    private static final float ACID_WARN = 0.15F;

    /** How many ticks it takes a heat of {@code 1.0} to fill the exposure. */
    private static final float FULL_EXPOSURE = 1200.0F;

    /** How much exposure recovers over {@link #FULL_EXPOSURE} ticks. */
    private static final float RECOVERY = 2.5F;

    /** How often, in ticks, the climate hurts. */
    private static final int HURT_EVERY = 40;

    /**
     * One id for the modifier on all three attributes, so slow can find, update and remove it on
     * each.
     */
    private static final Identifier COLD   = ModCommon.id("cold");

    /** The current exposure of each player, {@code -1} ... {@code 1}. */
    private static final Map<UUID, Float> EXPOSURE = new HashMap<>();

    /** The current acidity of each player, {@code 0} ... {@code 1}. */
    private static final Map<UUID, Float> ACIDITY = new HashMap<>();
    /** What was <b>last sent</b> to the client. */
    private static final Map<UUID, Float> SENT  = new HashMap<>();
    /**
     * NaN as the default in tick forces a send on the first tick and after set or setAcid clear an
     * entry.
     */
    private static final Map<UUID, Float> SENT_ACID = new HashMap<>();

    /** The largest exposure a {@link #strike(ServerPlayer, float) blow} can push to. */
    public static final float STRIKE_LIMIT = 0.7F;

    /** The minimum number of ticks between two {@link #strike(ServerPlayer, float) blows}. */
    private static final int STRIKE_GAP = 40;

    /**
     * The game time of each player's last blow that moved the exposure.
     */
    private static final Map<UUID, Long> STRUCK = new HashMap<>();

    private Climate() {}

    /** The heat of the dimension. */
    public static float heat(Level level) {
        return level.environmentAttributes().getDimensionValue(ModAttributes.HEAT.get());
    }

    /**
     * The current exposure of the player, {@code -1} ... {@code 1} - minus:
     * cold, plus: heat.
     */
    public static float exposure(ServerPlayer player) {
        return EXPOSURE.getOrDefault(player.getUUID(), 0.0F);
    }

    /** The acid of the dimension. */
    public static float acid(Level level) {
        return level.environmentAttributes().getDimensionValue(ModAttributes.ACID.get());
    }

    /** How much acid, {@code 0.0} ... {@code 1.0}, the body has been filled with. */
    public static float acidity(ServerPlayer player) {
        return ACIDITY.getOrDefault(player.getUUID(), 0.0F);
    }

    /**
     * The heat the player feels at their place, before suit and diet: the dimension's heat after
     * the place's rules, the shelter and addon listeners. {@code 0} off the server.
     */
    public static float local(ServerPlayer player) {
        return player.level() instanceof ServerLevel level ? felt(player, level).heat() : 0.0F;
    }

    /** The felt heat at the player's place and the share of it that reaches them. */
    private static ClimatePlaces.Local felt(ServerPlayer player, ServerLevel level) {
        float raw = SmallClimate.heat(player, heat(level));
        float local = 1.0f;
        ClimatePlaces.Rule rule = ClimatePlaces.rule(level.dimension());
        if (rule != null) {
            ClimatePlaces.Local at = rule.at(player, raw);
            raw = at.heat();
            local = at.share();
        }
        // With zero raw heat the dungeon shelter is not measured and the share is 1. Otherwise the
        // lower share wins: place 1 and dungeon 0.1 turn heat 0.8 into 0.08.
        float share = raw == 0.0F ? 1.0F : Math.min(local, DungeonShelter.share(player));
        return new ClimatePlaces.Local(LifeHooks.climate(player, raw * share, share), share);
    }

    /**
     * The climate tick of the player: updates the exposure and acidity,
     * slows and hurts, and syncs the values to the client when they change.
     */
    public static void tick(ServerPlayer player) {
        if (!(player.level() instanceof ServerLevel level)) return;

        Suit.sunbathe(player);

        Suit.hover(player, Gravity.factor(level, player.position()));

        ClimatePlaces.Local felt = felt(player, level);
        float share = felt.share();
        float heat = felt.heat();
        float exposure = exposure(player);

        // Safe players gain no exposure but still recover, and the same flag protects them from
        // acid in corrode.
        boolean safe = player.getAbilities().invulnerable || player.isSpectator()
                || player.getVehicle() instanceof SealedCabin
                || AirZones.of(level).covers(level, player.getEyePosition());
        // The heat is scaled by what the suit and diet let through. Heat 1 with suit shield 0.5
        // and diet shield 0.6 gives rate 1 × 0.5 × 0.4 = 0.2.
        float rate = safe || heat == 0 ? 0
                : heat * (1 - Suit.shield(player, heat, share)) * (1 - Diet.shield(player, heat));
        // giantkin do not take cold
        if (rate < 0 && Gifts.has(player, "giantkin")) {
            // Only a cold rate is cancelled; heat still applies.
            rate = 0;
        }

        // recover without heat, or while the heat pulls the other way
        if (rate == 0 || Math.signum(rate) != Math.signum(exposure) && exposure != 0) {
            // One step is 2.5 / 1200 per tick, so exposure 1 takes 480 ticks to reach 0. Heat
            // pulling the other way gets this recovery and its own push below.
            exposure = Mth.approach(exposure, 0, RECOVERY / FULL_EXPOSURE);
        }
        // Captured after recovery, so the warning compares against the recovered value.
        float was = exposure;
        // Unshielded heat 1 takes exposure from 0 to 1 in 1200 ticks. The result is clamped to -1
        // ... 1.
        if (rate != 0) exposure = Mth.clamp(exposure + rate / FULL_EXPOSURE, -1, 1);

        // warn once, when crossing into the warning range
        if (Math.abs(was) < WARN && Math.abs(exposure) >= WARN) {
            // The warning fires only on the tick the magnitude first reaches 0.25. Dropping below
            // and rising again warns again.
            Notice.send(player, Notice.Kind.WARN,
                    Component.translatable("message.unbound" + (exposure > 0 ? ".climate.overheat" : ".climate.freeze")));
        }

        EXPOSURE.put(player.getUUID(), exposure);
        // Called every tick so the cold modifier is removed once the exposure recovers.
        slow(player, exposure);

        // At most one damage every 40 ticks, on player ticks divisible by 40, not on the tick HARM
        // is first reached.
        if (Math.abs(exposure) >= HARM && player.tickCount % HURT_EVERY == 0) {
            player.hurtServer(level, exposure > 0
                            ? new DamageSource(level.registryAccess().lookupOrThrow(Registries.DAMAGE_TYPE).getOrThrow(HEAT))
                            : level.damageSources().freeze(),
                    1.0F);
        }

        float corrosive = corrode(player, level, safe);

        // send only when the values changed noticeably or dropped to zero
        float last = SENT.getOrDefault(player.getUUID(), Float.NaN);
        float lastAcid = SENT_ACID.getOrDefault(player.getUUID(), Float.NaN);
        // Changes of 0.01 or less are not sent, but a value reaching exactly 0 is. Both values are
        // always sent and recorded together.
        if (Float.isNaN(last) || Math.abs(last - exposure) > 0.01F
                || (exposure == 0 && last != 0)
                || Float.isNaN(lastAcid) || Math.abs(lastAcid - corrosive) > 0.01F
                || (corrosive == 0 && lastAcid != 0)) {
            SENT.put(player.getUUID(), exposure);
            SENT_ACID.put(player.getUUID(), corrosive);
            Services.NETWORK.sendToPlayer(player, new ClimatePayload(exposure, corrosive));
        }
    }

    /**
     * Updates the acidity of the player from the {@link #ACID} of the
     * dimension and hurts from {@link #CORRODE}. Returns the new acidity.
     */
    private static float corrode(ServerPlayer player, ServerLevel level, boolean safe) {
        float acid = acid(level);
        float acidity = acidity(player);

        // protected by safety, no acid, a coated suit, Acid Ward or an acid zone
        boolean held = safe || acid == 0 || Suit.coated(player) || Diet.acidWard(player)
                || AcidZones.of(level).covers(level, player.getEyePosition());
        float was = acidity;
        // Unprotected, acid 1 fills the body in 200 ticks and reaches CORRODE (0.5) in 100.
        // Protected, it recovers 3 / 200 per tick, so from 1 it clears in about 67 ticks.
        acidity = held
                ? Mth.approach(acidity, 0.0F, ACID_RECOVERY / ACID_FULL)
                : Math.min(1.0F, acidity + acid / ACID_FULL);
        // warn once, on the way up
        if (was < ACID_WARN && acidity >= ACID_WARN) {
            Notice.send(player, Notice.Kind.WARN, Component.translatable("message.unbound.climate.acid"));
        }
        ACIDITY.put(player.getUUID(), acidity);

        // At most one damage every 40 ticks, like the heat.
        if (acidity >= CORRODE && player.tickCount % HURT_EVERY == 0) {
            player.hurtServer(level, new DamageSource(
                    level.registryAccess().lookupOrThrow(Registries.DAMAGE_TYPE).getOrThrow(ACID)), 1.0F);
        }
        return acidity;
    }

    /**
     * Adds acid to the body from outside. {@code false} when the player is
     * protected and nothing was added.
     */
    public static boolean douse(ServerPlayer player) {
        // Unlike corrode, a cabin or an acid zone does not block a douse.
        if (player.getAbilities().invulnerable || player.isSpectator() || Suit.coated(player)
                || Diet.acidWard(player)) return false;
        // Each douse adds 0.25, capped at 1. No warning is sent here, and corrode compares against
        // the value after the jump.
        ACIDITY.put(player.getUUID(), Math.min(1.0F, acidity(player) + 0.25F));
        return true;
    }

    /**
     * Applies the cold <b>sluggishness</b> - a modifier on movement, block
     * breaking and attack speed.
     */
    private static void slow(ServerPlayer player, float exposure) {
        // only when the cold is past SLOW
        float strength = Mth.clamp((-exposure - SLOW) / (1 - SLOW), 0, 1);
        // Strength is 0 at exposure -0.55 and 1 at -1. At -0.775 it is 0.5, so each attribute is
        // cut by 27.5%.
        double amount = -0.55 * strength;
        boolean ill = strength > 0;
        // A player missing one of these attributes is skipped for that attribute.
        for (Holder<Attribute> attribute : List.of(Attributes.MOVEMENT_SPEED, Attributes.BLOCK_BREAK_SPEED, Attributes.ATTACK_SPEED)) {
            AttributeInstance instance = player.getAttribute(attribute);
            if (instance == null) continue;
            AttributeModifier existing = instance.getModifier(COLD);
            if (!ill) {
                if (existing != null) instance.removeModifier(COLD);
            } else if (existing == null || Math.abs(existing.amount() - amount) > 0.01) {
                // The modifier is re-added only when the amount moved by more than 0.01, not on
                // every tick. It is transient, so it is not saved with the player.
                instance.addOrUpdateTransientModifier(new AttributeModifier(
                        COLD, amount, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
            }
        }
    }

    /**
     * Pushes the player's exposure by a <b>blow</b> of the given heat,
     * up to {@link #STRIKE_LIMIT}.
     *
     * @return the fraction of the blow absorbed by the {@link Suit} and the {@link Diet}.
     */
    public static float strike(ServerPlayer player, float amount) {
        // Returning 1 tells the caller the whole blow was absorbed.
        if (amount == 0 || player.getAbilities().invulnerable || player.isSpectator()) return 1;
        // The two shields combine multiplicatively: suit 0.5 and diet 0.6 give 1 - 0.5 × 0.4 =
        // 0.8.
        float fraction = 1 - (1 - Suit.guard(player, amount)) * (1 - Diet.shield(player, amount));
        long now = player.level().getGameTime();
        Long last = STRUCK.get(player.getUUID());
        // a fully absorbed blow or one within the gap changes nothing;
        // a last strike in the future does not block
        if (fraction >= 1 || (last != null && now >= last && now - last < STRIKE_GAP)) return fraction;

        float exposure = exposure(player);
        // The limit takes the blow's sign: 0.7 for heat, -0.7 for cold.
        float limit = Math.signum(amount) * STRIKE_LIMIT;
        // Exposure already at or past the limit in the blow's direction is left alone, and the gap
        // is not restarted.
        if (amount < 0 ? exposure <= limit : exposure >= limit) return fraction;

        // Exposure 0.2 hit by 1 with fraction 0.8 moves to 0.4. A blow of 3 would reach 0.8 and is
        // capped at 0.7.
        float moved = exposure + amount * (1 - fraction);
        set(player, amount < 0 ? Math.max(limit, moved) : Math.min(limit, moved));
        // The gap starts only from a blow that actually set the exposure.
        STRUCK.put(player.getUUID(), now);
        return fraction;
    }

    /** Sets the exposure <b>to the given value</b>. */
    public static void set(ServerPlayer player, float value) {
        EXPOSURE.put(player.getUUID(), Mth.clamp(value, -1, 1));
        // Clearing the sent value forces tick to send the new exposure.
        SENT.remove(player.getUUID());
    }

    /** Sets the acidity, like {@link #set}. */
    public static void setAcid(ServerPlayer player, float value) {
        ACIDITY.put(player.getUUID(), Mth.clamp(value, 0, 1));
        // Clearing the sent value forces tick to send the new acidity.
        SENT_ACID.remove(player.getUUID());
    }

    /** Drops everything kept about the player. */
    public static void forget(ServerPlayer player) {
        // This clears the dungeon shelter cache too; without forget, every map keeps the player's
        // entry.
        DungeonShelter.forget(player);
        EXPOSURE.remove(player.getUUID());
        STRUCK.remove(player.getUUID());
        ACIDITY.remove(player.getUUID());
        SENT.remove(player.getUUID());
        SENT_ACID.remove(player.getUUID());
    }
}
