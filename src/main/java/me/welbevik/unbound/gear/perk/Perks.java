package me.welbevik.unbound.gear.perk;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;

import me.welbevik.unbound.creature.Creature;
import me.welbevik.unbound.creature.boss.BossCreature;
import me.welbevik.unbound.event.Events;
import me.welbevik.unbound.gear.GearFx;
import me.welbevik.unbound.gear.Params;
import me.welbevik.unbound.gear.Strike;
import me.welbevik.unbound.registry.ModSounds;
import me.welbevik.unbound.weather.Weathers;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.EntityTypeTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.phys.AABB;

import org.jspecify.annotations.Nullable;

/**
 * The perk kinds gear can carry, looked up by their name.
 */
public final class Perks {

    /**
     * Each instance here is shared by every wearer of that kind, so per-wearer state cannot live
     * in a perk's fields. Map.ofEntries makes the map immutable and throws at class load if a name
     * is listed twice.
     */
    private static final Map<String, Perk> KINDS = Map.ofEntries(
            Map.entry("effect", new EffectPerk()),
            Map.entry("shell", new ShellPerk()),
            Map.entry("impact", new ImpactPerk()),
            Map.entry("guard", new GuardPerk()),
            Map.entry("bane", new BanePerk()),
            Map.entry("flash", new FlashPerk()),
            Map.entry("sink", new SinkPerk()),
            Map.entry("when", new WhenPerk()),
            Map.entry("shock", new ShockPerk()),
            Map.entry("reveal", new RevealPerk()),
            Map.entry("breath", new BreathPerk()),
            Map.entry("reflect", new ReflectPerk()),
            Map.entry("thorns", new ThornsPerk()),
            Map.entry("mend", new MendPerk()),
            Map.entry("leap", new LeapPerk()),
            Map.entry("hush", new HushPerk()),
            Map.entry("ward", new WardPerk()),
            Map.entry("cleanse", new CleansePerk()),
            Map.entry("buoy", new BuoyPerk()),
            Map.entry("dose", new DosePerk()),
            Map.entry("magnetic", new MagneticPerk()),
            Map.entry("glide", new GlidePerk()),
            Map.entry("bask", new BaskPerk()),
            Map.entry("seek", new SeekPerk()),
            Map.entry("dense", new DensePerk()),
            Map.entry("chrono", new ChronoPerk()),
            Map.entry("rescue", new RescuePerk()),
            Map.entry("lava", new LavaPerk()),
            Map.entry("lantern", new LanternPerk()),
            Map.entry("axis", new AxisPerk()));

    private Perks() {
    }

    /**
     * Returns null for an unregistered name. A null name throws, because an immutable map rejects
     * null keys.
     */
    public static @Nullable Perk of(String kind) {
        return KINDS.get(kind);
    }

    /**
     * The set is unmodifiable and its iteration order is unspecified, so nothing should depend on
     * the order of kinds.
     */
    public static Set<String> kinds() {
        return KINDS.keySet();
    }

    /** Keep a potion effect up while the gear is worn (always, only while falling, in the dark, or in given weather). */
    static final class EffectPerk implements Perk {

