/*
 * Chooses the shipyard's GeckoLib model, texture and animation, picking either the assembled
 * "shipyard" set or the bare "shipyard_console" set. addAdditionalStateData stores the choice in
 * the WHOLE ticket. The model and texture lookups read that ticket back from the render state,
 * while the animation lookup checks the block entity directly.
 */
package me.welbevik.unbound.client.render;

import com.geckolib.animatable.GeoAnimatable;
import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.model.GeoModel;
import com.geckolib.renderer.base.GeoRenderState;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.space.yard.ShipyardBlockEntity;

import net.minecraft.resources.Identifier;

import org.jspecify.annotations.Nullable;

public class ShipyardModel<T extends GeoAnimatable> extends GeoModel<T> {

    /** Whether the assembled shipyard is shown rather than the bare console. */
    public static final DataTicket<Boolean> WHOLE =
            DataTicket.create(ModCommon.id("shipyard_whole").toString(), Boolean.class);

    /** The model resource for the assembled or bare shell. */
    public static Identifier model(boolean whole) {
        // For example, true gives the id for "shipyard/shipyard" and false gives the id for
        // "shipyard/shipyard_console".
        return ModCommon.id("shipyard/" + name(whole));
    }

    private static String name(boolean whole) {
        return whole ? "shipyard" : "shipyard_console";
    }

    private static boolean whole(GeoRenderState state) {
        // A missing ticket counts as false, so the bare console is the default.
        return Boolean.TRUE.equals(state.getOrDefaultGeckolibData(WHOLE, false));
    }

    public void addAdditionalStateData(T animatable, @Nullable Object relatedObject, GeoRenderState renderState) {
        // Only an assembled ShipyardBlockEntity sets true; any other animatable gets false.
        renderState.addGeckolibData(WHOLE,
                animatable instanceof ShipyardBlockEntity yard && yard.assembled());
    }

    @Override
    public Identifier getModelResource(GeoRenderState renderState) {
        return model(whole(renderState));
    }

    public Identifier getTextureResource(GeoRenderState renderState) {
        // Textures live under textures/shipyard/ with a .png suffix, for example
        // textures/shipyard/shipyard_console.png for the bare console.
        return ModCommon.id("textures/shipyard/" + name(whole(renderState)) + ".png");
    }

    public Identifier getAnimationResource(T animatable) {
        // Uses the same assembled test as addAdditionalStateData, but applies it to the animatable
        // rather than to the render state.
        return ModCommon.id("shipyard/" + name(animatable instanceof ShipyardBlockEntity yard && yard.assembled()));
    }
}
