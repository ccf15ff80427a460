package me.welbevik.unbound.creature;

import java.util.EnumSet;
import java.util.Locale;

import me.welbevik.unbound.creature.boss.BossCreature;
import me.welbevik.unbound.creature.boss.BossParticle;
import me.welbevik.unbound.creature.boss.Ledge;
import me.welbevik.unbound.life.Climate;
import me.welbevik.unbound.registry.ModEntities;
import me.welbevik.unbound.registry.ModItems;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.throwableitemprojectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * A thrown spit projectile; its kind decides what it does to what it hits and where it lands.
 */
public class Spit extends ThrowableItemProjectile {
    /** What was spat - the element decides what it does to whatever it touches. */
    public enum Kind {
        /**
         * Kinds are synced and saved by ordinal, so reordering these constants changes the kind of
         * existing spits.
         */
        FIRE, FROST, ACID, LIGHT, QUILL;

        public String id() {
            return "spit_" + name().toLowerCase(Locale.ROOT);
        }
    }

    private static final EntityDataAccessor<Integer> KIND =
            SynchedEntityData.defineId(Spit.class, EntityDataSerializers.INT);

    /** Ability a boss's light spit strikes with on hit; null means it blinds instead. */
    private @Nullable Ability carried;
    /** Damage dealt on hit; below zero, the owning creature's damage (or 2) is used. */
    private float power = -1f;

    public Spit(EntityType<? extends Spit> type, Level level) {
        super(type, level);
    }

    public Spit(Level level, LivingEntity owner, Kind kind) {
        super(ModEntities.SPIT.get(), owner, level, new ItemStack(ModItems.spit(kind)));
        this.entityData.set(KIND, kind.ordinal());
    }

    /** The synced kind of this spit. */
    public Kind kind() {
        return Kind.values()[entityData.get(KIND)];
    }

    /** Sets the ability a boss's light spit strikes with on hit. */
    public Spit carry(@Nullable Ability ability) {
        this.carried = ability;
        return this;
    }

    /** Sets the damage dealt on hit, overriding the owner's. */
    public Spit power(float damage) {
        this.power = damage;
        return this;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder data) {
        super.defineSynchedData(data);
        // Until a kind is set, the ordinal is 0, which is FIRE.
        data.define(KIND, 0);
    }

    @Override
    protected Item getDefaultItem() {
        // Super runs in the entity constructor, before the kind exists.
        return ModItems.spit(this.entityData == null ? Kind.LIGHT : kind());
    }

    @Override
    protected void onHitEntity(EntityHitResult hit) {
        super.onHitEntity(hit);
        Entity victim = hit.getEntity();
        // A power of zero or more always wins, even 0. Otherwise a Creature owner's kind damage is
        // used, and any other owner deals 2.
        float damage = power >= 0f ? power
                : getOwner() instanceof Creature caster ? (float) caster.kind().damage() : 2.0f;
        if (level() instanceof ServerLevel level) {
            victim.hurtServer(level, damageSources().thrown(this, getOwner()), damage);
        }
        // Kind-specific effects on living targets.
        if (victim instanceof LivingEntity living) {
            switch (kind()) {
                case FIRE -> {
                    // Fire warms the player's climate by 0.2 and frost cools it by the same
                    // amount.
                    living.igniteForSeconds(4);
                    if (living instanceof ServerPlayer player) {
                        Climate.strike(player, 0.2f);
                    }
                }
                case FROST -> {
                    // 80 ticks is four seconds; amplifier 1 is Slowness II.
                    living.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 80, 1, false, false, true), getOwner());
                    if (living instanceof ServerPlayer player) {
                        Climate.strike(player, -0.2f);
                    }
                }
                case ACID -> {
                    // Raises the player's acidity.
                    if (living instanceof ServerPlayer player) {
                        // Each acid hit adds 0.3 to the player's current acidity.
                        Climate.setAcid(player, Climate.acidity(player) + 0.3f);
                    }
                }
                case LIGHT -> {
                    // A boss's light strikes with the carried ability, or briefly blinds without one.
                    if (getOwner() instanceof BossCreature caster) {
                        if (carried != null) {
                            caster.strike(living, EnumSet.of(carried));
                        } else if (!living.hasEffect(MobEffects.BLINDNESS)) {
                            living.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, 20, 0, false, false, true), caster);
                        }
                    } else {
                        living.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, 40, 0, false, false, true), getOwner());
                    }
                }
                default -> {}
            }
            // Spit from a boss or a called creature also holds the target.
            if (getOwner() instanceof Creature caster && (caster.kind().isBoss() || caster.called())) {
                Ledge.hold(living);
            }
        }
    }

    @Override
    protected void onHit(HitResult result) {
        super.onHit(result);
        if (level() instanceof ServerLevel level) {
            // A boss's spit splashes where it lands; any other spit only shows particles.
            if (getOwner() instanceof BossCreature caster) {
                Vec3 vec = position();
                Ability ability = switch (kind()) {
                    case FIRE -> Ability.HEAT;
                    case FROST -> Ability.FREEZE;
                    case ACID -> Ability.ACID;
                    // LIGHT and QUILL still splash, only with no ability.
                    case LIGHT, QUILL -> null;
                };
                caster.splash(level, vec, ability);
            } else {
                BossParticle particle = switch (kind()) {
                    case FIRE -> new BossParticle(BossParticle.Kind.EMBER, 0xFF9A40, 1.0f);
                    case FROST -> new BossParticle(BossParticle.Kind.FROST, 0xC8F0FF, 1.0f);
                    case ACID -> new BossParticle(BossParticle.Kind.DROP, 0xB8FF3C, 1.5f);
                    case LIGHT -> new BossParticle(BossParticle.Kind.SPARK, 0xFFF4C8, 1.5f);
                    case QUILL -> new BossParticle(BossParticle.Kind.QUILL, 0xD8F0FF, 1.0f);
                };
                level.sendParticles(particle, getX(), getY(), getZ(), 8, 0.2, 0.2, 0.2,
                        kind() == Kind.ACID ? 0.14 : 0.05);
                if (kind() == Kind.ACID) {
                    // Acid also leaves fumes where it landed.
                    level.sendParticles(new BossParticle(BossParticle.Kind.FUME, 0x9CE040, 0.75f),
                            getX(), getY() + 0.1, getZ(), 3, 0.18, 0.1, 0.18, 0.01);
                }
            }
            // The spit is removed only on the server; the client copy goes when the removal syncs.
            discard();
        }
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        // Only the kind is saved; after a reload, carried is null and power falls back to the
        // owner's damage.
        output.putInt("kind", entityData.get(KIND));
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        // A save without "kind" loads as ordinal 0, which is FIRE.
        entityData.set(KIND, input.getIntOr("kind", 0));
    }
}
