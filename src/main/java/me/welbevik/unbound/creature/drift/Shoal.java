/*
 * Simulates a group of drifting creatures as a single body whose centre, heading and pace are
 * updated every tick, and spawns real Creature entities only while a player is close enough. Each
 * tick, sense runs every tenth tick to measure player distances, pick a guest craft, check for
 * danger and spawn, despawn or refill members. The tick then dispatches on Manner to graze, sail,
 * pulse or hunt, and these set heading and pace. Finally, drive steers each spawned member toward
 * its formation slot; hunters skip drive and let their first member lead instead. Multi-tick
 * behaviours such as escorting, riding a hull, guiding, prying and latching keep their state in
 * fields and use guestRest cooldowns between attempts.
 */
package me.welbevik.unbound.creature.drift;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.longs.LongArrayList;

import java.util.Set;
import java.util.SplittableRandom;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.creature.Ability;
import me.welbevik.unbound.creature.Creature;
import me.welbevik.unbound.creature.CreatureKind;
import me.welbevik.unbound.creature.boss.BossParticle;
import me.welbevik.unbound.life.Climate;
import me.welbevik.unbound.moment.Moments;
import me.welbevik.unbound.network.SpaceCuePayload;
import me.welbevik.unbound.platform.Services;
import me.welbevik.unbound.progress.ProgressManager;
import me.welbevik.unbound.registry.ModEntities;
import me.welbevik.unbound.registry.ModSounds;
import me.welbevik.unbound.space.ShipEntity;
import me.welbevik.unbound.space.combat.Combat;
import me.welbevik.unbound.space.combat.WeaveRigs;
import me.welbevik.unbound.space.far.deep.DeepFauna;
import me.welbevik.unbound.space.realm.RealmCurrents;
import me.welbevik.unbound.space.realm.RealmLayouts;
import me.welbevik.unbound.space.realm.RealmTravel;
import me.welbevik.unbound.space.research.ResearchModules;
import me.welbevik.unbound.space.ship.ShipRecords;
import me.welbevik.unbound.space.ship.ShipUpkeep;
import me.welbevik.unbound.worldgen.DriftLayout;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.Container;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;

import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.jspecify.annotations.Nullable;

/**
 * A group of drifting {@link Creature}s moving as one. The shoal keeps its own position and
 * heading, spawns its members when a player comes near and discards them again when no one is.
 */
public final class Shoal {

    /**
     * Behaviour family of a shoal, fixed once at construction from the creature kind.
     */
    public enum Manner {
        GRAZE,
        SAIL,
        PULSE,
        HUNT;

        /**
         * Checks run in priority order: a kind that lurks or is hostile hunts even if it also
         * pulses or sails, and a kind with both PULSE and SAIL pulses. A kind with none of these
         * grazes.
         */
        public static Manner of(CreatureKind kind) {
            if (kind.has(Ability.LURK) || kind.hostile()) return HUNT;
            if (kind.has(Ability.PULSE)) return PULSE;
            if (kind.has(Ability.SAIL)) return SAIL;
            return GRAZE;
        }
    }

    /**
     * Upper limit of the spawn span worked out in sense; members appear once the nearest player is
     * closer than that span.
     */
    public static final double APPEAR = 150.0;
    public static final double VANISH = 190.0;
    /** Beyond this distance from every player the shoal counts as lonely. */
    private static final double FORGET = 1000.0;
    /** Lonely ticks after which the shoal is thrown away. */
    private static final int PATIENCE = 1200;
    /**
     * Non-hunter members farther than this from the centre are discarded by refill and respawned
     * at their slot; the test compares squared distances.
     */
    private static final double STRAY = 110.0;
    /** Sighting range within which a player's craft becomes the shoal's guest. */
    private static final double NOTICE = 64.0;
    /** Guest speed above which an escort falls behind. */
    static final double ESCORT_TOP = 4.7;
    /**
     * Longest escort, in ticks, before the flock parts from its guest with a display.
     */
    private static final int ESCORT_LONG = 700;
    /**
     * Radius, plus the subject's half width, inside which a player sets off a non-popping pulser's
     * charge.
     */
    private static final double AWARE = 11.0;
    /**
     * Ticks from the start of a charge to a burst; woken neighbours get extra ticks on top of
     * this.
     */
    private static final int CHARGE = 34;
    /**
     * Burst radius, plus the target's half width, for kinds without POP.
     */
    private static final double BLAST = 9.5;
    /**
     * Distance between centres, plus the ship's half width, inside which a blinker can carry a
     * ship.
     */
    private static final double BLINK_TOUCH = 7.0;
    /**
     * Blink jump length; the landing spot is searched between this distance and twice it, along
     * the ship's travel.
     */
    private static final double BLINK_FAR = 48.0;
    /**
     * Ticks a blinker rests after a jump; this rest counts down only in drive.
     */
    private static final int BLINK_REST = 800;
    /**
     * The pop radius is checked against the player's position extrapolated up to 10 ticks ahead,
     * not only against where the player is now.
     */
    private static final double POP_AWARE = 4.5;
    private static final int POP_CHARGE = 10;
    private static final double POP_BLAST = 6.0;
    /**
     * Members within this distance of a popped member start charging in a chain.
     */
    private static final double POP_CHAIN = 7.5;
    /**
     * Extra ticks of delay added for each further member in a pop chain.
     */
    private static final int POP_STEP = 3;
    /**
     * Speed, in blocks per tick, above which a latched or prying creature starts to be shaken
     * loose.
     */
    private static final double SHAKE = 1.9;
    /**
     * The shake counter must exceed this before a latched creature lets go.
     */
    private static final int SHAKE_FOR = 30;
    /**
     * Also used to stagger periodic checks across shoals, to seed the pulse slot hash and to pick
     * a thief's seat.
     */
    public final int id;
    public final CreatureKind kind;
    public final Manner manner;
    /**
     * Seeded from the constructor's seed, so a shoal built with the same seed makes the same rolls
     * in the same order.
     */
    private final SplittableRandom random;

    /**
     * Centre of the flock; for hunters it is overwritten every tick with the leader's position.
     */
    private Vec3 at;
    /**
     * Unit direction the flock faces; slot builds the formation's axes from it.
     */
    private Vec3 heading;
    /** The heading the flock has chosen, not necessarily the one it flies yet. */
    private Vec3 wish;
    /** Velocity the shoal moved at last tick. */
    private Vec3 pace = Vec3.ZERO;
    /**
     * Centre of the roaming ellipsoid, whose horizontal radius is range and whose vertical radius
     * is thick.
     */
    private final Vec3 home;
    private final double range;
    private final double thick;
    /**
     * Point the sail turns toward and drifts away from; when null, a point 4000 blocks above home
     * is used.
     */
    private final @Nullable Vec3 light;

    /**
     * Number of members the shoal wants; appear fills up to it, and a shoal at zero counts as
     * gone.
     */
    private int count;
    /**
     * Entity ids of spawned members, in slot order; they are looked up in the level each time they
     * are used.
     */
    private final IntArrayList members = new IntArrayList();
    /**
     * True while at least one member has been spawned or adopted.
     */
    private boolean real;
    /**
     * State byte shown by members; 3 marks fright, and both displays and blink glows check for it.
     */
    private byte mood = 0;

    /**
     * Ticks since construction; it drives stagger offsets, cooldown deadlines and display timing.
     */
    private int age;
    /** Grows while no player is within {@link #FORGET}. */
    private int lonely;
    /**
     * Distance to the nearest non-spectator player, refreshed only when sense runs, so it can be
     * up to ten ticks old.
     */
    private double nearest = Double.MAX_VALUE;
    /** Id of the entity the flock keeps company with, or -1. */
    private int guest = -1;
    /**
     * Cooldown before a new guest interaction may start; tick lowers it by one each tick.
     */
    private int guestRest;

    /**
     * True while the flock flies beside a guest ship; escort runs instead of the usual graze
     * logic.
     */
    private boolean escorting;
    private int escortTicks;
    /**
     * Counter shared by escort and guide: it rises on each tick the guest outruns the flock and
     * falls otherwise.
     */
    private int behind;
    /**
     * Angle, in radians, that ring formations advance by to circle.
     */
    private double orbit;
    /**
     * Age before which shed does nothing.
     */
    private int nextShed;

    /**
     * Age at which roam picks a new random wish.
     */
    private int nextTurn;
    /** Ticks of fright remaining. */
    private int alarm;
    /**
     * Position the frightened flock flees from; graze and sail fall back to other directions when
     * it is null.
     */
    private @Nullable Vec3 threat;
    /**
     * Escape direction from Shoals.flee, refreshed in sense; while set, it overrides every manner
     * but HUNT.
     */
    private @Nullable Vec3 escape;
    /** Tick {@link #age} at which the current display began, or -1. */
    private int showFrom = -1;
    /**
     * Length, in ticks, of one member's display.
     */
    private int showFor;
    /** Delay between members' displays; negative picks a single member. */
    private int showGap;
    /**
     * Age at which the next display may begin.
     */
    private int nextShow;
    /**
     * Whether a sailing flock has its sail up.
     */
    private boolean unfurled;
    /** Ticks since the sail last went up or down. */
    private int phase;
    /**
     * Ticks the sail stays furled before it goes up on its own; it is re-rolled to 150–239 after
     * each fold.
     */
    private int folded = 120;

    /**
     * Entity id of the hunted prey, or -1.
     */
    private int target = -1;
    /** Ticks left in which an emerging hunter holds still. */
    private int emerge;
    /**
     * Ticks a hunter has spent without prey, or away from home while hauling.
     */
    private int idle;
    /**
     * Set by hunt(prey, emerge); a roused hunter burrows after 160 idle ticks instead of heading
     * home.
     */
    private boolean roused;
    /**
     * Shake counter of a latched creature, compared with SHAKE_FOR.
     */
    private int shaken;
    /**
     * Set by pack(); it widens hunting reach, changes latch damage and sets the latch distance.
     */
    private boolean pack;
    /**
     * Ticks a pack hunter's prey ship has gone without a pilot; beyond 200 the hunter gives it up.
     */
    private int deserted;
    /**
     * Seat index passed to Combat.perch when latching onto a ship.
     */
    private int perch;

    /** What a thief took and is carrying home. */
    private @Nullable ItemStack loot;
    /** Going home, with or without {@link #loot}. */
    private boolean homing;
    /** Pulls on an empty hold. */
    private int nibbles;

    /**
     * Age of the last pop that hit a ship; starting far in the past keeps the first pop at full
     * damage.
     */
    private int popAge = -1000;
    /**
     * While thieving, ticks of prying left; while hauling loot home, a linger counter up to 100.
     */
    private int tug;
    /**
     * Ticks before an ambusher may emerge again; sense lowers it by 10 per call, matching its
     * ten-tick period.
     */
    private int lurkRest;
    /** Direction and centre of the current the flock rides, if any. */
    private @Nullable Vec3 flow;
    /**
     * Centre line of the current being ridden; ride pulls the flock toward it.
     */
    private @Nullable Vec3 axis;

    /**
     * True while the flock leads a guest to a cache.
     */
    private boolean leading;
    /**
     * Entity id of the ship being led, looked up each tick so the guide survives changes of guest.
     */
    private int leadGuest = -1;
    /** Where the guided guest is being led. */
    private @Nullable Vec3 lead;
    /** The cache being led to, or 0 once delivered. */
    private long leadKey;
    /**
     * Ticks spent waiting for a guest that fell more than 52 blocks behind.
     */
    private int leadWait;
    /**
     * Ticks spent circling the cache once it has been reached; zero before arrival.
     */
    private int leadRing;
    /** Ticks left steering round an obstacle. */
    private int leadDodge;
    /** Recently delivered caches, which are not offered again. */
    private final LongArrayList led = new LongArrayList();

    /** Smoothed pace of the guest, measured from its positions. */
    private Vec3 guestPace = Vec3.ZERO;
    /** Where the guest was last tick, or {@code null} while it is unmeasured. */
    private @Nullable Vec3 guestAt;

    /**
     * True while the flock sits on a ship's hull.
     */
    private boolean riding;
    /**
     * Ticks spent on the current hull; repairs fall on multiples of 80.
     */
    private int rideTicks;
    /** Hull points repaired during this ride. */
    private int mended;
    /**
     * Counter that rises while the ridden ship goes faster than 3 blocks per tick and falls
     * otherwise; above 20 the flock is blown off.
     */
    private int blown;

