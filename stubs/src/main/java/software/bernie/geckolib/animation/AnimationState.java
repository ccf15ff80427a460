// Stand-in for older GeckoLib's software.bernie.geckolib.animation.AnimationState: what a controller's handler sees on one pass, with its data.
package software.bernie.geckolib.animation;

import java.util.HashMap;
import java.util.Map;

import org.jspecify.annotations.Nullable;

import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.constant.dataticket.DataTicket;

public class AnimationState<T extends GeoAnimatable> {
    private final T animatable;
    private final boolean moving;
    private final AnimationController<T> controller;
    /**
     * No setData here, so getData always gives null; GeckoLib's AnimationState has setData to fill
     * this map.
     */
    private final Map<DataTicket<?>, Object> data = new HashMap<>();

    public AnimationState(T animatable, boolean moving, AnimationController<T> controller) {
        this.animatable = animatable;
        this.moving = moving;
        this.controller = controller;
    }

    public T getAnimatable() {
        return animatable;
    }

    public AnimationController<T> getController() {
        return controller;
    }

    public boolean isMoving() {
        return moving;
    }

    public PlayState setAndContinue(RawAnimation animation) {
        controller.setAnimation(animation);
        return PlayState.CONTINUE;
    }

    public void setAnimation(RawAnimation animation) {
        controller.setAnimation(animation);
    }

    public boolean isCurrentAnimation(RawAnimation animation) {
        return animation.equals(controller.getCurrentRawAnimation());
    }

    @SuppressWarnings("unchecked")
    public <D> @Nullable D getData(DataTicket<D> ticket) {
        return (D) data.get(ticket);
    }
}
