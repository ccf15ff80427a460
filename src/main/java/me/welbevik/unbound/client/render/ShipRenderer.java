/*
 * Draws a ship entity through GeckoLib. extractRenderState copies per-frame values into data
 * tickets on the render state: roll, pitch, mid-height, assembly progress, gun and glow data, the
 * beam, a twin offset and cockpit state. submit and applyRotations read those tickets back. submit
 * draws the hull, then a tinted second copy at the twin offset, the cockpit frame, the glows and
 * the beam, and skips the twin, cockpit frame and beam during a shadow pass. applyRotations also
 * records each form's measured model reach, and getBoundingBoxForCulling uses it to grow the
 * culling box; until a form has been rendered once, the box grows by a fixed 16 blocks.
 */
package me.welbevik.unbound.client.render;

import com.geckolib.constant.DataTickets;
import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.renderer.GeoEntityRenderer;
import com.geckolib.renderer.base.GeoRenderState;
import com.geckolib.renderer.base.RenderPassInfo;
import com.geckolib.renderer.layer.builtin.AutoGlowingGeoLayer;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.client.RenderCompat;
import me.welbevik.unbound.client.space.ShipBeamClient;
import me.welbevik.unbound.client.space.cockpit.CockpitModel;
import me.welbevik.unbound.client.space.cockpit.CockpitRenderer;
import me.welbevik.unbound.client.space.cockpit.CockpitView;
import me.welbevik.unbound.client.space.combat.WeaveRigsClient;
import me.welbevik.unbound.space.ShipCatalog;
import me.welbevik.unbound.space.ShipEntity;
import me.welbevik.unbound.space.ship.ShipBeam;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.util.ARGB;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public final class ShipRenderer extends GeoEntityRenderer<ShipEntity, EntityRenderState> {
    // Measured model reach per form id, used to size the culling box.
    private final Map<String, ModelReach> reaches = new ConcurrentHashMap<>();

    public ShipRenderer(EntityRendererProvider.Context context) {
        // The base model starts on the first catalog form's id, or on "swift" when the catalog has
        // no forms.
        super(context, new ShipModel<>(ShipCatalog.FORMS.isEmpty() ? "swift" : ShipCatalog.FORMS.getFirst().id()));

        withRenderLayer(new ShipAssemblyLayer(this));
        withRenderLayer(new ShipLightTracker(this));

        withRenderLayer(new ShipCockpitLayer(this));
        withRenderLayer(new ShipGunsLayer(this));
        withRenderLayer(new AutoGlowingGeoLayer(this));
        withRenderLayer(new HiddenBonesLayer(this));
    }

    @Override
    public void extractRenderState(ShipEntity entity, EntityRenderState renderState, float partial) {
        // The superclass runs first so the GeckoLib state is filled before tickets are added, and
        // the cast below relies on that state being a GeoRenderState.
        super.extractRenderState(entity, renderState, partial);

        GeoRenderState state = (GeoRenderState) renderState;

        state.addGeckolibData(ShipModel.ROLL, entity.roll(partial));
        state.addGeckolibData(ShipModel.PITCH, entity.getXRot(partial));
        // This is the pivot height for applyRotations: a 3-block-tall form pitches and rolls about
        // a point 1.5 blocks up.
        state.addGeckolibData(ShipModel.MIDDLE, entity.form().height() * 0.5F);

        state.addGeckolibData(ShipAssemblyLayer.ASSEMBLY,
                entity.kit().assembly(entity.level().getGameTime(), partial));

        ShipGunsLayer.extract(entity, state, partial);
        ModuleGlow.extract(entity, state, partial);
        WayfarerGlow.extract(entity, state, partial);

        beam(entity, state, partial);

        Vec3 twin = WeaveRigsClient.offset(entity, partial);

        // Twin tickets are added only while WeaveRigsClient reports an offset, and both submit and
        // the culling box treat a missing TWIN as no twin.
        if (twin != null) {
            state.addGeckolibData(TWIN, twin);
            state.addGeckolibData(TWIN_STRENGTH, WeaveRigsClient.strength(entity, partial));
        }

        Minecraft client = Minecraft.getInstance();

        CockpitModel cockpit = CockpitView.active(entity);

        // The flag is true when a cockpit view is active or when the local player pilots this ship
        // in first person; the cockpit model and frame are stored only in the first case.
        state.addGeckolibData(ShipCockpitLayer.COCKPIT, cockpit != null
                || (entity.pilot() == client.player && client.options.getCameraType().isFirstPerson()));

        if (cockpit != null) {
            state.addGeckolibData(ShipCockpitLayer.MODEL, cockpit);
            state.addGeckolibData(COCKPIT_FRAME, CockpitView.frame(entity, cockpit, partial, renderState.lightCoords));
        }

        // Light-tracker tickets are set only for base forms that have moving lights, keyed by
        // entity id and base form id.
        if (!ShipCatalog.movingLights(entity.base().id()).isEmpty()) {
            state.addGeckolibData(ShipLightTracker.SHIP, entity.getId());
            state.addGeckolibData(ShipLightTracker.FORM, entity.base().id());
        }
    }

    private static final DataTicket<Vec3> TWIN = DataTicket.create(me.welbevik.unbound.ModCommon.id("ship_twin").toString(), Vec3.class);
    private static final DataTicket<Float> TWIN_STRENGTH = DataTicket.create(me.welbevik.unbound.ModCommon.id("ship_twin_strength").toString(), Float.class);

    private static final DataTicket<CockpitView.Frame> COCKPIT_FRAME = DataTicket.create(me.welbevik.unbound.ModCommon.id("ship_cockpit_frame").toString(), CockpitView.Frame.class);

    private static final DataTicket<BossBeamRenderer.State> BEAM = DataTicket.create(me.welbevik.unbound.ModCommon.id("ship_beam").toString(), BossBeamRenderer.State.class);

    /**
     * Builds the beam state only while the kit is beaming and a pilot is aboard; otherwise no BEAM
     * ticket is set and submit draws no beam.
     */
    private static void beam(ShipEntity entity, GeoRenderState state, float partial) {
        Player pilot = entity.pilot();

        if (!entity.kit().beaming() || pilot == null) {
            return;
        }

        Vec3 start = ShipBeam.origin(entity, partial);
        BlockHitResult hit = ShipBeam.trace(entity, pilot, partial);

        // Without a block hit, the beam runs the form's full beam range along the pilot's look
        // direction.
        Vec3 end = hit != null ? hit.getLocation()
                : start.add(pilot.getViewVector(partial).scale(entity.form().extras().beamRange()));

        BossBeamRenderer.State beam = new BossBeamRenderer.State();
        beam.start = start;
        // end is stored relative to start, because submit translates to start before painting.
        beam.end.set((float) (end.x - start.x), (float) (end.y - start.y), (float) (end.z - start.z));
        beam.style = BeamStyles.of("plain");
        beam.color = entity.form().extras().accent() & 0xFFFFFF;
        // Width grows with beam power: a power of 5 gives 0.5 + 0.4 = 0.9.
        beam.width = 0.5F + 0.08F * entity.form().extras().beamPower();
        beam.power = 1.0F;
        beam.fired = ShipBeamClient.fired(entity, partial);
        // Bit 0x01 marks a beam that ends on a block; bit 0x10 is added below for the pilot's
        // first-person view.
        beam.flags = hit != null ? 0x01 : 0x00;

        // Marks the beam as seen from the pilot's own first-person view.
        Minecraft client = Minecraft.getInstance();

        if (pilot == client.player && client.options.getCameraType().isFirstPerson()) {
            beam.flags |= 0x10;
        }

        // The entity id gives each ship's beam its own seed, and tick count plus partial gives a
        // time that advances between ticks.
        beam.seed = entity.getId();
        beam.time = entity.tickCount + partial;

        state.addGeckolibData(BEAM, beam);
    }

    @Override
    public void submit(EntityRenderState renderState, PoseStack poseStack, SubmitNodeCollector nodes, CameraRenderState camera) {
        // The first pass draws the hull with the state exactly as extracted.
        super.submit(renderState, poseStack, nodes, camera);

        Vec3 twin = ((GeoRenderState) renderState).getGeckolibData(TWIN);

        if (twin != null && !RenderCompat.shadowPass()) {
            // The same hull a second time at the twin offset, tinted and without the cockpit.
            GeoRenderState state = (GeoRenderState) renderState;

            // Missing tickets fall back to full strength and opaque white.
            float strength = state.getOrDefaultGeckolibData(TWIN_STRENGTH, 1.0F);
            Integer colour = state.getOrDefaultGeckolibData(DataTickets.RENDER_COLOR, 0xFFFFFFFF);

            // The red channel drops as the twin's strength rises.
            int a = Math.round(112 + (1.0F - strength) * 143);
            // Strength 1 gives red 112 and strength 0 gives red 255, which is plain white; alpha,
            // green and blue stay at 255, 240 and 255.
            state.addGeckolibData(DataTickets.RENDER_COLOR, ARGB.color(255, a, 240, 255));

            // The cockpit flag and colour are saved here and restored after the second pass,
            // because the same render state is read again by the cockpit frame, glow and beam
            // steps below.
            Boolean cockpit = state.getOrDefaultGeckolibData(ShipCockpitLayer.COCKPIT, false);
            state.addGeckolibData(ShipCockpitLayer.COCKPIT, false);

            // The push and pop keep the twin translation out of everything drawn after it.
            poseStack.pushPose();
            poseStack.translate(twin.x, twin.y, twin.z);
            super.submit(renderState, poseStack, nodes, camera);
            poseStack.popPose();

            state.addGeckolibData(ShipCockpitLayer.COCKPIT, cockpit);
            state.addGeckolibData(DataTickets.RENDER_COLOR, colour);
        }

        CockpitView.Frame frame = ((GeoRenderState) renderState).getGeckolibData(COCKPIT_FRAME);

        // Like the twin and the beam, the cockpit frame is left out of shadow passes; the glows
        // below are not.
        if (frame != null && !RenderCompat.shadowPass()) {
            CockpitRenderer.submit(frame, poseStack, nodes);
        }

        ModuleGlow.submit((GeoRenderState) renderState, poseStack, nodes, camera);
        WayfarerGlow.submit((GeoRenderState) renderState, poseStack, nodes, camera);

        BossBeamRenderer.State beam = ((GeoRenderState) renderState).getGeckolibData(BEAM);

        if (beam != null && !RenderCompat.shadowPass()) {
            // Into the entity's local frame, which sits at the entity's world position.
            poseStack.pushPose();
            // beam.start is in world coordinates while the pose sits at the render state's x, y
            // and z, so the difference moves the origin onto the beam's start.
            poseStack.translate(beam.start.x - renderState.x, beam.start.y - renderState.y, beam.start.z - renderState.z);
            BeamPainter.paint(beam, poseStack, nodes, camera);
            poseStack.popPose();
        }
    }

    @Override
    protected AABB getBoundingBoxForCulling(ShipEntity entity, float partialTick) {
        AABB fallback = super.getBoundingBoxForCulling(entity, partialTick);

        // While probing, the plain box is used as is.
        if (ModelReach.probe == 1) {
            return fallback;
        }

        // Grown by the measured reach of the model, or by 16 blocks while it hasn't been measured.
        ModelReach reach = reaches.get(entity.form().id());

        // A measured sphere of 10 inflates each side by 10.5 blocks.
        AABB box = fallback.inflate(reach == null ? 16.0D : reach.sphere() + 0.5D);

        if (entity.kit().beaming()) {
            // The beam is its own long geometry, so the box has to cover it.
            box = box.inflate(entity.form().extras().beamRange());
        }

        Vec3 twin = WeaveRigsClient.offset(entity, partialTick);

        // minmax of the box and a copy shifted by the twin offset gives one box that spans both
        // hulls.
        return twin == null ? box : box.minmax(box.move(twin));
    }

    @Override
    protected void applyRotations(RenderPassInfo<EntityRenderState> renderPassInfo, PoseStack poseStack, float partialTick) {
        super.applyRotations(renderPassInfo, poseStack, partialTick);

        GeoRenderState state = (GeoRenderState) renderPassInfo.renderState();

        // Records this form's model reach for the culling box.
        String form = state.getGeckolibData(ShipModel.FORM);

        if (form != null) {
            // Reach is measured from the model used in this pass, and the map is written only when
            // a different reach object comes back.
            ModelReach reach = ModelReach.of(renderPassInfo.model());

            if (reaches.get(form) != reach) {
                reaches.put(form, reach);
            }
        }

        // 0.75 is the pivot height used when MIDDLE is missing.
        float center = state.getOrDefaultGeckolibData(ShipModel.MIDDLE, 0.75F);
        float pitch = state.getOrDefaultGeckolibData(ShipModel.PITCH, 0.0F);
        float roll = state.getOrDefaultGeckolibData(ShipModel.ROLL, 0.0F);

        // Translating up, rotating, then translating back down pivots the model about its
        // mid-height instead of its base; pitch is negated and applied before roll.
        poseStack.translate(0.0F, center, 0.0F);

        poseStack.rotateDegrees(Axis.XP, -pitch);
        poseStack.rotateDegrees(Axis.ZP, roll);

        poseStack.translate(0.0F, -center, 0.0F);
    }
}
