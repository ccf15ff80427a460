// Stand-in for the host type software.bernie.geckolib.animation.AnimationState (skeleton; members come from the callers).
package software.bernie.geckolib.animation;

public class AnimationState<T> {
}
