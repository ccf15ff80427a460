package me.welbevik.unbound.entity;

import com.geckolib.animatable.GeoEntity;
import com.geckolib.animatable.instance.AnimatableInstanceCache;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.geckolib.util.GeckoLibUtil;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.meteor.ImpactSite;
import me.welbevik.unbound.meteor.MeteorShowers;
import me.welbevik.unbound.meteor.Meteorite;
import me.welbevik.unbound.model.Motion;
import me.welbevik.unbound.registry.ModSounds;

import net.minecraft.core.BlockPos;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

/**
 * Камень с неба: летит по прямой к {@link #target точке} и падает. Трек строит {@link Meteorite};
 * здесь — синхрон трека на клиент и посадка по месту.
 */
public final class MeteorEntity extends Entity implements GeoEntity {

    /** Точка приземления. */
    private static final EntityDataAccessor<BlockPos> TARGET =
            SynchedEntityData.defineId(MeteorEntity.class, EntityDataSerializers.BLOCK_POS);
    /** Высота начала полёта. */
    private static final EntityDataAccessor<Float> HEIGHT =
            SynchedEntityData.defineId(MeteorEntity.class, EntityDataSerializers.FLOAT);
    /**
     * Game time of aim; clients derive elapsed ticks from it, so they join mid-flight at the right
     * point.
     */
    private static final EntityDataAccessor<Long> STARTED =
            SynchedEntityData.defineId(MeteorEntity.class, EntityDataSerializers.LONG);
    /** Осколок, а не метеорит: быстрее и без воронки; траекторию строит тот же {@link Meteorite#approach}. */
    private static final EntityDataAccessor<Boolean> SMALL =
            SynchedEntityData.defineId(MeteorEntity.class, EntityDataSerializers.BOOLEAN);

    private static final RawAnimation FLY = RawAnimation.begin().thenLoop("fly");

    /** Блоков за тик для метеорита и для осколка. */
    private static final double SPEED = 2.4D;
    /**
     * Shard speed; both speeds set duration() from track length.
     */
    private static final double SMALL_SPEED = 3.2D;

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    /** Сколько тиков уже в полёте: на сервере считается, на клиенте — из {@link #STARTED}. */
    private int flown;

    public MeteorEntity(EntityType<? extends MeteorEntity> type, Level level) {
        super(type, level);
        // No physics or gravity: place() sets every position.
        this.noPhysics = true;
        this.setNoGravity(true);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(TARGET, BlockPos.ZERO);
        builder.define(HEIGHT, 0.0F);
        builder.define(STARTED, 0L);
        builder.define(SMALL, false);
    }

    /** Осколок (см. {@link #SMALL}). Ставить до {@link #aim}: громкость звука выбирается при прицеле. */
    public void small() {
        this.entityData.set(SMALL, true);
    }

    public boolean isSmall() {
        return this.entityData.get(SMALL);
    }

    /** Навестись: цель и высота, и засечь момент старта. */
    public void aim(BlockPos target, float yaw, double height) {
        this.entityData.set(TARGET, target);
        this.entityData.set(HEIGHT, (float) height);
        // Synced start lets a client compute its own flown instead of counting from spawn.
        this.entityData.set(STARTED, this.level().getGameTime());
        this.setYRot(yaw);
        // flown 0 and place() put the entity at the sky end before the first tick.
        this.flown = 0;
        this.place();
        this.level().playSound(null, target, ModSounds.of("act.meteor.fall"), SoundSource.AMBIENT,
                this.isSmall() ? 4.0F : 14.0F, this.isSmall() ? 1.1F : 0.5F);
    }

    public BlockPos target() {
        return this.entityData.get(TARGET);
    }

    /** Длина полёта в тиках. */
    private int duration() {
        // Ticks = ceil(track length / speed); a 120-block track gives 50 ticks, or 38 for a shard
        // (37.5 rounded up).
        double meters = Meteorite.approach(this.getYRot(), this.entityData.get(HEIGHT)).length();
        return (int) Math.ceil(meters / (this.isSmall() ? SMALL_SPEED : SPEED));
    }

