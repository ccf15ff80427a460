/*
 * Runs mail capsule flights on the client from launch to arrival. launch turns a payload's block
 * positions into a Flight in the shared FLIGHTS list and plays the departure sound and gust.
 * submit runs in each render pass: it first calls tick once per new game time to retire finished
 * flights and drop motes, then draws each flight in progress that is within range. Both launch and
 * submit compare the client level with world and clear FLIGHTS when it has changed. Position is
 * elapsed ticks over duration mapped onto cumulative arc length, so the capsule moves at one speed
 * along the whole path whatever the leg lengths.
 */
package me.welbevik.unbound.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.client.Quality;
import me.welbevik.unbound.client.RenderCompat;
import me.welbevik.unbound.creature.boss.BossParticle;
import me.welbevik.unbound.network.MailCapsulePayload;
import me.welbevik.unbound.registry.ModSounds;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;
import org.jspecify.annotations.Nullable;

/**
 * Client-side mail capsule flights. Each MAIL_CAPSULE payload starts a flight along the
 * given path of block corners; once per game tick flights advance and drop specks, and the
 * render pass places the capsule, its swirl ribbons and halo using the partial tick.
 */
public final class MailPainter {

    /**
     * Textures for the capsule box, the ribbon strip with SWIRL_FRAMES frames stacked vertically,
     * and the halo quad.
     */
    private static final Identifier CAPSULE =
            ModCommon.id("textures/machine/mail_capsule.png");
    private static final Identifier SWIRL =
            ModCommon.id("textures/machine/mail_swirl.png");
    private static final Identifier GLOW =
            ModCommon.id("textures/machine/mail_glow.png");

    /** Hard cap on live flights. */
    private static final int MOST = 384;
    private static final float PIXEL = 1.0F / 16.0F;
    /**
     * Half extents of the capsule box, 3/16 along the heading and 1.5/16 across, so the box is 6 x
     * 3 x 3 pixels.
     */
    private static final float HALF_LENGTH = 3.0F * PIXEL;
    private static final float HALF_WIDTH = 1.5F * PIXEL;
    /** Longest the trailing ribbons reach behind the capsule. */
    private static final float TAIL = 1.6F;
    /** The trailing ribbons' half width. */
    private static final float TAIL_HALF = 2.0F * PIXEL;
    /** The sleeve ribbons' half width and sideways offset. */
    private static final float SLEEVE_HALF = 3.4F * PIXEL;
    /** How far ahead of the capsule the sleeve ribbons start. */
    private static final float SLEEVE_AHEAD = 0.35F;
    /** Halo half-size. */
    private static final float HALO = 0.34F;
    /** Frames in the swirl texture's vertical strip. */
    private static final int SWIRL_FRAMES = 4;

    /** Tint per grade. */
    private static final int[] TINTS = {
            0xFFFFFF, 0xFFFFFF, 0xC8D8EC, 0xBCE4F4, 0xFFE27A
    };

    /**
     * One capsule flight, fixed once built; where it is at any moment comes from game time, start
     * and ticks.
     */
    private static final class Flight {
        private final Vec3[] corners;
        private final float[] reach; // cumulative arc length, reach[0] = 0
        private final float length;
        private final long start;
        private final int ticks;
        private final int grade;

        private Flight(Vec3[] corners, long start, int ticks, int grade) {
            this.corners = corners;
            this.reach = new float[corners.length];
            float run = 0;
            // Sums leg lengths: corners 3 apart and then 4 apart give reach {0, 3, 7} and length
            // 7. A repeated corner adds a zero-length leg, which point handles.
            for (int i = 1; i < corners.length; i++) {
                run += (float) corners[i].distanceTo(corners[i - 1]);
                reach[i] = run;
            }
            this.length = run;
            this.start = start;
            // Clamped to at least 1, so the progress division in tick and submit never divides by
            // zero.
            this.ticks = Math.max(1, ticks);
            this.grade = grade;
        }

        /**
         * Finds the leg holding arc length along as the first end point in reach at or past it:
         * with reach {0, 3, 7}, along 5 gives leg 1 and along 0 gives leg 0. Values past the end
         * fall back to the last leg, and a two-corner path always gives leg 0.
         */
        private int segment(float along) {
            for (int i = 1; i < corners.length; i++) {
                if (along <= reach[i]) return i - 1;
            }
            return Math.max(0, corners.length - 2);
        }
    }

