/*
 * Runs a boss's burrow attack as a per-tick state machine: start hides the boss and records the
 * attack, and each later tick call advances it. First a travel phase moves an invisible mound over
 * the ground towards the target while the boss stays put. Then a warning phase shows a ring at a
 * locked spot, teleports the boss there partway through and finally surfaces it with a strike. The
 * strike damages and knocks back nearby foes and raises block shards around the spot. The fields
 * attack, lock, mound, fitted, travel, warn and phase carry this state between calls, and surface
 * or release end it.
 */
package me.welbevik.unbound.creature.boss;

import com.mojang.math.Transformation;

import java.util.EnumSet;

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

import org.jspecify.annotations.Nullable;

/** Burrows a boss into the ground and surfaces it near its target. */
public final class Burrow {

    /**
     * Particle range in blocks, compared squared (64 × 64 = 4096) against each player's distance.
     */
    private static final double REACH = 64.0;
    /**
     * The warn count at which the boss is teleported to the surfacing spot, before the strike at
     * zero; warn starts at no less than 8, so this count is always reached.
     */
    private static final int MOVE_AHEAD = 4;

    private final BossCreature boss;
    private @Nullable BossAttack attack;
    /** Where the burrowed boss currently is, following the target. */
    private Vec3 mound = Vec3.ZERO;
    /** Where the boss will surface, fixed when travel ends. */
    private @Nullable Vec3 lock;
    /** Last mound position where the body fits. */
    private Vec3 fitted = Vec3.ZERO;
    /**
     * Ticks of mound travel left; counts down to zero before the warning phase begins.
     */
    private int travel;
    /**
     * Ticks of warning left after travel; the strike happens when it reaches zero.
     */
    private int warn;
    /**
     * Boss phase captured at start; a change of phase during the burrow ends it early.
     */
    private int phase;

    public Burrow(BossCreature boss) {
        this.boss = boss;
    }

    /**
     * True from start until surface or release clears the attack.
     */
    public boolean hidden() {
        return attack != null;
    }

    /**
     * One tick of the burrowing effect: block and boss particles plus sounds at the creature.
     * {@code age} counts ticks of the dig.
     */
    public static void dig(BossCreature creature, ServerLevel level, BossAttack attack, int age) {
        // The particle colour comes from the boss's current phase (see color).
        int colour = color(creature);
        // Spread of the particles around the creature: 70% of its width, so a 2-block-wide
        // creature gives 1.4.
        double r = creature.getBbWidth() * 0.7;
        // Particles only on even ages, halving their rate; the sound checks below are separate.
        if (age % 2 == 0) {
            BlockState ground = level.getBlockState(BlockPos.containing(
                    creature.getX(), creature.getY() - 0.5, creature.getZ()));
            // Debris from the block underfoot.
            if (!ground.isAir()) {
                send(level, new BlockParticleOption(ParticleTypes.BLOCK, ground), creature.getX(),
                        creature.getY() + 0.2, creature.getZ(), 8, r, 0.1, r, 0.15);
            }
            send(level, new BossParticle(creature.kind().boss().phase(creature.phase()).particle(), colour,
                    1.2f), creature.getX(), creature.getY() + 0.5, creature.getZ(), 3, r, 0.3, r, 0.03);
        }
        if (age == 1) {
            creature.playSound(ModSounds.of("act.boss.burrow"), 2.5f, 0.6f);
        }
        // Root-break sound every fifth tick, with pitch drawn from 0.5 to 0.7.
        if (age % 5 == 0) {
            creature.playSound(ModSounds.layer(SoundEvents.ROOTS_BREAK), 2.0f,
                    0.5f + creature.getRandom().nextFloat() * 0.2f);
        }
    }

