/*
 * Runs a boss attack in which block stones fall around the boss during its wind-up, wait on the
 * ground, then roll back toward it after a delay. warn is called on each wind-up tick and drops
 * the stones on its first call; cast starts the countdown; tick advances the stones on each server
 * tick. While they wait or count down, a player's fresh swing aimed at a stone, or a player's
 * moving projectile near it, shatters it. Once rolling, a stone that reaches the boss heals it,
 * one that touches a foe damages and freezes that foe, and a wall, strike, shot or timeout
 * destroys it. Each stone's visible block is a BossFx moved by transformations measured from its
 * drop spot.
 */
package me.welbevik.unbound.creature.boss;

import com.mojang.math.Transformation;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import me.welbevik.unbound.creature.Ability;
import me.welbevik.unbound.creature.Creature;
import me.welbevik.unbound.gear.GearTasks;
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
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.jspecify.annotations.Nullable;

/**
 * One instance belongs to one boss and tracks at most one attack's stones at a time; drop calls
 * release first, so a new wind-up discards any stones left from the last one.
 */
public final class Gather {
    /**
     * Radius in blocks both for sending particles and for which players watchSwings considers; it
     * is compared squared, so 64 * 64 = 4096.
     */
    private static final double REACH = 64.0;
    /**
     * Edge length of each stone cube; half of it, 0.375, is the rolling radius used in tick and
     * the pivot offset in cube.
     */
    private static final float SIZE = 0.75F;
    /**
     * Height above the drop spot where the stone's display starts before falling.
     */
    private static final float DROP_HEIGHT = 7.0F;
    private static final int DROP = 6;
    /**
     * Cadence in ticks for wind-up particles and for pushing new poses to the display; STEP * 20 =
     * 40 is also the shortest roll lifetime.
     */
    private static final int STEP = 2;
    /**
     * Furthest distance along a player's look direction at which a swing can strike a stone, and
     * the radius of the player search around it.
     */
    private static final double SWING = 3.6;
    /**
     * Largest sideways miss between the look ray and the stone's centre that still counts as a
     * hit.
     */
    private static final double AIM = 0.75;
    /**
     * Search radius for projectiles around a stone's centre, and the base horizontal reach for
     * catching a foe in blocker.
     */
    private static final double BODY = 0.8;
    private static final int RIME = 0xBFF2FF;

    private final BossCreature boss;
    private final List<Stone> stones = new ArrayList<>();
    /**
     * Attack being run; null when idle, and tick crumbles any stones that outlive it.
     */
    private @Nullable BossAttack attack;
    /**
     * Ticks left before the stones start rolling; -1 when idle, and counted down only after cast
     * clears waiting.
     */
    private int rollIn = -1;
    /**
     * True from drop until cast; while set, the stones sit still and are discarded if warn stops
     * being called.
     */
    private boolean waiting;
    /**
     * Boss tick of the latest warn call, used by tick to notice that the wind-up ended without a
     * cast.
     */
    private int lastWarn;
    /**
     * Last swing seen per player, compared by identity to tell a new swing from one still playing;
     * weak keys let an entry go once its player object is no longer held.
     */
    private final Map<Player, LivingEntity.SwingDescription> seen = new WeakHashMap<>();
    /**
     * Players with a fresh swing this tick; rebuilt by watchSwings and drained by striker so that
     * one swing breaks at most one stone.
     */
    private final Set<Player> swingers = new HashSet<>();

    public Gather(BossCreature boss) {
        this.boss = boss;
    }

