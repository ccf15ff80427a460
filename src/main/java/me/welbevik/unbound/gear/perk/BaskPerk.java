/*
 * Checks once a second on the server. In bright light it heals a hurt wearer on its own cooldown;
 * in darkness it drains hunger instead. Light between the two thresholds does nothing.
 */
package me.welbevik.unbound.gear.perk;

import me.welbevik.unbound.gear.GearFx;
import me.welbevik.unbound.registry.ModSounds;

import net.minecraft.server.level.ServerLevel;

/** Heals the wearer in bright light; in the dark it costs extra hunger instead. */
public final class BaskPerk implements Perk {

    private static final float BASE = 0.05f;

    @Override
    public void tick(Worn worn) {
        var play = worn.player();
        if (play.tickCount % 20 != 0 || !(play.level() instanceof ServerLevel world) || play.isSpectator()) return;
        var p = worn.params();
        var light = WhenPerk.light(play, p);
        if (light >= p.whole("light", 12)) {
            if (play.getHealth() < play.getMaxHealth() && worn.ready()) {
                // With the default period of 60 the wearer gets at most one heal every three
                // seconds.
                worn.rest(Math.max(20, p.whole("period", 60)));
                play.heal(p.decimal("heal", 1));
                var kin = p.color("color", 0xFFD27A);
                GearFx.burst(world, play.position().add(0, 1.25, 0), p.text("particle", "ember"),
                        kin, 0.9f, 6, 0.25, 0.04);
                GearFx.burst(world, play.position().add(0, 1.25, 0), "spark", 0xFFFFFF, 0.7f, 2, 0.1, 0);
                GearFx.sound(world, play.position(), ModSounds.of("act.perk.bask"), 0.4f, 1.9f);
            }
        } else if (light <= p.whole("dark", 4) && !play.getAbilities().invulnerable) {
            // Each check adds BASE times (hunger - 1) of exhaustion. The default 3 adds 0.1 each
            // second, and a hunger of 1 or less adds none.
            play.causeFoodExhaustion(BASE * Math.max(0, p.decimal("hunger", 3) - 1));
        }
    }
}
