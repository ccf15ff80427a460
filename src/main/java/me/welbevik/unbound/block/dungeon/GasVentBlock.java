/*
 * Turns this block into a timed gas trap: the shared TrapBlockEntity supplies the phase and
 * tick-in-phase, and getTicker sends each tick to serverTick on the server or clientTick on the
 * client. The server applies the gas effect to living entities inside the plume box, but only in
 * phase 2 and only once every 10 ticks. The client draws that phase's particles and plays its
 * sounds from the vent's mouth. The FACING and GAS state properties choose the plume direction and
 * what the gas does.
 */
package me.welbevik.unbound.block.dungeon;

import me.welbevik.unbound.creature.boss.BossParticle;
import me.welbevik.unbound.registry.ModBlockEntities;
import me.welbevik.unbound.registry.ModSounds;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.AABB;

import org.jspecify.annotations.Nullable;

/**               Gas Vent
 *  Shoots a cloud of one of the gases on a timer — frost, toxin or hot mist.
 */
public final class GasVentBlock extends Block implements EntityBlock {

    /**
     * Serialized names become the values of the GAS state property; the colour tints every
     * particle the client spawns for this vent.
     */
    public enum Gas implements StringRepresentable {
        FROST("frost", 0xD2F0FF), TOXIC("toxic", 0xA4E86A), SCALD("scald", 0xF4F4F0);

        private final String name; private final int color;
        Gas(String n, int c) { this.name = n; this.color = c; }
        @Override public String getSerializedName() { return name; }
        /** Gas colour — for its particles. */
        public int color() { return color; }
    }

    /**
     * The vanilla six-way facing property; plume() and the client's mouth offset both read its
     * step components, so vertical vents work the same as wall vents.
     */
    public static final EnumProperty<Direction> FACING = BlockStateProperties.FACING;
    /**
     * getStateForPlacement never sets this property, so a newly placed vent keeps the default
     * FROST.
     */
    public static final EnumProperty<Gas> GAS = EnumProperty.create("gas", Gas.class);

    private static final double REACH = 3.5;

