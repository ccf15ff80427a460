// Stand-in for Minecraft's net.minecraft.world.entity.LivingEntity: keeps health, effects, attributes and equipment; damage is plain subtraction.
package net.minecraft.world.entity;

import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.Weapon;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.phys.Vec3;
import org.jspecify.annotations.Nullable;

public abstract class LivingEntity extends Entity implements ContainerUser, ItemOwner {
    private final AttributeSupplier attributeSupplier;
    private final Map<Holder<Attribute>, AttributeInstance> attributes = new HashMap<>();
    private final Map<Holder<MobEffect>, MobEffectInstance> activeEffects = new LinkedHashMap<>();
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private float health;
    private float absorption;
    private @Nullable DamageSource lastDamageSource;
    private @Nullable LivingEntity lastHurtByMob;
    private int lastHurtByMobTimestamp;
    private int lastHurtMobTimestamp;
    private @Nullable Player lastHurtByPlayer;
    /// The hit that set the hurt cooldown, or the larger one that came while more than half of it remained.
    private float lastHurt;
    private @Nullable InteractionHand usedHand;
    private ItemStack useItem = ItemStack.EMPTY;
    private int useItemRemaining;
    private SwingDescription currentSwing = new SwingDescription(InteractionHand.MAIN_HAND, 0);
    private boolean fallFlying;

    public float yBodyRot;
    public float yBodyRotO;
    public float yHeadRot;
    public float yHeadRotO;
    public int hurtTime;
    public int deathTime;
    public int swingTime;
    public boolean swinging;
    public int damageCooldownTime;
    public final WalkAnimationState walkAnimation = new WalkAnimationState();
    /// The entity's own push this tick, up and forward: what its travel turns into motion.
    public float yya;
    public float zza;
    protected int noActionTime;
    protected boolean dead;
    protected boolean jumping;

