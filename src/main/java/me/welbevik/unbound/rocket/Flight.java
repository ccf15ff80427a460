package me.welbevik.unbound.rocket;

import java.util.List;
import java.util.Locale;
import java.util.Set;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.addon.JournalHooks;
import me.welbevik.unbound.addon.TravelHooks;
import me.welbevik.unbound.block.rocket.RocketBlock;
import me.welbevik.unbound.block.rocket.RocketBlockEntity;
import me.welbevik.unbound.creature.boss.BossParticle;
import me.welbevik.unbound.entity.RocketEntity;
import me.welbevik.unbound.network.SpaceFlightPayload;
import me.welbevik.unbound.notice.Notice;
import me.welbevik.unbound.platform.Services;
import me.welbevik.unbound.progress.ProgressHolder;
import me.welbevik.unbound.progress.ProgressManager;
import me.welbevik.unbound.registry.ModBlocks;
import me.welbevik.unbound.registry.ModEntities;
import me.welbevik.unbound.registry.ModSounds;
import me.welbevik.unbound.space.TransferTick;
import me.welbevik.unbound.space.ship.Berths;

import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.StructureTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Launch, transfer and landing of a rocket. The server entity is authoritative for where the
 * ship is; clients get a {@link SpaceFlightPayload} to draw it.
 */
public final class Flight {
    private static final double REACH = 8.0;

    /** How far out to look for a village on arrival. */
    private static final int SCAN = 64;

    private Flight() {
    }

    /**
     * Every check runs before anything is built or removed, so each early return leaves the rocket
     * block, its contents and its fuel as they were. Positional failures return silently; only
     * refusals and a missing pad notify the player.
     */
    public static void launch(ServerPlayer player, BlockPos pos, String destinationId) {
        var level = player.level();
        var origin = Worlds.of(level.dimension());
        var destination = Worlds.byId(destinationId);

        // 256.0 is 16 squared, so the player must be within 16 blocks of the block's centre. A
        // player already riding anything cannot launch.
        if (origin == null || destination == null || player.isPassenger() || !level.isLoaded(pos)
                || player.distanceToSqr(Vec3.atCenterOf(pos)) > 256.0) {
            return;
        }

        if (!(level.getBlockEntity(pos) instanceof RocketBlockEntity rocket) || !rocket.assembled()) {
            return;
        }

        var tier = rocket.tier();
        var outfit = rocket.outfit();
        var progress = ProgressManager.of(player);
        var refusal = Worlds.refusal(origin, destination, tier, outfit, rocket.fuel(), rocket.charge(), progress);

        if (refusal != null) {
            // NO_CHARGE always uses the tier's own key. HERE and TOO_FAR on non-space routes use
            // the tier key named after the refusal in lower case. Everything else uses the shared
            // flight key.
            var here = refusal == Worlds.Refusal.HERE || refusal == Worlds.Refusal.TOO_FAR;
            // Non-space routes refused for place or range get their tier's own message.
            var text = refusal == Worlds.Refusal.NO_CHARGE
                    ? RocketBlock.message(tier, "no_charge")
                    : here && tier.route() != Route.SPACE
                            ? RocketBlock.message(tier, refusal.name().toLowerCase(Locale.ROOT))
                            : refusalMessage(refusal);
            Notice.send(player, Notice.Kind.DENY, text);
            return;
        }

        if (!canLift(level, pos, rocket)) {
            Notice.send(player, Notice.Kind.DENY, Flight.noPad(level, tier));
            return;
        }

        // The destination world must be loaded on this server, or the launch is dropped without a
        // message.
        if (level.getServer().getLevel(destination.dimension()) == null) {
            return;
        }

        // The way up from the rocket's base must be clear.
        if (!LandingSite.pathClear(level, pos.below(RocketStructure.of(tier).cabin()), RocketStructure.of(tier), tier)) {
            return;
        }

        var entity = ModEntities.ROCKET.get().create(level, EntitySpawnReason.TRIGGERED);

        if (entity == null) {
            return;
        }

        var structure = RocketStructure.of(tier);
        var base = pos.below(structure.cabin());

        // The entity starts with the fuel and charge left after this trip is paid for. Contents
        // are read here, before clearContent, so the items travel with the entity instead of also
        // staying behind.
        entity.prepare(tier, base, level.getBlockState(pos).getValue(RocketBlock.FACING).toYRot(),
                rocket.fuel() - outfit.cost(origin, destination),
                rocket.charge() - tier.spends(origin, destination),
                origin, destination, outfit, rocket.contents());
        rocket.clearContent();

        // The built rocket becomes the entity; the launch site is remembered for this world.
        structure.remove(level, pos);
        level.setBlock(pos, Blocks.AIR.defaultBlockState(), 259);
        // The entity is added to the level before the player mounts it, and startRiding forces the
        // mount.
        level.addFreshEntity(entity);
        player.startRiding(entity, true, false);

        // The site remembered is the base, below the cabin, keyed by the origin world. The sync
        // flag pushes the change to the client.
        progress.setSite(origin.id(), base);
        ((ProgressHolder) player).unbound$setNeedsSync(true);

        ModCommon.LOGGER.debug("{} launches from {} to {}", player.getScoreboardName(), origin.id(), destination.id());
        TravelHooks.launch(player, origin, destination, tier);
    }

