package me.welbevik.unbound.space.anomaly;

import it.unimi.dsi.fastutil.ints.IntArrayList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.function.Consumer;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.creature.Creature;
import me.welbevik.unbound.creature.boss.BossParticle;
import me.welbevik.unbound.gear.ability.DawnAbility;
import me.welbevik.unbound.gear.perk.LanternPerk;
import me.welbevik.unbound.network.AnomalyCuePayload;
import me.welbevik.unbound.network.BlindSpotPayload;
import me.welbevik.unbound.progress.Progress;
import me.welbevik.unbound.progress.ProgressManager;
import me.welbevik.unbound.registry.ModEntities;
import me.welbevik.unbound.registry.ModItems;
import me.welbevik.unbound.registry.ModSounds;
import me.welbevik.unbound.space.ShipEntity;
import me.welbevik.unbound.space.SpaceMap;
import me.welbevik.unbound.space.depths.DepthsPlaces;
import me.welbevik.unbound.space.realm.RealmLayouts;
import me.welbevik.unbound.space.realm.RealmSpaces;
import me.welbevik.unbound.space.rift.RiftSites;
import me.welbevik.unbound.space.scan.ScanMark;
import me.welbevik.unbound.space.scan.ScanSources;
import me.welbevik.unbound.space.ship.ShipUpkeep;
import me.welbevik.unbound.worldgen.DriftLayout;
import me.welbevik.unbound.worldgen.GeodeShape;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Blind spots: a periodic anomaly in the solar system, the Interrift and the Depths, seen only by
 * players who have beaten the last boss.
 *
 * <p>Each appearance has five nodes around its centre. Players kindle the nodes with their light,
 * then hold their light on the Maw at the centre until it is cleared. Meanwhile the spot breathes:
 * after an inhale warning it exhales, blasting players who are not sheltered by a lit node and
 * dropping one lit node back to an ember. Shades guard the nodes and eat light that comes near
 * them. Lit nodes and the cleared flag are kept in {@link BlindSpotLog}.
 */
public final class BlindSpots {

    /** Progress key of the last boss; only its victors see blind spots. */
    public static final String VICTORY = "boss/starless";

    /** Nodes around each spot. */
    public static final int NODES = 5;

    /** Base distance of the nodes from the centre. */
    public static final double RING = 56;

    /** Range within which victors bank visits; also the radius of the scan mark. */
    public static final double DARK = 210;

    /** Players within this range of the centre are tracked by the spot. */
    public static final double WAKE = 420;

    /** Players within this range of the centre can work nodes and the Maw. */
    public static final double WORK = 150;

    /** Ticks between appearances. */
    public static final long PERIOD = 120000L;

    /** Random spread of each appearance's start. */
    public static final long JITTER = 24000L;

    /** How long each appearance lasts. */
    public static final long LENGTH = 48000L;

    // -- node states ----------------------------------------------------------

    public static final int UNLIT = 0, EMBER = 1, LIT = 2;

    /** Light reach from a piloted ship and on foot. */
    public static final double SHIP_REACH = 28, FOOT_REACH = 10;

    /** Minimum light reach while Dawn is held. */
    public static final double DAWN_REACH = 18;

    /** Cosine of the half-angle a player must keep their light inside to work a node. */
    public static final double CONE = 0.96;

    /** Shades this close to a light or its target node swallow it. */
    public static final double EATS = 8;

    // -- the dark -------------------------------------------------------------

    /** Radius around a lit node in which shades are burned. */
    public static final double BURNS = 13;

    /** Damage a lit node deals to a shade inside its radius. */
    public static final float BURN_HURT = 13.0F;

    /** Ticks of held light to light an unlit node, and to relight an ember. */
    public static final int KINDLE_TICKS = 120;
    /**
     * Relighting an ember takes a third of the time of a fresh kindle.
     */
    public static final int EMBER_TICKS = 40;

    /**
     * Glow lost per tick by an unworked or eaten node while a player is within 60 of it.
     */
    private static final float FADE = 0.002F;

    /**
     * Glow lost per tick by an unworked node with no player within 60 of it.
     */
    private static final float LEFT_FADE = 0.01F;

    // -- the Maw --------------------------------------------------------------

    /** Ticks of held light to clear the Maw. */
    public static final int MAW_TICKS = 200;

    /** How fast the Maw heals per tick while nobody aims at it. */
    private static final float MAW_FADE = 0.0005F;

    // -- the breath -----------------------------------------------------------

    /** Ticks from the breath being owed until the exhale. */
    public static final int EXHALE = 1400;

    /** Warning ticks between the inhale and the exhale. */
    public static final int INHALE = 100;

    /** Ticks taken off the exhale clock when a fresh node is lit. */
    public static final int ANSWER = 160;

    /** Exhale reach from the centre, and the shelter radius around a lit node. */
    public static final double BLAST = 110;
    public static final double SHELTER = 18;

    /** Ticks a blasted player stays dazed. */
    public static final int DAZE = 120;

    /** Exhale damage to a ship, or to a player without one. */
    public static final float BLAST_HULL = 12;
    public static final float BLAST_HURT = 6;

    /** Glow at which a node being kindled calls shades, and how many it calls. */
    public static final float CALL = 0.5F;
    /**
     * CALL_FEW below three lit nodes, CALL_MANY from three up.
     */
    public static final int CALL_FEW = 1, CALL_MANY = 2;

    /** Ticks an ember lasts before it goes out. */
    public static final int EMBER_LIFE = 900;

    /** Maw progress at which the fully lit spot inhales. */
    public static final float GASP = 0.5F;

    // -- guards, the read, reward ---------------------------------------------

    /** The most shades alive at once. */
    public static final int CAP = 8;

    /** Distance from an unlit node at which its guards spawn. */
    public static final double GUARD_WAKE = 60;

    /** Reward counts: shadow clots, returned lights and realm supply. */
    public static final int CLOTS = 3, LIGHTS = 2, SUPPLY = 8;

    /**
     * Work runs every STEP game ticks, so every per-tick rate is multiplied by STEP.
     */
    private static final int STEP = 5;

    /** Entity tag on the spot's shades. */
    private static final String TAG = "blind_spot";

    /**
     * RGB colours for cold particles (shades, blasts) and warm ones (lit nodes, burns).
     */
    private static final int COLD = 0x6F82FF, WARM = 0xFFD070;

    /**
     * Added to spot time in every realm and level; summon sets it.
     */
    public static long shift;

    /** Which realms carry a blind spot. */
    public enum Realm {
        /**
         * First appearances are staggered 36000 ticks apart.
         */
        SOLAR("solar", 401, 12_000),
        RIFT("rift", 402, 48_000),
        DEPTHS("depths", 403, 84_000);

        /** Used in progress keys. */
        private final String id;
        /** Mixed into every position hash, so the realms' spots differ. */
        private final int salt;
        /** First appearance, staggered between realms. */
        private final long offset;

        Realm(String id, int salt, long offset) {
            this.id = id;
            this.salt = salt;
            this.offset = offset;
        }

        public String id() {
            return id;
        }

