// Stand-in for Minecraft's net.minecraft.world.entity.Entity: keeps position, rotation, motion, tags, riders and removal; moves against the collision of blocks and solid entities.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.SyncedDataHolder;
import net.minecraft.network.syncher.SynchedEntityData;
import com.mojang.serialization.Codec;
import java.util.Optional;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.UUIDUtil;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.player.Player;
import net.fabricmc.fabric.api.attachment.v1.AttachmentTarget;
import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.neoforged.neoforge.attachment.IAttachmentHolder;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.FluidTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ProjectileDeflection;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;
import org.jspecify.annotations.Nullable;

// Each loader adds its attachment interface to entities (Fabric by interface injection, NeoForge by patch).
public class Entity implements SyncedDataHolder, AttachmentTarget, IAttachmentHolder {
    private static final AtomicInteger NEXT_ID = new AtomicInteger();

    private final EntityType<?> type;
    private Level level;
    private int id = NEXT_ID.incrementAndGet();
    private UUID uuid = UUID.randomUUID();
    private Vec3 position = Vec3.ZERO;
    private Vec3 deltaMovement = Vec3.ZERO;
    private float yRot;
    private float xRot;
    private AABB bb = new AABB(0, 0, 0, 0, 0, 0);
    private EntityDimensions dimensions;
    private boolean onGround;
    private boolean noGravity;
    private boolean invulnerable;
    private boolean invisible;
    private boolean shiftKeyDown;
    private boolean silent;
    private int remainingFireTicks;
    private int ticksFrozen;
    private int airSupply = 300;
    private Pose pose = Pose.STANDING;
    private @Nullable Component customName;
    private final Set<String> tags = new HashSet<>();
    private @Nullable Entity vehicle;
    private final List<Entity> passengers = new ArrayList<>();
    private @Nullable RemovalReason removalReason;
    private final EntityFluidInteraction fluidInteraction = new EntityFluidInteraction();

