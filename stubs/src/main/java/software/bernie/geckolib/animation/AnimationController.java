// Stand-in for the host type software.bernie.geckolib.animation.AnimationController (skeleton; members come from the callers).
package software.bernie.geckolib.animation;

public class AnimationController<T> {
}