    /**
     * Top speed of a hunter closing on a ship; pack() sets it and an ambush raises it to at least
     * 3.4 times the kind's speed.
     */
    private double dash = 1.25;

    /**
     * Horizontal half-size of the box searched for caches.
     */
    private static final double GUIDE_FAR = 600.0;
    /**
     * Preferred distance between the guide and its guest, and the length of the obstacle probe
     * ahead.
     */
    private static final double GUIDE_GAP = 26.0;

    /**
     * Manner is fixed here from the kind; the heading starts at a random horizontal yaw, and the
     * first display is due 200–599 ticks in.
     */
    Shoal(int id, CreatureKind kind, Vec3 at, int count,
          Vec3 home, double range, double thick, @Nullable Vec3 light, long seed) {
        this.id = id;
        this.kind = kind;
        manner = Manner.of(kind);
        random = new SplittableRandom(seed);
        this.at = at;
        this.count = count;
        this.home = home;
        this.range = range;
        this.thick = thick;
        this.light = light;
        double yaw = random.nextDouble() * Math.PI * 2.0;
        heading = new Vec3(Math.cos(yaw), 0.0, Math.sin(yaw));
        wish = heading;
        nextShow = 200 + random.nextInt(400);
    }

    public Vec3 at() {
        return at;
    }

    public Vec3 home() {
        return home;
    }

    public Vec3 pace() {
        return pace;
    }

    public int count() {
        return count;
    }

    public boolean real() {
        return real;
    }

    public byte mood() {
        return mood;
    }

    public double nearest() {
        return nearest;
    }
    /**
     * lonely grows by 10 per sense call, which runs every tenth tick, so it roughly counts ticks;
     * about 1200 ticks with no player within FORGET discards the shoal.
     */
    boolean gone() {
        return count <= 0 || lonely > PATIENCE;
    }

    /**
     * Linear search through the member ids.
     */
    boolean owns(int creatureId) {
        return members.contains(creatureId);
    }

    /**
     * Takes a creature already in the world into this shoal rather than letting
     * {@link #appear} spawn one. Members that no longer exist are removed by {@link #refill}.
     */
    void adopt(Creature creature) {
        // Leaves count unchanged, so an adopted member fills one of the wanted slots rather than
        // adding a new one.
        members.add(creature.getId());
        real = true;
    }

    /** Aims the flock toward {@code to}. */
    public Shoal head(Vec3 to) {
        Vec3 direction = to.subtract(at);
        if (direction.lengthSqr() > 1.0) {
            heading = direction.normalize();
            wish = heading;
            nextTurn = 400;
        }
        return this;
    }

    /**
     * A null prey clears the target; emerge is the number of ticks the hunter holds still first.
     */
    public void hunt(@Nullable Entity prey, int emerge) {
        target = prey == null ? -1 : prey.getId();
        this.emerge = emerge;
        roused = true;
    }

    /**
     * Returns this so it can be chained after construction.
     */
    public Shoal pack(int perch, double dash) {
        pack = true;
        this.perch = perch;
        this.dash = dash;
        return this;
    }

    /**
     * Only hunters report prey; every other manner returns -1.
     */
    public int prey() {
        return manner == Manner.HUNT ? target : -1;
    }

    public boolean pack() {
        return pack;
    }

    /**
     * Order matters: counters, then sense, then the manner behaviour, then the flee override, then
     * integration of the position, then member steering.
     */
    void tick(ServerLevel level) {
        age++;
        if (guestRest > 0) guestRest--;
        // The id offset spreads sensing of different shoals over different ticks; age 1 also
        // senses so a new shoal can spawn at once.
        if ((age + id * 3) % 10 == 0 || age == 1) sense(level);
        switch (manner) {
            case GRAZE -> graze(level);
            case SAIL -> sail(level);
            case PULSE -> pulse(level);
            case HUNT -> hunt(level);
        }
        // Flight overrides whatever the behaviour chose: escorting, leading and the sail are
        // dropped, guests are refused for at least 200 ticks, and the flock turns 30% of the way
        // toward the escape each tick at no less than 0.5 blocks per tick.
        if (escape != null && manner != Manner.HUNT) {
            escorting = false;
            leading = false;
            unfurled = false;
            guestRest = Math.max(guestRest, 200);
            heading = toward(heading, escape, 0.3);
            wish = heading;
            pace = heading.scale(Math.max(0.5, kind.speed()));
            mood = 3;
        }
        // Behaviours only set pace; the centre moves here, after any flee override.
        at = at.add(pace);
        // Hunters steer their leader directly, so only other manners need their members driven.
        if (real && manner != Manner.HUNT) drive(level);
    }
    /**
     * Tracks two measures per player: plain distance for spawning and loneliness, and the
     * ResearchModules sighting value, whose smallest result picks the guest.
     */
    private void sense(ServerLevel level) {
        double nearest = Double.MAX_VALUE;
        double sighted = Double.MAX_VALUE;
        Entity warm = null;
        for (ServerPlayer player : level.players()) {
            if (player.isSpectator()) continue;
            Entity subject = Drifter.subject(player);
            double distance = subject.position().distanceTo(at);
            if (distance < nearest) { nearest = distance; }
            double piercing = ResearchModules.sighted(subject, distance);
            if (piercing < sighted) { sighted = piercing; warm = subject; }
        }
        this.nearest = nearest;
        // Adds 10 because this runs every tenth tick; any player within FORGET resets it to zero.
        lonely = nearest > FORGET ? lonely + 10 : 0;
        escape = Shoals.flee(level, at);
        // A guest exists only while its sighting value is below NOTICE; otherwise it is -1.
        guest = warm != null && sighted < NOTICE ? warm.getId() : -1;
        // Simulation distance in chunks times 16, minus 24, clamped to 48–APPEAR; for example 10
        // chunks gives 136, 12 gives 168 capped to 150, and 4 gives 40 raised to 48.
        double span = Math.min(APPEAR,
            Math.max(48.0, level.getServer().getPlayerList().getSimulationDistance() * 16.0 - 24.0));
        // An unspawned ambusher first waits out lurkRest, then emerges when the sighted subject is
        // within ambushReach, but not for creative players.
        if (!real && kind.has(Ability.AMBUSH)) {
            if (lurkRest > 0) {
                lurkRest -= 10;
            } else if (warm != null && sighted < ambushReach() && count > 0
                && !(warm instanceof Player subject && subject.isCreative())) {
                // On a successful spawn the hunter targets the sighting subject, holds still for
                // the kind's emerge ticks and dashes at least 3.4 times its speed.
                appear(level);
                if (real) {
                    target = warm.getId();
                    emerge = kind.drift() == null ? 0 : kind.drift().ticks("emerge");
                    dash = Math.max(dash, kind.speed() * 3.4);
                    homing = false;
                    idle = 0;
                    each(level, (member, slot) -> member.triggerAnim("attack", "emerge"));
                    voice(level, at, 1.4F, 1.0F);
                }
            }
        } else if (!real) {
            // Ordinary shoals spawn once the nearest player is inside the span.
            if (nearest < span && count > 0) appear(level);
        } else if (nearest > span + 40.0) {
            // Despawning waits until the player is 40 blocks beyond the span, so a player near the
            // edge does not make members appear and vanish repeatedly.
            vanish(level);
        } else {
            // While spawned and in range, lost or strayed members are replaced.
            refill(level);
        }
    }
    /**
     * Fills slots from the current member count up to count, each at its formation slot lifted to
     * a collision-free height.
     */
    private void appear(ServerLevel level) {
        if (!loaded(level, at)) return;
        for (int member = members.size(); member < count; member++) {
            Vec3 seat = free(level, slot(member, count, null));
            // A slot with no free spot, or one in a chunk that does not tick entities, is skipped
            // and tried again on a later refill.
            if (seat == null || !level.isPositionEntityTicking(BlockPos.containing(seat))) continue;
            Creature creature = ModEntities.creature(kind).get().create(level, EntitySpawnReason.EVENT);
            // A failed creation, or a creature without a drifter, stops the whole fill.
            if (creature == null || creature.drifter() == null) return;
            // atan2 of the heading minus 90 degrees turns it into the game's yaw; for example a
            // heading of (0, 0, 1) gives 90 − 90 = 0.
            creature.snapTo(seat.x, seat.y, seat.z,
                (float) (Mth.atan2(heading.z, heading.x) * Mth.RAD_TO_DEG) - 90F, 0F);
            // Links the creature back to this shoal by id.
            creature.drifter().shoal = id;
            creature.setDeltaMovement(pace);
            level.addFreshEntity(creature);
            members.add(creature.getId());
        }
        // If every slot was skipped the shoal stays unspawned, and the next sense tries again.
        real = !members.isEmpty();
    }

    /**
     * Discards every member still loaded and forgets all ids.
     */
    void vanish(ServerLevel level) {
        for (int i = 0; i < members.size(); i++) {
            Entity entity = level.getEntity(members.getInt(i));
            if (entity != null) entity.discard();
        }
        members.clear();
        real = false;
        escorting = false;
        // A non-ambush hunter loses its count and so counts as gone; an ambusher keeps its count
        // so it can emerge again.
        if (manner == Manner.HUNT && !kind.has(Ability.AMBUSH)) count = 0;
    }

    /** Sighting range at which a lurking ambusher emerges. */
    private double ambushReach() {
        return kind.has(Ability.LURE) ? 26.0 : 48.0;
    }
    public boolean lurking() {
        return !real && count > 0 && kind.has(Ability.AMBUSH);
    }


    /**
     * Turns an ambusher back into a single hidden lurker at home with its hunt and loot cleared; a
     * lurkRest of 600 takes 60 sense calls, about 600 ticks, before it can emerge again.
     */
    private void lurk(ServerLevel level, Creature assassin) {
        Vec3 where = assassin.position().add(0.0, assassin.getBbHeight() * 0.5, 0.0);
        level.sendParticles(new BossParticle(BossParticle.Kind.MOTE, 0x202028, 1.2F),
            where.x, where.y, where.z, 12, 0.5, 0.5, 0.5, 0.05);
        level.playSound(null, where.x, where.y, where.z, ModSounds.of("act.fauna.lurk"),
            SoundSource.HOSTILE, 1.2F, 0.6F);
        vanish(level);
        count = 1;
        at = home;
        pace = Vec3.ZERO;
        target = -1;
        homing = false;
        loot = null;
        idle = 0;
        lurkRest = 600;
    }

    /**
     * Walks the list backwards so removeInt does not shift entries that are still to be checked.
     */
    private void refill(ServerLevel level) {
        for (int member = members.size() - 1; member >= 0; member--) {
            Entity entity = level.getEntity(members.getInt(member));
            if (entity == null || entity.isRemoved()) {
                members.removeInt(member);
            } else if (manner != Manner.HUNT && entity.position().distanceToSqr(at) > STRAY * STRAY) {
                // A member that drifted beyond STRAY is discarded so appear can respawn it at its
                // slot.
                entity.discard();
                members.removeInt(member);
            }
        }
        if (manner == Manner.HUNT) {
            // Hunters never respawn: count shrinks to the surviving members, and the method
            // returns before appear.
            count = members.size();
            return;
        }
        if (members.size() < count) appear(level);
        real = !members.isEmpty();
    }
    /**
     * Lowers count even when the id is not among the members, with a floor of zero.
     */
    void lost(int creatureId) {
        int index = members.indexOf(creatureId);
        if (index >= 0) members.removeInt(index);
        count = Math.max(0, count - 1);
    }

