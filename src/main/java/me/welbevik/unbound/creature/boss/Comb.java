package me.welbevik.unbound.creature.boss;

import com.mojang.math.Transformation;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import me.welbevik.unbound.creature.Ability;
import me.welbevik.unbound.creature.Creature;
import me.welbevik.unbound.registry.ModSounds;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.jspecify.annotations.Nullable;

/**
 * The Honeycomb pattern: a field of hexagonal cells is laid around the target. After a warning,
 * every cell except those of one safe hue rises as a plate, hurting and throwing whoever stands
 * on it, for up to three waves with a new safe hue each time.
 */
public final class Comb {

    /** Rings out from the centre; two rings make a field of 19 cells. */
    private static final int RINGS = 2;
    /** How high a standing plate rises. */
    private static final float HEIGHT = 2.6F;
    /** Height of a plate during the warning. */
    private static final float TILE = 0.07F;
    /** Fraction of a cell a plate fills, leaving a gap between cells. */
    private static final double FILL = 0.9;
    /** Ticks between hits from a standing plate. */
    private static final int BITE = 10;
    /** Game ticks a plate takes to settle after the strike. */
    private static final int SINK = 6;
    /** How far away players are sent the particles. */
    private static final double REACH = 64;
    private static final double ROOT3 = Math.sqrt(3);

    private final BossCreature boss;

    /** One laid field in its own rotated frame, with its plates and timers. */
    private static final class Field {
        final BossAttack attack;
        final Vec3 center;
        final double size;
        final double turn;
        final int color;
        final BlockState block;
        final List<int[]> cells = new ArrayList<>();
        final List<BossFx> pillars = new ArrayList<>();
        final Map<UUID, Integer> bitten = new HashMap<>();
        int safe;          // the hue, out of three, whose cells stay down this wave
        int wave;          // which raise-and-strike round this is
        int age;

        Field(final BossAttack attack, final Vec3 center, final double size, final double turn, final int color, final BlockState block) {
            this.attack = attack;
            this.center = center;
            this.size = size;
            this.turn = turn;
            this.color = color;
            this.block = block;
        }

        int warning() {
            // The warning lasts at least 16 ticks and standing at least 12, whatever the attack
            // gives.
            return Math.max(16, this.attack.delay());
        }

        int standing() {
            return Math.max(12, this.attack.duration());
        }

        int length() {
            return this.warning() + this.standing() + SINK;
        }

        /** Rounds of raising, from the attack's count, between one and three. */
        int waves() {
            return Math.max(1, Math.min(3, this.attack.count()));
        }

        /** Centre of the cell at ({@code q}, {@code r}) in this field's rotated frame, on the floor. */
        Vec3 middle(final int q, final int r) {
            final double x = this.size * ROOT3 * (q + r / 2.0);
            final double z = this.size * 1.5 * r;
            final double cos = Math.cos(this.turn);
            final double sin = Math.sin(this.turn);
            return new Vec3(this.center.x + x * cos - z * sin, this.center.y, this.center.z + x * sin + z * cos);
        }

        /** The cell containing the world position ({@code x}, {@code z}), as axial coordinates. */
        int[] cellAt(final double x, final double z) {
            final double dx = x - this.center.x;
            final double dz = z - this.center.z;
            final double cos = Math.cos(-this.turn);
            final double sin = Math.sin(-this.turn);
            final double localX = dx * cos - dz * sin;
            final double localZ = dx * sin + dz * cos;
            // This is the inverse of middle for pointy-topped axial cells. With size 2, cell (1,
            // 0) has localX ≈ 3.46 and localZ 0, giving q = 1 and r = 0.
            double q = (ROOT3 / 3 * localX - localZ / 3) / this.size;
            double r = (2.0 / 3) * localZ / this.size;
            double s = -q - r;
            // Cube rounding: recompute the coordinate with the largest rounding error from the other two.
            long rq = Math.round(q);
            long rr = Math.round(r);
            long rs = Math.round(s);
            final double dq = Math.abs(rq - q);
            final double dr = Math.abs(rr - r);
            final double ds = Math.abs(rs - s);
            if (dq > dr && dq > ds) {
                rq = -rr - rs;
            } else if (dr > ds) {
                rr = -rq - rs;
            }
            // Only q and r are returned, so when s has the largest error nothing needs to be
            // recomputed.
            return new int[]{(int) rq, (int) rr};
        }

        /** Whether the cell lies within {@link #RINGS} of the centre. */
        boolean inside(final int q, final int r) {
            // This is hex distance from the centre. Rings of 1, 6 and 12 cells give 19 cells
            // within distance 2.
            return Math.max(Math.abs(q), Math.max(Math.abs(r), Math.abs(q + r))) <= RINGS;
        }