    public GasVentBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // A vent with no placement context points up and blows frost.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.UP).setValue(GAS, Gas.FROST));
    }

    @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> b) { b.add(FACING, GAS); }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext ctx) {
        // The clicked face points away from the block the player clicked, so a vent placed on a
        // floor blows upward and one placed on a wall blows out of it.
        return defaultBlockState().setValue(FACING, ctx.getClickedFace());
    }

    // ── Rotation and mirroring ───────────────────────────────────
    @Override
    protected BlockState rotate(BlockState s, Rotation rot) {
        // Rotation only changes horizontal directions, so UP and DOWN vents keep their facing.
        return s.setValue(FACING, rot.rotate(s.getValue(FACING)));
    }
    @Override
    protected BlockState mirror(BlockState s, Mirror m) {
        // The mirror is turned into the rotation it implies for the current facing, so this reuses
        // rotate() and the FACING logic above.
        return s.rotate(m.getRotation(s.getValue(FACING)));
    }

    // ── BlockEntity ───────────────────────────────────────────────────
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new TrapBlockEntity(pos, state);
    }

    @Override
    public <T extends BlockEntity> @Nullable BlockEntityTicker<T> getTicker(
            Level level, BlockState state, BlockEntityType<T> type) {
        // Returning null for any other block entity type means no ticker is attached.
        if (type != ModBlockEntities.TRAP.get()) return null;
        return (lvl, pos, st, be) -> {
            // A block entity of the wrong class is skipped instead of throwing a
            // ClassCastException.
            if (!(be instanceof TrapBlockEntity trap)) return;
            if (lvl instanceof ServerLevel sl) serverTick(sl, pos, st, trap);
            else clientTick(lvl, pos, st, trap);
        };
    }

    // ── Geometry ────────────────────────────────────────────────
    /** "Plume" box extended outward from the face, elongated along the facing axis. */
    static AABB plume(BlockPos pos, Direction d) {
        // The box centre sits 2.25 blocks out along the facing. For an UP vent at (0,64,0): centre
        // y = 66.75 with a half-height of 1.75, so the box runs from y 65.0 (the vent's top face)
        // to 68.5. Across the facing it spans x and z from -0.3 to 1.3.
        double x = pos.getX() + 0.5 + d.getStepX() * 2.25;
        double y = pos.getY() + 0.5 + d.getStepY() * 2.25;
        double z = pos.getZ() + 0.5 + d.getStepZ() * 2.25;
        // The half-extent is 1.75 along the facing axis and 0.8 on the two other axes, so the box
        // is long and narrow.
        double hx = d.getStepX() != 0 ? 1.75 : 0.8;
        double hy = d.getStepY() != 0 ? 1.75 : 0.8;
        double hz = d.getStepZ() != 0 ? 1.75 : 0.8;
        return new AABB(x - hx, y - hy, z - hz, x + hx, y + hy, z + hz);
    }

    private static void serverTick(ServerLevel level, BlockPos pos, BlockState state, TrapBlockEntity trap) {
        long t = level.getGameTime();
        if (trap.phase(t) != 2) return;                  // gas blows only during ACTIVE
        // The effect fires on one tick in ten, shifted by the packed position so neighbouring
        // vents don't all hit on the same tick. floorMod keeps the remainder non-negative when t +
        // pos.asLong() is negative.
        if (Math.floorMod(t + pos.asLong(), 10) != 0) return;
        Gas gas = state.getValue(GAS);
        Direction facing = state.getValue(FACING);

        // Dead entities and creative or spectator players are left out of the query.
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, plume(pos, facing),
                e -> e.isAlive() && !(e instanceof Player pl && (pl.isCreative() || pl.isSpectator())))) {
            switch (gas) {
                case FROST -> {
                    // Each pulse adds 60 frozen ticks, capped at 60 above the freeze threshold.
                    // With a threshold of 140 the value climbs by 60 per pulse until it stops at
                    // 200.
                    e.setTicksFrozen(Math.min(e.getTicksRequiredToFreeze() + 60, e.getTicksFrozen() + 60));
                    // Slowness II for 50 ticks outlasts the 10-tick pulse gap, so it stays on
                    // without a break while the entity is in the cloud.
                    e.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 50, 1, false, false, true));
                    e.hurtServer(level, level.damageSources().freeze(), 1.5F);
                }
                case TOXIC -> {
                    // Poison and nausea are reapplied on every pulse; the durations of 80 and 120
                    // ticks keep them going a while after the entity leaves.
                    e.addEffect(new MobEffectInstance(MobEffects.POISON, 80, 0, false, false, true));
                    e.addEffect(new MobEffectInstance(MobEffects.NAUSEA, 120, 0, false, false, true));
                }
                case SCALD -> e.hurtServer(level, level.damageSources().hotFloor(), 2F);
            }
        }
    }

    /**
     * Runs on every client tick, so the early return keeps vents with no player nearby, or with
     * ambience turned off, from doing any work.
     */
    private static void clientTick(Level level, BlockPos pos, BlockState state, TrapBlockEntity trap) {
        double cx = pos.getX() + 0.5, cy = pos.getY() + 0.5, cz = pos.getZ() + 0.5;
        Player listener = level.getNearestPlayer(cx, cy, cz, 40, false);
        if (listener == null || !AmbienceBlock.enabled) return;
        // 400 is 20 squared, so "far" means more than 20 blocks away, within the 40-block search
        // radius.
        boolean far = listener.distanceToSqr(cx, cy, cz) > 400;

        long t = level.getGameTime();
        int phase = trap.phase(t);
        // into is compared with 0 and with warn() - 8 below, so the sound cues fire on exact ticks
        // within the phase.
        int into = trap.age(t);
        Direction facing = state.getValue(FACING);
        Gas gas = state.getValue(GAS);
        RandomSource rand = level.getRandom();
        int color = gas.color();

        // The vent's mouth — the rim of the face. Particles are born here, not in the centre of the block.
        double mx = cx + facing.getStepX() * 0.62;
        // 0.62 from the centre puts particles 0.12 past the face along the facing.
        double my = cy + facing.getStepY() * 0.62;
        double mz = cz + facing.getStepZ() * 0.62;

        if (phase == 1) {
            // Warning. A faint trickle of escaping gas with little motion.
            if (into == 0) level.playLocalSound(cx, cy, cz, ModSounds.of("act.dungeon.trap.gas.warn"),
                    SoundSource.BLOCKS, 0.55f, 0.55f, false);
            // The faint wisp comes every 4th tick; the mote every 5th, and only for players
            // nearby.
            if (into % 4 == 0) puff(level, rand, BossParticle.Kind.WISP, color, 0.30f, mx, my, mz, facing, 0.025, 0.02);
            if (!far && into % 5 == 0) puff(level, rand, BossParticle.Kind.MOTE, color, 0.8f, mx, my, mz, facing, 0.01, 0.05);
            if (into == trap.warn() - 8)   // 8 ticks before the warning ends
                level.playLocalSound(cx, cy, cz, ModSounds.layer(SoundEvents.FIRE_EXTINGUISH),
                        SoundSource.BLOCKS, 0.7f, 0.9f, false);
        } else if (phase == 2) {
            // The cloud: large wisps along the face plus, up close, a layer of gas-specific particles.
            if (into == 0) level.playLocalSound(cx, cy, cz, ModSounds.of("act.dungeon.trap.gas"),
                    SoundSource.BLOCKS, 1.1f, 0.4f, false);
            // At distance fewer wisps are spawned and the secondary layer is skipped.
            int drift = far ? 1 : 3;
            // Each active tick spawns 3 wisps nearby or 1 far away, each with its own random scale
            // (0.8–1.4) and speed (0.11–0.20).
            for (int i = 0; i < drift; i++) {
                float scale = 0.8f + rand.nextFloat() * 0.6f;
                double speed = 0.11 + rand.nextDouble() * 0.09;
                puff(level, rand, BossParticle.Kind.WISP, color, scale, mx, my, mz, facing, speed, 0.045);
            }
            // The second layer depends on the gas: FROST particles for frost, BUBBLE for toxic,
            // MOTE for scald.
            if (!far && into % 3 == 0)
                puff(level, rand, gas == Gas.FROST ? BossParticle.Kind.FROST : gas == Gas.TOXIC ? BossParticle.Kind.BUBBLE : BossParticle.Kind.MOTE,
                        color, 1.0f, mx, my, mz, facing, 0.08 + rand.nextDouble() * 0.06, 0.08);
        } else if (!far && rand.nextInt(30) == 0) {
            // Idle — a barely noticeable dusting of residue.
            puff(level, rand, BossParticle.Kind.WISP, color, 0.22f, mx, my, mz, facing, 0.015, 0.01);
        }
    }

    /** One particle from the vent's mouth along the face vector with a bit of random spread. */
    private static void puff(Level level, RandomSource rand, BossParticle.Kind kind, int color, float scale,
                             double x, double y, double z, Direction facing, double speed, double spread) {
        // Velocity is the facing times speed, plus random jitter in [-spread/2, spread/2) on each
        // axis. The start point is jittered up to ±0.2 around the mouth.
        double radial = (rand.nextDouble() - 0.5) * spread;
        double vx = facing.getStepX() * speed + radial;
        double vy = facing.getStepY() * speed + (rand.nextDouble() - 0.5) * spread;
        double vz = facing.getStepZ() * speed + (rand.nextDouble() - 0.5) * spread;
        level.addParticle(new BossParticle(kind, color, scale), false, false,
                x + (rand.nextDouble() - 0.5) * 0.4, y + (rand.nextDouble() - 0.5) * 0.4,
                z + (rand.nextDouble() - 0.5) * 0.4, vx, vy, vz);
    }
}