    @SuppressWarnings("unchecked")
    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        this.attributeSupplier = DefaultAttributes.getSupplier(type);
        this.health = getMaxHealth();
    }

    public static AttributeSupplier.Builder createLivingAttributes() {
        return AttributeSupplier.builder()
                .add(Attributes.MAX_HEALTH)
                .add(Attributes.KNOCKBACK_RESISTANCE)
                .add(Attributes.MOVEMENT_SPEED)
                .add(Attributes.ARMOR)
                .add(Attributes.ARMOR_TOUGHNESS)
                .add(Attributes.MAX_ABSORPTION)
                .add(Attributes.STEP_HEIGHT)
                .add(Attributes.GRAVITY)
                .add(Attributes.JUMP_STRENGTH)
                .add(Attributes.WATER_MOVEMENT_EFFICIENCY)
                .add(Attributes.SAFE_FALL_DISTANCE)
                .add(Attributes.SCALE);
    }

    // Attributes.

    public @Nullable AttributeInstance getAttribute(Holder<Attribute> attribute) {
        if (!attributeSupplier.hasAttribute(attribute) && !attributes.containsKey(attribute)) {
            return null;
        }
        return attributes.computeIfAbsent(attribute, attributeSupplier::createInstance);
    }

    public double getAttributeValue(Holder<Attribute> attribute) {
        AttributeInstance instance = getAttribute(attribute);
        return instance != null ? instance.getValue() : attribute.value().getDefaultValue();
    }

    // Health.

    public float getHealth() {
        return health;
    }

    public void setHealth(float health) {
        this.health = Math.clamp(health, 0.0F, getMaxHealth());
    }

    public final float getMaxHealth() {
        return (float) getAttributeValue(Attributes.MAX_HEALTH);
    }

    public void heal(float amount) {
        if (getHealth() > 0.0F) {
            setHealth(getHealth() + amount);
        }
    }

    public boolean isDeadOrDying() {
        return getHealth() <= 0.0F;
    }

    @Override
    public boolean isAlive() {
        return !isRemoved() && getHealth() > 0.0F;
    }

    public float getAbsorptionAmount() {
        return absorption;
    }

    public void setAbsorptionAmount(float amount) {
        this.absorption = Math.clamp(amount, 0.0F, getMaxAbsorption());
    }

    public float getMaxAbsorption() {
        return (float) getAttributeValue(Attributes.MAX_ABSORPTION);
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        // Unlike Minecraft, armour, toughness, the Resistance effect, enchantments and a raised
        // shield reduce nothing here, and the hit gives no knockback or sound: only absorption
        // soaks damage.
        if (isInvulnerableTo(level, source) || isDeadOrDying() || amount <= 0.0F) {
            return false;
        }
        float rest = amount;
        // A hit sets the hurt cooldown (20 ticks); one while more than half of it remains lands only what it exceeds
        // the last by.
        if (invulnerableTime > 10 && !source.is(DamageTypeTags.BYPASSES_COOLDOWN)) {
            if (amount <= lastHurt) return false;
            rest = amount - lastHurt;
        } else {
            this.invulnerableTime = 20;
            this.hurtTime = 10;
        }
        this.lastHurt = amount;
        if (absorption > 0.0F) {
            float soaked = Math.min(absorption, rest);
            absorption -= soaked;
            rest -= soaked;
        }
        this.lastDamageSource = source;
        if (source.getEntity() instanceof LivingEntity attacker) {
            setLastHurtByMob(attacker);
            if (attacker instanceof Player player) {
                this.lastHurtByPlayer = player;
            }
        }
        actuallyHurt(level, source, rest);
        if (isDeadOrDying()) {
            die(source);
        }
        return true;
    }

    /// The damage left after absorption comes off the health.
    protected void actuallyHurt(ServerLevel level, DamageSource source, float amount) {
        setHealth(getHealth() - amount);
    }

    /// A fall hurts by the blocks fallen past the safe distance, times the multiplier.
    @Override
    public boolean causeFallDamage(double fallDistance, float multiplier, DamageSource source) {
        int damage = calculateFallDamage(fallDistance, multiplier);
        return damage > 0 && level() instanceof ServerLevel server && hurtServer(server, source, damage);
    }

    protected int calculateFallDamage(double fallDistance, float multiplier) {
        return (int) Math.ceil((fallDistance - getAttributeValue(Attributes.SAFE_FALL_DISTANCE)) * multiplier);
    }

    /// The one that gets the kill is credited with it; then what the entity carries drops.
    public void die(DamageSource source) {
        if (!dead) {
            LivingEntity killer = getKillCredit();
            if (killer != null) killer.awardKillScore(this, source);
            // Unlike Minecraft, death drops no loot table items or experience here, only what
            // dropEquipment drops.
            if (level() instanceof ServerLevel server) dropEquipment(server);
        }
        this.deathTime = 0;
        this.dead = true;
    }

    /// Who gets the kill: the last player that hurt the entity, else the last mob.
    public @Nullable LivingEntity getKillCredit() {
        // Unlike Minecraft, which forgets the last attacking player and mob 100 ticks after they
        // hit (and the mob once it dies), this stub keeps both, so credit can go to an old
        // attacker.
        return lastHurtByPlayer != null ? lastHurtByPlayer : lastHurtByMob;
    }

    /// A kill this entity made; a mob keeps no score.
    public void awardKillScore(Entity victim, DamageSource source) {
    }

    /// What the entity wears or carries drops when it dies; the stand-in's mobs carry nothing of their own.
    protected void dropEquipment(ServerLevel level) {
    }

    protected void tickDeath() {
        deathTime++;
        if (deathTime >= 20 && !isRemoved()) {
            remove(RemovalReason.KILLED);
        }
    }

    @Override
    public void kill(ServerLevel level) {
        setHealth(0.0F);
        super.kill(level);
    }

    public @Nullable DamageSource getLastDamageSource() {
        return lastDamageSource;
    }

    public @Nullable LivingEntity getLastHurtByMob() {
        return lastHurtByMob;
    }

    public void setLastHurtByMob(@Nullable LivingEntity mob) {
        this.lastHurtByMob = mob;
        this.lastHurtByMobTimestamp = tickCount;
    }

    public int getLastHurtByMobTimestamp() {
        return lastHurtByMobTimestamp;
    }

    public int getLastHurtMobTimestamp() {
        return lastHurtMobTimestamp;
    }

    public @Nullable Player getLastHurtByPlayer() {
        return lastHurtByPlayer;
    }

    public boolean doHurtTarget(ServerLevel level, Entity target) {
        this.lastHurtMobTimestamp = tickCount;
        float damage = (float) getAttributeValue(Attributes.ATTACK_DAMAGE);
        return target.hurtServer(level, damageSources().mobAttack(this), damage);
    }

    public boolean canAttack(LivingEntity target) {
        // Unlike Minecraft, Peaceful difficulty and an invulnerable target don't stop an attack
        // here.
        return !(target instanceof Player player && (player.isCreative() || player.isSpectator()));
    }

    public void knockback(double strength, double x, double z, DamageSource source, float angle) {
        knockback(strength, x, z);
    }

    public void knockback(double strength, double x, double z) {
        // Unlike Minecraft, which picks a random direction when x and z are both near zero, this
        // stub normalizes them as given.
        double resisted = strength * (1.0 - getAttributeValue(Attributes.KNOCKBACK_RESISTANCE));
        if (resisted > 0.0) {
            Vec3 push = new Vec3(x, 0.0, z).normalize().scale(resisted);
            Vec3 motion = getDeltaMovement();
            setDeltaMovement(motion.x / 2.0 - push.x, onGround() ? Math.min(0.4, motion.y / 2.0 + resisted) : motion.y,
                    motion.z / 2.0 - push.z);
        }
    }

    public boolean isAlliedTo(Entity other) {
        return false;
    }

    /// No ray casting in the stand-in: everything in the same level is in sight.
    public boolean hasLineOfSight(Entity other) {
        return other.level() == level();
    }

    /// Teleports to the spot unless the block under it is in `forbidden`.
    public boolean randomTeleport(double x, double y, double z, boolean broadcast, TagKey<Block> forbidden) {
        BlockPos below = BlockPos.containing(x, y - 1.0, z);
        if (level().getBlockState(below).is(forbidden)) {
            return false;
        }
        teleportTo(x, y, z);
        return true;
    }

    /// Whether `viewer` looks at this entity within `tolerance`, checked at each of the heights.
    public boolean isLookingAtMe(LivingEntity viewer, double tolerance, boolean scaleByDistance, boolean visual,
            double... heights) {
        Vec3 look = viewer.getViewVector(1.0F).normalize();
        for (double y : heights) {
            Vec3 to = new Vec3(getX() - viewer.getX(), y - viewer.getEyeY(), getZ() - viewer.getZ());
            double distance = to.length();
            if (distance == 0.0) {
                return true;
            }
            double limit = 1.0 - (scaleByDistance ? tolerance / distance : tolerance);
            if (look.dot(to.scale(1.0 / distance)) > limit && (!visual || viewer.hasLineOfSight(this))) {
                return true;
            }
        }
        return false;
    }

    // Effects.

    public boolean addEffect(MobEffectInstance effect) {
        return addEffect(effect, null);
    }

    public boolean addEffect(MobEffectInstance effect, @Nullable Entity source) {
        // Unlike Minecraft, an equal amplifier replaces the old effect even with a shorter
        // duration, and a weaker effect is refused instead of being kept hidden until the stronger
        // one ends.
        MobEffectInstance old = activeEffects.get(effect.getEffect());
        if (old != null && old.getAmplifier() > effect.getAmplifier()) {
            return false;
        }
        activeEffects.put(effect.getEffect(), effect);
        return true;
    }

    public boolean hasEffect(Holder<MobEffect> effect) {
        return activeEffects.containsKey(effect);
    }

    public @Nullable MobEffectInstance getEffect(Holder<MobEffect> effect) {
        return activeEffects.get(effect);
    }

    public boolean removeEffect(Holder<MobEffect> effect) {
        return activeEffects.remove(effect) != null;
    }

    public Collection<MobEffectInstance> getActiveEffects() {
        return activeEffects.values();
    }

    // Equipment and use.

    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return equipment.getOrDefault(slot, ItemStack.EMPTY);
    }

    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        equipment.put(slot, stack);
    }

    public ItemStack getItemInHand(InteractionHand hand) {
        return getItemBySlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND);
    }

    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        setItemSlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND, stack);
    }

    public ItemStack getMainHandItem() {
        return getItemBySlot(EquipmentSlot.MAINHAND);
    }

    public ItemStack getOffhandItem() {
        return getItemBySlot(EquipmentSlot.OFFHAND);
    }

    public ItemStack getWeaponItem() {
        return getMainHandItem();
    }

    /** Whether this attacker's weapon puts a blocking shield out of use. */
    public boolean canDisableShield() {
        Weapon weapon = getWeaponItem().get(DataComponents.WEAPON);
        return weapon != null && weapon.disableBlockingForSeconds() > 0;
    }

    public void startUsingItem(InteractionHand hand) {
        ItemStack stack = getItemInHand(hand);
        if (!stack.isEmpty() && !isUsingItem()) {
            this.useItem = stack;
            this.usedHand = hand;
            this.useItemRemaining = stack.getItem().getUseDuration(stack, this);
        }
    }

    public void stopUsingItem() {
        this.useItem = ItemStack.EMPTY;
        this.usedHand = null;
        this.useItemRemaining = 0;
    }

    public boolean isUsingItem() {
        return !useItem.isEmpty();
    }

    public ItemStack getUseItem() {
        return useItem;
    }

    public int getTicksUsingItem() {
        return isUsingItem() ? useItem.getItem().getUseDuration(useItem, this) - useItemRemaining : 0;
    }

    public boolean isBlocking() {
        // Always false in this stub; in Minecraft an entity holding up a blocking item past its
        // warm-up blocks.
        return false;
    }

    public boolean isFallFlying() {
        return fallFlying;
    }

    /// Gliding needs a glider worn, the entity in the air and riding nothing.
    public boolean canGlide() {
        // Unlike Minecraft, Levitation doesn't stop gliding here.
        if (onGround() || isPassenger()) {
            return false;
        }
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            if (canGlideUsing(getItemBySlot(slot), slot)) {
                return true;
            }
        }
        return false;
    }

    public void startFallFlying() {
        this.fallFlying = true;
    }

    public void stopFallFlying() {
        this.fallFlying = false;
    }

    /// A jump off the ground: the entity rises at its jump power, or keeps a faster rise it already has.
    protected void jumpFromGround() {
        Vec3 motion = getDeltaMovement();
        // Unlike Minecraft, sprinting adds no forward boost to the jump.
        setDeltaMovement(motion.x, Math.max(getJumpPower(), motion.y), motion.z);
    }

    /// How much of this entity an onlooker sees: a sneaking one less, an invisible one hardly.
    public double getVisibilityPercent(ServerLevel level, @Nullable Entity lookingEntity) {
        double visible = isShiftKeyDown() ? 0.8 : 1.0;
        // Unlike Minecraft, worn armour doesn't raise an invisible entity's visibility and a
        // matching mob head doesn't lower it.
        return isInvisible() ? visible * 0.07 : visible;
    }

    public static boolean canGlideUsing(ItemStack stack, EquipmentSlot slot) {
        // Ignores slot, unlike Minecraft, which also needs the stack to be equippable in that
        // slot.
        return stack.has(DataComponents.GLIDER) && !stack.nextDamageWillBreak();
    }

    public void swing(InteractionHand hand) {
        this.currentSwing = new SwingDescription(hand, tickCount);
        this.swinging = true;
        this.swingTime = 0;
    }

    public SwingDescription getCurrentSwing() {
        return currentSwing;
    }

    // Rotation.

    @Override
    public float getYHeadRot() {
        return yHeadRot;
    }

    @Override
    public void setYHeadRot(float yHeadRot) {
        this.yHeadRot = yHeadRot;
    }

    @Override
    public void setYBodyRot(float yBodyRot) {
        this.yBodyRot = yBodyRot;
    }

    // State and hooks the mod overrides.

    public boolean isBaby() {
        return false;
    }

    public boolean isSleeping() {
        return false;
    }

    /// On a block in the climbable tag at the entity's block; a spectator climbs nothing.
    public boolean onClimbable() {
        // Unlike Minecraft, an open trapdoor over a ladder doesn't count as climbable here.
        return !isSpectator() && getInBlockState().is(BlockTags.CLIMBABLE);
    }

    public boolean canBreatheUnderwater() {
        return false;
    }

    public boolean isPushedByFluid() {
        return true;
    }

    protected boolean isImmobile() {
        return isDeadOrDying();
    }

    protected boolean isAffectedByBlocks() {
        return !isSpectator();
    }

    protected void pushEntities() {
    }

    @Override
    protected void onBelowWorld() {
        discard();
    }

    /// Walks by the input, turned by the yaw: on the ground half the motion carries over to the next tick and the input
    /// adds half of itself, in the air 91% carries over and the input adds 9%, so a steady input settles at its own
    /// length a tick; gravity pulls the motion down.
    public void travel(Vec3 input) {
        boolean ground = onGround();
        // Unlike Minecraft, the movement speed attribute, block slipperiness and water or lava
        // don't change this walk.
        moveRelative(ground ? 0.5F : 0.09F, input);
        move(MoverType.SELF, getDeltaMovement());
        Vec3 motion = getDeltaMovement();
        double keep = ground ? 0.5 : 0.91;
        setDeltaMovement(motion.x * keep, (motion.y - getGravity()) * 0.98, motion.z * keep);
    }

    /// Flies by the input, turned by the yaw and scaled by `speed`, without gravity; 91% of the motion carries over.
    protected void travelFlying(Vec3 input, float speed) {
        moveRelative(speed, input);
        move(MoverType.SELF, getDeltaMovement());
        setDeltaMovement(getDeltaMovement().scale(0.91));
    }

    @Override
    protected double getDefaultGravity() {
        return getAttributeValue(Attributes.GRAVITY);
    }

    public boolean canStandOnFluid(FluidState fluid) {
        return false;
    }

    public VoxelShape getLiquidCollisionShape() {
        return Shapes.empty();
    }

    protected @Nullable SoundEvent getHurtSound(DamageSource source) {
        return null;
    }

    protected @Nullable SoundEvent getDeathSound() {
        return null;
    }

    protected float getSoundVolume() {
        return 1.0F;
    }

    public int getMaxFallDistance() {
        return 3;
    }

    protected float getJumpPower() {
        return (float) getAttributeValue(Attributes.JUMP_STRENGTH);
    }

    protected int getBaseExperienceReward(ServerLevel level) {
        return 0;
    }

    protected boolean shouldDropLoot(ServerLevel level) {
        return true;
    }

    @Override
    public boolean isPickable() {
        return !isRemoved();
    }

    @Override
    public boolean isPushable() {
        return isAlive() && !isSpectator();
    }

    /// Air runs down with the eyes under water and refills outside it.
    @Override
    public void baseTick() {
        super.baseTick();
        // Unlike Minecraft, running out of air never drowns the entity here: the supply just keeps
        // falling below zero, and Respiration doesn't slow it.
        if (isEyeInFluid(FluidTags.WATER) && !canBreatheUnderwater()) {
            setAirSupply(decreaseAirSupply(getAirSupply()));
        } else if (getAirSupply() < getMaxAirSupply()) {
            setAirSupply(increaseAirSupply(getAirSupply()));
        }
    }

    protected int decreaseAirSupply(int air) {
        return air - 1;
    }

    protected int increaseAirSupply(int air) {
        return Math.min(air + 4, getMaxAirSupply());
    }

    @Override
    public void tick() {
        super.tick();
        if (fallFlying && !canGlide()) {
            stopFallFlying();
        }
        yBodyRotO = yBodyRot;
        yHeadRotO = yHeadRot;
        if (hurtTime > 0) {
            hurtTime--;
        }
        if (invulnerableTime > 0) {
            invulnerableTime--;
        }
        activeEffects.values().removeIf(effect -> !effect.tickDown());
        if (isUsingItem() && --useItemRemaining <= 0) {
            // The use is complete: the item finishes (a food is eaten) and what it leaves takes its place.
            if (!level().isClientSide()) setItemInHand(usedHand, useItem.finishUsingItem(level(), this));
            stopUsingItem();
        }
        if (isDeadOrDying()) {
            tickDeath();
        }
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        // Unlike Minecraft, effects, attributes, equipment and fall flying aren't saved, so a save
        // and load loses them.
        output.putFloat("Health", health);
        output.putFloat("AbsorptionAmount", absorption);
        output.putShort("HurtTime", (short) hurtTime);
        output.putShort("DeathTime", (short) deathTime);
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        this.health = input.getFloatOr("Health", getMaxHealth());
        this.absorption = input.getFloatOr("AbsorptionAmount", 0.0F);
        this.hurtTime = input.getShortOr("HurtTime", (short) 0);
        this.deathTime = input.getShortOr("DeathTime", (short) 0);
    }

    /// The last swing: a new object each time the entity swings, so callers compare by identity.
    public record SwingDescription(InteractionHand hand, int startTick) {
    }
}
