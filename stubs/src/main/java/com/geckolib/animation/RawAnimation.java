// Stand-in for the host type com.geckolib.animation.RawAnimation (skeleton; members come from the callers).
package com.geckolib.animation;

public class RawAnimation {
}
