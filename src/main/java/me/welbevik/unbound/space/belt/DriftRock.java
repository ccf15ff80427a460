package me.welbevik.unbound.space.belt;

import it.unimi.dsi.fastutil.ints.IntArrayList;

import java.util.List;
import java.util.Locale;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.network.DriftCellsPayload;
import me.welbevik.unbound.platform.Services;
import me.welbevik.unbound.space.ShipEntity;
import me.welbevik.unbound.space.comet.VoxelBody;
import me.welbevik.unbound.space.fauna.SpaceFauna;
import me.welbevik.unbound.space.ship.ShipRecords;

import net.minecraft.core.BlockPos;
import net.minecraft.core.PositionAndRotation;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.InterpolationHandler;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.PositionPath;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaterniond;
import org.jspecify.annotations.Nullable;

/**
 * An asteroid-belt rock: a small voxel body whose shape and motion are synced as strings.
 *
 * <p>Position and tumble are closed-form functions of game time, set at launch, so both sides
 * compute the same place for the rock without position packets.</p>
 */
public final class DriftRock extends Entity implements VoxelBody {
    private static final EntityDataAccessor<String> SHAPE =
            SynchedEntityData.defineId(DriftRock.class, EntityDataSerializers.STRING);

    /**
     * The rock's motion packed into one string: origin, velocity, start time, spin axis, spin rate
     * and phase. Written by {@link #launch}, {@link #shove} and the bounce in {@link #tick}.
     */
    private static final EntityDataAccessor<String> MOTION =
            SynchedEntityData.defineId(DriftRock.class, EntityDataSerializers.STRING);

    /** Ticks without a player within 200 blocks after which an unkept rock is discarded. */
    private static final int LONELY = 200;

    /** Age in ticks after which an unkept rock is discarded. */
    private static final int LIFE = 9600;

    /** Horizontal size from which a rock is big: it gets a box of its own size and can be stood on. */
    public static final int BIG = 4;

    private String parsed = "";
    private int sizeX = 1;
    private int sizeY = 1;
    private int sizeZ = 1;
    private BlockState[] palette = {Blocks.AIR.defaultBlockState()};
    private byte[] cells = new byte[1];

    private final IntArrayList chipped = new IntArrayList();
    private final IntArrayList fresh = new IntArrayList();

    /** Number of cells cleared since the shape was last parsed; folded into {@link #shapeKey}. */
    private int version;
    private @Nullable String key;

    private int lonely;
    /** Set by {@link #keep}; a kept rock always ticks and is never discarded by {@link #tick}. */
    private boolean kept;
    /** The last {@link #MOTION} string decoded, so a changed value reparses. */
    private String moved = "";
    private double originX, originY, originZ;
    private Vec3 velocity = Vec3.ZERO;
    private long since;
    private double axisX, axisY = 1, axisZ, rate, phase;
    /** Whether a player is close enough to a big rock to be standing on it, so riders get carried. */
    private boolean ridden;


    public DriftRock(EntityType<? extends DriftRock> type, Level level) {
        super(type, level);
        // Moved along its launch path, not by physics.
        setNoGravity(true);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        // By default the rock is a single stone cell.
        builder.define(SHAPE, "1,1,1|minecraft:stone|1");
        builder.define(MOTION, "");
    }

    /** Store a shape. Dimensions, cells and a palette; see {@link #parse} for the exact encoding. */
    public void setShape(int sizeX, int sizeY, int sizeZ, List<BlockState> palette, byte[] cells) {
        StringBuilder sb = new StringBuilder()
                .append(sizeX).append(',').append(sizeY).append(',').append(sizeZ).append('|');
        for (int i = 0; i < palette.size(); i++) {
            sb.append(i > 0 ? ";" : "").append(BuiltInRegistries.BLOCK.getKey(palette.get(i).getBlock()));
        }
        sb.append('|');
        for (byte b : cells) {
            // One character per cell: 0 is air and n is palette.get(n - 1), because parse puts air
            // in front of the palette. For example, with palette [stone, iron ore], byte 2 becomes
            // '2' and decodes to iron ore.
            sb.append((char) ('0' + b));
        }
        entityData.set(SHAPE, sb.toString());
        parse();
        refreshDimensions();
    }

