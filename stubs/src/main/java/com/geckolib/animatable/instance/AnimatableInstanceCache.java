// Stand-in for the host type com.geckolib.animatable.instance.AnimatableInstanceCache (skeleton; members come from the callers).
package com.geckolib.animatable.instance;

public class AnimatableInstanceCache {
}