        boolean doomed(final int q, final int r) {
            return this.inside(q, r) && Comb.hue(q, r) != this.safe;
        }
    }

    private final List<Field> fields = new ArrayList<>();

    public Comb(final BossCreature boss) {
        this.boss = boss;
    }

    /**
     * Which of three colour classes a cell belongs to; no two neighbouring cells share one.
     */
    private static int hue(final int q, final int r) {
        // Axial neighbours differ by (±1,0), (0,±1) or (±1,∓1), which changes q - r by 1 or 2,
        // never by a multiple of 3. floorMod keeps negatives in 0..2, so (-1, 1) gives -2, which
        // becomes 1.
        return Math.floorMod(q - r, 3);
    }

    /** Lays a field on the ground under {@code target}, or under the boss if there is none. */
    public void cast(final ServerLevel level, final BossAttack attack, @Nullable final LivingEntity target) {
        final Vec3 center = floor(level, target != null ? target.position() : this.boss.position());

        final BossKind kind = this.boss.kind().boss();
        final int color = kind == null ? 0xFFB43C : kind.phase(this.boss.phase()).color();
        final String name = attack.block(this.boss.phase());
        // A missing name or one with no registered block falls back to honeycomb.
        final BlockState block = name == null
            ? Blocks.HONEYCOMB_BLOCK.defaultBlockState()
            : BuiltInRegistries.BLOCK.getOptional(Identifier.parse(name)).map(Block::defaultBlockState).orElse(Blocks.HONEYCOMB_BLOCK.defaultBlockState());

        // Cells are never smaller than one block in circumradius.
        final double size = Math.max(1.0, attack.radius());
        // Rotate the whole field by up to a sixth of a turn.
        final Field field = new Field(attack, center, size, this.boss.getRandom().nextDouble() * Math.PI / 3, color, block);
        // The loop scans the 5 by 5 square of axial coordinates, and the inside check drops the
        // six corners that lie beyond two rings.
        for (int q = -RINGS; q <= RINGS; q++) {
            for (int r = -RINGS; r <= RINGS; r++) {
                if (field.inside(q, r)) {
                    field.cells.add(new int[]{q, r});
                }
            }
        }
        // The first safe hue is only ever 1 or 2; later waves can reach 0.
        field.safe = 1 + this.boss.getRandom().nextInt(2);

        // At most two fields at once; the oldest goes first.
        while (this.fields.size() >= 2) {
            // The removed field's plates are ended before they are dropped, so none are left
            // standing.
            end(this.fields.removeFirst());
        }
        this.fields.add(field);
        lay(level, field);

        level.playSound(null, center.x, center.y, center.z,
            ModSounds.of("act.boss.comb"), this.boss.getSoundSource(), 2.0F, 0.6F);
        level.playSound(null, center.x, center.y, center.z,
            ModSounds.layer(SoundEvents.HONEY_BLOCK_PLACE), this.boss.getSoundSource(), 1.6F, 0.7F);
    }

    public void tick(final ServerLevel level) {
        if (this.fields.isEmpty()) {
            return;
        }
        // Returning true drops a field only after its last wave has ended. Each field advances its
        // own timer here.
        this.fields.removeIf(field -> {
            field.age++;
            final int age = field.age;

            if (age <= field.warning()) {
                warn(level, field, age);
                return false;
            }
            final int at = age - field.warning();
            if (at == 1) {
                erupt(level, field);
            } else if (at <= field.standing()) {
                hold(level, field, at);
            } else if (at == field.standing() + 1) {
                // Sinking starts one tick after standing ends. The plates are ended SINK - 1 ticks
                // later, which is before the SINK-tick lowering has finished.
                sink(field);
            } else if (at >= field.standing() + SINK) {
                end(field);
                // Wave counts from 0, so with waves() of 3 the field runs waves 0, 1 and 2 and is
                // then dropped.
                if (field.wave + 1 >= field.waves()) {
                    return true;
                }
                // Next wave: a new safe hue and a fresh warning.
                field.wave++;
                // Adding 1 or 2 before the modulo means the safe hue always differs from the last
                // wave's; from safe 2 the next is 0 or 1.
                field.safe = (field.safe + 1 + this.boss.getRandom().nextInt(2)) % 3;
                field.age = 0;
                // Hit times are counted on field.age, which restarts at zero here. Old entries
                // near the previous age would block damage for most of the new wave.
                field.bitten.clear();
                lay(level, field);
                level.playSound(null, field.center.x, field.center.y, field.center.z,
                    ModSounds.layer(SoundEvents.BEEHIVE_WORK), this.boss.getSoundSource(), 2.0F, 0.75F);
                return false;
            }
            return false;
        });
    }

