/*
 * Builds and draws the glow effects of a drifting creature: lights, shafts, a wake ribbon, a
 * distance beacon, a flash and an expanding wave. `of` reads the creature, its drifter and its
 * kind's drift description once per frame and packs camera-facing sprites (Spot) and ribbon
 * segments (Band) into a Frame whose coordinates are relative to `origin`. Body-attached offsets
 * go through `point`, which rotates them by yaw, pitch and bank around a pivot at half the
 * bounding-box height. `submit` then turns a Frame into textured quads, so it needs a Frame built
 * by `of`.
 */
package me.welbevik.unbound.client.render;

import com.geckolib.constant.dataticket.DataTicket;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.client.Quality;
import me.welbevik.unbound.client.RenderCompat;
import me.welbevik.unbound.creature.Ability;
import me.welbevik.unbound.creature.Creature;
import me.welbevik.unbound.creature.CreatureKind;
import me.welbevik.unbound.creature.drift.Drifter;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.jspecify.annotations.Nullable;

final class DriftGlow {
    private DriftGlow() {}

    private static final Identifier HALO = ModCommon.id("textures/entity/drift/halo.png");
    private static final Identifier RING = ModCommon.id("textures/entity/drift/ring.png");
    private static final Identifier FLARE = ModCommon.id("textures/entity/drift/flare.png");

    static final DataTicket<Frame> TICKET =
            DataTicket.create(ModCommon.id("drift_glow").toString(), Frame.class);

    /**
     * FAR is the base cull distance, scaled by Quality.far; inside the scaled RICH distance, with
     * glow quality on, cross lights and shafts are allowed.
     */
    private static final double FAR = 150.0;
    private static final double RICH = 72.0;

    /**
     * In submit, look 2 picks the ring texture, 1 the flare and anything else the halo; angle is a
     * roll in radians within the view plane; alpha is clamped to 0..255, and a spot at 2 or less
     * is skipped.
     */
    record Spot(Vector3f at, float size, int color, int alpha, int look, float angle) { }
    /**
     * One tapered quad from `from` to `to`; width and alpha go from the *From values at one end to
     * the *To values at the other.
     */
    record Band(Vector3f from, Vector3f to, float widthFrom, float widthTo, int color, int alphaFrom, int alphaTo) { }

    /**
     * origin is the world point that every spot and band position is measured from; submit needs
     * it to bring the camera into the same space.
     */
    record Frame(float pitch, float bank, float pivot,
                 List<Spot> spots, List<Band> bands, Vec3 origin) {
    }

