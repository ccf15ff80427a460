// Stand-in for the host type com.geckolib.animation.AnimationController (skeleton; members come from the callers).
package com.geckolib.animation;

public class AnimationController<T> {
}
