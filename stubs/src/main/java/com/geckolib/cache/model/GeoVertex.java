// Stand-in for GeckoLib's com.geckolib.cache.model.GeoVertex: one corner of a quad in model units.
package com.geckolib.cache.model;

public record GeoVertex(float posX, float posY, float posZ) {
}