    /**
     * Called once per wind-up tick, with age starting at 1; the first call drops the stones. Ease
     * rises from 0 to 1 over the wind-up: windup 20 at age 10 gives 0.5, so the motes scale to 1.5
     * and the warning pitch is 0.9.
     */
    public void warn(ServerLevel level, BossAttack attack, int age) {
        if (age == 1) {
            drop(level, attack);
        }
        // Refreshed on every call so tick can tell the wind-up is still running.
        lastWarn = boss.tickCount;
        int color = color();
        Vec3 crown = crown();
        double ease = Math.min(1.0, (double) age / Math.max(1, attack.windup()));
        if (age % STEP == 0) {
            BossParticle motes = new BossParticle(BossParticle.Kind.MOTE, color, (float) (1.2 + ease * 0.6));
            // Eight motes 45 degrees apart circle one block out from the crown, turning 0.35
            // radians per tick.
            double twirl = age * 0.35;
            for (int i = 0; i < 8; i++) {
                double angle = twirl + i * Math.PI / 4;
                send(level, motes, crown.x + Math.cos(angle) * 1.0, crown.y + 0.2, crown.z + Math.sin(angle) * 1.0, 1, 0, 0, 0, 0);
            }
            BossParticle sparks = new BossParticle(BossParticle.Kind.SPARK, color, 1.3F);
            for (int i = 0; i < 3; i++) {
                double angle = boss.getRandom().nextDouble() * Math.PI * 2;
                // Sparks start 3 to 7 blocks out; with count 0 the offsets act as a velocity, so
                // each spark covers a tenth of the gap to the crown per tick.
                double distance = 3.0 + boss.getRandom().nextDouble() * 4.0;
                Vec3 from = crown.add(Math.cos(angle) * distance, (boss.getRandom().nextDouble() - 0.6) * 3.0, Math.sin(angle) * distance);
                Vec3 drift = crown.subtract(from).scale(1.0 / 10);
                send(level, sparks, from.x, from.y, from.z, 0, drift.x, drift.y, drift.z, 1);
            }
        }
        for (Stone stone : stones) {
            glow(level, stone, color, age);
        }
        // A warning sound every 6 ticks, its pitch rising from 0.6 to 1.2 as ease grows.
        if (age % 6 == 0) {
            boss.playSound(ModSounds.of("act.boss.gather.warn"), 2.5F, 0.6F + (float) ease * 0.6F);
        }
    }

    /**
     * Ends the waiting phase and starts the roll countdown; the stones must already exist from
     * warn's drop, or tick returns at once. A negative delay is clamped to 0, so the stones roll
     * on the next tick.
     */
    public void cast(ServerLevel level, BossAttack action) {
        attack = action;
        waiting = false;
        rollIn = Math.max(0, action.delay());
        boss.playSound(ModSounds.of("act.boss.gather"), 2.0F, 0.7F);
        boss.playSound(ModSounds.layer(SoundEvents.AMETHYST_BLOCK_RESONATE), 2.5F, 0.5F);
        Vec3 crown = crown();
        send(level, new BossParticle(BossParticle.Kind.RING, color(), 2.4F), crown.x, crown.y, crown.z, 1, 0, 0, 0, 0);
        send(level, new BossParticle(BossParticle.Kind.SPARK, color(), 1.6F), crown.x, crown.y, crown.z, 16, 0.6, 0.4, 0.6, 0.15);
    }

