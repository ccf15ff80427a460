package me.welbevik.unbound.gear.perk;

import me.welbevik.unbound.gear.GearFx;
import me.welbevik.unbound.gear.Params;
import me.welbevik.unbound.registry.ModSounds;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Slow health regeneration, paused for {@code calm} ticks after taking or dealing damage.
 * With {@code dark} set, it only heals at or below that light level.
 * Shape: {@code {perk mend period:40 heal:1 calm:120}}.
 */
public final class MendPerk implements Perk {
    @Override
    public void tick(Worn worn) {
        ServerPlayer player = worn.player();
        Params params = worn.params();
        // At least 5, so the modulo never divides by zero and heals stay spaced.
        int period = Math.max(5, params.whole("period", 40));
        // ready() reflects the calm rest set by hurt and outgoing.
        if (player.tickCount % period != 0 || !worn.ready()
                || player.isDeadOrDying() || player.getHealth() >= player.getMaxHealth()) {
            return;
        }
        // The default of -1 disables the darkness check.
        int dark = params.whole("dark", -1);
        if (dark >= 0 && WhenPerk.light(player, params) > dark) {
            return; // not in darkness — the mend holds its breath
        }
        player.heal(params.decimal("heal", 1f));
        int color = params.color("color", 0xFFC85A);
        Vec3 at = player.position().add(0, player.getBbHeight() * 0.45, 0);
        GearFx.burst(player.level(), at, params.text("particle", "heal"), color, 0.9f, 2, 0.3, 0.01);
        GearFx.burst(player.level(), at, "mote", color, 0.7f, 3, 0.35, 0.02);
        // Sound only every fourth heal: with period 40, once per 160 ticks.
        if (player.tickCount % (period * 4) == 0) {
            GearFx.sound(player.level(), at, ModSounds.of("act.perk.mend"), 0.5f, 1.4f);
        }
    }

    @Override
    public void hurt(Worn worn, DamageSource source, float amount) {
        // Zero damage does not pause the mend.
        if (amount > 0f) {
            // Negative calm is clamped to 0; the rest shares the clock key that ready() checks.
            worn.rest(Math.max(0, worn.params().whole("calm", 120)));
        }
    }

    @Override
    public float outgoing(Worn worn, LivingEntity target, DamageSource source, float amount) {
        // Dealing damage pauses the mend too, so it doesn't heal mid-fight.
        worn.rest(Math.max(0, worn.params().whole("calm", 120)));
        return amount;
    }
}
