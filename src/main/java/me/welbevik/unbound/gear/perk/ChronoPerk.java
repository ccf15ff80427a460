/*
 * A hit above the damage threshold, taken on the server and off cooldown, opens a time well that
 * follows the wearer's chest for the span. When the span ends it closes the well and slows the
 * player. The well is driven by one scheduled task per tick rather than by the tick hook. Clients
 * get a separate cue with the starting center and game time.
 */
package me.welbevik.unbound.gear.perk;

import me.welbevik.unbound.gear.GearFx;
import me.welbevik.unbound.gear.GearTasks;
import me.welbevik.unbound.gear.TimeWells;
import me.welbevik.unbound.network.StarGearCuePayload;
import me.welbevik.unbound.registry.ModSounds;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;

/** A heavy hit opens a time well around the player for a while; once it closes, the player is slowed. */
public final class ChronoPerk implements Perk {

    @Override
    public void hurt(Worn worn, DamageSource source, float amount) {
        var p = worn.params();
        var play = worn.player();
        // Only damage strictly above the threshold (default 6) triggers.
        if (amount <= p.decimal("threshold", 6)) return;
        if (!worn.ready() || !(play.level() instanceof ServerLevel world) || play.isSpectator()) return;
        // The cooldown is floored at 20 ticks; the default 1200 is one minute.
        worn.rest(Math.max(20, p.whole("cooldown", 1200)));

        var radius = p.decimal("radius", 5);
        var span = Math.max(20, p.whole("duration", 60));
        var lag = p.whole("lag", 60);
        var kin = p.color("color", 0xFF9A3A);

        // The well follows the player every tick and closes at the end of the span, or early if they die or leave.
        var well = TimeWells.open(world, radius, p.number("factor", 3d), play);
        // Schedules span + 1 tasks at delays 0 to span, so the default 60 gives 61 tasks. Each
        // earlier task moves the well and the last one closes it.
        for (var t = 0; t <= span; t++) {
            var held = t;
            GearTasks.later(world, t, () -> {
                if (held < span && play.isAlive() && play.level() == world) {
                    well.tick(play.position().add(0, 1, 0));
                    return;
                }
                well.close();
                // Slowness needs a positive lag and the player alive at the final task. If the
                // player dies early, every later task calls close and none applies slowness.
                if (held == span && play.isAlive() && lag > 0) {
                    play.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, lag, 0, false, false, true));
                    GearFx.sound(world, play.position(), ModSounds.layer(SoundEvents.BELL_RESONATE), 0.8f, 0.6f);
                }
            });
        }

        var center = play.position();
        TimeWells.cue(world, center,
                StarGearCuePayload.chrono(play.getId(), radius, span, world.getGameTime(), kin));
        GearFx.sound(world, center, ModSounds.of("act.gear.chrono"), 1f, 0.5f);
        GearFx.sound(world, center, ModSounds.layer(SoundEvents.BEACON_POWER_SELECT), 0.8f, 0.6f);
    }
}