        public ResourceKey<Level> space() {
            return switch (this) {
                case SOLAR -> SpaceMap.SOLAR_SYSTEM;
                case RIFT -> RealmSpaces.INTERRIFT;
                case DEPTHS -> RealmSpaces.DEPTHS;
            };
        }

        /** Null wherever no blind spot lives. */
        public static @Nullable Realm of(ResourceKey<Level> space) {
            if (SpaceMap.SOLAR_SYSTEM.equals(space)) return SOLAR;
            if (RealmSpaces.INTERRIFT.equals(space)) return RIFT;
            if (RealmSpaces.DEPTHS.equals(space)) return DEPTHS;
            return null;
        }

        /** The realm's own currency, handed out on discovery and clearing. */
        public Item supply() {
            return switch (this) {
                case SOLAR -> ModItems.STARDUST.get();
                case RIFT -> ModItems.VOID_SHARD.get();
                case DEPTHS -> ModItems.DEEP_EMBER.get();
            };
        }
    }

    /** One appearance: its time window, its centre and its nodes. */
    public record Spot(Realm realm, long index, long start, long end, Vec3 centre, Vec3[] nodes) {

        /**
         * Half-open window: the end tick itself is already outside.
         */
        public boolean active(long time) {
            return time >= start && time < end;
        }

        public Vec3 node(int slot) {
            return nodes[slot];
        }

        /** Granted to a player once this spot is cleared. */
        public String passKey() {
            return "blind/" + realm.id + "/" + index;
        }

        /** Granted to a player who found this spot. */
        public String trackedKey() {
            return Anomaly.BLIND_SPOT.trackedKey() + "/" + realm.id + "/" + index;
        }
    }

    // -- position -------------------------------------------------------------

    private static final Spot[][] CACHE = new Spot[Realm.values().length][4];

    static {
        // Registers the scan for each realm's space when the class loads.
        for (Realm realm : Realm.values()) {
            ScanSources.register(realm.space(), BlindSpots::scan);
        }
    }

    private BlindSpots() {
    }

    /** Spot time in a level, including the shift set by {@link #summon}. */
    public static long time(Level level) {
        return Passes.time(level) + shift;
    }

    private static Spot spot(Realm realm, long index) {
        // Four slots per realm, chosen by the low two bits of the index. The consecutive indices
        // next() walks therefore land in different slots. A hit requires the stored index to
        // match, since index 5 reuses index 1's slot.
        Spot cached = CACHE[realm.ordinal()][(int) (index & 3)];
        if (cached != null && cached.index == index) return cached;

        // Example: RIFT index 1 with a hash of 0.5 starts at 48000 + 120000 + 12000 = 180000 and
        // ends at 228000.
        long birth = realm.offset + index * PERIOD
                + Math.round(PlanetNine.hash(index, realm.salt) * JITTER);
        double yaw = PlanetNine.hash(index, realm.salt + 1) * Math.PI * 2;
        double reach = PlanetNine.hash(index, realm.salt + 2);
        double radius;
        double y;
        if (realm == Realm.SOLAR) {
            double band = PlanetNine.hash(index, realm.salt + 4);
            // Three distance bands chosen by band. Taking reach as 0.5 gives radii of 7900, 10800
            // or 14050.
            radius = band < 0.34 ? 7000 + reach * 1800 : band < 0.6 ? 10_300 + reach * 1000 : 12_800 + reach * 2500;
            y = (PlanetNine.hash(index, realm.salt + 3) - 0.5) * 220;
        } else {
            radius = 2600 + reach * 2200;
            y = (PlanetNine.hash(index, realm.salt + 3) - 0.5) * 110;
        }

        Vec3 centre = new Vec3(Math.cos(yaw) * radius, y, Math.sin(yaw) * radius);
        Vec3[] nodes = nodes(realm, index, centre);
        if (realm != Realm.SOLAR) {
            // Step around the circle by the golden angle until the spot is clear of the realm's sites.
            for (int attempt = 1; attempt < 12 && !free(realm, centre, nodes); attempt++) {
                double next = yaw + attempt * 2.399963;
                centre = new Vec3(Math.cos(next) * radius, y, Math.sin(next) * radius);
                nodes = nodes(realm, index, centre);
            }
        }
        // Only eleven retries are made. If none is clear the last candidate is used, and it is
        // never tested.
        Spot spot = new Spot(realm, index, birth, birth + LENGTH, centre, nodes);
        CACHE[realm.ordinal()][(int) (index & 3)] = spot;
        return spot;
    }

    private static Vec3[] nodes(Realm realm, long index, Vec3 centre) {
        // Nodes are spaced evenly, 72 degrees apart, starting at a per-spot phase.
        Vec3[] nodes = new Vec3[NODES];
        double phase = PlanetNine.hash(index, realm.salt + 10) * Math.PI * 2;
        for (int slot = 0; slot < NODES; slot++) {
            double spread = phase + slot * Math.PI * 2 / NODES;
            // Hashing index * 8 + slot gives each node its own input, with no overlap between
            // spots for slots under 8. A hash of 0.5 puts a node exactly RING (56) out.
            double distance = RING * (0.82 + 0.36 * PlanetNine.hash(index * 8 + slot, realm.salt + 11));
            // Vertical offset of up to 22 either side, taking the hash as lying in 0 to 1.
            double bob = (PlanetNine.hash(index * 8 + slot, realm.salt + 12) - 0.5) * 44;
            nodes[slot] = centre.add(Math.cos(spread) * distance, bob, Math.sin(spread) * distance);
        }
        return nodes;
    }

    /** Whether a spot keeps clear of the realm's stations, rift pockets or geodes, and its islands. */
    private static boolean free(Realm realm, Vec3 centre, Vec3[] nodes) {
        boolean rift = realm == Realm.RIFT;
        RealmSpaces.Portal[] gates = rift
                ? new RealmSpaces.Portal[]{RealmSpaces.FACET, RealmSpaces.HIVE, RealmSpaces.BREATH, RealmSpaces.EYE}
                : new RealmSpaces.Portal[]{RealmSpaces.FORGE, RealmSpaces.ASH, RealmSpaces.MYCELIUM, RealmSpaces.LAMENT};
        for (RealmSpaces.Portal gate : gates) {
            Vec3 station = RealmSpaces.stationSite(gate.body());
            // Squared horizontal distance only; height is ignored.
            if (horizontal(station.x, station.z, centre) < 560 * 560) return false;
        }

        if (rift) {
            for (Vec3 pocket : RiftSites.POCKETS) {
                if (horizontal(pocket.x, pocket.z, centre) < 420 * 420) return false;
            }
        } else {
            for (GeodeShape geode : DepthsPlaces.geodes()) {
                double reach = geode.radius() + 520;
                if (horizontal(geode.x(), geode.z(), centre) < reach * reach) return false;
            }
        }

        DriftLayout layout = rift ? RealmLayouts.INTERRIFT : RealmLayouts.DEPTHS;
        if (blocked(layout, centre, 14)) return false;
        for (Vec3 node : nodes) {
            if (blocked(layout, node, 10)) return false;
        }
        return true;
    }

