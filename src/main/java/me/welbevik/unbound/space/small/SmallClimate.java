package me.welbevik.unbound.space.small;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.entity.SealedCabin;
import me.welbevik.unbound.gear.perk.DosePerk;
import me.welbevik.unbound.life.AirZones;
import me.welbevik.unbound.life.Suit;
import me.welbevik.unbound.notice.Notice;
import me.welbevik.unbound.rocket.World;
import me.welbevik.unbound.rocket.Worlds;
import me.welbevik.unbound.space.anomaly.WandererWork;
import me.welbevik.unbound.space.small.io.Volcanoes;
import me.welbevik.unbound.weather.Pelting;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;

import org.jspecify.annotations.Nullable;

/**
 * The small worlds' climates besides plain heat: Io's radiation dose and volcanic fallout,
 * and local heat spots. The suit screens the dose.
 */
public final class SmallClimate {

    private SmallClimate() {
    }

    /** Dose gained per check at full hazard, the suit's factor, and the loss per check when safe. */
    private static final float GAIN = 1.7F, SUIT = .5F, LOSS = 2.5F;

    /** Damage type of radiation sickness; magic damage stands in when it is missing. */
    private static final ResourceKey<DamageType> RADIATION = ResourceKey.create(Registries.DAMAGE_TYPE,
            ModCommon.id("radiation"));

    /** Io's patera biome, where the ground runs hot. */
    private static final ResourceKey<Biome> PATERA = ResourceKey.create(Registries.BIOME, ModCommon.id("io_patera"));
    private static final float PATERA_HEAT = 0.9f;

    /** Radiation dose per player, 0 to 100. */
    private static final Map<UUID, Float> DOSE = new HashMap<>();
    /**
     * Heat overrides per player where the spot differs from the world: Io's patera floor,
     * and the Wanderer's warm zone.
     */
    private static final Map<UUID, Float> LOCAL_HEAT = new HashMap<>();

    /** The world's radiation hazard: only Io has one. */
    public static float radiation(@Nullable World world) {
        // A null world has no hazard.
        return world == Worlds.IO ? 1 : 0;
    }

    /** Whether the level has dense air; Titan only. */
    public static boolean denseAir(Level level) {
        return Worlds.of(level.dimension()) == Worlds.TITAN;
    }

    /** The heat the player feels: a recorded local override, else the world's. */
    public static float heat(ServerPlayer player, float worldHeat) {
        Float local = LOCAL_HEAT.get(player.getUUID());
        return local != null ? local : worldHeat;
    }

    /** The player's current radiation dose. */
    public static float dose(ServerPlayer player) {
        return DOSE.getOrDefault(player.getUUID(), 0f);
    }

