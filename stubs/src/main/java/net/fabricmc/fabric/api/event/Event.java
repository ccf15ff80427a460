// Stand-in for the host type net.fabricmc.fabric.api.event.Event (skeleton; members come from the callers).
package net.fabricmc.fabric.api.event;

public class Event {
}