    /**
     * Advances the stones by one server tick; it does nothing while the list is empty, and a dead
     * or removed boss discards them without effects.
     */
    public void tick(ServerLevel level) {
        if (stones.isEmpty()) return;
        if (boss.isDeadOrDying() || boss.isRemoved()) {
            release();
            return;
        }
        BossAttack action = attack;
        // No attack, or still waiting more than two ticks after the last warn, means the wind-up
        // was cut off before cast, so every stone crumbles and the state resets.
        if (action == null || waiting && boss.tickCount - lastWarn > 2) {
            for (Stone stone : stones) crumble(level, stone);
            stones.clear();
            attack = null;
            waiting = false;
            return;
        }
        // Must run before striker so that swings from this tick are known.
        watchSwings(level);
        int color = color();
        // During waiting and the countdown the stones stay put but can still be broken by a swing
        // or a player's shot.
        if (waiting || rollIn > 0) {
            for (Iterator<Stone> it = stones.iterator(); it.hasNext(); ) {
                Stone stone = it.next();
                if (striker(level, stone) != null || shot(level, stone)) {
                    smash(level, stone, color);
                    it.remove();
                }
            }
            if (stones.isEmpty()) {
                attack = null;
                waiting = false;
                return;
            }
            // Waiting does not count down; only the phase after cast does.
            if (waiting) return;
            // Delay 10, for example, gives ten countdown ticks with a glow, a glass hit when the
            // count reaches 0, and rolling from the next tick.
            rollIn--;
            for (Stone stone : stones) glow(level, stone, color, rollIn);
            if (rollIn == 0) {
                for (Stone stone : stones) {
                    level.playSound(null, stone.at.x, stone.at.y, stone.at.z,
                            ModSounds.layer(SoundEvents.GLASS_HIT), boss.getSoundSource(), 1.2F, 0.6F);
                }
            }
            return;
        }
        for (Iterator<Stone> it = stones.iterator(); it.hasNext(); ) {
            Stone stone = it.next();
            stone.rolled++;
            // A stone that rolls longer than max(40, duration) ticks crumbles; duration 30 still
            // allows 40 ticks.
            if (stone.rolled > Math.max(STEP * 20, action.duration())) {
                crumble(level, stone);
                it.remove();
                continue;
            }
            // Horizontal vector to the boss; the stone is absorbed once within half the boss width
            // plus 0.45, e.g. 1.45 blocks for a width of 2.
            Vec3 toward = new Vec3(boss.getX() - stone.at.x, 0, boss.getZ() - stone.at.z);
            double reach = toward.length();
            if (reach <= boss.getBbWidth() * 0.5 + 0.45) {
                absorb(level, stone, action, color);
                it.remove();
                continue;
            }
            // Scales the vector to the step length: speed, at least 0.03, but never past the boss,
            // so with reach 0.1 and speed 0.2 the stone lands exactly on the boss; the 1.0E-4
            // floor avoids dividing by zero.
            Vec3 stride = toward.scale(Math.min(reach, Math.max(0.03, action.speed())) / Math.max(1.0E-4, reach));
            Vec3 next = stone.at.add(stride);
            // Follows the ground at the new spot, keeping the old height when no floor is found or
            // the change exceeds 1.6 blocks.
            double floor = floor(level, next, stone.at.y);
            Vec3 ahead = new Vec3(next.x, floor, next.z);
            // A solid shape across the stone's mid-height at the new spot shatters it instead of
            // moving it.
            if (blocked(level, ahead)) {
                smash(level, stone, color);
                it.remove();
                continue;
            }
            stone.at = ahead;
            // Heading faces the travel direction; roll grows by distance over the 0.375 radius, so
            // a 0.2 step adds about 30.6 degrees.
            stone.heading = (float) Math.toDegrees(Math.atan2(stride.x, stride.z));
            stone.roll += (float) Math.toDegrees(stride.length() / 0.375);
            // Checked again after the move so a stone can be hit at its new position.
            if (striker(level, stone) != null || shot(level, stone)) {
                smash(level, stone, color);
                it.remove();
                continue;
            }
            LivingEntity snare = blocker(level, stone);
            if (snare != null) {
                hit(level, stone, action, snare);
                it.remove();
                continue;
            }
            // Poses go to the display only every STEP ticks, and its remaining life is reset to
            // the roll limit plus 20 so it does not expire mid-roll.
            if (stone.rolled % STEP == 0) {
                stone.fx.move(pose(stone), STEP);
                stone.fx.lifeLeft(Math.max(STEP * 20, action.duration()) + 20);
            }
            if (stone.rolled % 3 == 0) {
                send(level, new BossParticle(BossParticle.Kind.FROST, RIME, 1.0F),
                        stone.at.x, stone.at.y + 0.1, stone.at.z, 1, 0.15, 0.02, 0.15, 0);
                send(level, new BossParticle(BossParticle.Kind.MOTE, color, 1.1F),
                        stone.at.x, stone.at.y + SIZE * 0.5, stone.at.z, 1, 0.2, 0.2, 0.2, 0);
            }
            if (stone.rolled % 10 == 0) {
                level.playSound(null, stone.at.x, stone.at.y, stone.at.z,
                        ModSounds.layer(SoundEvents.CALCITE_STEP), boss.getSoundSource(), 1.0F, 0.6F);
            }
        }
        // Once the last stone is gone the attack ends; rollIn stays 0, but tick returns early on
        // an empty list.
        if (stones.isEmpty()) attack = null;
    }

