package me.welbevik.unbound.space.anomaly;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.network.AnomalyCuePayload;
import me.welbevik.unbound.progress.Progress;
import me.welbevik.unbound.progress.ProgressManager;
import me.welbevik.unbound.registry.ModAnomalies;
import me.welbevik.unbound.registry.ModItems;
import me.welbevik.unbound.rocket.World;
import me.welbevik.unbound.space.ShipEntity;
import me.welbevik.unbound.space.ShipTravel;
import me.welbevik.unbound.space.SpaceMap;
import me.welbevik.unbound.space.research.ResearchModules;
import me.welbevik.unbound.space.stellar.StarDrive;
import me.welbevik.unbound.space.stellar.StarPlace;
import me.welbevik.unbound.space.stellar.StarPlaces;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.TickTask;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * The wormhole. A mouth placed 20k to 80k blocks from the Sun; flying the ship into it holds
 * everyone aboard in a 200-tick tunnel, then lets the ship out at one of up to two exits drawn
 * from the places the player has already reached. The farther exit is taken unless the lead
 * asked for the other one and pays exotic matter.
 * <p>
 * During the tunnel, aiming along the seeded wobble of {@link #bubble(long, double, Vec3)}
 * catches a bubble of exotic matter.
 */
public final class Wormhole {
    /** The mouth's radius, the entry distance and the detection range. */
    public static final double RADIUS = 60.0;
    /**
     * Entry needs a distance below ENTER, which is smaller than RADIUS.
     */
    public static final double ENTER = 42.0;
    public static final double FIND = 4000.0;

    /** Within this range the mouth counts as visited. */
    private static final double VISIT = 700.0;
    /** Solar exits closer than this to the mouth are left out of the pool. */
    private static final double MIN_HOP = 12000.0;

    /** The tunnel length in ticks, and the bubble window within it. */
    public static final int TUNNEL = 200;
    public static final int BUBBLE_FROM = 40;
    /**
     * With a TUNNEL of 200, this is tick 175.
     */
    public static final int BUBBLE_TO = TUNNEL - 25;
    /** The base aim tolerance for the bubble. */
    public static final double AIM = Math.toRadians(5.0);
    public static final int HOLD = 14;

    private Wormhole() {}

    /** One destination candidate; {@code star} is set for exits at a star. */
    public record Exit(Component name, Vec3 at, @Nullable StarPlace star) {
        /** A solar-system exit. */
        public Exit(Component name, Vec3 at) { this(name, at, null); }

        /** Reach from the mouth, used for ordering: a star always ranks beyond any solar exit. */
        double reach(Vec3 mouth) {
            // Among stars, order follows light years, so the farther star comes first.
            return star != null ? 1e12 + star.lightYears() : at.distanceTo(mouth);
        }
    }

    /** Extra contributors to the destination pool. */
    public static final List<BiConsumer<Progress, List<Exit>>> SOURCES =
            new CopyOnWriteArrayList<>();

    /** This pass's wormhole, or null outside the solar system. */
    public static Passes.@Nullable Pass open(Level level) {
        if (!SpaceMap.SOLAR_SYSTEM.equals(level.dimension())) return null;
        long tick = Passes.time(level);
        Passes.Pass idle = Passes.current(Passes.Kind.WORMHOLE, tick);
        return ResearchModules.throat(level, idle, tick);
    }

    public static Vec3 mouth(Passes.Pass pass) {
        // With rolls in [0, 1), the distance spans 20,000 to 80,000 blocks (a roll of 0.5 gives
        // 50,000), and the height spans 250 to 650.
        double distance = 20_000.0 + pass.roll(401) * 60_000.0;
        double bearing = pass.roll(402) * Math.PI * 2.0;
        double height = 250.0 + pass.roll(403) * 400.0;
        Vec3 fix = Vec3.ZERO;
        // Only the bearing turns, by 0.31 rad (about 18 degrees) per try; 16 tries sweep about
        // 4.96 rad, less than a full turn. If no try is clear, the last point is used.
        for (int i = 0; i < 16; i++) {                       // hop clear if a body drifted onto it
            fix = new Vec3(Math.cos(bearing) * distance, height, Math.sin(bearing) * distance);
            SpaceMap.Body body = SpaceMap.nearest(SpaceMap.SOLAR_SYSTEM, fix);
            // Clear means more than 5000 blocks beyond the nearest body's surface and more than
            // 4000 blocks from the dark cloud's center.
            boolean clear = (body == null || fix.distanceTo(body.center()) > body.radius() + 5000.0)
                    && fix.distanceTo(DarkCloud.CENTER) > 4000.0;
            if (clear) break;
            bearing += 0.31;
        }
        return fix;
    }

    /** At most two exits for this pass, farthest first, or an empty list when the player has
     *  reached nowhere yet. */
    public static List<Exit> exits(Progress progress, Passes.Pass pass) {
        Vec3 mouth = mouth(pass);
        List<Exit> all = new ArrayList<>();
        Exit hubExit = null;
        // open worlds the player has landed on, plus the hub
        for (SpaceMap.Body body : SpaceMap.bodies(SpaceMap.SOLAR_SYSTEM)) {
            World w = body.world();
            if (w == null || !body.open() || !(w.hub() || progress.has(w.landingId()))) continue;
            Exit e = new Exit(SpaceMap.name(body), beside(body.center(), body.radius() + 900.0));
            if (w.hub()) hubExit = e;
            all.add(e);
        }
        // Planet Nine, once visited
        if (progress.has(Anomaly.PLANET_NINE.visitedKey())) {
            all.add(new Exit(Component.translatable(Anomaly.PLANET_NINE.text("name")),
                    beside(PlanetNine.CENTER, 3200.0)));
        }
        // visited stars, at their arrival point
        for (StarPlace place : StarPlaces.all()) {
            if (progress.has(place.visited())) {
                all.add(new Exit(place.name(), place.center().add(place.arrival()), place));
            }
        }
        // the contributed sources
        for (BiConsumer<Progress, List<Exit>> source : SOURCES) {
            source.accept(progress, all);
        }
        // This runs after the contributed sources, so their exits are filtered too; star exits are
        // never dropped for being close.
        all.removeIf(e -> e.star() == null && e.at().distanceTo(mouth) < MIN_HOP);   // solar exits too close to the mouth
        // when nothing else is left, the hub is the way out
        if (all.isEmpty() && hubExit != null) all.add(hubExit);
        // Negating the reach sorts descending, so index 0 is the farthest exit and index 1 the
        // nearer one.
        all.sort(Comparator.comparingDouble(e -> -e.reach(mouth)));   // farther first = the true exit
        // A copy, so the result does not view the larger list.
        return all.size() > 2 ? new ArrayList<>(all.subList(0, 2)) : all;
    }

    /** A point just off a body toward the Sun, raised a little. */
    private static Vec3 beside(Vec3 center, double offset) {
        Vec3 toSun = SpaceMap.SUN.center().subtract(center);
        // The Sun's own center would give a zero vector, which cannot be normalized; +x is used
        // instead.
        Vec3 dir = toSun.lengthSqr() < 1.0 ? new Vec3(1, 0, 0) : toSun.normalize();
        return center.add(dir.scale(offset)).add(0, 220, 0);
    }

    /** The seeded aim wobble: a deterministic, slowly-turning direction near {@code ideal}.
     *  Phases come from the seed, so the wobble is reproducible. */
    public static Vec3 bubble(long seed, double ticks, Vec3 ideal) {
        // Peaks of 24 and 15 degrees, with periods of about 140 ticks (2π/0.045) and 89 ticks
        // (2π/0.071).
        double amp = Math.toRadians(24.0) * Math.sin(ticks * 0.045 + PlanetNine.hash(seed, 411) * Math.PI * 2);
        double amp2 = Math.toRadians(15.0) * Math.sin(ticks * 0.071 + PlanetNine.hash(seed, 412) * Math.PI * 2);
        Vec3 right = ideal.cross(new Vec3(0, 1, 0));
        // The cross product with world up vanishes when the ideal points straight up or down.
        if (right.lengthSqr() < 1.0e-6) right = new Vec3(1, 0, 0);   // aiming straight up
        right = right.normalize();
        Vec3 up = right.cross(ideal).normalize();
        return ideal.add(right.scale(Math.tan(amp))).add(up.scale(Math.tan(amp2))).normalize();
    }

    /** The unit direction a rotation points the bow. */
    public static Vec3 forward(float yaw, float pitch) {
        // directionFromRotation takes pitch first, the reverse of this method's parameters.
        return Vec3.directionFromRotation(pitch, yaw);
    }

    // ---- presence: detection, entry, passage, exits ----

    static void tick(ServerLevel level, ShipEntity ship, ServerPlayer lead, Anomalies.Pass soul, long tick) {
        // A nonzero start marks a passage in progress; 0 means none.
        if (soul.wormStart > 0) {
            passage(level, ship, lead, soul, tick);
            return;
        }
        Passes.Pass pass = open(level);
        if (pass == null) return;
        Vec3 mouth = mouth(pass);
        Vec3 bow = ship.position().add(0, ship.getBbHeight() * 0.5, 0);
        double range = bow.distanceToSqr(mouth);
        // far off: nothing more to do
        if (range > FIND * FIND) return;

        // detection, once a second, for everyone aboard
        if ((tick + lead.getId()) % 20 == 0) {
            for (Entity passenger : ship.getPassengers()) {
                if (passenger instanceof ServerPlayer player) {
                    SkySigns.found(player, Anomaly.WORMHOLE, pass);
                    Anomalies.record(player, Anomaly.WORMHOLE, 1);
                    if (range < VISIT * VISIT) Anomalies.visit(player, Anomaly.WORMHOLE);
                }
            }
        }

        // enter once close enough, past the cooldown and not mid-jump
        if (range < ENTER * ENTER && tick >= soul.safeUntil && !ship.jumping()) {
            enter(level, ship, lead, soul, pass, tick);
        }
    }

    private static void enter(ServerLevel level, ShipEntity ship, ServerPlayer lead,
                              Anomalies.Pass soul, Passes.Pass pass, long tick) {
        Progress progress = ProgressManager.of(lead);
        List<Exit> exits = exits(progress, pass);
        // Returning here leaves wormAlt set, so a request for the nearer exit carries over to the
        // next entry attempt.
        if (exits.isEmpty()) return;     // no exit to go to
        // the nearer exit is only taken when asked for and paid with exotic matter
        int drawn = 0;
        // The order matters: takeMatter runs only when the nearer exit was asked for and a second
        // exit exists, so a single-exit pool never costs exotic matter.
        if (soul.wormAlt && exits.size() > 1 && takeMatter(lead)) drawn = 1;
        // The request is used up on every entry, whether or not the matter was paid.
        soul.wormAlt = false;
        long seedBits = ship.getUUID().getLeastSignificantBits();
        // a fixed per-ship offset around the exit
        Vec3 drift = new Vec3(
                (PlanetNine.hash(seedBits, 421) - 0.5) * 400.0,
                (PlanetNine.hash(seedBits, 422) - 0.5) * 120.0,
                (PlanetNine.hash(seedBits, 423) - 0.5) * 400.0);
        // The drift comes from the ship's UUID, so it is the same on every passage. It spans ±200
        // blocks horizontally and ±60 blocks vertically.
        soul.wormExit = exits.get(drawn).at().add(drift);
        soul.wormStar = exits.get(drawn).star();
        soul.wormStart = tick;
        soul.wormBubble = false;
        soul.wormMissNoted = false;             // a miss is logged once per passage
        // Masked to 20 bits, 0 to 1,048,575; the client gets the same seed in WORM_IN to draw the
        // same wobble.
        soul.wormSeed = (tick * 31 + seedBits) & 0xFFFFFL;
        soul.wormYaw = ship.getYRot();          // heading kept for the whole passage
        soul.wormPitch = ship.getXRot();
        soul.wormIndex = drawn;
        ship.setDeltaMovement(Vec3.ZERO);       // held still inside the tunnel
        Vec3 origin = ship.position();
        for (Entity passenger : ship.getPassengers()) {
            if (passenger instanceof ServerPlayer player) {
                Anomalies.send(player, new AnomalyCuePayload(AnomalyCuePayload.Kind.WORM_IN, Anomaly.WORMHOLE.id(),
                        origin.x, origin.y, origin.z, drawn, soul.wormYaw, soul.wormPitch, soul.wormSeed,
                        ItemStack.EMPTY));
            }
        }
        ModCommon.LOGGER.debug("{} entered the wormhole of pass {}: exit {}",
                lead.getScoreboardName(), pass.index(), exits.get(drawn).name().getString());
    }

    /** Take one exotic matter from the lead's inventory. Creative and stabilized players pay
     *  nothing. */
    private static boolean takeMatter(ServerPlayer lead) {
        if (lead.isCreative() || ResearchModules.stabilized(lead)) return true;
        Inventory inventory = lead.getInventory();
        // The first matching slot pays exactly one item.
        for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
            ItemStack stack = inventory.getItem(slot);
            if (stack.is(ModAnomalies.EXOTIC_MATTER.get())) {
                stack.shrink(1);
                return true;
            }
        }
        return false;
    }

    /** Whether {@link #takeMatter} would succeed right now, without taking anything. */
    static boolean hasMatter(ServerPlayer lead) {
        // This must match takeMatter's conditions, or a choice would be granted that entry then
        // refuses.
        return lead.isCreative() || ResearchModules.stabilized(lead)
                || lead.getInventory().hasAnyMatching(stack -> stack.is(
                ModAnomalies.EXOTIC_MATTER.get()));
    }

    /** The server-paced passage: {@link #TUNNEL} ticks of tunnel, then the exit, waiting up to
     *  40 more ticks for the exit to be ready. */
    private static void passage(ServerLevel level, ShipEntity ship, ServerPlayer lead,
                                Anomalies.Pass soul, long tick) {
        long ticks = tick - soul.wormStart;
        Vec3 exit = soul.wormExit;
        if (exit == null) {              // no exit recorded: end the passage
            soul.wormStart = 0;
            return;
        }
        ship.setDeltaMovement(Vec3.ZERO);

        // prepare the exit ahead: a star exit through the star drive, a solar exit by ticketing
        // its chunks
        StarPlace star = soul.wormStar;
        // Preparation starts at tick 30 and repeats at ticks 40, 50, and so on up to 190, ahead of
        // the exit at 200.
        if (ticks >= 30 && ticks % 10 == 0) {
            if (star != null) StarDrive.prepare(level, ship, star);
            else ShipTravel.ticket(level, exit.x, exit.z);
        }
        if (ticks < TUNNEL) return;      // still in the tunnel
        boolean dark = star != null
                ? !StarDrive.prepare(level, ship, star)
                : level.getChunkSource().getChunkNow(Mth.floor(exit.x) >> 4,
                Mth.floor(exit.z) >> 4) == null;
        // At most 40 extra ticks: from tick 240 the exit happens even if the destination is still
        // not ready.
        if (dark && ticks < TUNNEL + 40) return;   // wait a little longer for the exit
        if (star != null) {
            starOut(level, ship, lead, soul, star, tick);
            return;
        }
        Anomalies.note("wormhole");

        // the ship leaves along the heading it entered with
        Vec3 heading = forward(soul.wormYaw, soul.wormPitch);
        // The exit point is treated as the ship's middle, so the feet go half the ship's height
        // lower.
        ship.teleport(new TeleportTransition(level,
                new Vec3(exit.x, exit.y - ship.getBbHeight() * 0.5, exit.z), Vec3.ZERO,
                ship.getYRot(), ship.getXRot(), TeleportTransition.DO_NOTHING));
        ship.setDeltaMovement(Vec3.ZERO);
        ship.pauseTravel();
        soul.wormStart = 0;
        soul.wormExit = null;
        soul.safeUntil = tick + 200;     // no re-entry right after landing
        // the exit velocity sent with the cue
        Vec3 carry = heading.scale(ship.form().space().boostPerTick() * 1.2);
        for (Entity passenger : ship.getPassengers()) {
            if (passenger instanceof ServerPlayer player) {
                Anomalies.record(player, Anomaly.WORMHOLE, 2);
                if (Anomalies.deed(player, Anomaly.WORMHOLE, "through")) {
                    Anomalies.give(player, ModItems.STARDUST.get(), 6);
                }
                Anomalies.send(player, new AnomalyCuePayload(AnomalyCuePayload.Kind.WORM_OUT,
                        Anomaly.WORMHOLE.id(), exit.x, exit.y, exit.z,
                        (float) carry.x, (float) carry.y, (float) carry.z, soul.wormIndex,
                        ItemStack.EMPTY));
            }
        }
        ModCommon.LOGGER.debug("The wormhole let {} out at {} {} {} with {} aboard",
                lead.getScoreboardName(), Math.round(exit.x), Math.round(exit.y), Math.round(exit.z),
                ship.getPassengers().stream().map(Entity::getScoreboardName).toList());
    }

    /** The passage's end at a star exit: the ship is carried there by {@link StarDrive#carry}. */
    private static void starOut(ServerLevel level, ShipEntity ship, ServerPlayer lead,
                                Anomalies.Pass soul, StarPlace star, long tick) {
        // The passage state is cleared before scheduling so that tick() does not call passage()
        // again during the one-tick gap before the carry.
        soul.wormStart = 0;
        soul.wormExit = null;
        soul.wormStar = null;
        soul.safeUntil = tick + 200;
        ship.setDeltaMovement(Vec3.ZERO);
        int exitIndex = soul.wormIndex;
        // the carry runs on the next server tick
        MinecraftServer server = level.getServer();
        server.schedule(new TickTask(server.getTickCount() + 1, () ->
                {
            // By the next tick the ship may be gone or in another level; the carry is then
            // dropped.
            if (!ship.isRemoved() && ship.level() == level) {
                // A snapshot taken before the carry, so the log names those who were aboard when
                // the cue went out.
                List<Entity> aboard = List.copyOf(ship.getPassengers());
                Vec3 at = star.center().add(star.arrival());
                for (Entity passenger : aboard) {
                    if (passenger instanceof ServerPlayer player) {
                        Anomalies.record(player, Anomaly.WORMHOLE, 2);
                        if (Anomalies.deed(player, Anomaly.WORMHOLE, "through")) {
                            Anomalies.give(player, ModItems.STARDUST.get(), 6);
                        }
                        // A star exit sends no velocity, unlike the solar exit.
                        Anomalies.send(player, new AnomalyCuePayload(AnomalyCuePayload.Kind.WORM_OUT,
                                Anomaly.WORMHOLE.id(), at.x, at.y, at.z, 0, 0, 0, exitIndex,
                                ItemStack.EMPTY));
                    }
                }
                Anomalies.note("wormhole");
                boolean carried = StarDrive.carry(ship, star);
                ModCommon.LOGGER.debug("The wormhole let {} out at the star {} ({}) with {} aboard",
                        lead.getScoreboardName(), star.id(),
                        carried ? "carried" : "no interstellar dimension",
                        aboard.stream().map(Entity::getScoreboardName).toList());
            }
        }));
    }

    /** Logs a bubble that did not count, once per passage; {@code reason} names the miss. */
    private static void miss(ServerPlayer lead, Anomalies.@Nullable Pass soul, String reason) {
        // With no pass, every miss is logged.
        if (soul != null && soul.wormMissNoted) return;
        if (soul != null) soul.wormMissNoted = true;
        ModCommon.LOGGER.debug("The wormhole bubble of {} was not accepted: {}",
                lead.getScoreboardName(), reason);
    }

    /** A bubble attempt by a player aboard. */
    static void bubble(ServerLevel level, ShipEntity ship, ServerPlayer player) {
        Anomalies.Pass soul = Anomalies.pass(ship);
        // A second bubble in the same passage is ignored without a log line.
        if (soul == null || soul.wormStart <= 0 || soul.wormBubble) {
            if (soul == null || soul.wormStart <= 0) miss(player, soul, "the ship is not in a tunnel");
            return;
        }
        long ticks = level.getGameTime() - soul.wormStart;
        // Ticks 35 to 185 are accepted, 5 ticks before BUBBLE_FROM and 10 after BUBBLE_TO.
        if (ticks < 35 || ticks > 185) {
            miss(player, soul, "too early or late, tick " + ticks);
            return;
        }

        Vec3 ideal = bubble(soul.wormSeed, ticks, forward(soul.wormYaw, soul.wormPitch));
        double fit = ideal.dot(player.getViewVector(1.0F));   // unit vectors: dot = cos
        // AIM × 2.4 gives 12 degrees, a cosine of about 0.978.
        double cone = Math.cos(AIM * 2.4);                    // the forgiving cone
        if (fit < cone) {
            // The clamp keeps acos from NaN when rounding pushes the dot product just past ±1.
            miss(player, soul, Math.round(Math.toDegrees(Math.acos(Mth.clamp(fit, -1.0, 1.0)))) + " degrees off at tick " + ticks);
            return;
        }

        // Set before the rewards, so one catch per passage.
        soul.wormBubble = true;
        // Only the player who aimed gets the exotic matter; everyone aboard gets the record, the
        // deed and the cue.
        Anomalies.give(player, ModAnomalies.EXOTIC_MATTER.get(), 1);
        Vec3 from = player.position();
        for (Entity passenger : ship.getPassengers()) {
            if (passenger instanceof ServerPlayer aboard) {
                Anomalies.record(aboard, Anomaly.WORMHOLE, 3);
                if (Anomalies.deed(aboard, Anomaly.WORMHOLE, "bubble")) {
                    Anomalies.give(aboard, ModItems.STARDUST.get(), 4);
                }
                Anomalies.send(aboard, AnomalyCuePayload.of(AnomalyCuePayload.Kind.WORM_BUBBLE,
                        Anomaly.WORMHOLE.id(), from.x, from.y, from.z, 1.0F));
            }
        }
    }

    /** The lead's exit choice before a passage: index 1 asks for the nearer exit, which is
     *  only granted while exotic matter is at hand; it is paid on entry ({@link #enter}). */
    static void choose(ShipEntity ship, ServerPlayer lead, int index) {
        Anomalies.Pass soul = Anomalies.pass(ship);
        if (soul == null || soul.wormStart > 0) return;   // mid-tunnel the choice is closed
        // Only intent: the matter is checked here but taken on entry, and if it is gone by then,
        // the farther exit is used.
        soul.wormAlt = index == 1 && hasMatter(lead);
    }
}