    /** Reacts to a member being hurt, recording where the threat came from. */
    void alarm(ServerLevel level, Creature source, @Nullable Entity attacker) {
        threat = attacker != null ? attacker.position() : source.position();
        switch (manner) {
            case GRAZE, SAIL -> {
                // Grazers and sailors are frightened for 80 ticks, drop any escort, refuse guests
                // for 600 ticks and fold the sail.
                alarm = 80;
                escorting = false;
                guestRest = 600;
                unfurled = false;
                phase = 0;
                each(level, (member, slot) -> member.triggerAnim("attack", "startle"));
            }
            // Each idle pulser with under 40 rest ticks is made to charge after 10 + 5 × slot
            // ticks, so slots 0, 1 and 2 burst at 10, 15 and 20 ticks.
            case PULSE -> each(level, (member, slot) -> {
                Drifter drifter = member.drifter();
                if (drifter != null && drifter.charge == 0 && drifter.rest < 40) {
                    drifter.rest = 0;
                    drifter.charge = 10 + slot * 5;
                }
            });
            case HUNT -> {
                // The hurt hunter lets go of any ship it gripped, and retargets onto the attacking
                // player's subject unless that player is creative or a spectator.
                Drifter link = source.drifter();
                if (link != null) link.grip = null;
                if (attacker instanceof Player player && !player.isCreative() && !player.isSpectator()) {
                    target = Drifter.subject(player).getId();
                }
            }
        }
    }

    /**
     * Grazing behaviour; fright comes first, then escorting, then hitching, guiding and riding or
     * roaming, then displays and the start of an escort.
     */
    private void graze(ServerLevel level) {
        if (alarm > 0) {
            alarm--;
            mood = 3;
            Vec3 away = threat == null ? heading : at.subtract(threat);
            heading = toward(heading, away.lengthSqr() < 1.0E-4 ? heading : away.normalize(), 0.2);
            // alarm is lowered before scaling, so speed falls from about 0.69 at alarm 79 to 0.2
            // at alarm 0.
            pace = heading.scale(0.2 + 0.5 * alarm / 80.0);
            return;
        }
        Entity companion = guest >= 0 ? level.getEntity(guest) : null;
        if (escorting) {
            escort(level, companion);
            return;
        }
        // A hitch or guide that is running returns true and skips the display and escort checks
        // below.
        if (kind.has(Ability.HITCH) && hitch(level, companion)) return;
        if (kind.has(Ability.GUIDE) && guide(level, companion)) return;
        if (kind.has(Ability.BLINK)) ride(level, companion);
        else roam(level, kind.speed() * 0.22, 0.03);
        mood = 1;
        // A display lasts showFor plus one gap per member; for example showFor 40, gap 6 and count
        // 5 end it 70 ticks after it began.
        if (showFrom >= 0 && age > showFrom + showFor + showGap * count) showFrom = -1;
        // A timed display comes every 500–999 ticks, and only for kinds whose drift data gives a
        // display length.
        if (age >= nextShow && showFrom < 0 && kind.drift() != null
            && kind.drift().ticks("display") > 0) {
            show(6);
            nextShow = age + 500 + random.nextInt(500);
        }
        // An escort needs a spawned flock, a piloted ship within 52 blocks going slower than
        // ESCORT_TOP, the ESCORT ability and no rest; guestPace starts from the ship's own
        // velocity.
        if (real && companion instanceof ShipEntity ship && guestRest <= 0
            && kind.has(Ability.ESCORT) && ship.pilot() != null
            && ship.position().distanceTo(at) < 52.0
            && ship.getDeltaMovement().length() < ESCORT_TOP) {
            escorting = true;
            escortTicks = 0;
            behind = 0;
            // The first shed of an escort comes no sooner than 300 ticks.
            nextShed = Math.max(nextShed, age + 300);
            guestPace = ship.getDeltaMovement();
            guestAt = ship.position();
            each(level, (member, slot) -> member.triggerAnim("attack", "startle"));
            voice(level, at, 1.0F, 1.15F);
        }
    }
    /**
     * Riding behaviour for BLINK kinds: follows a current when one holds the flock, otherwise
     * roams, and carries a piloted guest ship forward when it passes close.
     */
    private void ride(ServerLevel level, @Nullable Entity companion) {
        // The current is looked up only every tenth tick.
        if ((age + id * 7) % 10 == 0 || age == 1) {
            var hold = RealmCurrents.hold(level.dimension(), at);
            flow = hold == null ? null : hold.flow();
            axis = hold == null ? null : hold.axis();
        }
        // In a current the flock follows its flow at 80% of the kind's speed, with 2% of the
        // offset to the axis added as a pull back to the centre.
        if (flow != null && axis != null) {
            heading = toward(heading, flow, 0.1);
            pace = heading.scale(kind.speed() * 0.8).add(axis.subtract(at).scale(0.02));
        } else roam(level, kind.speed() * 0.22, 0.03);
        if (!real || !(companion instanceof ShipEntity ship)
            || !(ship.pilot() instanceof ServerPlayer pilot)) {
            // Clearing guestAt means the next measurement restarts instead of treating a jump as
            // speed.
            guestAt = null;
            return;
        }
        Vec3 deck = ship.position();
        // Exponential smoothing of the ship's per-tick displacement by 0.25; for example a pace of
        // 0 and a move of 2 blocks gives 0.5, and the first sample after a reset is zero.
        guestPace = guestAt == null ? Vec3.ZERO
            : guestPace.add(deck.subtract(guestAt).subtract(guestPace).scale(0.25));
        guestAt = deck;
        // Blinks are tried only on even ticks.
        if (age % 2 != 0) return;
        Vec3 way = guestPace;
        // The ship must be moving faster than 0.3 blocks per tick, since 0.3 squared is 0.09.
        if (way.lengthSqr() < 0.09) return;
        Vec3 centre = deck.add(0.0, ship.getBbHeight() * 0.5, 0.0);
        double reach = BLINK_TOUCH + ship.getBbWidth() * 0.5;
        // The first member that is alive, off cooldown and within reach of the ship's centre
        // carries it, and only one blink happens per check.
        for (int i = 0; i < members.size(); i++) {
            if (!(level.getEntity(members.getInt(i)) instanceof Creature blinker)
                || blinker.drifter() == null || !blinker.isAlive() || blinker.drifter().rest > 0
                || blinker.position().add(0.0, blinker.getBbHeight() * 0.5, 0.0)
                    .distanceToSqr(centre) > reach * reach) continue;
            blink(level, blinker, ship, pilot, way.normalize());
            return;
        }
    }
    /**
     * Hull riding for HITCH kinds; returns true while the flock holds the ship.
     */
    private boolean hitch(ServerLevel level, @Nullable Entity companion) {
        if (!riding) {
            // A ride needs a spawned flock, a piloted ship within 30 blocks going under 1 block
            // per tick, and no rest.
            if (!real || !(companion instanceof ShipEntity ship) || guestRest > 0
                || ship.pilot() == null
                || ship.position().distanceToSqr(at) >= 30.0 * 30.0
                || ship.getDeltaMovement().lengthSqr() >= 1.0) return false;
            riding = true;
            rideTicks = 0;
            mended = 0;
            blown = 0;
            guestPace = ship.getDeltaMovement();
            guestAt = ship.position();
            each(level, (member, slot) -> member.triggerAnim("attack", "startle"));
            voice(level, at, 1.0F, 1.2F);
            tell(ship, "hitched");
            return riding;
        }
        if (!(companion instanceof ShipEntity ship) || !ship.isAlive()
            || ship.pilot() == null || !real) {
            // Losing the ship, its pilot or every member ends the ride unsated, so the flock flees
            // briefly.
            alight(level, null, false);
            return false;
        }
        Vec3 deck = ship.position();
        if (guestAt != null) {
            // Smooths the ship's movement by 0.2 per tick; this feeds the blown counter below.
            guestPace = guestPace.add(deck.subtract(guestAt).subtract(guestPace).scale(0.2));
        }
        guestAt = deck;
        // Pins the centre to the ship's mid-height; a pace of zero keeps tick from moving it off.
        at = deck.add(0.0, ship.getBbHeight() * 0.5, 0.0);
        heading = toward(heading,
            Vec3.directionFromRotation(ship.getXRot(), ship.getYRot()), 0.3);
        pace = Vec3.ZERO;
        mood = 6;
        rideTicks++;
        blown = guestPace.length() > 3.0 ? blown + 1 : Math.max(0, blown - 1);
        // More than 20 net fast ticks throws the flock off unsated.
        if (blown > 20) {
            tell(ship, "blown");
            alight(level, ship, false);
            return false;
        }
        // Repairs 1 hull point every 80 riding ticks, at most 12 times, so full mending takes 960
        // ticks.
        if (rideTicks % 80 == 0 && mended < 12 && ship.hull() < ship.form().hull()) {
            ship.setHull(ship.hull() + 1.0F);
            mended++;
            if (!members.isEmpty()
                && level.getEntity(members.getInt(random.nextInt(members.size()))) instanceof Creature fish) {
                level.sendParticles(new BossParticle(BossParticle.Kind.GLEAM, 0xFFC060, 1.0F),
                    fish.getX(), fish.getY(), fish.getZ(), 6, 0.3, 0.2, 0.3, 0.05);
                act(fish, 0.9F, 1.0F);
            }
        }
        // The ride ends sated after 1200 ticks or 12 repairs, whichever comes first.
        if (rideTicks > 1200 || mended >= 12) {
            tell(ship, "alighted");
            alight(level, ship, true);
            return false;
        }
        return riding;
    }