    private static double horizontal(double x, double z, Vec3 centre) {
        return (centre.x - x) * (centre.x - x) + (centre.z - z) * (centre.z - z);
    }

    /** Whether an island in the cells around the point, padded, contains it. */
    private static boolean blocked(DriftLayout layout, Vec3 point, double pad) {
        // Samples the cell at the point and the 26 cells offset by pad along each axis. An island
        // is found only if one of those cells yields it.
        for (int dx = -1; dx <= 1; dx++) {
            for (int dy = -1; dy <= 1; dy++) {
                for (int dz = -1; dz <= 1; dz++) {
                    DriftLayout.Island island = layout.bornOf(layout.cellKey(
                            (int) Math.floor(point.x + dx * pad),
                            (int) Math.floor(point.y + dy * pad),
                            (int) Math.floor(point.z + dz * pad)));
                    if (island == null) continue;
                    double reach = layout.reach(island) + pad;
                    // Horizontally inside the island's reach plus pad, and vertically within its
                    // padded bottom and top.
                    if (horizontal(island.x(), island.z(), point) < reach * reach
                            && point.y > layout.bottom(island) - pad
                            && point.y < layout.top(island) + pad) return true;
                }
            }
        }
        return false;
    }

    /** The spot active now or next in this realm. */
    public static Spot next(Realm realm, long time) {
        // The search starts one period before the naive index because the jitter can push a spot's
        // start, and so its end, into the following period. Example: SOLAR at spot time 130000
        // gives floorDiv(118000, 120000) - 1 = -1, clamped to 0. Index 0 has already ended, so the
        // loop moves on to index 1.
        Spot candidate = spot(realm, Math.max(0, Math.floorDiv(time - realm.offset, PERIOD) - 1));
        while (candidate.end() <= time) candidate = spot(realm, candidate.index() + 1);
        return candidate;
    }

    /** The active spot for this time, or null between appearances. */
    public static @Nullable Spot current(Realm realm, long time) {
        Spot candidate = next(realm, time);
        return candidate.active(time) ? candidate : null;
    }

    public static @Nullable Spot current(Level level) {
        Realm realm = Realm.of(level.dimension());
        return realm == null ? null : current(realm, time(level));
    }

    /** Creative players and those who beat the last boss. */
    public static boolean victor(ServerPlayer player) {
        return player.isCreative() || ProgressManager.of(player).has(VICTORY);
    }

    /** Whether the level's current spot is tracked and not yet cleared in this progress. */
    public static boolean tracked(Progress progress, Level level) {
        Spot spot = current(level);
        return spot != null && progress.has(spot.trackedKey()) && !progress.has(spot.passKey());
    }

    // -- live state -----------------------------------------------------------

    private static final Map<ServerLevel, State> STATES = new WeakHashMap<>();

    /**
     * Live per-level state, held weakly by level. Only the lit mask and the cleared flag survive
     * through BlindSpotLog.
     */
    private static final class State {
        /** Index of the spot this state belongs to. */
        final long index;
        /** Node states: UNLIT, EMBER or LIT. */
        final byte[] node = new byte[NODES];
        /** Held-light progress per node. */
        final float[] glow = new float[NODES];
        /** The Maw's progress toward clearing. */
        float maw;
        boolean cleared;
        /** Bit per node whose guards are already out this appearance. */
        int guards;
        /** Bit per node whose shadows have been called once this appearance. */
        int called;

        /** Tick each node became an ember. */
        final long[] embered = new long[NODES];

        /** Tick the current inhale began, or -1 when none is under way. */
        long inhale = -1L;
        /**
         * Exhales so far in this State; only shown by report.
         */
        int exhales;
        /**
         * Whether the single all-lit gasp has already happened in this State.
         */
        boolean gasped;
        /** Dazed players and the tick their daze ends. */
        final Map<UUID, Long> dazed = new HashMap<>();

        /** When the next exhale falls while the breath is owed; Long.MAX_VALUE when nothing is. */
        long exhale = Long.MAX_VALUE;
        /** Earliest tick for the next shade the Maw spits. */
        long spit;

        /** Last tick anyone was within range. */
        long seen;

        /**
         * Spot time of the last payload sent.
         */
        long sent;
        /**
         * Fingerprint of the last payload; -1 forces the next run to send.
         */
        long packed = -1L;
        /**
         * Last mask written to the log; -1 forces the first write.
         */
        int saved = -1;

        /** Players who lit a node or worked the Maw; all of them are rewarded on clearing. */
        final Set<UUID> hands = new HashSet<>();

        /** Players already greeted this appearance. */
        final Set<UUID> greeted = new HashSet<>();

        /**
         * Entity ids of live shades, at most CAP.
         */
        final IntArrayList shades = new IntArrayList();

        State(long index) {
            this.index = index;
        }

        int lit() {
            int count = 0;
            for (byte state : this.node) count += state == LIT ? 1 : 0;
            return count;
        }

        boolean smoulders() {
            for (byte state : this.node) {
                if (state == EMBER) return true;
            }
            return false;
        }

        /** Lit nodes in bits 0-4, cleared in bit 5. */
        int mask() {
            // Example: nodes 0 and 2 lit on a cleared spot give 32 | 1 | 4 = 37.
            int mask = this.cleared ? 32 : 0;
            for (int slot = 0; slot < NODES; slot++) mask |= this.node[slot] == LIT ? 1 << slot : 0;
            return mask;
        }

        /** Node states in two bits each, then the all-lit flag and the cleared flag. */
        int states(boolean bloodied) {
            int packed = 0;
            // Example: node states 2, 1, 0, 0, 2 pack to 2 + 4 + 512 = 518. Bits 12-15 stay free
            // for per-player flags.
            for (int slot = 0; slot < NODES; slot++) packed |= this.node[slot] << (slot * 2);
            return packed | (bloodied ? 1 << 10 : 0) | (this.cleared ? 1 << 11 : 0);
        }

        /** Held-light progress, six bits a node. */
        int glows() {
            int packed = 0;
            for (int slot = 0; slot < NODES; slot++) {
                // Example: a glow of 0.5 packs as 32 in its six-bit field.
                packed |= Math.round(Math.clamp(this.glow[slot], 0.0F, 1.0F) * 63) << (slot * 6);
            }
            return packed;
        }
    }

    /** One player's light: origin, direction, reach, work rate and the distance at which shades eat it. */
    private record Light(Vec3 from, Vec3 look, double reach, float rate, double eats) {

        /** Pilots light from their ship; Dawn doubles the rate and extends reach, and a star in the
         * palm raises the rate by half. On foot, the lantern perk may extend reach. */
        static Light of(ServerPlayer player) {
            // Only the pilot lights from the ship's centre; passengers light from their eyes with
            // foot reach.
            boolean placed = player.getVehicle() instanceof ShipEntity ship && ship.pilot() == player;
            Vec3 from = placed ? player.getVehicle().getBoundingBox().getCenter() : player.getEyePosition();
            double reach = placed ? SHIP_REACH : FOOT_REACH;
            float rate = 1;
            // Dawn takes precedence over the star in the palm. The palm counts only if its item
            // resolves to something other than air.
            if (DawnAbility.held(player) != null) {
                rate = 2;
                reach = Math.max(reach, DAWN_REACH);
            } else if (palm() != Items.AIR && player.getInventory().countItem(palm()) > 0) {
                rate = 1.5F;
            }

            if (!placed) reach = Math.max(reach, LanternPerk.reach(player));
            return new Light(from, player.getLookAngle(), reach, rate,
                    LanternPerk.eats(player, EATS));
        }
    }

