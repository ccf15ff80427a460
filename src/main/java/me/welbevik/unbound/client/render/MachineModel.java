/*
 * Geckolib model for machines: the id maps to machine/id for the model and textures/machine/id.png
 * for the texture. Both are built once and returned for every render state, and the animation
 * resource reuses the model's identifier.
 */
package me.welbevik.unbound.client.render;

import com.geckolib.animatable.GeoAnimatable;
import com.geckolib.model.GeoModel;
import com.geckolib.renderer.base.GeoRenderState;

import me.welbevik.unbound.ModCommon;

import net.minecraft.resources.Identifier;

public class MachineModel<T extends GeoAnimatable> extends GeoModel<T> {

    private final Identifier model;
    private final Identifier texture;

    public MachineModel(String id) {
        model = ModCommon.id("machine/" + id);
        texture = ModCommon.id("textures/machine/" + id + ".png");
    }

    @Override
    public Identifier getModelResource(GeoRenderState state) {
        return model;
    }

    public Identifier getTextureResource(GeoRenderState state) {
        return texture;
    }

    public Identifier getAnimationResource(T animatable) {
        return model;
    }
}
