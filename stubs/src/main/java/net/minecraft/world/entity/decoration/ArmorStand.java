// Stand-in for the host type net.minecraft.world.entity.decoration.ArmorStand (skeleton; members come from the callers).
package net.minecraft.world.entity.decoration;

public class ArmorStand {
}
