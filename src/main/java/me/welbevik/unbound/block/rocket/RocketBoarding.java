package me.welbevik.unbound.block.rocket;

import me.welbevik.unbound.network.OpenStarMapPayload;
import me.welbevik.unbound.notice.Notice;
import me.welbevik.unbound.platform.Services;
import me.welbevik.unbound.rocket.Flight;
import me.welbevik.unbound.rocket.LandingSite;
import me.welbevik.unbound.rocket.RocketStructure;
import me.welbevik.unbound.rocket.RocketTier;
import me.welbevik.unbound.rocket.World;
import me.welbevik.unbound.rocket.Worlds;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * The console's launch button: checks that the rocket can lift off and, if so, opens the star map
 * for the player.
 */
final class RocketBoarding {

    private RocketBoarding() {
    }

    /** Open the star map for the rocket at {@code base}, or tell the player why not. */
    static void board(ServerLevel level, BlockPos base, RocketBlockEntity rig, ServerPlayer pilot) {
        World world = Worlds.of(level.dimension());
        RocketTier warrant = rig.tier();

        // The rocket only launches from a world on its own route.
        if (world == null || world.tier().route() != warrant.route()) {
            // The checks run in order: route, fuel, charge, flight path, then pad. The first one
            // that fails is the only message sent.
            Notice.send(pilot, Notice.Kind.DENY, RocketBlock.message(warrant, "no_sky"));
            return;
        }

        // A tethered rig away from its hub flies home without fuel or charge.
        boolean free = warrant.route().tethered() && !world.hub();
        if (rig.fuel() <= 0 && !free) {
            Notice.send(pilot, Notice.Kind.DENY, RocketBlock.message(warrant, "no_fuel", rig.tank()));
            return;
        }
        if (rig.charge() <= 0 && !free) {
            Notice.send(pilot, Notice.Kind.DENY, RocketBlock.message(warrant, "no_charge"));
            return;
        }

        // The flight path above the rocket must be clear.
        if (!LandingSite.pathClear(level, base.below(RocketStructure.of(warrant).cabin()),
            RocketStructure.of(warrant), warrant)) {
            Notice.send(pilot, Notice.Kind.DENY, RocketBlock.message(warrant, "blocked"));
            return;
        }

        // The rocket needs a launch pad to lift from.
        if (!Flight.canLift(level, base, rig)) {
            Notice.send(pilot, Notice.Kind.DENY, Flight.noPad(level, warrant));
            return;
        }

        // The star map is given the fuel, charge and outfit as they are at this moment.
        Services.NETWORK.sendToPlayer(pilot, new OpenStarMapPayload(base, warrant, rig.fuel(),
            rig.charge(), world.id(), rig.outfit().encode()));
    }
}