    public void release() {
        for (final Field field : this.fields) {
            end(field);
        }
        this.fields.clear();
    }

    /** Spawns three crossed plates on every doomed cell, together forming its hexagon. */
    private void lay(final ServerLevel level, final Field field) {
        // The plates are given a few ticks beyond the field's whole run, and end shortens them
        // anyway.
        final int life = field.warning() + field.standing() + SINK + 4;
        for (final int[] cell : field.cells) {
            if (!field.doomed(cell[0], cell[1])) {
                continue;
            }
            final Vec3 mid = field.middle(cell[0], cell[1]);
            for (int hue = 0; hue < 3; hue++) {
                // Starts flat, then thickens slightly to mark the cell.
                final BossFx plate = BossFx.spawn(level, mid, field.block, shape(field, hue, 0.02F), life)
                    .then(1, shape(field, hue, TILE), 4);
                field.pillars.add(plate);
            }
        }
    }

    /** One of the three rectangles that make up a cell's hexagon, at the given height, shrunk to {@link #FILL}. */
    private static Transformation shape(final Field field, final int hue, final float height) {
        // A pointy-topped hexagon of circumradius size is the union of three √3·size by size
        // rectangles at 0°, 60° and 120°. With size 2 each rectangle is about 3.12 by 1.8 blocks
        // after FILL.
        final float x = (float) (field.size * ROOT3 * FILL);
        final float z = (float) (field.size * FILL);
        final double angle = field.turn + hue * Math.PI / 3;
        // Negating the angle makes JOML's Y rotation match the rotation in middle, which maps x to
        // x·cos − z·sin and z to x·sin + z·cos.
        final Quaternionf rotation = new Quaternionf().rotateY((float) -angle);
        // Offset so the rotated block stays centred on the cell.
        final Vector3f offset = new Vector3f(-x / 2, 0, -z / 2).rotate(rotation);
        return new Transformation(offset, rotation, new Vector3f(x, height, z), null);
    }

    /**
     * Warning phase: wax and runes rise from the doomed cells, growing as the strike nears, with
     * sounds along the way.
     */
    private void warn(final ServerLevel level, final Field field, final int age) {
        final double charge = (double) age / field.warning();
        if (age % 3 == 0) {
            for (final int[] cell : field.cells) {
                if (!field.doomed(cell[0], cell[1])) {
                    continue;
                }
                final Vec3 mid = field.middle(cell[0], cell[1]);
                final double angle = this.boss.getRandom().nextDouble() * Math.PI * 2;
                final double reach = this.boss.getRandom().nextDouble() * field.size * 0.7;
                // Wax rising from a random spot in the cell.
                send(level, new BossParticle(BossParticle.Kind.WAX, field.color, (float) (0.9 + charge * 0.5)),
                    mid.x + Math.cos(angle) * reach, mid.y + 0.15, mid.z + Math.sin(angle) * reach,
                    0, 0, 0.06 + charge * 0.06, 0, 1);
                // Each cell shows a rune on every fourth particle pulse, offset by its position.
                // Negative sums still reach 0 on multiples of 4.
                if ((age / 3 + cell[0] * 2 + cell[1]) % 4 == 0) {
                    send(level, new BossParticle(BossParticle.Kind.RUNE, field.color, (float) (1.2 + charge * 0.6)),
                        mid.x, mid.y + 0.12, mid.z, 1, 0, 0, 0, 0);
                }
            }
        }
        if (age % 10 == 0) {
            level.playSound(null, field.center.x, field.center.y, field.center.z,
                ModSounds.layer(SoundEvents.BEEHIVE_DRIP), this.boss.getSoundSource(), 1.4F, (float) (0.6 + charge * 0.6));
        }
        // This sound plays SINK ticks before the strike, so 6 ticks with the minimum warning of
        // 16.
        if (field.warning() - age == SINK) {
            level.playSound(null, field.center.x, field.center.y, field.center.z,
                ModSounds.layer(SoundEvents.SHULKER_OPEN), this.boss.getSoundSource(), 1.6F, 0.6F);
        }
    }