    /** Hides the boss and starts the burrow for the given attack. */
    public void start(ServerLevel level, BossAttack attack, @Nullable LivingEntity target) {
        // Setting attack makes hidden() true and lets tick proceed.
        this.attack = attack;
        this.phase = boss.phase();
        // The mound starts under the boss, and fitted falls back to this spot if travel never
        // finds a better one.
        this.mound = boss.position();
        this.fitted = mound;
        this.lock = null;
        // Floors on both timers, so a duration of 6 still gives 10 travel ticks and a delay of 3
        // still gives 8 warning ticks.
        this.travel = Math.max(10, attack.duration());
        this.warn = Math.max(8, attack.delay());
        boss.setInvisible(true);
        int colour = color(boss);
        send(level, new BossParticle(BossParticle.Kind.RING, colour, boss.getBbWidth() * 1.2f),
                boss.getX(), boss.getY() + 0.3, boss.getZ(), 1, 0, 0, 0, 0);
        send(level, new BossParticle(boss.kind().boss().phase(boss.phase()).particle(), colour, 1.4f),
                boss.getX(), boss.getY() + 0.6, boss.getZ(), 24,
                boss.getBbWidth() * 0.5, 0.4, boss.getBbWidth() * 0.5, 0.12);
        BlockState ground = level.getBlockState(BlockPos.containing(
                boss.getX(), boss.getY() - 0.5, boss.getZ()));
        if (!ground.isAir()) {
            send(level, new BlockParticleOption(ParticleTypes.BLOCK, ground), boss.getX(),
                    boss.getY() + 0.3, boss.getZ(), 30, boss.getBbWidth() * 0.5, 0.2,
                    boss.getBbWidth() * 0.5, 0.2);
        }
        boss.playSound(ModSounds.of("act.boss.burrow"), 3.0f, 0.5f);
    }

    public void tick(ServerLevel level) {
        BossAttack attack = this.attack;
        if (attack == null) {
            return;
        }
        // A dead boss or a phase change ends the burrow visibly but with no strike.
        if (!boss.isAlive() || boss.phase() != phase) {
            surface(level, false);
            return;
        }
        int colour = color(boss);
        if (travel > 0) {
            travel--;
            LivingEntity target = boss.getTarget();
            // The mound only moves while the target is alive and in this level; otherwise it stays
            // put while travel still counts down.
            if (target != null && target.isAlive() && target.level() == level) {
                // Track in the horizontal plane only.
                Vec3 flat = new Vec3(target.getX() - mound.x, 0.0, target.getZ() - mound.z);
                // Step length is the attack speed, at least 0.1, but never past the target: with
                // speed 0.5 and the target 0.2 away, the step is 0.2.
                double seek = Math.min(flat.length(), Math.max(0.1, attack.speed()));
                // Skips the step when the target is almost exactly on the mound, where normalize
                // would have no direction.
                if (flat.lengthSqr() > 1.0E-4) {
                    Vec3 step = flat.normalize().scale(seek);
                    // Straight at it when the ground allows; else round a wall by the axis alone.
                    for (Vec3 go : new Vec3[] {
                            step, new Vec3(step.x, 0.0, 0.0), new Vec3(0.0, 0.0, step.z)
                    }) {
                        // Looks for ground starting one block above the mound's height, so the
                        // mound can climb or drop.
                        Vec3 next = ground(level, mound.x + go.x, mound.y + 1.0, mound.z + go.z);
                        // Rejects a step with no ground in reach or a height change over 2.5
                        // blocks and tries the next, axis-only candidate.
                        if (next == null || Math.abs(next.y - mound.y) > 2.5) {
                            continue;
                        }
                        mound = next;
                        // Remember the last spot the body fits.
                        if (fits(level, mound)) {
                            fitted = mound;
                        }
                        break;
                    }
                }
            }
            heave(level, colour);
            if (travel == 0) {
                // Lock a spot the body fits near the mound, else the last fitting mound.
                Vec3 where = free(level, mound);
                this.lock = where != null ? where : fitted;
                level.playSound(null, lock.x, lock.y, lock.z, ModSounds.layer(SoundEvents.WARDEN_DIG),
                        boss.getSoundSource(), 2.5f, 0.8f);
            }
        } else {
            // Falls back to the mound if no lock has been set.
            Vec3 where = lock == null ? mound : lock;
            if (warn > 0) {
                warn--;
                // Called before warn changes again this tick, so ring sees the already decremented
                // count.
                ring(level, where, attack.radius(), colour);
                if (warn == MOVE_AHEAD) {
                    move(level, where);
                }
                // With a warn of 20 the rumble plays at 14, 7 and 0.
                if (warn % 7 == 0) {
                    level.playSound(null, where.x, where.y, where.z,
                            ModSounds.layer(SoundEvents.ROOTS_BREAK), boss.getSoundSource(), 2.0f, 0.4f);
                }
                if (warn == 0) {
                    // The surfacing strike is centred on the boss's position, which move set at
                    // MOVE_AHEAD if a free spot was found.
                    surface(level, true);
                }
            }
        }
    }

    /**
     * Ends the burrow and makes the boss visible again without the surfacing strike or any
     * effects.
     */
    public void release() {
        if (attack != null) {
            attack = null;
            lock = null;
            boss.setInvisible(false);
        }
    }