    /**
     * May this rocket rise? A return stage needs no pad, nor does a tethered route away from the
     * hub. Everywhere else, the pad must be under the rocket.
     */
    public static boolean canLift(Level level, BlockPos pos, RocketBlockEntity rocket) {
        var tier = rocket.tier();

        // The return stage is checked first, so such a rocket lifts anywhere, the hub included.
        if (rocket.outfit().has(RocketModule.RETURN_STAGE)) {
            return true;
        }

        var origin = Worlds.of(level.dimension());

        // An unknown origin world falls through to the pad check.
        if (tier.route().tethered() && origin != null && !origin.hub()) {
            return true;
        }

        return RocketStructure.of(tier).padded(level, pos);
    }

    /** The missing-pad refusal, worded for whether the rocket stands away from the hub. */
    public static Component noPad(Level level, RocketTier tier) {
        var origin = Worlds.of(level.dimension());

        // Only space routes away from the hub get the "away" wording.
        return tier.route() == Route.SPACE && origin != null && !origin.hub()
                ? RocketBlock.message(tier, "no_pad_away")
                : RocketBlock.message(tier, "no_pad");
    }

    public static Component refusalMessage(Worlds.Refusal refusal) {
        return Component.translatable("message.unbound.flight." + refusal.name().toLowerCase(Locale.ROOT));
    }

    /** Tells the riding players the flight is leaving. */
    public static void leave(RocketEntity rocket) {
        Flight.announce(rocket, true);
    }

    /** Tells the riding players the flight is approaching its destination. */
    public static void approach(RocketEntity rocket) {
        Flight.announce(rocket, false);
    }

    private static void announce(RocketEntity rocket, boolean leaving) {
        var from = rocket.origin();
        var to = rocket.destination();

        if (from == null || to == null) {
            return;
        }

        for (var passenger : rocket.getPassengers()) {
            if (passenger instanceof ServerPlayer target) {
                Services.NETWORK.sendToPlayer(target,
                        new SpaceFlightPayload(from.id(), to.id(), rocket.tier(), leaving));
            }
        }
    }

    /** True once every riding player's client has finished loading. */
    public static boolean passengersReady(RocketEntity rocket) {
        // This is true when there are no passengers.
        for (var passenger : rocket.getPassengers()) {
            if (passenger instanceof ServerPlayer player && !player.connection.hasClientLoaded()) {
                return false;
            }
        }

        return true;
    }

    /** Warms the destination's ground around where the rocket is expected to land. */
    public static void prepare(RocketEntity rocket, ServerLevel level) {
        // Does nothing unless TransferTick.shed is set.
        if (!TransferTick.shed) {
            return;
        }

        var destination = rocket.destination();
        var target = destination == null ? null : level.getServer().getLevel(destination.dimension());

        if (target == null) {
            return;
        }

        var site = Flight.knownSite(rocket, destination, target);
        // Unlike transfer, the fallback column is warmed without moving it to surface height; only
        // x and z are used here.
        var warm = site != null ? site : LandingSite.clear(target, rocket.base());

        TransferTick.warm(target, warm.getX() + 0.5, warm.getZ() + 0.5);
    }