    /**
     * Ends a ride: guests are refused for 1200 ticks, and an unsated end frightens the flock for
     * 40 ticks away from the ship, or along its heading when there is no ship.
     */
    private void alight(ServerLevel level, @Nullable ShipEntity ship, boolean sated) {
        riding = false;
        guestRest = 1200;
        alarm = sated ? 0 : 40;
        threat = ship == null ? null : ship.position();
        if (sated && ship != null && kind.shed() != null) {
            if (!members.isEmpty()
                && level.getEntity(members.getInt(0)) instanceof Creature dropper) {
                var item = BuiltInRegistries.ITEM.getValue(Identifier.fromNamespaceAndPath(
                    "unbound", kind.shed()));
                if (item != Items.AIR) {
                    // A sated ride drops 1 + mended / 6 shed items, so 12 repairs give 3 and 5
                    // repairs give 1.
                    dropper.spawnAtLocation(level, new ItemStack(item, 1 + mended / 6));
                    level.broadcastEntityEvent(dropper, (byte) 92);
                }
            }
        }
        each(level, (member, slot) -> member.triggerAnim("attack", "startle"));
        voice(level, at, 1.0F, 0.9F);
    }
    /**
     * Cache guiding for GUIDE kinds; a start is checked every 20 ticks and needs a piloted ship
     * within 40 blocks going at most 2 blocks per tick.
     */
    private boolean guide(ServerLevel level, @Nullable Entity companion) {
        if (!leading) {
            if (!real || guestRest > 0 || (age + id) % 20 != 0) return false;
            if (!(companion instanceof ShipEntity ship) || ship.pilot() == null
                || ship.position().distanceToSqr(at) > 40.0 * 40.0
                || ship.getDeltaMovement().lengthSqr() > 2.0 * 2.0) return false;
            Vec3 cache = nearestCache(level);
            if (cache == null) {
                // With no cache in reach, guiding is not tried again for 600 ticks.
                guestRest = 600;
                return false;
            }
            leading = true;
            leadGuest = ship.getId();
            lead = cache;
            leadWait = 0;
            leadRing = 0;
            leadDodge = 0;
            behind = 0;
            guestPace = ship.getDeltaMovement();
            guestAt = ship.position();
            each(level, (member, slot) -> member.triggerAnim("attack", "startle"));
            voice(level, at, 1.0F, 1.2F);
            tell(ship, "guiding");
            return true;
        }
        // Losing the spawned flock, the goal or a live piloted guest ends the guide without the
        // long rest.
        if (!real || lead == null || !(level.getEntity(leadGuest) instanceof ShipEntity ship) || !ship.isAlive()
            || ship.pilot() == null) {
            unlead(false);
            return false;
        }
        Vec3 deck = ship.position();
        if (guestAt != null) {
            guestPace = guestPace.add(deck.subtract(guestAt).subtract(guestPace).scale(0.2));
        }
        guestAt = deck;
        double speed = guestPace.length();
        // The guest counts as outrunning the flock above 3 blocks of smoothed speed per tick; more
        // than 20 net ticks of it scatters the flock.
        behind = speed > 3.0 ? behind + 1 : Math.max(0, behind - 1);
        if (behind > 20) {
            // A guest that keeps outrunning the flock scatters it.
            alarm = 60;
            // The guest's deck becomes the threat, so the following alarm makes the flock flee
            // from it.
            threat = deck;
            tell(ship, "scattered");
            unlead(false);
            return false;
        }
        Vec3 todo = lead.subtract(at);
        double from = todo.length();
        double gap = deck.distanceTo(at);
        // Within 9 blocks of the goal, or once circling has begun, the flock closes 10% of the
        // remaining offset per tick and circles.
        if (from < 9.0 || leadRing > 0) {
            mood = 2;
            pace = todo.scale(0.1);
            orbit += 0.035;
            // The post-increment makes the sound and ring mark play only on the first circling
            // tick.
            if (leadRing++ == 0) {
                voice(level, at, 1.2F, 1.4F);
                level.sendParticles(new BossParticle(BossParticle.Kind.RING, 0x40FFD0, 2.2F),
                    lead.x, lead.y - 6.0, lead.z, 1, 0.0, 0.0, 0.0, 0.0);
            }
            // Delivered once the guest comes close to the cache.
            if (leadKey != 0 && gap < 60.0
                && ship.pilot() instanceof ServerPlayer pilot) {
                // Delivery needs the guest within 60 blocks; only the latest 8 delivered keys are
                // kept, oldest first out.
                led.add(leadKey);
                if (led.size() > 8) led.removeLong(0);
                leadKey = 0;
                tell(ship, "guided");
                ProgressManager.grant(pilot, "fauna/guided");
                // Resetting nextShed lets the reward shed happen even inside the usual cooldown.
                nextShed = 0;
                shed(level, random.nextInt(Math.max(1, members.size())));
            }
            // Circling ends when the guest is beyond 220 blocks or after 500 circling ticks; the
            // long rest applies only if the cache was delivered.
            if (gap > 220.0 || leadRing > 500) {
                unlead(leadKey == 0);
                return false;
            }
            return true;
        }
        if (gap > 52.0) {
            // Wait for a guest that has fallen behind.
            mood = 2;
            // The flock holds still for a guest more than 52 blocks back, and gives up after 600
            // waiting ticks or beyond 220 blocks.
            pace = Vec3.ZERO;
            if (++leadWait > 600 || gap > 220.0) {
                unlead(false);
                return false;
            }
            return true;
        }
        // Waiting time decays by 2 per following tick, so brief lags do not build up to the 600
        // limit.
        leadWait = Math.max(0, leadWait - 2);
        mood = 1;
        Vec3 direction = todo.scale(1.0 / from);
        // While dodging, half of the forward direction is blended with 0.4 to one side, chosen by
        // the parity of id, plus 0.9 upward, then renormalized.
        if (leadDodge > 0) {
            leadDodge--;
            Vec3 side = direction.cross(new Vec3(0.0, 1.0, 0.0));
            direction = (side.lengthSqr() < 1.0E-4 ? direction
                : direction.scale(0.5).add(side.normalize().scale((id & 1) == 0 ? 0.4 : -0.4)))
                .add(0.0, 0.9, 0.0).normalize();
        } else if ((age + id) % 10 == 0 && from > 30.0
            && blocked(level, at, at.add(heading.scale(GUIDE_GAP)))) {
            // The probe runs every 10 ticks and only when more than 30 blocks from the goal; a hit
            // starts 30 ticks of dodging.
            leadDodge = 30;
        }
        heading = toward(heading, direction, 0.12);
        // Matches the guest's speed, plus 0.04 per block the guest is closer than GUIDE_GAP; for
        // example speed 1.0 at gap 16 gives 1.4, at gap 36 gives 0.6, and the result is clamped to
        // 0.12–1.6.
        pace = heading.scale(Mth.clamp(speed + (GUIDE_GAP - gap) * 0.04, 0.12, 1.6));
        return true;
    }
    /**
     * After a delivery guests are refused for 1200 ticks, otherwise for 400; the flock turns
     * toward home with random turns held off for 200 ticks.
     */
    private void unlead(boolean spent) {
        leading = false;
        leadGuest = -1;
        lead = null;
        leadKey = 0;
        leadRing = 0;
        leadWait = 0;
        guestRest = spent ? 1200 : 400;
        wish = home.subtract(at).lengthSqr() < 1.0 ? heading : home.subtract(at).normalize();
        nextTurn = age + 200;
    }
    /** The nearest cache not yet led to, and sets {@link #leadKey} to it. */
    private @Nullable Vec3 nearestCache(ServerLevel level) {
        DriftLayout layout = RealmLayouts.of(level.dimension());
        if (layout == null) {
            long[] key = {0L};
            Vec3 vein = DeepFauna.vein(level, at, led, key);
            leadKey = key[0];
            return vein;
        }
        // Single-element arrays hold the running best, because the lambda cannot assign local
        // variables.
        double[] distance = {GUIDE_FAR * GUIDE_FAR};
        int[] cell = new int[3];
        boolean[] any = {false};
        Vec3 from = at;
        // Visits layout cells in a box reaching GUIDE_FAR on each horizontal side and spanning y
        // −128 to 127, keeping the closest cache not in led; squared distances start at GUIDE_FAR
        // squared, so farther caches are ignored.
        layout.forEach(from.x - GUIDE_FAR, -128.0, from.z - GUIDE_FAR,
            from.x + GUIDE_FAR, 127.0, from.z + GUIDE_FAR, visit -> {
                int[] c = layout.cache(visit);
                if (c == null || led.contains(BlockPos.asLong(c[0], c[1], c[2]))) return;
                double dx = c[0] - from.x, dy = c[1] - from.y, dz = c[2] - from.z;
                double gap = dx * dx + dy * dy + dz * dz;
                if (gap >= distance[0]) return;
                distance[0] = gap;
                cell[0] = c[0];
                cell[1] = c[1];
                cell[2] = c[2];
                any[0] = true;
            });
        if (!any[0]) return null;
        leadKey = BlockPos.asLong(cell[0], cell[1], cell[2]);
        // The guide aims at a point 9 blocks above the centre of the cache cell.
        return new Vec3(cell[0] + 0.5, cell[1] + 9.0, cell[2] + 0.5);
    }

    /** A spot on top of the ship's hull for the member at {@code index}. */
    public static Vec3 hullSpot(ShipEntity ship, int index, float partial) {
        float top = ship.fxPivot(), half = ship.getBbWidth() * 0.5F;
        float fan = (index % 4 - 1.5F) * half * 0.5F;
        float run = (index / 4 % 2 == 0 ? -0.2F : -0.85F) * half;
        // Higher toward the middle than at the rim.
        Vector3f local = new Vector3f(fan,
            top + 0.45F - Math.abs(fan) / Math.max(0.5F, half) * top * 0.6F, run);
        // The local offset is rotated by the ship's render orientation, then added to its
        // interpolated position raised by the pivot height.
        ship.fxOrientation(partial, new Quaternionf()).transform(local);
        return ship.getPosition(partial).add(local.x, local.y + top, local.z);
    }
    /**
     * Jumps a ship BLINK_FAR ahead along its travel, sets the blinker's rest, may drop a shed item
     * and tells the ship's players.
     */
    private void blink(ServerLevel level, Creature blinker, ShipEntity ship,
                       ServerPlayer driver, Vec3 direction) {
        Vec3 here = ship.position();
        Vec3 there = RealmTravel.clear(level, here.add(direction.scale(BLINK_FAR)),
            here.add(direction.scale(BLINK_FAR * 2.0)));
        // An unloaded landing spot, or one where the flee check finds danger, cancels the jump
        // before the blinker's rest is set, so it can try again on a later check.
        if (!loaded(level, there) || Shoals.flee(level, there) != null) {
            return;
        }
        blinker.drifter().rest = BLINK_REST;
        Vec3 slipped = blinker.position().add(0.0, blinker.getBbHeight() * 0.7, 0.0);
        level.sendParticles(new BossParticle(BossParticle.Kind.GLEAM, 0xE060FF, 1.3F),
            slipped.x, slipped.y, slipped.z, 24, 0.8, 0.8, 0.8, 0.25);
        level.sendParticles(new BossParticle(BossParticle.Kind.RING, 0xE060FF, 2.0F),
            here.x, here.y + 1.0, here.z, 1, 0.0, 0.0, 0.0, 0.0);
        act(blinker, 1.4F, 1.0F);
        blinker.triggerAnim("attack", "startle");
        // Half of all blinks drop one shed item.
        if (kind.shed() != null && random.nextBoolean()) {
            var item = BuiltInRegistries.ITEM.getValue(Identifier.fromNamespaceAndPath("unbound", kind.shed()));
            if (item != Items.AIR) blinker.spawnAtLocation(level, new ItemStack(item));
        }
        // The ship keeps its velocity and rotation across the teleport.
        ship.teleport(new TeleportTransition(level, there, ship.getDeltaMovement(),
            ship.getYRot(), ship.getXRot(), TeleportTransition.DO_NOTHING));
        ship.pauseTravel();
        level.sendParticles(new BossParticle(BossParticle.Kind.RING, 0xE060FF, 2.4F),
            there.x, there.y + 1.0, there.z, 1, 0.0, 0.0, 0.0, 0.0);
        level.sendParticles(new BossParticle(BossParticle.Kind.GLEAM, 0xFFE0FF, 1.2F),
            there.x, there.y + 1.0, there.z, 16, 1.2, 0.8, 1.2, 0.2);
        level.playSound(null, there.x, there.y, there.z, ModSounds.creature(kind, "act"),
            SoundSource.NEUTRAL, 1.4F, 0.8F);
        Moments.play(level, "fauna/chorus_skip", there.add(0.0, 1.0, 0.0),
            0xE060FF, ship.getYRot(), null, null, 0);
        note(ship, "blink", "", (float) BLINK_FAR);
        ProgressManager.grant(driver, "fauna/blink");
    }

    /**
     * Follows a piloted ship; escort keeps the flock near the ship's centre and may show a
     * single-member display that ends in a shed.
     */
    private void escort(ServerLevel level, @Nullable Entity companion) {
        if (!(companion instanceof ShipEntity ship) || !ship.isAlive()
            || ship.pilot() == null || !real) {
            // Losing the ship, its pilot or the members ends the escort quietly, without a parting
            // display.
            leave(level, false);
            return;
        }
        Vec3 deck = ship.position();
        if (guestAt != null) {
            guestPace = guestPace.add(deck.subtract(guestAt).subtract(guestPace).scale(0.2));
        }
        guestAt = deck;
        Vec3 way = guestPace;
        double speed = way.length();
        Vec3 centre = deck.add(0.0, ship.getBbHeight() * 0.5, 0.0);
        escortTicks++;
        // The guest counts as escaping when it is faster than ESCORT_TOP or more than 40 blocks
        // from the centre; more than 40 net ticks, or the escort's full length, ends with a
        // parting display.
        behind = speed > ESCORT_TOP || centre.distanceTo(at) > 40.0 ? behind + 1 : Math.max(0, behind - 1);
        if (behind > 40 || escortTicks > ESCORT_LONG) {
            leave(level, true);
            return;
        }
        mood = 4;
        // A moving guest sets the heading from its smoothed direction; a nearly still one sets it
        // from the ship's facing, and the ring slowly circles.
        if (speed > 0.05) {
            heading = toward(heading, way.scale(1.0 / speed), 0.25);
        } else {
            heading = toward(heading, Vec3.directionFromRotation(ship.getXRot(), ship.getYRot()), 0.25);
            orbit += 0.012;
        }
        // Matches the guest's velocity and closes a quarter of the offset to its centre each tick;
        // the sum is then capped in length.
        pace = way.add(centre.subtract(at).scale(0.25));
        double cap = 5.404999999999999;
        if (pace.length() > cap) pace = pace.normalize().scale(cap);
        if (showFrom >= 0 && age > showFrom + showFor) {
            // A single-member display ends with that member shedding.
            if (showGap < 0) shed(level, -1 - showGap);
            // showGap below zero encodes a single member, whose slot is −1 − showGap.
            showFrom = -1;
        }
        if (age >= nextShow && showFrom < 0 && speed < 1.2 && kind.drift() != null
            && kind.drift().ticks("display") > 0) {
            showFrom = age;
            showFor = kind.drift().ticks("display");
            // The chosen member index is stored as a negative gap, so a roll of 2 becomes −3; a
            // new display becomes possible 160–319 ticks later.
            showGap = -1 - random.nextInt(Math.max(1, count));
            nextShow = age + 160 + random.nextInt(160);
        }
    }

