// Stand-in for the host type com.geckolib.animation.state.AnimationTest (skeleton; members come from the callers).
package com.geckolib.animation.state;

public class AnimationTest<T> {
}
