// Stand-in for older GeckoLib's software.bernie.geckolib.animatable.GeoEntity: an entity whose triggered animations run on its own manager.
package software.bernie.geckolib.animatable;

public interface GeoEntity extends GeoAnimatable {
    default void stopTriggeredAnim(String controllerName, String animName) {
        getAnimatableInstanceCache().getManagerForId(0).stopTriggeredAnimation(controllerName, animName);
    }
}
