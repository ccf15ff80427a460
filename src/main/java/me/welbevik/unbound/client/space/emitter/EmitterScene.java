package me.welbevik.unbound.client.space.emitter;

import me.welbevik.unbound.space.emitter.EmitterLaunch;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * The sky's reaction to the emitter that's firing, as one quantity for every sky layer to ask about.
 * Near lightning and a rumble felt from up close; a distant glow on the clouds far out on the
 * horizon; and the flash of a far launch, bouncing off the cloud deck. All of it comes from one
 * shared pass, so nothing drifts apart.
 */
public final class EmitterScene {
    // The distance past which a launch no longer brightens the sky up close, and the distance
    // within which it does so at full strength.
    private static final double FULL = 110.0;
    private static final double REACH = 520.0;

    private static long stamp = -1;
    /**
     * -1 never matches a real partial tick, so the first call always computes.
     */
    private static float partialStamp = -1;
    // Memoised together, so layers that ask in any order share one pass over the launches.
    private static float strength;
    private static float flash;
    private static float rumble;
    private static float farGlow;
    private static float farFlash;
    private static int farColour = 0x5CE0E8; // default tint, until a launch sets one
    private static int colour = 0x5CE0E8;
    private static EmitterClient.@Nullable Launch source;

    private EmitterScene() {
    }

    // Brightness of the sky over a launch's lifetime, in ticks; nothing before it starts.
    private static float curve(final float ticks) {
        if (ticks < 0.0F) {
            return 0.0F;
        }
        // While charging it only brightens.
        if (ticks < 200.0F) {
            final float p = ticks / 200.0F;
            // p^1.5 keeps the start of the charge dim and reaches 0.74 at tick 200.
            return 0.74F * p * Mth.sqrt(p);
        }
        final float t = ticks - 200.0F;
        // Continuous at both ends: the shot opens at 1.0 (0.82 + 0.18), jumping up from the
        // charge's 0.74, and ends at 0.70, which is where the afterglow begins. Past 420 ticks
        // after the shot it returns 0.
        if (t < 360.0F) {
            // The shot fires: a spike that fades over 40 ticks, on top of a slowly falling glow.
            return 0.82F + 0.18F * Math.max(0.0F, 1.0F - t / 40.0F) - 0.12F * t / 360.0F;
        }
        // Afterwards: a fading afterglow, the colour still overhead for a moment.
        final float f = Mth.clamp((t - 360.0F) / 60.0F, 0.0F, 1.0F);
        return 0.7F * (1.0F - f) * (1.0F - f);
    }