    public int tickCount;
    protected boolean firstTick = true;
    public double xo;
    public double yo;
    public double zo;
    public double xOld;
    public double yOld;
    public double zOld;
    public float yRotO;
    public float xRotO;
    public boolean horizontalCollision;
    public boolean verticalCollision;
    public boolean noPhysics;
    public boolean blocksBuilding = true;
    public boolean needsSync;
    public boolean syncVelocity;
    public boolean isInPowderSnow;
    public double fallDistance;
    public int invulnerableTime;
    public Optional<BlockPos> mainSupportingBlockPos = Optional.empty();
    protected final RandomSource random = RandomSource.create();
    protected final SynchedEntityData entityData;

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        this.dimensions = type.getDimensions();
        setPos(0.0, 0.0, 0.0);
        SynchedEntityData.Builder builder = new SynchedEntityData.Builder(this);
        defineSynchedData(builder);
        this.entityData = builder.build();
    }

    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> accessor) {
    }

    public EntityType<?> getType() {
        return type;
    }

    public Level level() {
        return level;
    }

    public void setLevel(Level level) {
        this.level = level;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public UUID getUUID() {
        return uuid;
    }

    public void setUUID(UUID uuid) {
        this.uuid = uuid;
    }

    public String getStringUUID() {
        return uuid.toString();
    }

    public RandomSource getRandom() {
        return random;
    }

    // Position and rotation.

    public Vec3 position() {
        return position;
    }

    public double getX() {
        return position.x;
    }

    public double getY() {
        return position.y;
    }

    public double getZ() {
        return position.z;
    }

    public double getX(double scale) {
        return position.x + getBbWidth() * scale;
    }

    public double getY(double scale) {
        return position.y + getBbHeight() * scale;
    }

    public double getZ(double scale) {
        return position.z + getBbWidth() * scale;
    }

    public double getRandomX(double scale) {
        return getX((2.0 * random.nextDouble() - 1.0) * scale);
    }

    public double getRandomY() {
        return getY(random.nextDouble());
    }

    public double getRandomZ(double scale) {
        return getZ((2.0 * random.nextDouble() - 1.0) * scale);
    }

    public int getBlockX() {
        return (int) Math.floor(position.x);
    }

    public int getBlockY() {
        return (int) Math.floor(position.y);
    }

    public int getBlockZ() {
        return (int) Math.floor(position.z);
    }

    public BlockPos blockPosition() {
        return BlockPos.containing(position.x, position.y, position.z);
    }

    /**
     * This is always half a block under the feet in this stub. Minecraft first uses
     * mainSupportingBlockPos when it holds a block, and this method doesn't read it.
     */
    public BlockPos getBlockPosBelowThatAffectsMyMovement() {
        return BlockPos.containing(position.x, position.y - 0.5, position.z);
    }

    public void setPos(double x, double y, double z) {
        this.position = new Vec3(x, y, z);
        this.bb = makeBoundingBox();
    }

    public void setPos(Vec3 pos) {
        setPos(pos.x, pos.y, pos.z);
    }

    public void snapTo(double x, double y, double z) {
        setPos(x, y, z);
        setOldPos();
    }

    public void snapTo(double x, double y, double z, float yRot, float xRot) {
        setRot(yRot, xRot);
        snapTo(x, y, z);
        setOldRot();
    }

    public void snapTo(Vec3 pos) {
        snapTo(pos.x, pos.y, pos.z);
    }

    public void snapTo(Vec3 pos, float yRot, float xRot) {
        snapTo(pos.x, pos.y, pos.z, yRot, xRot);
    }

    public void setOldPos() {
        xo = xOld = position.x;
        yo = yOld = position.y;
        zo = zOld = position.z;
    }

    public void setOldRot() {
        yRotO = yRot;
        xRotO = xRot;
    }

    public void setOldPosAndRot() {
        setOldPos();
        setOldRot();
    }

    public Vec3 getPosition(float partialTick) {
        return new Vec3(xo + (position.x - xo) * partialTick, yo + (position.y - yo) * partialTick,
                zo + (position.z - zo) * partialTick);
    }

    public float getYRot() {
        return yRot;
    }

    /**
     * This stub stores any value. Minecraft's rotation setters reject a value that is not finite
     * and keep the old one.
     */
    public void setYRot(float yRot) {
        this.yRot = yRot;
    }

    public float getXRot() {
        return xRot;
    }

    public void setXRot(float xRot) {
        this.xRot = xRot;
    }

    protected void setRot(float yRot, float xRot) {
        this.yRot = yRot % 360.0F;
        this.xRot = xRot % 360.0F;
    }

    public void forceSetRotation(float yRot, boolean relativeY, float xRot, boolean relativeX) {
        setRot(relativeY ? this.yRot + yRot : yRot, relativeX ? this.xRot + xRot : xRot);
    }

    public float getYHeadRot() {
        return 0.0F;
    }

    public void setYHeadRot(float yHeadRot) {
    }

    public void setYBodyRot(float yBodyRot) {
    }

    public float getYRot(float partialTick) {
        return getViewYRot(partialTick);
    }

    public float getXRot(float partialTick) {
        return getViewXRot(partialTick);
    }

    public float getViewYRot(float partialTick) {
        return partialTick == 1.0F ? yRot : yRotO + (yRot - yRotO) * partialTick;
    }

    public float getViewXRot(float partialTick) {
        return partialTick == 1.0F ? xRot : xRotO + (xRot - xRotO) * partialTick;
    }

    public Vec3 getViewVector(float partialTick) {
        return Vec3.directionFromRotation(getViewXRot(partialTick), getViewYRot(partialTick));
    }

    public Vec3 getLookAngle() {
        return getViewVector(1.0F);
    }

    public Direction getDirection() {
        return Direction.fromYRot(yRot);
    }

    /**
     * This is always 0.85 of the height in this stub. Minecraft reads the eye height from the
     * entity's dimensions, and some types set their own eye height there.
     */
    public float getEyeHeight() {
        return dimensions.height() * 0.85F;
    }

    public double getEyeY() {
        return position.y + getEyeHeight();
    }

    public Vec3 getEyePosition() {
        return new Vec3(position.x, getEyeY(), position.z);
    }

    public Vec3 getEyePosition(float partialTick) {
        return getPosition(partialTick).add(0.0, getEyeHeight(), 0.0);
    }

    public double distanceTo(Entity other) {
        return Math.sqrt(distanceToSqr(other));
    }

    public double distanceToSqr(Entity other) {
        return position.distanceToSqr(other.position);
    }

    public double distanceToSqr(Vec3 pos) {
        return position.distanceToSqr(pos);
    }

    public double distanceToSqr(double x, double y, double z) {
        return position.distanceToSqr(x, y, z);
    }

    // Motion.

    public Vec3 getDeltaMovement() {
        return deltaMovement;
    }

    public void setDeltaMovement(Vec3 motion) {
        this.deltaMovement = motion;
    }

    public void setDeltaMovement(double x, double y, double z) {
        this.deltaMovement = new Vec3(x, y, z);
    }

    public void addDeltaMovement(Vec3 motion) {
        this.deltaMovement = deltaMovement.add(motion);
    }

    public void push(double x, double y, double z) {
        this.deltaMovement = deltaMovement.add(x, y, z);
        this.needsSync = true;
    }

    public Vec3 getKnownMovement() {
        return deltaMovement;
    }

    /// Moves by the motion, clipped where the collision boxes of blocks (and the shapes the level adds) are in the way:
    /// a blocked axis loses its motion, and a fall stopped by a block sets the entity on the ground. An entity that
    /// collides counts its fall as it moves (checkFallDamage), with the block under its feet.
    public void move(MoverType type, Vec3 motion) {
        // This stub ignores the mover type and has no step-up. Minecraft's move limits piston
        // moves by the mover type and lifts the entity over ledges up to maxUpStep.
        Vec3 moved = noPhysics ? motion : collide(motion);
        setPos(position.add(moved));
        boolean blockedX = moved.x != motion.x;
        boolean blockedZ = moved.z != motion.z;
        this.horizontalCollision = blockedX || blockedZ;
        this.verticalCollision = moved.y != motion.y;
        this.onGround = verticalCollision && motion.y < 0.0;
        if (!noPhysics) {
            BlockPos under = getBlockPosBelowThatAffectsMyMovement();
            checkFallDamage(moved.y, onGround, level.getBlockState(under), under);
        }
        // A vertical hit always zeroes y in this stub. In Minecraft the block landed on sets the
        // motion after the fall, so slime blocks and beds bounce the entity.
        setDeltaMovement(blockedX ? 0.0 : deltaMovement.x, verticalCollision ? 0.0 : deltaMovement.y, blockedZ ? 0.0 : deltaMovement.z);
    }

    /// A move down adds its drop to the fall distance; a landing hands the fall to the block landed on (whose fallOn
    /// may hurt the entity) and ends it; water breaks a fall.
    protected void checkFallDamage(double y, boolean onGround, BlockState state, BlockPos pos) {
        if (isInWater()) {
            resetFallDistance();
        } else if (onGround) {
            if (fallDistance > 0.0) state.getBlock().fallOn(level, state, pos, this, fallDistance);
            resetFallDistance();
        } else if (y < 0.0) {
            this.fallDistance -= y;
        }
    }

    /// The part of the motion the box can make, axis by axis (up or down first, then x, then z), against the collision
    /// boxes of the blocks it sweeps and the level's entity shapes.
    private Vec3 collide(Vec3 movement) {
        AABB box = getBoundingBox();
        AABB swept = box.expandTowards(movement);
        List<AABB> obstacles = new ArrayList<>();
        for (VoxelShape shape : level.getEntityCollisions(this, swept)) {
            obstacles.addAll(shape.toAabbs());
        }
        CollisionContext context = CollisionContext.of(this);
        for (BlockPos pos : BlockPos.betweenClosed(Mth.floor(swept.minX - 1.0E-7), Mth.floor(swept.minY - 1.0E-7),
                Mth.floor(swept.minZ - 1.0E-7), Mth.floor(swept.maxX + 1.0E-7), Mth.floor(swept.maxY + 1.0E-7),
                Mth.floor(swept.maxZ + 1.0E-7))) {
            for (AABB part : level.getBlockState(pos).getCollisionShape(level, pos, context).toAabbs()) {
                obstacles.add(part.move(pos));
            }
        }
        // This stub always clips y, then x, then z. Minecraft does y first and then the larger
        // horizontal axis before the smaller, so a diagonal slide along a wall can end elsewhere.
        // Minecraft also counts the world border as an obstacle.
        double y = clip(Direction.Axis.Y, box, movement.y, obstacles);
        box = box.move(0.0, y, 0.0);
        double x = clip(Direction.Axis.X, box, movement.x, obstacles);
        box = box.move(x, 0.0, 0.0);
        return new Vec3(x, y, clip(Direction.Axis.Z, box, movement.z, obstacles));
    }

    /// How far the box goes along the axis, at most `distance`, before it meets one of the obstacles that overlap it
    /// on the other two axes.
    private static double clip(Direction.Axis axis, AABB box, double distance, List<AABB> obstacles) {
        double low = axis.choose(box.minX, box.minY, box.minZ);
        double high = axis.choose(box.maxX, box.maxY, box.maxZ);
        for (AABB other : obstacles) {
            boolean besideX = axis == Direction.Axis.X || other.maxX > box.minX + 1.0E-7 && other.minX < box.maxX - 1.0E-7;
            boolean besideY = axis == Direction.Axis.Y || other.maxY > box.minY + 1.0E-7 && other.minY < box.maxY - 1.0E-7;
            boolean besideZ = axis == Direction.Axis.Z || other.maxZ > box.minZ + 1.0E-7 && other.minZ < box.maxZ - 1.0E-7;
            if (!besideX || !besideY || !besideZ) continue;
            double otherLow = axis.choose(other.minX, other.minY, other.minZ);
            double otherHigh = axis.choose(other.maxX, other.maxY, other.maxZ);
            if (distance > 0.0 && otherLow >= high - 1.0E-7) {
                distance = Math.min(distance, Math.max(0.0, otherLow - high));
            } else if (distance < 0.0 && otherHigh <= low + 1.0E-7) {
                distance = Math.max(distance, Math.min(0.0, otherHigh - low));
            }
        }
        return distance;
    }

    public boolean onGround() {
        return onGround;
    }

    public void setOnGround(boolean onGround) {
        this.onGround = onGround;
    }

    public boolean isNoGravity() {
        return noGravity;
    }

    public void setNoGravity(boolean noGravity) {
        this.noGravity = noGravity;
    }

    protected double getDefaultGravity() {
        return 0.0;
    }

    public final double getGravity() {
        return isNoGravity() ? 0.0 : getDefaultGravity();
    }

    public float maxUpStep() {
        return 0.0F;
    }

    public void resetFallDistance() {
        this.fallDistance = 0.0;
    }

    public boolean causeFallDamage(double fallDistance, float multiplier, DamageSource source) {
        // This does nothing in this stub. Minecraft's base entity passes the fall on to its
        // passengers unless its type is immune to falls, though it also returns false.
        return false;
    }

    // Size.

    public EntityDimensions getDimensions(Pose pose) {
        return type.getDimensions();
    }

    public void refreshDimensions() {
        this.dimensions = getDimensions(pose);
        this.bb = makeBoundingBox();
    }

    protected AABB makeBoundingBox() {
        return dimensions.makeBoundingBox(position);
    }

    public AABB getBoundingBox() {
        return bb;
    }

    public float getBbWidth() {
        return dimensions.width();
    }

    public float getBbHeight() {
        return dimensions.height();
    }

    public Pose getPose() {
        return pose;
    }

    public void setPose(Pose pose) {
        this.pose = pose;
    }

    // Names and tags.

    public Component getName() {
        return customName != null ? customName : getTypeName();
    }

    protected Component getTypeName() {
        return type.getDescription();
    }

    public Component getDisplayName() {
        // This stub returns only the name. Minecraft adds team formatting, a hover event and the
        // UUID as insertion text.
        return getName();
    }

    public String getPlainTextName() {
        return getName().getString();
    }

    public String getScoreboardName() {
        return getStringUUID();
    }

    public boolean hasCustomName() {
        return customName != null;
    }

    public Set<String> entityTags() {
        return tags;
    }

    public boolean addTag(String tag) {
        // This stub sets no limit. Minecraft returns false once the entity holds 1024 tags.
        return tags.add(tag);
    }

    // Vehicles and passengers.

    public @Nullable Entity getVehicle() {
        return vehicle;
    }

    public @Nullable Entity getControlledVehicle() {
        return vehicle != null && vehicle.getControllingPassenger() == this ? vehicle : null;
    }

    public boolean isPassenger() {
        return vehicle != null;
    }

    public boolean isVehicle() {
        return !passengers.isEmpty();
    }

    public List<Entity> getPassengers() {
        return List.copyOf(passengers);
    }

    public @Nullable Entity getFirstPassenger() {
        return passengers.isEmpty() ? null : passengers.getFirst();
    }

    public @Nullable LivingEntity getControllingPassenger() {
        return null;
    }

    public boolean hasPassenger(Entity entity) {
        return passengers.contains(entity);
    }

    public boolean hasExactlyOnePlayerPassenger() {
        return passengers.size() == 1 && passengers.getFirst() instanceof Player;
    }

    public Entity getRootVehicle() {
        Entity root = this;
        while (root.vehicle != null) {
            root = root.vehicle;
        }
        return root;
    }

    public boolean startRiding(Entity mount) {
        return startRiding(mount, false, true);
    }

    public boolean startRiding(Entity mount, boolean force) {
        return startRiding(mount, force, true);
    }

    public boolean startRiding(Entity mount, boolean force, boolean sendEventAndTriggers) {
        // This stub refuses only riding oneself. Minecraft also refuses a mount that rides this
        // entity further up its chain, and it asks canRide.
        if (mount == vehicle || mount == this) {
            return false;
        }
        if (!force && !mount.canAddPassenger(this)) {
            return false;
        }
        if (vehicle != null) {
            stopRiding();
        }
        this.vehicle = mount;
        mount.addPassenger(this);
        return true;
    }

    public void stopRiding() {
        removeVehicle();
    }

    public void removeVehicle() {
        if (vehicle != null) {
            Entity old = vehicle;
            this.vehicle = null;
            old.removePassenger(this);
        }
    }

    public void ejectPassengers() {
        for (Entity p : List.copyOf(passengers)) {
            p.stopRiding();
        }
    }

    protected void addPassenger(Entity passenger) {
        passengers.add(passenger);
    }

    protected void removePassenger(Entity passenger) {
        passengers.remove(passenger);
    }

    protected boolean canAddPassenger(Entity passenger) {
        return passengers.isEmpty();
    }

    protected Vec3 getPassengerAttachmentPoint(Entity passenger, EntityDimensions dimensions, float partialTick) {
        return new Vec3(0.0, dimensions.height(), 0.0);
    }

    public Vec3 getDismountLocationForPassenger(LivingEntity passenger) {
        return new Vec3(getX(), getBoundingBox().maxY, getZ());
    }

    // Removal.

    public boolean isRemoved() {
        return removalReason != null;
    }

    public @Nullable RemovalReason getRemovalReason() {
        return removalReason;
    }

    public void remove(RemovalReason reason) {
        if (removalReason == null) {
            this.removalReason = reason;
            ejectPassengers();
            // This stub always leaves the vehicle. Minecraft leaves it only when the reason
            // destroys the entity, that is, killed or discarded.
            removeVehicle();
            onRemoval(reason);
        }
    }

    public void onRemoval(RemovalReason reason) {
    }

    public void discard() {
        remove(RemovalReason.DISCARDED);
    }

    public void kill(ServerLevel level) {
        // This stub only removes the entity. Minecraft's kill also emits the entity-die game
        // event.
        remove(RemovalReason.KILLED);
    }

    public boolean isAlive() {
        return !isRemoved();
    }

    public boolean shouldBeSaved() {
        // This stub does not check riding. Minecraft also refuses to save a passenger, or a
        // vehicle whose only passenger is a player.
        return removalReason == null || removalReason.shouldSave();
    }

    // Damage and state.

    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        return false;
    }

    public DamageSources damageSources() {
        return level.damageSources();
    }

    public boolean isInvulnerable() {
        return invulnerable;
    }

    public void setPermanentlyInvulnerable(boolean invulnerable) {
        this.invulnerable = invulnerable;
    }

    public boolean isInvulnerableTo(ServerLevel level, DamageSource source) {
        // This stub counts only removal and the flag. Minecraft lets through damage that bypasses
        // invulnerability or comes from a creative player. It also makes fire-immune types immune
        // to fire damage.
        return isRemoved() || invulnerable;
    }

    public boolean fireImmune() {
        return type.fireImmune();
    }

    public boolean isOnFire() {
        return remainingFireTicks > 0 && !fireImmune();
    }

    /// Burning damage from standing in lava, unless the entity is immune to fire.
    public void lavaHurt() {
        // Lava only hurts in this stub. Minecraft also sets the entity alight for 15 seconds.
        if (!fireImmune() && level instanceof ServerLevel server) {
            hurtServer(server, damageSources().source(DamageTypes.LAVA), 4.0F);
        }
    }

    public void igniteForTicks(int ticks) {
        if (remainingFireTicks < ticks) {
            this.remainingFireTicks = ticks;
        }
    }

    public void igniteForSeconds(float seconds) {
        igniteForTicks((int) Math.floor(seconds * 20.0F));
    }

    public void clearFire() {
        this.remainingFireTicks = 0;
    }

    public int getTicksFrozen() {
        return ticksFrozen;
    }

    public void setTicksFrozen(int ticks) {
        this.ticksFrozen = ticks;
    }

    public int getTicksRequiredToFreeze() {
        return 140;
    }

    public boolean canFreeze() {
        return true;
    }

    public int getAirSupply() {
        return airSupply;
    }

    public void setAirSupply(int air) {
        this.airSupply = air;
    }

    public int getMaxAirSupply() {
        return 300;
    }

    public boolean isInWater() {
        return fluidDepth(FluidTags.WATER) >= 0.0;
    }

    public boolean isInLava() {
        return fluidDepth(FluidTags.LAVA) >= 0.0;
    }

    public boolean isInLiquid() {
        return isInWater() || isInLava();
    }

    public boolean isUnderWater() {
        return isInWater() && isEyeInFluid(FluidTags.WATER);
    }

    public boolean isInWaterOrRain() {
        // This stub counts water only. Minecraft also counts rain and bubble columns.
        return isInWater();
    }

    public boolean isSpectator() {
        return false;
    }

    public boolean isShiftKeyDown() {
        return shiftKeyDown;
    }

    public void setShiftKeyDown(boolean down) {
        this.shiftKeyDown = down;
    }

    public boolean isSteppingCarefully() {
        return isShiftKeyDown();
    }

    public boolean isCrouching() {
        return pose == Pose.CROUCHING;
    }

    public boolean isInvisible() {
        return invisible;
    }

    public void setInvisible(boolean invisible) {
        this.invisible = invisible;
    }

    public void setSilent(boolean silent) {
        this.silent = silent;
    }

    public boolean isPickable() {
        return false;
    }

    public float getPickRadius() {
        return 0.0F;
    }

    public boolean isPushable() {
        return false;
    }

    public boolean isAttackable() {
        return true;
    }

    public boolean canBeCollidedWith(@Nullable Entity other) {
        return false;
    }

    public boolean isAlwaysTicking() {
        return false;
    }

    public boolean isIgnoringBlockTriggers() {
        return false;
    }

    public boolean shouldRenderAtSqrDistance(double distanceSqr) {
        // This is always true in this stub. Minecraft compares the distance with a range made from
        // 64 times the box size times a view scale.
        return true;
    }

    public boolean canUsePortal(boolean allowVehicles) {
        return true;
    }

    /// Whether this copy moves the entity: the server's; on a client, a vehicle whose controlling passenger this
    /// client moves (the local player).
    public boolean isLocalInstanceAuthoritative() {
        if (!level.isClientSide()) return true;
        LivingEntity controller = getControllingPassenger();
        return controller != null && controller.isLocalInstanceAuthoritative();
    }

    protected MovementEmission getMovementEmission() {
        return MovementEmission.ALL;
    }

    // Interpolation (client side smoothing): the entity keeps its handler, the stand-in never drives it.

    protected InterpolationHandler createInterpolationHandler() {
        return LinearInterpolationHandler.create(this, 3);
    }

    // Game hooks the mod overrides.

    public void tick() {
        baseTick();
    }

    public void baseTick() {
        setOldPosAndRot();
        tickCount++;
        // This stub only counts down. Minecraft also deals burning damage every 20 ticks while an
        // entity that is not fire-immune is alight.
        if (remainingFireTicks > 0) {
            remainingFireTicks--;
        }
        if (isInLava()) {
            lavaHurt();
        }
        checkBelowWorld();
        firstTick = false;
    }

    /// An entity fallen far below the level's floor leaves it.
    public void checkBelowWorld() {
        if (getY() < level.getMinY() - 64) {
            onBelowWorld();
        }
    }

    protected void onBelowWorld() {
        discard();
    }

    /// A rider does its own tick while riding, then sits at its vehicle's seat: the vehicle's position plus its
    /// passenger attachment point.
    public void rideTick() {
        // This stub keeps the rider's motion. Minecraft zeroes it before the rider's tick and
        // seats the rider through the vehicle's positionRider.
        tick();
        if (vehicle != null) {
            setPos(vehicle.position().add(vehicle.getPassengerAttachmentPoint(this, vehicle.dimensions, 1.0F)));
        }
    }

    public InteractionResult interact(Player player, InteractionHand hand, Vec3 location) {
        return InteractionResult.PASS;
    }

    public void handleEntityEvent(byte id) {
    }

    /// A player's touch: what an entity does when a player comes within reach (an item is picked up).
    public void playerTouch(Player player) {
    }

    public void startSeenByPlayer(ServerPlayer player) {
    }

    public void stopSeenByPlayer(ServerPlayer player) {
    }

    /// Writes the entity's own state, then what the subclass adds.
    public void saveWithoutId(ValueOutput output) {
        output.store("Pos", Vec3.CODEC, position);
        output.store("Motion", Vec3.CODEC, deltaMovement);
        // Yaw and Pitch are separate keys in this stub. Minecraft writes one Rotation list and
        // also saves Silent, Glowing and Passengers, so the two formats differ.
        output.putFloat("Yaw", yRot);
        output.putFloat("Pitch", xRot);
        output.putDouble("fall_distance", fallDistance);
        output.putInt("Fire", remainingFireTicks);
        output.putInt("Air", airSupply);
        output.putBoolean("OnGround", onGround);
        output.putBoolean("Invulnerable", invulnerable);
        output.store("UUID", UUIDUtil.CODEC, uuid);
        output.storeNullable("CustomName", ComponentSerialization.CODEC, customName);
        if (noGravity) {
            output.putBoolean("NoGravity", true);
        }
        if (!tags.isEmpty()) {
            output.store("Tags", Codec.STRING.listOf(), List.copyOf(tags));
        }
        addAdditionalSaveData(output);
    }

    public void load(ValueInput input) {
        input.read("Pos", Vec3.CODEC).ifPresent(this::setPos);
        setOldPos();
        // This stub takes the motion as written. Minecraft sets any component larger than 10 to
        // zero on load.
        input.read("Motion", Vec3.CODEC).ifPresent(this::setDeltaMovement);
        setRot(input.getFloatOr("Yaw", 0.0F), input.getFloatOr("Pitch", 0.0F));
        setOldRot();
        this.fallDistance = input.getDoubleOr("fall_distance", 0.0);
        this.remainingFireTicks = input.getIntOr("Fire", 0);
        this.airSupply = input.getIntOr("Air", getMaxAirSupply());
        this.onGround = input.getBooleanOr("OnGround", false);
        this.invulnerable = input.getBooleanOr("Invulnerable", false);
        input.read("UUID", UUIDUtil.CODEC).ifPresent(this::setUUID);
        this.customName = input.read("CustomName", ComponentSerialization.CODEC).orElse(null);
        this.noGravity = input.getBooleanOr("NoGravity", false);
        tags.clear();
        input.read("Tags", Codec.STRING.listOf()).ifPresent(tags::addAll);
        readAdditionalSaveData(input);
    }

    protected void readAdditionalSaveData(ValueInput input) {
    }

    protected void addAdditionalSaveData(ValueOutput output) {
    }

    // Teleports, looking and world queries.

    public RegistryAccess registryAccess() {
        return level.registryAccess();
    }

    public void gameEvent(Holder<GameEvent> event) {
        level.gameEvent(this, event, position);
    }

    /// Adds the input, turned by the entity's yaw and scaled to `speed`, to the motion.
    public void moveRelative(float speed, Vec3 input) {
        double lengthSqr = input.lengthSqr();
        if (lengthSqr < 1.0E-7) {
            return;
        }
        Vec3 scaled = (lengthSqr > 1.0 ? input.normalize() : input).scale(speed);
        double sin = Math.sin(Math.toRadians(yRot));
        double cos = Math.cos(Math.toRadians(yRot));
        setDeltaMovement(deltaMovement.add(scaled.x * cos - scaled.z * sin, scaled.y, scaled.z * cos + scaled.x * sin));
    }

    public double getFluidHeight(TagKey<Fluid> fluid) {
        return Math.max(0.0, fluidDepth(fluid));
    }

    /// How far up the entity's box the fluid of the tag reaches, from the fluid states the level holds in the box (the
    /// host keeps it from the entity's last tick): -1 where the box touches none.
    private double fluidDepth(TagKey<Fluid> fluid) {
        AABB box = getBoundingBox().deflate(0.001);
        double depth = -1.0;
        for (BlockPos pos : BlockPos.betweenClosed(Mth.floor(box.minX), Mth.floor(box.minY), Mth.floor(box.minZ),
                Mth.ceil(box.maxX) - 1, Mth.ceil(box.maxY) - 1, Mth.ceil(box.maxZ) - 1)) {
            FluidState state = level.getFluidState(pos);
            double top = pos.getY() + state.getHeight(level, pos);
            if (state.is(fluid) && top >= box.minY) depth = Math.max(depth, top - box.minY);
        }
        return depth;
    }

    /// Looks along the view for the block hit; without ray casting the stand-in reports a miss at the reach.
    public HitResult pick(double distance, float partialTick, boolean hitFluids) {
        Vec3 end = getEyePosition(partialTick).add(getViewVector(partialTick).scale(distance));
        return BlockHitResult.miss(end, Direction.getApproximateNearest(-end.x, -end.y, -end.z), BlockPos.containing(end.x, end.y, end.z));
    }

    public SlotAccess getSlot(int slot) {
        return new SlotAccess() {
            @Override
            public ItemStack get() {
                return ItemStack.EMPTY;
            }

            @Override
            public boolean set(ItemStack stack) {
                return false;
            }
        };
    }

    /// Writes "id" then the entity, so the whole entity can be made again from the output.
    public boolean saveAsPassenger(ValueOutput output) {
        if (removalReason != null && !removalReason.shouldSave() || !type.canSerialize()) {
            return false;
        }
        output.putString("id", EntityType.getKey(type).toString());
        saveWithoutId(output);
        return true;
    }

    public ChunkPos chunkPosition() {
        return ChunkPos.containing(blockPosition());
    }

    public BlockState getInBlockState() {
        return level.getBlockState(blockPosition());
    }

    public boolean isEyeInFluid(TagKey<Fluid> fluid) {
        return level.getFluidState(BlockPos.containing(getX(), getEyeY(), getZ())).is(fluid);
    }

    public boolean is(TagKey<EntityType<?>> tag) {
        return BuiltInRegistries.ENTITY_TYPE.wrapAsHolder(type).is(tag);
    }

    public void teleportTo(double x, double y, double z) {
        snapTo(x, y, z, yRot, xRot);
    }

    public boolean teleportTo(ServerLevel target, double x, double y, double z, Set<?> relatives, float yRot,
            float xRot, boolean resetCamera) {
        // This stub ignores relatives and resetCamera, so position and angles are always absolute.
        return teleport(new TeleportTransition(target, new Vec3(x, y, z), deltaMovement, yRot, xRot,
                TeleportTransition.DO_NOTHING)) != null;
    }

    public void teleportRelative(double dx, double dy, double dz) {
        teleportTo(getX() + dx, getY() + dy, getZ() + dz);
    }

    /// Moves the entity to the transition's level and place; between levels it leaves one level (and its vehicle)
    /// for the other and takes its riders with it.
    public @Nullable Entity teleport(TeleportTransition transition) {
        // When crossing levels, this stub moves this same object and returns it. Minecraft's base
        // entity makes a copy in the new level, removes this one as CHANGED_DIMENSION and returns
        // the copy, or null if the copy fails.
        if (transition.newLevel() != level) {
            stopRiding();
            List<Entity> riders = getPassengers();
            level.removeEntity(this);
            setLevel(transition.newLevel());
            snapTo(transition.position(), transition.yRot(), transition.xRot());
            transition.newLevel().addFreshEntity(this);
            for (Entity rider : riders) {
                rider.stopRiding();
                Entity moved = rider.teleport(new TeleportTransition(transition.newLevel(), transition.position(), rider.getDeltaMovement(),
                        rider.getYRot(), rider.getXRot(), TeleportTransition.DO_NOTHING));
                if (moved != null) moved.startRiding(this, true);
            }
        } else {
            snapTo(transition.position(), transition.yRot(), transition.xRot());
        }
        setDeltaMovement(transition.deltaMovement());
        transition.postTeleportTransition().onTransition(this);
        return this;
    }

    public void lookAt(EntityAnchorArgument.Anchor anchor, Vec3 target) {
        Vec3 from = anchor == EntityAnchorArgument.Anchor.EYES ? getEyePosition() : position;
        Vec3 d = target.subtract(from);
        double horizontal = Math.sqrt(d.x * d.x + d.z * d.z);
        setXRot((float) -Math.toDegrees(Math.atan2(d.y, horizontal)));
        // This stub does not wrap the angles. Minecraft wraps both into -180 to 180. For example,
        // d = (-1, 0, -0.01) gives atan2 of about -179.4 and a yaw of -269.4 here, which Minecraft
        // wraps to 90.6.
        setYRot((float) Math.toDegrees(Math.atan2(d.z, d.x)) - 90.0F);
        setYHeadRot(getYRot());
        setOldRot();
    }

    public boolean isPassengerOfSameVehicle(Entity other) {
        return getRootVehicle() == other.getRootVehicle();
    }

    public void lerpMotion(Vec3 motion) {
        setDeltaMovement(motion);
    }

    public PushReaction getPistonPushReaction() {
        return PushReaction.NORMAL;
    }

    public ProjectileDeflection deflection(Projectile projectile) {
        // This is always NONE in this stub. Minecraft reverses the projectile when the entity's
        // type is tagged to deflect projectiles.
        return ProjectileDeflection.NONE;
    }

    public boolean isFlyingVehicle() {
        return false;
    }

    public EntityFluidInteraction getFluidInteraction() {
        return fluidInteraction;
    }

    protected boolean updateFluidInteraction() {
        return false;
    }

    public SoundSource getSoundSource() {
        return SoundSource.NEUTRAL;
    }

    /**
     * This stub plays nothing. Minecraft plays the sound at the entity unless it is silent.
     */
    public void playSound(SoundEvent sound, float volume, float pitch) {
    }

    public @Nullable ItemEntity spawnAtLocation(ServerLevel level, ItemStack stack) {
        return spawnAtLocation(level, stack, Vec3.ZERO);
    }

    public @Nullable ItemEntity spawnAtLocation(ServerLevel level, ItemStack stack, Vec3 offset) {
        if (stack.isEmpty()) {
            return null;
        }
        ItemEntity entity = new ItemEntity(level, getX() + offset.x, getY() + offset.y, getZ() + offset.z, stack);
        entity.setDefaultPickUpDelay();
        level.addFreshEntity(entity);
        return entity;
    }

    public enum RemovalReason {
        KILLED(true, false),
        DISCARDED(true, false),
        UNLOADED_TO_CHUNK(false, true),
        UNLOADED_WITH_PLAYER(false, false),
        CHANGED_DIMENSION(false, false);

        private final boolean destroy;
        private final boolean save;

        RemovalReason(boolean destroy, boolean save) {
            this.destroy = destroy;
            this.save = save;
        }

        public boolean shouldDestroy() {
            return destroy;
        }

        public boolean shouldSave() {
            return save;
        }
    }

    public enum MovementEmission {
        NONE,
        SOUNDS,
        EVENTS,
        ALL
    }
}
