/*
 * Static shortcuts over GeckoLib animation controllers, each a single delegating call with no
 * shared state: they build controllers whose callbacks see an AnimTest, stop triggered animations,
 * create data tickets, and read or adjust a controller's run state.
 */
package me.welbevik.unbound.mc.gecko;

import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.constant.dataticket.DataTicket;

/**
 * Contains helper methods to manipulate GeckoLib entities' animations nicer.
 */
public final class Anims {
  private Anims() {}

  /**
   * Creates a controller whose handler receives an {@link AnimTest}.
   */
  public static <T extends GeoAnimatable> AnimationController<T> controller(T animatable, String name, int transitionTimer, AnimTest.Handler<T> handler) {
    // Each tick's state is wrapped in a new AnimTest, and the handler's PlayState goes back to
    // GeckoLib unchanged.
    return new AnimationController<>(animatable, name, transitionTimer, o -> handler.handle(new AnimTest<>(o)));
  }

  public static void stop(GeoEntity entity, String controller, String animation) {
    entity.stopTriggeredAnim(controller, animation);
  }

  /**
   * Shortcut.
   */
  public static <D> DataTicket<D> ticket(String name, Class<? extends D> dClass) {
    return new DataTicket<>(name, dClass);
  }

  /**
   * If the specified controller is running animation.
   */
  public static boolean running(AnimationController<?> controller) {
    // All three checks must hold, so a controller with no current animation counts as not running
    // even if its state reads RUNNING.
    return controller.getCurrentRawAnimation() != null
      && controller.getCurrentAnimation() != null
      && controller.getAnimationState() == AnimationController.State.RUNNING;
  }

  public static void blend(AnimationController<?> controller, int nextAnimTransTime) {
    // Sets the same transition length that controller receives as transitionTimer.
    controller.transitionLength(nextAnimTransTime);
  }

  /**
   * Whether the controller's animation has finished.
   */
  public static boolean ended(AnimationController<?> controller) {
    return controller.hasAnimationFinished();
  }

  public static void restart(AnimationController<?> controller) {
    controller.forceAnimationReset();
  }
}
