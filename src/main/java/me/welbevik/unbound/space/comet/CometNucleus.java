/*
 * Puts a comet in the world as an entity whose position, spin and velocity all come from the comet
 * rebuilt from its synced start value, while its mined voxels travel to clients as a synced
 * string. setup writes the start and the mined set. After that, each tick moves the entity onto
 * the trajectory, and the server discards it once game time reaches the comet's end. Voxel queries
 * combine the shape, seeded from the comet, with a cached BitSet of mined indices that is rebuilt
 * only when the synced string differs from the last one parsed. The entity is never saved, cannot
 * be collided with or pushed, and hands strikes and chips to Comets.
 */
package me.welbevik.unbound.space.comet;

import java.util.BitSet;

import me.welbevik.unbound.space.ShipEntity;

import net.minecraft.core.PositionAndRotation;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.InterpolationHandler;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.PositionPath;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaterniond;
import org.jspecify.annotations.Nullable;

public final class CometNucleus extends Entity implements VoxelBody {

    /**
     * A start of zero means setup has not run yet: solid then reports nothing, tick returns early,
     * and interpolateTo returns false.
     */
    private static final EntityDataAccessor<Long> START = SynchedEntityData.defineId(CometNucleus.class, EntityDataSerializers.LONG);
    private static final EntityDataAccessor<String> MINED = SynchedEntityData.defineId(CometNucleus.class, EntityDataSerializers.STRING);

    /** Half the size of the entity's box. The voxel grid is 24x16x20. */
    public static final float HALF = 18.0f;

    /** The parsed mine string, so it isn't re-parsed every time we look at a block. */
    private String parsed = "";
    /**
     * Always the decoded form of parsed, so the two must be replaced together.
     */
    private BitSet mined = new BitSet();

    public CometNucleus(final EntityType<? extends CometNucleus> type, final Level level) {
        super(type, level);
        this.setNoGravity(true);
    }

    @Override
    protected void defineSynchedData(final SynchedEntityData.Builder builder) {
        builder.define(START, 0L);
        builder.define(MINED, "");
    }

    /**
     * START is written first because place reads the comet, and so the trajectory, back out of
     * START.
     */
    public void setup(final long start, final BitSet mined) {
        this.entityData.set(START, start);

        this.setMined(mined);
        this.place(this.level().getGameTime());
    }

    public long start() {
        return this.entityData.get(START);
    }

    public Comet comet() {
        return Comet.of(this.start());
    }

    public CometShape shape() {
        return CometShape.of(this.comet().shapeSeed());
    }

    public String minedKey() {
        return this.entityData.get(MINED);
    }

    public boolean mined(final int i) {
        // Parses first, so a mine string that has just arrived from the server is reflected before
        // the lookup.
        this.parse();
        return this.mined.get(i);
    }

    public byte cell(final int x, final int y, final int z) {
        // Coordinates outside the grid read as 0, which is the empty cell, so callers need no
        // bounds check.
        if (!CometShape.inside(x, y, z)) return 0;

        final int i = CometShape.index(x, y, z);
        // A mined cell reads as 0 whatever the shape holds there.
        return this.mined(i) ? 0 : this.shape().cell(i);
    }

    /** Rewrites the mine string. An empty `BitSet` plays back an unbroken comet. */
    public void setMined(final BitSet mined) {
        // Sized for exactly two characters per set bit.
        final StringBuilder stringBuilder = new StringBuilder(mined.cardinality() * 2);
        // Each mined index is written as two characters, base 88 starting at '#'.
        for (int i = mined.nextSetBit(0); i >= 0; i = mined.nextSetBit(i + 1)) {
            // Index 200, for example, becomes '#'+2 then '#'+24, since 200/88 is 2 and 200%88 is
            // 24. Indices reach 7679 at most, so the high character never goes past '#'+87.
            stringBuilder.append((char) ('#' + i / 88)).append((char) ('#' + i % 88));
        }

        final String mine = stringBuilder.toString();
        this.entityData.set(MINED, mine);

        // Setting parsed to the new string makes the next parse call a no-op instead of decoding
        // again.
        this.parsed = mine;
        // The BitSet is cloned, so later changes to the caller's set do not reach the cache.
        this.mined = (BitSet) mined.clone();
    }

    private void parse() {
        final String mine = this.entityData.get(MINED);
        // A plain string comparison decides whether the cache is stale.
        if (mine.equals(this.parsed)) return;

        this.parsed = mine;

        final BitSet bitSet = new BitSet();
        // A lone trailing character is ignored, because each index needs a full pair.
        for (int i = 0; i + 1 < mine.length(); i += 2) {
            final int index = (mine.charAt(i) - '#') * 88 + (mine.charAt(i + 1) - '#');
            // 7680 is 24*16*20, the grid volume, so any pair that decodes outside the grid is
            // dropped.
            if (index >= 0 && index < 7680) bitSet.set(index);
        }

        this.mined = bitSet;
    }

