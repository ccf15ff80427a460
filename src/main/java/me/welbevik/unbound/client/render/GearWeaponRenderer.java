package me.welbevik.unbound.client.render;

import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.renderer.GeoItemRenderer;
import com.geckolib.renderer.base.BoneSnapshots;
import com.geckolib.renderer.base.GeoRenderState;
import com.geckolib.renderer.base.RenderPassInfo;
import com.geckolib.renderer.layer.builtin.AutoGlowingGeoLayer;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.gear.GearCatalog;
import me.welbevik.unbound.item.GearWeaponItem;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.jspecify.annotations.Nullable;

public final class GearWeaponRenderer extends GeoItemRenderer<GearWeaponItem> {

    /// How far the holder's cooldown on the item has recovered, 0 just used to 1 ready.
    private static final DataTicket<Float> READY = DataTicket.create(ModCommon.id("gear_ready").toString(), Float.class);

    /// The scale the [readyBone] shrinks to at the start of a cooldown.
    private static final float LEAST = 0.2F;

    /// The bone scaled by [READY]; null for weapons without one.
    private final @Nullable String readyBone;

    /// The draw of a held weapon in [0, 1], or -1 when it is not being drawn.
    private static final DataTicket<Float> DRAW = DataTicket.create(ModCommon.id("gear_draw").toString(), Float.class);

    /// The turn of each string half at full draw, in degrees.
    private static final float STRING_TURN = 13F;

    /// How far the nocked arrow moves back at full draw.
    private static final float PULL = 4F;

    public GearWeaponRenderer(GearCatalog.Weapon weapon) {
        super(new GearModel<>("gear", weapon.id()));
        this.readyBone = weapon.readyBone();

        withRenderLayer(new AutoGlowingGeoLayer<>(this));
        // Lets the nocked arrow, scaled to zero when not drawing, be skipped entirely.
        withRenderLayer(HiddenBonesLayer.of(this));
    }

    @Override
    public void addRenderData(GearWeaponItem item, GeoItemRenderer.@Nullable RenderData data, GeoRenderState state, float partialTick) {
        var ready = 1F;
        if (data != null && data.itemOwner() instanceof Player self) {
            // Cooldown percent 1 just after use gives ready 0. Holders that aren't players are
            // always ready.
            ready = 1F - self.getCooldowns().getCooldownPercent(data.itemStack(), partialTick);
        }
        state.addGeckolibData(READY, ready);

        var draw = -1F;
        // Counts only when this exact stack is in use and the item has a charged form.
        if (data != null && data.itemOwner() instanceof LivingEntity self && self.isUsingItem()
            && self.getUseItem() == data.itemStack() && item.charged() != null) {

            // Used for 10 of 20 draw ticks gives 0.5. Ticks are floored at 1 so the division never
            // hits zero.
            draw = Math.min(1F, (self.getTicksUsingItem() + partialTick) / Math.max(1, item.drawTicks(data.itemStack())));
        }
        state.addGeckolibData(DRAW, draw);
    }

    public void adjustModelBonesForRender(RenderPassInfo<GeoRenderState> info, BoneSnapshots snapshots) {
        var draw = info.renderState().getOrDefaultGeckolibData(DRAW, -1f);
        
        // the arrow only shows while drawing and moves back with the draw
        snapshots.get("nocked").ifPresent(nocked -> {
            // Scale 0 hides the arrow when not drawing.
            var on = draw < 0F ? 0F : 1F;
            nocked.setScale(on, on, on);
            nocked.setTranslateX(draw < 0F ? 0F : -draw * PULL);
        });
        
        // A draw of -1 counts as 0, leaving the strings straight.
        var turn = (float) Math.toRadians(Math.max(0F, draw) * STRING_TURN);
        snapshots.get("string_top").ifPresent(bone -> bone.setRotZ(-turn));
        snapshots.get("string_bottom").ifPresent(bone -> bone.setRotZ(turn));

        // the ready bone grows back to full size, easing out, as the cooldown ends
        if (readyBone == null) return;
        var ready = info.renderState().getOrDefaultGeckolibData(READY, 1f);
        // Quadratic ease-out from 0.2 to 1: ready 0.5 gives 0.2 + 0.8 × 0.75 = 0.8.
        var drop = LEAST + (1F - LEAST) * (1F - (1F - ready) * (1F - ready));
        snapshots.get(readyBone).ifPresent(bone -> bone.setScale(drop, drop, drop));
    }
}
