// Stand-in for GeckoLib's com.geckolib.animation.state.AnimationTest: what a controller's handler sees on one animation pass.
package com.geckolib.animation.state;

import com.geckolib.animatable.GeoAnimatable;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.geckolib.animation.object.PlayState;

public class AnimationTest<T extends GeoAnimatable> {
    private final T animatable;
    private final AnimatableManager<T> manager;
    private final AnimationController<T> controller;
    private final boolean moving;

    public AnimationTest(T animatable, AnimatableManager<T> manager, AnimationController<T> controller, boolean moving) {
        this.animatable = animatable;
        this.manager = manager;
        this.controller = controller;
        this.moving = moving;
    }

    public T animatable() {
        return animatable;
    }

    public AnimatableManager<T> manager() {
        return manager;
    }

    public AnimationController<T> controller() {
        return controller;
    }

    public boolean isMoving() {
        return moving;
    }

    public PlayState setAndContinue(RawAnimation animation) {
        controller.setAnimation(animation);
        return PlayState.CONTINUE;
    }

    public boolean isCurrentAnimation(RawAnimation animation) {
        return animation.equals(controller.getCurrentRawAnimation());
    }
}