    private static Item palm() {
        if (palm == null) palm = item("star_in_palm");
        return palm;
    }

    private static @Nullable Item clot;
    private static @Nullable Item light;
    private static @Nullable Item palm;

    private static Item item(String path) {
        return BuiltInRegistries.ITEM.getValue(ModCommon.id(path));
    }

    // -- the tick -------------------------------------------------------------

    /**
     * Called every tick for every level; works every {@link #STEP} ticks in realms with a spot.
     */
    public static void tick(ServerLevel level) {
        Realm realm = Realm.of(level.dimension());
        if (realm == null || level.getGameTime() % STEP != 0) return;

        long time = time(level);
        Spot eye = current(realm, time);
        State state = STATES.get(level);
        // A State belongs to one spot index. When the spot ends or changes, its shades are
        // dismissed and it is dropped.
        if (state != null && (eye == null || state.index != eye.index())) {
            dismiss(level, state);
            STATES.remove(level);
            state = null;
        }
        if (eye == null || level.players().isEmpty()) return;

        // Every player in range, not only the nearest.
        List<ServerPlayer> near = null;
        boolean none = false;
        for (ServerPlayer player : level.players()) {
            // WAKE is a full 3D distance from the centre.
            if (player.isSpectator() || player.position().distanceToSqr(eye.centre()) > WAKE * WAKE) continue;
            if (near == null) near = new ArrayList<>(4);
            near.add(player);
            none |= victor(player);
        }
        // Read as near == null || (state == null && !none). A new State is only created once a
        // victor is within WAKE. An existing State keeps running for non-victors too.
        if (near == null || state == null && !none) {
            // Shades left alone too long are dismissed, and their guards may be called again.
            if (state != null && !state.shades.isEmpty() && time - state.seen > 1200) {
                dismiss(level, state);
                state.guards = 0;
            }
            return;
        }

        if (state == null) {
            state = new State(eye.index());
            // Only lit nodes and the cleared flag come back from the log. Embers, glow in
            // progress, the Maw, the gasp, guards and hands start fresh.
            BlindSpotLog saved = BlindSpotLog.of(level);
            int lit = saved.lit(eye.index());
            for (int slot = 0; slot < NODES; slot++) {
                if ((lit & 1 << slot) != 0) {
                    state.node[slot] = LIT;
                    state.glow[slot] = 1;
                }
            }
            state.cleared = saved.cleared(eye.index());
            // Kept nodes owe a breath from the moment someone is here again.
            if (lit != 0 && !state.cleared) state.exhale = time + EXHALE;
            STATES.put(level, state);
        }
        state.seen = time;

        // Discovery is delivered once per player and appearance.
        for (ServerPlayer player : near) {
            if (state.greeted.add(player.getUUID())) {
                // One arriving player who already holds the pass marks this whole appearance
                // cleared for everyone in the level.
                if (ProgressManager.of(player).has(eye.passKey())) state.cleared = true;
                if (victor(player) && !state.cleared) found(player, eye);
                state.packed = -1L; // forces a fresh payload
            }
            // Victors close to the centre bank a visit every few seconds.
            if (!state.cleared && victor(player) && player.tickCount % 40 < 5
                    && player.position().distanceToSqr(eye.centre()) < DARK * DARK) {
                Anomalies.visit(player, Anomaly.BLIND_SPOT, realm.supply());
            }
        }

        int omen = 0;
        // Per-player flags (dazed, aiming, eaten) carried in each player's payload.
        int[] paled = new int[near.size()];
        if (!state.cleared) omen = work(level, eye, state, near, paled, time);

        boolean bloodied = !state.cleared && state.lit() == NODES;
        int mask = state.mask();
        if (mask != state.saved) {
            state.saved = mask;
            // Written only when the mask changes; saved starts at -1, so the first run always
            // writes. Bits 0-4 hold lit nodes and the cleared flag is passed separately.
            BlindSpotLog.of(level).write(eye.index(), mask & 31, state.cleared);
        }

        // Sent at once for an omen, on changes at most every 10 ticks, and otherwise every 100 ticks.
        int maw = Math.round(Math.clamp(state.maw, 0.0F, 1.0F) * 255);
        int blinded = 0;
        for (int p : paled) blinded |= p;
        // This fingerprint is only compared with the last one to decide whether to send; it is
        // never sent. The per-player bits overlap the glow field under XOR, so it detects change
        // but cannot be unpacked.
        long packed = (long) state.states(bloodied) << 40 ^ (long) state.glows() << 9
                ^ (long) maw << 1 ^ blinded;
        // With no omen, skip if nothing changed or the last send was under 10 ticks ago, as long
        // as the last send was under 100 ticks ago. Example: unchanged state sent 40 ticks ago is
        // skipped, but at 100 ticks it is sent anyway.
        if (omen == 0 && (packed == state.packed || time - state.sent < 10) && time - state.sent < 100) return;
        state.packed = packed;
        state.sent = time;

        // The clearing cue goes to every player in the level; other reads only to those near.
        int baseline = omen != 0 && omen >> 4 == 4 ? 1 : 0;
        List<ServerPlayer> told = baseline != 0 ? level.players() : near;
        for (int p = 0; p < told.size(); p++) {
            // paled is indexed like near. It lines up only because told is near whenever
            // per-player flags are used; the clearing cue goes to every player in the level with
            // no flags.
            int mine = baseline != 0 ? 0 : paled[p];
            Anomalies.send(told.get(p), new BlindSpotPayload(realm.ordinal(), eye.index(),
                    state.states(bloodied) | mine, state.glows(), maw, omen));
        }
    }