        @Override
        public void tick(Perk.Worn worn) {
            var player = worn.player();
            var params = worn.params();
            // An effect id that is not registered makes this perk a no-op rather than an error.
            Holder<MobEffect> effect = BuiltInRegistries.MOB_EFFECT
                    .get(Identifier.parse(params.text("effect", "minecraft:night_vision")))
                    .<Holder<MobEffect>>map(holder -> holder)
                    .orElse(null);
            if (effect == null) {
                return;
            }
            var current = player.getEffect(effect);
            // The level is the amplifier, so 0 means level I.
            var level = params.whole("level", 0);
            double falling = params.number("falling", -1D);
            // The default of -1 turns the falling variant off, and 0 applies it on any airborne
            // tick. Unlike the steady path below, this runs every tick rather than once a second.
            if (falling >= 0D) {
                // falling variant: keep the effect up while airborne after falling far enough;
                // an ambient effect at this level with at most 260 ticks left counts as ours
                // and is removed again once the wearer is no longer falling
                boolean on = current != null && current.isAmbient()
                        && current.getAmplifier() == level && current.getDuration() <= 260;
                boolean airborne = !player.onGround() && !player.isInWater()
                        && !player.getAbilities().flying && !player.isFallFlying();
                if (airborne && (player.fallDistance >= falling || on)) {
                    // Our effect is re-added at 260 only once it drops below 230. It is not
                    // re-added every tick, and the 260 ceiling keeps the "ours" test above from
                    // matching a longer effect from elsewhere.
                    if (current == null || current.getDuration() < 230) {
                        player.addEffect(new MobEffectInstance(effect, 260, level, true, false, true));
                    }
                } else if (on) {
                    player.removeEffect(effect);
                }
                return;
            }
            // dark/weather gate: only keep the effect up while its condition holds; an effect we
            // applied ourselves is dropped once the condition is gone
            if (params.whole("dark", -1) >= 0 || !params.text("weather", "").isEmpty()) {
                boolean on = current != null && current.isAmbient()
                        && current.getAmplifier() == level && current.getDuration() <= 260;
                if (!wanted(player, params, on)) {
                    // Our effect is removed only once at least 25 ticks have passed since it was
                    // last set to 260.
                    if (on && current.getDuration() <= 235) {
                        player.removeEffect(effect);
                    }
                    return;
                }
            }
            // Refreshes once a second. With a 260 duration and a 230 threshold, at least about 210
            // ticks always remain between checks, so the effect never lapses. A weaker amplifier
            // is upgraded at the same check.
            if (player.tickCount % 20 != 0) {
                return;
            }
            if (current == null || current.getDuration() < 230 || current.getAmplifier() < level) {
                player.addEffect(new MobEffectInstance(effect, 260, level, true, false, true));
            }
        }

        /** Whether the dark/weather condition of a params set is currently met by the wearer. */
        private static boolean wanted(ServerPlayer player, Params params, boolean on) {
            int dark = params.whole("dark", -1);
            if (dark >= 0) {
                int light = WhenPerk.light(player, params);
                // With dark 7, the effect turns on at light 7 or less. Once on, it is kept through
                // light 10 and dropped at 11.
                if (light <= dark || on && light <= dark + 3) {
                    return true;   // hysteresis: once on, it stays on until the light rises 3 above the limit
                }
            }
            String weather = params.text("weather", "");
            if (!weather.isEmpty()) {
                // Weather is a comma list, and any one entry suffices. Dark and weather are also
                // alternatives, so either condition keeps the effect up.
                for (String need : weather.split(",")) {
                    String id = need.trim();
                    if (Weathers.strength(player.level(), id) > 0.25F
                            || Events.find(player.level(), id) != null) {
                        return true;
                    }
                }
            }
            return false;
        }
    }

    /** Reduce incoming damage while sneaking, unless it bypasses armor. */
    static final class ShellPerk implements Perk {

        @Override
        public float incoming(Perk.Worn worn, DamageSource source, float amount) {
            if (!worn.player().isCrouching() || source.is(DamageTypeTags.BYPASSES_ARMOR)) {
                return amount;
            }
            // With the default reduce 0.4, a 10-point hit becomes 6.
            return amount * (1F - worn.params().decimal("reduce", 0.4F));
        }
    }

    /**
     * Seismic landing: part of the fall damage is absorbed, and a landing from high enough hurts
     * and knocks back the foes around the wearer with a share of the height fallen.
     */
    static final class ImpactPerk implements Perk {

        @Override
        public float incoming(Perk.Worn worn, DamageSource source, float amount) {
            // With the default absorb 0.5, 8 points of fall damage become 4.
            return source.is(DamageTypeTags.IS_FALL)
                    ? amount * (1F - worn.params().decimal("absorb", 0.5F))
                    : amount;
        }

