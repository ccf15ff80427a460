// Stand-in for the host type net.minecraft.world.entity.Display (skeleton; members come from the callers).
package net.minecraft.world.entity;

public class Display {
}