    /**
     * Decode the shape string ({@code "x,y,z|block;block|cells"}, one digit per cell, 0 for air) if it
     * changed since the last call. Synced data can arrive at any time, so anything that reads the
     * cells decodes first.
     */
    private void parse() {
        String shape = entityData.get(SHAPE);
        if (shape.equals(parsed)) {
            return;
        }
        parsed = shape;
        // A new shape drops the record of cleared cells.
        version = 0;
        key = null;
        // Java runs field initializers only after the Entity constructor returns, so a parse
        // reached from inside that constructor still sees these final lists as null.
        if (chipped != null) {
            chipped.clear();
            fresh.clear();
        }
        try {
            String[] parts = shape.split("\\|");
            String[] size = parts[0].split(",");
            int sx = Integer.parseInt(size[0]);
            int sy = Integer.parseInt(size[1]);
            int sz = Integer.parseInt(size[2]);

            String[] names = parts[1].split(";");
            BlockState[] palette = new BlockState[names.length + 1];
            palette[0] = Blocks.AIR.defaultBlockState();
            for (int i = 0; i < names.length; i++) {
                Identifier id = Identifier.tryParse(names[i]);
                palette[i + 1] = (id == null ? Blocks.STONE : BuiltInRegistries.BLOCK.getValue(id)).defaultBlockState();
            }

            // A cell string that is too short leaves the remaining cells as air, and extra
            // characters are ignored.
            byte[] cells = new byte[sx * sy * sz];
            String body = parts[2];
            for (int i = 0; i < cells.length && i < body.length(); i++) {
                // The clamp keeps every index inside the decoded palette, which has names.length +
                // 1 entries, so a value past the end becomes the last block.
                cells[i] = (byte) Mth.clamp(body.charAt(i) - '0', 0, names.length);
            }
            // Fields are assigned only after everything has parsed, so a broken shape never leaves
            // size and cells out of step.
            sizeX = sx;
            sizeY = sy;
            sizeZ = sz;
            this.palette = palette;
            this.cells = cells;
        } catch (RuntimeException e) {
            ModCommon.LOGGER.warn("Drift rock with a broken shape {}", shape);
        }
    }

    /** A key for the current shape: the shape string plus the number of cells cleared since it was set. */
    public String shapeKey() {
        parse();
        if (key == null) {
            // For example, three cleared cells give the shape string followed by "#3", and a new
            // shape string returns the key to the bare string.
            key = version == 0 ? parsed : parsed + "#" + version;
        }
        return key;
    }

    /** The rock as it stands: the size and palette of the shape string, and the cells as they are now. */
    private String current() {
        parse();
        if (version == 0) {
            return parsed;
        }
        // Keeps the "x,y,z|palette|" prefix and writes the cells as they are now, using the same
        // one-character encoding as setShape.
        StringBuilder sb = new StringBuilder(parsed.substring(0, parsed.lastIndexOf('|') + 1));
        for (byte b : cells) {
            sb.append((char) ('0' + b));
        }
        return sb.toString();
    }

    /**
     * Clear the given cells. Cheaper than {@link #setShape}: no palette to re-resolve, and the
     * dimensions stay.
     */
    public void cleared(int[] indices) {
        parse();
        for (int index : indices) {
            // Out-of-range, duplicate and already-air indices are skipped, so version counts only
            // cells that actually changed.
            if (index >= 0 && index < cells.length && cells[index] != 0) {
                cells[index] = 0;
                version++;
            }
        }
        key = null;
    }

    @Override
    public int sizeX() {
        parse();
        return sizeX;
    }

    @Override
    public int sizeY() {
        parse();
        return sizeY;
    }

    @Override
    public int sizeZ() {
        parse();
        return sizeZ;
    }

    public BlockState cell(int x, int y, int z) {
        parse();
        if (x < 0 || y < 0 || z < 0 || x >= sizeX || y >= sizeY || z >= sizeZ) {
            return Blocks.AIR.defaultBlockState();
        }
        // Cells are laid out x fastest, then z, then y. For a 3×2×4 shape, cell (1,1,2) is at
        // (1*4+2)*3+1 = 19.
        return palette[cells[(y * sizeZ + z) * sizeX + x]];
    }