    /** Точка трека после {@code flownTicks} тиков: от неба к земле. Один путь для сервера и клиента. */
    private Vec3 position(float flownTicks) {
        BlockPos t = this.target();
        Vec3 ground = new Vec3(t.getX() + 0.5D, t.getY(), t.getZ() + 0.5D);
        Vec3 sky = ground.add(Meteorite.approach(this.getYRot(), this.entityData.get(HEIGHT)));
        // Math.max(1, …) avoids dividing by zero on a zero-length track; the clamp turns flown −1
        // into the sky point and overrun into the ground.
        return sky.lerp(ground, Math.clamp(flownTicks / Math.max(1, this.duration()), 0.0F, 1.0F));
    }

    /** Начало полёта доехало по сети: клиент считает сам, с какой точки трека и по своему времени. */
    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
        super.onSyncedDataUpdated(key);
        if (STARTED.equals(key) && this.level().isClientSide()) {
            // Never negative, even if the start arrives from a later time.
            this.flown = (int) Math.max(0L, this.level().getGameTime() - this.entityData.get(STARTED));
        }
    }

    @Override
    public void tick() {
        super.tick();
        // Incremented before place(), so place() moves from flown−1 to flown.
        this.flown++;
        this.place();
        if (this.level().isClientSide()) {
            ModCommon.client().meteorTick(this);
        } else if (this.flown >= this.duration() && this.level() instanceof ServerLevel level) {
            this.arrive(level);
        }
    }

    /** Поставить сущность на трек и сказать Entity, куда она переехала за тик — иначе кадры рваные. */
    private void place() {
        // Previous track point fills old and interpolation positions, so rendering lerps along the
        // track.
        Vec3 from = this.position(this.flown - 1);
        Vec3 to = this.position(this.flown);
        this.setPos(to);
        this.xo = from.x;
        this.yo = from.y;
        this.zo = from.z;
        this.xOld = from.x;
        this.yOld = from.y;
        this.zOld = from.z;
        this.setDeltaMovement(to.subtract(from));
    }

    private void arrive(ServerLevel level) {
        BlockPos target = this.target();
        if (this.isSmall()) {
            // Осколок: камешек, если место свободно.
            if (ImpactSite.stoneObstacle(level, target) == null) {
                Meteorite.pebble(level, target, level.getRandom());
            } else {
                // Место занято: гаснет в воздухе за 8 тиков до цели.
                Vec3 stop = this.position(this.duration() - 8);
                Meteorite.fizzle(level, stop.x, stop.y, stop.z);
            }
            this.discard();
            return;
        }
        String barred = ImpactSite.obstacle(level, target);
        if (barred == null) {
            MeteorShowers.landed(level, Meteorite.place(level, target, level.getRandom()));
        } else {
            // Место занято: сгорает в воздухе за 14 тиков до цели.
            ModCommon.LOGGER.debug("The meteor burned up above {}: {}", target, barred);
            Vec3 stop = this.position(this.duration() - 14);
            Meteorite.burnUp(level, stop.x, stop.y, stop.z);
        }
        this.discard();
    }

    // --- неуязвимый, непушимый, видимый до 512 блоков -------------------------------------------

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        return false;
    }

    @Override
    public boolean isPickable() {
        return false;
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    @Override
    public boolean isAttackable() {
        return false;
    }

    @Override
    public boolean canUsePortal(boolean usePortal) {
        return false;
    }

    @Override
    public boolean isIgnoringBlockTriggers() {
        return true;
    }

    @Override
    protected MovementEmission getMovementEmission() {
        return MovementEmission.NONE;
    }

    @Override
    public boolean shouldRenderAtSqrDistance(double distance2) {
        // 262144 = 512², matching the 512-block render range.
        return distance2 < 262144.0D;
    }

    // --- сохранение ---------------------------------------------------------------------------

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        output.store("target", BlockPos.CODEC, this.target());
        output.putFloat("height", this.entityData.get(HEIGHT));
        output.putInt("flown", this.flown);
        output.putBoolean("small", this.isSmall());
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        // A missing target falls back to the entity's own block.
        this.entityData.set(TARGET, input.read("target", BlockPos.CODEC).orElse(this.blockPosition()));
        this.entityData.set(HEIGHT, input.getFloatOr("height", 0.0F));
        this.flown = input.getIntOr("flown", 0);
        this.entityData.set(SMALL, input.getBooleanOr("small", false));
        // STARTED is rebuilt from saved flown, so clients resume at the same point after reload.
        this.entityData.set(STARTED, this.level().getGameTime() - this.flown);
    }

    // --- анимация -----------------------------------------------------------------------------

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar registrar) {
        registrar.add(new AnimationController<>("main", 0, test -> Motion.start(test, FLY)));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return this.cache;
    }
}