    /** The rocket in its destination: the one the teleport returned, or null when it moved none. */
    public static @Nullable RocketEntity transfer(RocketEntity rocket, ServerLevel level) {
        var destination = rocket.destination();
        var target = destination == null ? null : level.getServer().getLevel(destination.dimension());

        // Without a destination, the rocket arrives at its own base and is not teleported.
        if (destination == null || target == null) {
            // No destination to go to: arrive where the rocket started.
            rocket.arrive(rocket.base());
            return rocket;
        }

        var known = Flight.knownSite(rocket, destination, target);
        // A remembered site is used as it stands; otherwise the cleared column is moved to the
        // surface. choose is told which of the two it got.
        var candidate = known != null
                ? known
                : Flight.surface(target, LandingSite.clear(target, rocket.base()));
        var site = LandingSite.choose(target, candidate, rocket.structure(), known != null);

        ModCommon.LOGGER.debug("Rocket lands in {} at {}", destination.id(), site);

        // Space flights without landing gear shed their stages.
        if (rocket.tier().route() == Route.SPACE && !rocket.outfit().has(RocketModule.LANDING_GEAR)) {
            rocket.shed();
        }

        rocket.arrive(site);

        // Y adds rocket.altitude(0.0F), so the entity appears at that height over the site. X and
        // z are block centres.
        var moved = rocket.teleport(new TeleportTransition(target,
                new Vec3(site.getX() + 0.5, site.getY() + rocket.altitude(0.0F), site.getZ() + 0.5),
                Vec3.ZERO, rocket.getYRot(), 0.0F, TeleportTransition.DO_NOTHING));

        // The teleport can return null; only an entity that actually moved is kept in Berths.
        if (moved != null) {
            Berths.keep(target, moved);
        }
        return moved instanceof RocketEntity arrived ? arrived : null;
    }

    /**
     * Lands a flying rocket at once, carrying it to its destination first if it has not left yet.
     * The rocket that landed, or null when it could not be carried there.
     */
    public static @Nullable RocketEntity land(RocketEntity rocket) {
        if (!(rocket.level() instanceof ServerLevel level)) return null;
        var phase = rocket.phase();
        var landing = phase == FlightPath.Phase.ASCENT || phase == FlightPath.Phase.DEPARTING
                ? transfer(rocket, level) : rocket;
        if (landing == null || !(landing.level() instanceof ServerLevel there)) return null;
        land(landing, there);
        return landing;
    }

    /** A player passenger's remembered site in the destination, if it isn't barred. */
    private static @Nullable BlockPos knownSite(RocketEntity rocket, World destination, ServerLevel level) {
        // The first player passenger with a remembered, unbarred site wins, in passenger order.
        // Other passengers' sites are ignored.
        for (var passenger : rocket.getPassengers()) {
            if (passenger instanceof ServerPlayer player) {
                var site = ProgressManager.of(player).site(destination.id());

                if (site != null && !LandingSite.barred(level, site)) {
                    return site;
                }
            }
        }

        return null;
    }

    /** The same column, moved to the surface height. */
    private static BlockPos surface(ServerLevel level, BlockPos pos) {
        return new BlockPos(pos.getX(), LandingSite.surface(level, pos.getX(), pos.getZ()), pos.getZ());
    }

