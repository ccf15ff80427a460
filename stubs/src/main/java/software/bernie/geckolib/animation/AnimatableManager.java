// Stand-in for the host type software.bernie.geckolib.animation.AnimatableManager (skeleton; members come from the callers).
package software.bernie.geckolib.animation;

public class AnimatableManager<T> {
}
