// Stand-in for the host type com.geckolib.animatable.manager.AnimatableManager (skeleton; members come from the callers).
package com.geckolib.animatable.manager;

public class AnimatableManager {
}