    /**
     * Drops one shed item from the member in the given slot; the cooldown, an out-of-range slot or
     * a dead member make it do nothing.
     */
    private void shed(ServerLevel level, int slot) {
        if (kind.shed() == null || age < nextShed || slot >= members.size()
            || !(level.getEntity(members.getInt(slot)) instanceof Creature member) || !member.isAlive()) {
            return;
        }
        Item item = BuiltInRegistries.ITEM.getValue(ModCommon.id(kind.shed()));
        if (item == Items.AIR) return;
        // The cooldown starts before the drop, so each successful shed blocks the next for 1500
        // ticks.
        nextShed = age + 1500;
        member.spawnAtLocation(level, new ItemStack(item));
        level.broadcastEntityEvent(member, (byte) 92);
    }

    /**
     * True while escorting a guest whose smoothed pace is above 0.4 blocks per tick.
     */
    boolean swift() {
        return escorting && guestPace.length() > 0.4;
    }

    /**
     * Guests are refused for 500 ticks; a parting display with call plays only when members exist,
     * and the flock heads home with random turns held off for 200 ticks.
     */
    private void leave(ServerLevel level, boolean parting) {
        escorting = false;
        guestRest = 500;
        showFrom = -1;
        if (parting && real) {
            show(4);
            voice(level, at, 0.9F, 0.9F);
        }
        wish = home.subtract(at).lengthSqr() < 1.0 ? heading : home.subtract(at).normalize();
        nextTurn = age + 200;
    }

    /**
     * Display length comes from the kind's display ticks, at least 20, or 40 when the kind has no
     * drift data.
     */
    private void show(int gap) {
        showFrom = age;
        showFor = kind.drift() == null ? 40 : Math.max(20, kind.drift().ticks("display"));
        showGap = gap;
    }

    /**
     * Sail cycle: furled, the flock heads home or toward the light; unfurled, it drifts away from
     * the light, and it folds again after a time or when it strays.
     */
    private void sail(ServerLevel level) {
        Vec3 sun = light != null ? light : home.add(0.0, 4000.0, 0.0);
        Vec3 away = at.subtract(sun).normalize();
        if (alarm > 0) {
            alarm--;
            mood = 3;
            // A fright without a threat point sends the flock toward the light; speed falls from
            // about 0.59 to 0.15 as alarm runs out.
            Vec3 flight = threat == null ? away.scale(-1.0) : at.subtract(threat);
            heading = toward(heading, flight.lengthSqr() < 1.0E-4 ? heading : flight.normalize(), 0.2);
            pace = heading.scale(0.15 + 0.45 * alarm / 80.0);
            return;
        }
        // phase counts ticks in the current sail state.
        phase++;
        Entity companion = guest >= 0 ? level.getEntity(guest) : null;
        // A guest within 58 blocks counts as watching.
        boolean watched = companion != null && companion.position().distanceTo(at) < 58.0;
        if (!unfurled) {
            Vec3 homeward = home.subtract(at);
            // Outside 20% of range from home (0.04 is 0.2 squared) the flock heads home, otherwise
            // toward the light; with range 50, home pulls beyond 10 blocks.
            Vec3 course = homeward.lengthSqr() > range * range * 0.04 ? homeward.normalize() : away.scale(-1.0);
            heading = toward(heading, course, 0.06);
            pace = heading.scale(kind.speed() * 0.55);
            mood = 1;
            // The sail goes up after folded ticks, or sooner when watched and guests are allowed;
            // a watched unfurl also refuses guests for 400 ticks.
            if (phase > folded || watched && guestRest <= 0) {
                unfurled = true;
                phase = 0;
                show(3);
                if (watched) {
                    guestRest = 400;
                    voice(level, at, 1.2F, 1.3F);
                    level.playSound(null, at.x, at.y, at.z, ModSounds.of("act.fauna.sail"),
                        SoundSource.NEUTRAL, 2.0F, 1.6F);
                }
            }
        } else {
            // Unfurled, the sail carries the flock slowly away from the light.
            double drift = 0.03 + 0.11 * Math.min(1.0, phase / 300.0);
            heading = toward(heading, away, 0.1);
            // Drift speed ramps from 0.03 to 0.14 over the first 300 unfurled ticks.
            pace = away.scale(drift);
            mood = 2;
            orbit += 0.006;
            boolean strayed = at.subtract(home).lengthSqr() > range * range;
            // Folds after 440 ticks unwatched, after 1000 ticks in any case, or after 100 ticks
            // once beyond range.
            if (phase > 440 && !watched || phase > 1000 || strayed && phase > 100) {
                unfurled = false;
                phase = 0;
                folded = 150 + random.nextInt(90);
                showFrom = -1;
            }
        }
    }

    private void pulse(ServerLevel level) {
        // beat rises and falls between 0 and 1 with a period of about 57 ticks (2π / 0.11);
        // squaring it makes the speed factor run from 0.35 to 1.
        double beat = 0.5 + 0.5 * Math.sin(age * 0.11);
        roam(level, kind.speed() * 0.12 * (0.35 + 0.65 * beat * beat), 0.012);
        mood = 1;
        if (!real) return;
        for (int i = 0; i < members.size(); i++) {
            if (!(level.getEntity(members.getInt(i)) instanceof Creature member)
                || member.drifter() == null || !member.isAlive()) {
                continue;
            }
            Drifter link = member.drifter();
            // A resting member only counts down and cannot charge.
            if (link.rest > 0) {
                link.rest--;
                continue;
            }
            boolean pops = kind.has(Ability.POP);
            if (link.charge > 0) {
                // When a charge reaches zero, a POP member kills itself, while other kinds burst
                // and rest for 150–209 ticks.
                if (--link.charge == 0) {
                    if (pops) {
                        member.hurtServer(level, level.damageSources().genericKill(), Float.MAX_VALUE);
                    } else {
                        burst(level, member);
                        link.rest = 150 + random.nextInt(60);
                    }
                }
            } else if (pops) {
                // A popper checks every other tick, offset by slot, and charges if a player is or
                // will be within POP_AWARE over the next 10 ticks.
                if ((age + i) % 2 == 0 && coming(level,
                    member.position().add(0.0, member.getBbHeight() * 0.5, 0.0), POP_AWARE, 10)) {
                    link.charge = POP_CHARGE;
                    act(member, 1.2F, 1.5F);
                }
            } else if ((age + i) % 4 == 0 && intruder(level, member.position(), AWARE)) {
                // A non-popper checks every fourth tick, offset by slot, for a player inside
                // AWARE.
                link.charge = CHARGE;
                member.playSound(ModSounds.of("act.fauna.pulse"), 1.6F, 0.55F);
                act(member, 1.0F, 1.0F);
                // Idle neighbours charge too, one after another.
                int woken = 0;
                // Idle, unrested members within 14 blocks (14 squared is 196) charge too, in order
                // at 42, 50, 58 ticks and so on.
                for (int j = 0; j < members.size(); j++) {
                    if (j != i && level.getEntity(members.getInt(j)) instanceof Creature other
                        && other.drifter() != null && other.drifter().charge == 0
                        && other.drifter().rest == 0 && other.distanceToSqr(member) < 196.0) {
                        woken++;
                        other.drifter().charge = CHARGE + 8 * woken;
                    }
                }
            }
        }
    }

    /**
     * Bursts the popped member, then sets off every idle live member within POP_CHAIN with charges
     * of 5, 8, 11 ticks and so on, so the chain crackles outward.
     */
    void popped(ServerLevel level, Creature popper) {
        burst(level, popper);
        int chained = 0;
        for (int i = 0; i < members.size(); i++) {
            if (level.getEntity(members.getInt(i)) instanceof Creature other && other != popper
                && other.isAlive() && other.drifter() != null && other.drifter().charge == 0
                && other.distanceToSqr(popper) < POP_CHAIN * POP_CHAIN) {
                chained++;
                other.drifter().charge = POP_STEP * chained + 2;
            }
        }
    }

    /**
     * Checks current overlap first, then the closest approach along the subject's velocity,
     * clamped to the given number of ticks ahead; for example a subject 20 blocks away moving 2
     * blocks per tick straight at the point arrives at t = 10.
     */
    private static boolean coming(ServerLevel level, Vec3 at, double blast, int extrapolate) {
        for (ServerPlayer subject : level.players()) {
            if (subject.isSpectator()) continue;
            Entity entity = Drifter.subject(subject);
            double reach = blast + entity.getBbWidth() * 0.5;
            Vec3 centre = entity.position().add(0.0, entity.getBbHeight() * 0.5, 0.0);
            Vec3 velocity = entity.getDeltaMovement();
            if (centre.distanceToSqr(at) < reach * reach) return true;
            // Only subjects faster than 0.2 blocks per tick are extrapolated.
            if (velocity.lengthSqr() > 0.04) {
                double t = Mth.clamp(at.subtract(centre).dot(velocity) / velocity.lengthSqr(), 0.0, extrapolate);
                if (centre.add(velocity.scale(t)).distanceToSqr(at) < reach * reach) return true;
            }
        }
        return false;
    }
    /**
     * Tests only current overlap of each non-spectator's centre, with no prediction.
     */
    private static boolean intruder(ServerLevel level, Vec3 at, double blast) {
        for (var player : level.players()) {
            if (player.isSpectator()) continue;
            var subject = Drifter.subject(player);
            double reach = blast + subject.getBbWidth() * 0.5;
            if (subject.position().add(0.0, subject.getBbHeight() * 0.5, 0.0)
                .distanceToSqr(at) < reach * reach) return true;
        }
        return false;
    }
    /**
     * FREEZE kinds chill and other kinds scorch; every non-spectator subject in range is hit, and
     * ships are handled apart from players.
     */
    private void burst(ServerLevel level, Creature cluster) {
        Vec3 glow = cluster.position().add(0.0, cluster.getBbHeight() * 0.5, 0.0);
        boolean bolt = kind.has(Ability.FREEZE);
        level.sendParticles(new BossParticle(BossParticle.Kind.RING, bolt ? 0x9FEFFF : 0xFFB060, 2.2F),
            glow.x, glow.y, glow.z, 1, 0.0, 0.0, 0.0, 0.0);
        // Increments the member's burst counter.
        cluster.setBurst(cluster.burst() + 1);
        level.playSound(null, glow.x, glow.y, glow.z,
            bolt ? ModSounds.of("act.fauna.burst") : ModSounds.of("act.fauna.burst.fire"),
            SoundSource.HOSTILE, 1.6F, 0.55F);
        level.playSound(null, glow.x, glow.y, glow.z,
            ModSounds.layer(SoundEvents.POWDER_SNOW_BREAK), SoundSource.HOSTILE, 1.4F, 0.7F);
        cluster.triggerAnim("attack", "attack");
        for (ServerPlayer subject : level.players()) {
            if (subject.isSpectator()) continue;
            Entity target = Drifter.subject(subject);
            // POP kinds use the smaller pop radius.
            double reach = (kind.has(Ability.POP) ? POP_BLAST : BLAST) + target.getBbWidth() * 0.5;
            if (target.position().add(0.0, target.getBbHeight() * 0.5, 0.0)
                .distanceToSqr(glow) > reach * reach) continue;
            if (target instanceof ShipEntity ship) {
                // Ship damage is skipped for invulnerable players, but the climate change and the
                // cue still apply.
                if (!subject.getAbilities().invulnerable) {
                    // Pops following each other closely deal half damage.
                    int subdivision = kind.has(Ability.POP) && age - popAge < 40 ? 1 : 0;
                    // A pop within 40 ticks of the previous one deals half damage; for example two
                    // pops 30 ticks apart deal full damage, then half.
                    popAge = age;
                    ShipUpkeep.damage(level, ship, (float) kind.damage() * (subdivision != 0 ? 0.5F : 1.0F));
                }
                // Chilling lowers the player's exposure by 0.55 and scorching raises it by 0.55.
                Climate.set(subject, Climate.exposure(subject) + (bolt ? -0.55F : 0.55F));
                note(subject, ship, bolt ? "chill" : "scorch", "", 0.0F);
                continue;
            }
            // Invulnerable players take no damage but still receive the strike effect.
            if (!subject.getAbilities().invulnerable) {
                subject.hurtServer(level, bolt ? level.damageSources().freeze()
                    : level.damageSources().mobAttack(cluster), (float) kind.damage());
                cluster.strike(subject);
            } else {
                cluster.strike(subject);
            }
        }
    }