    /**
     * Raises the plates to full height, then hurts and throws anyone standing on a doomed cell.
     */
    private void erupt(final ServerLevel level, final Field field) {
        for (final BossFx plate : field.pillars) {
            if (!plate.isRemoved()) {
                // The index modulo 3 gives the hue only because lay adds plates in groups of
                // three, hues 0, 1, 2 in order. Adding or removing a plate any other way would
                // rotate the wrong rectangles.
                plate.move(shape(field, field.pillars.indexOf(plate) % 3, HEIGHT), 3);
            }
        }
        final double damage = this.boss.getAttributeValue(Attributes.ATTACK_DAMAGE) * field.attack.damage();
        for (final LivingEntity victim : this.victims(level, field)) {
            final int[] cell = field.cellAt(victim.getX(), victim.getZ());
            if (!field.doomed(cell[0], cell[1])) {
                // Safe cells do no harm.
                continue;
            }
            // The ability effect is applied only when the hit landed, but the throw below happens
            // either way.
            if (victim.hurtServer(level, this.boss.damageSources().mobAttack(this.boss), (float) damage)) {
                this.boss.strike(victim, field.attack.effect() == null
                    ? EnumSet.noneOf(Ability.class) : EnumSet.of(field.attack.effect()));
            }
            // Thrown outward from the centre of its cell.
            final Vec3 mid = field.middle(cell[0], cell[1]);
            final Vec3 away = new Vec3(victim.getX() - mid.x, 0, victim.getZ() - mid.z);
            // A victim standing on a cell's exact centre has no direction to be thrown in, so it
            // is sent along +x.
            final Vec3 shove = away.lengthSqr() < 1.0E-4 ? new Vec3(1, 0, 0) : away.normalize();
            victim.setDeltaMovement(shove.x * 0.45, 0.75, shove.z * 0.45);
            moved(victim);
            // Setting the next hit BITE ticks ahead stops hold from hitting again at once after
            // the eruption. This happens even when the hurt call failed.
            field.bitten.put(victim.getUUID(), field.age + BITE);
        }
        // Wax puffs and block chips off every doomed cell as the plates go up.
        final BlockParticleOption chips = new BlockParticleOption(ParticleTypes.BLOCK, field.block);
        for (final int[] cell : field.cells) {
            if (!field.doomed(cell[0], cell[1])) {
                continue;
            }
            final Vec3 mid = field.middle(cell[0], cell[1]);
            send(level, new BossParticle(BossParticle.Kind.WAX, field.color, 1.4F),
                mid.x, mid.y + 1.4, mid.z, 5, field.size * 0.4, 0.6, field.size * 0.4, 0.12);
            send(level, chips, mid.x, mid.y + 0.4, mid.z, 6, field.size * 0.4, 0.3, field.size * 0.4, 0.15);
        }
        send(level, new BossParticle(BossParticle.Kind.RING, field.color, (float) (field.size * 3.0 * 1.2)),
            field.center.x, field.center.y + 0.3, field.center.z, 1, 0, 0, 0, 0);
        level.playSound(null, field.center.x, field.center.y, field.center.z,
            ModSounds.of("act.boss.comb.erupt"), this.boss.getSoundSource(), 2.0F, 0.5F);
        level.playSound(null, field.center.x, field.center.y, field.center.z,
            ModSounds.layer(SoundEvents.SHULKER_SHOOT), this.boss.getSoundSource(), 1.6F, 0.5F);
    }

    /**
     * Standing phase: anyone on a raised cell is pushed outward and hurt every {@link #BITE} ticks.
     */
    private void hold(final ServerLevel level, final Field field, final int age) {
        final double damage = this.boss.getAttributeValue(Attributes.ATTACK_DAMAGE) * field.attack.damage() * 0.4;
        for (final LivingEntity victim : this.victims(level, field)) {
            // Above the raised plates is safe.
            if (victim.getY() > field.center.y + HEIGHT) {
                continue;
            }
            final int[] cell = field.cellAt(victim.getX(), victim.getZ());
            if (!field.doomed(cell[0], cell[1])) {
                continue;
            }
            final Vec3 mid = field.middle(cell[0], cell[1]);
            final Vec3 out = new Vec3(victim.getX() - mid.x, 0, victim.getZ() - mid.z);
            final Vec3 back = out.lengthSqr() < 1.0E-4 ? new Vec3(1, 0, 0) : out.normalize();
            // Pushed outward, keeping half of the current horizontal motion.
            final Vec3 now = victim.getDeltaMovement();
            // Vertical motion is kept at a minimum of 0.05, and upward motion is never cancelled.
            victim.setDeltaMovement(now.x * 0.5 + back.x * 0.22, Math.max(now.y, 0.05), now.z * 0.5 + back.z * 0.22);
            moved(victim);

            // A victim with no entry gets due time 0, so its first tick on a raised cell hurts at
            // once.
            final int due = field.bitten.getOrDefault(victim.getUUID(), 0);
            if (field.age >= due) {
                field.bitten.put(victim.getUUID(), field.age + BITE);
                victim.hurtServer(level, this.boss.damageSources().mobAttack(this.boss), (float) damage);
                Ledge.hold(victim);
            }
        }
        if (age % 5 == 0) {
            // Occasional wax off the top of the raised plates.
            for (final int[] cell : field.cells) {
                if (!field.doomed(cell[0], cell[1]) || this.boss.getRandom().nextInt(3) != 0) {
                    continue;
                }
                final Vec3 mid = field.middle(cell[0], cell[1]);
                send(level, new BossParticle(BossParticle.Kind.WAX, field.color, 1.1F),
                    mid.x, mid.y + HEIGHT + 0.1, mid.z, 1, field.size * 0.3, 0.05, field.size * 0.3, 0.02);
            }
        }
    }

