// Stand-in for the host type net.minecraft.server.level.ServerBossEvent (skeleton; members come from the callers).
package net.minecraft.server.level;

public class ServerBossEvent {
}
