/*
 * Gives worn gear that has a leap perk a mid-air jump, run once per client tick. Each tick it
 * looks for a fresh jump press, counts ticks off the ground and leaps spent since the last
 * landing, and runs down a cooldown. When all of these allow it, it sets the leap velocity locally
 * and tells the server. The parameters come from the first leap perk found on worn artifacts.
 */
package me.welbevik.unbound.client.gear;

import me.welbevik.unbound.gear.GearCatalog;
import me.welbevik.unbound.gear.Params;
import me.welbevik.unbound.gear.perk.LeapPerk;
import me.welbevik.unbound.item.ArtifactItem;
import me.welbevik.unbound.network.GearLeapPayload;
import me.welbevik.unbound.platform.Services;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * The airborne leap. The velocity is changed on the client; the server is only told that a leap
 * was used ({@code GearLeapPayload}).
 */
public final class GearLeap {
    /**
     * Jump state from the previous tick, so only the tick on which a press starts counts as an
     * edge.
     */
    private static boolean wasJump;
    /** Ticks spent without ground contact. */
    private static int air;
    /**
     * Leaps spent since the player last touched the ground; landing resets it.
     */
    private static int used;
    /**
     * Ticks left before another leap is allowed; it counts down on the ground too.
     */
    private static int rest;

    private GearLeap() {
    }

    public static void tick() {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        if (player == null) {
            wasJump = false;
            air = 0;
            used = 0;
            rest = 0;
            return;
        }
        var keys = player.input.keyPresses;
        boolean jumping = keys.jump();
        // A jump pressed on the ground spends its edge on that grounded tick, so a leap needs the
        // key released and pressed again in the air.
        boolean edge = jumping && !wasJump;
        wasJump = jumping;
        boolean ground = LeapPerk.grounded(player);
        if (ground) {
            air = 0;
            used = 0;
        } else {
            air++;
        }
        if (rest > 0) {
            rest--;
        }
        // The air check ignores the first two ticks after leaving the ground.
        if (!edge || ground || air < 3 || mc.gui.screen() != null) {
            return;
        }
        Params p = params(player);
        // count is floored at 1, so a zero or negative value still allows one leap per flight.
        if (p == null || used >= Math.max(1, p.whole("count", 1)) || rest > 0) {
            return;
        }

        used++;
        rest = Math.max(0, p.whole("cooldown", 0));
        Vec3 look = player.getLookAngle();
        Vec3 horizontal = new Vec3(look.x, 0, look.z);
        // Looking almost straight up or down gives no usable heading, so the leap is then purely
        // vertical.
        Vec3 toward = horizontal.lengthSqr() < 1.0E-4 ? Vec3.ZERO : horizontal.normalize();
        Vec3 motion = player.getDeltaMovement();
        double boost = p.number("boost", 0.25);
        double power = p.number("power", 0.6);
        // Horizontal speed keeps 70% and gains boost along the heading, and vertical speed is
        // raised to power but never lowered. For example, motion (0.2, -0.3, 0) with heading (1,
        // 0, 0) and the defaults gives (0.39, 0.6, 0).
        player.setDeltaMovement(
            motion.x * 0.7 + toward.x * boost,
            Math.max(motion.y, power),
            motion.z * 0.7 + toward.z * boost
        );
        player.resetFallDistance();
        Services.NETWORK.sendToServer(new GearLeapPayload());
    }

    /**
     * Returns the parameters of the first leap perk on the first worn artifact that has one, or
     * null when none is worn.
     */
    private static @Nullable Params params(LocalPlayer player) {
        for (ItemStack stack : Services.ARTIFACTS.worn(player)) {
            if (!(stack.getItem() instanceof ArtifactItem item)) {
                continue;
            }
            for (GearCatalog.Perk perk : item.spec().perks()) {
                if (perk.kind().equals("leap")) {
                    return perk.params();
                }
            }
        }
        return null;
    }
}
