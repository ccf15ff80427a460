/*
 * Returns true while a player is in a level and either a lead moment with its own camera is
 * running or any of the listed camera, jump, effect or shutter states is active.
 */
package me.welbevik.unbound.client.moment;

import me.welbevik.unbound.client.flight.FlightCamera;
import me.welbevik.unbound.client.space.ShipShutter;
import me.welbevik.unbound.client.space.emitter.EmitterCamera;
import me.welbevik.unbound.client.space.far.BerthFx;
import me.welbevik.unbound.client.space.far.DiveFx;
import me.welbevik.unbound.client.space.far.StitchFx;
import me.welbevik.unbound.client.space.stellar.StarJump;

import net.minecraft.client.Minecraft;

public final class ToastHold {

    private ToastHold() {
    }

    public static boolean holding() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) {
            return false;
        }
        return moment(mc)
            || MomentCamera.active()
            || EmitterCamera.active()
            || FlightCamera.active()
            || StarJump.owns()
            || StitchFx.playing()
            || DiveFx.playing()
            || BerthFx.playing()
            || ShipShutter.active();
    }

    /**
     * A moment counts only if it is the lead, defines a camera, belongs to the current level and
     * its age at partial 0 is below its duration.
     */
    private static boolean moment(Minecraft mc) {
        for (ActiveMoments.Playing playing : ActiveMoments.playing()) {
            if (playing.lead
                && playing.def.camera() != null
                && playing.level == mc.level
                && playing.age(0) < playing.def.duration()) {
                return true;
            }
        }
        return false;
    }
}
