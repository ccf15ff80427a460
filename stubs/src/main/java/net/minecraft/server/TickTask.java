// Stand-in for the host type net.minecraft.server.TickTask (skeleton; members come from the callers).
package net.minecraft.server;

public class TickTask {
}