    /** Discards every stone and resets the attack state. */
    public void release() {
        for (Stone stone : stones) {
            if (!stone.fx.isRemoved()) stone.fx.discard();
        }
        stones.clear();
        attack = null;
        // -1 marks that no countdown is in progress.
        rollIn = -1;
        waiting = false;
    }

    /**
     * Number of stones still alive in the current attack.
     */
    public int count() {
        return stones.size();
    }

    /**
     * Drops the stones from above when the wind-up begins; they wait on the
     * ground around the boss until the roll starts.
     */
    private void drop(ServerLevel level, BossAttack action) {
        // Clears any previous stones first, so each boss has only one set at a time.
        release();
        attack = action;
        waiting = true;
        lastWarn = boss.tickCount;
        BlockState state = block(action);
        // At least one stone is placed; stones are spread evenly from a random start angle with up
        // to 0.25 radians of jitter, at a radius of at least 3 blocks give or take 1.5.
        int amount = Math.max(1, action.count());
        double start = boss.getRandom().nextDouble() * Math.PI * 2;
        double radius = Math.max(3.0, action.radius());
        Vec3 around = boss.position();
        for (int i = 0; i < amount; i++) {
            double angle = start + i * Math.PI * 2 / amount + (boss.getRandom().nextDouble() - 0.5) * 0.5;
            double reach = radius + (boss.getRandom().nextDouble() - 0.5) * 3.0;
            Vec3 spot = ground(level, around.x + Math.cos(angle) * reach, around.y, around.z + Math.sin(angle) * reach);
            // If no floor is found at the full distance, a spot at 60 percent of it is tried; when
            // both fail that stone is skipped, so fewer than count stones may exist.
            if (spot == null) spot = ground(level, around.x + Math.cos(angle) * reach * 0.6, around.y, around.z + Math.sin(angle) * reach * 0.6);
            if (spot == null) continue;
            float yaw = boss.getRandom().nextFloat() * 360.0F;
            Quaternionf pose = new Quaternionf().rotateY((float) Math.toRadians(yaw));
            Transformation high = cube(new Vector3f(0, DROP_HEIGHT, 0), pose);
            Transformation low = cube(new Vector3f(), pose);
            // The display starts DROP_HEIGHT blocks up at the spot and is then given the ground
            // pose low; its life covers the wind-up, the delay, the longest roll and 40 spare
            // ticks.
            BossFx fx = BossFx.spawn(level, spot, state, high,
                    Math.max(STEP * 20, action.duration()) + action.windup() + action.delay() + 40)
                    .then(2, low, DROP);
            // The drop spot becomes the stone's origin, against which all later poses are
            // measured.
            Stone stone = new Stone(fx, state, spot);
            stone.heading = yaw;
            stones.add(stone);
            int color = color();
            send(level, new BossParticle(BossParticle.Kind.RUNE, color, 1.6F), spot.x, spot.y + 0.25, spot.z, 1, 0, 0, 0, 0);
            Vec3 set = spot;
            // Landing effects follow 8 ticks later, and only if the stone has not been removed by
            // then.
            GearTasks.later(level, 8, () -> {
                if (!stones.contains(stone)) return;
                send(level, new BossParticle(BossParticle.Kind.RING, color, 1.4F), set.x, set.y + 0.2, set.z, 1, 0, 0, 0, 0);
                send(level, new BossParticle(BossParticle.Kind.HAIL, RIME, 1.2F), set.x, set.y + 0.4, set.z, 6, 0.3, 0.2, 0.3, 0.15);
                send(level, new BlockParticleOption(ParticleTypes.BLOCK, state), set.x, set.y + 0.3, set.z, 10, 0.3, 0.2, 0.3, 0.1);
                level.playSound(null, set.x, set.y, set.z,
                        ModSounds.of("act.boss.gather.drop"), boss.getSoundSource(), 1.5F, 0.6F);
            });
        }
        boss.playSound(ModSounds.layer(SoundEvents.AMETHYST_BLOCK_RESONATE), 2.5F, 0.7F);
    }

