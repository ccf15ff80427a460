package me.welbevik.unbound.client.space.aboard;

import me.welbevik.unbound.client.Quality;
import me.welbevik.unbound.space.SpaceMap;
import me.welbevik.unbound.space.aboard.Aboard;
import me.welbevik.unbound.space.realm.RealmSpaces;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * Sky handling while aboard a ship deck: picks the world whose sky is shown, drives the sun, moon and stars
 * from the real overworld clock when the viewed world is an ordinary one, and spawns the passing dust in space
 * and realm worlds.
 */
public final class DeckSky {
    /**
     * One generator shared by all dust spawns; only the spawn positions draw from it.
     */
    private static final net.minecraft.util.RandomSource RANDOM = net.minecraft.util.RandomSource.create();
    /** Dust spawn reach around the hull (blocks). */
    private static final double REACH = 20.0;

    private DeckSky() {
    }

    /** The sky source world for [level]: the viewed deck's world while aboard, else its own dimension. */
    public static net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> skyOf(net.minecraft.client.multiplayer.ClientLevel level) {
        if (DeckView.active(level)) {
            var system = DeckView.world();
            // A viewed world that is itself an aboard world is never used as the sky; the level's
            // own dimension is used instead.
            if (system != null && !Aboard.is(system)) return system;
        }
        return level.dimension();
    }

    /**
     * Adjusts the extracted sky state while aboard: in an ordinary world the sun, moon, stars and sky colour
     * follow the overworld clock and the dark disc is drawn; in space or a realm the disc and stars are off.
     */
    public static void adjust(net.minecraft.client.multiplayer.ClientLevel level, net.minecraft.client.Camera camera,
                              net.minecraft.client.renderer.state.level.SkyRenderState state) {
        if (!DeckView.active(level)) return;
        var system = DeckView.world();
        // With no readable viewed world the deck gets the space treatment: no dark disc and no
        // stars.
        if (system == null || SpaceMap.isSpace(system) || RealmSpaces.isRealm(system)) {
            state.shouldRenderDarkDisc = false;
            state.starBrightness = 0.0f;
            return;
        }
        // Celestial angle from the overworld clock; 0 (sun overhead) at tick 6000.
        float partialTicks = Minecraft.getInstance().getDeltaTracker().getGameTimeDeltaPartialTick(false);
        double day = level.getOverworldClockTime();
        // Java's % keeps the sign of the dividend, so adding 24000 and taking % again lifts
        // negatives into 0..24000. Day 3000, partial 0: (-3000 % 24000 + 24000) % 24000 = 21000,
        // an angle of about 5.50 rad.
        double timeOfDay = ((day + partialTicks - 6000.0) % 24000.0 + 24000.0) % 24000.0;
        float angle = (float) (timeOfDay / 24000.0 * (float) (Math.PI * 2.0));
        state.sunAngle = angle;
        state.starAngle = angle;
        state.moonAngle = angle + (float) Math.PI; // moon is opposite the sun
        // The world's day sky, dimmed toward black as the sun goes down; stars come out as it does.
        float sunHeight = Mth.clamp(Mth.cos(angle) * 2.0f + 0.5f, 0.0f, 1.0f);
        org.joml.Vector3f daySky = baseSky(level, system);
        // sunHeight is 1 near noon and 0.5 at angle π/2. The sky therefore scales from 1.0 at full
        // sun down to 0.08 at night, never fully black.
        state.skyColor = daySky.mul(0.08f + 0.92f * sunHeight);
        // Stars are 0.85 at night and vanish once sunHeight reaches 0.85.
        state.starBrightness = Math.max(0.0f, 0.85f - sunHeight);
        // No sunrise/sunset band.
        state.sunriseAndSunsetColor = new org.joml.Vector4f(0.0f, 0.0f, 0.0f, 0.0f);
        state.shouldRenderDarkDisc = true;
    }

