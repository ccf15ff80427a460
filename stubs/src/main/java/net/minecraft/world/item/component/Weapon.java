// Stand-in for the host type net.minecraft.world.item.component.Weapon (skeleton; members come from the callers).
package net.minecraft.world.item.component;

public class Weapon {
}