    /** Lowers the plates back to flat over {@link #SINK} ticks. */
    private static void sink(final Field field) {
        for (int i = 0; i < field.pillars.size(); i++) {
            if (!field.pillars.get(i).isRemoved()) {
                field.pillars.get(i).move(shape(field, i % 3, 0.02F), SINK);
            }
        }
    }

    private static void end(final Field field) {
        for (final BossFx plate : field.pillars) {
            if (!plate.isRemoved()) {
                plate.lifeLeft(2);
            }
        }
        // Emptying the list is what lets the next wave's lay start a fresh group of three at index
        // 0, and it makes later sink and end calls do nothing.
        field.pillars.clear();
    }

    /**
     * Everyone who might be on the field: a box around it reaching from just below the floor to
     * above the raised plates.
     */
    private List<LivingEntity> victims(final ServerLevel level, final Field field) {
        // Outer cell centres lie at most about 3.46·size from the centre, and cells reach a
        // further size. A half-width of 6·size covers all of them.
        final double across = field.size * 3.0 * 2;
        final AABB area = new AABB(field.center, field.center)
            .inflate(across, 0, across)
            .expandTowards(0, HEIGHT + 1.0F, 0)
            .move(0, -0.5, 0);
        return level.getEntitiesOfClass(LivingEntity.class, area, this::foe);
    }

    /** Holds the entity and marks its motion change so it reaches the client. */
    private static void moved(final LivingEntity entity) {
        Ledge.hold(entity);
        entity.needsSync = true;
        if (entity instanceof final ServerPlayer player) {
            // For players, the motion reaches the client only once their velocity is marked for
            // sync.
            player.syncVelocity = true;
        }
    }

    private boolean foe(final LivingEntity victim) {
        if (victim == this.boss || !victim.isAlive() || victim.isSpectator()) {
            return false;
        }
        if (victim instanceof final ServerPlayer player && player.isCreative()) {
            return false;
        }
        // Entities that are not Creatures are always foes. Creatures are spared only when they
        // share the boss's world.
        return !(victim instanceof final Creature creature) || !creature.kind().world().equals(this.boss.kind().world());
    }

    /** The top of the first solid block with open space above it, searching down from the point; the point itself if there is none. */
    private static Vec3 floor(final ServerLevel level, final Vec3 probe) {
        final BlockPos.MutableBlockPos at = BlockPos.containing(probe.x, probe.y + 0.5, probe.z).mutable();
        // The search goes at most 16 blocks down; past that the unadjusted point is used.
        for (int i = 0; i < 16; i++) {
            final BlockPos below = at.below();
            final BlockState ground = level.getBlockState(below);
            // A spot counts as floor only when the block below has collision and the block at the
            // spot has none. The returned height is the top of that shape, so a bottom slab gives
            // y + 0.5.
            if (!ground.getCollisionShape(level, below).isEmpty() && level.getBlockState(at).getCollisionShape(level, at).isEmpty()) {
                return new Vec3(probe.x, below.getY() + ground.getCollisionShape(level, below).max(Direction.Axis.Y), probe.z);
            }
            at.move(0, -1, 0);
        }
        return probe;
    }

    private static void send(final ServerLevel level, final ParticleOptions particle, final double x, final double y, final double z,
                             final int count, final double dx, final double dy, final double dz, final double speed) {
        for (final ServerPlayer player : level.players()) {
            // Particles go only to players within REACH blocks of the point, sent with the force
            // flag set.
            if (player.distanceToSqr(x, y, z) <= REACH * REACH) {
                level.sendParticles(player, particle, true, false, x, y, z, count, dx, dy, dz, speed);
            }
        }
    }
}