    /**
     * Runs on every fourth age value: six motes 60 degrees apart circle the stone at 0.7 blocks,
     * plus a rune on every eighth value. During the countdown the age passed in is rollIn, so the
     * cadence follows the falling count.
     */
    private void glow(ServerLevel level, Stone stone, int color, int age) {
        if (age % 4 != 0) return;
        BossParticle motes = new BossParticle(BossParticle.Kind.MOTE, color, 1.1F);
        for (int i = 0; i < 6; i++) {
            double angle = i * Math.PI / 3 + age * 0.2;
            send(level, motes, stone.at.x + Math.cos(angle) * 0.7,
                    stone.at.y + 0.08, stone.at.z + Math.sin(angle) * 0.7, 1, 0, 0, 0, 0);
        }
        if (age % (STEP * 4) == 0) {
            send(level, new BossParticle(BossParticle.Kind.RUNE, color, 1.3F),
                    stone.at.x, stone.at.y + 0.2, stone.at.z, 1, 0, 0, 0, 0);
        }
    }

    /**
     * Heals the boss by damage as a fraction of its max health, e.g. 0.05 of 400 heals 20; a
     * negative value heals nothing. A trail of eight particles then runs from the stone to the
     * boss's core before the display is discarded.
     */
    private void absorb(ServerLevel level, Stone stone, BossAttack action, int color) {
        boss.heal((float) (boss.getMaxHealth() * Math.max(0.0, action.damage())));
        Vec3 core = boss.position().add(0, boss.getBbHeight() * 0.55, 0);
        Vec3 pull = core.subtract(stone.at);
        BossParticle cinders = new BossParticle(BossParticle.Kind.HAIL, color, 1.2F);
        for (int i = 0; i < 8; i++) {
            Vec3 dot = stone.at.add(pull.scale(i / 8.0));
            Vec3 drift = pull.normalize().scale(0.3);
            send(level, cinders, dot.x, dot.y, dot.z, 0, drift.x, drift.y, drift.z, 1);
        }
        send(level, new BossParticle(BossParticle.Kind.HEAL, color, 1.5F),
                core.x, core.y, core.z, 5, 0.6, 0.4, 0.6, 0.03);
        send(level, new BossParticle(BossParticle.Kind.RING, color, boss.getBbWidth() * 0.7F),
                core.x, core.y, core.z, 1, 0, 0, 0, 0);
        boss.playSound(ModSounds.of("act.boss.gather.absorb"), 2.5F, 1.2F);
        boss.playSound(ModSounds.layer(SoundEvents.PLAYER_LEVELUP), 0.8F, 0.5F);
        stone.fx.discard();
    }