    /** Particles and sounds over the moving mound. */
    private void heave(ServerLevel level, int colour) {
        // Debris uses the block just under the mound.
        BlockState ground = level.getBlockState(BlockPos.containing(
                mound.x, mound.y - 0.5, mound.z));
        if (!ground.isAir()) {
            send(level, new BlockParticleOption(ParticleTypes.BLOCK, ground), mound.x, mound.y + 0.15,
                    mound.z, 5, 0.5, 0.05, 0.5, 0.18);
        }
        // Players close to the mound get the smaller inner particle, and all other players in
        // range get the larger outer one (see sendAround).
        sendAround(level, new BossParticle(boss.kind().boss().phase(boss.phase()).particle(), colour,
                        0.9f),
                new BossParticle(boss.kind().boss().phase(boss.phase()).particle(), colour, 1.7f), mound.x,
                mound.y + 0.3, mound.z, 3, 0.45, 0.2, 0.45, 0.05);
        // A spinning ring of motes around the mound.
        if (boss.tickCount % 2 == 0) {
            BossParticle wake = new BossParticle(BossParticle.Kind.MOTE, colour, 1.8f);
            for (int i = 0; i < 8; i++) {
                // Eight motes at 45° spacing on a one-block radius, turned 0.3 radians further
                // each tick so the ring appears to spin.
                double a = i * Math.PI / 4.0 + boss.tickCount * 0.3;
                send(level, wake, mound.x + Math.cos(a) * 1.0, mound.y + 0.1, mound.z + Math.sin(a) * 1.0,
                        1, 0, 0, 0, 0);
            }
        }
        if (boss.tickCount % 4 == 0) {
            sendAround(level, new BossParticle(BossParticle.Kind.SPARK, colour, 0.9f),
                    new BossParticle(BossParticle.Kind.SPARK, colour, 1.6f), mound.x, mound.y + 0.6,
                    mound.z, 2, 0.3, 0.3, 0.3, 0.05);
        }
        if (boss.tickCount % 6 == 0) {
            level.playSound(null, mound.x, mound.y, mound.z, ModSounds.layer(SoundEvents.ROOTS_BREAK),
                    boss.getSoundSource(), 1.6f, 0.5f + boss.getRandom().nextFloat() * 0.3f);
        }
    }

    /**
     * Draws the warning marker at the locked spot during the warning phase.
     */
    private void ring(ServerLevel level, Vec3 at, double radius, int colour) {
        // Every other tick, a rotating ring of motes at the strike radius and a rune at the centre.
        if (warn % 2 == 0) {
            BossParticle line = new BossParticle(BossParticle.Kind.MOTE, colour, 1.5f);
            // Mote count grows with radius so spacing stays even: radius 3 gives 18 + 15 = 33
            // motes.
            int marks = 18 + (int) Math.round(radius * 5.0);
            // The rotation angle is taken from the remaining warn ticks, so the ring turns as the
            // countdown runs.
            double spin = warn * 0.07;
            for (int i = 0; i < marks; i++) {
                double a = spin + i * Math.PI * 2.0 / marks;
                send(level, line, at.x + Math.cos(a) * radius, at.y + 0.1, at.z + Math.sin(a) * radius,
                        1, 0, 0, 0, 0);
            }
            send(level, new BossParticle(BossParticle.Kind.RUNE, colour, 2.4f),
                    at.x, at.y + 0.3, at.z, 1, 0, 0, 0, 0);
        }
        // Block debris at the centre.
        BlockState ground = level.getBlockState(BlockPos.containing(at.x, at.y - 0.5, at.z));
        if (!ground.isAir()) {
            send(level, new BlockParticleOption(ParticleTypes.BLOCK, ground), at.x, at.y + 0.1, at.z,
                    4, radius * 0.4, 0.05, radius * 0.4, 0.12);
        }
    }

    /** Moves the boss to a free spot near the given point and turns it towards its target. */
    private void move(ServerLevel level, Vec3 to) {
        // If no free spot is found within four blocks, the boss stays where it was and surfaces
        // there.
        Vec3 safe = free(level, to);
        if (safe == null) {
            return;
        }
        boss.teleportTo(safe.x, safe.y, safe.z);
        // Face the target.
        LivingEntity target = boss.getTarget();
        if (target != null) {
            // Yaw in degrees with 0 facing +Z: a target due +X gives atan2(-1, 0) = -90°.
            float yaw = (float) Math.toDegrees(Math.atan2(-(target.getX() - safe.x), target.getZ() - safe.z));
            boss.setYRot(yaw);
            boss.setYBodyRot(yaw);
            boss.setYHeadRot(yaw);
        }
    }

