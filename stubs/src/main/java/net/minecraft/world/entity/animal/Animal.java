// Stand-in for the host type net.minecraft.world.entity.animal.Animal (skeleton; members come from the callers).
package net.minecraft.world.entity.animal;

public class Animal {
}