    /** Land the assembly: rebuild the blocks, take the people out. */
    public static void land(RocketEntity rocket, ServerLevel level) {
        var tier = rocket.tier();
        var structure = rocket.structure();
        var capsule = rocket.capsule();
        // The rocket lands on its recorded base when the structure fits there; otherwise choose
        // picks another spot.
        var site = LandingSite.fits(level, rocket.base(), structure)
                ? rocket.base()
                : LandingSite.choose(level, rocket.base(), structure, false);
        // A capsule's single block sits at the site itself; a full rocket's cabin goes
        // structure.cabin() blocks above it.
        var cabin = capsule ? site : site.above(structure.cabin());
        var facing = Direction.fromYRot(rocket.getYRot());
        var origin = Worlds.of(level.dimension());
        // The list is copied before ejectPassengers empties the passenger list, so the riders can
        // still be placed below.
        var riders = List.copyOf(rocket.getPassengers());

        // Detach the riders before the entity goes.
        rocket.ejectPassengers();
        // Berths.ashore runs while the entity still exists, before discard.
        Berths.ashore(rocket, level, Flight.exit(level, site, facing, capsule ? 1 : structure.height()));
        rocket.discard();

        if (!capsule) {
            // A capsule comes down as the cabin alone.
            structure.land(level, cabin);
        }

        // ASSEMBLED is false for a capsule, and launch refuses any block that is not assembled.
        level.setBlock(cabin, ModBlocks.rocket(tier).get().defaultBlockState()
                .setValue(RocketBlock.FACING, facing)
                .setValue(RocketBlock.ASSEMBLED, !capsule), 3);

        // The contents, fuel and charge carried by the entity move back into the block.
        if (level.getBlockEntity(cabin) instanceof RocketBlockEntity shell) {
            shell.restore(rocket.contents());
            shell.setFuel(rocket.fuel());
            shell.setCharge(rocket.charge());
        }

        // This switch is exhaustive over Route, so a new route will not compile until it has a
        // touchdown sound.
        var touchdown = switch (tier.route()) {
            case SPACE -> "act.rocket.land";
            case RIFT -> "act.rocket.land.rift";
            case VENT -> "act.rocket.land.vent";
        };
        level.playSound(null, site, ModSounds.of(touchdown), SoundSource.BLOCKS, 0.6F, 0.5F);
        level.sendParticles(new BossParticle(BossParticle.Kind.SMOKE, 0xC8C0B4, 1.8F),
                site.getX() + 0.5, site.getY() + 0.2, site.getZ() + 0.5, 24, 1.6, 0.1, 1.6, 0.03);

        var height = capsule ? 1 : structure.height();

        for (var rider : riders) {
            // Set each rider down beside the rocket, looking at it.
            var teleport = Flight.exit(level, site, facing, height);
            // The rider looks from the eye at the rocket's middle, half its height above the site.
            // The yaw is atan2(-dx, dz): a rider 4 blocks south of the rocket (dz = -4) gets yaw
            // 180, facing north. Pitch is negative when looking up.
            var toShip = new Vec3(site.getX() + 0.5, site.getY() + height * 0.5, site.getZ() + 0.5)
                    .subtract(teleport.add(0.0, rider.getEyeHeight(), 0.0));
            var horizontal = Math.sqrt(toShip.x * toShip.x + toShip.z * toShip.z);

            rider.teleportTo(level, teleport.x(), teleport.y(), teleport.z(), Set.of(),
                    (float) Math.toDegrees(Math.atan2(-toShip.x, toShip.z)),
                    (float) -Math.toDegrees(Math.atan2(toShip.y, horizontal)),
                    false);
            // Fall distance is cleared so that a drop after the teleport does not hurt.
            rider.resetFallDistance();

            // Here origin is the world being landed in. Riders landing in an unknown world get no
            // title, scan or capsule message.
            if (rider instanceof ServerPlayer player && origin != null) {
                Flight.welcome(player, origin, site);
                // A landing is safe when the whole rocket came down; a capsule shed its stages.
                TravelHooks.landing(player, origin, site, !capsule);

                if (capsule) {
                    player.sendSystemMessage(Component.translatable("message.unbound.flight.capsule"));
                }

                if (rocket.outfit().has(RocketModule.SURFACE_SCANNER)) {
                    Flight.scan(player, level, site);
                }
            }
        }
    }

    /** The nearest village's distance, side and position, or a report of none. */
    private static void scan(ServerPlayer player, ServerLevel level, BlockPos site) {
        // With false, villages already found are not skipped.
        var village = level.findNearestMapStructure(StructureTags.VILLAGE, site, Flight.SCAN, false);

        if (village == null) {
            player.sendSystemMessage(Component.translatable("message.unbound.scanner.nothing"));
            return;
        }

        // This is the horizontal distance only, with the village's y replaced by the site's, cut
        // down to whole blocks: offsets of 30 and 40 give 50.
        var distance = (int) Math.sqrt(site.distSqr(new BlockPos(village.getX(), site.getY(), village.getZ())));
        // y is 0, so the side comes from the horizontal offset alone.
        var side = Direction.getApproximateNearest(village.getX() - site.getX(), 0.0F, village.getZ() - site.getZ());

        player.sendSystemMessage(Component.translatable("message.unbound.scanner.village",
                distance, Component.translatable("message.unbound.side." + side.getName()),
                village.getX(), village.getZ()));
    }

