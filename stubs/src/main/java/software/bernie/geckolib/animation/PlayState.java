// Stand-in for older GeckoLib's software.bernie.geckolib.animation.PlayState: whether a controller keeps playing.
package software.bernie.geckolib.animation;

public enum PlayState {
    CONTINUE,
    STOP
}
