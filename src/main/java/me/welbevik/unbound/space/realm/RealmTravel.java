package me.welbevik.unbound.space.realm;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.block.dungeon.DungeonFx;
import me.welbevik.unbound.creature.boss.BossParticle;
import me.welbevik.unbound.registry.ModSounds;
import me.welbevik.unbound.rocket.LandingSite;
import me.welbevik.unbound.rocket.World;
import me.welbevik.unbound.space.Orbit;
import me.welbevik.unbound.space.ShipEntity;
import me.welbevik.unbound.space.ShipForm;
import me.welbevik.unbound.space.ShipTravel;
import me.welbevik.unbound.space.SpaceMap;
import me.welbevik.unbound.space.SpaceProgress;
import me.welbevik.unbound.worldgen.DriftLayout;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Moves ships between realm spaces and the worlds reached through their portals. Each portal
 * shape has its own way in and out:
 * <ul>
 *   <li>DISC: dropping onto the disc below the hub enters; climbing past the world's exit height
 *   leaves onto the disc;</li>
 *   <li>VAULT: rising through the vault top surfaces in the world's lava sea; diving into that
 *   lava with shift held leaves;</li>
 *   <li>HOLE: flying into the body's entry radius enters; climbing past the world's exit height
 *   leaves above the body.</li>
 * </ul>
 */
public final class RealmTravel {
    private static final double HUB_EXIT = 360.0;
    private static final double HUB_ENTRY = 220.0;
    private static final int NETHER_SEA = 32;
    private static final double LOOKAHEAD = 30.0;
    private static final double CREEP = 0.5;
    private static final double AHEAD = 60.0;
    /**
     * CLEAR is both the probe step in limit() and the padding around islands in clear(); changing
     * it changes both.
     */
    private static final double CLEAR = 8.0;
    private static final double CARRY = 2.0;

    private RealmTravel() {
    }

    /**
     * Whether {@link #check} has anything to do in that dimension: a realm, or a world that has
     * a portal to one.
     */
    public static boolean handles(Level level) {
        return RealmSpaces.isRealm(level) || RealmSpaces.portalOf(level.dimension()) != null;
    }

    /**
     * Whether this hull may take this portal: it leads to the space of the ship's road, or the
     * ship may take all roads.
     */
    public static boolean fits(ShipEntity ship, RealmSpaces.Portal portal) {
        return ship.form().has("all_roads")
                || portal.space().equals(RealmSpaces.spaceOfRoad(ship.form().road()));
    }

    /**
     * Handles a ship in {@code level}: entering a world from a realm, or leaving a portal world
     * for its realm. Returns {@code false} for any other dimension, so the caller's tick
     * continues unchanged.
     */
    public static boolean check(ServerLevel level, ShipEntity ship) {
        if (RealmSpaces.isRealm(level)) {
            // Chunk tickets are requested only every tenth tick, offset by entity id so ships
            // spread their requests over different ticks; the crossing itself in enter() is tested
            // every tick.
            if ((level.getGameTime() + ship.getId()) % 10L == 0L) {
                prepareEnter(level, ship);
            }
            enter(level, ship);
            return true;
        }
        RealmSpaces.Portal leaving = RealmSpaces.portalOf(level.dimension());
        if (leaving == null) {
            return false;
        }
        // A ship whose road does not fit stays in the world, but true is still returned so the
        // caller treats the dimension as handled.
        if (fits(ship, leaving)) {
            if ((level.getGameTime() + ship.getId()) % 10L == 0L) {
                prepareLeave(level, ship, leaving);
            }
            leave(level, ship, leaving);
        }
        return true;
    }

