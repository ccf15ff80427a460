// Stand-in for the host type com.geckolib.animatable.GeoAnimatable (skeleton; members come from the callers).
package com.geckolib.animatable;

public class GeoAnimatable {
}
