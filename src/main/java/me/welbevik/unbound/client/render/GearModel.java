/*
 * Geckolib model whose resources are fixed at construction from a folder and an id: the model at
 * folder/id and the texture at textures/folder/id.png, both in the mod's namespace. Every render
 * state gets the same identifiers, and animations are looked up under the model's identifier.
 */
package me.welbevik.unbound.client.render;

import com.geckolib.animatable.GeoAnimatable;
import com.geckolib.model.GeoModel;
import com.geckolib.renderer.base.GeoRenderState;

import me.welbevik.unbound.ModCommon;

import net.minecraft.resources.Identifier;

public class GearModel<T extends GeoAnimatable> extends GeoModel<T> {

    private final Identifier model;
    private final Identifier texture;

    public GearModel(String folder, String id) {
        model = ModCommon.id(folder + "/" + id);
        texture = ModCommon.id("textures/" + folder + "/" + id + ".png");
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
