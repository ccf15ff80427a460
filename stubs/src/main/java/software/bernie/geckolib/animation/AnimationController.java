// Stand-in for older GeckoLib's software.bernie.geckolib.animation.AnimationController: a named controller of one animatable, keeping its handler, state and current animation.
package software.bernie.geckolib.animation;

import java.util.LinkedHashMap;
import java.util.Map;

import org.jspecify.annotations.Nullable;

import software.bernie.geckolib.animatable.GeoAnimatable;

public class AnimationController<T extends GeoAnimatable> {
    public enum State {
        RUNNING,
        TRANSITIONING,
        PAUSED,
        STOPPED
    }

    @FunctionalInterface
    public interface AnimationStateHandler<A extends GeoAnimatable> {
        PlayState handle(AnimationState<A> state);
    }

    private final T animatable;
    private final String name;
    /**
     * Stored but never called here; GeckoLib calls it on each animation pass to pick the
     * animation.
     */
    private final AnimationStateHandler<T> stateHandler;
    /**
     * Nothing here adds to this map, unlike GeckoLib's triggerableAnim, so stopTriggeredAnimation
     * never matches.
     */
    private final Map<String, RawAnimation> triggerableAnimations = new LinkedHashMap<>();
    private int transitionLength;
    private State animationState = State.STOPPED;
    private @Nullable RawAnimation currentRawAnimation;
    private @Nullable RawAnimation triggeredAnimation;

    public AnimationController(T animatable, String name, int transitionTickTime, AnimationStateHandler<T> stateHandler) {
        this.animatable = animatable;
        this.name = name;
        this.transitionLength = transitionTickTime;
        this.stateHandler = stateHandler;
    }

    public void stopTriggeredAnimation(String animName) {
        RawAnimation animation = triggerableAnimations.get(animName);
        if (animation != null && animation.equals(triggeredAnimation)) {
            triggeredAnimation = null;
            currentRawAnimation = null;
            animationState = State.STOPPED;
        }
    }

    public void setAnimation(RawAnimation animation) {
        if (animation.equals(currentRawAnimation)) return;
        currentRawAnimation = animation;
        animationState = State.RUNNING;
    }

    public @Nullable RawAnimation getCurrentRawAnimation() {
        return currentRawAnimation;
    }

    public RawAnimation.@Nullable Stage getCurrentAnimation() {
        RawAnimation current = currentRawAnimation;
        return current == null || current.getAnimationStages().isEmpty() ? null : current.getAnimationStages().getFirst();
    }

    public State getAnimationState() {
        return animationState;
    }

    public AnimationController<T> transitionLength(int ticks) {
        this.transitionLength = ticks;
        return this;
    }

    public boolean hasAnimationFinished() {
        return animationState == State.STOPPED;
    }

    public void forceAnimationReset() {
        currentRawAnimation = null;
        animationState = State.STOPPED;
    }
}
