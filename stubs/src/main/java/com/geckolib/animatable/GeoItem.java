// Stand-in for the host type com.geckolib.animatable.GeoItem (skeleton; members come from the callers).
package com.geckolib.animatable;

public interface GeoItem {
}
