// Stand-in for the host type com.geckolib.animation.object.PlayState (skeleton; members come from the callers).
package com.geckolib.animation.object;

public class PlayState {
}
