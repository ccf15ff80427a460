// Stand-in for GeckoLib's com.geckolib.cache.model.GeoQuad: one face of a cube, given by its vertices.
package com.geckolib.cache.model;

public record GeoQuad(GeoVertex[] vertices) {
}
