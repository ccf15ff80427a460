// Stand-in for GeckoLib's com.geckolib.animation.state.AnimationTimeline: the stages of a started animation and where they end.
package com.geckolib.animation.state;

import com.geckolib.animation.RawAnimation;

import java.util.List;

public record AnimationTimeline(List<RawAnimation.Stage> stages, double lastAnimationEndTime) {
    // No baked animation lengths are loaded here, so every stage ends where it starts.
    public static AnimationTimeline of(RawAnimation animation) {
        return new AnimationTimeline(animation.getAnimationStages(), 0);
    }
}