    /** True when a player at about the spot's height is very close to it, or close and on its outward side. */
    private static boolean crowded(ServerLevel level, Vec3 spot, double angle) {
        // A player more than 4 blocks above or below the spot never blocks it.
        for (ServerPlayer player : level.players()) {
            if (Math.abs(player.getY() - spot.y) >= 4.0) {
                continue;
            }
            double dx = player.getX() - spot.x;
            double dz = player.getZ() - spot.z;
            double dist = Math.hypot(dx, dz);
            // The dot product over distance is the cosine of the angle between the player's offset
            // and the shard's outward direction, so above 0.3 means within about 72° of outward.
            if (dist < 1.5 || (dist < 3.2 && dx * Math.cos(angle) + dz * Math.sin(angle) > dist * 0.3)) {
                return true;
            }
        }
        return false;
    }

    private void surface(ServerLevel level, boolean strike) {
        // State is cleared before any effect, so the burrow has ended even if strike is false.
        BossAttack attack = this.attack;
        this.attack = null;
        this.lock = null;
        boss.setInvisible(false);
        if (!strike || attack == null) {
            return;
        }
        int colour = color(boss);
        Vec3 at = boss.position();
        // The strike radius is at least 1.5 blocks.
        double radius = Math.max(1.5, attack.radius());
        // Damage is the boss's attack-damage attribute times the attack's factor: 10 × 1.5 gives
        // 15.
        double damage = boss.getAttributeValue(Attributes.ATTACK_DAMAGE) * attack.damage();
        // The box is a broad first filter, the radius plus one block sideways and three up and
        // down; foe removes the boss and spared creatures.
        for (LivingEntity entity : level.getEntitiesOfClass(LivingEntity.class,
                new AABB(at, at).inflate(radius + 1.0, 3.0, radius + 1.0), this::foe)) {
            // Horizontal distance against the radius plus half the entity's width.
            if (Math.hypot(entity.getX() - at.x, entity.getZ() - at.z)
                    > radius + entity.getBbWidth() * 0.5) {
                continue;
            }
            // The attack's effect is applied only when the hurt call returns true.
            if (entity.hurtServer(level, boss.damageSources().mobAttack(boss), (float) damage)
                    && attack.effect() != null) {
                boss.strike(entity, EnumSet.of(attack.effect()));
            }
            // Push direction away from the centre, random if the entity stands right on it.
            Vec3 spread = new Vec3(entity.getX() - at.x, 0.0, entity.getZ() - at.z);
            if (spread.lengthSqr() < 0.01) {
                double a = boss.getRandom().nextDouble() * Math.PI * 2.0;
                spread = new Vec3(Math.cos(a), 0.0, Math.sin(a));
            }
            // Entities inside the boss's own reach are first moved out to its edge.
            double clear = boss.getBbWidth() * 0.5 + boss.standoff() + 0.3;
            if (Math.hypot(entity.getX() - at.x, entity.getZ() - at.z) < clear) {
                // Tries the push direction first, then turns 45° at a time to either side up to
                // directly behind, taking the first spot with no collision.
                for (int deg : new int[] { 0, 45, -45, 90, -90, 135, -135, 180 }) {
                    Vec3 around = spread.normalize().yRot((float) Math.toRadians(deg));
                    Vec3 spot = new Vec3(at.x + around.x * clear, entity.getY(), at.z + around.z * clear);
                    // Check the entity's full bounding box at the new spot.
                    if (level.noCollision(entity, entity.getBoundingBox()
                            .move(spot.x - entity.getX(), 0.0, spot.z - entity.getZ()))) {
                        entity.teleportTo(spot.x, spot.y, spot.z);
                        spread = around;
                        break;
                    }
                }
            }
            // The "low" pattern gives a weaker sideways push and passes a smaller value to
            // Lift.up.
            boolean shallow = "low".equals(attack.pattern());
            Vec3 push = spread.normalize().scale(shallow ? 0.3 : 0.55);
            entity.setDeltaMovement(push.x, Lift.up(entity, shallow ? 0.5 : 0.95), push.z);
            // Flags the entity so its new motion is sent out.
            entity.needsSync = true;
            if (entity instanceof ServerPlayer player) {
                // Send the new velocity to the player's client.
                player.syncVelocity = true;
            }
            Ledge.hold(entity);
        }
        BlockState block = block(attack, boss.phase());
        // A negative count gives no shards, and Math.max(1, shards) keeps the angle division from
        // dividing by zero.
        int shards = Math.max(0, attack.count());
        for (int i = 0; i < shards; i++) {
            // Shards are evenly spaced round the circle with up to 0.5 radians of random offset
            // each.
            double a = i * Math.PI * 2.0 / Math.max(1, shards) + boss.getRandom().nextDouble() * 0.5;
            // Each shard stands at 55% to 90% of the radius from the centre.
            double d = radius * (0.55 + boss.getRandom().nextDouble() * 0.35);
            Vec3 spot = ground(level, at.x + Math.cos(a) * d, at.y + 1.0, at.z + Math.sin(a) * d);
            if (spot == null) {
                continue;
            }
            // No shard where a player stands.
            if (crowded(level, spot, a)) {
                continue;
            }
            // Point each shard outward from the centre.
            float yaw = (float) Math.toDegrees(Math.atan2(Math.cos(a), Math.sin(a)));
            shard(level, spot, block, 0.55f + boss.getRandom().nextFloat() * 0.25f,
                    2.2f + boss.getRandom().nextFloat() * 1.4f, yaw,
                    22.0f + boss.getRandom().nextFloat() * 22.0f, 30 + boss.getRandom().nextInt(10));
        }
        // Two rings and a burst of particles.
        send(level, new BossParticle(BossParticle.Kind.RING, colour, (float) (radius * 1.3)),
                at.x, at.y + 0.3, at.z, 1, 0, 0, 0, 0);
        send(level, new BossParticle(BossParticle.Kind.RING, colour, (float) (radius * 0.7)),
                at.x, at.y + 1.0, at.z, 1, 0, 0, 0, 0);
        send(level, new BossParticle(boss.kind().boss().phase(boss.phase()).particle(), colour, 1.6f),
                at.x, at.y + 1.2, at.z, 40, radius * 0.5, 0.8, radius * 0.5, 0.25);
        send(level, new BossParticle(BossParticle.Kind.SPARK, colour, 1.6f),
                at.x, at.y + 1.0, at.z, 20, radius * 0.4, 0.6, radius * 0.4, 0.15);
        BlockState ground = level.getBlockState(BlockPos.containing(at.x, at.y - 0.5, at.z));
        if (!ground.isAir()) {
            send(level, new BlockParticleOption(ParticleTypes.BLOCK, ground), at.x, at.y + 0.4, at.z,
                    50, radius * 0.5, 0.3, radius * 0.5, 0.3);
        }
        boss.playSound(ModSounds.of("act.boss.burrow.surface"), 3.0f, 0.8f);
        boss.playSound(ModSounds.layer(SoundEvents.GENERIC_EXPLODE), 1.6f, 0.6f);
    }

