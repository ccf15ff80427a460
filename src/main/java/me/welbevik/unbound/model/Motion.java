package me.welbevik.unbound.model;

import com.geckolib.animatable.GeoAnimatable;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.geckolib.animation.object.PlayState;
import com.geckolib.animation.state.AnimationTest;

/**
 * Helpers for playing GeckoLib raw animations from an animation test.
 */
public final class Motion {
    private Motion() {
    }

    /**
     * Play an animation, or keep playing it. When switching away from an animation already in
     * progress, blends over {@code transition} ticks; otherwise switches at once.
     */
    public static <T extends GeoAnimatable> PlayState play(AnimationTest<T> test, RawAnimation raw, int transition) {
        AnimationController controller = test.controller();
        // Only a change of animation touches the transition. Replaying the current raw animation
        // leaves whatever transition was set before.
        if (!raw.equals(controller.getCurrentRawAnimation())) {
            // Blend only out of something actually under way: a current animation with a current
            // point and timeline time past zero. A fresh or idle controller switches at once.
            boolean blend = controller.getCurrentRawAnimation() != null
                    && controller.getCurrentAnimationPoint() != null
                    && controller.getCurrentTimelineTime() > 0;
            controller.setTransitionTicks(blend ? transition : 0);
        }
        return test.setAndContinue(raw);
    }

    /** Play without blending in from whatever was there. */
    public static <T extends GeoAnimatable> PlayState start(AnimationTest<T> test, RawAnimation raw) {
        return play(test, raw, 0);
    }
}
