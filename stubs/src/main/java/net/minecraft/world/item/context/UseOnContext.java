// Stand-in for the host type net.minecraft.world.item.context.UseOnContext (skeleton; members come from the callers).
package net.minecraft.world.item.context;

public class UseOnContext {
}
