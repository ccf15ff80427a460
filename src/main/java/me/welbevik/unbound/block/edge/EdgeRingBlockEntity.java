package me.welbevik.unbound.block.edge;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import me.welbevik.unbound.creature.Creature;
import me.welbevik.unbound.creature.boss.BossCreature;
import me.welbevik.unbound.creature.boss.BossParticle;
import me.welbevik.unbound.gear.GearTasks;
import me.welbevik.unbound.moment.Moments;
import me.welbevik.unbound.progress.ProgressManager;
import me.welbevik.unbound.registry.ModEntities;
import me.welbevik.unbound.registry.ModKuiper;

import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * The Edge Ring's heart (see {@link EdgeRing}). Once woken it lights the ring's frames, sockets
 * and floor in a wave, opens the aperture and then calls the Gatekeeper.
 *
 * <p>Its saved state is only the awake flag and the clock.</p>
 **/
public class EdgeRingBlockEntity extends BlockEntity {

    /* ------------------------------------------------------------------ protocol -- */

    /** Ticks from waking to the Keeper's arrival. */
    public static final int WAKE = 208;
    /** Ticks over which the aperture grows from shut to fully open. */
    public static final int OPENING = 120;
    /** Ticks after waking before the aperture starts to open. */
    public static final int FIRE = 96;
    /** Arrival time handed to the Keeper when it is summoned. */
    private static final int ARRIVE = 44;
    /** Longest delay, in ticks, of the lighting wave across the ring's frames and sockets. */
    private static final int KINDLE = 84;
    /** Range of the wake moment and of the progress it grants. */
    private static final int CINEMA = 224;
    /** Search range for a living Keeper, and the range that grants the awake progress. */
    private static final double ARENA = 96.0;
    /** Horizontal distance from the core within which a player is moved aside. */
    private static final double THROAT = 3.5;
    /** Ticks before the Keeper's arrival at which a player in the throat is moved aside. */
    private static final int STEP_ASIDE = 40;
    /** Horizontal offsets tried for a step-aside spot, in order of preference. */
    private static final int[] STEPS = {14, 13, 15, 12, 16, 11, 10, 9, 8};
    /** Vertical offsets tried at each step-aside offset. */
    private static final int[] RISE = {0, 1, -1, 2, -2, 3};

    /* ------------------------------------------------------------------ state -- */

    private boolean awake;
    private int age; // ticks since the wake — drives the opening surface
    /** Ticks since the last check for nearby players. */
    private int watch;

    /** Ticks between checks for nearby players. */
    private static final int WATCH = 40;

    public EdgeRingBlockEntity(BlockPos pos, BlockState state) {
        super(ModKuiper.CORE_ENTITY.get(), pos, state);
    }

    /* ------------------------------------------------------------------ queries -- */

    public boolean awake() { return awake; }

    /**
     * A core state without the AXIS property is treated as an X-axis ring.
     */
    public Direction.Axis axis() {
        return getBlockState().hasProperty(EdgeCoreBlock.AXIS) ? getBlockState().getValue(EdgeCoreBlock.AXIS) : Direction.Axis.X;
    }

    /**
     * 0 dormant; 1 fully open. The opening begins {@link #FIRE} ticks after waking
     * and takes {@link #OPENING} ticks.
     */
    public float opening(float partial) {
        // Example: at age 156 the opening is (156 - 96) / 120 = 0.5. Before age 96 the clamp holds
        // it at 0, and from age 216 on it holds at 1. The partial tick smooths rendering between
        // ticks.
        return awake ? Math.clamp((age + partial - FIRE) / (float) OPENING, 0f, 1f) : 0f;
    }

    /** The ring's centre, 16 blocks above this block. */
    public Vec3 centre() { return new Vec3(worldPosition.getX() + 0.5, worldPosition.getY() + 0.5 + 16, worldPosition.getZ() + 0.5); }

    /** True if a living Gatekeeper is within {@link #ARENA} blocks of the ring. */
    public boolean keeperNear(ServerLevel level) {
        // An unregistered gatekeeper type counts as no Keeper near.
        EntityType<?> type = ModEntities.creature("gatekeeper");
        return type != null && !level.getEntities(type, new AABB(worldPosition).inflate(ARENA), Entity::isAlive).isEmpty();
    }

    /* ------------------------------------------------------------------ wake -- */

