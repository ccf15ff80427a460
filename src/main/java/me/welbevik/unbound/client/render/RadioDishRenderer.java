/*
 * Draws the radio receiver block entity in one of two modes, chosen by the block's ASSEMBLED
 * property. Each frame, extractRenderState copies timers, camera distance and the offsets of
 * missing frame pieces into a State. For an assembled dish it also eases the block entity's
 * shownAltitude and shownAzimuth toward the sky aim and writes them back to the block entity.
 * submit then draws either translucent ghost block models with hex markers at the stored offsets,
 * or the mast, turntable and dish meshes nested in one pose stack, so the turntable turns by
 * azimuth and the dish tilts by altitude, followed by additive glow quads. The meshes are built on
 * the first assembled submit and kept in static fields shared by every instance, and ghost quads
 * are cached per model set.
 */
package me.welbevik.unbound.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.QuadInstance;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.block.radio.RadioReceiverBlock;
import me.welbevik.unbound.block.radio.RadioReceiverBlockEntity;
import me.welbevik.unbound.block.radio.RadioStructure;
import me.welbevik.unbound.client.Quality;
import me.welbevik.unbound.client.RenderCompat;
import me.welbevik.unbound.client.gui.Ui;
import me.welbevik.unbound.radio.RadioSky;
import me.welbevik.unbound.radio.RadioWork;
import me.welbevik.unbound.registry.ModRadio;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.jspecify.annotations.Nullable;

/**
 * Renders the radio receiver. While the frame is unbuilt it shows ghost copies
 * of the missing pieces; once assembled it draws a fixed mast, a turntable that
 * follows the azimuth and a dish that tilts to the altitude, plus status lamps,
 * glows and the pulse effect.
 */
