// Stand-in for the host type net.minecraft.world.entity.ai.navigation.FlyingPathNavigation (skeleton; members come from the callers).
package net.minecraft.world.entity.ai.navigation;

public class FlyingPathNavigation {
}