    /**
     * Returns null when the creature has no drifter or its kind has no drift. Returns an empty
     * Frame when the creature is dead or beyond the cull limit.
     */
    @Nullable
    static Frame of(Creature creature, float partialTicks) {
        Drifter drifter = creature.drifter();
        CreatureKind.Drift drift = creature.kind().drift();
        if (drifter == null || drift == null) return null;

        float pitch = creature.getXRot(partialTicks);
        float bank = drifter.bank(partialTicks);
        float pivot = creature.getBbHeight() * 0.5f;
        List<Spot> spots = new ArrayList<>();
        List<Band> bands = new ArrayList<>();

        Vec3 origin = creature.getPosition(partialTicks).add(drifter.shift(partialTicks));
        Vec3 camera = Minecraft.getInstance().gameRenderer.mainCamera().position();
        // Distance is measured from the pivot height, not from the feet.
        double dist = origin.add(0, pivot, 0).distanceTo(camera);
        boolean colossal = creature.kind().has(Ability.COLOSSAL);
        double limit = colossal ? 320.0 : Quality.far(FAR);
        if (!creature.isAlive() || dist > limit) return new Frame(pitch, bank, pivot, spots, bands, origin);

        boolean crossGaze = colossal || (Quality.glow() && dist < Quality.far(RICH));
        // The first factor fades over the last 20% of the limit: with limit 150, dist 135 gives
        // 15/30 = 0.5. The second dims close up but never below 0.15: dist 1 gives 0.15 and dist 8
        // gives 1.
        float fade = (float) (Mth.clamp((limit - dist) / (limit * 0.2), 0.0, 1.0)
                * Mth.clamp((dist - 1.0) / 7.0, 0.15, 1.0));
        float yaw = Mth.rotLerp(partialTicks, creature.yBodyRotO, creature.yBodyRot);
        byte mood = creature.mood();
        // moods 2 and 6 count as displaying
        boolean onDisplay = mood == 2 || mood == 6;
        float time = creature.tickCount + partialTicks;

        // On low quality, non-colossal creatures emit only the first active light.
        int budget = Quality.low() && !colossal ? 1 : drift.lights().size();
        int emitted = 0;
        for (CreatureKind.Light light : drift.lights()) {
            boolean active = switch (light.when()) {
                case "display" -> onDisplay;
                case "calm" -> !onDisplay;
                case "ripe" -> mood != 7;
                default -> true;
            };
            // Inactive lights don't use up the budget.
            if (!active || emitted >= budget) continue;
            // Cross lights need crossGaze, unless the budget is a single light.
            if (light.cross() && !crossGaze && budget > 1) continue;
            float intensity = fade;
            // pulse is a period in ticks. Intensity swings between 0.2 and 1.0 of fade, and the
            // entity id shifts the phase so neighbours don't blink together.
            if (light.pulse() > 0)
                intensity *= 0.6f + 0.4f * Mth.sin(time / light.pulse() * Mth.TWO_PI + creature.getId());
            // Size grows with distance so lights stay visible: a cross light at 100 blocks is at
            // least 7.
            float apparent = Math.max(light.size(), (float) dist * (light.cross() ? 0.07f : 0.03f));
            Vector3f at = point(light.x(), light.y(), light.z(), yaw, pitch, bank, pivot);
            // Plain lights get fainter as they get larger: size 0.8 gives 200, size 4 gives 0.4 ×
            // 200 = 80.
            float alpha = light.cross() ? 255f : 200f * Mth.clamp(1.6f / light.size(), 0.4f, 1.0f);
            spots.add(new Spot(at, apparent, light.color(),
                    Math.round(intensity * alpha), light.cross() ? 1 : 0, 0f));
            // The shaft runs from the light to the same point moved by `shaft` along the local
            // forward axis. It widens from 0.30 to 0.75 of the light size and fades to zero.
            if (light.shaft() > 0f && crossGaze) {
                Vector3f deep = point(light.x(), light.y(), light.z() - light.shaft(),
                        yaw, pitch, bank, pivot);
                bands.add(new Band(at, deep,
                        light.size() * 0.30f, light.size() * 0.75f, light.color(),
                        Math.round(intensity * 120), 0));
            }
            emitted++;
        }

        CreatureKind.Trail trail = drift.trail();
        // A ribbon needs at least three wake samples and glow quality.
        if (trail != null && trail.ribbon() > 0f && drifter.wakeCount() > 2 && Quality.glow()) {
            // The ribbon starts at the trail anchor on the body, then follows the wake samples
            // from index 1, shifted into origin-relative coordinates.
            Vector3f prev = point(trail.x(), trail.y(), trail.z(), yaw, pitch, bank, pivot);
            float used = 0f;
            float base = 0.5f * trail.scale();
            for (int k = 1; k < drifter.wakeCount() && used < trail.ribbon(); k++) {
                Vector3f world = new Vector3f(
                        (float) (drifter.wake(k, 0) - origin.x),
                        (float) (drifter.wake(k, 1) - origin.y),
                        (float) (drifter.wake(k, 2) - origin.z));
                float gap = world.distance(prev);
                // Samples closer than 0.02 are skipped without moving prev, so the next gap is
                // measured from the last kept point.
                if (gap < 0.02f) continue;
                // Width and alpha taper linearly with ribbon length used. With ribbon 10, used 4
                // and gap 2: front 0.6, back 0.4, widths base×0.74 and base×0.61, and alphas 102
                // and 68 at fade 1.
                float frontRatio = 1f - used / trail.ribbon();
                used += gap;
                float backRatio = Math.max(0f, 1f - used / trail.ribbon());
                bands.add(new Band(prev, world,
                        base * (0.35f + 0.65f * frontRatio),
                        base * (0.35f + 0.65f * backRatio),
                        trail.color(),
                        Math.round(fade * frontRatio * 170),
                        Math.round(fade * backRatio * 170)));
                prev = world;
            }
        }

        // The core colour is the trail colour, else the first light's, else white.
        int heart = drift.trail() != null ? drift.trail().color()
                : drift.lights().isEmpty() ? 0xFFFFFF : drift.lights().get(0).color();
        // The beacon ramps in from 0 at 40 blocks to full at 70, so the creature stays visible
        // once the body is small.
        float nearness = (float) Mth.clamp((dist - 40.0) / 30.0, 0.0, 1.0) * fade;
        if (nearness > 0.02f) {
            float pulse = 0.7f + 0.3f * Mth.sin(time * 0.21f + creature.getId() * 1.7f);
            // Size is 0.024 per block, clamped to 1..3.6: at 100 blocks it is 2.4.
            float size = (float) Mth.clamp(dist * 0.024, 1.0, 3.6);
            spots.add(new Spot(new Vector3f(0, pivot, 0), size, heart,
                    Math.round(nearness * pulse * 230), 0, 0f));
            if (Quality.glow())
                spots.add(new Spot(new Vector3f(0, pivot, 0), size * 2.2f, heart,
                        Math.round(nearness * pulse * 170), 1, 0f));
        }

        float flash = drifter.flash(partialTicks);
        if (flash > 0f && crossGaze) {
            // sin(flash·π) is zero at flash 0 and 1 and peaks at 0.5.
            float flare = Mth.sin(flash * Mth.PI);
            float size = Math.max(creature.getBbWidth(), (float) dist * 0.035f);
            spots.add(new Spot(new Vector3f(0, pivot, 0), size * (2f + 3.4f * flare), 0xFFFFFF,
                    Math.round(fade * flare * 255), 1, 0f));
            spots.add(new Spot(new Vector3f(0, pivot, 0), size * (1.4f + 1.6f * flare), heart,
                    Math.round(fade * flare * 200), 0, 0f));
        }
        float wave = drifter.wave(partialTicks);
        // A negative wave means none is running. ease is a quadratic ease-out: wave 0.5 gives
        // 0.75, so the ring is 3 + 12 = 15 wide. Ring alpha falls linearly and the inner halo
        // falls with the square.
        if (wave >= 0f) {
            int tint = creature.kind().has(Ability.FREEZE) ? 0x9FEFFF : 0xFFB060;
            float ease = 1f - (1f - wave) * (1f - wave);
            spots.add(new Spot(new Vector3f(0, pivot, 0), 3.0f + 16.0f * ease, tint,
                    Math.round(fade * (1f - wave) * 235), 2, creature.getId() * 0.7f));
            spots.add(new Spot(new Vector3f(0, pivot, 0), 4.0f + 6.0f * ease, 0xFFFFFF,
                    Math.round(fade * (1f - wave) * (1f - wave) * 220), 0, 0f));
        }

        return new Frame(pitch, bank, pivot, spots, bands, origin);
    }