    /**
     * Hunting runs through the first member as leader; the shoal only mirrors its position.
     */
    private void hunt(ServerLevel level) {
        Creature lead = real && !members.isEmpty()
            && level.getEntity(members.getInt(0)) instanceof Creature first ? first : null;
        if (lead == null || lead.drifter() == null) {
            pace = Vec3.ZERO;
            return;
        }
        Drifter link = lead.drifter();
        // The centre follows the leader, and a pace of zero keeps tick from moving it further.
        at = lead.position();
        pace = Vec3.ZERO;
        if (!lead.isAlive()) return;
        if (link.bite > 0) link.bite--;
        // An emerging hunter holds still and hides its mood until emerge runs out.
        if (emerge > 0) {
            emerge--;
            lead.setMood((byte) 0);
            link.steer(null, Vec3.ZERO, 0.08, null, 0.2);
            return;
        }
        Entity prey = target >= 0 ? level.getEntity(target) : null;
        if (pack && prey instanceof ShipEntity empty && empty.pilot() == null) {
            // A pack hunter lets go of a ship left without a pilot for more than 200 ticks.
            if (++deserted > 200) { link.grip = null; target = -1; prey = null; }
        } else deserted = 0;
        double reach = pack ? 190.0 : 72.0;
        // Prey is dropped when it is missing, dead, beyond reach (190 for packs, 72 otherwise), a
        // creative or spectating player, or an unpiloted ship the hunter is not gripping.
        if (prey == null || !prey.isAlive() || prey.distanceToSqr(lead) > reach * reach
            || prey instanceof Player p && (p.isCreative() || p.isSpectator())
            || prey instanceof ShipEntity crewless && crewless.pilot() == null
                && link.grip == null) {
            target = -1;
            prey = null;
            link.grip = null;
            // tug is kept while homing because haul reuses it as a linger counter.
            if (!homing) tug = 0;
            // Looks for a new target now and then.
            if (age % 20 == 0 && link.rest == 0) {
                // Every 20 ticks, and only off rest, the hunter picks the nearest player within 96
                // blocks for packs or 20 otherwise.
                Player nearest = level.getNearestPlayer(lead, pack ? 96.0 : 20.0);
                if (nearest != null && !nearest.isCreative() && !nearest.isSpectator()) {
                    target = Drifter.subject(nearest).getId();
                }
            }
        }
        // Homing comes before everything below, so a hauling hunter ignores any new prey.
        if (homing) {
            haul(level, lead, link);
            return;
        }
        if (link.rest > 0) {
            link.rest--;
            lead.setMood((byte) 3);
            // While resting, the leader coasts on 96% of its own velocity.
            link.steer(null, lead.getDeltaMovement().scale(0.96), 3.0, null, 0.05);
            return;
        }
        if (prey == null) {
            lead.setMood((byte) 0);
            link.steer(null, Vec3.ZERO, 0.10, null, 0.1);
            // A roused hunter burrows after 160 prey-less ticks; an unroused ambusher heads home
            // after 100; other hunters keep hovering.
            if (roused) { if (++idle > 160) burrow(level, lead); }
            else if (kind.has(Ability.AMBUSH) && ++idle > 100) {
                homing = true;
                idle = 0;
            }
            return;
        }
        idle = 0;
        // Ship prey is handled by ability in priority order: THIEF, then LURE, then a general
        // latch; any other prey is chased.
        if (prey instanceof ShipEntity freighter && kind.has(Ability.THIEF)) {
            thieve(level, lead, link, freighter);
            return;
        }
        if (prey instanceof ShipEntity quarry && kind.has(Ability.LURE)) {
            strike(level, lead, link, quarry);
            return;
        }
        if (prey instanceof ShipEntity flying) {
            chaseShip(level, lead, link, flying);
            return;
        }
        chase(level, lead, link, prey);
    }
    private void chase(ServerLevel level, Creature lead, Drifter link, Entity prey) {
        // Aims so the two bodies' centres line up.
        Vec3 aim = prey.position().add(0.0, prey.getBbHeight() * 0.5 - lead.getBbHeight() * 0.5, 0.0);
        Vec3 toward = aim.subtract(lead.position());
        double gap = toward.length();
        lead.setMood((byte) 5);
        link.steer(aim, Vec3.ZERO, kind.speed() * 0.55,
            gap > 0.01 ? toward.scale(1.0 / gap) : null, 0.16);
        // Bites only living prey, within 1.3 blocks plus both half widths, then waits 26 ticks.
        if (gap < 1.3 + (prey.getBbWidth() + lead.getBbWidth()) * 0.5 && link.bite == 0
            && prey instanceof LivingEntity) {
            lead.doHurtTarget(level, prey);
            link.bite = 26;
        }
    }
    /**
     * Steals from a ship: closes on a seat, pries for 70 ticks, then takes one item or, if the
     * hold is empty, damages the hull, and heads home.
     */
    private void thieve(ServerLevel level, Creature lead, Drifter link, ShipEntity prey) {
        Vec3 belly = prey.getDeltaMovement();
        // floorMod keeps the seat in 1–3 even for a negative id.
        int seat = 1 + Math.floorMod(id, 3);
        Vec3 hold = Combat.perch(prey, seat, 1.0F);
        lead.setSlot(seat);
        if (tug > 0) {
            // While prying, the thief is pinned to its seat and moves with the ship.
            lead.setPos(hold.x, hold.y - lead.getBbHeight() * 0.5, hold.z);
            lead.setDeltaMovement(belly);
            lead.setMood((byte) 6);
            link.steer(null, belly, 6.0, null, 1.0);
            Vec3 deck = prey.position();
            guestPace = guestAt == null ? Vec3.ZERO
                : guestPace.add(deck.subtract(guestAt).subtract(guestPace).scale(0.25));
            guestAt = deck;
            // Uses the ship's smoothed pace rather than its raw velocity, so a single fast tick
            // does not shake the thief off.
            if (guestPace.length() > SHAKE) {
                // Shaken off by a fast-moving ship.
                guestAt = null;
                // Shaking off clears the target and rests the thief 80 ticks, tossing it with a
                // quarter of the ship's velocity and a random jolt.
                tug = 0;
                link.rest = 80;
                target = -1;
                lead.setDeltaMovement(belly.scale(0.25)
                    .add(random.nextDouble() - 0.5, random.nextDouble() * 0.5, random.nextDouble() - 0.5));
                lead.triggerAnim("attack", "startle");
                lead.playSound(ModSounds.creature(kind, "hurt"), 1.0F, 1.2F);
                tell(prey, "shaken");
                return;
            }
            // Prying continues for 70 ticks after latching, with particles and grinding every 8
            // ticks.
            if (--tug > 0) {
                if (tug % 8 == 0) {
                    level.sendParticles(new BossParticle(BossParticle.Kind.GRIT, 0x6A4FA0, 0.9F),
                        hold.x, hold.y, hold.z, 3, 0.25, 0.25, 0.25, 0.06);
                    lead.playSound(ModSounds.layer(SoundEvents.GRINDSTONE_USE), 0.5F, 1.9F);
                }
                return; // keep prying
            }
            // Takes one item from a random non-empty slot of the hold.
            Container cargo = ShipRecords.hold(prey);
            // Scans from a random slot and wraps around, so with size 9 and a start of 7 it checks
            // 7, 8, 0, 1 and so on; a container size of zero counts as empty.
            int size = cargo.getContainerSize(), first = random.nextInt(Math.max(1, size));
            int scan = 0;
            while (scan < size && cargo.getItem((first + scan) % size).isEmpty()) scan++;
            if (scan >= size) {
                // An empty hold costs the ship some hull instead.
                if (prey.pilot() == null || !prey.pilot().getAbilities().invulnerable) {
                    // A true return from WeaveRigs.strike replaces the half-damage hit.
                    if (!WeaveRigs.strike(level, prey)) {
                        ShipUpkeep.damage(level, prey, (float) kind.damage() * 0.5F);
                    }
                }
                lead.playSound(ModSounds.layer(SoundEvents.GRINDSTONE_USE), 0.6F, 1.6F);
                // Gives up after three empty pulls.
                if (++nibbles >= 3) {
                    // After three empty pulls the thief goes home empty-handed; before that it
                    // pries again for 30 ticks.
                    homing = true;
                    target = -1;
                    idle = 0;
                } else tug = 30;
                return;
            }
            // Takes one item from the found slot and marks both the container and the ship's
            // records as changed.
            loot = cargo.removeItem((first + scan) % size, 1);
            cargo.setChanged();
            ShipRecords.update(prey, true);
            homing = true;
            target = -1;
            idle = 0;
            act(lead, 1.2F, 1.0F);
            level.sendParticles(new BossParticle(BossParticle.Kind.GLEAM, 0xFFD060, 1.0F),
                hold.x, hold.y, hold.z, 8, 0.3, 0.3, 0.3, 0.08);
            note(prey, "robbed", BuiltInRegistries.ITEM
                .getKey(loot.getItem()).toString(), loot.getCount());
            return;
        }
        Vec3 toward = hold.subtract(lead.position());
        double gap = toward.length();
        lead.setMood((byte) 5);
        link.steer(hold, belly, dash,
            gap > 0.01 ? toward.scale(1.0 / gap) : null, 0.2);
        if (gap > 1.8) return;
        // Latches within 1.8 blocks and starts 70 ticks of prying; clearing guestAt restarts the
        // pace measurement. The "prying" cue is one that tell does not send.
        tug = 70;
        guestAt = null;
        lead.triggerAnim("attack", "attack");
        lead.playSound(ModSounds.layer(SoundEvents.ANVIL_LAND), 0.5F, 2.0F);
        if (nibbles == 0) tell(prey, "prying");
    }
    /**
     * Returns the hunter home, slowly at 0.22 of its speed with loot and at 0.7 without, sparkling
     * every 6 ticks while it carries something.
     */
    private void haul(ServerLevel level, Creature lead, Drifter link) {
        Vec3 toward = home.subtract(lead.position());
        double gap = toward.length();
        lead.setMood(loot != null ? (byte) 2 : (byte) 1);
        link.steer(home, Vec3.ZERO, kind.speed() * (loot == null ? 0.7 : 0.22),
            gap > 0.01 ? toward.scale(1.0 / gap) : null, 0.16);
        if (loot != null && (age + id) % 6 == 0) {
            Vec3 carrying = lead.position().add(0.0, lead.getBbHeight() * 0.5, 0.0);
            level.sendParticles(new BossParticle(BossParticle.Kind.GLEAM, 0xFFD060, 0.8F),
                carrying.x, carrying.y, carrying.z, 1, 0.15, 0.15, 0.15, 0.01);
        }
        // Lingers at home with its loot for a while before leaving.
        if (gap < 2.4 && loot != null && tug < 100) {
            // With loot, the hunter waits at home for 100 ticks; the loot is then cleared and the
            // hunter lurks or burrows.
            tug++;
            return;
        }
        // Short-circuit evaluation raises idle only while away from home; 900 such ticks end the
        // trip wherever the hunter is.
        if (gap < 2.4 || ++idle > 900) {
            loot = null;
            tug = 0;
            if (kind.has(Ability.AMBUSH)) lurk(level, lead);
            else burrow(level, lead);
        }
    }
    /**
     * A LURE kind rams a point just ahead of the ship's nose once, then heads home.
     */
    private void strike(ServerLevel level, Creature charger, Drifter link, ShipEntity prey) {
        Vec3 belly = prey.getDeltaMovement();
        Vec3 centre = prey.position().add(0.0, prey.getBbHeight() * 0.5, 0.0).add(WeaveRigs.shift(prey));
        Vec3 facing = Vec3.directionFromRotation(prey.getXRot(), prey.getYRot());
        // Aims at a point just ahead of the ship's nose.
        Vec3 bait = centre.add(facing.scale(Math.max(prey.getBbWidth() * 0.5 + 2.2, 3.6)));
        Vec3 toward = bait.subtract(charger.position());
        double gap = toward.length();
        charger.setMood((byte) 5);
        // Leads the bait by the ship's velocity times the expected closing time, gap / dash,
        // capped at 12 ticks; for example gap 20 and dash 2 give 10 ticks of ship motion.
        link.steer(bait.add(belly.scale(Math.min(12.0, gap / Math.max(0.5, dash)))),
            belly, dash, gap > 0.01 ? toward.scale(1.0 / gap) : null, 0.25);
        // Hits within 2 blocks plus the ship's speed, so faster ships are struck from farther out.
        if (gap > 2.0 + belly.length()) return;
        charger.triggerAnim("attack", "attack");
        charger.playSound(ModSounds.of("act.fauna.ram"), 0.9F, 0.7F);
        if (prey.pilot() == null || !prey.pilot().getAbilities().invulnerable) {
            // A true return from WeaveRigs.strike replaces the hull damage.
            if (!WeaveRigs.strike(level, prey)) ShipUpkeep.damage(level, prey, (float) kind.damage());
        }
        Vec3 exit = bait.add(facing.scale(2.0));
        level.sendParticles(new BossParticle(BossParticle.Kind.SCALE, 0xFFD060, 0.5F),
            exit.x, exit.y, exit.z, 10, 0.6, 0.5, 0.6, 0.12);
        // One strike, then home.
        homing = true;
        target = -1;
        idle = 0;
    }
    /**
     * Drops any carried loot at the leader and forgets it.
     */
    void spill(ServerLevel level, Creature lead) {
        if (loot != null && !loot.isEmpty()) lead.spawnAtLocation(level, loot);
        loot = null;
    }
    /**
     * Latches onto a ship at its perch and drains fuel or gnaws the hull every 20 ticks until
     * speed or a current shakes it loose.
     */
    private void chaseShip(ServerLevel level, Creature lead, Drifter link, ShipEntity prey) {
        Vec3 belly = prey.getDeltaMovement();
        double velocity = belly.length();
        Vec3 nose = prey.position().add(0.0, prey.getBbHeight() * 0.5, 0.0)
            .add(WeaveRigs.shift(prey));
        Vec3 forward = Vec3.directionFromRotation(prey.getXRot(), prey.getYRot());
        Vec3 berth = Combat.perch(prey, perch, 1.0F).add(WeaveRigs.shift(prey));
        // A perched creature takes the direction from the nose to its berth as forward, so it
        // faces its own part of the hull.
        if (perch > 0) forward = berth.subtract(nose).normalize();
        lead.setSlot(perch);
        if (link.grip == null) {
            Vec3 toward = berth.subtract(lead.position());
            double gap = toward.length();
            lead.setMood((byte) 5);
            link.steer(berth, belly, dash, gap > 0.01 ? toward.scale(1.0 / gap) : null, 0.2);
            // Latches within 1.6 blocks for packs and 1.2 otherwise.
            if (gap < (pack ? 1.6 : 1.2)) {
                link.grip = forward;
                shaken = 0;
                lead.triggerAnim("attack", "attack");
                lead.playSound(ModSounds.of("act.fauna.ram"), 0.7F, 1.6F);
                tell(prey, kind.has(Ability.DRAIN) ? "draining" : "latched");
            }
            return;
        }
        // Once latched, the grip direction is refreshed every tick from the current berth.
        link.grip = forward;
        Vec3 pronged = berth.subtract(0.0, lead.getBbHeight() * 0.5, 0.0);
        lead.setPos(pronged.x, pronged.y, pronged.z);
        lead.setDeltaMovement(belly);
        // Faces the hull it clings to.
        Vec3 behind = forward.scale(-1.0);
        // Faces opposite the grip direction; yaw comes from atan2 minus 90 degrees and pitch from
        // the vertical angle, so the creature looks at the hull.
        float yaw = (float) (Mth.atan2(behind.z, behind.x) * Mth.RAD_TO_DEG) - 90F;
        lead.setYRot(yaw);
        lead.yBodyRot = yaw;
        lead.yHeadRot = yaw;
        lead.setXRot((float) -(Mth.atan2(behind.y, Math.sqrt(behind.x * behind.x + behind.z * behind.z))
            * Mth.RAD_TO_DEG));
        lead.setMood((byte) 6);
        link.steer(null, belly, 6.0, null, 1.0);
        boolean drinking = kind.has(Ability.DRAIN);
        // Drainers take 40 fuel every 20 ticks, with a floor of zero, unless the pilot is
        // invulnerable.
        if (drinking && age % 20 == 0) {
            if (prey.pilot() == null || !prey.pilot().getAbilities().invulnerable) {
                prey.kit().setFuel(Math.max(0.0F, prey.kit().fuel() - 40.0F));
                prey.syncKit(true);
            }
            level.sendParticles(new BossParticle(BossParticle.Kind.GLEAM, 0x40FFD0, 1.0F),
                pronged.x, pronged.y + 0.4, pronged.z, 6, 0.3, 0.3, 0.3, 0.1);
            lead.playSound(ModSounds.layer(SoundEvents.GENERIC_DRINK), 0.9F, 0.5F);
            if (age % 60 == 0) tell(prey, "draining");
        } else if (age % 20 == 0) {
            // Gnawing deals 0.2 of the kind's damage through gnaw for packs and 0.3 through damage
            // otherwise, unless WeaveRigs.strike takes the hit.
            if (prey.pilot() == null || !prey.pilot().getAbilities().invulnerable) {
                if (!WeaveRigs.strike(level, prey)) {
                    if (pack) {
                        ShipUpkeep.gnaw(level, prey, (float) kind.damage() * 0.2F);
                    } else {
                        ShipUpkeep.damage(level, prey, (float) kind.damage() * 0.3F);
                    }
                }
            }
            level.sendParticles(new BossParticle(BossParticle.Kind.SCALE, 0xFF9A3A, pack ? 0.7F : 1.0F),
                pronged.x, pronged.y + 0.4, pronged.z, pack ? 2 : 6, 0.3, 0.3, 0.3, 0.12);
            if (!pack) {
                level.sendParticles(new BossParticle(BossParticle.Kind.GRIT, 0xB9C0C8, 0.9F),
                    pronged.x, pronged.y + 0.4, pronged.z, 3, 0.3, 0.3, 0.3, 0.08);
            }
            lead.playSound(ModSounds.layer(SoundEvents.GRINDSTONE_USE),
                pack ? 0.45F : 0.8F, 0.6F);
            if (age % 60 == 0) tell(prey, "gnawing");
        }
        // Speed shakes the creature loose; a drainer is also shaken off quickly inside a current.
        boolean riptide = drinking && RealmCurrents.hold(level.dimension(), prey.position()) != null;
        // Inside a current a drainer gains 3 shake per tick; otherwise shake rises by 1 above 4.0
        // blocks per tick for drainers or above SHAKE for others, and falls by 1 below it.
        shaken = riptide || velocity > (drinking ? 4.0 : SHAKE)
                ? shaken + (riptide ? 3 : 1)
                : Math.max(0, shaken - 1);
        // Shaken loose after more than 30 net shake: packs rest 60 ticks, others 100, and the
        // pilot earns an advancement.
        if (shaken > SHAKE_FOR) {
            link.grip = null;
            link.rest = pack ? 60 : 100;
            target = -1;
            lead.setDeltaMovement(belly.scale(0.25)
                .add(random.nextDouble() - 0.5, random.nextDouble() * 0.5, random.nextDouble() - 0.5));
            lead.triggerAnim("attack", "startle");
            lead.playSound(ModSounds.creature(kind, "hurt"), 1.2F, 0.8F);
            tell(prey, "shaken");
            if (prey.pilot() instanceof ServerPlayer pilot) {
                ProgressManager.grant(pilot, "combat/shaken");
            }
        }
    }

