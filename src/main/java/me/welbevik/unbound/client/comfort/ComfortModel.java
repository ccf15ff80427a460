/*
 * Supplies a GeckoLib model that picks geometry, texture and animation paths under the machine
 * folder from a per-entity name. The name function writes that name into the render state as NAME;
 * the model and texture lookups read it back and use the fixed fallback when it is missing. The
 * animation lookup calls the function directly.
 */
package me.welbevik.unbound.client.comfort;

import com.geckolib.animatable.GeoAnimatable;
import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.model.GeoModel;
import com.geckolib.renderer.base.GeoRenderState;

import java.util.function.Function;

import me.welbevik.unbound.ModCommon;

import net.minecraft.resources.Identifier;

import org.jspecify.annotations.Nullable;

/** Model whose geometry and texture are picked by a name stored in the render state. */
public class ComfortModel<T extends GeoAnimatable> extends GeoModel<T> {
    public static final DataTicket<String> NAME = DataTicket.create(ModCommon.id("comfort_name").toString(), String.class);

    /**
     * Name used when the render state has no NAME entry.
     */
    private final String fallback;
    /**
     * Maps an entity to its resource name, such as the mark-specific cabin or drone name.
     */
    private final Function<T, String> name;

    public ComfortModel(String fallback, Function<T, String> name) {
        this.fallback = fallback;
        this.name = name;
    }

    public void addAdditionalStateData(T animatable, @Nullable Object relatedObject, GeoRenderState renderState) {
        renderState.addGeckolibData(NAME, name.apply(animatable));
    }

    @Override
    public Identifier getModelResource(GeoRenderState renderState) {
        // With no NAME in the state, a fallback of lift_cabin_mk1 gives machine/lift_cabin_mk1.
        return ModCommon.id("machine/" + renderState.getOrDefaultGeckolibData(NAME, fallback));
    }

    public Identifier getTextureResource(GeoRenderState renderState) {
        // Same name lookup as the model, under textures/machine with a .png suffix.
        return ModCommon.id("textures/machine/" + renderState.getOrDefaultGeckolibData(NAME, fallback) + ".png");
    }

    /** Resolved from the animatable directly, as no render state is given here. */
    public Identifier getAnimationResource(T animatable) {
        return ModCommon.id("machine/" + name.apply(animatable));
    }
}