    /** Ask the far road to open its chunk before the ship demands a position in it. */
    private static void prepareEnter(ServerLevel interrift, ShipEntity ship) {
        Vec3 velocity = ship.getDeltaMovement();
        // The ticket is requested once the crossing is closer than about 60 ticks of travel plus
        // 16 blocks; at 2 blocks a tick that is 136 blocks.
        double reach = velocity.length() * AHEAD + 16.0;
        for (RealmSpaces.Portal portal : RealmSpaces.portals(interrift.dimension())) {
            World road = portal.world();
            // Same filter as in enter(), so tickets are only requested for portals the ship can
            // actually take.
            if (road == null || !fits(ship, portal) || !SpaceMap.landable(portal.body(), ship.pilot())) {
                continue;
            }
            ServerLevel far = interrift.getServer().getLevel(road.dimension());
            if (far == null) {
                continue;
            }
            switch (portal.shape()) {
                case DISC -> {
                    double floor = RealmSpaces.END_CENTER.y + HUB_ENTRY;
                    if (velocity.y < 0.0 && ship.getY() - floor < reach && RealmSpaces.overDisc(ship.position())) {
                        double[] landing = RealmSpaces.endPoint(ship.position());
                        ShipTravel.ticket(far, landing[0], landing[1]);
                    }
                }
                case VAULT -> {
                    // Same vault surface height as in enter() and upcoming(); all three must agree
                    // or the ticket, the crossing and the prompt disagree.
                    double surface = 880.0;
                    if (velocity.y > 0.0 && surface - ship.getY() < reach) {
                        ShipTravel.ticket(far, ship.getX(), ship.getZ());
                    }
                }
                case HOLE -> {
                    Vec3 toward = portal.body().center().subtract(ship.position());
                    double distance = toward.length();
                    if (distance - portal.body().entry() < reach && velocity.dot(toward) > 0.0) {
                        // Unit vector from the body's center toward the ship; enter() maps it the
                        // same way, so the ticketed chunk is the one the ship lands in.
                        double[] landing = portal.world(toward.scale(-1.0 / distance));
                        ShipTravel.ticket(far, landing[0], landing[1]);
                    }
                }
            }
        }
    }

    /** Ask the realm to open the chunk at the exit point before we reach it. */
    private static void prepareLeave(ServerLevel road, ShipEntity ship, RealmSpaces.Portal portal) {
        ServerLevel interrift = road.getServer().getLevel(portal.space());
        if (interrift == null) {
            return;
        }
        Vec3 velocity = ship.getDeltaMovement();
        double reach = velocity.length() * AHEAD + 16.0;
        switch (portal.shape()) {
            case DISC -> {
                if (velocity.y > 0.0 && ShipTravel.exitHeight(road) - ship.getY() < reach) {
                    Vec3 exit = RealmSpaces.onDisc(ship.getX(), ship.getZ());
                    ShipTravel.ticket(interrift, exit.x, exit.z);
                }
            }
            case VAULT -> {
                if (velocity.y < 0.0
                        && ship.getY() < NETHER_SEA + reach
                        && lava(road, ship.getX(), NETHER_SEA - 1.0, ship.getZ())) {
                    ShipTravel.ticket(interrift, ship.getX(), ship.getZ());
                }
            }
            case HOLE -> {
                if (velocity.y > 0.0 && ShipTravel.exitHeight(road) - ship.getY() < reach) {
                    Orbit.Frame frame = portal.frame(ship.getX(), ship.getZ());
                    Vec3 exit = portal.body().center().add(frame.up().scale(portal.body().exit()));
                    ShipTravel.ticket(interrift, exit.x, exit.z);
                }
            }
        }
    }

    private static void leave(ServerLevel road, ShipEntity ship, RealmSpaces.Portal portal) {
        ServerLevel interrift = road.getServer().getLevel(portal.space());
        if (interrift == null) {
            return;
        }
        switch (portal.shape()) {
            case DISC -> {
                if (ship.getY() < ShipTravel.exitHeight(road)) {
                    return;
                }
                Vec3 destination = RealmSpaces.onDisc(ship.getX(), ship.getZ());
                double floor = RealmSpaces.END_CENTER.y + HUB_EXIT;
                // HUB_EXIT puts the ship 140 blocks above the HUB_ENTRY floor, and upward() makes
                // it rise, so it does not fall back through the entry floor at once.
                Vec3 drop = new Vec3(destination.x, floor, destination.z);
                transfer(ship, interrift,
                        drop, upward(ship.getDeltaMovement(), new Vec3(0.0, 1.0, 0.0)),
                        new float[]{ship.getYRot(), Mth.clamp(ship.getXRot(), -60.0f, 20.0f)},
                        portal, "leaves");
            }
            case VAULT -> {
                if (!diving(road, ship)) {
                    return;
                }
                Vec3 velocity = ship.getDeltaMovement();
                // Keep sinking at least 0.6 a tick after the crossing.
                Vec3 drop = new Vec3(velocity.x, Math.min(-0.6, velocity.y), velocity.z);
                // The splash plays in the world being left, at the point where the ship went
                // under.
                splash(road, ship.position(), false);
                transfer(ship, interrift,
                        new Vec3(ship.getX(), 740.0, ship.getZ()), drop,
                        new float[]{ship.getYRot(), Math.max(25.0f, ship.getXRot())},
                        portal, "dives from");
            }
            case HOLE -> {
                if (ship.getY() < ShipTravel.exitHeight(road)) {
                    return;
                }
                Orbit.Frame frame = portal.frame(ship.getX(), ship.getZ());
                // The ship leaves at the exit radius moving outward along frame.up(), so its
                // velocity points away from the center and enter() does not take it back in on the
                // next tick.
                Vec3 destination = portal.body().center().add(frame.up().scale(portal.body().exit()));
                transfer(ship, interrift,
                        destination, upward(frame.toSpace(ship.getDeltaMovement()), frame.up()),
                        Orbit.rotation(frame.toSpace(Vec3.directionFromRotation(ship.getXRot(), ship.getYRot()))),
                        portal, "leaves");
            }
        }
    }

