package me.welbevik.unbound.mc.gecko;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.entity.BlockEntity;

import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.animation.PlayState;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.constant.dataticket.DataTicket;

/**
 * Wrapper of {@link AnimationState} with specified generic value,
 * that can be passed to use lambda handler.
 *
 * <p>Note. Add more methods by need.</p>
 */
public final class AnimTest<T extends GeoAnimatable> {
  /**
   * The wrapped GeckoLib state; every method here delegates to it.
   */
  private final AnimationState<T> test;

  /**
   * Package-private: Anims.controller creates one for each handler call.
   */
  AnimTest(AnimationState<T> test) {
    this.test = test;
  }

  public T animatable() {
    return this.test.getAnimatable();
  }

  public AnimationController<T> controller() {
    return this.test.getController();
  }

  /**
   * The animatable's manager, looked up by entity id, block position, or 0 otherwise.
   */
  public AnimatableManager<T> manager() {
    T target = test.getAnimatable();
    // Entities are keyed by id and block entities by packed block position; every other animatable
    // shares key 0.
    long tickingAnimatable = (target instanceof Entity entity ? entity.getId() : target instanceof BlockEntity block ? block.getBlockPos().asLong() : 0L);
    // The lookup goes through the animatable's own instance cache, so the key must match how that
    // cache stores managers.
    return target.getAnimatableInstanceCache().getManagerForId(tickingAnimatable);
  }

  /**
   * @see AnimationState#isMoving()
   */
  public boolean isMoving() {
    return this.test.isMoving();
  }

  /**
   * @see AnimationState#setAndContinue(RawAnimation)
   */
  public PlayState setAndContinue(RawAnimation raw) {
    return this.test.setAndContinue(raw);
  }

  /**
   * @see AnimationState#setAnimation(RawAnimation)
   */
  public void setAnimation(RawAnimation raw) {
    this.test.setAnimation(raw);
  }

  /**
   * @see AnimationState#isCurrentAnimation(RawAnimation)
   */
  public boolean isCurrentAnimation(RawAnimation raw) {
    return this.test.isCurrentAnimation(raw);
  }

  /**
   * @see AnimationState#getData(DataTicket)
   */
  public <D> D getData(DataTicket<D> ticket) {
    return this.test.getData(ticket);
  }

  /**
   * Animation handler that receives an {@link AnimTest}.
   */
  @FunctionalInterface
  public interface Handler<T extends GeoAnimatable> {
    /**
     * @see Anims#controller(GeoAnimatable, String, int, me.welbevik.unbound.mc.gecko.AnimTest.Handler)
     */
    PlayState handle(AnimTest<T> animation);
  }
}