    /** Clear one cell; on the server remember it so {@link #tick} can tell the clients. */
    private void clear(int x, int y, int z) {
        // There is no bounds check here. Callers first read the cell through cell(), which returns
        // air outside the shape, and they skip air.
        int index = (y * sizeZ + z) * sizeX + x;
        cells[index] = 0;
        version++;
        key = null;
        if (!level().isClientSide()) {
            chipped.add(index);
            fresh.add(index);
        }
    }

    private boolean empty() {
        for (byte cell : cells) {
            if (cell != 0) {
                return false;
            }
        }
        return true;
    }

    // ----------------------------------------------------------------------- VoxelBody

    /** At least {@link #BIG} cells wide in x or z. */
    public boolean big() {
        parse();
        // For example, 4×1×2 is big and 3×5×3 is not. Height does not count.
        return Math.max(sizeX, sizeZ) >= BIG;
    }

    /** Big rocks use their cell box; small ones a box around their reach. */
    private float boxWidth() {
        // A small rock's box is twice its reach, rounded up. For example, a reach of 1.3 gives 3.
        return big() ? Math.max(sizeX, sizeZ) : (float) Math.ceil(reach() * 2.0);
    }

    public float boxHeight() {
        return big() ? sizeY : (float) Math.ceil(reach() * 2.0);
    }

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> accessor) {
        super.onSyncedDataUpdated(accessor);
        if (SHAPE.equals(accessor)) {
            parse();
            refreshDimensions();
        } else if (MOTION.equals(accessor)) {
            readMotion();
        }
    }

    @Override
    public EntityDimensions getDimensions(Pose pose) {
        parse();
        return EntityDimensions.fixed(boxWidth(), boxHeight());
    }

    public void keep() {
        kept = true;
    }

    public boolean kept() {
        return kept;
    }

    /** Kept rocks always tick on the server; clients tick every rock. */
    @Override
    public boolean isAlwaysTicking() {
        // An unkept rock on the server ticks only where the level ticks entities.
        return kept || level().isClientSide();
    }

    // ----------------------------------------------------------------------- placement

    /**
     * Start the rock on its path.
     *
     * @param axis what it tumbles about, any length — only the direction matters
     * @param spin radians per tick
     */
    public void launch(Vec3 at, Vec3 velocity, Vec3 axis, double spin) {
        // Big rocks, and axes too short to normalize, spin about the vertical.
        Vec3 out = !big() && !(axis.lengthSqr() < 1.0E-9) ? axis.normalize() : new Vec3(0, 1, 0);
        // The starting phase is random in [0, 2π), so rocks launched together do not tumble in
        // step.
        write(at, velocity, level().getGameTime(), out, spin, random.nextDouble() * Math.PI * 2.0);
        setPos(at);
    }

    private void write(Vec3 origin, Vec3 velocity, long game, Vec3 axis, double rate, double phase) {
        // Locale.ROOT keeps '.' as the decimal mark so Double.parseDouble can read the values
        // back. Origin is rounded to 3 places, velocity and rate to 5, axis and phase to 4.
        entityData.set(MOTION, String.format(Locale.ROOT,
                "%.3f;%.3f;%.3f;%.5f;%.5f;%.5f;%d;%.4f;%.4f;%.4f;%.5f;%.4f",
                origin.x, origin.y, origin.z, velocity.x, velocity.y, velocity.z, game,
                axis.x, axis.y, axis.z, rate, phase));
        // The server reads back its own formatted string, so it moves the rock by the same rounded
        // numbers the clients decode, and both sides compute the same positions.
        readMotion();
    }

    private void readMotion() {
        String raw = entityData.get(MOTION);
        if (raw.equals(moved)) {
            return;
        }
        moved = raw;
        String[] p = raw.split(";");
        // An empty or short string, including the initial "", leaves the previous motion in place.
        // moved is still updated, so the same string is not split again.
        if (p.length < 12) {
            return;
        }
        try {
            originX = Double.parseDouble(p[0]);
            originY = Double.parseDouble(p[1]);
            originZ = Double.parseDouble(p[2]);
            velocity = new Vec3(Double.parseDouble(p[3]), Double.parseDouble(p[4]), Double.parseDouble(p[5]));
            since = Long.parseLong(p[6]);
            axisX = Double.parseDouble(p[7]);
            axisY = Double.parseDouble(p[8]);
            axisZ = Double.parseDouble(p[9]);
            rate = Double.parseDouble(p[10]);
            phase = Double.parseDouble(p[11]);
        } catch (NumberFormatException e) {
            ModCommon.LOGGER.warn("Drift rock with a broken motion {}", raw);
        }
    }

    private boolean launched() {
        readMotion();
        // True once any motion string has been set, even one that failed to parse.
        return !moved.isEmpty();
    }

    // ----------------------------------------------------------------------- analytic motion

    /** Where the rock is at the given game-time. */
    public Vec3 at(double game) {
        readMotion();
        double dt = game - since;
        // Straight-line motion from the launch point. For example, origin (10,64,0), velocity
        // (0.05,0,0), since 1000 and game 1100 give (15,64,0).
        return new Vec3(originX + velocity.x * dt, originY + velocity.y * dt, originZ + velocity.z * dt);
    }

    /** The rock's spin angle at the given game-time, in radians. */
    public double angle(double game) {
        readMotion();
        return phase + rate * (game - since);
    }

    @Override
    public Vec3 middle(double game) {
        // Centre of the box, read from the trajectory once launched.
        return launched() ? at(game).add(0.0, boxHeight() * 0.5, 0.0) : position().add(0.0, boxHeight() * 0.5, 0.0);
    }

    @Override
    public Quaterniond turn(double game, Quaterniond into) {
        return into.fromAxisAngleRad(axisX, axisY, axisZ, angle(game));
    }

    @Override
    public Vec3 drift(double game) {
        readMotion();
        return velocity;
    }

    @Override
    public boolean solid(int x, int y, int z) {
        return !cell(x, y, z).isAir();
    }

    @Override
    public BlockState stuff(int x, int y, int z) {
        return cell(x, y, z);
    }

    // ----------------------------------------------------------------------- collision

    /**
     * Add {@code toward} to the velocity and spin the rock faster, continuing from where it is now
     * instead of restarting its path.
     */
    public void shove(Vec3 toward) {
        if (!launched()) {
            return;
        }
        long game = level().getGameTime();
        // Spin grows by 60% plus 0.004 in its current direction, and a zero rate counts as
        // positive, capped at ±0.09 rad/tick. For example, 0.02 becomes 0.036 and 0 becomes 0.004.
        double nextRate = Mth.clamp(rate * 1.6 + Math.signum(rate == 0 ? 1 : rate) * 0.004, -0.09, 0.09);
        // Restarts the path from the current position and angle, so a shove causes no jump.
        write(at(game), velocity.add(toward), game, new Vec3(axisX, axisY, axisZ), nextRate, angle(game));
    }

    // ----------------------------------------------------------------------- interpolation

    /**
     * The position comes from the trajectory on both sides, so position updates from the server are
     * not interpolated.
     */
    @Override
    protected InterpolationHandler createInterpolationHandler() {
        return new InterpolationHandler() {
            @Override
            public @Nullable PositionAndRotation target() {
                // With no target and no interpolation, packets from the server never pull the rock
                // off its computed path.
                return null;
            }

            @Override
            public boolean interpolateTo(@Nullable PositionPath path, float yaw, float pitch, boolean forcePositionReset) {
                return launched();
            }

            @Override
            public void interpolate() {
            }

            @Override
            public void applyPredictedMovement(net.minecraft.world.phys.Vec3 movement) {
            }

            @Override
            public boolean hasActiveInterpolation() {
                return false;
            }

            @Override
            public void cancel() {
            }
        };
    }

    // ----------------------------------------------------------------------- life

    @Override
    public void tick() {
        // Send the cells cleared since the last tick to the players tracking the rock.
        if (!fresh.isEmpty() && level() instanceof ServerLevel sl) {
            sl.getChunkSource().sendToTrackingPlayers(this,
                    new ClientboundCustomPayloadPacket(new DriftCellsPayload(getId(), fresh.toIntArray())));
            fresh.clear();
        }
        if (!launched()) {
            return;
        }
        long game = level().getGameTime();
        // Taken before setPos so carry gets this tick's movement.
        Vec3 before = position();

        if (level() instanceof ServerLevel sl) {
            // About to run into something while free itself: bounce back and spin the other way.
            if (!kept && (game + getId()) % 4 == 0
                    && !sl.noCollision(this, getBoundingBox().move(velocity.scale(4)))
                    && sl.noCollision(this, getBoundingBox())) {
                // Reverses the velocity at 80% speed and reverses the spin, starting from where
                // the rock is now.
                write(at(game), velocity.scale(-0.8), game, new Vec3(axisX, axisY, axisZ), -rate, angle(game));
                sl.levelEvent(2014,
                        net.minecraft.core.BlockPos.containing(position().add(0, boxHeight() * 0.5, 0)),
                        net.minecraft.world.level.block.Block.getId(firstStuff()));
            }
            // Once a second: discard rocks nobody is near, that are too old, or that are about to
            // leave ticking chunks.
            if ((game + getId()) % 20L == 0) {
                Player nearest = sl.getNearestPlayer(this, 200.0);
                // lonely grows by 20 per check. With LONELY 200, the 11th check in a row without a
                // player (220 ticks) discards the rock.
                lonely = nearest == null ? lonely + 20 : 0;
                // 576 is 24 squared, so riding is considered only within 24 blocks.
                ridden = big() && nearest != null && nearest.distanceToSqr(this) < 576.0;
                if (!kept && (lonely > LONELY || tickCount > LIFE
                        || !sl.isPositionEntityTicking(net.minecraft.core.BlockPos.containing(at(game + 20.0))))) {
                    discard();
                    return;
                }
            }
            // Placed after the discard check, so a discarded rock is not moved.
            setPos(at(game));
        } else {
            setPos(at(game));
            if ((game + getId()) % 10L == 0L) {
                Player player = ModCommon.client().localPlayer();
                ridden = big() && player != null && player.distanceToSqr(this) < 576.0;
            }
        }
        if (ridden) {
            carry(position().subtract(before));
        }
    }

    /** The block of the first non-air cell, for the bounce particles; stone if there is none. */
    private BlockState firstStuff() {
        for (byte c : cells) {
            if (c != 0) {
                return palette[c];
            }
        }
        return Blocks.STONE.defaultBlockState();
    }

    /**
     * Move entities standing on top of the rock along with it, including its turn about the
     * vertical. The client moves only its own player, the server everything but players.
     */
    private void carry(Vec3 delta) {
        // setPos has already run, so moving the box back by delta gives last tick's box, which is
        // where riders are standing.
        AABB old = getBoundingBox().move(-delta.x, -delta.y, -delta.z);
        // The slab runs from 0.05 below the top to 0.35 above it.
        AABB footstool = new AABB(old.minX, old.maxY - 0.05, old.minZ, old.maxX, old.maxY + 0.35, old.maxZ);
        // The turn this tick about the vertical. Only big rocks are ridden, and they always spin
        // about (0,1,0), so this equals rate.
        double turned = rate * axisY;
        double cos = Math.cos(turned);
        double sin = Math.sin(turned);
        for (Entity rider : level().getEntities(this, footstool,
                e -> !(e instanceof DriftRock) && !(e instanceof ShipEntity) && !e.isPassenger())) {
            boolean local = level().isClientSide()
                    ? rider == ModCommon.client().localPlayer()
                    : !(rider instanceof Player);
            // Only entities standing on the top surface.
            if (local && rider.getBoundingBox().minY >= old.maxY - 0.05) {
                // Offset from the rock's old position, turned with the rock.
                double x = rider.getX() - (getX() - delta.x);
                double z = rider.getZ() - (getZ() - delta.z);
                // Rotates the rider's offset by the turn angle about the rock's new centre and
                // adds the vertical movement.
                rider.setPos(getX() + (x * cos + z * sin),
                        rider.getY() + delta.y,
                        getZ() + (-x * sin + z * cos));
            }
        }
    }

    /** Only big rocks are solid, and never to ships. */
    @Override
    public boolean canBeCollidedWith(@Nullable Entity by) {
        return big() && !(by instanceof ShipEntity);
    }

    @Override
    public boolean isPickable() {
        return !isRemoved();
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    // ----------------------------------------------------------------------- mining

    /** A player's hit chips the cell their eye ray lands on. */
    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        if (!(source.getEntity() instanceof ServerPlayer player)) {
            return false;
        }
        // The ray reaches 8 blocks from the eye. A hit that lands on no cell does nothing and
        // returns false.
        VoxelBody.Hit eye = trace(player.getEyePosition(), player.getLookAngle(), 8.0, level.getGameTime());
        if (eye == null) {
            return false;
        }
        chip(level, eye.x(), eye.y(), eye.z(), null, player);
        return true;
    }

    /**
     * Blow one cell out of the rock. Clients learn of it through {@link #tick}, which forwards it over
     * the mod channel.
     */
    @Override
    public void chip(ServerLevel level, int x, int y, int z, @Nullable ShipEntity hub, ServerPlayer player) {
        // Reads the block before clearing, because clear turns the cell to air.
        BlockState state = cell(x, y, z);
        if (state.isAir()) {
            return;
        }
        Vec3 at = cellAt(x, y, z, level.getGameTime());
        clear(x, y, z);
        SpaceFauna.disturbed(level, at, state, hub != null ? hub : player);
        level.levelEvent(2001, BlockPos.containing(at), Block.getId(state));
        level.playSound(null, BlockPos.containing(at), state.getSoundType().getBreakSound(), SoundSource.BLOCKS, 0.8f, 0.9f);
        // Creative players mining by hand get no drop; a ship stores what it can first.
        if (hub != null || !player.isCreative()) {
            ItemStack drop = new ItemStack(state.getBlock());
            // A ship takes what it can store. Only a non-empty remainder is dropped.
            drop = hub != null ? ShipRecords.store(hub, drop) : drop;
            if (!drop.isEmpty()) {
                ItemEntity item = new ItemEntity(level, at.x, at.y, at.z, drop);
                // Leaves at the rock's velocity.
                item.setDeltaMovement(velocity);
                level.addFreshEntity(item);
            }
        }
        // The last cell removed discards the rock.
        if (empty()) {
            discard();
        }
    }

    /** Blow one cell out of the rock, optionally dropping it with a little scatter. */
    public void blast(ServerLevel level, int x, int y, int z, ServerPlayer player, boolean drop) {
        BlockState state = cell(x, y, z);
        if (state.isAir()) {
            return;
        }
        Vec3 at = cellAt(x, y, z, level.getGameTime());
        clear(x, y, z);
        SpaceFauna.disturbed(level, at, state, player.getVehicle() != null ? player.getVehicle() : player);
        level.levelEvent(2001, BlockPos.containing(at), Block.getId(state));
        if (drop) {
            ItemEntity item = new ItemEntity(level, at.x, at.y, at.z, new ItemStack(state.getBlock()));
            // Adds up to ±0.04 per axis on top of the rock's velocity.
            item.setDeltaMovement(velocity.add(
                    (random.nextDouble() - 0.5) * 0.08,
                    (random.nextDouble() - 0.5) * 0.08,
                    (random.nextDouble() - 0.5) * 0.08));
            level.addFreshEntity(item);
        }
        if (empty()) {
            discard();
        }
    }

    // ----------------------------------------------------------------------- tracking

    /** Rocks are never saved with the chunk. */
    @Override
    public boolean shouldBeSaved() {
        return false;
    }

    @Override
    public void startSeenByPlayer(ServerPlayer player) {
        super.startSeenByPlayer(player);
        // A player that starts tracking the rock gets every cell cleared so far.
        if (!chipped.isEmpty() && Services.NETWORK.canSend(player, DriftCellsPayload.TYPE)) {
            Services.NETWORK.sendToPlayer(player, new DriftCellsPayload(getId(), chipped.toIntArray()));
        }
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        // Saves the current cells rather than the original shape. On load, cleared cells become
        // part of the shape string and version starts again from 0.
        output.putString("shape", current());
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        // If "shape" is missing, the current shape is kept.
        entityData.set(SHAPE, input.getStringOr("shape", entityData.get(SHAPE)));
        parse();
    }
}
