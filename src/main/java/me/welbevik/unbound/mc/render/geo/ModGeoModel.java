package me.welbevik.unbound.mc.render.geo;

import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.model.GeoModel;

/**
 * A geo model that puts its own values into the frame. The geo renderers call data() first on
 * every draw, before their extract() and their layers, so those can override what the model set.
 */
public abstract class ModGeoModel<T extends GeoAnimatable> extends GeoModel<T> {

    public abstract void data(T animatable, GeoFrame frame);
}
