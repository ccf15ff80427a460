/*
 * Tracks, for the ship it is given each call, whether it is diving: its dimension's portal has the
 * vault shape, the ship fits that portal, the pilot holds sneak, and lava sits at 40% of the
 * ship's height. The passage effect fires only when this turns from false to true; a static flag
 * holds the previous result between calls, so the flag is shared by any ship passed in.
 */
package me.welbevik.unbound.client.space.realm;

import me.welbevik.unbound.client.flight.fx.FlightFx;
import me.welbevik.unbound.space.ShipEntity;
import me.welbevik.unbound.space.realm.RealmSpaces;
import me.welbevik.unbound.space.realm.RealmTravel;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.Level;

/**
 * Client effects for diving a ship into the lava of a vault realm.
 */
public final class RealmFx {
    private static boolean diving;

    private RealmFx() {
    }

    public static void tick(ShipEntity ship) {
        Level level = ship.level();
        RealmSpaces.Portal portal = RealmSpaces.portalOf(level.dimension());
        boolean dive = portal != null
                && portal.shape() == RealmSpaces.Shape.VAULT
                && RealmTravel.fits(ship, portal)
                && ship.pilot() != null
                && ship.pilot().isShiftKeyDown()
                && level.getFluidState(BlockPos.containing(ship.getX(), ship.getY() + ship.getBbHeight() * 0.4, ship.getZ())).is(FluidTags.LAVA);

        if (dive && !diving) {
            // Play the passage effect once when the dive starts.
            FlightFx.passage(FlightFx.Road.VENTS, 0xFF7020, 1.0F);
        }
        // Stored on every call, so surfacing and diving again re-triggers the effect.
        diving = dive;
    }
}
