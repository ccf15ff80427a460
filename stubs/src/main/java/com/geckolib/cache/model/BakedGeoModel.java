// Stand-in for the host type com.geckolib.cache.model.BakedGeoModel (skeleton; members come from the callers).
package com.geckolib.cache.model;

public class BakedGeoModel {
}