    /** The world's day sky colour from its dimension type's attributes, or a default blue. */
    private static org.joml.Vector3f baseSky(net.minecraft.client.multiplayer.ClientLevel level,
                                             net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> system) {
        // The fallback is both the base the dimension type's sky modifier is applied to and the
        // result when no dimension type shares the world's identifier.
        org.joml.Vector3f fallback = new org.joml.Vector3f(0.47f, 0.65f, 1.0f);
        return level.registryAccess().lookupOrThrow(net.minecraft.core.registries.Registries.DIMENSION_TYPE)
                .getOptional(net.minecraft.resources.ResourceKey.create(
                        net.minecraft.core.registries.Registries.DIMENSION_TYPE, system.identifier()))
                .map(type -> new org.joml.Vector3f(type.attributes()
                        .applyModifier(net.minecraft.world.attribute.EnvironmentAttributes.SKY_COLOR, fallback)))
                .orElse(fallback);
    }

    /**
     * Per-tick dust in space and realm worlds: spawned around the hull (never inside it) and drifting along the
     * apparent flow, faster and denser during a jump, tinted per realm. Only called while the game is not paused.
     */
    static void tick(net.minecraft.client.multiplayer.ClientLevel level, me.welbevik.unbound.network.DeckStatusPayload status) {
        var system = DeckView.world();
        if (system == null || (!SpaceMap.isSpace(system) && !RealmSpaces.isRealm(system))) return;
        // Sampled at partial 0 because dust is spawned per tick, not per frame.
        float jump = DeckView.jump(0.0f);
        float speed = DeckView.speed(0.0f);
        Vec3 heading = DeckView.heading(0.0f);
        // The heading is either unit length or zero, so the 0.5 test only rejects zero. During a
        // jump dust spawns whatever the speed.
        if (jump <= 0.0f && (speed < 2.0f || heading.lengthSqr() < 0.5)) return; // too slow or no heading: no dust
        // The hull bounds are block corners, so the +1 makes the box cover the whole max block.
        // Without hull bounds there is no dust.
        var hbb = status.hullMin() == null ? null : new net.minecraft.world.phys.AABB(
                status.hullMin().getX(), status.hullMin().getY(), status.hullMin().getZ(),
                status.hullMax().getX() + 1, status.hullMax().getY() + 1, status.hullMax().getZ() + 1);
        if (hbb == null) return;
        // Flow direction: along +Z during a jump, else opposite the heading, rotated by the sky rotation.
        org.joml.Vector3f flow;
        if (jump > 0.0f) {
            flow = new org.joml.Vector3f(0.0f, 0.0f, 1.0f);
        } else {
            flow = DeckView.skyRotation(0.0f).transformDirection(
                    new org.joml.Vector3f((float) -heading.x, (float) -heading.y, (float) -heading.z)).normalize();
        }
        // During a jump the drift is 2.4 at either end and peaks at 5.4 half way through.
        // Otherwise speed 20 gives 0.5, held within 0.12..1.1.
        float warpiness = jump > 0.0f ? 2.4f + 3.0f * Mth.sin(jump * (float) Math.PI) : Mth.clamp(speed / 40.0f, 0.12f, 1.1f);
        // The base count is 10 in a jump, else speed/30 rounded within 1..5. For example, speed 90
        // gives 3, which is handed to Quality.particles.
        int spawns = Quality.particles(jump > 0.0f ? 10 : Math.round(Mth.clamp(speed / 30.0f, 1.0f, 5.0f)));
        int tint = jump > 0.0f ? 0xC8E8FF : 0xE6ECFF;
        if (RealmSpaces.DEPTHS.equals(system)) tint = jump > 0.0f ? 0xFFC890 : 0xFFB070;
        else if (RealmSpaces.INTERRIFT.equals(system)) tint = jump > 0.0f ? 0xD8C8FF : 0xB8F0C8;
        net.minecraft.world.phys.AABB around = hbb.inflate(REACH);
        net.minecraft.client.Minecraft minecraft = net.minecraft.client.Minecraft.getInstance();
        for (int i = 0; i < spawns; i++) {
            double x = around.minX + RANDOM.nextDouble() * (around.maxX - around.minX);
            double y = around.minY + RANDOM.nextDouble() * (around.maxY - around.minY);
            double z = around.minZ + RANDOM.nextDouble() * (around.maxZ - around.minZ);
            // Points within one block of the hull are dropped, not resampled, so fewer than spawns
            // particles may appear.
            if (hbb.inflate(1.0).contains(x, y, z)) continue;
            minecraft.particleEngine.add(new DeckDust(level, x, y, z,
                    flow.x * warpiness, flow.y * warpiness, flow.z * warpiness, hbb, tint, jump > 0.0f));
        }
    }
}