        @Override
        public void land(Perk.Worn worn, double blocks) {
            var params = worn.params();
            double min = params.number("min", 3D);
            if (blocks < min) {
                return;   // a short hop does nothing
            }
            var player = worn.player();
            var level = player.level();
            var at = player.position();
            double radius = params.number("radius", 3.5D);
            // With min 3 and damage 1.5, a 7-block fall deals (7 - 3 + 1) * 1.5 = 7.5, capped at
            // max 12. A fall of exactly min deals 1.5.
            float strike = (float) Math.min(params.number("max", 12D),
                    (blocks - min + 1D) * params.number("damage", 1.5D));
            for (var foe : Strike.foes(level, player,
                    new AABB(at, at).inflate(radius, 2D, radius))) {
                double reach = Math.hypot(foe.getX() - at.x, foe.getZ() - at.z);
                if (reach > radius) {
                    continue;
                }
                // damage falls off to half at the edge of the radius
                Strike.hurt(level, player, foe, strike * (float) (1D - 0.5D * reach / radius));
                Strike.knock(foe, at, params.number("push", 0.9D), params.number("lift", 0.45D));
            }
            int color = params.color("color", 0xD8DDE8);
            String dust = params.text("particle", "mote");
            // three expanding ground rings + a ring burst + crumbs at the feet
            for (int ring = 1; ring <= 3; ring++) {
                GearFx.ring(level, at, radius * ring / 3D, dust, color, 1F, 10 + ring * 8);
            }
            GearFx.burst(level, at.add(0D, 0.15D, 0D), "ring", color, (float) (radius * 0.55D), 1, 0D, 0D);
            GearFx.crumbs(level, at, 40, radius * 0.4D);
            // two layers: the theme sound + a vanilla landing weight under it
            GearFx.sound(level, at, ModSounds.of("act.perk.land"), 1.2F, 0.7F);
            GearFx.sound(level, at, ModSounds.layer(SoundEvents.ANVIL_LAND), 0.35F, 0.5F);
        }
    }

    /** Reduce incoming damage of one damage type or tag while worn. */
    static final class GuardPerk implements Perk {

        @Override
        public float incoming(Perk.Worn worn, DamageSource source, float amount) {
            String type = worn.params().text("type", "");
            // An empty type switches to tag matching. A set type matches that single damage type
            // exactly.
            boolean guarded = type.isEmpty()
                    // without a type, match by the damage tag (minecraft:is_fire by default)
                    ? source.is(TagKey.create(Registries.DAMAGE_TYPE,
                            Identifier.parse(worn.params().text("tag", "minecraft:is_fire"))))
                    : source.is(ResourceKey.create(Registries.DAMAGE_TYPE, Identifier.parse(type)));
            // With the default reduce 0.3, a 10-point hit becomes 7.
            return guarded ? amount * (1F - worn.params().decimal("reduce", 0.3F)) : amount;
        }
    }

    /**
     * Bonus damage against a chosen family of foes. {@code against} names a family: {@code all},
     * {@code boss}, {@code creature} (our own creatures), {@code undead}, {@code arthropod},
     * {@code burning}, or an entity-type id/tag.
     */
    static final class BanePerk implements Perk {

        @Override
        public float outgoing(Perk.Worn worn, LivingEntity target, DamageSource source, float amount) {
            // "beyond": within this distance the bonus does not apply
            double beyond = worn.params().number("beyond", 0D);
            if (beyond > 0D && target.distanceTo(worn.player()) < beyond) {
                return amount;
            }
            // Matches boss by default. With bonus 0.25, an 8-point hit becomes 10.
            return matches(target, worn.params().text("against", "boss"))
                    ? amount * (1F + worn.params().decimal("bonus", 0.25F)) : amount;
        }

