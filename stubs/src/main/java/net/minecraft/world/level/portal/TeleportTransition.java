// Stand-in for the host type net.minecraft.world.level.portal.TeleportTransition (skeleton; members come from the callers).
package net.minecraft.world.level.portal;

public class TeleportTransition {
}