    /** A block shard that rises out of the ground, stands, then shrinks back flat. */
    private static void shard(ServerLevel level, Vec3 at, BlockState block,
                              float scatter, float height, float yaw, float tilt, int flight) {
        // Random roll on top of the outward yaw.
        float roll = level.getRandom().nextFloat() * 90.0f;
        // The shard goes through three shapes: laid and standing share a ground spot, and settled
        // is smaller; the flat ones are 0.02 tall.
        Transformation laid = BossFx.shape(scatter * 0.6f, 0.02f, scatter * 0.6f, yaw, tilt, roll);
        Transformation standing = BossFx.shape(scatter, height, scatter, yaw, tilt, roll);
        Transformation settled = BossFx.shape(scatter * 0.4f, 0.02f, scatter * 0.4f, yaw, tilt, roll);
        // Sunk 0.05 below the ground so the flat shapes sit just under the surface.
        BossFx.spawn(level, at.add(0.0, -0.05, 0.0), block, laid, flight + 12)
                .then(2, standing, 3)
                .then(flight + 2, settled, 8);
    }

    /** Whether the boss's bounding box fits at the spot without collisions. */
    private boolean fits(ServerLevel level, Vec3 spot) {
        // Uses the boss's size in its current pose, placed at the spot.
        return level.noCollision(boss, boss.getDimensions(boss.getPose()).makeBoundingBox(spot));
    }