    private static int work(ServerLevel level, Spot eye, State state, List<ServerPlayer> near, int[] paled,
            long time) {
        int omen = 0;
        boolean bloodied = state.lit() == NODES;
        boolean[] bright = new boolean[NODES + 1];
        int watchers = 0;
        for (int p = 0; p < near.size(); p++) {
            ServerPlayer player = near.get(p);
            if (player.position().distanceToSqr(eye.centre()) > WORK * WORK) continue;
            // Only players within WORK count as watchers. Breath, guards and the gasp all need at
            // least one.
            watchers++;
            Long down = state.dazed.get(player.getUUID());
            if (down != null) {
                if (time < down) {
                    // Bit 15 marks a dazed player; a dazed player does no work.
                    paled[p] |= 1 << 15;
                    continue;
                }
                state.dazed.remove(player.getUUID());
            }

            Light light = Light.of(player);
            int target = aim(eye, state, light, bloodied);
            if (target < 0) continue;
            // Bit 13: the player is aiming at a target.
            paled[p] |= 1 << 13;
            bright[target] = true;

            // A light eaten at its source or at its node works nothing; glowing players are exempt.
            boolean lost = player.hasEffect(MobEffects.GLOWING);
            // Glowing players are never eaten here, and the exhale's GLOWING check also spares them from the blast.
            boolean eaten = !lost && eaten(level, state, light.from(), light.eats());
            boolean glared = !lost && !eaten && target < NODES
                    && eaten(level, state, eye.node(target), light.eats());
            if (eaten || glared) {
                // Bit 12: the light was eaten; bit 14 additionally when it was eaten at the node.
                paled[p] |= 1 << 12 | (glared ? 1 << 14 : 0);
                // An eaten or glared light drains its node at the unworked FADE rate instead of
                // adding to it.
                if (target < NODES) state.glow[target] = Math.max(0, state.glow[target] - STEP * FADE);
                continue;
            }

            if (target == NODES) {
                // During the gasp inhale the Maw takes no work, although it is still counted as
                // bright and so does not heal.
                if (state.gasped && state.inhale >= 0) continue; // no work on the Maw mid-inhale
                // Per run this adds 5 * rate / 200. At rate 1 the Maw clears in 200 ticks; with
                // Dawn (rate 2) it takes 100.
                state.maw += STEP * light.rate / MAW_TICKS;
                state.hands.add(player.getUUID());
                if (state.maw >= 1) {
                    clear(level, eye, state, near);
                    // Returns at once on clearing. Later players and the fading, breath and guard
                    // steps are skipped for this run, and the clearing cue replaces any other
                    // omen.
                    return BlindSpotPayload.cue(4, 0);
                }
                continue;
            }

            boolean fresh = state.node[target] == UNLIT;
            // At rate 1 a fresh node takes 120 ticks (0.0417 per run) and an ember 40 ticks. A
            // star in the palm (1.5) cuts these to 80 and about 27.
            state.glow[target] += STEP * light.rate / (fresh ? KINDLE_TICKS : EMBER_TICKS);

            // Halfway through kindling a fresh node, shades are called to it once per appearance.
            if (fresh && state.glow[target] >= 0.5F && state.glow[target] < 1 && (state.called & 1 << target) == 0) {
                state.called |= 1 << target;
                // 1 shade below three lit nodes, 2 from three up, plus 1 when more than one player
                // is within WAKE. Example: three lit and two players gives 3, still capped at CAP.
                int calling = (state.lit() >= 3 ? CALL_MANY : CALL_FEW) + (near.size() > 1 ? 1 : 0);
                for (int k = 0; k < calling && state.shades.size() < CAP; k++) {
                    double spread = level.getRandom().nextDouble() * Math.PI * 2;
                    spawn(level, state, eye.node(target).add(Math.cos(spread) * 15, 0,
                                    Math.sin(spread) * 15),
                            player, level.getRandom());
                }
            }

            if (state.glow[target] >= 1) {
                state.glow[target] = 1;
                state.node[target] = LIT;
                state.hands.add(player.getUUID());
                if (victor(player)) Anomalies.deed(player, Anomaly.BLIND_SPOT, "kindled");
                kindle(level, state, eye.node(target));
                // A lit node with no embers left starts the breath clock.
                boolean more = state.smoulders();
                boolean owed = state.inhale >= 0;
                // The breath clock starts only if nothing is owed yet and no ember remains.
                // Relighting the last ember therefore restarts it, while lighting a node beside a
                // live ember does not.
                if (state.exhale == Long.MAX_VALUE && !more) {
                    state.exhale = time + EXHALE;
                }
                bloodied = state.lit() == NODES;
                omen = bloodied ? BlindSpotPayload.cue(3, target)
                        : BlindSpotPayload.cue(1, target);
                if (bloodied) {
                    // The Maw spits its first shade 60 ticks after the last node is lit.
                    state.spit = time + 60;
                } else if (fresh) {
                    // A fresh node brings the next exhale closer, and brings a shade to the centre.
                    if (!owed) state.exhale = state.exhale == Long.MAX_VALUE
                            ? Long.MAX_VALUE : Math.max(time + 100, state.exhale - ANSWER);
                    if (state.shades.size() < CAP) spawn(level, state, eye.centre(), player, level.getRandom());
                }
            }
        }

        // Unworked glow fades, faster when nobody is near the node; old embers go out.
        for (int slot = 0; slot < NODES; slot++) {
            if (state.node[slot] != LIT && !bright[slot] && state.glow[slot] > 0) {
                ServerPlayer near2 = nearest(near, eye.node(slot));
                boolean empty = near2 == null || near2.position().distanceToSqr(eye.node(slot)) > 60 * 60;
                // Per run, glow falls 0.01 normally (full glow gone in 500 ticks) or 0.05 with
                // nobody within 60 of the node (gone in 100 ticks).
                state.glow[slot] = Math.max(0, state.glow[slot] - STEP * (empty ? LEFT_FADE : FADE));
            }
            // An ember that is being aimed at never expires. Once it goes out, its call bit is
            // freed so kindling it again calls shades once more.
            if (state.node[slot] == EMBER && !bright[slot] && time - state.embered[slot] > EMBER_LIFE) {
                state.node[slot] = UNLIT;
                state.glow[slot] = 0;
                state.called &= ~(1 << slot);
                if (state.exhale == Long.MAX_VALUE && state.lit() > 0) state.exhale = time + EXHALE;
            }
        }
        // The Maw heals while nobody aims at it.
        if (bloodied && !bright[NODES] && state.maw > 0) {
            // Heals 0.0025 per run, so a full Maw falls back to zero in 2000 ticks while nobody
            // aims at it.
            state.maw = Math.max(0, state.maw - MAW_FADE * STEP);
        }

        RandomSource random = level.getRandom();
        prune(level, state, eye);

        boolean drawn = bloodied && state.gasped && state.inhale >= 0;
        // The gasp happens at most once per State: when all nodes are lit, the Maw is at least
        // half cleared and someone is within WORK. It gives INHALE ticks of warning before the
        // exhale.
        if (bloodied && !state.gasped && state.maw >= GASP && watchers > 0) {
            state.gasped = true;
            drawn = true;
            state.inhale = time;
            state.exhale = time + INHALE;
            if (omen == 0) omen = BlindSpotPayload.cue(6, 0);
            Vec3 sink = eye.centre();
            level.playSound(null, sink.x, sink.y, sink.z, ModSounds.of("act.blind.inhale"), SoundSource.HOSTILE, 6.0F, 0.5F);
            level.playSound(null, sink.x, sink.y, sink.z, ModSounds.layer(SoundEvents.WARDEN_HEARTBEAT), SoundSource.HOSTILE, 5.0F, 0.5F);
        } else if (bloodied && !drawn) {
            state.inhale = -1L;
        } else if (!bloodied && watchers > 0 && state.lit() > 0 && state.inhale < 0
                && state.exhale != Long.MAX_VALUE && time >= state.exhale - INHALE) {
            // The inhale warns of the coming exhale.
            state.inhale = time;
            // The exhale falls at least INHALE ticks after the warning, even if it was already
            // due.
            state.exhale = Math.max(state.exhale, time + INHALE);
            if (omen == 0) omen = BlindSpotPayload.cue(6, 0);
            Vec3 sink = eye.centre();
            level.playSound(null, sink.x, sink.y, sink.z, ModSounds.of("act.blind.inhale"), SoundSource.HOSTILE, 6.0F, 0.5F);
            level.playSound(null, sink.x, sink.y, sink.z, ModSounds.layer(SoundEvents.WARDEN_HEARTBEAT), SoundSource.HOSTILE, 5.0F, 0.5F);
        }

        // The exhale blasts players in reach who are not sheltered by a lit node.
        if (watchers > 0 && (!bloodied || drawn) && state.lit() > 0
                && state.inhale >= 0 && time >= state.exhale) {
            state.inhale = -1L;
            state.exhales++;
            for (int p = 0; p < near.size(); p++) {
                ServerPlayer standing = near.get(p);
                if (standing.position().distanceToSqr(eye.centre()) > BLAST * BLAST) continue;
                if (standing.hasEffect(MobEffects.GLOWING)) continue;
                boolean shielded = false;
                for (int slot = 0; slot < NODES && !shielded; slot++) {
                    shielded = state.node[slot] == LIT
                            && standing.position().distanceToSqr(eye.node(slot)) < SHELTER * SHELTER;
                }
                if (!shielded) {
                    blast(level, state, standing, time);
                    paled[p] |= 1 << 15;
                }
            }
            // Unlit nodes lose their glow, and the lit node farthest from every player becomes an ember.
            for (int slot = 0; slot < NODES; slot++) {
                // After an exhale, partly kindled unlit nodes lose all their glow.
                if (state.node[slot] == UNLIT) state.glow[slot] = 0;
            }
            // The lit node whose nearest player is farthest away becomes the ember. near is
            // non-empty here because watchers > 0, so some node always has a finite distance.
            int relit = -1;
            double deepest = -1;
            for (int slot = 0; slot < NODES; slot++) {
                if (state.node[slot] != LIT) continue;
                double worst = Double.MAX_VALUE;
                for (ServerPlayer kept : near) worst = Math.min(worst, kept.position().distanceToSqr(eye.node(slot)));
                if (worst > deepest) {
                    deepest = worst;
                    relit = slot;
                }
            }
            if (relit >= 0) {
                state.node[relit] = EMBER;
                state.glow[relit] = 0;
                state.embered[relit] = time;
                // After an exhale nothing is owed until the ember is relit (the breath clock start above)
                // or goes out while lit nodes remain (the ember expiry above).
                state.exhale = Long.MAX_VALUE;
                if (state.shades.size() < CAP) {
                    spawn(level, state, eye.node(relit), nearest(near, eye.node(relit)), random);
                }
                omen = BlindSpotPayload.cue(2, relit);
                Vec3 sink = eye.centre();
                level.playSound(null, sink.x, sink.y, sink.z, ModSounds.of("act.blind.exhale"), SoundSource.HOSTILE, 6.0F, 0.5F);
                level.playSound(null, sink.x, sink.y, sink.z, ModSounds.layer(SoundEvents.RESPAWN_ANCHOR_DEPLETE), SoundSource.HOSTILE, 5.0F, 0.5F);
            }
        }

        // Each unlit node sends out its guards once per appearance when a player comes near it.
        for (int slot = 0; slot < NODES && watchers > 0; slot++) {
            if (state.node[slot] != UNLIT || (state.guards & 1 << slot) != 0) continue;
            ServerPlayer near2 = nearest(near, eye.node(slot));
            int asked = watchers > 1 ? 3 : 2;
            // All of a node's guards must fit under CAP, or none are asked for this run.
            if (near2 == null || near2.position().distanceToSqr(eye.node(slot)) > GUARD_WAKE * GUARD_WAKE
                    || state.shades.size() + asked > CAP) continue;
            boolean answered = false;
            for (int k = 0; k < asked; k++) {
                answered |= spawn(level, state, eye.node(slot), near2, random);
            }
            // The guard bit is set only if at least one shade actually spawned; spawns fail on
            // solid or unloaded blocks. A node whose spawns all fail tries again on the next run.
            if (answered) state.guards |= 1 << slot;
        }

        // While the Maw is worked, it spits a shade every 100 ticks.
        if (bloodied && bright[NODES] && time >= state.spit && state.shades.size() < CAP - 2) {
            state.spit = time + 100;
            spawn(level, state, eye.centre(), nearest(near, eye.centre()), random);
            if (omen == 0) omen = BlindSpotPayload.cue(5, 0);
        }
        return omen;
    }