        /** Whether the target belongs to the named family (all/boss/creature/undead/arthropod/burning/id/tag). */
        static boolean matches(LivingEntity target, String family) {
            return switch (family) {
                case "all" -> true;
                case "boss" -> target instanceof BossCreature
                        || target instanceof WitherBoss || target instanceof EnderDragon;
                case "creature" -> target instanceof Creature;
                case "undead" -> target.is(EntityTypeTags.UNDEAD);
                case "arthropod" -> target.is(EntityTypeTags.ARTHROPOD);
                case "burning" -> target.isOnFire();
                // A leading "#" names an entity-type tag. Anything else is compared to the
                // target's exact type id.
                default -> family.startsWith("#")
                        ? target.is(TagKey.create(Registries.ENTITY_TYPE, Identifier.parse(family.substring(1))))
                        : BuiltInRegistries.ENTITY_TYPE.getKey(target.getType())
                                .equals(Identifier.parse(family));
            };
        }
    }

    /** Being hit briefly blinds + slows nearby foes and grants a little resistance. */
    static final class FlashPerk implements Perk {

        @Override
        public void hurt(Perk.Worn worn, DamageSource source, float amount) {
            // Reacts only to a living attacker other than the wearer, to a hit that does damage,
            // and only while the perk is not resting.
            if (!(source.getEntity() instanceof LivingEntity attacker) || attacker == worn.player()
                    || amount <= 0F || !worn.ready()) {
                return;
            }
            var player = worn.player();
            var level = player.level();
            var params = worn.params();
            double radius = params.number("radius", 0D);
            // With radius 0, the default, only the attacker is caught, and only if it counts as a
            // foe. A positive radius catches every foe in the box instead.
            List<LivingEntity> caught = radius > 0D
                    ? Strike.foes(level, player, player.getBoundingBox().inflate(radius))
                    : (Strike.foe(player, attacker) ? List.of(attacker) : List.of());
            // A blind or slow of 0 skips that effect. Foes only lose their target when blind is
            // applied.
            int blind = params.whole("blind", 60);
            int slow = params.whole("slow", 60);
            for (var target : caught) {
                if (blind > 0) {
                    target.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, blind, 0), player);
                }
                if (slow > 0) {
                    target.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, slow,
                            params.whole("slow_level", 1)), player);
                }
                if (target instanceof Mob mob && blind > 0) {
                    mob.setTarget(null);   // the blind don't keep a line on you
                }
            }
            int resist = params.whole("resist", 40);
            if (resist > 0) {
                player.addEffect(new MobEffectInstance(MobEffects.RESISTANCE, resist, 0, false, false, true));
            }
            // the pulse: a particle flare at the wearer's chest, a ring, and a bright clap tone
            int pulse = params.color("color", 0xCFEFFF);
            var flare = player.position().add(0D, player.getBbHeight() * 0.6D, 0D);
            GearFx.burst(level, flare, params.text("particle", "spark"), pulse, 1.6F, 18, 0.5D, 0.25D);
            GearFx.burst(level, flare, "ring", pulse, 1.2F, 1, 0D, 0D);
            GearFx.sound(level, flare, ModSounds.of("act.perk.flash"), 1.4F, 1.6F);
            GearFx.sound(level, flare, ModSounds.layer(SoundEvents.BEACON_ACTIVATE), 0.4F, 2F);
            // cooldown always, at least one second
            worn.rest(Math.max(20, params.whole("cooldown", 300)));
        }
    }

    /** While essentially in a liquid, fall (and sink) faster. */
    static final class SinkPerk implements Perk {

        @Override
        public void bonuses(Perk.Worn worn, BiConsumer<Holder<Attribute>, AttributeModifier> add) {
            var player = worn.player();
            // Counts as submerged when water or lava reaches over 0.6 of the body height, or when
            // the eyes are in either fluid.
            boolean submerged = Math.max(player.getFluidHeight(FluidTags.WATER),
                    player.getFluidHeight(FluidTags.LAVA)) > 0.6D
                    || player.isEyeInFluid(FluidTags.WATER) || player.isEyeInFluid(FluidTags.LAVA);
            if (submerged) {
                // ADD_MULTIPLIED_BASE adds gravity times the base, so the default of 2 gives three
                // times normal gravity.
                add.accept(Attributes.GRAVITY, new AttributeModifier(worn.id("sink"),
                        worn.params().number("gravity", 2D), AttributeModifier.Operation.ADD_MULTIPLIED_BASE));
            }
        }
    }
}