    /** Live flights; dropped when the client level changes. */
    private static final List<Flight> FLIGHTS = new ArrayList<>();
    /**
     * Level that FLIGHTS belongs to, compared by identity in launch and submit.
     */
    private static @Nullable ClientLevel world;
    /** Game time of the last advance, so flights advance once per game tick. */
    private static long lastTick = Long.MIN_VALUE;
    /** Lazily-built swirl RenderType. */
    private static @Nullable RenderType swirlType;

    private MailPainter() {}

    public static void launch(MailCapsulePayload payload) {
        ClientLevel level = Minecraft.getInstance().level;
        // Two corners are needed to form a leg and to take the departure direction below.
        if (level == null || payload.corners().size() < 2) return;
        if (level != world) { // new level: flights from the old one are dropped
            FLIGHTS.clear();
            world = level;
        }
        Vec3[] corners = new Vec3[payload.corners().size()];
        for (int i = 0; i < corners.length; i++) {
            corners[i] = Vec3.atCenterOf(payload.corners().get(i));
        }
        // At the cap the new flight is not kept, but the departure sound and gust below still
        // play.
        if (FLIGHTS.size() < MOST) {
            FLIGHTS.add(new Flight(corners, level.getGameTime(), payload.ticks(), payload.grade()));
        }

        // Departure sound and gust at the start of the path.
        Vec3 from = corners[0];
        Vec3 dir = corners[1].subtract(from).normalize();
        RandomSource random = level.getRandom();
        level.playLocalSound(from.x, from.y, from.z, ModSounds.of("act.mail.launch"),
                SoundSource.BLOCKS, 0.35F, 1.7F + random.nextFloat() * 0.2F, false);
        // Gust particles start 0.55 blocks along the first leg and drift that way at 0.12 per
        // tick, with a small Gaussian jitter; the count of 5 is passed through Quality.
        for (int count = Quality.particles(5); count > 0; count--) {
            level.addParticle(new BossParticle(BossParticle.Kind.GUST, 0xA8F4FF, 0.7F),
                    from.x + dir.x * 0.55 + random.nextGaussian() * 0.06,
                    from.y + dir.y * 0.55 + random.nextGaussian() * 0.06,
                    from.z + dir.z * 0.55 + random.nextGaussian() * 0.06,
                    dir.x * 0.12, dir.y * 0.12, dir.z * 0.12);
        }
    }

    // ---- advance (once per tick) ----

    private static void tick(ClientLevel level, Vec3 camera, long gameTime) {
        RandomSource random = level.getRandom();
        // Motes are only dropped within this distance of the camera; the base of 40 is passed
        // through Quality.
        double comfortable = Quality.far(40);
        Iterator<Flight> it = FLIGHTS.iterator();
        while (it.hasNext()) {
            Flight flight = it.next();
            // Progress runs from 0 at launch to 1 on arrival: start 100, ticks 20 and game time
            // 110 give 0.5.
            float t = (gameTime - flight.start) / (float) flight.ticks;
            // Flights are also dropped when game time is more than one whole duration before their
            // start (t below -1). Those get no arrival effects, since the check below needs t >=
            // 1.
            if (t >= 1.0F || t < -1.0F) {
                it.remove();
                // Arrival sound and puff where the flight lands, only for finished flights near the camera.
                Vec3 at = flight.corners[flight.corners.length - 1];
                // Squared distance against 48 squared (2304), so no square root is needed.
                if (t >= 1.0F && at.distanceToSqr(camera) < 48.0 * 48.0) {
                    level.playLocalSound(at.x, at.y, at.z, ModSounds.of("act.mail.arrive"),
                            SoundSource.BLOCKS, 0.5F, 1.3F + random.nextFloat() * 0.2F, false);
                    for (int count = Quality.particles(4); count > 0; count--) {
                        level.addParticle(new BossParticle(BossParticle.Kind.PUFF, 0xD0F8FF, 0.45F),
                                at.x + random.nextGaussian() * 0.2, at.y + 0.45 + random.nextFloat() * 0.2,
                                at.z + random.nextGaussian() * 0.2, 0, 0.02, 0);
                    }
                }
                continue;
            }
            // Live flight: drop a mote drifting backwards along the current leg.
            float along = Mth.clamp(t, 0, 1) * flight.length;
            int seg = flight.segment(along);
            Vec3 here = point(flight, seg, along);
            if (here.distanceToSqr(camera) < comfortable * comfortable && Quality.particle(random)) {
                // Points from the leg's end back to its start, so motes drift against the heading
                // at 0.03 per tick.
                Vec3 backward = flight.corners[seg].subtract(flight.corners[seg + 1]).normalize();
                level.addParticle(new BossParticle(BossParticle.Kind.MOTE, 0x7CF0FF, 0.55F),
                        here.x + random.nextGaussian() * 0.05,
                        here.y + random.nextGaussian() * 0.05,
                        here.z + random.nextGaussian() * 0.05,
                        backward.x * 0.03, backward.y * 0.03, backward.z * 0.03);
            }
        }
    }