    /**
     * Builds a yaw basis, tilts forward and up by pitch, then banks side and up by bank. The local
     * offset (right, up − pivot, −forward) is rotated and the pivot added back, so rotation
     * centres on the pivot. With all angles 0, point(1, 2, 3) gives (1, 2, −3).
     */
    private static Vector3f point(float right, float up, float forward,
                                  float yaw, float pitch, float bank, float pivot) {
        float yawRad = yaw * Mth.DEG_TO_RAD;
        Vector3f fwd = new Vector3f(-Mth.sin(yawRad), 0, Mth.cos(yawRad));
        Vector3f side = new Vector3f(Mth.cos(yawRad), 0, Mth.sin(yawRad));
        Vector3f top = new Vector3f(0, 1, 0);
        float pitchRad = -pitch * Mth.DEG_TO_RAD;
        Vector3f fwdTilt = new Vector3f(fwd).mul(Mth.cos(pitchRad)).add(new Vector3f(top).mul(Mth.sin(pitchRad)));
        Vector3f topTilt = new Vector3f(top).mul(Mth.cos(pitchRad)).sub(new Vector3f(fwd).mul(Mth.sin(pitchRad)));
        float bankRad = bank * Mth.DEG_TO_RAD;
        Vector3f sideBank = new Vector3f(side).mul(Mth.cos(bankRad)).sub(new Vector3f(topTilt).mul(Mth.sin(bankRad)));
        Vector3f topBank = new Vector3f(topTilt).mul(Mth.cos(bankRad)).add(new Vector3f(side).mul(Mth.sin(bankRad)));
        return new Vector3f(sideBank).mul(right)
                .add(new Vector3f(topBank).mul(up - pivot))
                .sub(new Vector3f(fwdTilt).mul(forward))
                .add(0, pivot, 0);
    }

