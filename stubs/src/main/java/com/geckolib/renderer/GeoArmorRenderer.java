// Stand-in for GeckoLib's com.geckolib.renderer.GeoArmorRenderer: worn armor's GeckoLib renderer keeping its model and layers; draws nothing.
package com.geckolib.renderer;

import com.geckolib.animatable.GeoItem;
import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.model.GeoModel;
import com.geckolib.renderer.base.GeoRenderState;
import com.geckolib.renderer.base.GeoRenderer;
import com.geckolib.renderer.layer.GeoRenderLayer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.entity.state.HumanoidRenderState;
import net.minecraft.world.item.Item;

@SuppressWarnings("rawtypes")
public class GeoArmorRenderer<T extends Item & GeoItem, R extends HumanoidRenderState & GeoRenderState> implements GeoRenderer<T, Void, R> {
    public static final DataTicket<HumanoidModel> BASE_MODEL = DataTicket.create("base_model", HumanoidModel.class);

    private final GeoModel<T> model;
    private final List<GeoRenderLayer<T, Void, R>> layers = new ArrayList<>();

    public GeoArmorRenderer(GeoModel<T> model) {
        this.model = model;
    }

    @Override
    public GeoModel<T> getGeoModel() {
        return model;
    }

    @Override
    public List<GeoRenderLayer<T, Void, R>> getRenderLayers() {
        return layers;
    }

    public GeoArmorRenderer<T, R> withRenderLayer(GeoRenderLayer<T, Void, R> layer) {
        layers.add(layer);
        return this;
    }
}