    /**
     * Shatter effects at the stone's centre, then removal of its display; callers remove the stone
     * from the list themselves.
     */
    private void smash(ServerLevel level, Stone stone, int color) {
        Vec3 chest = stone.at.add(0, SIZE * 0.5, 0);
        send(level, new BossParticle(BossParticle.Kind.HAIL, color, 1.4F),
                chest.x, chest.y, chest.z, 10, 0.25, 0.25, 0.25, 0.2);
        send(level, new BossParticle(BossParticle.Kind.SPARK, 0xFFFFFF, 1.4F),
                chest.x, chest.y, chest.z, 10, 0.2, 0.2, 0.2, 0.15);
        send(level, new BlockParticleOption(ParticleTypes.BLOCK, stone.block),
                chest.x, chest.y, chest.z, 16, 0.25, 0.25, 0.25, 0.15);
        level.playSound(null, chest.x, chest.y, chest.z,
                ModSounds.of("act.boss.gather.smash"), boss.getSoundSource(), 1.6F, 0.8F);
        level.playSound(null, chest.x, chest.y, chest.z,
                ModSounds.layer(SoundEvents.AMETHYST_CLUSTER_BREAK), boss.getSoundSource(), 1.4F, 0.7F);
        stone.fx.discard();
    }

    /**
     * Deals a third of the boss's attack damage; freeze, knockback and Ledge.hold apply only if
     * the hurt call reports success, while the frost burst and the shatter always follow.
     */
    private void hit(ServerLevel level, Stone stone, BossAttack action, LivingEntity snare) {
        double dealt = boss.getAttributeValue(Attributes.ATTACK_DAMAGE) / 3.0;
        if (snare.hurtServer(level, boss.damageSources().mobAttack(boss), (float) dealt)) {
            boss.strike(snare, EnumSet.of(Ability.FREEZE));
            Vec3 thrown = new Vec3(snare.getX() - boss.getX(), 0, snare.getZ() - boss.getZ());
            // Pushes the target 0.35 horizontally away from the boss plus 0.15 up; a target right
            // over the boss's centre gets only the lift.
            Vec3 flung = thrown.lengthSqr() < 1.0E-4 ? Vec3.ZERO : thrown.normalize().scale(0.35);
            snare.setDeltaMovement(snare.getDeltaMovement().add(flung.x, 0.15, flung.z));
            Ledge.hold(snare);
            if (snare instanceof ServerPlayer player) {
                // Flags the player so the changed velocity is sent to its client.
                player.needsSync = true;
                player.syncVelocity = true;
            }
        }
        send(level, new BossParticle(BossParticle.Kind.FROST, RIME, 1.4F),
                snare.getX(), snare.getY() + snare.getBbHeight() * 0.5, snare.getZ(),
                10, 0.3, 0.4, 0.3, 0.05);
        smash(level, stone, color());
    }

    /**
     * Quieter removal used for timeouts and cut-off wind-ups: frost and block particles, no sound.
     */
    private void crumble(ServerLevel level, Stone stone) {
        Vec3 chest = stone.at.add(0, SIZE * 0.5, 0);
        send(level, new BossParticle(BossParticle.Kind.FROST, RIME, 1.2F),
                chest.x, chest.y, chest.z, 6, 0.25, 0.25, 0.25, 0.05);
        send(level, new BlockParticleOption(ParticleTypes.BLOCK, stone.block),
                chest.x, chest.y, chest.z, 8, 0.25, 0.2, 0.25, 0.1);
        stone.fx.discard();
    }

    /**
     * Finds a player whose fresh swing points at the stone within reach. The
     * reach is measured along the look direction; a matching swing is used up.
     */
    private @Nullable Player striker(ServerLevel level, Stone stone) {
        Vec3 chest = stone.at.add(0, SIZE * 0.5, 0);
        for (Player player : level.getEntitiesOfClass(Player.class,
                new AABB(chest, chest).inflate(SWING), this::foe)) {
            if (!swingers.contains(player)) continue;
            Vec3 eye = player.getEyePosition();
            Vec3 look = player.getLookAngle();
            Vec3 toStone = chest.subtract(eye);
            double along = toStone.dot(look);
            // The stone's centre must lie 0 to 3.6 blocks ahead along the look and within 0.75 of
            // the look ray.
            if (along < 0 || along > SWING) continue;
            if (toStone.subtract(look.scale(along)).length() > AIM) continue;
            // Consumes the swing so it cannot break a second stone this tick.
            swingers.remove(player);
            return player;
        }
        return null;
    }