    /** Wakes the ring: lights it, plays the wake moment and calls the Keeper after {@link #WAKE} ticks. */
    public void awaken(ServerLevel level, @Nullable ServerPlayer player) {
        // Waking twice does nothing, so the wake moment, the progress grants and the delayed call
        // all happen only once per wake.
        if (awake) return;
        awake = true;
        age = 0;
        // awake is set before kindle so that its delayed waves see the ring awake when they run.
        kindle(level);

        Vec3 at = new Vec3(worldPosition.getX() + 0.5, worldPosition.getY() + 1, worldPosition.getZ() + 0.5);
        // The wake moment, turned to face along the ring's plane.
        Moments.play(level, "edge/wake", at, 0x9FE0FF, axis() == Direction.Axis.X ? 0 : 90, null, player, CINEMA);
        // Everyone in range gets the awake progress.
        for (ServerPlayer p : level.players())
            if (p.distanceToSqr(at) < CINEMA * CINEMA) ProgressManager.grant(p, "edge/awake");
        // The ring may have been broken before the call fires, so both checks run when the task
        // runs rather than now.
        GearTasks.later(level, WAKE, () -> {
            if (!isRemoved() && awake) call(level, player);
        });
        // move the waking player out of the throat shortly before the Keeper arrives
        if (player != null) GearTasks.later(level, WAKE - STEP_ASIDE, () -> stepAside(level, player));
        // The awake flag and the reset clock reach clients through the update tag.
        sync();
    }

    /** Spawns the Gatekeeper above the ring unless one is already near. */
    public void call(ServerLevel level, @Nullable ServerPlayer player) {
        EntityType<?> type = ModEntities.creature("gatekeeper");
        // This does nothing if a living Keeper is already within ARENA, so a repeated call never
        // adds a second one.
        if (type == null || keeperNear(level)) return;
        Creature seal = (Creature) type.create(level, EntitySpawnReason.TRIGGERED);
        if (seal == null) return;
        if (player != null) stepAside(level, player);

        // The Keeper appears 13 blocks above the core, which is 3.5 blocks below the ring's
        // centre.
        double x = worldPosition.getX() + 0.5, y = worldPosition.getY() + 1 + 16 - 4,
                z = worldPosition.getZ() + 0.5;
        // face the player who woke the ring
        float yaw = 0;
        if (player != null && player.isAlive() && player.level() == level)
            yaw = (float) (Math.toDegrees(Math.atan2(player.getZ() - z, player.getX() - x)) - 90);
        seal.snapTo(x, y, z, yaw, 0);
        seal.setYHeadRot(yaw);
        seal.setYBodyRot(yaw);

        if (seal instanceof BossCreature boss) {
            boss.bindAltar(worldPosition, "pluto_edge");
            boss.arrive(ARRIVE);
        }
        // the Keeper targets the waking player unless they are in creative
        if (player != null && player.isAlive() && player.level() == level && !player.isCreative())
            seal.setTarget(player);
        // Position, binding and target are all set before the Keeper joins the level.
        level.addFreshEntity(seal);
        int col = seal instanceof BossCreature boss ? boss.phaseColor() : 0x9FE0FF;
        Moments.play(level, "summon/gatekeeper", new Vec3(x, worldPosition.getY() + 1, z), col, yaw, seal, player, 60);

        // shortly after arrival, turn the player's view to the Keeper if they are still close
        if (player != null) GearTasks.later(level, ARRIVE + 10, () -> {
            if (player.isAlive() && seal.isAlive() && player.level() == seal.level()
                    && player.distanceToSqr(seal) < 48 * 48)
                player.lookAt(EntityAnchorArgument.Anchor.EYES, seal.getBoundingBox().getCenter());
        });
    }