    /** Dazes a player and damages their ship, or them. */
    private static void blast(ServerLevel level, State state, ServerPlayer standing, long time) {
        state.dazed.put(standing.getUUID(), time + DAZE);
        // Creative players take no damage.
        if (!standing.isCreative()) {
            // Creative players are still dazed but never damaged. A ship takes BLAST_HULL, and a
            // player on foot takes BLAST_HURT and Darkness for the daze length.
            if (standing.getVehicle() instanceof ShipEntity ship) {
                ShipUpkeep.damage(level, ship, BLAST_HULL);
            } else {
                standing.hurtServer(level, level.damageSources().magic(), BLAST_HURT);
                standing.addEffect(new MobEffectInstance(MobEffects.DARKNESS, DAZE, 0, false, false, true));
            }
        }
        Vec3 at = standing.getVehicle() != null ? standing.getVehicle().getBoundingBox().getCenter()
                : standing.getEyePosition();
        level.sendParticles(new BossParticle(BossParticle.Kind.VOID_MOTE, COLD, 1.4F),
                at.x, at.y, at.z, 16, 1.6, 1.2, 1.6, 0.08);
        level.sendParticles(new BossParticle(BossParticle.Kind.RING, 0x3A2C78, 3), at.x, at.y, at.z, 1, 0, 0, 0, 0);
        level.playSound(null, at.x, at.y, at.z, ModSounds.of("act.blind.blast"), SoundSource.HOSTILE, 1.2F, 0.6F);
    }

    /** The best-aimed unlit node in reach, or the Maw once all nodes are lit; -1 if none is in the cone. */
    private static int aim(Spot eye, State state, Light light, boolean bloodied) {
        int target = -1;
        double best = CONE;
        // All lit: only the Maw, slot NODES, is tried. Otherwise only slots 0 to NODES - 1 that
        // are not lit. The search starts at CONE, so a node needs a cosine of at least 0.96
        // between the look vector and the direction to it.
        for (int slot = bloodied ? NODES : 0; slot <= (bloodied ? NODES : NODES - 1); slot++) {
            if (slot < NODES && state.node[slot] == LIT) continue;
            Vec3 at = slot == NODES ? eye.centre() : eye.node(slot);
            Vec3 toward = at.subtract(light.from);
            double away = toward.lengthSqr();
            if (away > light.reach * light.reach) continue;
            // Point-blank forgives a poor angle.
            double aimed = away < 9 ? 1 : toward.dot(light.look) / Math.sqrt(away);
            if (aimed >= best) {
                best = aimed;
                target = slot;
            }
        }
        return target;
    }