    /** Position at arc length along, within segment seg. */
    private static Vec3 point(Flight flight, int seg, float along) {
        // Linear interpolation within the leg: with reach {0, 3, 7}, seg 1 and along 5, span is 4
        // and frac 0.5, the midpoint of the second leg. A zero-length leg gives frac 0 and returns
        // its start corner instead of dividing by zero.
        float span = flight.reach[seg + 1] - flight.reach[seg];
        float frac = span <= 0 ? 0 : (along - flight.reach[seg]) / span;
        return flight.corners[seg].lerp(flight.corners[seg + 1], (double) frac);
    }

    // ---- render ----

    private static RenderType swirl() {
        // Built on first use and then reused. The zero offsets leave the texture unscrolled, so
        // motion comes only from the frame each ribbon picks.
        if (swirlType == null) swirlType = RenderTypes.energySwirl(SWIRL, 0.0F, 0.0F);
        return swirlType;
    }

    public static void submit(SubmitNodeCollector collector, PoseStack poseStack, CameraRenderState camera) {
        ClientLevel level = Minecraft.getInstance().level;
        // A null or different level clears all flights and skips drawing for this frame; world
        // then becomes the new level, which may be null.
        if (level == null || level != world) {
            FLIGHTS.clear();
            world = level;
            return;
        }
        // Returning here also skips tick, so flights advance only on frames that draw them.
        if (FLIGHTS.isEmpty() || RenderCompat.shadowPass()) return;

        long gameTime = level.getGameTime();
        // Several frames share one game time, and this check runs tick once for each distinct
        // value; the initial Long.MIN_VALUE makes the first drawing frame tick.
        if (gameTime != lastTick) {
            lastTick = gameTime;
            tick(level, camera.pos, gameTime);
        }
        float partial = Minecraft.getInstance().getDeltaTracker().getGameTimeDeltaPartialTick(false);

        // Limits for drawing at all (72) and for ribbons and halo (48), both passed through
        // Quality; trail gates the second trailing ribbon and highTier the halo.
        double far = Quality.far(72);
        double detail = Quality.far(48);
        boolean trail = !Quality.low();
        boolean highTier = Quality.high();
        // Camera right and up in world space, used to build the halo so it always faces the
        // camera.
        Vector3f camRight = camera.orientation.transform(new Vector3f(1, 0, 0));
        Vector3f camUp = camera.orientation.transform(new Vector3f(0, 1, 0));
        // Swirl frame, advancing every two game ticks.
        int frame = (int) ((gameTime / 2L) % SWIRL_FRAMES);

        for (Flight flight : FLIGHTS) {
            // Adds the partial tick for smooth motion, unlike tick: start 100, ticks 20, game time
            // 110 and partial 0.5 give 0.525. Flights not yet started or already at 1 are skipped
            // here and removed by tick.
            float t = (gameTime - flight.start + partial) / flight.ticks;
            if (t < 0 || t >= 1) continue;
            float along = t * flight.length;
            int seg = flight.segment(along);
            Vec3 here = point(flight, seg, along);
            double dist2 = here.distanceToSqr(camera.pos);
            if (dist2 > far * far) continue;

            Vec3 headingV = flight.corners[seg + 1].subtract(flight.corners[seg]).normalize();
            // Builds an orthonormal frame around the heading. Crossing with world up breaks down
            // when the heading is nearly vertical, so X is used once |y| exceeds 0.9.
            Vec3 sideV = headingV.cross(Math.abs(headingV.y) > 0.9 ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0)).normalize();
            Vec3 upV = sideV.cross(headingV).normalize();
            float hx = (float) headingV.x, hy = (float) headingV.y, hz = (float) headingV.z;
            float rx = (float) sideV.x, ry = (float) sideV.y, rz = (float) sideV.z;
            float ux = (float) upV.x, uy = (float) upV.y, uz = (float) upV.z;
            int light = 15728880; // full bright
            // Grade is clamped into the table, so grade 9 gets the last tint and negative grades
            // the first; the top byte sets full alpha.
            int tint = 0xFF000000 | TINTS[Math.clamp(flight.grade, 0, TINTS.length - 1)];

            // The capsule rolls about its heading over time.
            float spin = (float) (((gameTime + (double) partial) * 0.9 + flight.start) % (Math.PI * 2.0));
            // Adding flight.start puts capsules launched at different times out of phase. The roll
            // rate is 0.9 radians per tick, about one turn every seven ticks.
            float crs = Mth.cos(spin), srs = Mth.sin(spin);
            // Rotates side and up by spin within their own plane; they stay orthonormal with the
            // heading, so the box keeps its shape while rolling.
            float rx2 = rx * crs + ux * srs, ry2 = ry * crs + uy * srs, rz2 = rz * crs + uz * srs;
            float ux2 = ux * crs - rx * srs, uy2 = uy * crs - ry * srs, uz2 = uz * crs - rz * srs;

            poseStack.pushPose();
            // Positions are relative to the camera. The popPose at the end of each iteration
            // matches this push, including when the detail branch is skipped.
            poseStack.translate(here.x - camera.pos.x, here.y - camera.pos.y, here.z - camera.pos.z);
            collector.submitCustomGeometry(poseStack, RenderTypes.entityCutout(CAPSULE),
                    (p, consumer) -> capsule(p, consumer, hx, hy, hz, rx2, ry2, rz2, ux2, uy2, uz2, light, tint));

            if (dist2 < detail * detail) {
                // Trail length is the distance into the current leg plus 0.2, capped at TAIL: 0.5
                // into a leg gives 0.7, so after a corner the tail starts short again.
                float reach = Math.min(TAIL, along - flight.reach[seg] + 0.2F);
                // Ramps in over the first sixth of the flight and out over the last: t 0.05 gives
                // 0.3, t 0.5 gives 1 and t 0.9 gives 0.6.
                float fade = Mth.clamp(Math.min(t * 6.0F, (1.0F - t) * 6.0F), 0.0F, 1.0F);
                // Trailing ribbons in the rolled planes, plus four sleeve ribbons offset around the capsule.
                collector.submitCustomGeometry(poseStack, swirl(), (p, consumer) -> {
                    // Trailing ribbons use the rolled axes and spin with the capsule. The second
                    // one, in the perpendicular plane and two frames on, is drawn only when
                    // quality is not low.
                    ribbon(p, consumer, hx, hy, hz, rx2, ry2, rz2, TAIL_HALF, 0.0F, reach, HALF_LENGTH, frame, fade);
                    if (trail) {
                        ribbon(p, consumer, hx, hy, hz, ux2, uy2, uz2, TAIL_HALF, 0.0F, reach, HALF_LENGTH, (frame + 2) % SWIRL_FRAMES, fade);
                    }
                    float swell = fade * (trail ? 0.75F : 0.55F);
                    // Sleeves use the unrolled axes, so they do not roll. Each lies in the side or
                    // up plane, shifted one SLEEVE_HALF either way along the other axis, so the
                    // four enclose the capsule like a box, each on its own frame.
                    ribbon(p, consumer, hx, hy, hz, rx, ry, rz, SLEEVE_HALF, SLEEVE_HALF, reach, SLEEVE_AHEAD, frame, swell, ux, uy, uz);
                    ribbon(p, consumer, hx, hy, hz, rx, ry, rz, SLEEVE_HALF, -SLEEVE_HALF, reach, SLEEVE_AHEAD, (frame + 1) % SWIRL_FRAMES, swell, ux, uy, uz);
                    ribbon(p, consumer, hx, hy, hz, ux, uy, uz, SLEEVE_HALF, SLEEVE_HALF, reach, SLEEVE_AHEAD, (frame + 2) % SWIRL_FRAMES, swell, rx, ry, rz);
                    ribbon(p, consumer, hx, hy, hz, ux, uy, uz, SLEEVE_HALF, -SLEEVE_HALF, reach, SLEEVE_AHEAD, (frame + 3) % SWIRL_FRAMES, swell, rx, ry, rz);
                });
                if (highTier) {
                    float rightX = camRight.x() * HALO, rightY = camRight.y() * HALO, rightZ = camRight.z() * HALO;
                    float upX = camUp.x() * HALO, upY = camUp.y() * HALO, upZ = camUp.z() * HALO;
                    // Halo alpha peaks at 200 of 255 at full fade.
                    int a255 = Mth.clamp(Math.round(fade * 200.0F), 0, 255);
                    int haloColor = (a255 << 24) | 0xFFFFFF;
                    collector.submitCustomGeometry(poseStack, glow(), (p, consumer) -> {
                        // The quad spans HALO each way along camera right and up, with UV corners
                        // covering the whole texture.
                        vertex(p, consumer, -rightX - upX, -rightY - upY, -rightZ - upZ, 0, 1, 15728880, haloColor, 0, 1, 0);
                        vertex(p, consumer, rightX - upX, rightY - upY, rightZ - upZ, 1, 1, 15728880, haloColor, 0, 1, 0);
                        vertex(p, consumer, rightX + upX, rightY + upY, rightZ + upZ, 1, 0, 15728880, haloColor, 0, 1, 0);
                        vertex(p, consumer, -rightX + upX, -rightY + upY, -rightZ + upZ, 0, 0, 15728880, haloColor, 0, 1, 0);
                    });
                }
            }
            poseStack.popPose();
        }
    }

    /** Lazily-built camera-facing halo RenderType. */
    private static @Nullable RenderType glowType;

    /**
     * Cached like swirl, with the halo texture.
     */
    private static RenderType glow() {
        if (glowType == null) glowType = RenderTypes.energySwirl(GLOW, 0.0F, 0.0F);
        return glowType;
    }

    /** The capsule box: four side faces along the heading and two end caps, normals outward. */
    private static void capsule(PoseStack.Pose pose, VertexConsumer consumer,
                                float hx, float hy, float hz, float rx, float ry, float rz,
                                float ux, float uy, float uz, int light, int tint) {
        // Each side face sits W out along its normal n and spans W either way along s and L either
        // way along the heading. n cycles through side, up, -side and -up, and s is the next
        // face's normal, which keeps the winding consistent around the box.
        float L = HALF_LENGTH, W = HALF_WIDTH;
        for (int face = 0; face < 4; face++) {
            float nx = face == 0 ? rx : face == 1 ? ux : face == 2 ? -rx : -ux;
            float ny = face == 0 ? ry : face == 1 ? uy : face == 2 ? -ry : -uy;
            float nz = face == 0 ? rz : face == 1 ? uz : face == 2 ? -rz : -uz;
            float sx = face == 0 ? ux : face == 1 ? -rx : face == 2 ? -ux : rx;
            float sy = face == 0 ? uy : face == 1 ? -ry : face == 2 ? -uy : ry;
            float sz = face == 0 ? uz : face == 1 ? -rz : face == 2 ? -uz : rz;
            // Each side face takes its own 3 px band of the texture.
            float v0 = face * 3.0F * PIXEL, v1 = v0 + 3.0F * PIXEL;
            // u runs from 0 to 0.375 (6 px) along the length; face 2, for example, takes v from
            // 6/16 to 9/16.
            vertex(pose, consumer, nx * W - sx * W - hx * L, ny * W - sy * W - hy * L, nz * W - sz * W - hz * L, 0, v0, light, tint, nx, ny, nz);
            vertex(pose, consumer, nx * W + sx * W - hx * L, ny * W + sy * W - hy * L, nz * W + sz * W - hz * L, 0, v1, light, tint, nx, ny, nz);
            vertex(pose, consumer, nx * W + sx * W + hx * L, ny * W + sy * W + hy * L, nz * W + sz * W + hz * L, 0.375F, v1, light, tint, nx, ny, nz);
            vertex(pose, consumer, nx * W - sx * W + hx * L, ny * W - sy * W + hy * L, nz * W - sz * W + hz * L, 0.375F, v0, light, tint, nx, ny, nz);
        }
        for (int cap = 0; cap < 2; cap++) {
            // Cap 0 is the front end along the heading and cap 1 the back. s also flips the side
            // axis, so the back cap keeps its outward winding.
            float s = cap == 0 ? 1.0F : -1.0F;
            // Each end cap takes its own 3 px column of the texture.
            float u0 = (6.0F + cap * 3.0F) * PIXEL, u1 = u0 + 3.0F * PIXEL;
            float nx = hx * s, ny = hy * s, nz = hz * s;
            // Caps take u from 6 to 9 px or from 9 to 12 px, with v from 0 to 3 px, matching the 3
            // x 3 pixel end.
            vertex(pose, consumer, nx * L - s * rx * W - ux * W, ny * L - s * ry * W - uy * W, nz * L - s * rz * W - uz * W, u0, 0.1875F, light, tint, nx, ny, nz);
            vertex(pose, consumer, nx * L + s * rx * W - ux * W, ny * L + s * ry * W - uy * W, nz * L + s * rz * W - uz * W, u1, 0.1875F, light, tint, nx, ny, nz);
            vertex(pose, consumer, nx * L + s * rx * W + ux * W, ny * L + s * ry * W + uy * W, nz * L + s * rz * W + uz * W, u1, 0.0F, light, tint, nx, ny, nz);
            vertex(pose, consumer, nx * L - s * rx * W + ux * W, ny * L - s * ry * W + uy * W, nz * L - s * rz * W + uz * W, u0, 0.0F, light, tint, nx, ny, nz);
        }
    }

    /** A swirl ribbon with no sideways offset. */
    private static void ribbon(PoseStack.Pose pose, VertexConsumer consumer,
                               float hx, float hy, float hz, float rx, float ry, float rz,
                               float width, float offsetScale, float back, float front, int frame, float fade) {
        // Passes a zero offset vector, so offsetScale has no effect for these ribbons.
        ribbon(pose, consumer, hx, hy, hz, rx, ry, rz, width, offsetScale, back, front, frame, fade, 0.0F, 0.0F, 0.0F);
    }

    /** A swirl ribbon from `front` ahead of the capsule to `back` behind it, `width` half wide
        along (rx, ry, rz), shifted by (offX, offY, offZ) times offsetScale, showing strip frame `frame`. */
    private static void ribbon(PoseStack.Pose pose, VertexConsumer consumer,
                               float hx, float hy, float hz, float rx, float ry, float rz,
                               float width, float offsetScale, float back, float front,
                               int frame, float fade,
                               float offX, float offY, float offZ) {
        // Picks one quarter of the vertical strip: frame 2 gives v from 0.5 to 0.75.
        float vA = frame / (float) SWIRL_FRAMES;
        float vB = (frame + 1) / (float) SWIRL_FRAMES;
        // The front edge carries the fade in its alpha; the back edge has zero alpha.
        int a255 = Mth.clamp(Math.round(fade * 255.0F), 0, 255);
        int color = (a255 << 24) | 0xFFFFFF;
        int plain = 0xFFFFFF;
        float shiftX = offX * offsetScale;
        float shiftY = offY * offsetScale;
        float shiftZ = offZ * offsetScale;
        // The front edge sits front along the heading and the back edge sits back behind it; u
        // runs from 0 at the front to 1 at the back.
        float fx = hx * front + shiftX, fy = hy * front + shiftY, fz = hz * front + shiftZ;
        float bx = -hx * back + shiftX, by = -hy * back + shiftY, bz = -hz * back + shiftZ;
        // Every ribbon vertex uses full-bright light and an upward normal, whatever the ribbon's
        // orientation.
        vertex(pose, consumer, fx - rx * width, fy - ry * width, fz - rz * width, 0, vA, 15728880, color, 0, 1, 0);
        vertex(pose, consumer, fx + rx * width, fy + ry * width, fz + rz * width, 0, vB, 15728880, color, 0, 1, 0);
        vertex(pose, consumer, bx + rx * width, by + ry * width, bz + rz * width, 1, vB, 15728880, plain, 0, 1, 0);
        vertex(pose, consumer, bx - rx * width, by - ry * width, bz - rz * width, 1, vA, 15728880, plain, 0, 1, 0);
    }

    private static void vertex(PoseStack.Pose pose, VertexConsumer consumer, float x, float y, float z,
                               float u, float v, int light, int color, float nx, float ny, float nz) {
        // The pose transforms both the position and the normal; the overlay is fixed at none.
        consumer.addVertex(pose, x, y, z)
                .setColor(color).setUv(u, v).setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(light).setNormal(pose, nx, ny, nz);
    }
}