    /** Cues the helm already shows, which {@link #tell} does not send. */
    private static final Set<String> ON_INSTRUMENTS =
        Set.of("latched", "gnawing", "shaken", "draining", "prying");
    /**
     * Sends a fauna cue with no subject or count, except for keys already shown on the helm.
     */
    private void tell(ShipEntity ship, String key) {
        if (ON_INSTRUMENTS.contains(key)) return;
        note(ship, key, "", 0.0F);
    }
    /**
     * Sends the cue to every player riding the ship, not only the pilot.
     */
    private void note(ShipEntity ship, String key, String subject, float count) {
        for (Entity passenger : ship.getPassengers()) {
            if (passenger instanceof ServerPlayer driver) note(driver, ship, key, subject, count);
        }
    }
    private void note(ServerPlayer driver, ShipEntity ship, String key, String subject, float count) {
        SpaceCuePayload payload = SpaceCuePayload.of(SpaceCuePayload.Kind.FAUNA,
            ship.getX(), ship.getY(), ship.getZ(), count, key + "|" + kind.id() + "|" + subject);
        if (driver.connection != null && Services.NETWORK.canSend(driver, payload.type())) {
            Services.NETWORK.sendToPlayer(driver, payload);
        }
    }

    /**
     * Removes the leader and zeroes count, so gone becomes true and the shoal is dropped.
     */
    private void burrow(ServerLevel level, Creature lead) {
        Vec3 glow = lead.position().add(0.0, lead.getBbHeight() * 0.5, 0.0);
        level.sendParticles(new BossParticle(BossParticle.Kind.GRIT, 0xB9C0C8, 1.1F),
            glow.x, glow.y, glow.z, 14, 0.4, 0.4, 0.4, 0.1);
        lead.playSound(ModSounds.of("act.fauna.burrow"), 1.0F, 0.6F);
        lead.discard();
        members.clear();
        count = 0;
    }

    /** Wanders around home, turning back near the edge of its range and away from walls. */
    private void roam(ServerLevel level, double speed, double turn) {
        if (age >= nextTurn) {
            nextTurn = age + 140 + random.nextInt(200);
            double bearing = Math.atan2(heading.z, heading.x) + (random.nextDouble() - 0.5) * 1.6;
            wish = new Vec3(Math.cos(bearing), (random.nextDouble() - 0.5) * 0.3, Math.sin(bearing)).normalize();
        }
        Vec3 sideways = at.subtract(home);
        // Normalized ellipsoid measure that is 1 on the roaming edge; for example range 100 and
        // thick 20 give 0.49 at offset (70, 0, 0) and 0.89 at (80, 10, 0).
        double wander = sideways.x * sideways.x / (range * range)
            + sideways.z * sideways.z / (range * range)
            + sideways.y * sideways.y / (thick * thick);
        // Past 0.7 the wish points straight back home.
        if (wander > 0.7) wish = sideways.scale(-1.0).normalize();
        // Past 1.3 the flock hurries back at four times its speed, at least 0.35, and turns at
        // least 0.06 per tick.
        if (wander > 1.3) {
            speed = Math.max(speed * 4.0, 0.35);
            turn = Math.max(turn, 0.06);
        }
        // Spawned flocks probe 22 blocks ahead every 10 ticks and veer to a random side and upward
        // when blocked; a vertical heading falls back to +x.
        if (real && (age + id) % 10 == 0 && blocked(level, at, at.add(heading.scale(22.0)))) {
            Vec3 side = heading.cross(new Vec3(0.0, 1.0, 0.0));
            wish = side.lengthSqr() < 1.0E-4 ? new Vec3(1.0, 0.0, 0.0)
                : side.normalize().scale(random.nextBoolean() ? 1.0 : -1.0).add(0.0, 0.7, 0.0).normalize();
            nextTurn = age + 60;
        }
        heading = toward(heading, wish, turn);
        pace = heading.scale(speed);
    }