    private static @Nullable ServerPlayer nearest(List<ServerPlayer> near, Vec3 at) {
        ServerPlayer closest = null;
        double closestSqr = Double.MAX_VALUE;
        for (ServerPlayer player : near) {
            double distanceSqr = player.position().distanceToSqr(at);
            if (distanceSqr < closestSqr) {
                closestSqr = distanceSqr;
                closest = player;
            }
        }
        return closest;
    }

    /** Whether a live shade is within reach of the point. */
    private static boolean eaten(ServerLevel level, State state, Vec3 from, double reach) {
        for (int k = 0; k < state.shades.size(); k++) {
            Entity other = level.getEntity(state.shades.getInt(k));
            if (other != null && other.isAlive() && other.position().distanceToSqr(from) < reach * reach) {
                return true;
            }
        }
        return false;
    }

    /** Drops dead shades, discards those strayed too far, and burns those near a lit node. */
    private static void prune(ServerLevel level, State state, Spot eye) {
        // Runs only on game ticks divisible by 20, so every fourth work run. The loop goes
        // backwards so removeInt does not skip entries.
        if (state.shades.isEmpty() || level.getGameTime() % 20 != 0) return;
        for (int k = state.shades.size() - 1; k >= 0; k--) {
            if (level.getEntity(state.shades.getInt(k)) instanceof Creature shade && shade.isAlive()) {
                // Shades more than 170 from the centre are discarded.
                if (shade.position().distanceToSqr(eye.centre()) > 170 * 170) {
                    shade.discard();
                    state.shades.removeInt(k);
                    continue;
                }
                for (int slot = 0; slot < NODES; slot++) {
                    if (state.node[slot] == LIT && shade.position().distanceToSqr(eye.node(slot)) < BURNS * BURNS) {
                        shade.hurtServer(level, level.damageSources().magic(), BURN_HURT);
                        level.sendParticles(new BossParticle(BossParticle.Kind.MOTE, WARM, 0.8F), shade.getX(), shade.getY() + 1.2,
                                shade.getZ(), 5, 0.3, 0.5, 0.3, 0.02);
                        // A shade is burned by at most one lit node per prune.
                        break;
                    }
                }
            } else {
                state.shades.removeInt(k);
            }
        }
    }

    private static void kindle(ServerLevel level, State state, Vec3 at) {
        // A node lighting up hurts the shades around it.
        for (int k = 0; k < state.shades.size(); k++) {
            if (level.getEntity(state.shades.getInt(k)) instanceof Creature shade && shade.isAlive()
                    && shade.position().distanceToSqr(at) < BURNS * BURNS) {
                shade.hurtServer(level, level.damageSources().magic(), 14.0F);
            }
        }
        level.sendParticles(new BossParticle(BossParticle.Kind.RING, WARM, 3), at.x, at.y, at.z, 1, 0, 0, 0, 0);
        level.sendParticles(new BossParticle(BossParticle.Kind.SPARK, WARM, 1), at.x, at.y, at.z, 18, 0.4, 0.4, 0.4, 0.25);
        level.playSound(null, at.x, at.y, at.z, ModSounds.of("act.blind.kindle"), SoundSource.AMBIENT, 2.5F, 1.4F);
    }

    private static boolean spawn(ServerLevel level, State state, Vec3 at, @Nullable ServerPlayer aggro, RandomSource random) {
        EntityType<?> type = ModEntities.creature("hunger_shade");
        if (type == null) return false;
        // Random offset of up to 5 horizontally and 3 vertically around the given point.
        Vec3 to = at.add((random.nextDouble() - 0.5) * 10, (random.nextDouble() - 0.5) * 6, (random.nextDouble() - 0.5) * 10);
        BlockPos pos = BlockPos.containing(to);
        // The spawn needs two air blocks in a loaded chunk. A false return lets callers count only
        // shades that actually appeared.
        if (!level.isLoaded(pos) || !level.getBlockState(pos).isAir() || !level.getBlockState(pos.above()).isAir()) return false;

        Creature shade = (Creature) type.create(level, EntitySpawnReason.EVENT);
        if (shade == null) return false;
        shade.snapTo(to.x, to.y, to.z, random.nextFloat() * 360, 0);
        shade.addTag(TAG);
        shade.addTag("unbound.no_loot");
        // Creative players are never targeted.
        if (aggro != null && !aggro.isCreative()) shade.setTarget(aggro);
        level.addFreshEntity(shade);
        // Only the entity id is kept; prune drops ids that no longer resolve to a live Creature.
        state.shades.add(shade.getId());
        level.sendParticles(new BossParticle(BossParticle.Kind.RING, COLD, 2), to.x, to.y + 1, to.z, 1, 0, 0, 0, 0);
        level.sendParticles(new BossParticle(BossParticle.Kind.MOTE, COLD, 0.9F), to.x, to.y + 1, to.z, 10, 0.6, 0.9, 0.6, 0.03);
        level.playSound(null, pos, ModSounds.of("act.shade.arrive"), SoundSource.HOSTILE, 0.6F, 0.6F);
        return true;
    }

    private static void dismiss(ServerLevel level, State state) {
        for (int k = 0; k < state.shades.size(); k++) {
            Entity shade = level.getEntity(state.shades.getInt(k));
            if (shade == null || !shade.isAlive()) continue;
            level.sendParticles(new BossParticle(BossParticle.Kind.ASH, 0x14102A, 1), shade.getX(), shade.getY() + 1, shade.getZ(),
                    8, 0.3, 0.6, 0.3, 0.02);
            level.sendParticles(new BossParticle(BossParticle.Kind.MOTE, WARM, 0.8F), shade.getX(), shade.getY() + 1.2,
                    shade.getZ(), 6, 0.3, 0.5, 0.3, 0.02);
            shade.discard();
        }
        state.shades.clear();
    }

    private static void clear(ServerLevel level, Spot eye, State state, List<ServerPlayer> near) {
        state.cleared = true;
        state.maw = 1;
        dismiss(level, state);
        Vec3 at = eye.centre();
        level.playSound(null, at.x, at.y, at.z, ModSounds.of("act.blind.clear"), SoundSource.AMBIENT, 6.0F, 0.8F);
        level.playSound(null, at.x, at.y, at.z, ModSounds.layer(SoundEvents.BEACON_ACTIVATE), SoundSource.AMBIENT, 6.0F, 0.6F);

        // Everyone who stood beneath it or took part is rewarded, not only whoever struck the blow.
        for (ServerPlayer player : level.players()) {
            // near holds players within WAKE, so this also limits rewards to players within 150 of
            // the centre in this run. hands covers those who lit a node or worked the Maw since
            // this State was made.
            boolean under = player.position().distanceToSqr(at) < 150 * 150 && near.contains(player);
            if (under || state.hands.contains(player.getUUID())) reward(player, eye);
        }
        ModCommon.LOGGER.debug("Blind spot {} #{} is cleared", eye.realm().id(), eye.index());
    }

