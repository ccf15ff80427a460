// Stand-in for the host type net.neoforged.neoforge.event.OnDatapackSyncEvent (skeleton; members come from the callers).
package net.neoforged.neoforge.event;

public class OnDatapackSyncEvent {
}
