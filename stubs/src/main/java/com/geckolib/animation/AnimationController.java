// Stand-in for GeckoLib's com.geckolib.animation.AnimationController: a named controller keeping its state handler, triggerable and current animation.
package com.geckolib.animation;

import com.geckolib.animatable.GeoAnimatable;
import com.geckolib.animation.object.PlayState;
import com.geckolib.animation.state.AnimationTest;
import com.geckolib.animation.state.AnimationTimeline;

import java.util.LinkedHashMap;
import java.util.Map;

import org.jspecify.annotations.Nullable;

public class AnimationController<T extends GeoAnimatable> {
    @FunctionalInterface
    public interface AnimationStateHandler<A extends GeoAnimatable> {
        PlayState handle(AnimationTest<A> test);
    }

    private final String name;
    /**
     * The handler is stored but never called here, while GeckoLib calls it on each animation pass
     * to choose what plays.
     */
    private final AnimationStateHandler<T> stateHandler;
    private final Map<String, RawAnimation> triggerableAnimations = new LinkedHashMap<>();
    /**
     * Transition ticks and speed are only stored and never read here, while GeckoLib blends
     * between animations over the ticks and scales playback time by the speed.
     */
    private int transitionTicks;
    private double animationSpeed = 1;
    private @Nullable RawAnimation currentRawAnimation;
    private @Nullable RawAnimation triggeredAnimation;
    private @Nullable AnimationTimeline timeline;
    private double timelineTime;

    public AnimationController(String name, int transitionTicks, AnimationStateHandler<T> stateHandler) {
        this.name = name;
        this.transitionTicks = transitionTicks;
        this.stateHandler = stateHandler;
    }

    public String getName() {
        return name;
    }

    public AnimationController<T> triggerableAnim(String animName, RawAnimation animation) {
        triggerableAnimations.put(animName, animation);
        return this;
    }

    public boolean tryTriggerAnimation(String animName) {
        RawAnimation animation = triggerableAnimations.get(animName);
        if (animation == null) return false;
        triggeredAnimation = animation;
        setAnimation(animation);
        return true;
    }

    public void stopTriggeredAnimation(String animName) {
        RawAnimation animation = triggerableAnimations.get(animName);
        if (animation != null && animation.equals(triggeredAnimation)) {
            triggeredAnimation = null;
            currentRawAnimation = null;
            timeline = null;
            timelineTime = 0;
        }
    }

    public void setAnimation(RawAnimation animation) {
        if (animation.equals(currentRawAnimation)) return;
        currentRawAnimation = animation;
        timeline = AnimationTimeline.of(animation);
        timelineTime = 0;
    }

    public @Nullable RawAnimation getCurrentRawAnimation() {
        return currentRawAnimation;
    }

    public RawAnimation.@Nullable Stage getCurrentAnimationPoint() {
        RawAnimation current = currentRawAnimation;
        return current == null || current.getAnimationStages().isEmpty() ? null : current.getAnimationStages().getFirst();
    }

    public @Nullable AnimationTimeline getTimeline() {
        return timeline;
    }

    public double getCurrentTimelineTime() {
        return timelineTime;
    }

    public void setTimelineTime(double time) {
        this.timelineTime = time;
    }

    public void setTransitionTicks(int ticks) {
        this.transitionTicks = ticks;
    }

    public void setAnimationSpeed(double speed) {
        this.animationSpeed = speed;
    }
}