    /**
     * A player standing in the ring's throat is teleported along the ring's plane to the first
     * standable spot found, facing the ring's centre. If none is found they stay where they are.
     */
    private void stepAside(ServerLevel level, ServerPlayer player) {
        if (!player.isAlive() || player.level() != level || player.isPassenger() || player.isSpectator()) return;
        double cx = worldPosition.getX() + 0.5, cz = worldPosition.getZ() + 0.5;
        // only players close to the core and near its height are moved
        double reach = Math.hypot(player.getX() - cx, player.getZ() - cz);
        // Only players within 3.5 blocks horizontally and within 4 blocks vertically of the cell
        // above the core are moved.
        if (reach > THROAT || Math.abs(player.getY() - worldPosition.getY() - 1) > 4) return;
        boolean onX = axis() == Direction.Axis.X;
        BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
        // prefer the side the player is already on
        int side = 1;
        // On an X-axis ring the step is along Z, so the offset along Z decides the side. A player
        // within 0.2 of the centre line goes to the + side.
        double drift = onX ? player.getZ() - cz : player.getX() - cx;
        if (drift < -0.2) side = -1;
        // The preferred side is searched first, trying every STEPS distance and every RISE height
        // there before the other side. At most 2 × 9 × 6 = 108 cells are tested, and the first
        // standable one wins.
        for (int s : new int[] {side, -side})
            for (int offset : STEPS)
                for (int dy : RISE) {
                    int x = worldPosition.getX() + (onX ? 0 : s * offset);
                    int z = worldPosition.getZ() + (onX ? s * offset : 0);
                    at.set(x, worldPosition.getY() + 1 + dy, z);
                    // Cells in unloaded chunks are skipped, so the search never loads a chunk.
                    if (level.getChunkSource().getChunkNow(x >> 4, z >> 4) == null) continue;
                    if (!stands(level, at)) continue;
                    // This vector runs from the player's eyes at the new spot to the ring's
                    // centre.
                    Vec3 to = centre().subtract(new Vec3(x + 0.5, at.getY() + player.getEyeHeight(), z + 0.5));
                    float yaw = (float) Math.toDegrees(Math.atan2(to.z, to.x)) - 90;
                    // The pitch is negated because a negative pitch looks up.
                    float pitch = (float) -Math.toDegrees(Math.atan2(to.y, Math.hypot(to.x, to.z)));
                    // An empty set means the coordinates and rotation are absolute, not relative.
                    player.teleportTo(level, x + 0.5, at.getY(), z + 0.5, Set.of(), yaw, pitch, false);
                    // Any fall already under way is not counted when the player lands at the new
                    // spot.
                    player.resetFallDistance();
                    return;
                }
    }

    /** A place to stand: two free cells without fluid at the feet and a sturdy floor below. */
    private static boolean stands(ServerLevel level, BlockPos feet) {
        BlockPos below = feet.below(), head = feet.above();
        return level.getBlockState(feet).getCollisionShape(level, feet).isEmpty()
                && level.getFluidState(feet).isEmpty()
                && level.getBlockState(head).getCollisionShape(level, head).isEmpty()
                && level.getBlockState(below).isFaceSturdy(level, below, Direction.UP);
    }

    /**
     * Lights the core at once, then the ring's frames, sockets and floor in a wave
     * ordered by {@link EdgeRing}'s scan.
     */
    private void kindle(ServerLevel level) {
        BlockState state = getBlockState();
        if (state.hasProperty(EdgeCoreBlock.LIT) && !state.getValue(EdgeCoreBlock.LIT))
            level.setBlock(worldPosition, state.setValue(EdgeCoreBlock.LIT, true), Block.UPDATE_ALL);

        EdgeRing.Scan scan = EdgeRing.scan(level, worldPosition, axis());
        // The TreeMap keys are delays in ticks. Blocks with equal delays share one scheduled task.
        Map<Integer, List<BlockPos>> waves = new TreeMap<>();
        // frames and sockets light by their angle from the ring's bottom, up to KINDLE ticks at the top;
        // floor blocks light by their distance from the core
        List<BlockPos> iron = new ArrayList<>(scan.frames());
        iron.addAll(scan.sockets());
        // The delay is KINDLE × |angle| / π, where the angle is measured from straight below the
        // centre. Example: bottom (offset 0, dy 0) gives atan2(0, 16) = 0, so 0 ticks. Side
        // (offset 16, dy 16) gives 42 ticks. Top (dy 32) gives π, so 84 ticks. Both halves of the
        // ring light together.
        for (BlockPos p : iron)
            waves.computeIfAbsent((int) Math.round(KINDLE * Math.abs(Math.atan2(
                    axis() == Direction.Axis.X
                            ? p.getX() - worldPosition.getX() : p.getZ() - worldPosition.getZ(),
                    -(p.getY() - worldPosition.getY() - 16))) / Math.PI), k -> new ArrayList<>()).add(p);
        // A floor block 10 blocks from the core lights after 8 + 10 × 2.6 = 34 ticks.
        for (BlockPos g : EdgeRing.floor(level, worldPosition))
            waves.computeIfAbsent((int) Math.round(8
                    + Math.hypot(g.getX() - worldPosition.getX(), g.getZ() - worldPosition.getZ()) * 2.6), k -> new ArrayList<>()).add(g);

        for (var wave : waves.entrySet())
            GearTasks.later(level, wave.getKey(), () -> {
                // A ring that was removed or went dormant before this wave stops lighting.
                if (!awake || isRemoved()) return;
                for (BlockPos p : wave.getValue()) {
                    BlockState s = level.getBlockState(p);
                    // only unlit frames and sockets are lit
                    if (s.hasProperty(BlockStateProperties.LIT) && !s.getValue(BlockStateProperties.LIT)
                            && (s.getBlock() instanceof EdgeFrameBlock || s.getBlock() instanceof EdgeSocketBlock))
                        level.setBlock(p, s.setValue(BlockStateProperties.LIT, true), Block.UPDATE_ALL);
                }
            });
    }