    @Override
    public void onSyncedDataUpdated(final EntityDataAccessor<?> accessor) {
        super.onSyncedDataUpdated(accessor);

        // Parses as soon as a synced MINED update arrives, rather than waiting for the next
        // lookup.
        if (MINED.equals(accessor)) this.parse();
    }

    public Vec3 center(final double tickDelta) {
        return this.comet().position(tickDelta);
    }

    @Override
    public int sizeX() {
        return 24;
    }

    @Override
    public int sizeY() {
        return 16;
    }

    @Override
    public int sizeZ() {
        return 20;
    }

    @Override
    public boolean solid(final int x, final int y, final int z) {
        // Before setup nothing is solid, even where the shape has material.
        return this.start() != 0 && this.cell(x, y, z) != 0;
    }

    @Override
    public BlockState stuff(final int x, final int y, final int z) {
        return CometShape.state(this.cell(x, y, z));
    }

    @Override
    public void chip(final ServerLevel serverLevel, final int x, final int y, final int z, @Nullable final ShipEntity source, final ServerPlayer breaker) {
        // Chips outside the grid are ignored before being turned into a flat index for Comets.
        if (!CometShape.inside(x, y, z)) return;

        Comets.chip(serverLevel, this, CometShape.index(x, y, z), source, breaker);
    }

    @Override
    public Vec3 middle(final double tickDelta) {
        return this.comet().position(tickDelta);
    }

    @Override
    public Quaterniond turn(final double tickDelta, final Quaterniond into) {
        return this.comet().spin(tickDelta, into);
    }

    @Override
    public Vec3 drift(final double tickDelta) {
        return this.comet().velocity(tickDelta);
    }

    private void place(final long now) {
        final Vec3 position = this.comet().position(now);
        // Drops the entity's origin by HALF, so the box, which is HALF*2 tall, is centred
        // vertically on the comet's position.
        this.setPos(position.x, position.y - HALF, position.z);
    }

    @Override
    public void tick() {
        if (this.start() == 0L) return;

        this.place(this.level().getGameTime());

        // Only the server discards the entity, once the comet's lifetime has run out.
        if (this.level() instanceof ServerLevel && this.level().getGameTime() >= this.comet().end()) {
            this.discard();
        }
    }

    @Override
    public EntityDimensions getDimensions(final Pose pose) {
        return EntityDimensions.fixed(HALF * 2, HALF * 2);
    }

    @Override
    protected InterpolationHandler createInterpolationHandler() {
        // The position is set straight from the trajectory on every tick, so there is no target to
        // interpolate toward. interpolateTo only reports whether setup has run.
        return new InterpolationHandler() {
            @Override
            public @Nullable PositionAndRotation target() {
                return null;
            }

            @Override
            public boolean interpolateTo(@Nullable final PositionPath path, final float timeScale, final float interpolationFactor, final boolean overrideLocal) {
                return CometNucleus.this.start() != 0L;
            }

            @Override
            public void interpolate() {
                // Held at the comet's trajectory.
            }

            @Override
            public void applyPredictedMovement(final Vec3 predictedMovement) {
                // Nothing to extrapolate.
            }

            @Override
            public boolean hasActiveInterpolation() {
                return false;
            }

            @Override
            public void cancel() {
                // Held at the comet's trajectory.
            }
        };
    }

    @Override
    public boolean isAlwaysTicking() {
        return true;
    }

    @Override
    public boolean canBeCollidedWith(@Nullable final Entity entity) {
        return false;
    }

    @Override
    public boolean isPickable() {
        return !this.isRemoved();
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    @Override
    public boolean shouldRenderAtSqrDistance(final double distance) {
        // distance is compared as a square, so the cutoff is 400 blocks.
        return distance < 400.0 * 400.0;
    }

    @Override
    public boolean hurtServer(final ServerLevel serverLevel, final DamageSource source, final float damage) {
        // Only damage whose source entity is a server player counts as a strike and is reported as
        // taken. Any other damage is refused.
        if (source.getEntity() instanceof final ServerPlayer serverPlayer) {
            Comets.strike(serverLevel, this, serverPlayer);
            return true;
        }

        return false;
    }

    @Override
    public boolean shouldBeSaved() {
        // Since the entity is never saved, the comet does not persist with the world.
        return false;
    }

    @Override
    protected void addAdditionalSaveData(final ValueOutput output) {
        // Nothing to save, the entity is never saved.
    }

    @Override
    protected void readAdditionalSaveData(final ValueInput input) {
        // Nothing to read, the entity is never saved.
    }

}
