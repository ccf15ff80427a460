// Stand-in for Minecraft's net.minecraft.world.entity.Mob: keeps goals, controls, target and home; AI runs only the mod's own goals, then walks where they lead.
package net.minecraft.world.entity;

import java.util.EnumMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.ai.Brain;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.LookControl;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.entity.ai.goal.GoalSelector;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.ai.sensing.Sensing;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.pathfinder.PathType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import org.jspecify.annotations.Nullable;

public abstract class Mob extends LivingEntity {
    protected final GoalSelector goalSelector = new GoalSelector();
    protected final GoalSelector targetSelector = new GoalSelector();
    protected MoveControl moveControl;
    protected LookControl lookControl;
    protected PathNavigation navigation;
    public int ambientSoundTime;
    protected int xpReward;
    private final Sensing sensing;
    private final Brain<?> brain = new Brain<>();
    private final Map<PathType, Float> pathfindingMalus = new EnumMap<>(PathType.class);
    private @Nullable LivingEntity target;
    private boolean noAi;
    private boolean persistenceRequired;
    private boolean aggressive;
    private float speed;
    private BlockPos homePosition = BlockPos.ZERO;
    private int homeRadius = -1;

    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
        this.moveControl = new MoveControl(this);
        this.lookControl = new LookControl(this);
        this.navigation = createNavigation(level);
        this.sensing = new Sensing(this);
        registerGoals();
    }

    public static AttributeSupplier.Builder createMobAttributes() {
        return LivingEntity.createLivingAttributes().add(Attributes.FOLLOW_RANGE, 16.0);
    }

    protected void registerGoals() {
    }

    protected PathNavigation createNavigation(Level level) {
        return new GroundPathNavigation(this, level);
    }

    public PathNavigation getNavigation() {
        return navigation;
    }

    public MoveControl getMoveControl() {
        return moveControl;
    }

    public LookControl getLookControl() {
        return lookControl;
    }

    public Sensing getSensing() {
        return sensing;
    }

    public Brain<?> getBrain() {
        return brain;
    }

    public @Nullable LivingEntity getTarget() {
        return target;
    }

    public void setTarget(@Nullable LivingEntity target) {
        this.target = target;
    }

    public boolean isNoAi() {
        return noAi;
    }

    public void setNoAi(boolean noAi) {
        this.noAi = noAi;
    }

    public boolean isPersistenceRequired() {
        return persistenceRequired;
    }

    public void setPersistenceRequired() {
        this.persistenceRequired = true;
    }

    public boolean requiresCustomPersistence() {
        return isPassenger();
    }

    public boolean removeWhenFarAway(double distanceSqr) {
        return true;
    }

    /**
     * Empty here, so no mob ever despawns; vanilla removes mobs far from players or on peaceful
     * difficulty.
     */
    public void checkDespawn() {
    }

    public void setAggressive(boolean aggressive) {
        this.aggressive = aggressive;
    }

    public boolean isLeashed() {
        // Always false here; vanilla reports whether a leash holder is attached.
        return false;
    }

    public float getSpeed() {
        return speed;
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    public float getPathfindingMalus(PathType type) {
        return pathfindingMalus.getOrDefault(type, 0.0F);
    }

    public void setPathfindingMalus(PathType type, float malus) {
        pathfindingMalus.put(type, malus);
    }

    public void setHomeTo(BlockPos pos, int radius) {
        this.homePosition = pos;
        this.homeRadius = radius;
    }

    public BlockPos getHomePosition() {
        return homePosition;
    }

    public int getHomeRadius() {
        return homeRadius;
    }

    public boolean hasHome() {
        return homeRadius != -1;
    }

    public boolean isWithinHome() {
        return isWithinHome(blockPosition());
    }

    public boolean isWithinHome(BlockPos pos) {
        return !hasHome() || homePosition.distSqr(pos) < (double) homeRadius * homeRadius;
    }

    public AABB getAttackBoundingBox(double horizontalExpansion) {
        return getBoundingBox().inflate(horizontalExpansion, 0.0, horizontalExpansion);
    }

    public void swingForAttack(InteractionHand hand) {
        swing(hand);
    }

    public boolean isWithinHome(Vec3 pos) {
        return !hasHome() || homePosition.distToCenterSqr(pos.x, pos.y, pos.z) < (double) homeRadius * homeRadius;
    }

    public boolean isWithinMeleeAttackRange(LivingEntity entity) {
        // Centre distance within both half widths plus 0.8, e.g. 1.4 for two 0.6-wide mobs;
        // vanilla tests the attack box against the target's hitbox.
        double reach = getBbWidth() * 0.5 + entity.getBbWidth() * 0.5 + 0.8;
        return distanceToSqr(entity) <= reach * reach;
    }

    public @Nullable SpawnGroupData finalizeSpawn(ServerLevelAccessor level, DifficultyInstance difficulty,
            EntitySpawnReason reason, @Nullable SpawnGroupData data) {
        // Returns data unchanged; vanilla also rolls left-handedness and a random follow-range
        // bonus.
        return data;
    }

    public int getMaxSpawnClusterSize() {
        return 4;
    }

    public boolean checkSpawnObstruction(LevelReader level) {
        // Always true; vanilla rejects spots with liquid or colliding entities.
        return true;
    }

    protected @Nullable SoundEvent getAmbientSound() {
        return null;
    }

    public int getAmbientSoundInterval() {
        return 80;
    }

    protected InteractionResult mobInteract(Player player, InteractionHand hand) {
        return InteractionResult.PASS;
    }

    @Override
    public InteractionResult interact(Player player, InteractionHand hand, Vec3 location) {
        return mobInteract(player, hand);
    }

    protected void customServerAiStep(ServerLevel level) {
    }

    @Override
    public void tick() {
        super.tick();
        // Unlike vanilla, sensing and the look control are never ticked here.
        if (!noAi && !isDeadOrDying() && level() instanceof ServerLevel) {
            targetSelector.tick();
            goalSelector.tick();
            customServerAiStep((ServerLevel) level());
            // Where the goals sent it: the navigation leads the move control, which sets the push it travels by.
            navigation.tick();
            moveControl.tick();
            // Sideways input is fixed at zero; vanilla travels by xxa, yya and zza.
            travel(new Vec3(0.0, yya, zza));
        }
    }
}
