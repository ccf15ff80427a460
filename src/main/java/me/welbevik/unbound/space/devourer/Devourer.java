/*
 * Runs one belt-devourer boss per solar-system level, either as a bare record circling its ring or
 * as a head creature trailed by link creatures. The static tick steps each level once per game
 * time; it either wakes a logged beast near players or calls step. Step senses players and foes
 * every ten ticks, then runs think, move, place, harm and rubble in that order. Ship weapon hits
 * enter through hit and struck, which weigh them by where they land before wounding the head.
 * Health goes back to DevourerLog unless the beast was summoned.
 */
package me.welbevik.unbound.space.devourer;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.objects.ObjectIterator;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.SplittableRandom;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.function.Consumer;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.creature.Creature;
import me.welbevik.unbound.creature.CreatureRoster;
import me.welbevik.unbound.creature.boss.BossCreature;
import me.welbevik.unbound.creature.boss.BossKind;
import me.welbevik.unbound.creature.boss.BossParticle;
import me.welbevik.unbound.moment.Moments;
import me.welbevik.unbound.network.SpaceCuePayload;
import me.welbevik.unbound.platform.Services;
import me.welbevik.unbound.progress.ProgressManager;
import me.welbevik.unbound.registry.ModEntities;
import me.welbevik.unbound.registry.ModSounds;
import me.welbevik.unbound.space.ShipEntity;
import me.welbevik.unbound.space.SpaceMap;
import me.welbevik.unbound.space.belt.AsteroidField;
import me.welbevik.unbound.space.belt.DriftRock;
import me.welbevik.unbound.space.belt.DriftRocks;
import me.welbevik.unbound.space.combat.Combat;
import me.welbevik.unbound.space.scan.ScanMark;
import me.welbevik.unbound.space.scan.ScanSources;
import me.welbevik.unbound.space.ship.ShipRecords;
import me.welbevik.unbound.space.ship.ShipUpkeep;
import me.welbevik.unbound.space.station.order.StationOrders;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * The belt devourer: a worm-like boss that grazes the asteroid belt, swallows drifting rocks and
 * attacks ships that come close.
 *
 * <p>The head steers by easing its heading toward a wish at a turn rate and its speed toward a
 * want. The body follows a trail of points written every {@link #STEP} blocks along the track the
 * head actually walked; every link sits on that trail at its own distance behind the head.
 */
public final class Devourer {
    /**
     * HEAD and LINK are roster names: spawn builds the entities from them, health() reads the
     * species health from HEAD, and HEAD also names the boss in station orders. Link numbers are
     * packed into the low four bits of an entity slot as i + 1 and struck decodes them back, so
     * LINKS has to stay at fifteen or fewer.
     */
    public static final String HEAD = "belt_devourer";
    public static final String LINK = "devourer_segment";
    public static final int LINKS = 8;

    /** Body geometry: neck from the head to the first link, then link to link. */
    private static final double NECK = 6.6;
    /**
     * Link i sits NECK + GAP × i behind the head along the trail: link 0 at 6.6 blocks, link 7 at
     * 6.6 + 5.2 × 7 = 43.0 blocks. Refill, place, harm and the weak-spot test in struck all use
     * these distances, so changing them moves the body, its contact zones and its weak spots
     * together.
     */
    private static final double GAP = 5.2;

    /** The trail that lays the body down: point spacing, and how many points are kept. */
    private static final double STEP = 0.5;
    /**
     * 128 points at 0.5 blocks hold 63.5 blocks of history. That covers the last link at 43 blocks
     * plus the 2 blocks beyond it that place samples for facing. Along clamps to the last pair, so
     * any distance farther back lands on the oldest point.
     */
    private static final int PATH = 128;

    /** Collision sizes, in blocks. */
    private static final double HEAD_HALF = 5.0;
    /**
     * Half-heights convert between the centre point the code tracks and the entity's feet: spawn
     * and set put an entity at spot.y minus its half.
     */
    private static final double LINK_HALF = 4.0;
    /**
     * maw() lies this far ahead of the head centre along dir; graze, gulp, volley and the inhale
     * mill all measure from that point.
     */
    public static final double MAW = 6.0;
    /**
     * Contact radii for ram and scrape blows; harm adds half the ship's width, so a ship 3 blocks
     * wide is rammed within 5.2 + 1.5 = 6.7 blocks of the head's swept step.
     */
    private static final double HEAD_REACH = 5.2;
    private static final double LINK_REACH = 4.6;

    /** Cruise radius around the centre, and how far it strays from it. */
    private static final double RING = 70.0;
    /**
     * Once the head is past LEASH from the centre, graze drops any goal and heads back to the
     * centre, and food ignores rocks whose middle lies outside it. STRAY bounds how far graze may
     * drag the centre from home.
     */
    private static final double LEASH = 170.0;
    /** How far the centre may be dragged away from home. */
    private static final double STRAY = 420.0;

    /** Inside this a ship angers it; inside the far line a ship counts as a foe. */
    private static final double NOTICE = 110.0;
    /**
     * Sense only adds foes piloted inside FAR and drops them once they leave it; any remaining foe
     * within NOTICE angers a calm beast that exists as entities.
     */
    private static final double FAR = 280.0;

    /** How long it has to be without foes before it calms down. */
    private static final int CALM = 600;

    /** Health scale per fighter beyond the first. */
    private static final float PER_FIGHTER = 0.5f;

    /** Armour: hits on anything but a weak spot count at this fraction. */
    private static final float PLATE = 0.08f;

    /** Damage factor for hits down the open throat. */
    private static final float THROAT = 1.5f;

    private static final float LUMP = 1f;
    /** Ticks a lump takes to move one link down the body. */
    private static final float LUMP_TICKS = 11f;

    /** How many lumps fit in the belly at once. */
    private static final int LUMPS = 3;

    /** Damage dealt to ships by each kind of blow. */
    private static final float RAM_HIT = 34f;
    /**
     * Wound tells the blows apart by comparing the damage value with these constants, so each must
     * stay distinct; a value matching none of the first four counts as a mill blow.
     */
    private static final float BREACH_HIT = 40f;
    private static final float RUBBLE_HIT = 9f;
    private static final float SCRAPE_HIT = 5f;
    private static final float MILL_HIT = 12f;

    /** Throat damage during an inhale that makes it choke. */
    private static final float CHOKE = 70f;

    /** Speed of spat rubble. */
    private static final double RUBBLE_SPEED = 3.4;

    /** Progress keys: sighted, hit on a weak spot, slain. */
    public static final String SEEN = "devourer/seen";
    public static final String WEAK = "devourer/weak";
    public static final String SLAIN = "boss/belt_devourer";

    /** Translation key prefix. */
    private static final String KEY = "space.unbound.devourer.";

    /** Damage type of ship weapon hits. */
    private static final ResourceKey<DamageType> PULSE = ResourceKey.create(Registries.DAMAGE_TYPE,
            ModCommon.id("ship_pulse"));

    /** One beast per level. */
    private static final Map<ServerLevel, Devourer> ALL = new WeakHashMap<>();

    /** Last game time each level was ticked, so a level is only stepped once per tick. */
    private static final Map<ServerLevel, long[]> TICKED = new WeakHashMap<>();

    /**
     * Seeded once at creation; it sets the starting orbit angle, the placement and spin of
     * crumbled rocks, and the speed jitter of spat rubble.
     */
    private final SplittableRandom random;
    /**
     * Home never changes; centre starts there and graze may drag it toward a foe, but never to a
     * point more than STRAY from home.
     */
    private final Vec3 home;
    private Vec3 centre;
    /**
     * at is the head's centre and before is where it was at the start of the latest move, so harm
     * can sweep ram contact along the step between them. dir is the unit heading and wish is the
     * heading that move eases toward.
     */
    private Vec3 at;
    private Vec3 before;
    private Vec3 dir;
    private Vec3 wish;

    /** What it is doing. */
    public enum Stage {
        /**
         * GRAZE is the default. Attacks run RAM_AIM then RAM then RECOVER; SPIT back to GRAZE;
         * INHALE_AIM then INHALE, ending in CHOKE or GRAZE; DIVE then LURK then BREACH then
         * RECOVER. ROAR follows a phase change and DYING is final, entered only from die.
         */
        GRAZE,
        RAM_AIM,
        RAM,
        SPIT,
        INHALE_AIM,
        INHALE,
        CHOKE,
        DIVE,
        LURK,
        BREACH,
        RECOVER,
        ROAR,
        DYING
    }

    /** A ship it is fighting. */
    private static final class Foe {
        /**
         * Foes are keyed by this ship id in foes. last and pace track movement so attacks can lead
         * the ship, threat decays by 0.96 each sense and grows on hits, and bites counts mill
         * blows in the current stage; begin resets it.
         */
        final int ship;
        UUID pilot;
        Vec3 last;
        Vec3 pace = Vec3.ZERO;   // smoothed displacement per tick
        int pause;               // ticks before this foe can be hit by the body again
        int bites;
        float threat;

        Foe(int ship, UUID pilot, Vec3 last) {
            this.ship = ship;
            this.pilot = pilot;
            this.last = last;
        }
    }

    /**
     * Move eases speed toward want each tick, changing it by at most gain upward or 0.3 downward;
     * the stages set want and the easing rates, while think restores gain to 0.12 every tick.
     */
    private double speed = 0.6;
    private double want = 0.6;

    /** Easing rate of the heading. */
    private double turn = 0.05;

    /** Easing rate of the speed. */
    private double gain = 0.12;

    /** The trail of head positions, newest first, as x, y, z triples. */
    private final double[] path = new double[PATH * 3];
    /**
     * The trail is a ring buffer of x, y, z triples. Push steps newest backward, so sample(k) is
     * the point k steps older, 0.5 × k blocks back.
     */
    private int newest;
    /**
     * Distance the head has walked past the newest trail point, kept between 0 and STEP by move;
     * along subtracts it so link distances are measured from the head, not from the newest point.
     */
    private double carried;

    /** Cruise angle around the ring. */
    private double orbit;

    /** Whether the beast exists as entities. */
    private boolean real;

    /** Entity id of the head, or -1, and of each link. */
    private int headId = -1;
    /**
     * Head and link ids are entity ids; head() and link() look them up each time and treat a
     * missing, non-creature or removed entity as absent, and -1 marks none.
     */
    private final int[] linkIds = new int[LINKS];

    /**
     * While real, step copies health from the head entity every tick; vanish reads it back before
     * discarding the head, so the value survives while the beast is only a record.
     */
    private float health;
    private int phase;
    private Stage stage = Stage.GRAZE;
    private int stageTicks;
    private int age;
    private boolean hostile;
    private int calm;

    /** Distance to the nearest player, or MAX_VALUE. */
    private double nearest = Double.MAX_VALUE;
    /**
     * Foes are kept across senses so threat and pace accumulate; sense prunes any whose ship is
     * gone, unpiloted, wrecked or beyond FAR.
     */
    private final Int2ObjectOpenHashMap<Foe> foes = new Int2ObjectOpenHashMap<>();

    /** Ship id of the current target, or -1. */
    private int aim = -1;
    /**
     * nextAct counts down only in graze while hostile and gates the next attack choice. The four
     * rests count down every think tick and must reach zero before graze picks that attack again.
     */
    private int nextAct = 60;
    private int ramRest = 100;
    private int spitRest = 160;
    private int inhaleRest = 220;
    private int diveRest = 140;
    private int recover;

    /** Positions of the belly lumps along the body, or -1000 when empty. */
    private final float[] lumps = new float[LUMPS];

    /** The rock being chased, how long it has been chased, and a rock given up on. */
    private int food = -1;
    /**
     * Food is the entity id of the rock being chased, or -1. Chase counts the ticks spent on it,
     * and dropped keeps one rock that was given up on so the next search skips it.
     */
    private int chase;
    private int dropped = -1;
    /**
     * Ticks until graze breaks fresh rocks off, counted only while no rock is being chased.
     */
    private int feed = 80;
    /**
     * Ticks after a swallow during which food returns nothing; food itself counts it down.
     */
    private int sated;
    /**
     * Scaled damage taken down the throat in the current INHALE stage; begin clears it, and
     * reaching CHOKE ends the inhale early.
     */
    private float throatHurt;
    /**
     * Breach is the surfacing point fixed during LURK. Plane is the height where a dive began, and
     * LURK aims 110 blocks below it.
     */
    private @Nullable Vec3 breach;
    private double plane;

    /** Rocks it has spat and the tick each was fired, in lockstep. */
    private final IntArrayList spat = new IntArrayList();
    /**
     * Entry i of spatBorn is the age at which rock spat[i] was fired; rubble removes both at the
     * same index so they never fall out of step.
     */
    private final IntArrayList spatBorn = new IntArrayList();

    /** Players who hit it, and players counted for health scaling. */
    private final Set<UUID> fighters = new HashSet<>();
    /**
     * Fighters collect everyone who has hurt the beast and is never cleared, so credit and loot
     * reach them. Crew only scales health and is emptied when the beast calms down.
     */
    private final Set<UUID> crew = new HashSet<>();

    private int dying;
    private boolean done;

    /** Summoned rather than from the record: writes nothing back to the log. */
    private boolean summoned;
    /**
     * Health last written to the log; step writes again only when health has drifted more than 1
     * from it.
     */
    private float saved;

    // Statistics for describe().
    private int sparks;
    /**
     * blows is indexed ram, breach, rubble, scrape, mill, matching the order wound uses to
     * classify damage.
     */
    private int weakHits;
    private int plateHits;
    private float dealtSum;
    private final int[] blows = new int[5];

    static {
        // Runs when the class is first initialised, so scanner marks only exist after the class
        // has been loaded.
        ScanSources.register(SpaceMap.SOLAR_SYSTEM, Devourer::scan);
    }

    private Devourer(Vec3 home, float health, long seed, boolean summoned) {
        // Starts on the ring at a random angle with dir = (-sin, 0, cos) of that angle, the
        // tangent in the direction orbit grows. Lay then stretches the whole trail straight behind
        // the head so links spawn in a line.
        this.random = new SplittableRandom(seed);
        this.home = home;
        this.centre = home;
        this.health = health;
        this.saved = health;
        this.summoned = summoned;
        this.orbit = random.nextDouble() * Math.PI * 2;
        this.at = ring();
        this.before = at;
        this.dir = new Vec3(-Math.sin(orbit), 0, Math.cos(orbit));
        this.wish = dir;
        Arrays.fill(linkIds, -1);
        Arrays.fill(lumps, -1000f);
        lay();
    }

    /** Steps the beast of this level once per game tick, or lets it arrive. */
    public static void tick(ServerLevel level) {
        // A level may be ticked more than once per game time; the stamp array is updated in place
        // so only the first call in a tick steps the beast.
        if (!SpaceMap.SOLAR_SYSTEM.equals(level.dimension())) {
            return;
        }
        long time = level.getGameTime();
        long[] stamp = TICKED.computeIfAbsent(level, key -> new long[] {Long.MIN_VALUE});
        if (stamp[0] == time) {
            return;
        }
        stamp[0] = time;

        Devourer beast = ALL.get(level);
        if (beast == null) {
            // With no beast, the log is checked once every 100 ticks, on times ending in 7.
            if (time % 100 == 7) {
                arrive(level);
            }
            return;
        }
        beast.step(level);
        if (beast.done) {
            ALL.remove(level);
        }
    }

    /** Wakes the beast from the log if it is present and a player is near its lair. */
    private static void arrive(ServerLevel level) {
        // The beast wakes only when the log says it is present and some non-spectator is within
        // 900 blocks of its lair; it starts as a record and appear spawns entities later, once a
        // player is within reach.
        DevourerLog log = DevourerLog.of(level);
        if (!log.present(level)) {
            return;
        }
        Vec3 lair = DevourerLog.lair(level, log.number());
        for (ServerPlayer player : level.players()) {
            if (!player.isSpectator() && player.position().distanceToSqr(lair) < 900 * 900) {
                Devourer beast = new Devourer(lair, log.health(level), level.getRandom().nextLong(), false);
                ALL.put(level, beast);
                ModCommon.LOGGER.debug("Devourer: the record wakes at {} with {} health", lair, beast.health);
                return;
            }
        }
    }

    /** The active beast, or null. */
    public static @Nullable Devourer of(ServerLevel level) {
        return ALL.get(level);
    }

    /** Summons a fresh beast, replacing any existing one, optionally around an existing head. */
    public static Devourer call(ServerLevel level, Vec3 point, @Nullable Creature head) {
        // Any previous beast is vanished first; a recorded one writes its health to the log on the
        // way out. The new beast is marked summoned, so it never writes to the log or marks it
        // slain.
        Devourer prior = ALL.remove(level);
        if (prior != null) {
            prior.vanish(level);
        }
        Devourer beast = new Devourer(point, health(), level.getRandom().nextLong(), true);
        if (head != null) {
            // A creature's position is its feet, so the head centre is raised by HEAD_HALF; the
            // trail is then relaid from that point so the links line up behind the adopted head.
            beast.at = head.position().add(0, HEAD_HALF, 0);
            beast.before = beast.at;
            beast.lay();
            beast.headId = head.getId();
        }
        ALL.put(level, beast);
        return beast;
    }

    /** Removes the beast of this level. */
    public static void clear(ServerLevel level) {
        // Vanish writes the health of a recorded beast to the log, so clearing one keeps it on
        // record.
        Devourer beast = ALL.remove(level);
        if (beast != null) {
            beast.vanish(level);
        }
    }

    /** The species' health, from the roster. */
    public static float health() {
        return (float) CreatureRoster.of(HEAD).health();
    }

    private float scale() {
        // Each crew member past the first adds PER_FIGHTER: three pilots give 1 + 0.5 × 2 = 2.0,
        // and struck divides damage by this, so the beast takes twice the total damage to kill.
        return 1f + PER_FIGHTER * Math.max(0, crew.size() - 1);
    }

    private void enlist(ServerLevel level, UUID pilot) {
        // Stage is tested first, so a dying beast never grows its crew; the log line appears only
        // when a second or later pilot is newly added.
        if (stage != Stage.DYING && crew.add(pilot) && crew.size() > 1) {
            ModCommon.LOGGER.debug("Devourer: {} fighters, health {} of {}",
                    crew.size(), health * scale(), health() * scale());
        }
    }

    private void disband(ServerLevel level) {
        // Only the crew is cleared; fighters stay, so pilots who left the fight still get credit
        // and loot.
        crew.clear();
    }

    /** Whether the creature is the head or a link of this level's beast. */
    static boolean owns(ServerLevel level, Creature creature) {
        // Matches by entity id against the head and every link slot; slots hold -1 when empty,
        // which no entity id matches.
        Devourer beast = ALL.get(level);
        if (beast == null) {
            return false;
        }
        if (beast.headId == creature.getId()) {
            return true;
        }
        for (int id : beast.linkIds) {
            if (id == creature.getId()) {
                return true;
            }
        }
        return false;
    }

    /** A ship weapon hit on any part of the beast. */
    static void hit(ServerLevel level, Creature creature, ShipEntity ship, ServerPlayer player, float damage, Vec3 impact) {
        // Entry point for ship weapon hits; hits on creatures that belong to no beast of this
        // level are ignored.
        Devourer beast = ALL.get(level);
        if (beast != null && owns(level, creature)) {
            beast.struck(level, creature, ship, player, damage, impact);
        }
    }

    /** Grants the kill to everyone who fought it. */
    static void credit(ServerLevel level) {
        // Every fighter online on the server gets the slain progress and a boss station order, the
        // killer included.
        Devourer beast = ALL.get(level);
        if (beast == null) {
            return;
        }
        for (UUID pilot : beast.fighters) {
            ServerPlayer player = level.getServer().getPlayerList().getPlayer(pilot);
            if (player != null) {
                ProgressManager.grant(player, SLAIN);
                StationOrders.boss(player, level.dimension(), HEAD);
            }
        }
    }

    /** The station line about the beast for this dimension, or empty. */
    public static Component complaint(ServerPlayer player, ResourceKey<Level> dimension) {
        // Only the solar-system dimension has a beast. While the log says it is present, the
        // station complains about it; otherwise pilots who have seen it hear how long until it
        // returns.
        ServerLevel level = SpaceMap.SOLAR_SYSTEM.equals(dimension)
                ? player.level().getServer().getLevel(SpaceMap.SOLAR_SYSTEM) : null;
        if (level == null) {
            return Component.empty();
        }
        DevourerLog log = DevourerLog.of(level);
        if (log.present(level)) {
            return Component.translatable(KEY + "complaint");
        }
        if (ProgressManager.of(player).has(SEEN)) {
            // Rounds the wait up to whole 24000-tick days: a wait of 30000 ticks gives (30000 +
            // 23999) / 24000 = 2 days.
            long days = (log.wait(level) + 23999L) / 24000L;
            return Component.translatable(KEY + "complaint.quiet", days);
        }
        return Component.empty();
    }

    /** The link skin for a phase, or null at the first. */
    public static @Nullable String linkSkin(int phase) {
        // Returns null when the roster has no boss kind, for phase 0, and for phases past the last
        // one.
        BossKind kind = CreatureRoster.of(HEAD).boss();
        return kind == null || phase <= 0 || phase >= kind.phases().size() ? null : kind.phase(phase).skin();
    }

    /** The colour of a phase as RGB. */
    public static int colour(int phase) {
        BossKind kind = CreatureRoster.of(HEAD).boss();
        // Out-of-range phases are clamped to the first or last one, and the mask drops any alpha
        // bits so the result is plain RGB.
        return kind == null ? 0xC8FF5A : kind.phase(Mth.clamp(phase, 0, kind.phases().size() - 1)).color() & 0xFFFFFF;
    }

    public Stage stage() {
        return stage;
    }

    public Vec3 at() {
        return at;
    }

    public boolean real() {
        return real;
    }

    public float life() {
        return health;
    }

    public boolean hostile() {
        return hostile;
    }

    /** How many lumps are in the belly. */
    public int lumps() {
        // Empty lump slots hold -1000; anything above -100 counts, including lumps still short of
        // link 0.
        int count = 0;
        for (float lump : lumps) {
            if (lump > -100f) {
                count++;
            }
        }
        return count;
    }

    /** A one-line state dump for debugging. */
    public String describe(ServerLevel level) {
        // The belly string shows one character per link, '#' where lit() finds a lump; the threat
        // list of each foe is appended at the end.
        Creature head = head(level);
        StringBuilder bellies = new StringBuilder();
        for (int i = 0; i < LINKS; i++) {
            bellies.append(lit(i) ? '#' : '.');
        }
        return String.format(Locale.ROOT,
                "stage %s/%d phase %d health %.0f real %s hostile %s at %.0f %.0f %.0f speed %.2f lumps %s foes %d aim %d crew %d of %.0f rests ram %d spit %d inhale %d dive %d head %s | hits weak %d plate %d dealt %.0f | blows ram %d breach %d rubble %d scrape %d mill %d",
                stage, stageTicks, phase, health, real, hostile, at.x, at.y, at.z, speed, bellies,
                foes.size(), aim, crew.size(), health() * scale(), ramRest, spitRest, inhaleRest, diveRest,
                head == null ? "none" : head.isDeadOrDying() ? "dying" : "alive",
                weakHits, plateHits, dealtSum, blows[0], blows[1], blows[2], blows[3], blows[4])
                + threats(level);
    }

    private String threats(ServerLevel level) {
        StringBuilder out = new StringBuilder(" | threat");
        for (Foe foe : foes.values()) {
            ServerPlayer player = level.getServer().getPlayerList().getPlayer(foe.pilot);
            out.append(' ').append(player == null ? "?" : player.getScoreboardName())
                    .append('#').append(foe.ship).append('=').append(String.format(Locale.ROOT, "%.0f", foe.threat));
        }
        return out.toString();
    }

    /** Forces an attack by name; false if there is no target or the name is unknown. */
    public boolean force(ServerLevel level, String attack) {
        // Sense runs first so the foe list is fresh before a target is picked. Eat is the only
        // attack that works with no target; it swallows nothing but still adds a lump and sets
        // sated.
        sense(level);
        hostile = true;
        Foe foe = pick(level);
        if (foe == null && !attack.equals("eat")) {
            return false;
        }
        aim = foe == null ? -1 : foe.ship;
        switch (attack) {
            case "ram":
                begin(Stage.RAM_AIM);
                break;
            case "spit":
                begin(Stage.SPIT);
                break;
            case "inhale":
                begin(Stage.INHALE_AIM);
                break;
            case "dive":
                plane = at.y;
                begin(Stage.DIVE);
                break;
            case "eat":
                swallow(level, null);
                break;
            default:
                return false;
        }
        return true;
    }

    /** Wounds the head directly. */
    public void bleed(ServerLevel level, float amount, @Nullable ServerPlayer player) {
        // Only a DevourerHead can be wounded here; a named player is added as a fighter and crew
        // member before the damage lands, so they also share the loot.
        if (head(level) instanceof DevourerHead head) {
            if (player != null) {
                fighters.add(player.getUUID());
                enlist(level, player.getUUID());
            }
            head.wound(level,
                    player == null ? level.damageSources().generic() : level.damageSources().playerAttack(player), amount);
        }
    }

    private void step(ServerLevel level) {
        // Sensing runs on ages 1, 11, 21 and so on, before any movement that tick. As a record,
        // the beast only drifts 0.004 radians a tick around its ring, and before stays equal to
        // at.
        age++;
        if (age % 10 == 1) {
            sense(level);
        }
        if (!real) {
            orbit += 0.004;
            at = ring();
            before = at;
            return;
        }
        // While real, a missing head sends the beast back to a record through vanish. A dead or
        // dying head starts the death sequence instead, and a phase change reported by the head
        // starts the roar.
        if (head(level) instanceof BossCreature head) {
            if (head.isDeadOrDying()) {
                die(level, head);
                return;
            }
            health = head.getHealth();
            if (head.phase() != phase) {
                phase = head.phase();
                roar(level);
            }
            for (Foe foe : foes.values()) {
                Entity entity = level.getEntity(foe.ship);
                if (entity != null) {
                    Vec3 now = entity.position();
                    Vec3 moved = now.subtract(foe.last);
                    // pace is an easing of per-tick displacement at rate 0.2; a jump of more than
                    // 20 blocks (400 squared) is taken as a teleport and resets it to zero, so
                    // leads are not thrown far off.
                    foe.pace = moved.lengthSqr() > 400.0 ? Vec3.ZERO : foe.pace.lerp(moved, 0.2);
                    foe.last = now;
                }
                if (foe.pause > 0) {
                    foe.pause--;
                }
            }
            // The order matters: think sets wish and want, move advances the head and the trail,
            // place puts the entities on the new trail, and harm and rubble then test contact
            // against the moved body.
            think(level, head);
            move(level);
            place(level, head);
            harm(level, head);
            rubble(level);
            // Lumps travel down the body and leave past the tail.
            for (int i = 0; i < LUMPS; i++) {
                if (lumps[i] > -100f) {
                    lumps[i] += 1f / LUMP_TICKS;
                    if (lumps[i] > 7.7f) {
                        lumps[i] = -1000f;
                    }
                }
            }
            // Only a recorded beast saves: at most once every 100 ticks, and only when health has
            // moved by more than 1 since the last save.
            if (age % 100 == 50 && Math.abs(health - saved) > 1f && !summoned) {
                saved = health;
                DevourerLog.of(level).remember(health);
            }
            return;
        }
        vanish(level);
    }

    /** Surveys players and foes, updates anger, and appears, vanishes or refills the body. */
    private void sense(ServerLevel level) {
        // A player's distance is measured from their vehicle when riding. Only the pilot of an
        // intact ship within FAR is added as a foe, and an existing foe takes the new pilot's id
        // if the pilot changed.
        double closest = Double.MAX_VALUE;
        for (ServerPlayer player : level.players()) {
            if (player.isSpectator()) {
                continue;
            }
            Entity body = player.getVehicle() != null ? player.getVehicle() : player;
            double distance = body.position().distanceTo(at);
            closest = Math.min(closest, distance);
            if (body instanceof ShipEntity ship && ship.pilot() == player && distance < FAR && !ship.kit().wrecked()) {
                Foe foe = foes.get(ship.getId());
                if (foe == null) {
                    foes.put(ship.getId(), new Foe(ship.getId(), player.getUUID(), ship.position()));
                } else {
                    foe.pilot = player.getUUID();
                }
            }
            // Seen progress is granted only while the beast exists as entities and the player is
            // within 200 blocks.
            if (real && distance < 200.0) {
                ProgressManager.grant(player, SEEN);
            }
        }
        nearest = closest;
        boolean close = false;
        // Pruning keeps a foe only while its ship is alive, piloted, intact and within FAR. While
        // hostile, foes inside NOTICE join the crew, and every 20 ages the beast engages their
        // ships in combat.
        ObjectIterator<Int2ObjectMap.Entry<Foe>> iterator = foes.int2ObjectEntrySet().iterator();
        while (iterator.hasNext()) {
            Foe foe = iterator.next().getValue();
            if (level.getEntity(foe.ship) instanceof ShipEntity ship && ship.isAlive() && ship.pilot() != null
                    && !ship.kit().wrecked() && !(ship.position().distanceToSqr(at) > FAR * FAR)) {
                foe.threat *= 0.96f;
                close |= ship.position().distanceToSqr(at) < NOTICE * NOTICE;
                if (hostile && foe.pilot != null && ship.position().distanceToSqr(at) < NOTICE * NOTICE) {
                    enlist(level, foe.pilot);
                }
                if (hostile && real && age % 20 == 1) {
                    Combat.engage(level, ship, 40);
                }
                continue;
            }
            iterator.remove();
        }
        if (close && !hostile && real) {
            anger(level);
        }
        if (hostile) {
            // Calm grows by 10 per sense while no foes remain and resets to 0 otherwise. Sense
            // runs every 10 ticks, so the beast calms after about 61 empty senses, roughly 610
            // ticks.
            calm = foes.isEmpty() ? calm + 10 : 0;
            if (calm > CALM) {
                hostile = false;
                aim = -1;
                disband(level);
                begin(Stage.GRAZE);
                ModCommon.LOGGER.debug("Devourer: calms down, health {}", health);
            }
        }
        // Spawn reach follows the server simulation distance in chunks, clamped to 64 to 200
        // blocks: a distance of 10 gives 10 × 16 − 32 = 128.
        double reach = Math.min(200.0,
                Math.max(64.0, level.getServer().getPlayerList().getSimulationDistance() * 16.0 - 32.0));
        if (!real) {
            if (closest < reach) {
                appear(level);
            } else if (summoned ? closest > 1200.0 : closest > 1400.0) {
                done = true;
            }
        } else if (closest > reach + 56.0 && (stage == Stage.GRAZE || stage == Stage.RECOVER)) {
            vanish(level);
        } else {
            refill(level);
        }
    }

    private void anger(ServerLevel level) {
        // nextAct is set to 70 so the first attack waits that many grazing ticks after the warning
        // roar.
        hostile = true;
        calm = 0;
        nextAct = 70;
        Creature head = head(level);
        if (head != null) {
            Moments.play(level, "devourer/rise", at, colour(phase), head.getYRot(), head, null, 0);
            head.triggerAnim("boss", "roar");
        }
        sound(level, ModSounds.layer(SoundEvents.RAVAGER_ROAR), 12f, 0.5f);
        tell(level, "devourer_rise");
        ModCommon.LOGGER.debug("Devourer: notices a ship, health {}", health);
    }

    private @Nullable Creature head(ServerLevel level) {
        // A stale id counts as no head, which step reads as the entities having gone.
        return headId >= 0 && level.getEntity(headId) instanceof Creature head && !head.isRemoved() ? head : null;
    }

    private @Nullable Creature link(ServerLevel level, int index) {
        return linkIds[index] >= 0 && level.getEntity(linkIds[index]) instanceof Creature link && !link.isRemoved()
                ? link : null;
    }

    /** Spawns the head and links where the world is ticking. */
    private void appear(ServerLevel level) {
        // Nothing spawns unless the head's spot is entity-ticking; a head that already exists is
        // reused rather than duplicated.
        if (!ticking(level, at)) {
            return;
        }
        Creature head = head(level);
        if (head == null) {
            head = spawn(level, HEAD, at, HEAD_HALF);
            if (head == null) {
                return;
            }
            headId = head.getId();
        }
        // The stored health is clamped to between 1 and the entity's maximum, so a record at 0
        // still appears alive.
        head.setHealth(Math.max(1f, Math.min(health, head.getMaxHealth())));
        if (phase > 0 && head instanceof BossCreature boss && boss.phase() != phase) {
            boss.resumePhase(phase);
        }
        real = true;
        refill(level);
        ModCommon.LOGGER.debug("Devourer: appears at {} with {} health", at, health);
    }

    /** Respawns missing links. */
    private void refill(ServerLevel level) {
        for (int i = 0; i < LINKS; i++) {
            // Links are not replaced while dying, so those killed in the death sequence stay gone.
            // The slot packs link number i + 1 in the low four bits and the phase above them: link
            // 2 in phase 1 gives 3 | 16 = 19.
            if (link(level, i) == null && stage != Stage.DYING) {
                Vec3 spot = along(NECK + GAP * i);
                if (ticking(level, spot)) {
                    Creature link = spawn(level, LINK, spot, LINK_HALF);
                    if (link != null) {
                        linkIds[i] = link.getId();
                        link.setSlot(i + 1 | phase << 4);
                    }
                }
            }
        }
    }

    private @Nullable Creature spawn(ServerLevel level, String name, Vec3 spot, double half) {
        // The creature's feet go half its height below the spot, facing along dir.
        Creature creature = (Creature) ((EntityType<?>) ModEntities.creature(CreatureRoster.of(name)).get())
                .create(level, EntitySpawnReason.EVENT);
        if (creature == null) {
            return null;
        }
        creature.snapTo(spot.x, spot.y - half, spot.z, yaw(dir, 0f), pitch(dir));
        level.addFreshEntity(creature);
        return creature;
    }

    /** Removes the entities; the beast lives on as a record. */
    private void vanish(ServerLevel level) {
        // The head's health is read before it is discarded so the record keeps it. The stage drops
        // back to GRAZE unless dying, and all lumps are cleared.
        Creature head = head(level);
        if (head != null) {
            health = head.getHealth();
            head.discard();
        }
        headId = -1;
        for (int i = 0; i < LINKS; i++) {
            Creature link = link(level, i);
            if (link != null) {
                link.discard();
            }
            linkIds[i] = -1;
        }
        real = false;
        if (stage != Stage.DYING) {
            begin(Stage.GRAZE);
        }
        Arrays.fill(lumps, -1000f);
        if (!summoned) {
            DevourerLog.of(level).remember(health);
        }
    }

    private static boolean ticking(ServerLevel level, Vec3 spot) {
        // The height is clamped into the level's build range so the block position is valid even
        // when the beast floats above or below it.
        return level.isPositionEntityTicking(BlockPos.containing(spot.x,
                Mth.clamp(spot.y, level.getMinY(), level.getMaxY() - 1), spot.z));
    }

    private Vec3 ring() {
        // Circle of radius RING around the centre in x and z, bobbing ±14 blocks in y at 2.3 times
        // the angle's rate.
        return centre.add(Math.cos(orbit) * RING, Math.sin(orbit * 2.3) * 14.0, Math.sin(orbit) * RING);
    }

    /** Lays the whole trail out straight behind the head. */
    private void lay() {
        // Carried is reset so the newest point sits exactly at the head.
        newest = 0;
        carried = 0;
        for (int i = 0; i < PATH; i++) {
            path[i * 3] = at.x - dir.x * STEP * i;
            path[i * 3 + 1] = at.y - dir.y * STEP * i;
            path[i * 3 + 2] = at.z - dir.z * STEP * i;
        }
    }

    private void push(Vec3 point) {
        // Newest steps backward with wraparound: from 0 it goes to (0 + 128 − 1) % 128 = 127,
        // overwriting the oldest point.
        newest = (newest + PATH - 1) % PATH;
        path[newest * 3] = point.x;
        path[newest * 3 + 1] = point.y;
        path[newest * 3 + 2] = point.z;
    }

    private Vec3 sample(int back) {
        // Back is capped at PATH − 1, so any request past the buffer returns the oldest point.
        int index = (newest + Math.min(back, PATH - 1)) % PATH;
        return new Vec3(path[index * 3], path[index * 3 + 1], path[index * 3 + 2]);
    }

    /** The point on the trail this far behind the head. */
    private Vec3 along(double distance) {
        // Converts distance to fractional trail steps past the newest point. With carried 0.2 and
        // distance 6.6: (6.6 − 0.2) / 0.5 = 12.8 steps, so points 12 and 13 are blended at 0.8.
        // Distances under carried clamp to the newest point.
        double steps = Math.max(0.0, (distance - carried) / STEP);
        int index = Math.min(PATH - 2, (int) steps);
        return sample(index).lerp(sample(index + 1), Math.min(1.0, steps - index));
    }

    private Vec3 maw() {
        return at.add(dir.scale(MAW));
    }

    private void move(ServerLevel level) {
        // The heading moves the turn fraction of the way toward wish and is renormalised; a
        // near-zero sum keeps the old heading.
        Vec3 heading = dir.add(wish.subtract(dir).scale(turn));
        if (heading.lengthSqr() > 1e-6) {
            dir = heading.normalize();
        }
        // Speed rises by at most gain and falls by at most 0.3 per tick: going from 0.6 to a want
        // of 4.8 with gain 0.6 takes 7 ticks.
        speed += Mth.clamp(want - speed, -0.3, gain);
        Vec3 next = at.add(dir.scale(speed));
        // The head stops in place when its next spot is not ticking. before is set to at, so the
        // ram sweep that tick has zero length.
        if (!ticking(level, next)) {
            // Turn back toward the centre rather than enter unloaded ground.
            wish = centre.subtract(at).lengthSqr() < 1.0 ? wish : centre.subtract(at).normalize();
            speed = Math.min(speed, 0.2);
            before = at;
            return;
        }
        before = at;
        at = next;
        carried += speed;
        // One point is written per STEP crossed, each placed back along dir by the distance still
        // carried, so points stay 0.5 apart even at high speed. Carried 0.1 plus speed 4.8 gives
        // 4.9, which writes 9 points and leaves 0.4.
        while (carried >= STEP) {
            carried -= STEP;
            push(at.subtract(dir.scale(carried)));
        }
    }

    /** Places the head and links on the trail and sets their moods. */
    private void place(ServerLevel level, BossCreature head) {
        // Under is true while diving or lurking, which gives every link the same mood; otherwise a
        // link's mood shows whether a lump sits in it.
        boolean under = stage == Stage.DIVE || stage == Stage.LURK;
        set(head, at, dir, HEAD_HALF);
        head.setBurst(stage == Stage.CHOKE ? 1 : 0);
        byte mood = switch (stage) {
            case RAM_AIM, RAM, BREACH -> 5;
            case SPIT, INHALE_AIM, ROAR -> 3;
            case INHALE, CHOKE -> 2;
            case DIVE, LURK -> 7;
            default -> 1;
        };
        head.setMood(mood);
        for (int i = 0; i < LINKS; i++) {
            Creature link = link(level, i);
            if (link != null) {
                double distance = NECK + GAP * i;
                Vec3 spot = along(distance);
                // A link faces along the trail from 2 blocks ahead of its spot to 2 blocks behind,
                // so it follows curves; a degenerate span falls back to the head's heading.
                Vec3 facing = along(Math.max(0.0, distance - 2.0)).subtract(along(distance + 2.0));
                set(link, spot, facing.lengthSqr() < 1e-6 ? dir : facing.normalize(), LINK_HALF);
                link.setMood(under ? (byte) 7 : lit(i) ? (byte) 2 : (byte) 1);
                link.setSlot(i + 1 | phase << 4);
                // Each link's health is synced once every 20 ticks, staggered by index, to the
                // head's fraction: a head at half health sets each link to half its maximum, at
                // least 1.
                if (age % 20 == i) {
                    link.setHealth(Math.max(1f, link.getMaxHealth() * health / head.getMaxHealth()));
                }
            }
        }
    }

    private static void set(Creature creature, Vec3 spot, Vec3 facing, double half) {
        // Velocity is zeroed because the trail dictates the position every tick.
        float yaw = yaw(facing, creature.getYRot());
        creature.setPos(spot.x, spot.y - half, spot.z);
        creature.setYRot(yaw);
        creature.setXRot(pitch(facing));
        creature.yBodyRot = yaw;
        creature.yHeadRot = yaw;
        creature.setDeltaMovement(Vec3.ZERO);
    }

    private static float yaw(Vec3 facing, float fallback) {
        // atan2 returns radians; the factor converts to degrees and the 90-degree offset rotates
        // into the creature yaw frame. A facing with no horizontal part keeps the fallback yaw.
        return facing.x * facing.x + facing.z * facing.z < 1e-6 ? fallback
                : (float) (Mth.atan2(facing.z, facing.x) * 57.2957763671875) - 90f;
    }

    private static float pitch(Vec3 facing) {
        // Pitch is the angle above the horizontal, negated, so a link facing upward gets a
        // negative pitch.
        return (float) -(Mth.atan2(facing.y, Math.sqrt(facing.x * facing.x + facing.z * facing.z)) * 57.2957763671875);
    }

    /** Whether a lump sits at this link. */
    private boolean lit(int slot) {
        // A lump lights any link within 0.62 of it, so a lump at 2.5 lights both link 2 and link
        // 3.
        for (float lump : lumps) {
            if (Math.abs(lump - slot) < 0.62f) {
                return true;
            }
        }
        return false;
    }

    /** Starts a stage, resetting the stage timer, throat damage, breach point and bite counts. */
    private void begin(Stage next) {
        // Callers that need a breach point must set it after begin, since begin clears it.
        stage = next;
        stageTicks = 0;
        throatHurt = 0;
        breach = null;
        for (Foe foe : foes.values()) {
            foe.bites = 0;
        }
    }

    private @Nullable ShipEntity ship(ServerLevel level, @Nullable Foe foe) {
        // Null also when the foe is null or the entity is not a ship.
        return foe != null && level.getEntity(foe.ship) instanceof ShipEntity ship && ship.isAlive() ? ship : null;
    }

    private static Vec3 middle(ShipEntity ship) {
        return ship.position().add(0, ship.getBbHeight() * 0.5, 0);
    }

    /** The most threatening foe, or else the nearest. */
    private @Nullable Foe pick(ServerLevel level) {
        // A foe with threat above 1 scores 1000 + threat, which beats any nearness score of 500 −
        // distance; threat 5 gives 1005, while a ship 120 blocks away without threat scores 380.
        Foe best = null;
        double score = -1;
        for (Foe foe : foes.values()) {
            ShipEntity ship = ship(level, foe);
            if (ship == null) {
                continue;
            }
            double s = foe.threat > 1 ? 1000 + foe.threat : 500 - ship.position().distanceTo(at);
            if (s > score) {
                score = s;
                best = foe;
            }
        }
        return best;
    }

    private void think(ServerLevel level, BossCreature head) {
        // Rests tick down in every stage, so cooldowns also expire during other attacks.
        stageTicks++;
        ramRest = Math.max(0, ramRest - 1);
        spitRest = Math.max(0, spitRest - 1);
        inhaleRest = Math.max(0, inhaleRest - 1);
        diveRest = Math.max(0, diveRest - 1);
        gain = 0.12;
        Foe foe = foes.get(aim);
        ShipEntity ship = ship(level, foe);
        // Losing the target aborts aiming, ramming, spitting, inhaling, diving and lurking; ROAR,
        // RECOVER, CHOKE and BREACH run to their end without one.
        if (ship == null && stage != Stage.GRAZE && stage != Stage.ROAR && stage != Stage.RECOVER
                && stage != Stage.CHOKE && stage != Stage.BREACH) {
            begin(Stage.GRAZE);
        }
        Vec3 target = ship == null ? null : middle(ship);
        switch (stage) {
            case GRAZE:
                graze(level, head);
                break;
            case RAM_AIM:
                want = 0.5;
                turn = 0.14;
                if (target != null) {
                    // Leads the ship by its pace over distance / 4.6 ticks, at most 30: a ship 92
                    // blocks away is led by 20 ticks of its motion.
                    wish = toward(target.add(foe.pace.scale(Math.min(30.0, target.distanceTo(at) / 4.6))));
                }
                if (stageTicks == 1) {
                    sound(level, ModSounds.of("act.devourer.roar"), 10f, 0.6f);
                }
                if (stageTicks >= 26) {
                    begin(Stage.RAM);
                }
                break;
            case RAM:
                want = 4.8;
                gain = 0.6;
                turn = 0.016;
                if (target != null) {
                    wish = toward(target.add(foe.pace.scale(6.0)));
                }
                // Ends on time, or once the target is well behind the head.
                if (stageTicks > 50 || stageTicks > 12 && target != null && target.subtract(at).dot(dir) < -30.0) {
                    ramRest = 240 - 35 * phase;
                    rest(40);
                }
                break;
            case SPIT:
                want = 0.7;
                turn = 0.12;
                if (target != null) {
                    wish = toward(target);
                }
                // The attack animation starts at tick 12 and the volley fires at 18; struck treats
                // front hits on the head as full damage from tick 14 of this stage.
                if (stageTicks == 12) {
                    head.triggerAnim("attack", "attack");
                    sound(level, ModSounds.of("act.devourer.choke"), 8f, 0.6f);
                }
                if (stageTicks == 18 && target != null) {
                    volley(level, foe, target);
                }
                if (stageTicks >= 44) {
                    spitRest = 200 - 30 * phase;
                    nextAct = 40;
                    begin(Stage.GRAZE);
                }
                break;
            case INHALE_AIM:
                want = 0.2;
                turn = 0.16;
                if (target != null) {
                    wish = toward(target);
                }
                if (stageTicks == 1) {
                    sound(level, ModSounds.of("act.devourer.charge"), 10f, 0.5f);
                }
                if (stageTicks >= 30) {
                    begin(Stage.INHALE);
                }
                break;
            case INHALE:
                want = 0.1;
                turn = 0.03;
                if (target != null) {
                    wish = toward(target);
                }
                // Gulp runs every 5 ticks while inhaling; the harm mill bites on its own
                // every-10-ticks schedule.
                if (stageTicks % 5 == 0) {
                    gulp(level);
                }
                if (stageTicks % 20 == 1) {
                    sound(level, ModSounds.of("act.devourer.inhale"), 10f, 0.5f);
                }
                // The choke test comes before the timeout, so choking damage wins even on the last
                // tick.
                if (throatHurt >= CHOKE) {
                    tell(level, "devourer_choke");
                    sound(level, ModSounds.of("act.devourer.choke"), 10f, 0.5f);
                    inhaleRest = 520 - 40 * phase;
                    begin(Stage.CHOKE);
                    break;
                }
                if (stageTicks >= 110) {
                    inhaleRest = 520 - 40 * phase;
                    nextAct = 40;
                    begin(Stage.GRAZE);
                }
                break;
            case CHOKE:
                // Turn 0 freezes the heading, and speed falls toward 0 at up to 0.3 per tick.
                want = 0;
                turn = 0;
                if (stageTicks >= 70) {
                    nextAct = 30;
                    begin(Stage.GRAZE);
                }
                break;
            case DIVE: {
                want = 4.4;
                gain = 0.5;
                turn = 0.2;
                Vec3 flat = target == null ? Vec3.ZERO : new Vec3(target.x - at.x, 0, target.z - at.z);
                // The wish points mostly downward, leaning 0.35 horizontally toward the target:
                // normalising (0.35, −1) tilts it about 19 degrees from vertical.
                wish = (flat.lengthSqr() < 1.0 ? new Vec3(0, -1, 0)
                        : flat.normalize().scale(0.35).add(0, -1, 0)).normalize();
                if (stageTicks >= 34) {
                    begin(Stage.LURK);
                }
                break;
            }
            case LURK: {
                want = 3.2;
                gain = 0.3;
                turn = 0.16;
                // While lurking it hunts 110 blocks below the dive height, under where the target
                // will be after 30 ticks of its current pace.
                Vec3 goal = target == null ? centre : target.add(foe.pace.scale(30.0));
                wish = toward(new Vec3(goal.x, plane - 110.0, goal.z));
                if (stageTicks == 22 && target != null) {
                    Vec3 lead = foe.pace.scale(34.0);
                    // At tick 22 the breach point is fixed with a lead of 34 ticks of pace, capped
                    // at 110 blocks (12100 is 110 squared), and nearby players get a cue at it.
                    if (lead.lengthSqr() > 12100.0) {
                        lead = lead.normalize().scale(110.0);
                    }
                    breach = target.add(lead);
                    cue(level, "breach", breach, breach.subtract(at).normalize(), 34f);
                    sound(level, ModSounds.of("act.devourer.charge"), 10f, 0.7f);
                }
                if (stageTicks >= 56) {
                    // Begin clears breach, so the spot is captured first and restored afterward;
                    // with no fixed point it falls back to the target, then the centre.
                    Vec3 spot = breach != null ? breach : target != null ? target : centre;
                    begin(Stage.BREACH);
                    breach = spot;
                    sound(level, ModSounds.of("act.devourer.roar"), 12f, 0.7f);
                }
                break;
            }
            case BREACH: {
                want = 5.0;
                gain = 1.0;
                Vec3 ahead = (breach == null ? at.add(dir) : breach).subtract(at);
                // Steers hard while the point lies ahead and more than 3 blocks away (9 is 3
                // squared).
                if (ahead.dot(dir) > 0 && ahead.lengthSqr() > 9.0) {
                    turn = 0.35;
                    wish = ahead.normalize();
                } else {
                    // Passing the breach point: burst once, then fly straight.
                    if (turn > 0) {
                        burst(level, new BossParticle(BossParticle.Kind.RING, colour(phase), 14f), at, 1, 0, 0);
                        burst(level, new BossParticle(BossParticle.Kind.GRIT, 0xB9A482, 5f), at, 40, 5.0, 0.9);
                        burst(level, new BossParticle(BossParticle.Kind.SHARD, colour(phase), 4f), at, 24, 4.0, 0.8);
                        sound(level, ModSounds.of("act.devourer.breach"), 12f, 0.5f);
                    }
                    turn = 0;
                }
                // Ends after 60 ticks or once 46 blocks past the point, leaving two lumps in the
                // body as weak spots.
                if (stageTicks > 60 || ahead.dot(dir) < -46.0) {
                    lump(-1f);
                    lump(-3.6f);
                    diveRest = 620 - 60 * phase;
                    rest(50);
                }
                break;
            }
            case RECOVER:
                want = 1.3;
                turn = 0.06;
                // Aims for the point halfway back toward the centre horizontally, at the centre's
                // height.
                wish = toward(new Vec3(centre.x + (at.x - centre.x) * 0.5, centre.y, centre.z + (at.z - centre.z) * 0.5));
                if (stageTicks >= recover) {
                    begin(Stage.GRAZE);
                }
                break;
            case ROAR:
                want = 0.3;
                turn = 0.02;
                if (stageTicks >= 50) {
                    nextAct = 30;
                    begin(Stage.GRAZE);
                }
                break;
            default:
                break;
        }
    }

    private void rest(int ticks) {
        // Sets how long RECOVER lasts, and a shorter next-attack delay in later phases: 50 − 10 ×
        // phase ticks.
        this.recover = ticks;
        nextAct = 50 - 10 * phase;
        begin(Stage.RECOVER);
    }

    private Vec3 toward(Vec3 point) {
        // A point on top of the head keeps the current heading instead of normalising a zero
        // vector.
        Vec3 offset = point.subtract(at);
        return offset.lengthSqr() < 0.0001 ? dir : offset.normalize();
    }

    /** Cruises the ring eating rocks, and when hostile picks the next attack. */
    private void graze(ServerLevel level, BossCreature head) {
        // Chases a rock when food offers one, swallowing it once the maw or the head centre is
        // within 7.5 blocks (56.25 is 7.5 squared); otherwise it cruises the ring.
        want = hostile ? 1.6 : 0.8;
        turn = 0.05;
        DriftRock rock = food(level);
        Vec3 goal;
        if (rock != null) {
            Vec3 middle = rock.middle(level.getGameTime());
            goal = middle;
            want = hostile ? 2.4 : 1.3;
            turn = 0.08;
            if (maw().distanceToSqr(middle) < 56.25 || at.distanceToSqr(middle) < 56.25) {
                swallow(level, rock);
            }
        } else {
            // Advances the angle by want / RING radians, an arc of about want blocks per tick on
            // the 70-block ring.
            orbit += want / RING;
            goal = ring();
            // Fresh rocks are broken off only when not sated and with room in the belly, then
            // again after 40 ticks if hostile or 500 if calm.
            if (--feed <= 0 && sated <= 0 && lumps() < LUMPS) {
                crumble(level);
                feed = hostile ? 40 : 500;
            }
        }
        // The leash check comes last so it overrides both the rock and the ring.
        if (at.distanceToSqr(centre) > LEASH * LEASH) {
            goal = centre;
        }
        Vec3 side = dir.cross(new Vec3(0, 1, 0));
        Vec3 sway = side.lengthSqr() < 0.0001 ? new Vec3(1, 0, 0) : side.normalize();
        // A side-to-side weave of amplitude 0.22 with a period of about 2π / 0.09 ≈ 70 ticks,
        // added before normalising.
        wish = toward(goal).add(sway.scale(Math.sin(age * 0.09) * 0.22)).normalize();
        if (!hostile) {
            return;
        }
        Foe foe = pick(level);
        ShipEntity ship = ship(level, foe);
        if (foe == null || ship == null) {
            return;
        }
        Vec3 target = middle(ship);
        Vec3 flat = new Vec3(target.x - centre.x, 0, target.z - centre.z);
        // The ring slowly follows a foe that keeps away, but never strays too far from home.
        if (flat.lengthSqr() > 14400.0 && centre.add(flat.normalize().scale(0.3)).distanceToSqr(home) < STRAY * STRAY) {
            centre = centre.add(flat.normalize().scale(0.3));
        }
        // Attacks are tried in priority order: dive from phase 2 within 210 blocks, inhale from
        // phase 1 within 120, ram between 30 and 200, spit within 170. If none is ready, nextAct
        // stays at or below zero and the choice is retried every tick.
        if (--nextAct <= 0 && !head.busy()) {
            double distance = target.distanceTo(at);
            aim = foe.ship;
            if (phase >= 2 && diveRest <= 0 && distance < 210.0) {
                plane = at.y;
                tell(level, "devourer_dive");
                sound(level, ModSounds.of("act.devourer.dive"), 10f, 0.6f);
                begin(Stage.DIVE);
            } else if (phase >= 1 && inhaleRest <= 0 && distance < 120.0) {
                begin(Stage.INHALE_AIM);
            } else if (ramRest <= 0 && distance > 30.0 && distance < 200.0) {
                begin(Stage.RAM_AIM);
            } else if (spitRest <= 0 && distance < 170.0) {
                begin(Stage.SPIT);
            }
        }
    }

    /** The rock to chase, or null. */
    private @Nullable DriftRock food(ServerLevel level) {
        // Sated is counted down only here, so it drains only while grazing.
        if (sated > 0) {
            sated--;
            return null;
        }
        if (lumps() >= LUMPS) {
            return null;
        }
        // The current rock is kept while alive, not one of its own spat rocks, within the leash
        // and chased fewer than 240 ticks; otherwise it is marked dropped so the next search skips
        // it.
        if (food >= 0 && level.getEntity(food) instanceof DriftRock rock && rock.isAlive() && !spat.contains(food)) {
            if (rock.middle(level.getGameTime()).distanceToSqr(centre) < LEASH * LEASH && ++chase < 240) {
                return rock;
            }
            dropped = food;
        }
        food = -1;
        chase = 0;
        // A new search runs only on ages ending in 3 out of 20, picking the rock nearest the head
        // within 120 blocks (14400 is 120 squared) whose middle is inside the leash.
        if (age % 20 != 3) {
            return null;
        }
        DriftRock best = null;
        double bestSqr = 14400.0;
        long time = level.getGameTime();
        for (DriftRock candidate : level.getEntitiesOfClass(DriftRock.class, new AABB(at, at).inflate(120.0),
                other -> other.isAlive() && !spat.contains(other.getId()) && other.getId() != dropped)) {
            Vec3 middle = candidate.middle(time);
            double distanceSqr = middle.distanceToSqr(at);
            if (distanceSqr < bestSqr && middle.distanceToSqr(centre) < LEASH * LEASH) {
                bestSqr = distanceSqr;
                best = candidate;
            }
        }
        food = best == null ? -1 : best.getId();
        return best;
    }

    /** Breaks fresh rocks off ahead of the head to feed on. */
    private void crumble(ServerLevel level) {
        // Places two rocks when hostile or three when calm, about 24, 34 and 44 blocks ahead,
        // jittered ±6 blocks across and ±4 vertically. About a third are pallasite, and each
        // drifts slowly along the heading.
        int count = hostile ? 2 : 3;
        for (int i = 0; i < count; i++) {
            Vec3 spot = at.add(dir.scale(24.0 + i * 10.0))
                    .add((random.nextDouble() - 0.5) * 12.0, (random.nextDouble() - 0.5) * 8.0,
                            (random.nextDouble() - 0.5) * 12.0);
            DriftRock rock = ticking(level, spot)
                    ? ModEntities.DRIFT_ROCK.get().create(level, EntitySpawnReason.EVENT) : null;
            if (rock != null) {
                DriftRocks.shape(rock, random.nextInt(3) == 0 ? AsteroidField.Kind.PALLASITE : AsteroidField.Kind.METAL,
                        false);
                Vec3 base = spot.subtract(0, rock.boxHeight() * 0.5, 0);
                rock.snapTo(base.x, base.y, base.z, 0f, 0f);
                rock.launch(base,
                        dir.scale(0.03)
                                .add(random.nextGaussian() * 0.01, random.nextGaussian() * 0.01, random.nextGaussian() * 0.01),
                        new Vec3(random.nextGaussian(), random.nextGaussian(), random.nextGaussian()),
                        0.03 + random.nextDouble() * 0.04);
                level.addFreshEntity(rock);
                // The first rock placed becomes food only when nothing else is being chased.
                if (food < 0) {
                    food = rock.getId();
                }
                burst(level, new BossParticle(BossParticle.Kind.GRIT, 0xB9A482, 2.4f), spot, 8, 1.2, 0.2);
            }
        }
    }

    /** Eats a rock (or nothing) and starts a lump down the body. */
    private void swallow(ServerLevel level, @Nullable DriftRock rock) {
        // A null rock still counts as a meal: sated is set to 160 ticks when hostile or 60 when
        // calm, and a lump is added.
        if (rock != null) {
            Vec3 middle = rock.middle(level.getGameTime());
            burst(level, new BossParticle(BossParticle.Kind.GRIT, 0xB9A482, 2.4f), middle, 18, 1.6, 0.3);
            burst(level, new BossParticle(BossParticle.Kind.SHARD, colour(phase), 1.6f), middle, 8, 1.2, 0.25);
            rock.discard();
        }
        food = -1;
        sated = hostile ? 160 : 60;
        // A lump starting at -1.2 reaches lit range of link 0 (above -0.62) after about 0.58 × 11
        // ≈ 6 ticks.
        lump(-1.2f);
        sound(level, ModSounds.of("act.devourer.swallow"), 8f, 0.5f);
        Creature head = head(level);
        if (head != null && stage == Stage.GRAZE) {
            head.triggerAnim("attack", "attack");
        }
    }

    private void lump(float start) {
        // Takes the first empty slot; with all LUMPS slots full the new lump is dropped.
        for (int i = 0; i < LUMPS; i++) {
            if (lumps[i] < -100f) {
                lumps[i] = start;
                return;
            }
        }
    }

    /** Draws small rocks in front of the maw toward it, swallowing those that reach it. */
    private void gulp(ServerLevel level) {
        // Rocks within 8 blocks of the mouth are swallowed while the belly has room. Farther rocks
        // within the 70-block box are shoved 0.22 per pull toward the mouth, but only when small
        // and in front of the head.
        Vec3 mouth = maw();
        long time = level.getGameTime();
        for (DriftRock rock : level.getEntitiesOfClass(DriftRock.class, new AABB(mouth, mouth).inflate(70.0),
                Entity::isAlive)) {
            Vec3 pull = mouth.subtract(rock.middle(time));
            double length = pull.length();
            if (length < 8.0) {
                if (lumps() < LUMPS) {
                    swallow(level, rock);
                }
                continue;
            }
            // A dot above 0.3 means the rock lies within about 72 degrees of the heading as seen
            // from the mouth.
            if (pull.scale(-1.0 / length).dot(dir) > 0.3 && !rock.big()) {
                rock.shove(pull.scale(0.22 / length));
            }
        }
    }

    /** Spits a spiral of rocks at where the foe will be. */
    private void volley(ServerLevel level, Foe foe, Vec3 target) {
        // Fires 5 + phase rocks. Flight time is distance / RUBBLE_SPEED ticks and the aim leads by
        // that many ticks of pace, at most 40: a target 68 blocks away is led by 20 ticks.
        Vec3 mouth = maw();
        int count = 5 + phase;
        double flight = target.distanceTo(mouth) / RUBBLE_SPEED;
        Vec3 forward = target.add(foe.pace.scale(Math.min(40.0, flight))).subtract(mouth).normalize();
        Vec3 cross = forward.cross(new Vec3(0, 1, 0));
        Vec3 right = cross.lengthSqr() < 0.0001 ? new Vec3(1, 0, 0) : cross.normalize();
        Vec3 up = right.cross(forward);
        for (int i = 0; i < count; i++) {
            DriftRock rock = ModEntities.DRIFT_ROCK.get().create(level, EntitySpawnReason.EVENT);
            if (rock == null) {
                return;
            }
            DriftRocks.shape(rock, i % 3 == 0 ? AsteroidField.Kind.PALLASITE : AsteroidField.Kind.METAL, false);
            double spread = i == 0 ? 0.0 : 0.075;
            // The first rock flies straight; each later one is offset 0.075 off the aim and turned
            // 2.399963 radians further around it than the one before.
            double angle = i * 2.399963;
            Vec3 heading = forward.add(right.scale(Math.cos(angle) * spread)).add(up.scale(Math.sin(angle) * spread))
                    .normalize();
            // Starts are staggered 0.8 blocks further out per rock, and each is lowered by half
            // its height so its middle lies on the line.
            Vec3 start = mouth.add(heading.scale(2.0 + i * 0.8)).subtract(0, rock.boxHeight() * 0.5, 0);
            rock.snapTo(start.x, start.y, start.z, 0f, 0f);
            rock.launch(start, heading.scale(RUBBLE_SPEED * (0.92 + random.nextDouble() * 0.16)),
                    new Vec3(random.nextGaussian(), random.nextGaussian(), random.nextGaussian()),
                    0.1 + random.nextDouble() * 0.1);
            level.addFreshEntity(rock);
            // Recording the rock keeps food from chasing it and lets rubble test it against ships.
            spat.add(rock.getId());
            spatBorn.add(age);
        }
        burst(level, new BossParticle(BossParticle.Kind.GRIT, 0xB9A482, 2.6f), mouth, 24, 2.0, 0.6);
        sound(level, ModSounds.of("act.devourer.volley"), 8f, 0.6f);
    }

    /** Spat rocks hit ships they touch; stale ones slow down and are forgotten. */
    private void rubble(ServerLevel level) {
        long time = level.getGameTime();
        // Iterates backward so removing an entry does not shift the ones still to be visited.
        for (int i = spat.size() - 1; i >= 0; i--) {
            if (level.getEntity(spat.getInt(i)) instanceof DriftRock rock && rock.isAlive()) {
                Vec3 spot = rock.middle(time);
                boolean hit = false;
                for (Foe foe : foes.values()) {
                    ShipEntity ship = ship(level, foe);
                    if (ship == null
                            || !(middle(ship).distanceToSqr(spot) < Mth.square(2.4 + ship.getBbWidth() * 0.5))) {
                        continue;
                    }
                    wound(level, ship, foe, RUBBLE_HIT, rock.drift(time).scale(0.25));
                    burst(level, new BossParticle(BossParticle.Kind.GRIT, 0xB9A482, 2f), spot, 12, 0.8, 0.3);
                    rock.discard();
                    hit = true;
                    break;
                }
                // A rock that hits nothing within 70 ages is slowed to 1.2% of its drift and
                // forgotten, after which food may chase it as food.
                if (hit || age - spatBorn.getInt(i) > 70) {
                    if (!hit) {
                        rock.launch(rock.at(time), rock.drift(time).scale(0.012),
                                new Vec3(random.nextGaussian(), random.nextGaussian(), random.nextGaussian()), 0.03);
                    }
                    spat.removeInt(i);
                    spatBorn.removeInt(i);
                }
            } else {
                spat.removeInt(i);
                spatBorn.removeInt(i);
            }
        }
    }

    /** Body contact damage: mill while inhaling, ram and breach with the head, scrapes along the links. */
    private void harm(ServerLevel level, BossCreature head) {
        // The ROAR stage deals no contact damage.
        if (foes.isEmpty() || stage == Stage.ROAR) {
            return;
        }
        boolean charging = stage == Stage.RAM || stage == Stage.BREACH;
        for (Foe foe : foes.values()) {
            ShipEntity ship = ship(level, foe);
            if (ship == null || ship.kit().wrecked()) {
                continue;
            }
            Vec3 hull = middle(ship);
            double half = ship.getBbWidth() * 0.5;
            // While inhaling, only the mill applies: a ship within 6.5 blocks plus half its width
            // of the mouth is bitten every 10 ticks. The third bite throws it forward and ends the
            // inhale.
            if (stage == Stage.INHALE) {
                if (age % 10 == 0 && hull.distanceToSqr(maw()) < Mth.square(6.5 + half)) {
                    foe.bites++;
                    wound(level, ship, foe, MILL_HIT, foe.bites >= 3 ? dir.scale(2.6) : Vec3.ZERO);
                    if (foe.bites >= 3) {
                        inhaleRest = 520 - 40 * phase;
                        nextAct = 40;
                        begin(Stage.GRAZE);
                        // Returns at once because begin has left INHALE, so the remaining foes are
                        // not milled or rammed this tick.
                        return;
                    }
                }
                continue;
            }
            // Pause stops repeated body blows: 40 ticks after a ram or breach, 12 after a scrape.
            if (foe.pause > 0) {
                continue;
            }
            // Contact is tested along the whole step from before to at, so a head moving 5 blocks
            // a tick cannot pass through a ship between ticks.
            if (charging && segment(hull, before, at) < Mth.square(HEAD_REACH + half)) {
                Vec3 offset = hull.subtract(at);
                Vec3 sideways = offset.subtract(dir.scale(offset.dot(dir)));
                Vec3 away = sideways.lengthSqr() < 0.0001 ? new Vec3(0, 1, 0) : sideways.normalize();
                wound(level, ship, foe, stage == Stage.BREACH ? BREACH_HIT : RAM_HIT,
                        dir.scale(1.6).add(away.scale(1.2)));
                foe.pause = 40;
                continue;
            }
            // Scrapes are tested every 4 ticks and never while underground; only the first link in
            // contact wounds the ship.
            if (age % 4 == 0 && stage != Stage.DIVE && stage != Stage.LURK) {
                for (int i = 0; i < LINKS; i++) {
                    Vec3 spot = along(NECK + GAP * i);
                    if (spot.distanceToSqr(hull) < Mth.square(LINK_REACH + half)) {
                        Vec3 away = hull.subtract(spot);
                        wound(level, ship, foe, SCRAPE_HIT,
                                away.lengthSqr() < 0.0001 ? Vec3.ZERO : away.normalize().scale(0.7));
                        foe.pause = 12;
                        break;
                    }
                }
            }
        }
    }

    /** Squared distance from a point to the segment between two others. */
    private static double segment(Vec3 point, Vec3 from, Vec3 to) {
        // Projects the point onto the segment, clamped to its ends; a zero-length segment measures
        // from its start.
        Vec3 span = to.subtract(from);
        double lengthSqr = span.lengthSqr();
        return point.distanceToSqr(from.add(span.scale(lengthSqr < 1e-9 ? 0.0
                : Mth.clamp(point.subtract(from).dot(span) / lengthSqr, 0.0, 1.0))));
    }

    private void wound(ServerLevel level, ShipEntity ship, Foe foe, float damage, Vec3 knock) {
        // The damage value decides which blow is counted, so a blow whose damage matches none of
        // the first four constants counts as a mill blow.
        blows[damage == RAM_HIT ? 0 : damage == BREACH_HIT ? 1 : damage == RUBBLE_HIT ? 2 : damage == SCRAPE_HIT ? 3 : 4]++;
        ShipUpkeep.damage(level, ship, damage);
        if (knock.lengthSqr() > 1e-6 && ship.pilot() instanceof ServerPlayer player) {
            Services.NETWORK.sendIfAccepted(player,
                    new SpaceCuePayload(SpaceCuePayload.Kind.DEVOURER, ship.getX(), ship.getY(), ship.getZ(),
                            (float) knock.x, (float) knock.y, (float) knock.z, damage, "knock"));
        }
        if (ship.kit().wrecked()) {
            ModCommon.LOGGER.debug("Devourer: wrecks the ship of {} ({})", foe.pilot, stage);
        }
    }

    /** A ship weapon hit: weighs it by where it landed and passes it to the head. */
    private void struck(ServerLevel level, Creature creature, ShipEntity ship, ServerPlayer player, float damage, Vec3 impact) {
        // Hits during DIVE, LURK or ROAR, or while the head is busy, get factor 0 and change
        // nothing but the anger, the calm reset and the foe entry. Plate hits deal 8%: 20 damage
        // becomes 1.6 before crew scaling.
        if (!(head(level) instanceof DevourerHead head) || head.isDeadOrDying()) {
            return;
        }
        if (!hostile) {
            anger(level);
        }
        calm = 0;
        Foe foe = foes.get(ship.getId());
        if (foe == null) {
            foe = new Foe(ship.getId(), player.getUUID(), ship.position());
            foes.put(ship.getId(), foe);
        }
        float factor;
        if (stage != Stage.DIVE && stage != Stage.LURK && stage != Stage.ROAR && !head.busy()) {
            if (creature == head) {
                // The front counts as more than 1 block ahead of the head centre along the
                // heading.
                boolean front = impact.subtract(at).dot(dir) > 1.0;
                factor = (stage == Stage.INHALE || stage == Stage.CHOKE) && front ? THROAT
                        : stage == Stage.SPIT && stageTicks >= 14 && front ? 1f : PLATE;
            } else {
                // Decodes the link number packed into the low four bits by refill and place; a
                // link holding a lump takes full damage.
                int slot = (creature.slot() & 0xF) - 1;
                factor = slot >= 0 && slot < LINKS && lit(slot) ? 1f : PLATE;
            }
        } else {
            factor = 0;
        }
        // A plate hit can still count as weak when the shot line passes within 4.2 blocks (17.64
        // is 4.2 squared) of a lump. The line runs from 2 blocks behind the impact to 10 past it,
        // pointing from the ship's middle through the impact.
        if (factor > 0 && factor < 1) {
            // A shot whose line passes close to a lump counts as a weak-spot hit.
            Vec3 offset = impact.subtract(middle(ship));
            Vec3 shot = offset.lengthSqr() < 0.0001 ? dir : offset.normalize();
            Vec3 from = impact.subtract(shot.scale(2.0));
            Vec3 to = impact.add(shot.scale(10.0));
            search:
            for (float lump : lumps) {
                if (lump <= -100f) {
                    continue;
                }
                for (int ahead = 0; ahead <= 8; ahead += 2) {
                    // Each lump is checked at five offsets: ahead 0, 2, 4, 6 and 8, sampling the
                    // trail at NECK + GAP × (lump − ahead / 11) + speed × ahead. A lump at 2.0
                    // with ahead 4 and speed 1.6 gives 6.6 + 5.2 × 1.636 + 6.4 ≈ 21.5 blocks back.
                    if (segment(along(Math.max(0.0, NECK + GAP * (lump - ahead / LUMP_TICKS)) + speed * ahead), from, to)
                            < 17.64) {
                        factor = 1f;
                        break search;
                    }
                }
            }
        }
        // A blocked hit with factor 0 returns here, so its pilot joins neither fighters nor crew.
        if (factor < 0.5f) {
            level.broadcastEntityEvent(creature, (byte) 91);
            if (factor <= 0) {
                return;
            }
        } else {
            if (++sparks % 2 == 0) {
                burst(level, new BossParticle(BossParticle.Kind.SHARD, colour(phase), 1.8f), impact, 6, 0.6, 0.35);
                burst(level, new BossParticle(BossParticle.Kind.SPARK, 0xFFFFFF, 1.6f), impact, 3, 0.4, 0.3);
            }
            ProgressManager.grant(player, WEAK);
        }
        // The pilot is enlisted before scale() is read, so a second pilot's first hit is already
        // divided by 1.5.
        fighters.add(player.getUUID());
        enlist(level, player.getUUID());
        // Final damage is scaled by the factor, then divided by the crew scale: 20 damage on plate
        // with two pilots gives 20 × 0.08 / 1.5 ≈ 1.07.
        float dealt = damage * factor / scale();
        if (factor >= 0.5f) {
            weakHits++;
        } else {
            plateHits++;
        }
        dealtSum += dealt;
        // Threat grows by at least a quarter of the raw damage, so plate hits still draw
        // attention: 20 damage adds at least 5.
        foe.threat += Math.max(dealt, damage * 0.25f);
        // Only throat hits, with factor above 1, count toward choking.
        if (stage == Stage.INHALE && factor > 1f) {
            throatHurt += dealt;
        }
        head.wound(level,
                new DamageSource(level.registryAccess().lookupOrThrow(Registries.DAMAGE_TYPE).getOrThrow(PULSE),
                        ship, player),
                dealt);
    }

    /** Enters a new phase. */
    private void roar(ServerLevel level) {
        // The belly is emptied so no weak spots remain into the new phase. Phase 1 makes the
        // inhale ready after 60 ticks and phase 2 the dive; the other rests are only raised to a
        // minimum.
        begin(Stage.ROAR);
        Arrays.fill(lumps, -1000f);
        ramRest = Math.max(ramRest, 90);
        spitRest = Math.max(spitRest, 120);
        inhaleRest = phase == 1 ? 60 : Math.max(inhaleRest, 200);
        diveRest = phase == 2 ? 60 : diveRest;
        tell(level, "devourer_phase_" + phase);
        burst(level, new BossParticle(BossParticle.Kind.RING, colour(phase), 16f), at, 1, 0, 0);
        burst(level, new BossParticle(BossParticle.Kind.RING, colour(phase), 9f), at, 1, 0, 0);
        burst(level, new BossParticle(BossParticle.Kind.SPARK, colour(phase), 5f), at, 40, 4.0, 0.9);
        burst(level, new BossParticle(BossParticle.Kind.SHARD, 0x8F7557, 4f), at, 24, 5.0, 0.6);
        ModCommon.LOGGER.debug("Devourer: phase {} at health {}", phase, health);
    }

    /** The death sequence: links burst one by one from the head back. */
    private void die(ServerLevel level, BossCreature head) {
        // The first call sets everything up once: marking the log slain for a recorded beast and
        // handing loot to fighters. Later calls only advance the countdown.
        if (stage != Stage.DYING) {
            begin(Stage.DYING);
            dying = 0;
            health = 0;
            speed = 0;
            Moments.play(level, "devourer/fall", at, colour(phase), head.getYRot(), head, null, 0);
            tell(level, "devourer_fall");
            sound(level, ModSounds.layer(SoundEvents.RAVAGER_DEATH), 14f, 0.5f);
            if (!summoned) {
                DevourerLog.of(level).slain(level);
            }
            shares(level, head);
            ModCommon.LOGGER.debug("Devourer: slain at {}, fighters {}", at, fighters.size());
        }
        dying++;
        boolean left = false;
        for (int i = 0; i < LINKS; i++) {
            Creature link = link(level, i);
            if (link != null) {
                left = true;
                // Link i bursts when the countdown reaches 6 + 6i: link 0 at 6 ticks, link 7 at
                // 48.
                if (dying == 6 + i * 6 && link.isAlive()) {
                    link.setMood((byte) 2);
                    link.hurtServer(level, level.damageSources().genericKill(), Float.MAX_VALUE);
                    Vec3 spot = link.position().add(0, 4.0, 0);
                    burst(level, new BossParticle(BossParticle.Kind.RING, colour(phase), 9f), spot, 1, 0, 0);
                    burst(level, new BossParticle(BossParticle.Kind.SHARD, 0x8F7557, 4f), spot, 14, 3.0, 0.5);
                    burst(level, new BossParticle(BossParticle.Kind.SPARK, colour(phase), 4f), spot, 10, 2.0, 0.6);
                    sound(level, ModSounds.layer((Holder<SoundEvent>) SoundEvents.GENERIC_EXPLODE), 6f, 0.7f + i * 0.05f);
                }
            }
        }
        // The beast is finished once no links remain and more than 80 death ticks have passed.
        if (!left && dying > 80) {
            done = true;
        }
    }

    /** Hands loot to every fighter except the one who landed the kill. */
    private void shares(ServerLevel level, BossCreature head) {
        // Only fighters online in this level get a share, and the player last recorded as hurting
        // the head is skipped.
        Player killer = head.getLastHurtByPlayer();
        for (UUID pilot : fighters) {
            ServerPlayer player = level.getServer().getPlayerList().getPlayer(pilot);
            if (player != null && player != killer && player.level() == level) {
                for (ItemStack stack : new ItemStack[] {new ItemStack(item("millstone_heart")),
                        new ItemStack(item("raw_osmiridium"), 4), new ItemStack(item("pallasite_olivine"), 3)}) {
                    if (!stack.isEmpty()) {
                        // Loot goes into the ship's storage first when riding a ship, then into
                        // the inventory; anything left over is dropped at the player.
                        ItemStack left = player.getVehicle() instanceof ShipEntity ship
                                ? ShipRecords.store(ship, stack) : stack;
                        if (!left.isEmpty() && !player.getInventory().add(left)) {
                            player.spawnAtLocation(level, left);
                        }
                    }
                }
                Services.NETWORK.sendIfAccepted(player,
                        SpaceCuePayload.of(SpaceCuePayload.Kind.FAUNA, at.x, at.y, at.z, 0f,
                                "devourer_share|belt_devourer|"));
            }
        }
    }

    private static Item item(String name) {
        // An unknown name yields air, whose stacks are empty and skipped by shares.
        Item value = BuiltInRegistries.ITEM.getValue(ModCommon.id(name));
        return value == null ? Items.AIR : value;
    }

    private void tell(ServerLevel level, String cue) {
        // Only players within 320 blocks of the head get the cue, tagged with the phase and the
        // boss name.
        for (ServerPlayer player : level.players()) {
            if (player.position().distanceToSqr(at) < 320 * 320) {
                Services.NETWORK.sendIfAccepted(player,
                        SpaceCuePayload.of(SpaceCuePayload.Kind.FAUNA, at.x, at.y, at.z, phase, cue + "|belt_devourer|"));
            }
        }
    }

    private void cue(ServerLevel level, String cue, Vec3 spot, Vec3 facing, float size) {
        // Sends a cue centred on the given spot rather than the head, to players within 320 blocks
        // of that spot.
        for (ServerPlayer player : level.players()) {
            if (player.position().distanceToSqr(spot) < 320 * 320) {
                Services.NETWORK.sendIfAccepted(player,
                        new SpaceCuePayload(SpaceCuePayload.Kind.DEVOURER, spot.x, spot.y, spot.z, (float) facing.x,
                                (float) facing.y, (float) facing.z, size, cue));
            }
        }
    }

    private void burst(ServerLevel level, BossParticle particle, Vec3 spot, int count, double spread, double speed) {
        // Particles are sent player by player to those within 240 blocks of the spot.
        for (ServerPlayer player : level.players()) {
            if (player.position().distanceToSqr(spot) < 240 * 240) {
                level.sendParticles(player, particle, true, false, spot.x, spot.y, spot.z, count, spread, spread, spread,
                        speed);
            }
        }
    }

    private void sound(ServerLevel level, SoundEvent event, float volume, float pitch) {
        // Sounds always play from the head's position in the hostile category.
        level.playSound(null, at.x, at.y, at.z, event, SoundSource.HOSTILE, volume, pitch);
    }

    /** Scanner marks: the beast itself and, for the recorded one, its trail. */
    private static void scan(ServerLevel level, ServerPlayer player, Vec3 from, double range, Consumer<ScanMark> marks) {
        // Nothing is marked unless the log says the beast is present or a summoned beast is
        // active. A summoned beast shows only its own position.
        DevourerLog log = DevourerLog.of(level);
        Devourer beast = ALL.get(level);
        if (!log.present(level) && (beast == null || !beast.summoned)) {
            return;
        }
        if (beast != null && beast.summoned) {
            if (beast.at.distanceToSqr(from) <= range * range) {
                marks.accept(new ScanMark(ScanMark.Kind.OTHER, beast.at.x, beast.at.y, beast.at.z,
                        "entity.unbound.belt_devourer", "space.unbound.devourer.feeding", 60f));
            }
            return;
        }
        // A recorded beast is shown where it is if active, or at its lair, and three trail points
        // from the log are marked whenever they are in range.
        Vec3 spot = beast != null ? beast.at : DevourerLog.lair(level, log.number());
        if (spot.distanceToSqr(from) <= range * range) {
            marks.accept(new ScanMark(ScanMark.Kind.OTHER, spot.x, spot.y, spot.z, "entity.unbound.belt_devourer",
                    "space.unbound.devourer.feeding", 60f));
        }
        for (int i = 1; i <= 3; i++) {
            Vec3 trail = DevourerLog.trail(level, log.number(), i);
            if (trail.distanceToSqr(from) <= range * range) {
                marks.accept(new ScanMark(ScanMark.Kind.OTHER, trail.x, trail.y, trail.z,
                        "space.unbound.devourer.trail", "space.unbound.devourer.trail." + i, 90f));
            }
        }
    }
}
