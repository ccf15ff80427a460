package me.welbevik.unbound.client.space;

import me.welbevik.unbound.item.TitanWingsItem;
import me.welbevik.unbound.network.TitanFlapPayload;
import me.welbevik.unbound.notice.Notice;
import me.welbevik.unbound.platform.Services;
import me.welbevik.unbound.space.small.SmallClimate;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.phys.Vec3;

/**
 * Wing flaps for Titan wings: a fresh jump press while gliding in dense air
 * gives a boost and tells the server; in thin air a warning is shown instead.
 */
public final class TitanWings {

    /**
     * Last tick's jump state, so only a fresh press counts.
     */
    private static boolean wasJump;
    /**
     * Ticks left before another flap is allowed.
     */
    private static int rest;
    /**
     * Ticks left before the thin-air warning may show again.
     */
    private static int told;

    private TitanWings() { }

    public static void tick() {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer me = mc.player;
        if (me == null) {
            wasJump = false;
            rest = 0;
            return;
        }
        boolean jump = me.input.keyPresses.jump();
        // Must run before any early return so wasJump tracks every tick.
        boolean edge = jump && !wasJump;
        wasJump = jump;
        // Cooldowns count down every tick, pressed or not.
        if (rest > 0) rest--;
        if (told > 0) told--;
        // No flaps while a screen is open.
        if (!edge || mc.gui.screen() != null || !TitanWingsItem.worn(me)) return;
        if (!SmallClimate.denseAir(me.level())) {
            // Air too thin for the wings: warn now and then when trying to flap in mid-air.
            if (!me.onGround() && !me.isFallFlying() && !me.isInWater() && !me.getAbilities().flying && told == 0) {
                told = 100;
                Notice.show(Notice.Kind.WARN, TitanWingsItem.thin());
            }
            return;
        }
        if (!me.isFallFlying() || rest > 0) return;
        rest = 12; // ~0.6s before the next flap
        Vec3 look = me.getLookAngle();
        Vec3 v = me.getDeltaMovement();
        double sx = v.x + look.x * 0.24, sz = v.z + look.z * 0.24; // push along the look, horizontal speed capped below
        double h = Math.sqrt(sx * sx + sz * sz);
        // For example, sx = sz = 1.2 gives h ≈ 1.70, scaled to about 1.06 each.
        if (h > 1.5) {
            sx *= 1.5 / h;
            sz *= 1.5 / h;
        }
        // Keeps half of any upward speed and drops any falling speed before the kick.
        me.setDeltaMovement(sx, Math.max(v.y * 0.5, 0) + 0.36, sz); // upward kick
        me.resetFallDistance();
        Services.NETWORK.sendToServer(new TitanFlapPayload());
    }
}