public final class RadioDishRenderer
      implements BlockEntityRenderer<RadioReceiverBlockEntity, RadioDishRenderer.State> {

    /**
     * Sheet for every Mesh and for the status strip; Mesh.quad and strip divide pixel coordinates
     * by 64, so these UVs only line up with a 64x64 image.
     */
    private static final Identifier TEXTURE = ModCommon.id("textures/entity/radio/dish.png");
    /**
     * The glow textures are always mapped 0..1 across the whole image by billboard, flat, put and
     * annulus, so any image size works.
     */
    private static final Identifier HALO = ModCommon.id("textures/entity/orbital/halo.png");
    private static final Identifier RING = ModCommon.id("textures/entity/orbital/ring.png");
    private static final Identifier FLARE = ModCommon.id("textures/entity/orbital/flare.png");
    private static final Identifier HEX = ModCommon.id("textures/entity/orbital/hex.png");
    // Texture rects in dish.png, in pixels of a 64x64 sheet
    private static final float[] PANEL = {0, 0, 32, 32};
    /**
     * BACK is sampled with the same fractions as PANEL, so each petal's backing matches the panel
     * above it.
     */
    private static final float[] BACK = {32, 0, 64, 32};
    /**
     * STEEL is 32 pixels wide and 16 tall, so Mesh.box shows its full width on a 2-block face and
     * its full height on a 1-block face.
     */
    private static final float[] STEEL = {0, 32, 32, 48};
    private static final float[] LATTICE = {32, 32, 64, 48};

    /**
     * The four 16x16 cells along the bottom row; GLOW also feeds the status strip, inset by two
     * pixels per side.
     */
    private static final float[] GOLD = {0, 48, 16, 64};
    private static final float[] GLOW = {16, 48, 32, 64};
    private static final float[] DARK = {32, 48, 48, 64};
    /**
     * Used only by the beacon box.
     */
    private static final float[] RED = {48, 48, 64, 64};
    /** Dish layout in block space; FOCUS is the focal point of the bowl. */
    private static final float AXIS = 0.95F,
          RADIUS = 3.45F, DEPTH = 0.95F, VERTEX = 0.45F, FOCUS = 3.582237F;

    /**
     * Wedge count around the dish, each spanning 22.5°; petal parity picks which half of PANEL and
     * BACK a petal shows.
     */
    private static final int PETALS = 16;
    /**
     * Pulse length in ticks: sincePulse below 70 enables both daylight sampling and pulse drawing,
     * and life = sincePulse / 70 runs from 0 to 1.
     */
    private static final float PULSE = 70F;
    /**
     * Wedges per annulus, used only by annulus.
     */
    private static final int SEGMENTS = 40;

    /**
     * Largest offset a pulse wave ring reaches; at 0.42 per tick the first ring passes 16 after
     * about 38 ticks and is no longer drawn.
     */
    private static final float WAVE = 16F;

    /**
     * Null until build runs; build assigns all five together, so checking MAST alone in submit is
     * enough.
     */
    private static @Nullable Mesh MAST, TABLE, DISH, LAMPS, BEACON;

    @Override
    public State createRenderState() {
        return new State();
    }

    @Override
    public void extractRenderState(RadioReceiverBlockEntity be, State state, float partialTick,
          Vec3 cameraPos, ModelFeatureRenderer.@Nullable CrumblingOverlay overlay) {
        // Also fills lightCoords, which submit passes to the cutout meshes.
        BlockEntityRenderState.extractBase(be, state, overlay);
        // Cleared before any early return, so a state whose block has no level shows no ghosts.
        state.ghosts.clear();
        Level level = be.getLevel();
        // Without a level, every other state field keeps whatever it held before this call.
        if (level == null) {
            return;
        }
        BlockPos pos = be.getBlockPos();
        BlockState block = be.getBlockState();
        state.assembled = block.getValue(RadioReceiverBlock.ASSEMBLED);
        state.signal = block.getValue(RadioReceiverBlock.SIGNAL);
        state.active = be.active();
        // Fractional ticks; this drives the blink, the beacon window, ring phases and ghost
        // pulsing.
        state.time = level.getGameTime() + partialTick;
        // Camera-to-centre distance in blocks, used for the ghost cutoff, the glow cutoffs and the
        // pulse size.
        state.distance = Math.sqrt(pos.distToCenterSqr(cameraPos));
        // A value of 0 or less means no assembly was recorded, and the 1,000,000-tick sentinel
        // keeps the burst at zero. Example: gameTime 1000, assembledAt 990, partialTick 0.5 gives
        // 10.5, so burst = 1 - 10.5 / 50 = 0.79.
        state.sinceAssembly =
              be.assembledAt() <= 0 ? 1_000_000F : level.getGameTime() - be.assembledAt() + partialTick;
        // The same sentinel fails the sincePulse < PULSE tests, so no pulse is drawn.
        state.sincePulse =
              be.pulseAt() <= 0 ? 1_000_000F : level.getGameTime() - be.pulseAt() + partialTick;
        state.pulseColor = be.pulseColor();
        // Sampled six blocks above the receiver, and only while a pulse is running; otherwise it
        // stays 0 and skips the call.
        state.daylight = state.sincePulse < PULSE
              ? BossBeamRenderer.daylight(level, pos.above(6))
              : 0F;
        if (!state.assembled) {
            // Collect the missing frame pieces, relative to this block, when close enough.
            if (state.distance < 48) {
                // Each piece is stored as {dx, dy, dz, kind}, with kind 1 for mast pieces,
                // relative to this block so submit can draw in block-local space.
                for (RadioStructure.Piece piece : RadioStructure.missing(level, pos)) {
                    BlockPos at = piece.pos();
                    state.ghosts.add(new int[]{
                          at.getX() - pos.getX(), at.getY() - pos.getY(), at.getZ() - pos.getZ(),
                          piece.mast() ? 1 : 0});
                }
            }
        } else {
            // Ease the shown aim toward the commanded one, at a rate capped per frame.
            float altitude = 90F;
            // With no aim, the target is straight up (altitude 90) at the current azimuth, so an
            // idle dish rises without turning.
            float position = be.shownAzimuth;
            RadioSky.Site site = RadioWork.site(level);
            // aimedAt 0 means no target; a null site also keeps the idle pose.
            if (be.aimedAt() != 0L && site != null) {
                // The two returned values go to RadioSky.aim as they are, together with the
                // fractional game time.
                float[] dynamic = be.pointing(level.getGameTime());
                RadioSky.Aim aim =
                      RadioSky.aim(site, dynamic[0], dynamic[1], (double) level.getGameTime() + partialTick);
                // The 12..90 clamp limits the dish tilt, 90 - altitude, to at most 78°.
                altitude = (float) Mth.clamp(aim.altitude(), 12.0, 90.0);
                position = (float) aim.azimuth();
            }
            // Speed comes from real milliseconds between extractions, not from frame count.
            long now = Util.millis();
            // The first extraction (shownAt still MIN_VALUE) gets rate 360, so the dish snaps to
            // its aim. Otherwise rate = clamp(elapsed / 50, 0, 4) × 2.5: 16 ms gives 0.8°, 50 ms
            // gives 2.5°, and any gap over 200 ms caps at 10°.
            float rate = be.shownAt == Long.MIN_VALUE ? 360F :
                  Mth.clamp((now - be.shownAt) / 50F, 0F, 4F) * 2.5F;
            // The block entity itself is updated here, so extracting it twice in one frame leaves
            // almost no elapsed time for the second call.
            be.shownAt = now;
            be.shownAltitude += Mth.clamp(altitude - be.shownAltitude, -rate, rate);
            // wrapDegrees takes the short way round: shown 350 and target 10 give a step of +20,
            // not -340. shownAzimuth itself is never wrapped, since it only feeds a rotation.
            be.shownAzimuth += Mth.clamp(Mth.wrapDegrees(position - be.shownAzimuth), -rate, rate);
            state.altitude = be.shownAltitude;
            state.azimuth = be.shownAzimuth;
        }
    }

    /**
     * The nested name takes precedence over any outer Util, so the call in extractRenderState
     * lands here and reaches the game's clock by its fully qualified name.
     */
    private static final class Util {
        static long millis() {
            return net.minecraft.util.Util.getMillis();
        }
    }

    @Override
    public boolean shouldRenderOffScreen() {
        // The geometry reaches three blocks below the block and several above, and the pulse
        // column up to 90 blocks, so it must be drawn even when the block is off screen.
        return true;
    }

    @Override
    public int getViewDistance() {
        return 160;
    }

    @Override
    public void submit(State state, PoseStack pose, SubmitNodeCollector collector,
          CameraRenderState camera) {
        // An unbuilt frame draws only the ghosts, and only outside the shadow pass.
        if (!state.assembled) {
            if (!RenderCompat.shadowPass()) {
                ghosts(state, pose, collector, new Quaternionf(camera.orientation));
            }
            return;
        }
        // Built lazily on the first assembled frame, then reused.
        if (MAST == null) {
            build();
        }
        // Local copies give the lambdas effectively final, non-null references to the nullable
        // statics.
        Mesh mast = MAST, table = TABLE, dish = DISH, lamps = LAMPS, beacon = BEACON;
        int light = state.lightCoords;
        // The mast is drawn in plain block space, with no rotation.
        collector.submitCustomGeometry(pose, RenderTypes.entityCutout(TEXTURE),
              (front, consumer) -> mast.draw(front, consumer, light, 255));
        pose.pushPose();
        // The pivot sits at the block's centre on top of the mast's gold cap, which ends at y
        // 0.35; the turntable boxes are centred on this origin.
        pose.translate(0.5F, 0.35F, 0.5F);
        pose.rotateDegrees(Axis.YP, -state.azimuth);
        collector.submitCustomGeometry(pose, RenderTypes.entityCutout(TEXTURE),
              (front, consumer) -> table.draw(front, consumer, light, 255));
        boolean shadow = RenderCompat.shadowPass();
        // A sine in 0..1 with a period of about 18 ticks (2π / 0.35), shared by the strip, lamps
        // and point glows.
        float blink = 0.5F + 0.5F * Mth.sin(state.time * 0.35F);
        if (!shadow) {
            // Signal blinks the strip between bright and dim amber; otherwise it is cyan while
            // active and dark teal while idle.
            int pinstripe = state.signal
                  ? blink > 0.5F ? 0xFFFFC040 : 0xFF805010
                  : state.active ? Ui.CYAN : 0xFF1C4A58;
            collector.submitCustomGeometry(pose, RenderTypes.eyes(TEXTURE),
                  (front, consumer) -> strip(front, consumer, pinstripe));
        }
        // Moves up to the axle height, between the yoke arms, which run from 0.26 to 1.11.
        pose.translate(0F, AXIS, 0F);
        // Altitude 90 gives no tilt, so the bowl faces straight up as built; altitude 12 tilts it
        // 78° about the axle.
        pose.rotateDegrees(Axis.XP, -(90F - state.altitude));
        collector.submitCustomGeometry(pose, RenderTypes.entityCutout(TEXTURE),
              (front, consumer) -> dish.draw(front, consumer, light, 255));
        if (!shadow) {
            if (state.active || state.signal) {
                // Lamps and beacon use full-bright light 0xF000F0 and ignore the block's light.
                collector.submitCustomGeometry(pose, RenderTypes.eyes(TEXTURE),
                      (front, consumer) -> lamps.draw(front, consumer, 0xF000F0, 255));
            }
            // The beacon is lit for 22 of every 40 ticks; glows uses the same window for its red
            // point.
            if ((state.time % 40F) < 22F) {
                collector.submitCustomGeometry(pose, RenderTypes.eyes(TEXTURE),
                      (front, consumer) -> beacon.draw(front, consumer, 0xF000F0, 255));
            }
            // Called in the dish's tilted pose, so every glow follows the bowl.
            glows(state, pose, collector, camera, blink);
        }
        // Matches the push before the turntable and undoes both translations and rotations.
        pose.popPose();
    }

    /** Emissive status strip on the front face of the turntable. */
    private static void strip(PoseStack.Pose front, VertexConsumer consumer, int rgb) {
        // The strip quad spans y 0.42..0.58 at z 0.565, 0.005 in front of the turntable's housing
        // face at z 0.56, so the two faces don't overlap.
        float u0 = (GLOW[0] + 2) / 64F, u1 = (GLOW[2] - 2) / 64F;
        float v0 = (GLOW[1] + 2) / 64F, v1 = (GLOW[3] - 2) / 64F, z = 0.565F;
        for (float[] vertex : new float[][]{
              {-0.20F, 0.42F, u0, v1}, {0.20F, 0.42F, u1, v1},
              {0.20F, 0.58F, u1, v0}, {-0.20F, 0.58F, u0, v0}}) {
            // Only the low 24 bits of rgb are read; alpha is fixed at 255, so any alpha byte in
            // the colour is dropped.
            consumer.addVertex(front, vertex[0], vertex[1], z)
                  .setColor((rgb >> 16) & 0xFF, (rgb >> 8) & 0xFF, rgb & 0xFF, 255)
                  .setUv(vertex[2], vertex[3]).setOverlay(OverlayTexture.NO_OVERLAY)
                  .setLight(0xF000F0).setNormal(front, 0F, 0F, 1F);
        }
    }

    /**
     * Additive glows in dish space: the pulse effect, point glows for the
     * active, signal and beacon states and the assembly burst, and rising
     * rings while active.
     */
    private static void glows(State state, PoseStack out, SubmitNodeCollector collector,
          CameraRenderState camera, float blink) {
        // The lower bound skips a pulse whose time is still ahead of the game clock.
        if (state.sincePulse >= 0F && state.sincePulse < PULSE) {
            pulse(state, out, collector, camera);
        }
        // Past this distance only the pulse is drawn.
        if (state.distance > Quality.far(96)) {
            return;
        }
        // Each point is {x, y, z, size, rgb, alpha}. Colours are held as floats and cast back,
        // which is exact because a float stores 24-bit integers exactly.
        List<float[]> points = new ArrayList<>();
        if (state.active) {
            // y 3.082237 is FOCUS - 0.5, just under the pilot lamps.
            points.add(new float[]{0F, 3.082237F, 0F, 0.55F + 0.08F * blink, 0x5CE0E8, 0.55F});
        }
        if (state.signal) {
            points.add(new float[]{0F, 3.082237F, 0F, 0.90F + 0.30F * blink, 0xFFC040,
                  0.50F + 0.40F * blink});
        }
        if ((state.time % 40F) < 22F) {
            // y 4.022237 lies inside the beacon box.
            points.add(new float[]{0F, 4.022237F, 0F, 0.7F, 0xFF4030, 0.9F});
        }
        // The burst fades from 1 to 0 over 50 ticks while growing from 1.5 to 5; at 25 ticks it is
        // 0.5 in alpha and 3.25 in size.
        float burst = state.sinceAssembly < 50F ? 1F - state.sinceAssembly / 50F : 0F;
        if (burst > 0F) {
            points.add(new float[]{0F, 1.05F, 0F, 1.5F + 3.5F * (1F - burst), 0xA4F8EC, burst});
        }
        if (!points.isEmpty()) {
            collector.submitCustomGeometry(out, BeamPainter.glowOver(HALO), (front, consumer) -> {
                // rot is the inverse of the pose's rotation times the camera orientation, so quads
                // built in local space face the camera once the pose is applied; normalising drops
                // any scale.
                Quaternionf view = new Quaternionf(camera.orientation);
                Quaternionf rot = front.pose().getNormalizedRotation(new Quaternionf()).conjugate()
                      .mul(view);
                for (float[] point : points) {
                    billboard(front, consumer, rot, point[0], point[1], point[2], point[3],
                          (int) point[4], point[5]);
                }
            });
        }
        if (state.active && Quality.glow() && state.distance < Quality.far(48)) {
            // Three rings rising out of the bowl, fading in and out over their cycle.
            collector.submitCustomGeometry(out, BeamPainter.glowOver(RING), (front, consumer) -> {
                for (int i = 0; i < 3; i++) {
                    // Phase cycles every 50 ticks, and the three rings are a third apart. Phase 0
                    // places a ring at y 2.982 with size 1.15, phase 1 at y 0.75 with size 0.25;
                    // alpha peaks at 0.35 at phase 0.5 and is 0 at both ends.
                    float phase = ((state.time * 0.02F) + i / 3F) % 1F;
                    flat(front, consumer, 0F, 0.75F + (1F - phase) * 2.2322369F, 0F,
                          0.25F + 1.5F * (1F - phase) * 0.6F, 0x5CE0E8,
                          0.35F * (1F - Math.abs(phase - 0.5F) * 2F));
                }
            });
        }
    }

    private static void pulse(State state, PoseStack out, SubmitNodeCollector collector,
          CameraRenderState camera) {
        // appear ramps up over 6 ticks, fade is quadratic (life 0.5 gives 0.25), and height climbs
        // to 90 over 10 ticks.
        float life = state.sincePulse / PULSE;
        float appear = Mth.clamp(state.sincePulse / 6F, 0F, 1F);
        float fade = (1F - life) * (1F - life);
        float height = 90F * Mth.clamp(state.sincePulse / 10F, 0F, 1F);
        float sun = state.daylight;
        // Daylight widens the pulse by up to 1.5×, and distance from 16 to 80 blocks by up to
        // 2.5×; at 48 blocks and no sun the factor is 1.75.
        float size = (1F + 0.5F * sun)
              * (1F + 1.5F * (float) Mth.clamp((state.distance - 16D) / 64D, 0D, 1D));
        // Night brightens the columns by up to 1.4×.
        float booth = 1F + 0.4F * (1F - sun);
        int color = state.pulseColor;
        boolean glow = Quality.glow();
        // The contact glow starts at 8 ticks, is full at 12, and then follows fade.
        float contactEdge = Mth.clamp((state.sincePulse - 8F) / 4F, 0F, 1F) * fade;
        // The dark layer uses the eyes render type rather than the glow type, and is only added
        // when there is noticeable daylight.
        if (sun > 0.03F) {
            // deep divides each channel by 3: 0xFFC040 becomes 0x554015.
            int seen = deep(color);
            collector.submitCustomGeometry(out, RenderTypes.eyes(HALO), (front, consumer) -> {
                // Darkened copy of the pulse so it still reads against a bright sky.
                cross(front, consumer, 3.4F * size * (0.6F + 0.4F * fade) * appear, height, seen,
                      0.7F * sun * fade * appear);
                if (glow && contactEdge > 0F) {
                    billboard(front, consumer,
                          front.pose().getNormalizedRotation(new Quaternionf()).conjugate()
                                .mul(new Quaternionf(camera.orientation)), 0F, FOCUS + height,
                          0F, 9F * contactEdge + 3F, seen, 0.6F * sun * contactEdge);
                }
                if (glow) {
                    wave(state, front, consumer, fade, seen, 0.55F * sun);
                }
            });
        }
        collector.submitCustomGeometry(out, BeamPainter.glowOver(HALO), (front, consumer) -> {
            // Three nested columns with widths 2.6, 1.1 and 0.35 × size and strengths 0.45, 0.7
            // and 1.0.
            float[][] chain = {{2.6F, 0.45F}, {1.1F, 0.7F}, {0.35F, 1.0F}};
            int k = 0;
            for (float[] row : chain) {
                cross(front, consumer, row[0] * size * (0.6F + 0.4F * fade) * appear, height,
                      k++ == 2 ? 0xFFFFFF : color, row[1] * booth * fade * appear);
            }
            Quaternionf rot = front.pose().getNormalizedRotation(new Quaternionf()).conjugate()
                  .mul(new Quaternionf(camera.orientation));
            // A white core at the focus that shrinks from 4.4 to 1.2 as fade drops.
            billboard(front, consumer, rot, 0F, FOCUS, 0F, 1.2F + 3.2F * fade, 0xFFFFFF, fade);
            // A disc in the bowl that grows from half RADIUS to the full RADIUS as appear reaches
            // 1.
            flat(front, consumer, 0F, 0.7F, 0F, RADIUS * (0.5F + 0.5F * appear),
                  color, 0.7F * fade);
            if (glow && contactEdge > 0F) {
                billboard(front, consumer, rot, 0F, FOCUS + height, 0F,
                      7F * contactEdge + 2F, color, 0.8F * contactEdge);
                billboard(front, consumer, rot, 0F, FOCUS + height, 0F,
                      2.5F * contactEdge + 0.5F, 0xFFFFFF, contactEdge);
            }
            if (glow) {
                wave(state, front, consumer, fade, color, 0.9F);
            }
        });
        if (!Quality.low()) {
            collector.submitCustomGeometry(out, BeamPainter.glowOver(RING), (front, consumer) -> {
                // Each layer climbs 1.6 per tick and trails the one before by 9. It is only drawn
                // between 0 and the current height, and fades out toward 90 blocks.
                for (int i = 0; i < Quality.layers(5); i++) {
                    float offset = state.sincePulse * 1.6F - i * 9F;
                    if (offset > 0F && offset < height) {
                        flat(front, consumer, 0F, FOCUS + offset, 0F,
                              (1F + offset * 0.06F) * size, color,
                              0.8F * fade * (1F - offset / 90F));
                    }
                }
            });
        }
        // A flare during the first 12 ticks, shrinking from 6 to 1 as its alpha falls from 1 to 0.
        if (state.sincePulse < 12F) {
            collector.submitCustomGeometry(out, BeamPainter.glowOver(FLARE),
                  (front, consumer) -> billboard(front, consumer,
                        front.pose().getNormalizedRotation(new Quaternionf()).conjugate()
                              .mul(new Quaternionf(camera.orientation)), 0F, FOCUS, 0F,
                        5F * (1F - state.sincePulse / 12F) + 1F, 0xFFFFFF,
                        1F - state.sincePulse / 12F));
        }
    }

    /**
     * Vertical beam ribbons from below the focus up past it, fading to alpha 0
     * at the top. Width is scaled by the caller.
     */
    private static void cross(PoseStack.Pose front, VertexConsumer consumer, float width,
          float height, int rgb, float strength) {
        int alpha = Math.round(Mth.clamp(strength, 0F, 1F) * 255F);
        // With the camera more than 1.5 blocks off the axis, draw one ribbon turned
        // to face it; closer in, draw two crossed ribbons.
        Vector3f toCamera = new Matrix4f(front.pose()).invert().transformPosition(new Vector3f());
        float flat = (float) Math.sqrt(toCamera.x * toCamera.x + toCamera.z * toCamera.z);
        boolean facing = flat > 1.5F;
        for (int arm = 0; arm < (facing ? 1 : 2); arm++) {
            // (-z, x) / flat is horizontal and perpendicular to the direction toward the camera,
            // so a single ribbon faces it.
            float dx = facing ? -toCamera.z / flat * width
                  : (arm == 0 ? width : 0F), dz = facing ? toCamera.x / flat * width
                        : (arm == 0 ? 0F : width);
            // Ribbons run from FOCUS - 1.5 up to FOCUS + height; the top edge has alpha 0, so each
            // ribbon fades along its length.
            put(front, consumer, -dx, 2.082237F, -dz, 0F, 0.5F, rgb, alpha);
            put(front, consumer, dx, 2.082237F, dz, 1F, 0.5F, rgb, alpha);
            put(front, consumer, dx, FOCUS + height, dz, 1F, 0.02F, rgb, 0);
            put(front, consumer, -dx, FOCUS + height, -dz, 0F, 0.02F, rgb, 0);
        }
    }

    /** Expanding rings above the dish, fading as they grow. */
    private static void wave(State state, PoseStack.Pose front, VertexConsumer consumer, float fade,
          int rgb, float strength) {
        for (int i = 0; i < Quality.layers(3); i++) {
            // Offset grows 0.42 per tick, and each later layer starts 4 units behind.
            float offset = state.sincePulse * 0.42F - i * 4F;
            if (offset > 0F && offset < WAVE) {
                // Ring radius starts at 3.95, just outside the rim band; thickness grows from 1.4
                // to 3.8.
                annulus(front, consumer, 0.65F, 3.95F + offset, 1.4F + offset * 0.15F, rgb,
                      strength * fade * (1F - offset / WAVE));
            }
        }
    }

    /** Horizontal additive annulus used for the pulse wave. */
    private static void annulus(PoseStack.Pose front, VertexConsumer consumer, float height,
          float center, float thickness, int rgb, float strength) {
        int alpha = Math.round(Mth.clamp(strength, 0F, 1F) * 255F);
        // The inner edge is clamped at 0, so a very thick ring becomes a disc rather than folding
        // over.
        float inner = Math.max(0F, center - thickness * 0.5F),
              outer = center + thickness * 0.5F;
        for (int i = 0; i < SEGMENTS; i++) {
            // With 40 segments each wedge spans 9°.
            float a0 = i * Mth.TWO_PI / SEGMENTS, a1 = (i + 1) * Mth.TWO_PI / SEGMENTS;
            float c0 = Mth.cos(a0), s0 = Mth.sin(a0), c1 = Mth.cos(a1), s1 = Mth.sin(a1);
            // u goes from 0 at the inner edge to 1 at the outer edge, and v stays at 0.5, so the
            // texture is read along one row.
            put(front, consumer, inner * c0, height, inner * s0, 0F, 0.5F, rgb, alpha);
            put(front, consumer, outer * c0, height, outer * s0, 1F, 0.5F, rgb, alpha);
            put(front, consumer, outer * c1, height, outer * s1, 1F, 0.5F, rgb, alpha);
            put(front, consumer, inner * c1, height, inner * s1, 0F, 0.5F, rgb, alpha);
        }
    }

    private static int deep(int rgb) {
        // Division binds tighter than shift, and shift tighter than OR, so each channel is divided
        // before it is placed; the result has no alpha byte.
        return ((rgb >> 16) & 0xFF) / 3 << 16 | ((rgb >> 8) & 0xFF) / 3 << 8 | (rgb & 0xFF) / 3;
    }

    private static void billboard(PoseStack.Pose front, VertexConsumer consumer, Quaternionf rot,
          float cx, float cy, float cz, float size, int rgb, float strength) {
        // rx and ry are the camera-facing axes scaled by size, so the quad is 2 × size across.
        Vector3f rx = rot.transform(new Vector3f(size, 0F, 0F));
        Vector3f ry = rot.transform(new Vector3f(0F, size, 0F));
        int alpha = Math.round(Mth.clamp(strength, 0F, 1F) * 255F);
        put(front, consumer, cx - rx.x - ry.x, cy - rx.y - ry.y, cz - rx.z - ry.z, 0F, 1F, rgb, alpha);
        put(front, consumer, cx + rx.x - ry.x, cy + rx.y - ry.y, cz + rx.z - ry.z, 1F, 1F, rgb, alpha);
        put(front, consumer, cx + rx.x + ry.x, cy + rx.y + ry.y, cz + rx.z + ry.z, 1F, 0F, rgb, alpha);
        put(front, consumer, cx - rx.x + ry.x, cy - rx.y + ry.y, cz - rx.z + ry.z, 0F, 0F, rgb, alpha);
    }

    /** Horizontal glow quad (never billboarded). */
    private static void flat(PoseStack.Pose front, VertexConsumer consumer, float cx, float cy,
          float cz, float size, int rgb, float strength) {
        int alpha = Math.round(Mth.clamp(strength, 0F, 1F) * 255F);
        // A square 2 × size across, lying in the XZ plane at height cy.
        put(front, consumer, cx - size, cy, cz - size, 0F, 0F, rgb, alpha);
        put(front, consumer, cx + size, cy, cz - size, 1F, 0F, rgb, alpha);
        put(front, consumer, cx + size, cy, cz + size, 1F, 1F, rgb, alpha);
        put(front, consumer, cx - size, cy, cz + size, 0F, 1F, rgb, alpha);
    }

    private static void put(PoseStack.Pose front, VertexConsumer consumer, float x, float y,
          float z, float u, float v, int rgb, int alpha) {
        // Every glow vertex is full-bright, has an upward normal and no overlay.
        consumer.addVertex(front, x, y, z)
              .setColor((rgb >> 16) & 0xFF, (rgb >> 8) & 0xFF, rgb & 0xFF, alpha)
              .setUv(u, v).setOverlay(OverlayTexture.NO_OVERLAY).setLight(0xF000F0)
              .setNormal(front, 0F, 1F, 0F);
    }

    /**
     * Quads per ghost kind (0 or 1), valid for the model set recorded in GHOST_MODELS.
     */
    private static final Map<Integer, List<BakedQuad>> GHOSTS = new HashMap<>();
    private static @Nullable Object GHOST_MODELS;

    private static List<BakedQuad> ghost(int kind) {
        // Kind 1 is the mast block and any other kind is the dish block. Quads are gathered once
        // per kind and reused until the model set is replaced by a reload.
        Object models = Minecraft.getInstance().getModelManager().getBlockStateModelSet();
        // Compared by reference; a new model set object empties the cache.
        if (models != GHOST_MODELS) {
            GHOSTS.clear();
            GHOST_MODELS = models;
        }
        return GHOSTS.computeIfAbsent(kind, which -> {
            BlockState source = (which == 1 ? ModRadio.MAST.get() : ModRadio.DISH.get())
                  .defaultBlockState();
            List<BlockStateModelPart> parts = new ArrayList<>();
            Minecraft.getInstance().getModelManager().getBlockStateModelSet().get(source)
                  .collectParts(RandomSource.create(42L), parts);
            List<BakedQuad> quads = new ArrayList<>();
            for (BlockStateModelPart part : parts) {
                // Faces culled toward each side are gathered together with the unculled ones,
                // because a ghost is drawn with nothing around it.
                for (Direction side : Direction.values()) {
                    quads.addAll(part.getQuads(side));
                }
                quads.addAll(part.getQuads(null));
            }
            return quads;
        });
    }

    private static void ghosts(State state, PoseStack out, SubmitNodeCollector collector,
          Quaternionf camera) {
        if (state.ghosts.isEmpty()) {
            return;
        }
        // An immutable snapshot for the lambda, unaffected by later clears of state.ghosts.
        List<int[]> render = List.copyOf(state.ghosts);
        // Alpha swings between 77 and 138 out of 255 (0.30..0.54).
        int alpha = Math.round((0.30F + 0.24F * (0.5F + 0.5F * Mth.sin(state.time * 0.12F))) * 255F);
        if (state.distance < Quality.far(48)) {
            collector.submitCustomGeometry(out, BeamPainter.glowOver(HEX), (front, consumer) -> {
                int s = 0;
                for (int[] ghost : render) {
                    // Each marker is shifted 0.7 radians in phase so they don't pulse together;
                    // strength stays between 0.57 and 0.85.
                    float pulse = 0.6F + 0.4F * Mth.sin(state.time * 0.2F + s++ * 0.7F);
                    // Mast markers float at the top face, y + 1.0, and dish markers at y + 0.6.
                    flat(front, consumer, ghost[0] + 0.5F, ghost[1] + (ghost[3] == 1 ? 1.0F : 0.6F),
                          ghost[2] + 0.5F, 0.5F, ghost[3] == 1 ? 0xFFD8A0 : 0x9CF0FF,
                          0.5F + 0.35F * pulse);
                }
            });
        }
        collector.submitCustomGeometry(out, RenderTypes.translucentMovingBlock(),
              (pose, consumer) -> {
                  QuadInstance blue = new QuadInstance();
                  // Packed ARGB: alpha in the top byte over a 24-bit colour.
                  blue.setColor(alpha << 24 | 0x9CF0FF);
                  blue.setLightCoords(0xF000F0);
                  QuadInstance amber = new QuadInstance();
                  amber.setColor(alpha << 24 | 0xFFD8A0);
                  amber.setLightCoords(0xF000F0);
                  // One pose is reused and reset from the collector's pose for each ghost.
                  PoseStack.Pose part = new PoseStack.Pose();
                  for (int[] ghost : render) {
                      part.set(pose);
                      // A 0.02 offset plus 0.96 scale leaves a 0.02 gap on every side of the cell,
                      // keeping ghost faces off the neighbouring blocks.
                      part.translate(ghost[0] + 0.02F, ghost[1] + 0.02F, ghost[2] + 0.02F);
                      part.scale(0.96F, 0.96F, 0.96F);
                      for (BakedQuad quad : ghost(ghost[3])) {
                          consumer.putBakedQuad(part, quad, ghost[3] == 1 ? amber : blue);
                      }
                  }
              }
        );
    }

    /** Static quad list: four positions with UVs per quad, plus one face normal. */
    private static final class Mesh {

        /**
         * Each entry holds 23 floats: four vertices of x, y, z, u, v, then the face normal at
         * indices 20..22.
         */
        private final List<float[]> quads = new ArrayList<>();

        /**
         * s and t are fractions of the rect; a and b take v1, c and d take v0, so a-b is the
         * bottom edge of the texture.
         */
        void quad(float[] a, float[] b, float[] c, float[] d, float[] rect, float s0, float t0,
              float s1, float t1) {
            // Flat face normal from two edges; degenerate faces fall back to up.
            Vector3f n = new Vector3f(b[0] - a[0], b[1] - a[1], b[2] - a[2])
                  .cross(new Vector3f(d[0] - a[0], d[1] - a[1], d[2] - a[2]));
            if (n.lengthSquared() < 1.0E-8F) {
                n.set(0F, 1F, 0F);
            }
            n.normalize();
            // Example: PANEL with s from 0.5 to 1 gives u from 16/64 to 32/64.
            float u0 = (rect[0] + (rect[2] - rect[0]) * s0) / 64F;
            float u1 = (rect[0] + (rect[2] - rect[0]) * s1) / 64F;
            float v0 = (rect[1] + (rect[3] - rect[1]) * t0) / 64F;
            float v1 = (rect[1] + (rect[3] - rect[1]) * t1) / 64F;
            quads.add(new float[]{
                  a[0], a[1], a[2], u0, v1, b[0], b[1], b[2], u1, v1,
                  c[0], c[1], c[2], u1, v0, d[0], d[1], d[2], u0, v0,
                  n.x, n.y, n.z});
        }

        /** A box, its texture scaled at 16 texels per block and clamped to the rect. */
        void box(float x0, float y0, float z0, float x1, float y1, float z1, float[] rect) {
            // Example: the mast footing is 1.5 wide on STEEL, giving 24 / 32 = 0.75; its height of
            // 0.16 gives 2.56 / 16 = 0.16.
            float su = Math.min(1F, (x1 - x0) * 16F / (rect[2] - rect[0]));
            float sv = Math.min(1F, (y1 - y0) * 16F / (rect[3] - rect[1]));
            // Side faces take their horizontal extent from depth; top and bottom take their
            // vertical extent from depth against the rect's height.
            float sw = Math.min(1F, (z1 - z0) * 16F / (rect[2] - rect[0]));
            float tw = Math.min(1F, (z1 - z0) * 16F / (rect[3] - rect[1]));
            // The faces are -z, +z, -x, +x, +y, -y, each wound so quad's normal points outward;
            // for -z, (-w,0,0) × (0,h,0) = (0,0,-wh).
            quad(point(x1, y0, z0), point(x0, y0, z0), point(x0, y1, z0), point(x1, y1, z0), rect, 0, 0, su, sv);
            quad(point(x0, y0, z1), point(x1, y0, z1), point(x1, y1, z1), point(x0, y1, z1), rect, 0, 0, su, sv);
            quad(point(x0, y0, z0), point(x0, y0, z1), point(x0, y1, z1), point(x0, y1, z0), rect, 0, 0, sw, sv);
            quad(point(x1, y0, z1), point(x1, y0, z0), point(x1, y1, z0), point(x1, y1, z1), rect, 0, 0, sw, sv);
            quad(point(x0, y1, z1), point(x1, y1, z1), point(x1, y1, z0), point(x0, y1, z0), rect, 0, 0, su, tw);
            quad(point(x0, y0, z0), point(x1, y0, z0), point(x1, y0, z1), point(x0, y0, z1), rect, 0, 0, su, tw);
        }

        /** Two crossed quads between two points, used as a thin brace. */
        void strut(float[] a, float[] b, float width, float[] rect) {
            Vector3f axis = new Vector3f(b[0] - a[0], b[1] - a[1], b[2] - a[2]);
            // axis × up gives a horizontal side vector; a vertical strut has none, so it falls
            // back to x.
            Vector3f side = new Vector3f(axis).cross(0, 1, 0);
            if (side.lengthSquared() < 1e-6F) {
                side.set(1, 0, 0);
            }
            side.normalize(width / 2F);
            // The second arm is perpendicular to both the axis and side; each is scaled to half
            // the width, so both crossed quads are width wide.
            Vector3f up = new Vector3f(axis).cross(side).normalize(width / 2F);
            float su = Math.min(1F, axis.length() * 16F / (rect[2] - rect[0]));
            // Unlike su, tile is not clamped; a 0.09-wide strut uses 1.44 / 16 = 0.09 of the rect.
            float tile = width * 16F / (rect[3] - rect[1]);
            for (Vector3f edge : new Vector3f[]{side, up}) {
                quad(point(a[0] - edge.x, a[1] - edge.y, a[2] - edge.z),
                      point(b[0] - edge.x, b[1] - edge.y, b[2] - edge.z),
                      point(b[0] + edge.x, b[1] + edge.y, b[2] + edge.z),
                      point(a[0] + edge.x, a[1] + edge.y, a[2] + edge.z), rect, 0, 0, su, tile);
            }
        }

        void draw(PoseStack.Pose front, VertexConsumer consumer, int light, int alpha) {
            // The colour is white, and alpha and light come from the caller.
            for (float[] quad : quads) {
                for (int i = 0; i < 4; i++) {
                    int o = i * 5;
                    consumer.addVertex(front, quad[o], quad[o + 1], quad[o + 2])
                          .setColor(255, 255, 255, alpha).setUv(quad[o + 3], quad[o + 4])
                          .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light)
                          .setNormal(front, quad[20], quad[21], quad[22]);
                }
            }
        }
    }

    private static float[] point(float x, float y, float z) {
        return new float[]{x, y, z};
    }

    /** Bowl height at a radius: VERTEX at the centre, VERTEX + DEPTH at the rim. */
    private static float bowl(float radius) {
        // Paraboloid: r = 2.4 gives 0.45 + 0.95 × 0.484 = 0.910, and the rim reaches 1.40. Its
        // focal length is RADIUS² / (4 × DEPTH) = 3.132, so FOCUS = VERTEX + 3.132 = 3.582.
        return VERTEX + DEPTH * (radius / RADIUS) * (radius / RADIUS);
    }

    private static void build() {
        // Fixed mast below the receiver block.
        Mesh base = new Mesh();
        // The mast reaches three blocks below the receiver, starting with a footing plate.
        base.box(-0.25F, -3F, -0.25F, 1.25F, -2.84F, 1.25F, STEEL);
        // corner 0.14 gives a lattice shaft from 0.14 to 0.86; corner 0.42 gives a dark core from
        // 0.42 to 0.58.
        for (float corner : new float[]{0.14F, 0.42F}) {
            base.box(corner, -2.84F, corner, corner + (corner < 0.3F ? 0.72F : 0.16F), -0.2F,
                  corner + (corner < 0.3F ? 0.72F : 0.16F), corner < 0.3F ? LATTICE : DARK);
        }
        for (float bar : new float[]{-2F, -1.1F}) {
            base.box(0.1F, bar, 0.1F, 0.9F, bar + 0.08F, 0.9F, STEEL);
        }
        base.box(-0.3F, -0.3F, -0.3F, 1.3F, -0.2F, 1.3F, LATTICE);
        base.box(0.08F, -0.2F, 0.08F, 0.92F, 0.24F, 0.92F, STEEL);
        // The cap's top at 0.35 is where submit places the turntable pivot.
        base.box(0.02F, 0.24F, 0.02F, 0.98F, 0.35F, 0.98F, GOLD);
        MAST = base;

        // Turntable and yoke, turned with the azimuth.
        Mesh rider = new Mesh();
        // The turntable boxes are centred on the pivot; the arms reach 1.11, above the axle at
        // AXIS.
        rider.box(-0.44F, 0.00F, -0.44F, 0.44F, 0.26F, 0.44F, DARK);
        rider.box(-0.74F, 0.08F, -0.17F, 0.74F, 0.26F, 0.17F, STEEL);
        rider.box(-0.74F, 0.26F, -0.15F, -0.54F, 1.11F, 0.15F, STEEL);
        rider.box(0.54F, 0.26F, -0.15F, 0.74F, 1.11F, 0.15F, STEEL);
        // The housing face at z 0.56 carries the status strip.
        rider.box(-0.30F, 0.26F, 0.20F, 0.30F, 0.72F, 0.56F, DARK);
        TABLE = rider;

        // Dish, built around the yoke axle and tilted with the altitude.
        Mesh mirror = new Mesh();
        // The axle runs along x through the origin, which the altitude rotation turns about.
        mirror.box(-0.62F, -0.09F, -0.09F, 0.62F, 0.09F, 0.09F, GOLD);
        mirror.box(-0.36F, 0.02F, -0.36F, 0.36F, 0.41F, 0.36F, STEEL);
        mirror.box(-0.46F, -0.6F, -0.3F, -0.14F, -0.12F, 0.3F, DARK);
        mirror.box(0.14F, -0.6F, -0.3F, 0.46F, -0.12F, 0.3F, DARK);
        // The outermost ring equals RADIUS. The three bands each take a third of PANEL's height,
        // counted from the bottom.
        float[] rings = {0.32F, 1.3F, 2.4F, 3.45F};
        for (int i = 0; i < PETALS; i++) {
            float a = (float) (Math.PI * 2D * i / PETALS);
            float b = (float) (Math.PI * 2D * (i + 1) / PETALS);
            for (int j = 0; j + 1 < rings.length; j++) {
                float rA = rings[j], rB = rings[j + 1];
                float[] aIn = point(Mth.cos(a) * rA, bowl(rA), Mth.sin(a) * rA);
                float[] bIn = point(Mth.cos(b) * rA, bowl(rA), Mth.sin(b) * rA);
                float[] bOut = point(Mth.cos(b) * rB, bowl(rB), Mth.sin(b) * rB);
                float[] aOut = point(Mth.cos(a) * rB, bowl(rB), Mth.sin(a) * rB);
                // Petals alternate between the left and right halves of the texture.
                float u = i % 2 * 0.5F;
                float v = j / 3F;
                // Front panel, then the backing a little below it.
                mirror.quad(aIn, bIn, bOut, aOut, PANEL, u, 1F - v - 0.33333334F, u + 0.5F, 1F - v);
                // The backing sits 0.07 lower with its corners in reverse order, so its normal
                // faces down, away from the bowl.
                float lip = 0.07F;
                mirror.quad(point(bIn[0], bIn[1] - lip, bIn[2]),
                      point(aIn[0], aIn[1] - lip, aIn[2]),
                      point(aOut[0], aOut[1] - lip, aOut[2]),
                      point(bOut[0], bOut[1] - lip, bOut[2]), BACK,
                      u, 1F - v - 0.33333334F, u + 0.5F, 1F - v);
            }
            float[] rimA = point(Mth.cos(a) * RADIUS, bowl(RADIUS), Mth.sin(a) * RADIUS);
            float[] rimB = point(Mth.cos(b) * RADIUS, bowl(RADIUS), Mth.sin(b) * RADIUS);
            // The band sits just outside the 3.45 rim and spans from 0.12 below to 0.03 above the
            // rim height.
            float rx = 3.51F;
            // Steel band around the rim.
            mirror.quad(point(Mth.cos(b) * rx, rimB[1] - 0.12F, Mth.sin(b) * rx),
                  point(Mth.cos(a) * rx, rimA[1] - 0.12F, Mth.sin(a) * rx),
                  point(Mth.cos(a) * rx, rimA[1] + 0.03F, Mth.sin(a) * rx),
                  point(Mth.cos(b) * rx, rimB[1] + 0.03F, Mth.sin(b) * rx), STEEL, 0, 0, 0.6F, 0.15F);
            if (i % 2 == 0) {
                // Radial rib under every other petal.
                float r = 2.7F;
                // The rib runs from the hub at radius 0.3 out to 2.7 beneath the bowl.
                mirror.quad(point(Mth.cos(a) * 0.3F, 0.02F, Mth.sin(a) * 0.3F),
                      point(Mth.cos(a) * r, bowl(r) - 0.5F, Mth.sin(a) * r),
                      point(Mth.cos(a) * r, bowl(r) - 0.08F, Mth.sin(a) * r),
                      point(Mth.cos(a) * 0.3F, 0.37F, Mth.sin(a) * 0.3F), LATTICE, 0, 0, 1F, 0.5F);
            }
        }
        // Four braces from the bowl up to the feed.
        for (int i = 0; i < 4; i++) {
            // Braces on the 45° diagonals run from the bowl at r 2.75 to the feed at FOCUS + 0.05.
            float angle = (float) (0.7853981633974483 + i * Math.PI / 2D);
            float r = 2.75F;
            mirror.strut(point(Mth.cos(angle) * r, bowl(r), Mth.sin(angle) * r),
                  point(Mth.cos(angle) * 0.2F, 3.632237F, Mth.sin(angle) * 0.2F), 0.09F, STEEL);
        }
        // Feed housing at the focus.
        mirror.box(-0.24F, 3.4622371F, -0.24F, 0.24F, 3.922237F, 0.24F, DARK);
        // A gold neck from FOCUS - 0.42 to FOCUS - 0.12, directly under the housing, which reaches
        // FOCUS + 0.34.
        mirror.box(-0.15F, 3.162237F, -0.15F, 0.15F, 3.4622371F, 0.15F, GOLD);
        DISH = mirror;

        Mesh pilots = new Mesh();
        // A thin glowing plate just below the gold neck, drawn only while active or signalling.
        pilots.box(-0.11F, 3.142237F, -0.11F, 0.11F, 3.162237F, 0.11F, GLOW);
        LAMPS = pilots;

        Mesh warning = new Mesh();
        // Sits on top of the housing, from FOCUS + 0.34 to FOCUS + 0.50.
        warning.box(-0.07F, 3.922237F, -0.07F, 0.07F, 4.0822372F, 0.07F, RED);
        BEACON = warning;
    }

    /** Per-frame values copied from the block entity for rendering. */
    public static final class State extends BlockEntityRenderState {

        /**
         * Written by extractRenderState and read by submit; the defaults match the sentinels,
         * giving an upright dish with no burst or pulse.
         */
        boolean assembled, active, signal;
        float time, altitude = 90F, azimuth, sinceAssembly = 1_000_000F,
              sincePulse = 1_000_000F;
        int pulseColor = 0xFFFFFF;
        float daylight;
        double distance;
        /**
         * Reused and cleared on each extraction; each entry is {dx, dy, dz, kind}.
         */
        final List<int[]> ghosts = new ArrayList<>();
    }
}