    /** Updates a player's local heat, fallout and radiation dose, with its effects and notices. */
    static void check(ServerPlayer player, @Nullable World world) {
        UUID id = player.getUUID();
        // Outside a server level nothing is updated, not even local heat.
        if (!(player.level() instanceof ServerLevel level)) return;

        if (world == Worlds.IO && level.getBiome(player.blockPosition()).is(PATERA)) {
            LOCAL_HEAT.put(id, PATERA_HEAT);
        } else if (world == Worlds.WANDERER && WandererWork.warm(player)) {
            LOCAL_HEAT.put(id, .1f);
        } else {
            // Cleared when neither spot applies, so a patera or warm-zone value never follows the
            // player out.
            LOCAL_HEAT.remove(id);
        }

        if (world == Worlds.IO) io(level, player);

        float hazard = radiation(world);
        float before = DOSE.getOrDefault(id, 0f);
        // No hazard and no dose leaves nothing to build or decay.
        if (hazard <= 0 && before <= 0) return;

        boolean exempt = player.isCreative() || player.isSpectator();
        // Safe: no hazard, under cover, in a sealed cabin or inside an air zone.
        boolean safe = exempt
                || hazard <= 0 || !Pelting.exposed(level, player)
                || player.getVehicle() instanceof SealedCabin
                || AirZones.of(level).covers(level, player.getEyePosition());
        boolean screened = !safe && screened(player);
        float blocked = !safe && !screened
                ? hazard * GAIN * (Suit.worn(player) ? SUIT : 1) * DosePerk.factor(player) : -LOSS;
        float dose = Math.clamp(before + blocked, 0, 100);
        // Only positive doses are kept in the map.
        if (dose <= 0) DOSE.remove(id); else DOSE.put(id, dose);

        // Creative and spectator players count as safe, so their dose still decays, but they get
        // no effects or notices.
        if (exempt) return;
        long time = level.getGameTime();
        // Effects build up with the dose: weakness, hunger, nausea, then damage.
        if (dose >= 25) player.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 60, 0, false, false, true));
        if (dose >= 45) player.addEffect(new MobEffectInstance(MobEffects.HUNGER, 60, 0, false, false, true));
        // Nausea is applied only in the first 20 ticks of every 200.
        if (dose >= 65 && time % 200 < 20) player.addEffect(new MobEffectInstance(MobEffects.NAUSEA, 120, 0, false, false, true));
        // One point of damage, applied only in the first 20 ticks of every 60.
        if (dose >= 85 && time % 60 < 20) {
            player.hurtServer(level, level.registryAccess().lookupOrThrow(Registries.DAMAGE_TYPE)
                    .get(RADIATION).map(DamageSource::new).orElseGet(level.damageSources()::magic), 1f);
        }
        // Warn while exposed; while the dose falls under shelter or screening, say so.
        String warning = "message.unbound.radiation.";
        // Warnings start at a dose of 6 and turn red from 65. They show in the first 20 ticks of
        // every 40.
        if (!safe && !screened && dose >= 6 && time % 40 < 20) {
            Notice.hold(player, Notice.Kind.WARN, Component.translatable(
                            warning + "exposed", Math.round(dose))
                    .withStyle(dose >= 65 ? ChatFormatting.RED : ChatFormatting.GOLD));
        } else if ((screened || safe) && dose > 0 && before > dose && time % 80 < 20) {
            // The hint shows only while the dose is actually falling.
            Notice.hold(player, Notice.Kind.HINT, Component.translatable(
                    warning + (screened ? "screened" : "sheltered"), Math.round(dose))
                    .withStyle(ChatFormatting.AQUA));
        }
    }

    /** Drops sulfur, now and then peleite, near a player exposed within reach of an erupting volcano. */
    private static void io(ServerLevel level, ServerPlayer player) {
        // Only a volcano within 700 blocks is considered.
        Volcanoes.Volcano burst = Volcanoes.nearest(player.getX(), player.getZ(), 700);
        if (burst == null || player.isSpectator()) return;
        // Fallout is tried on one check in nine.
        if (level.getRandom().nextInt(9) != 0) return;
        long time = level.getGameTime();
        // Only a volcano at least half-way into its burst throws fallout.
        if (burst.burst(time) < .5f) return;
        // Example: a volcano 100 high at power 0.5 throws 65 blocks.
        double throwReach = burst.height() * burst.power(time) * 1.3;
        if (burst.distance(player.getX(), player.getZ()) > throwReach) return;
        if (!Pelting.exposed(level, player)) return;

        // Peleite one time in four, sulfur otherwise.
        RandomSource random = level.getRandom();
        String what = random.nextInt(4) == 0 ? "peleite" : "sulfur";
        // The spill lands within 7 blocks on each horizontal axis, 16 blocks above the player.
        ItemEntity spill = new ItemEntity(level, player.getX() + (random.nextDouble() - .5) * 14,
                player.getY() + 16, player.getZ() + (random.nextDouble() - .5) * 14,
                new ItemStack(BuiltInRegistries.ITEM.getValue(ModCommon.id(what))));
        spill.setDefaultPickUpDelay();
        level.addFreshEntity(spill);
    }

    /** Whether the entity's suit screens it from radiation. */
    public static boolean screened(LivingEntity entity) {
        return Suit.screened(entity);
    }

    /** Forgets the player's dose and local heat. */
    public static void forget(ServerPlayer player) {
        DOSE.remove(player.getUUID());
        LOCAL_HEAT.remove(player.getUUID());
    }
}