    /**
     * Nothing is drawn in a shadow pass. All bands go out in one halo-textured submission, then
     * each spot is submitted separately with its own texture.
     */
    static void submit(Frame frame, PoseStack pose, SubmitNodeCollector sink, CameraRenderState camera) {
        if (RenderCompat.shadowPass()) return;
        if (!frame.bands().isEmpty()) {
            // Band points are origin-relative, so the camera is moved into the same space.
            Vector3f camLocal = new Vector3f(
                    (float) (camera.pos.x - frame.origin().x),
                    (float) (camera.pos.y - frame.origin().y),
                    (float) (camera.pos.z - frame.origin().z));
            List<Band> bands = frame.bands();
            sink.submitCustomGeometry(pose, BeamPainter.glowOver(HALO), (last, quads) -> {
                for (Band band : bands) {
                    Vector3f axis = new Vector3f(band.to()).sub(band.from());
                    // The cross product gives a direction perpendicular to the band and to the
                    // view line, so the band faces the camera. If the camera lies on the band's
                    // line it is near zero and the band is skipped.
                    Vector3f side = new Vector3f(axis).cross(new Vector3f(camLocal).sub(band.from()));
                    if (side.lengthSquared() < 1e-8f) continue;
                    side.normalize();
                    Vector3f a = new Vector3f(side).mul(band.widthFrom() * 0.5f);
                    Vector3f b = new Vector3f(side).mul(band.widthTo() * 0.5f);
                    // Quad order is from−, from+, to+, to−. u runs 0..1 across the width and v
                    // stays at the texture's middle row.
                    BrightVertex.put(last, quads, new Vector3f(band.from()).sub(a), band.color(), band.alphaFrom(), 0, 0.5f);
                    BrightVertex.put(last, quads, new Vector3f(band.from()).add(a), band.color(), band.alphaFrom(), 1, 0.5f);
                    BrightVertex.put(last, quads, new Vector3f(band.to()).add(b), band.color(), band.alphaTo(), 1, 0.5f);
                    BrightVertex.put(last, quads, new Vector3f(band.to()).sub(b), band.color(), band.alphaTo(), 0, 0.5f);
                }
            });
        }
        if (frame.spots().isEmpty()) return;
        // The camera orientation lays each spot quad in the view plane.
        Quaternionf facing = new Quaternionf(camera.orientation);
        for (Spot spot : frame.spots()) {
            if (spot.alpha() <= 2) continue;
            float half = spot.size() * 0.5f;
            float cosA = Mth.cos(spot.angle()) * half;
            float sinA = Mth.sin(spot.angle()) * half;
            // The columns are local x, local y, u and v.
            float[][] corners = {{-1, 1, 0, 0}, {1, 1, 1, 0}, {1, -1, 1, 1}, {-1, -1, 0, 1}};
            Vector3f[] vertices = new Vector3f[4];
            for (int i = 0; i < 4; i++) {
                float x = corners[i][0], y = corners[i][1];
                // Rolls the corner by the spot angle before it faces the camera.
                Vector3f rolled = new Vector3f(x * cosA - y * sinA, x * sinA + y * cosA, 0);
                vertices[i] = facing.transform(rolled).add(spot.at());
            }
            Identifier texture = spot.look() == 2 ? RING : spot.look() == 1 ? FLARE : HALO;
            int spotColor = spot.color();
            int alpha = Mth.clamp(spot.alpha(), 0, 255);
            sink.submitCustomGeometry(pose, BeamPainter.glowOver(texture), (last, quads) -> {
                for (int i = 0; i < 4; i++)
                    BrightVertex.put(last, quads, vertices[i], spotColor, alpha, corners[i][2], corners[i][3]);
            });
        }
    }
}