    /** Raise the speed along {@code up} to at least 0.6 a tick. */
    private static Vec3 upward(Vec3 velocity, Vec3 up) {
        double along = velocity.dot(up);
        // Only the part along up changes when up has length 1: velocity (1, 0.2, 0) with up (0, 1,
        // 0) becomes (1, 0.6, 0); a downward 0.3 gains 0.9.
        return along < 0.6 ? velocity.add(up.scale(0.6 - along)) : velocity;
    }

    /**
     * A ship dives when the pilot holds shift and both the top of the hull and its middle are
     * in lava.
     */
    public static boolean diving(Level level, ShipEntity ship) {
        Player pilot = ship.pilot();
        if (pilot == null || !pilot.isShiftKeyDown()) {
            return false;
        }
        // Tests 0.3 above the top of the hull, so the whole hull must be under the lava surface
        // before a dive starts.
        double head = ship.getY() + ship.getBbHeight();
        return lava(level, ship.getX(), head + 0.3, ship.getZ())
                && lava(level, ship.getX(), ship.getY() + ship.getBbHeight() * 0.5, ship.getZ());
    }

    private static boolean lava(Level level, double x, double y, double z) {
        return level.getFluidState(BlockPos.containing(x, y, z)).is(FluidTags.LAVA);
    }

    private static void enter(ServerLevel interrift, ShipEntity ship) {
        Vec3 velocity = ship.getDeltaMovement();
        for (RealmSpaces.Portal portal : RealmSpaces.portals(interrift.dimension())) {
            World road = portal.world();
            if (road == null || !fits(ship, portal) || !SpaceMap.landable(portal.body(), ship.pilot())) {
                continue;
            }
            ServerLevel far = interrift.getServer().getLevel(road.dimension());
            if (far == null) {
                continue;
            }

            switch (portal.shape()) {
                case DISC -> {
                    double floor = RealmSpaces.END_CENTER.y + HUB_ENTRY;
                    if (velocity.y < 0.0
                            && ship.getY() < floor
                            && RealmSpaces.overDisc(ship.position())) {
                        double[] landing = RealmSpaces.endPoint(ship.position());
                        // The identity frame passes velocity and facing through unchanged; disc
                        // worlds are not rotated.
                        arrive(ship, far, portal, landing[0], landing[1], new Orbit.Frame(
                                new Vec3(1, 0, 0), new Vec3(0, 1, 0), new Vec3(0, 0, 1)));
                        // The ship has left this level, so no other portal is tested this tick.
                        return;
                    }
                }
                case VAULT -> {
                    if (velocity.y > 0.0 && ship.getY() > 880.0) {
                        surface(ship, far, portal);
                        return;
                    }
                }
                case HOLE -> {
                    Vec3 toward = portal.body().center().subtract(ship.position());
                    double distance = toward.length();
                    if (distance < portal.body().entry() && velocity.dot(toward) > 0.0) {
                        double[] landing = portal.world(toward.scale(-1.0 / distance));
                        arrive(ship, far, portal, landing[0], landing[1], portal.frame(landing[0], landing[1]));
                        return;
                    }
                }
            }
        }
    }