    private static void reward(ServerPlayer player, Spot eye) {
        // grant is used as a once-only gate here: a player already holding the pass gets nothing,
        // so each player is rewarded once per spot.
        if (!ProgressManager.grant(player, eye.passKey())) return;
        if (clot == null) {
            clot = item("shadow_clot");
            light = item("returned_light");
        }
        // A player's first clearing pays extra.
        boolean first = ProgressManager.grant(player, "blind/cleared");
        Anomalies.give(player, clot, CLOTS + (first ? 2 : 0));
        if (light != Items.AIR) Anomalies.give(player, light, LIGHTS + (first ? 1 : 0));
        Anomalies.give(player, eye.realm().supply(), SUPPLY);
        Anomalies.deed(player, Anomaly.BLIND_SPOT, "cleared");
        // The first clearing in each realm grants the next data page.
        if (ProgressManager.grant(player, Anomaly.BLIND_SPOT.key() + "/realm/" + eye.realm().id())) {
            Progress chart = ProgressManager.of(player);
            int page = 1;
            while (page < Anomaly.BLIND_SPOT.data() && chart.has(Anomaly.BLIND_SPOT.dataKey(page))) page++;
            ProgressManager.grant(player, Anomaly.BLIND_SPOT.dataKey(page));
            Vec3 where = player.position();
            Anomalies.send(player, AnomalyCuePayload.of(AnomalyCuePayload.Kind.DATA, Anomaly.BLIND_SPOT.id(),
                    where.x, where.y, where.z, page));
            if (page >= Anomaly.BLIND_SPOT.data() && ProgressManager.grant(player, Anomaly.BLIND_SPOT.studiedKey())) {
                Anomalies.send(player, AnomalyCuePayload.of(AnomalyCuePayload.Kind.STUDY, Anomaly.BLIND_SPOT.id(),
                        where.x, where.y, where.z, 0));
            }
        }
        player.sendSystemMessage(Component.translatable(Anomaly.BLIND_SPOT.text("reward"),
                CLOTS + (first ? 2 : 0), LIGHTS + (first ? 1 : 0)));
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                ModSounds.of("act.blind.reward"), SoundSource.PLAYERS, 0.6F, 0.7F);
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                ModSounds.layer(SoundEvents.AMETHYST_BLOCK_CHIME), SoundSource.PLAYERS, 0.8F, 1.3F);
    }

    // -- discovery and recovery -----------------------------------------------

    /** Grants the discovery (with a supply gift the first time) and tracks this spot for the player. */
    static void found(ServerPlayer player, Spot eye) {
        // The supply gift and notice go only with the player's first blind spot discovery ever.
        // Tracking this spot is granted every time.
        if (ProgressManager.grant(player, Anomaly.BLIND_SPOT.key())) {
            Anomalies.give(player, eye.realm().supply(), 4);
            Vec3 at = player.position();
            Anomalies.send(player, AnomalyCuePayload.of(AnomalyCuePayload.Kind.NOTICE,
                    Anomaly.BLIND_SPOT.id(), at.x, at.y, at.z, 0));
        }
        ProgressManager.grant(player, eye.trackedKey());
    }

    // -- hooks ----------------------------------------------------------------

    /**
     * Tracks the realm's current spot for a victor who has not cleared it. Returns whether the
     * spot was newly tracked; false when there is no spot or the player may not see it.
     */
    public static boolean observe(ServerPlayer player, Realm realm) {
        Spot eye = current(realm, time(player.level()));
        if (eye == null || !victor(player)) return false;
        if (ProgressManager.of(player).has(eye.passKey())) return false;

        // Only a spot the player had not tracked before counts as newly seen.
        boolean seenFirst = !ProgressManager.of(player).has(eye.trackedKey());
        found(player, eye);
        return seenFirst;
    }

    /**
     * Adds the current spot to a victor's scan when it is within range and not cleared.
     */
    private static void scan(ServerLevel level, ServerPlayer player, Vec3 from, double range, Consumer<ScanMark> marks) {
        Spot eye = current(level);
        if (eye == null || !victor(player) || eye.centre().distanceToSqr(from) > range * range) return;
        // A spot cleared in this level, or already passed by this player, is not marked.
        if (cleared(level) || ProgressManager.of(player).has(eye.passKey())) return;

        found(player, eye);
        Vec3 at = eye.centre();
        marks.accept(new ScanMark(ScanMark.Kind.OTHER, at.x, at.y, at.z,
                Anomaly.BLIND_SPOT.text("name"), Anomaly.BLIND_SPOT.text("scan"), (float) DARK));
    }

    /** Shifts time so the next spot in this realm starts after the delay, and returns that spot. */
    public static Spot summon(Level level, Realm realm, long delay) {
        Spot found = next(realm, Passes.time(level) + shift);
        // After this line time(level) equals found.start() + delay, because the new shift cancels
        // the old spot time. With delay 0 the spot sits at its first tick, and a negative delay
        // leaves it -delay ticks ahead. The shift is static, so it moves every realm's spots in
        // every level at once.
        shift += found.start() + delay - (Passes.time(level) + shift);
        return found;
    }

    public static String report(ServerLevel level) {
        State state = STATES.get(level);
        if (state == null) return "no spot";
        StringBuilder text = new StringBuilder("nodes ");
        for (int slot = 0; slot < NODES; slot++) {
            text.append(state.node[slot]).append(':').append(Math.round(state.glow[slot] * 100)).append(' ');
        }
        // -1 when no exhale is owed.
        long left = state.exhale == Long.MAX_VALUE ? -1 : state.exhale - time(level);
        return text.append("maw ").append(Math.round(state.maw * 100)).append(" shades ").append(state.shades.size())
                .append(" exhale ").append(left).append(state.inhale >= 0 ? " inhaling" : " calm")
                .append(" exhales ").append(state.exhales).append(" dazed ").append(state.dazed.size())
                .append(" cleared ").append(state.cleared).toString();
    }

    public static boolean cleared(ServerLevel level) {
        State state = STATES.get(level);
        return state != null && state.cleared;
    }

    /** Drops the level's live state and dismisses its shades. */
    public static void forget(ServerLevel level) {
        State state = STATES.remove(level);
        if (state != null) dismiss(level, state);
    }

    /** Sets the next exhale to the given number of ticks from now. */
    public static void hasten(ServerLevel level, int ticks) {
        State state = STATES.get(level);
        if (state != null) state.exhale = time(level) + ticks;
    }

    /** Lights one node, or all of them (and marks the gasp) when the node is negative. */
    public static void force(ServerLevel level, int node) {
        State state = STATES.get(level);
        if (state == null) return;
        for (int slot = 0; slot < NODES; slot++) {
            // A negative node lights all five.
            if (node >= 0 && node != slot) continue;
            state.node[slot] = LIT;
            state.glow[slot] = 1;
        }
        // Lighting all nodes also uses up the gasp, so no gasp inhale follows.
        state.gasped |= node < 0;
        // Forces a fresh payload; the log catches up on the next run through the mask check.
        state.packed = -1L;
    }
}
