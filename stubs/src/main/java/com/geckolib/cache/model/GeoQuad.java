// Stand-in for the host type com.geckolib.cache.model.GeoQuad (skeleton; members come from the callers).
package com.geckolib.cache.model;

public class GeoQuad {
}