    /**
     * Rebuilds swingers each tick from players within REACH of the boss whose current swing object
     * differs from the one stored last tick; a null swing never counts.
     */
    private void watchSwings(ServerLevel level) {
        swingers.clear();
        for (ServerPlayer player : level.players()) {
            LivingEntity.SwingDescription now = player.getCurrentSwing();
            LivingEntity.SwingDescription before = seen.put(player, now);
            if (now != null && now != before && player.distanceToSqr(boss) <= REACH * REACH) {
                swingers.add(player);
            }
        }
    }

    /**
     * True when the collision shape in the cell at the stone's mid-height spans that height, e.g.
     * a full block, or a bottom slab for a stone resting at the cell's base, since 0.375 lies
     * between 0 and 0.5.
     */
    private static boolean blocked(ServerLevel level, Vec3 at) {
        double mid = at.y + SIZE * 0.5;
        BlockPos cell = BlockPos.containing(at.x, mid, at.z);
        VoxelShape shape = level.getBlockState(cell).getCollisionShape(level, cell);
        return !shape.isEmpty() && cell.getY() + shape.min(Direction.Axis.Y) < mid
                && cell.getY() + shape.max(Direction.Axis.Y) > mid;
    }

    /**
     * True when any projectile owned by a player and moving faster than 0.1 blocks per tick is
     * within 0.8 of the stone's centre; unlike the other searches it does not filter with foe.
     */
    private boolean shot(ServerLevel level, Stone stone) {
        Vec3 chest = stone.at.add(0, SIZE * 0.5, 0);
        for (Projectile projectile : level.getEntitiesOfClass(Projectile.class,
                new AABB(chest, chest).inflate(BODY))) {
            if (projectile.getOwner() instanceof Player
                    && projectile.getDeltaMovement().lengthSqr() > 0.01) return true;
        }
        return false;
    }

    /**
     * Returns the first foe whose horizontal distance is within 0.8 plus 0.3 of its width, e.g.
     * 0.98 for a 0.6-wide player, and whose body overlaps the band from the stone's base to 1.2
     * above it.
     */
    private @Nullable LivingEntity blocker(ServerLevel level, Stone stone) {
        for (LivingEntity living : level.getEntitiesOfClass(LivingEntity.class,
                new AABB(stone.at, stone.at).inflate(1.3, 1.6, 1.3), this::foe)) {
            if (Math.hypot(living.getX() - stone.at.x, living.getZ() - stone.at.z) > BODY + living.getBbWidth() * 0.3) {
                continue;
            }
            if (living.getY() >= stone.at.y + 1.2 || living.getY() + living.getBbHeight() <= stone.at.y) {
                continue;
            }
            return living;
        }
        return null;
    }

    /**
     * The translation is relative to the origin because the display was spawned there; the yaw is
     * applied before the rolling pitch.
     */
    private Transformation pose(Stone stone) {
        return cube(new Vector3f((float) (stone.at.x - stone.origin.x),
                        (float) (stone.at.y - stone.origin.y),
                        (float) (stone.at.z - stone.origin.z)),
                new Quaternionf()
                        .rotateY((float) Math.toRadians(stone.heading))
                        .rotateX((float) Math.toRadians(stone.roll)));
    }

    /**
     * Places a SIZE cube whose base centre is at foot so that it rotates about its own centre, by
     * adding the rotated min corner to that centre. With no spin and foot at zero, the translation
     * is (-0.375, 0, -0.375).
     */
    private static Transformation cube(Vector3f foot, Quaternionf spin) {
        float half = SIZE * 0.5F;
        Vector3f centre = new Vector3f(foot).add(0, half, 0);
        Vector3f corner = new Vector3f(-half, -half, -half).rotate(spin);
        return new Transformation(centre.add(corner), spin, new Vector3f(SIZE, SIZE, SIZE), null);
    }

