// Stand-in for the host type net.minecraft.world.level.gameevent.GameEvent (skeleton; members come from the callers).
package net.minecraft.world.level.gameevent;

public class GameEvent {
}