    private static void refresh() {
        final Minecraft mc = Minecraft.getInstance();
        final ClientLevel level = mc.level;
        final float partial = mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        if (level == null) {
            strength = 0.0F;
            flash = 0.0F;
            rumble = 0.0F;
            farGlow = 0.0F;
            farFlash = 0.0F;
            source = null;
            return;
        }
        // One pass per frame, shared by every layer that asks.
        if (level.getGameTime() == stamp && partial == partialStamp) {
            return;
        }
        stamp = level.getGameTime();
        partialStamp = partial;
        strength = 0.0F;
        flash = 0.0F;
        rumble = 0.0F;
        farGlow = 0.0F;
        farFlash = 0.0F;
        source = null;
        if (EmitterClient.launches().isEmpty()) {
            return;
        }
        final Vec3 camera = mc.gameRenderer.mainCamera().position();
        for (final EmitterClient.Launch launch : EmitterClient.launches()) {
            if (!launch.onGround(level)) {
                // Only launches still on the ground light the sky.
                continue;
            }
            final float ticks = launch.ticks(level, partial);
            final double dist = Math.sqrt(launch.pos().distToCenterSqr(camera));
            // Near strength: full close up, fading to nothing at REACH.
            final float nearClose = (float) Mth.clamp(1.0 - (dist - FULL) / (REACH - FULL), 0.0, 1.0);
            final float near = curve(ticks) * nearClose * nearClose;
            // Far glow: felt as a glow on the horizon, fading out over a much longer distance.
            final float farClose = (float) Mth.clamp(1.0 - (dist - 300.0) / 3200.0, 0.0, 1.0);
            final float glow = 0.24F * EmitterLaunch.beam(ticks) * farClose;
            // The far tint follows the brightest far glow on its own. farFlash below takes the
            // maximum over every launch, which may be a different one.
            if (glow > farGlow) {
                farGlow = glow;
                farColour = launch.tint();
            }
            farFlash = Math.max(farFlash, EmitterLaunch.flash(ticks) * 0.5F * farClose);
            // Only the strongest near launch sets flash, rumble, colour and source, so these
            // always describe one launch.
            if (near > strength) {
                strength = near;
                colour = launch.tint();
                source = launch;
                flash = EmitterLaunch.flash(ticks) * nearClose;
                // The rumble rolls with the lightning: building under the charge, exploding on the
                // shot, settling behind the beam.
                final float rolls = (float) Mth.clamp(1.0 - dist / 220.0, 0.0, 1.0);
                final float shot = ticks - 200.0F;
                rumble = rolls * (shot < 0.0F
                        ? 0.12F * EmitterLaunch.charge(ticks) * EmitterLaunch.charge(ticks) * EmitterLaunch.charge(ticks)
                        : Math.max(0.0F, 1.0F - shot / 34.0F) + 0.1F * EmitterLaunch.beam(ticks));
            }
        }
    }

    // How strongly the nearest launch lights the sky up close.
    public static float strength() {
        refresh();
        return strength;
    }

    // The flash of the launch that lights the sky up close.
    public static float flash() {
        refresh();
        return flash;
    }

    // The rumble under the flash, building under the charge and breaking with the shot.
    public static float rumble() {
        refresh();
        return rumble;
    }

    // A glow low on the horizon for a far-off launch.
    public static float farGlow() {
        refresh();
        return farGlow;
    }

    // The flash of a far launch, as it comes up off the cloud deck.
    public static float farFlash() {
        refresh();
        return farFlash;
    }

    public static int farColour() {
        refresh();
        return farColour;
    }

    /**
     * Tints the clouds. {@code base} is the colour the clouds would otherwise have and comes back
     * unchanged while no launch lights the sky. Otherwise it is pulled toward the brightened tint of
     * the launch, so the deck reads as the light of this launch, not a generic flash.
     */
    public static int clouds(final int base) {
        refresh();
        // How far to pull toward the tint, capped so some of the clouds' own colour is kept.
        final float level = Math.min(0.8F, Math.max(farGlow * 2.2F, strength * 0.5F) + farFlash);
        if (level <= 0.004F) {
            return base; // too faint to matter
        }
        // The glow up close is of the launch at hand; the glow far off is of whichever gave it.
        final int tint = strength > 0.01F ? colour : farColour;
        // A flash brightens the tint the clouds are pulled toward.
        final float boost = 0.55F + 0.45F * Math.min(1.0F, farFlash * 2.0F + flash);
        final int r = (base >> 16) & 0xff;
        final int g = (base >> 8) & 0xff;
        final int b = base & 0xff;
        // The base's alpha is kept. Each tint channel is lifted by 96 before boosting, capped at
        // 255. For example, a channel of 0x5C (92) becomes 188, or about 103 at the lowest boost.
        return base & 0xff000000
                | Math.round(Mth.lerp(level, r, Math.min(255.0F, (((tint >> 16) & 0xff) + 96) * boost))) << 16
                | Math.round(Mth.lerp(level, g, Math.min(255.0F, (((tint >> 8) & 0xff) + 96) * boost))) << 8
                | Math.round(Mth.lerp(level, b, Math.min(255.0F, ((tint & 0xff) + 96) * boost)));
    }

    public static int colour() {
        refresh();
        return colour;
    }

    public static EmitterClient.@Nullable Launch source() {
        refresh();
        return source;
    }
}