    /**
     * The nearest ground the body fits on: the centre, then rings of eight spokes out to four blocks.
     * null when none is found.
     */
    private @Nullable Vec3 free(ServerLevel level, Vec3 wanted) {
        // Checks the centre once, then eight spokes at each reach of 1, 2, 3 and 4 blocks: 33
        // candidates at most, nearest reach first.
        for (double reach = 0.0; reach <= 4.0; reach += 1.0) {
            int spokes = reach == 0.0 ? 1 : 8;
            for (int i = 0; i < spokes; i++) {
                double a = i * Math.PI * 2.0 / spokes;
                Vec3 next = ground(level, wanted.x + Math.cos(a) * reach, wanted.y + 1.0,
                        wanted.z + Math.sin(a) * reach);
                if (next != null && fits(level, next)) {
                    return next;
                }
            }
        }
        return null;
    }

    /** The shard block for the phase; rooted dirt when unset or unknown. */
    private static BlockState block(BossAttack attack, int phase) {
        // A null id or an id that names no registered block both give rooted dirt.
        String id = attack.block(phase);
        if (id == null) {
            return Blocks.ROOTED_DIRT.defaultBlockState();
        }
        return BuiltInRegistries.BLOCK.getOptional(Identifier.parse(id))
                .map(Block::defaultBlockState)
                .orElse(Blocks.ROOTED_DIRT.defaultBlockState());
    }

    private static int color(BossCreature boss) {
        return boss.kind().boss().phase(boss.phase()).color();
    }

    /** Living, non-spectator entities other than the boss, sparing hostile creatures of its own world. */
    private boolean foe(LivingEntity entity) {
        // Anything that is not a Creature counts as a foe; a Creature is spared only when it
        // shares the boss's world and is hostile.
        return entity != boss
                && entity.isAlive()
                && !entity.isSpectator()
                && (!(entity instanceof Creature other)
                || !other.kind().world().equals(boss.kind().world())
                || !other.kind().hostile());
    }

    /** Top of the first solid block below an open one, searching down from three blocks above y. */
    private static @Nullable Vec3 ground(ServerLevel level, double x, double y, double z) {
        // Starts three blocks above y and steps down ten times; callers pass a height one above
        // the reference, so ground from about three above to about six below is found.
        BlockPos.MutableBlockPos spot = BlockPos.containing(x, y + 3.0, z).mutable();
        for (int i = 0; i < 10; i++) {
            BlockPos below = spot.below();
            BlockState floor = level.getBlockState(below);
            // The spot must have no collision shape and the block below must have one, so the
            // result is the top of that floor.
            if (level.getBlockState(spot).getCollisionShape(level, spot).isEmpty()
                    && !floor.getCollisionShape(level, below).isEmpty()) {
                // The height uses the floor's real collision top, so a slab's top is 0.5 above its
                // base and a full block's is 1.0.
                return new Vec3(x, below.getY() + floor.getCollisionShape(level, below).max(Direction.Axis.Y),
                        z);
            }
            spot.move(0, -1, 0);
        }
        return null;
    }

    /**
     * Picks inner or outer particles per player, by where the player's eyes are relative to the
     * point.
     */
    private void sendAround(ServerLevel level, ParticleOptions inner, ParticleOptions outer,
                            double x, double y, double z, int count, double dx, double dy, double dz,
                            double speed) {
        for (ServerPlayer sp : level.players()) {
            Vec3 eye = sp.getEyePosition();
            if (sp.distanceToSqr(x, y, z) > REACH * REACH) {
                continue;
            }
            // Players right next to the mound get the inner particle, kept flat at ground level.
            if (Math.hypot(eye.x - x, eye.z - z) < 4.5 && Math.abs(eye.y - y) <= 3.0) {
                // The inner burst is flattened: its height comes from the mound, its vertical
                // spread is 0.03 and its speed is capped at 0.01.
                level.sendParticles(sp, inner, true, false, x, mound.y + 0.08, z,
                        count, dx, 0.03, dz, Math.min(speed, 0.01));
            } else {
                level.sendParticles(sp, outer, true, false, x, y, z, count, dx, dy, dz, speed);
            }
        }
    }

    /** Sends to players within REACH, with long-distance rendering. */
    private static void send(ServerLevel level, ParticleOptions particle, double x, double y, double z,
                             int count, double dx, double dy, double dz, double speed) {
        for (ServerPlayer sp : level.players()) {
            if (sp.distanceToSqr(x, y, z) <= REACH * REACH) {
                // The true flag asks the client to show the particle even at long distance.
                level.sendParticles(sp, particle, true, false, x, y, z, count, dx, dy, dz, speed);
            }
        }
    }
}
