// Stand-in for the host type com.geckolib.model.GeoModel (skeleton; members come from the callers).
package com.geckolib.model;

public class GeoModel<T> {
}