    /** Place an entering ship in the world above the ground at x, z. */
    private static void arrive(ShipEntity ship, ServerLevel end, RealmSpaces.Portal portal,
                               double x, double z, Orbit.Frame frame) {
        int deck = LandingSite.surface(end, Mth.floor(x), Mth.floor(z));
        // Arrival is at most 40 below the exit height, so an entering ship never starts at or
        // above the height where leave() sends it back; with deck 64 and exit height 320 this
        // gives min(174, 280) = 174.
        double height = Math.min(deck + 110, ShipTravel.exitHeight(end) - 40);
        World road = portal.world();
        // Worlds with clouds: arrive near the top of the sky and well above the ground.
        if (road != null && road.clouds()) {
            // Example: exit height 320 and deck 64 give max(174, 240, 94) = 240.
            height = Math.max(Math.max(height, ShipTravel.exitHeight(end) - 80), deck + 30);
        }
        // Cap the horizontal speed to the atmosphere boost and clamp the vertical speed.
        ShipForm.Flight drives = ship.form().atmosphere();
        Vec3 local = frame.toWorld(ship.getDeltaMovement());
        Vec3 flat = new Vec3(local.x, 0.0, local.z);
        if (flat.length() > drives.boostPerTick()) {
            flat = flat.normalize().scale(drives.boostPerTick());
        }
        // Horizontal speed is at most the atmosphere boost; vertical speed lies between -0.6 and
        // 0.2 a tick.
        Vec3 drop = flat.add(0.0, Mth.clamp(local.y, -0.6, 0.2), 0.0);
        float[] yawPitch = Orbit.rotation(frame.toWorld(
                Vec3.directionFromRotation(ship.getXRot(), ship.getYRot())));
        yawPitch[1] = Mth.clamp(yawPitch[1], -30.0f, 40.0f);
        transfer(ship, end, new Vec3(x, height, z), drop, yawPitch, portal, "enters");
    }

    /**
     * Lift a ship out of the vault into the world's lava sea: the nearest lava at sea level with
     * open air above, settled just above the surface.
     */
    private static void surface(ShipEntity ship, ServerLevel nether, RealmSpaces.Portal portal) {
        int ox = Mth.floor(ship.getX());
        int oz = Mth.floor(ship.getZ());
        int sea = NETHER_SEA;

        BlockPos onto = null;
        // Rings of growing Chebyshev radius 0, 3, 6, 9, 12 on a 3-block grid, nearest first; the
        // first lava cell found ends all three loops.
        for (int r = 0; r <= 12 && onto == null; r += 3) {
            for (int dx = -r; dx <= r && onto == null; dx += 3) {
                for (int dz = -r; dz <= r; dz += 3) {
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != r) {
                        continue;
                    }
                    BlockPos spot = new BlockPos(ox + dx, sea - 1, oz + dz);
                    // The cell just below sea level must be lava with 14 air blocks above it,
                    // starting at sea level.
                    if (nether.getFluidState(spot).is(FluidTags.LAVA) && open(nether, spot.above(), 14)) {
                        onto = spot;
                        break;
                    }
                }
            }
        }

        Vec3 velocity = ship.getDeltaMovement();
        Vec3 motion = new Vec3(velocity.x * 0.3, 0.55, velocity.z * 0.3);
        // Pitch of at most -20 keeps the nose pointing up as the ship rises out of the lava.
        float[] yawPitch = new float[]{ship.getYRot(), Math.min(-20.0f, ship.getXRot())};
        if (onto != null) {
            Vec3 position = new Vec3(onto.getX() + 0.5, sea + 3.0, onto.getZ() + 0.5);
            transfer(ship, nether, position, motion, yawPitch, portal, "surfaces in");
            splash(nether, new Vec3(position.x, sea + 0.2, position.z), true);
            return;
        }