    /* ------------------------------------------------------------------ ticking -- */

    private void sync() {
        setChanged();
        if (level != null) level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 3);
    }

    /** Per-tick: advance the clock; on the server grant the awake progress to nearby players,
     *  on the client spawn motes across the aperture once it opens. */
    void tick(Level level) {
        // A dormant ring does no work at all.
        if (!awake) return;
        // The clock stops at 96 + 120 = 216, when the aperture is fully open.
        if (age < FIRE + OPENING) age++;
        if (level instanceof ServerLevel server) {
            // The server checks only every 40 ticks.
            if (++watch < WATCH) return;
            watch = 0;
            // This grants players who arrive after the wake. The has() check keeps each player
            // from being granted again.
            for (ServerPlayer p : server.players())
                if (p.distanceToSqr(worldPosition.getX() + 0.5, worldPosition.getY(), worldPosition.getZ() + 0.5) < ARENA * ARENA
                        && !ProgressManager.of(p).has("edge/awake"))
                    ProgressManager.grant(p, "edge/awake");
            // The server returns here, so motes are spawned only on the client.
            return;
        }
        if (age < FIRE) return;
        RandomSource random = level.getRandom();
        // A mote spawns on roughly half of the ticks.
        if (random.nextInt(2) != 0) return;
        // The square root spreads motes evenly over the disc's area instead of bunching them at
        // the centre. The radius grows with the opening, up to 15.5.
        double angle = random.nextDouble() * Math.PI * 2, radius = Math.sqrt(random.nextDouble()) * 15.5 * opening(0);
        double plane = random.nextBoolean() ? 1 : -1;
        boolean onX = axis() == Direction.Axis.X;
        Vec3 c = centre();
        // On an X-axis ring the aperture lies in the X–Y plane, and motes sit 0.4 off it along Z.
        double px = c.x + (onX ? Math.cos(angle) * radius : plane * 0.4);
        double py = c.y + Math.sin(angle) * radius;
        double pz = c.z + (onX ? plane * 0.4 : Math.cos(angle) * radius);
        double speed = 0.03 + random.nextDouble() * 0.04;
        // a mote just off the aperture's plane, drifting away from it; white or pale blue
        level.addParticle(new BossParticle(BossParticle.Kind.GLEAM,
                        random.nextInt(3) == 0 ? 0xFFFFFF : 0x9FE0FF, 1.6f + random.nextFloat()),
                px, py, pz, onX ? 0 : plane * speed, 0.004, onX ? plane * speed : 0);
    }

    /* ------------------------------------------------------------------ persistence -- */

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        // These keys must match those read in loadAdditional and sent in getUpdateTag. The watch
        // counter is not saved.
        output.putBoolean("awake", awake);
        output.putInt("age", age);
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        // A tag without these keys loads as a dormant ring with its clock at 0.
        awake = input.getBooleanOr("awake", false);
        age = input.getIntOr("age", 0);
    }

    // The client needs the awake flag and clock to render the aperture when the chunk loads.
    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // The tag holds only the two fields the client renders from, under the same keys that
        // loadAdditional reads.
        CompoundTag tag = new CompoundTag();
        tag.putBoolean("awake", awake);
        tag.putInt("age", age);
        return tag;
    }

    @Override
    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        // The packet carries the getUpdateTag contents, and sync() triggers it.
        return ClientboundBlockEntityDataPacket.create(this);
    }
}
