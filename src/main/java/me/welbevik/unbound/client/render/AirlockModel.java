/*
 * Points GeckoLib at the airlock door's geometry, texture and animation files in the mod's
 * namespace; each getter returns a constant id, so every door uses the same resources.
 */
package me.welbevik.unbound.client.render;

import com.geckolib.model.GeoModel;
import com.geckolib.renderer.base.GeoRenderState;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.block.airlock.AirlockBlockEntity;

import net.minecraft.resources.Identifier;

/**
 * Resource ids for the airlock door's geo model, texture and animations.
 */
public class AirlockModel extends GeoModel<AirlockBlockEntity> {
    @Override
    public Identifier getModelResource(GeoRenderState state) {
        return ModCommon.id("machine/airlock_door");
    }

    public Identifier getTextureResource(GeoRenderState state) {
        return ModCommon.id("textures/machine/airlock_door.png");
    }

    /**
     * Same id as the model; this lookup takes the block entity rather than a render state.
     */
    @Override
    public Identifier getAnimationResource(AirlockBlockEntity animatable) {
        return ModCommon.id("machine/airlock_door");
    }
}