        // No open lava nearby: the highest solid floor with room above, else a fixed height.
        int deck = sea + 38;
        // Scans down from 88 above sea level to one above it for a non-air block with 5 air blocks
        // over it; if none is found the fallback deck is 38 above sea level.
        for (int y = sea + 88; y > sea; y--) {
            BlockPos spot = new BlockPos(ox, y, oz);
            if (!nether.getBlockState(spot.below()).isAir() && open(nether, spot, 5)) {
                deck = y;
                break;
            }
        }
        transfer(ship, nether, new Vec3(ox + 0.5, deck + 0.5, oz + 0.5),
                motion.multiply(1.0, 0.4, 1.0), yawPitch, portal, "surfaces in");
        splash(nether, new Vec3(ox + 0.5, deck, oz + 0.5), true);
    }

    private static boolean open(ServerLevel level, BlockPos deck, int height) {
        for (int dy = 0; dy < height; dy++) {
            if (!level.getBlockState(deck.above(dy)).isAir()) {
                return false;
            }
        }
        return true;
    }

    /** Ember burst and sounds where a ship crosses the lava surface. */
    private static void splash(ServerLevel level, Vec3 at, boolean up) {
        BossParticle fire = new BossParticle(BossParticle.Kind.EMBER, 0xFFA040, 1.4f);
        BossParticle flash = new BossParticle(BossParticle.Kind.SPARK, 0xFFE070, 1.2f);
        BossParticle ring = new BossParticle(BossParticle.Kind.RING, 0xFF7A20, 2.2f);
        RandomSource random = level.getRandom();
        DungeonFx.emit(level, ring, at.x, at.y + 0.2, at.z, 1, 0.0, 0.0, 0.0, 0.0);
        for (int i = 0; i < 26; i++) {
            double angle = random.nextDouble() * Math.PI * 2.0;
            double speed = 0.15 + random.nextDouble() * 0.35;
            DungeonFx.fling(level, i % 3 == 0 ? flash : fire,
                    at.x + Math.cos(angle) * 1.2, at.y + 0.3, at.z + Math.sin(angle) * 1.2,
                    Math.cos(angle) * speed * 0.6,
                    (up ? 0.4 : 0.25) + random.nextDouble() * 0.5,
                    Math.sin(angle) * speed * 0.6);
        }
        level.playSound(null, at.x, at.y, at.z, ModSounds.of("act.realm.splash"),
                SoundSource.NEUTRAL, 2.0f, 0.6f);
        level.playSound(null, at.x, at.y, at.z, ModSounds.layer(SoundEvents.FIRECHARGE_USE),
                SoundSource.NEUTRAL, 1.0f, 0.5f);
    }

    private static void transfer(ShipEntity ship, ServerLevel to, Vec3 position, Vec3 velocity,
                                 float[] yawPitch, RealmSpaces.Portal portal, String verb) {
        ModCommon.LOGGER.debug("Ship {} {} {} at {} {} {} -> {} {} (velocity {})",
                ship.form().id(), verb, portal.id(), Math.round(ship.getX()), Math.round(ship.getY()),
                Math.round(ship.getZ()), to.dimension().identifier(), position, velocity);
        if (!SpaceMap.isSpace(to)) {
            // Progress is recorded only when the destination is not a space dimension, that is
            // when entering a world.
            SpaceProgress.descended(ship, portal.id());
        }
        // Teleporting may return a different entity in the destination level; travel is paused and
        // velocity set on that returned entity.
        if (ship.teleport(new TeleportTransition(to, position, velocity,
                yawPitch[0], yawPitch[1], TeleportTransition.DO_NOTHING)) instanceof ShipEntity moved) {
            moved.pauseTravel();
            moved.setDeltaMovement(velocity);
        }
    }

    /**
     * A heads-up for the realm boundary the ship is about to cross, or {@code null} when none is
     * ahead.
     */
    public static @Nullable Component upcoming(ShipEntity ship) {
        Level level = ship.level();
        Vec3 velocity = ship.getDeltaMovement();
        Vec3 ahead = ship.position().add(velocity.scale(10.0));
        String base = "ship.unbound.shutter.";
        if (RealmSpaces.isRealm(level)) {
            for (RealmSpaces.Portal portal : RealmSpaces.portals(level.dimension())) {
                if (portal.world() == null || !fits(ship, portal)
                        || !SpaceMap.landable(portal.body(), ship.pilot())) {
                    continue;
                }
                boolean dropping = switch (portal.shape()) {
                    case DISC -> velocity.y < 0.0
                            && ahead.y < RealmSpaces.END_CENTER.y + HUB_ENTRY
                            && RealmSpaces.overDisc(ahead);
                    case VAULT -> velocity.y > 0.0
                            && ahead.y > 880.0;
                    // Direction is tested from the current position but distance at the point 10
                    // ticks ahead.
                    case HOLE -> velocity.dot(portal.body().center().subtract(ship.position())) > 0.0
                            && ahead.distanceTo(portal.body().center()) < portal.body().entry();
                };
                if (dropping) {
                    return Component.translatable(base + "realm_in",
                            Component.translatable("space.unbound.body." + portal.id()));
                }
            }
            return null;
        }
        RealmSpaces.Portal leaving = RealmSpaces.portalOf(level.dimension());
        if (leaving == null || !fits(ship, leaving)) {
            return null;
        }
        MutableComponent far = Component.translatable("space.unbound."
                + leaving.space().identifier().getPath());
        // The dive prompt shows only while shift is held with the middle of the hull in lava.
        if (leaving.shape() == RealmSpaces.Shape.VAULT) {
            // These points sit lower than the ones diving() tests, so the prompt can show while
            // the top of the hull is still above the lava.
            boolean diving = ship.pilot() != null && ship.pilot().isShiftKeyDown()
                    && lava(level, ship.getX(), ship.getY() + ship.getBbHeight() * 0.5 - 0.6, ship.getZ())
                    && lava(level, ship.getX(), ship.getY() + ship.getBbHeight() * 0.5, ship.getZ());
            return diving ? Component.translatable(base + "realm_dive", far) : null;
        }
        // Uses >= like leave(), so the prompt shows exactly when the ship will reach the exit
        // height within 10 ticks.
        return velocity.y > 0.0 && ahead.y >= ShipTravel.exitHeight(level)
                ? Component.translatable(base + "realm_out", far) : null;
    }

    /**
     * Apply the realm current to the motion, then shorten it so that, inside the field band, the
     * ship stops short of chunks that are not loaded.
     */
    public static Vec3 limit(ShipEntity ship, Vec3 motion) {
        Level level = ship.level();
        if (!RealmSpaces.isRealm(level)) {
            return motion;
        }
        Vec3 carried = carry(ship, motion);
        double speed = carried.length();
        // At or below CREEP a tick the motion is never shortened.
        if (speed <= CREEP) {
            return carried;
        }
        Vec3 heading = carried.scale(1.0 / speed);
        // Looks ahead 30 ticks of travel and probes every CLEAR blocks; at 4 a tick that is 120
        // blocks in 15 steps.
        double horizon = speed * LOOKAHEAD;
        double floor = -136.0;
        double ceiling = 135.0;
        Vec3 position = ship.position();
        for (double t = 0.0; t <= horizon; t += CLEAR) {
            Vec3 probe = position.add(heading.scale(t));
            // Only points inside the field band count, the same band as inField().
            boolean beyond = probe.y >= floor && probe.y <= ceiling
                    && !level.getChunkSource().hasChunk(Mth.floor(probe.x) >> 4, Mth.floor(probe.z) >> 4);
            if (beyond) {
                // The speed that would reach the unloaded point in 30 ticks, at least CREEP: a
                // first miss at 40 blocks gives 1.33 a tick, a miss in the current chunk gives
                // 0.5.
                double safe = Math.max(0.5, t / LOOKAHEAD);
                return safe < speed ? heading.scale(safe) : carried;
            }
        }
        return carried;
    }

    /**
     * Add the push of a realm current along its flow and a pull toward its axis, both scaled by
     * the ship's acceleration. The push grows and the pull shrinks with the current's share.
     */
    private static Vec3 carry(ShipEntity ship, Vec3 motion) {
        RealmCurrents.Hold hold = RealmCurrents.hold(ship.level().dimension(), ship.position());
        if (hold == null) {
            return motion;
        }
        double accel = ship.form().flight(true).accel();
        double share = hold.share();
        // Example: flow 0.5, accel 0.1, share 1 give a push of 0.1 a tick and no pull.
        Vec3 push = hold.flow().scale(Math.abs(hold.tube().flow()) * CARRY * accel * share);
        Vec3 toAxis = hold.axis().subtract(ship.position());
        // A ship on the axis gets no pull, which also avoids normalizing a near-zero vector.
        Vec3 pull = toAxis.lengthSqr() > 1.0E-4
                ? toAxis.normalize().scale(0.05 * accel * (1.0 - share))
                : Vec3.ZERO;
        return motion.add(push).add(pull);
    }

    /** The speed the current adds at this point, in blocks per tick; zero outside a current. */
    public static double carried(ShipEntity ship) {
        RealmCurrents.Hold hold = RealmCurrents.hold(ship.level().dimension(), ship.position());
        // Unlike carry(), this leaves out the ship's acceleration, so it can differ from the push
        // actually applied.
        return hold == null ? 0.0 : Math.abs(hold.tube().flow()) * CARRY * hold.share();
    }

    /** {@link #clear(ResourceKey, Vec3, Vec3)} in the level's own dimension. */
    public static Vec3 clear(Level level, Vec3 position, Vec3 from) {
        return clear(level.dimension(), position, from);
    }

    /**
     * Push a position out of a drift island it lies in or near: below it when {@code from} lies
     * lower, else above it. Returns {@code position} when nothing needed moving.
     */
    public static Vec3 clear(ResourceKey<Level> realm, Vec3 position, Vec3 from) {
        DriftLayout layout = RealmLayouts.of(realm);
        if (layout == null) {
            return position;
        }
        // The side is chosen once, so stacked islands are all passed in the same direction.
        boolean below = from.y < position.y;
        double y = position.y;
        // At most 6 hops, after which the last y is returned even if it is still inside an island.
        for (int step = 0; step < 6; step++) {
            DriftLayout.Island island = layout.islandAt(position.x, y, position.z);
            if (island == null) {
                break;
            }
            double reach = layout.reach(island) + CLEAR;
            double top = layout.top(island) + CLEAR;
            double bottom = layout.bottom(island) - CLEAR;
            if (Math.abs(position.x - island.x()) > reach
                    || Math.abs(position.z - island.z()) > reach
                    || y > top || y < bottom) {
                break;
            }
            // One block past the island's bounds padded by CLEAR, so 9 blocks clear of it.
            y = below ? bottom - 1.0 : top + 1.0;
        }
        return y == position.y ? position : new Vec3(position.x, y, position.z);
    }

    /**
     * Ticks, less 120, before a falling heading in the interrift reaches the entry height over
     * the disc area, or {@link Double#MAX_VALUE} when it does not do so within {@code horizon}.
     */
    public static double clearOfDisc(ServerLevel level, Vec3 position, Vec3 velocity, double horizon) {
        // A vertical speed near zero counts as not falling, which keeps the division below finite.
        if (!RealmSpaces.INTERRIFT.equals(level.dimension()) || velocity.y >= -1.0E-6) {
            return Double.MAX_VALUE;
        }
        double disc = RealmSpaces.END_CENTER.y + HUB_ENTRY;
        if (position.y <= disc) {
            return Double.MAX_VALUE;
        }
        // Ticks to fall to the entry height: 200 blocks at 2 a tick is 100 ticks, returned as
        // max(0, 100 - 120) = 0.
        double time = (position.y - disc) / -velocity.y;
        if (time > horizon) {
            return Double.MAX_VALUE;
        }
        double x = position.x + velocity.x * time - RealmSpaces.END_CENTER.x;
        double z = position.z + velocity.z * time - RealmSpaces.END_CENTER.z;
        // A landing point more than 1800 blocks horizontally from END_CENTER counts as missing the
        // disc.
        if (x * x + z * z > 1800.0 * 1800.0) {
            return Double.MAX_VALUE;
        }
        return Math.max(0.0, time - 120.0);
    }

    public static boolean inField(ShipEntity ship) {
        return RealmSpaces.isRealm(ship.level())
                && ship.getY() > -136.0
                && ship.getY() < 135.0;
    }

    /**
     * What the cockpit says about the realm: the current's speed, being in the field, the road a
     * portal needs, or that a vault can be dived into.
     */
    public static @Nullable Component hint(ShipEntity ship) {
        String base = "ship.unbound.hud.realm_";
        Level level = ship.level();
        if (RealmSpaces.isRealm(level)) {
            double carried = carried(ship);
            if (carried > 0.05) {
                return Component.translatable(base + "current",
                        Math.round(carried * 20.0));
            }
            return inField(ship) ? Component.translatable(base + "field") : null;
        }
        RealmSpaces.Portal portal = RealmSpaces.portalOf(level.dimension());
        if (portal == null) {
            return null;
        }
        if (!fits(ship, portal)) {
            return Component.translatable(base + "road_"
                    + RealmSpaces.road(portal.space()));
        }
        return portal.shape() == RealmSpaces.Shape.VAULT ? Component.translatable(base + "dive") : null;
    }
}