    /**
     * Where you come out: a standing spot some way out from the base, closer in if none is
     * found, else on top of the rocket.
     */
    private static Vec3 exit(ServerLevel level, BlockPos base, Direction facing, int height) {
        // lo grows with height through integer division. Height 5 gives lo 5, searched out to 10,
        // then 1 to 4. A capsule (height 1) searches 3 to 8, then 1 to 2. If both fail, the rider
        // stands height blocks above the base.
        var lo = 3 + height / 2;
        var spot = LandingSite.stand(level, base, facing, lo, lo + 5);

        if (spot == null) {
            spot = LandingSite.stand(level, base, facing, 1, lo - 1);
        }

        return Vec3.atBottomCenterOf(spot != null ? spot : base.above(height));
    }

    /** Welcomes a player set ashore and turns them to face the nearest cabin. */
    public static void ashore(ServerPlayer player, ServerLevel level) {
        var origin = Worlds.of(level.dimension());

        if (origin != null) {
            Flight.welcome(player, origin, null);
            // Set down beside a craft that landed without them: no pad, and nothing was lost.
            TravelHooks.landing(player, origin, null, true);
        }

        // The search for the cabin reaches 16 blocks out.
        var cabin = Flight.nearestCabin(level, player.blockPosition(), 16);

        if (cabin != null) {
            player.lookAt(EntityAnchorArgument.Anchor.EYES, Vec3.atCenterOf(cabin));
        }
    }

    /** The cabin nearest {@code pos} in loaded chunks around {@code radius}, or null. */
    public static @Nullable BlockPos nearestCabin(ServerLevel level, BlockPos pos, int radius) {
        BlockPos nearest = null;

        // Additive operators bind tighter than >>, so this is (x - radius) >> 4, the chunk index.
        // The arithmetic shift floors negatives: x -5 with radius 16 gives chunk -2.
        for (var x = pos.getX() - radius >> 4; x <= pos.getX() + radius >> 4; x++) {
            for (var z = pos.getZ() - radius >> 4; z <= pos.getZ() + radius >> 4; z++) {
                // Chunks that are not loaded are skipped; this search never loads them.
                if (!level.hasChunk(x, z)) {
                    continue;
                }

                for (var blockEntity : level.getChunk(x, z).getBlockEntities().values()) {
                    if (blockEntity instanceof RocketBlockEntity
                            && blockEntity.getBlockPos().distSqr(pos) <= (double) radius * radius * 3.0
                            && (nearest == null || blockEntity.getBlockPos().distSqr(pos) < nearest.distSqr(pos))) {
                        nearest = blockEntity.getBlockPos();
                    }
                }
            }
        }

        return nearest;
    }

    private static void welcome(ServerPlayer player, World world, @Nullable BlockPos site) {
        var progress = ProgressManager.of(player);
        // first comes from progress.add for the landing id, and it selects the first-landing
        // subtitle.
        var first = progress.add(world.landingId());
        // The landing key is added here, not through ProgressManager.grant, so addons are told here.
        if (first) JournalHooks.granted(player, world.landingId());

        if (site != null) {
            progress.setSite(world.id(), site);
        }

        ((ProgressHolder) player).unbound$setNeedsSync(true);

        // The timings are in ticks: half a second in, three seconds held, a second and a half out.
        // This is sent before the texts so they use these timings. The subtitle goes before the
        // title, since the title packet is what shows both.
        player.connection.send(new ClientboundSetTitlesAnimationPacket(10, 60, 30));

        // The hub always reads "home", even on a first landing. Only non-hub vent worlds get the
        // ".vent" suffix.
        var flavour = world.hub() ? "home" : first ? "first_landing" : "landing";

        // Vent worlds get their own subtitle.
        if (!world.hub() && world.tier().route() == Route.VENT) {
            flavour += ".vent";
        }

        player.connection.send(new ClientboundSetSubtitleTextPacket(
                Component.translatable("message.unbound.flight." + flavour)));
        player.connection.send(new ClientboundSetTitleTextPacket(Component.translatable(world.titleKey())));
    }

    /** The rocket this entity rides, or null. */
    public static @Nullable RocketEntity rocketOf(Entity entity) {
        return entity.getVehicle() instanceof RocketEntity rocket ? rocket : null;
    }
}