    /**
     * Chooses each member's mood, top speed, agility and catch-up, then steers it to its slot;
     * slots count the whole member list, including members that are skipped.
     */
    private void drive(ServerLevel level) {
        Entity companion = guest >= 0 ? level.getEntity(guest) : null;
        Vec3 sun = light != null ? light : home.add(0.0, 4000.0, 0.0);
        int seats = Math.max(1, members.size());
        for (int slot = 0; slot < members.size(); slot++) {
            if (!(level.getEntity(members.getInt(slot)) instanceof Creature member)
                || member.drifter() == null || !member.isAlive()) {
                continue;
            }
            Drifter link = member.drifter();
            Vec3 seat = slot(slot, seats, companion);

            byte bearing = mood;
            Vec3 staring = null;
            double catchUp = 0.14;
            double top = kind.speed() * 0.8;
            double agility = 0.10;
            switch (manner) {
                case SAIL -> {
                    // Sail members unfold one by one, showGap ticks apart by slot, and face the
                    // light while unfolded.
                    boolean unfolded = unfurled && age - showFrom >= slot * showGap;
                    bearing = alarm > 0 ? (byte) 3 : unfolded ? (byte) 2 : (byte) 1;
                    staring = unfolded ? sun.subtract(member.position()).normalize() : null;
                    top = kind.speed() * 1.4;
                    agility = 0.10;
                }
                case PULSE -> {
                    bearing = link.charge > 0 ? (byte) 2 : (byte) 1;
                    top = kind.speed() * 0.5;
                    agility = 0.06;
                }
                default -> {
                    if (showFrom >= 0 && mood != 3) {
                        // A non-negative gap staggers the display by slot; a negative one picks
                        // the single slot equal to −1 − showGap.
                        int when = age - showFrom - (showGap >= 0 ? slot * showGap : 0);
                        boolean turn = showGap < 0 ? -1 - showGap == slot % Math.max(1, count)
                            : true;
                        if (turn && when >= 0 && when < showFor) bearing = 2;
                    }
                    // Escorting raises the speed limit to 1.6 × ESCORT_TOP, and fright sets it to
                    // 0.9.
                    top = escorting ? ESCORT_TOP * 1.6 : mood == 3 ? 0.9 : kind.speed() * 0.8;
                    agility = escorting ? 0.30 : 0.10;
                    catchUp = escorting ? 0.30 : catchUp;
                    // Riding and leading override the escort values because they are checked
                    // later.
                    if (riding) {
                        bearing = 6;
                        top = 4.0;
                        agility = 0.50;
                        catchUp = 0.50;
                    }
                    if (leading) {
                        top = 2.2;
                        agility = 0.25;
                        catchUp = 0.25;
                    }
                    if (kind.has(Ability.BLINK)) {
                        // A resting blinker counts down its blink cooldown here and shows mood 7;
                        // break skips the neighbour glow below.
                        if (link.rest > 0) {
                            link.rest--;
                            bearing = 7;
                            break;
                        }
                        // Unfrightened blinkers within 40 blocks of a guest ship show mood 2.
                        if (mood != 3 && companion instanceof ShipEntity neighbour
                            && neighbour.position().distanceToSqr(member.position()) < 40.0 * 40.0) {
                            bearing = 2;
                        }
                    }
                }
            }
            member.setMood(bearing);
            member.setSlot(slot);
            link.steer(seat, pace, top, staring, agility, catchUp);
        }
    }

    /** Where the member in {@code slot} of {@code count} should hold. */
    private Vec3 slot(int slot, int count, @Nullable Entity companion) {
        Vec3 forward = heading;

        Vec3 across = forward.cross(new Vec3(0.0, 1.0, 0.0));
        // A vertical heading has no across direction, so +x is used.
        if (across.lengthSqr() < 1.0E-4) across = new Vec3(1.0, 0.0, 0.0);
        across = across.normalize();
        Vec3 above = across.cross(forward).normalize();
        Vec3 point;
        switch (manner) {
            case SAIL -> {
                // A ring round the centre, wider once the sail is up.
                double fan = 2.0 * Math.PI * slot / count + orbit;
                // A ring whose radius grows with count and is wider unfurled; for example count 4
                // unfurled gives 7.7, plus 1.3 for odd slots; furled rings also trail 0.9 blocks
                // per slot.
                double reach = (unfurled ? 5.5 : 3.0) + count * (unfurled ? 0.55 : 0.30) + (slot % 2) * 1.3;
                point = at.add(across.scale(Math.cos(fan) * reach)).add(above.scale(Math.sin(fan) * reach))
                    .subtract(forward.scale(unfurled ? 0.0 : slot * 0.9));
            }
            case PULSE -> {
                // A fixed scattered spot per member, hashed from the shoal id and slot.
                long akin = (id * 31L + slot) * 0x9E3779B97F4A7C15L;
                // The mixed hash splits into a bearing, a rise of ±0.5 and a distance of 3–6.5
                // blocks, so each slot keeps its spot, with a gentle bob over age.
                double bearing = ((akin >>> 40) & 0xFFFF) / 65535.0 * Math.PI * 2.0;
                double rise = ((akin >>> 24) & 0xFFFF) / 65535.0 - 0.5;
                double mass = 3.0 + (akin >>> 8 & 0xFF) / 255.0 * 3.5;
                point = at.add(Math.cos(bearing) * mass, rise * 6.0 + Math.sin(age * 0.04 + slot * 1.7) * 0.7,
                    Math.sin(bearing) * mass);
            }
            default -> {
                if (escorting && companion != null) {
                    // Pairs circle ahead of a slow guest and fall in above it as it speeds up.
                    int layer = slot / 2;
                    // Pair members sit on opposite sides of the ring, each layer 3.4 blocks wider
                    // and 4.5 blocks less far ahead.
                    double side = slot % 2 == 0 ? 1.0 : -1.0;
                    double reach = companion.getBbWidth() * 0.5 + 4.0 + layer * 3.4;
                    double arc = orbit + (side > 0.0 ? 0.0 : Math.PI);
                    Vec3 ring = across.scale(Math.cos(arc)).add(above.scale(Math.sin(arc))).scale(reach)
                        .add(forward.scale(18.0 - layer * 4.5))
                        .add(above.scale(((slot * 5) % 3 - 1) * 1.4 + side * 0.7));
                    Vec3 sterntail = across.scale(side * 3.0).add(above.scale(4.0 + layer * 1.5))
                        .add(forward.scale(2.0 - layer));
                    // Blends from the ring ahead toward stern positions as the guest speeds up,
                    // fully at 3 blocks per tick.
                    double link = Mth.clamp(guestPace.length() / 3.0, 0.0, 1.0);
                    point = companion.position().add(0.0, companion.getBbHeight() * 0.5, 0.0)
                        .add(ring.lerp(sterntail, link));
                } else if (riding && companion instanceof ShipEntity vessel) {
                    // Lowers the member by half its height so its centre sits on the hull spot.
                    point = hullSpot(vessel, slot, 1.0F).subtract(0.0, kind.height() * 0.5, 0.0);
                } else if (leading && leadRing > 0) {
                    // Around the cache, a ring of radius 4 + 0.45 × count, with a small bob.
                    double fan = 2.0 * Math.PI * slot / count + orbit;
                    double mass = 4.0 + count * 0.45;
                    point = at.add(Math.cos(fan) * mass, Math.sin(fan * 2.0 + age * 0.05) * 0.7,
                        Math.sin(fan) * mass);
                } else if (leading) {
                    double sway = age * 0.09 + slot * 1.05;
                    point = at.subtract(forward.scale(slot * 4.2))
                        .add(across.scale(Math.cos(sway) * 2.2))
                        .add(above.scale(Math.sin(sway) * 2.2));
                } else if (kind.has(Ability.BLINK)) {
                    point = at.subtract(forward.scale(slot * 6.5))
                        .add(above.scale(((slot * 7) % 5 - 2) * 0.8))
                        .add(across.scale(((slot * 3) % 3 - 1) * 1.2));
                } else {
                    // A V behind the leader.
                    int file = (slot + 1) / 2;
                    // Slot 0 leads; slots 1 and 2 form file 1, 4.4 blocks to each side and 3.4
                    // back; slots 3 and 4 form file 2, at 8.8 and 6.8.
                    double side = slot == 0 ? 0.0 : slot % 2 == 1 ? 1.0 : -1.0;
                    point = at.add(across.scale(side * file * 4.4)).subtract(forward.scale(file * 3.4))
                        .add(above.scale(((slot * 7) % 5 - 2) * 0.7));
                }
            }
        }
        // Only idle formations near a non-escorted companion are pushed clear of its path.
        if (companion != null && !escorting && !leading && manner != Manner.HUNT && !kind.has(Ability.BLINK)) {
            point = part(point, companion);
        }
        return point;
    }
    /** Pushes a slot out of the path ahead of a moving vessel. */
    private static Vec3 part(Vec3 point, Entity vessel) {
        Vec3 belly = vessel.getDeltaMovement();
        double velocity = belly.length();
        if (velocity < 0.08) return point;
        Vec3 motion = belly.scale(1.0 / velocity);
        Vec3 offset = point.subtract(vessel.position().add(0.0, vessel.getBbHeight() * 0.5, 0.0));
        double boom = offset.dot(motion);
        // Only points from 6 blocks behind to 70 blocks ahead of the vessel's centre are
        // considered.
        if (boom < -6.0 || boom > 70.0) return point;
        Vec3 across = offset.subtract(motion.scale(boom));
        double abreast = across.length();
        double margin = vessel.getBbWidth() * 0.5 + 8.0;
        // Half width plus 8 sets the corridor; for example a 4-wide vessel gives a margin of 10,
        // so a point 3 blocks off the axis moves 7 blocks further out.
        if (abreast >= margin) return point;
        // A point right on the axis is pushed to the vessel's horizontal side.
        Vec3 side = abreast < 0.05
            ? motion.cross(new Vec3(0.0, 1.0, 0.0)).normalize()
            : across.scale(1.0 / abreast);
        return point.add(side.scale(margin - abreast));
    }
    @FunctionalInterface private interface Each {
        void accept(Creature creature, int slot);
    }

    /**
     * Passes each live member with its index in the member list, which is also its slot.
     */
    private void each(ServerLevel level, Each action) {
        for (int i = 0; i < members.size(); i++) {
            if (level.getEntity(members.getInt(i)) instanceof Creature c && c.isAlive()) {
                action.accept(c, i);
            }
        }
    }

    private void voice(ServerLevel level, Vec3 point, float volume, float pitch) {
        // Volume is doubled for flock calls.
        level.playSound(null, point.x, point.y, point.z, ModSounds.creature(kind, "act"),
            SoundSource.NEUTRAL, volume * 2.0F, pitch);
    }

    private void act(Creature member, float volume, float pitch) {
        member.playSound(ModSounds.creature(kind, "act"), volume, pitch);
    }

    /**
     * Moves the given fraction of the way from heading to wish, then renormalizes; for example (1,
     * 0, 0) toward (0, 0, 1) at 0.2 gives (0.8, 0, 0.2) before normalizing.
     */
    private static Vec3 toward(Vec3 heading, Vec3 wish, double turn) {
        Vec3 bent = heading.add(wish.subtract(heading).scale(turn));
        // When the blend nearly cancels, as with opposite vectors at a turn of 0.5, the wish is
        // used.
        return bent.lengthSqr() < 1.0E-6 ? wish : bent.normalize();
    }

    private static boolean loaded(ServerLevel level, Vec3 point) {
        // Clamps y into the world height so points above or below the world still test their
        // column.
        return level.isLoaded(BlockPos.containing(point.x,
            Mth.clamp(point.y, level.getMinY(), level.getMaxY() - 1), point.z));
    }

    /** A collision-free spot at or a little above {@code floor}, or {@code null}. */
    private @Nullable Vec3 free(ServerLevel level, Vec3 floor) {
        if (!loaded(level, floor)) return null;
        float radius = kind.width() * 0.5F;
        for (int rise = 0; rise < 4; rise++) {
            Vec3 seat = floor.add(0.0, rise * 2.5, 0.0);
            if (level.noCollision(new AABB(seat.x - radius, seat.y, seat.z - radius,
                seat.x + radius, seat.y + kind.height(), seat.z + radius))) {
                return seat;
            }
        }
        return null;
    }

    /** Whether blocks lie between {@code from} and {@code to}; unloaded or out-of-world paths count as clear. */
    private static boolean blocked(ServerLevel level, Vec3 from, Vec3 to) {
        // A path entirely above or below the world is treated as clear.
        if (from.y < level.getMinY() && to.y < level.getMinY()
            || from.y >= level.getMaxY() && to.y >= level.getMaxY()) return false;
        if (!loaded(level, from) || !loaded(level, to) || !loaded(level, from.add(to).scale(0.5))) {
            return false;
        }
        // Casts against block colliders only, ignoring fluids.
        return level.clip(new ClipContext(from, to, ClipContext.Block.COLLIDER,
            ClipContext.Fluid.NONE, CollisionContext.empty())).getType() != HitResult.Type.MISS;
    }
}