    /**
     * Point at 95 percent of the boss's height, where the wind-up effects gather.
     */
    private Vec3 crown() {
        return boss.position().add(0, boss.getBbHeight() * 0.95, 0);
    }

    /**
     * Looks for ground from half a block above the current height and accepts it only within 1.6
     * blocks, so a stone climbs a one-block step but a two-block rise leaves it at its old height,
     * where blocked then shatters it.
     */
    private double floor(ServerLevel level, Vec3 at, double fallback) {
        Vec3 spot = ground(level, at.x, fallback + 0.5, at.z);
        return spot == null || Math.abs(spot.y - fallback) > 1.6 ? fallback : spot.y;
    }

    /**
     * Scans nine cells down from the cell two blocks above y for an open cell over a solid one and
     * returns the top of that solid shape, so floors from about two blocks above to six below y
     * are found; otherwise it returns null.
     */
    private static @Nullable Vec3 ground(ServerLevel level, double x, double y, double z) {
        BlockPos.MutableBlockPos cursor = BlockPos.containing(x, y + 2.0, z).mutable();
        for (int i = 0; i < 9; i++) {
            BlockPos under = cursor.below();
            BlockState floor = level.getBlockState(under);
            if (level.getBlockState(cursor).getCollisionShape(level, cursor).isEmpty()
                    && !floor.getCollisionShape(level, under).isEmpty()) {
                return new Vec3(x, under.getY() + floor.getCollisionShape(level, under).max(Direction.Axis.Y), z);
            }
            cursor.move(0, -1, 0);
        }
        return null;
    }

    /**
     * Uses the block id for the boss's current phase, falling back to packed ice when none is set
     * or the id is not registered.
     */
    private BlockState block(BossAttack action) {
        String id = action.block(boss.phase());
        if (id == null) return Blocks.PACKED_ICE.defaultBlockState();
        return BuiltInRegistries.BLOCK.getOptional(Identifier.parse(id))
                .map(Block::defaultBlockState)
                .orElse(Blocks.PACKED_ICE.defaultBlockState());
    }

    /**
     * Colour of the current phase, or the same value as RIME when the boss has no boss kind.
     */
    private int color() {
        BossKind kind = boss.kind().boss();
        return kind == null ? 0xBFF2FF : kind.phase(boss.phase()).color();
    }

    /**
     * Anything alive and not spectating, except the boss itself and hostile creatures of the
     * boss's own world, so players and other creatures can be hit.
     */
    private boolean foe(Entity entity) {
        return entity != boss && entity.isAlive() && !entity.isSpectator()
                && !(entity instanceof Creature c
                && c.kind().world().equals(boss.kind().world())
                && c.kind().hostile());
    }

    /**
     * Sends the particles separately to each player within REACH of the point, so players farther
     * away receive none.
     */
    private void send(ServerLevel level, ParticleOptions particle, double x, double y, double z,
                      int count, double dx, double dy, double dz, double speed) {
        for (ServerPlayer player : level.players()) {
            if (player.distanceToSqr(x, y, z) <= REACH * REACH) {
                level.sendParticles(player, particle, true, false, x, y, z, count, dx, dy, dz, speed);
            }
        }
    }

    /**
     * One stone: its display, the block used for its particles, its drop spot, its current foot
     * position, the ticks it has rolled, and the roll and heading angles in degrees that pose
     * reads.
     */
    private static final class Stone {
        final BossFx fx;
        final BlockState block;
        final Vec3 origin;
        Vec3 at;
        int rolled;
        float roll;
        float heading;

        Stone(BossFx fx, BlockState block, Vec3 origin) {
            this.fx = fx;
            this.block = block;
            this.origin = origin;
            this.at = origin;
        }
    }
}
